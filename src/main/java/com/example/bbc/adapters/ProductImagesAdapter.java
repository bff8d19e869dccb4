/*
 * Pages over the shared product image list: each page is inflated, filled with its image and added
 * to the container on instantiate, and removed again on destroy.
 */
package com.example.bbc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

/**
 * Pages over State.Instance.productImages, one image a page.
 */
public class ProductImagesAdapter extends PagerAdapter {

    private final LayoutInflater inflater;

    public ProductImagesAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        // Read from the shared state on each call, so the count follows that list.
        return State.Instance.productImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check matches
        // them.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.custom_cell_product_images, container, false);
        ImageView ivProductImage = view.findViewById(R.id.ivProductImage);
        // A position beyond the current list throws IndexOutOfBoundsException.
        ivProductImage.setImageBitmap(State.Instance.productImages.get(position).ProductImage);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view, as instantiateItem returned it.
        container.removeView((View) object);
    }

    // the list is cleared and refilled in place: every page is rebuilt on notifyDataSetChanged
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
