/*
 * Shows the products held in State.Instance.products as rows of name, code and icon, reading that
 * shared list on each call instead of keeping a copy. Count, item lookup and row binding all go
 * straight to the shared list, so the rows reflect whatever State holds when the list widget next
 * asks. Any change to it needs a refresh by the caller.
 */
package com.example.bbc.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bbc.dataModels.WSProductView;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

public class ProductsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public ProductsAdapter(Activity parentActivity) {
        this.inflater = parentActivity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return State.Instance.products.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing; a negative position still
        // reaches get and throws.
        if (position < State.Instance.products.size()) {
            return State.Instance.products.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated; a recycled one brings its ViewHolder back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_cell_products, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            WSProductView product = State.Instance.products.get(position);
            viewHolder.tvProductTitle.setText(product.Name);
            viewHolder.tvProductSubtitle.setText(product.Code);
            // Products without a loaded bitmap fall back to the bundled default image. Setting an
            // image in both branches keeps a recycled row from showing the previous product's
            // icon.
            if (product.ImageIcon != null) {
                viewHolder.ivProductImage.setImageBitmap(product.ImageIcon);
            } else {
                viewHolder.ivProductImage.setImageResource(R.drawable.default_product);
            }
        } catch (Exception ex) { }
        return convertView;
    }

    /**
     * Caches the three child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        ImageView ivProductImage;
        TextView tvProductTitle;
        TextView tvProductSubtitle;

        ViewHolder(View view) {
            ivProductImage = (ImageView) view.findViewById(R.id.ivProductImage);
            tvProductTitle = (TextView) view.findViewById(R.id.tvProductTitle);
            tvProductSubtitle = (TextView) view.findViewById(R.id.tvProductSubtitle);
        }
    }
}
