/*
 * Lists the barcode lines of a product container. Each row shows a 1-based number, the barcode and
 * the quantity as "x <Quantity>", with a green background when IsValid holds and red otherwise. In
 * checkbox mode, setCheckBoxVisible shows the boxes and setItemChecked stores a check by position.
 * getCheckedItemsCount and deleteCheckedItems act on those flags, and resetItemsCheck clears them.
 * The list handed to the constructor is used directly and shared with the caller. None of the
 * changing methods notifies the view, so the host must refresh it.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.bbc.dataModels.InvProductContainerDetail;
import com.example.bbc.ipos.R;

import java.util.ArrayList;
import java.util.List;

public class ProductContainerDetailsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * This starting list is replaced by the constructor argument before any use.
     */
    private List<InvProductContainerDetail> productContainerDetails =new ArrayList<>();
    private boolean isCheckBoxVisible =false;

    public ProductContainerDetailsAdapter(Context ctx, List<InvProductContainerDetail> productContainerDetails)
    {
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.productContainerDetails = productContainerDetails;
    }

    @Override
    public int getCount()
    {
        return productContainerDetails.size();
    }

    @Override
    public InvProductContainerDetail getItem(int i)
    {
        return productContainerDetails.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // Every call inflates a new row and ignores the view handed in for reuse, so each row
        // starts from the layout's defaults and needs no holder.
        View rootView = inflater.inflate(R.layout.custom_cell_product_container_details, viewGroup, false);
        CheckBox cbBarcode = rootView.findViewById(R.id.cbBarcode);
        TextView tvBarcode = rootView.findViewById(R.id.tvBarcode);
        TextView tvCount = rootView.findViewById(R.id.tvCount);
        Button btQuantity = rootView.findViewById(R.id.btProductContainerQuantity);

        InvProductContainerDetail productContainerDetail = productContainerDetails.get(i);
        tvBarcode.setText(productContainerDetail.Barcode);
        // Numbering starts at 1, so position 0 shows "1".
        tvCount.setText(String.valueOf(i+1));
        btQuantity.setText("x " + productContainerDetail.Quantity);

        if (isCheckBoxVisible)
        {
            cbBarcode.setVisibility(View.VISIBLE);

            // Only a true flag changes the box; a false flag leaves it at the freshly inflated
            // layout's default state.
            if(productContainerDetail.IsChecked)
            {
                cbBarcode.setChecked(true);
            }
        }
        else
        {
            cbBarcode.setVisibility(View.GONE);
        }

        if(productContainerDetail.IsValid)
        {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.veryLightGreen));
        }
        else
        {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.veryLightRed));
        }

        return rootView;
    }

    public void setProductContainerDetails(List<InvProductContainerDetail> details){
        this.productContainerDetails = details;
    }

    public void addItem(InvProductContainerDetail detail)
    {
        this.productContainerDetails.add(detail);

    }

    public void setItemChecked(int position, boolean isChecked)
    {
        // Changes only the flag; the box on screen updates when the host redraws the list.
        productContainerDetails.get(position).IsChecked = isChecked;
    }

    public void setCheckBoxVisible(boolean state)
    {
        this.isCheckBoxVisible = state;
    }

    public int getCheckedItemsCount()
    {
        int count = 0;
        for(var productContainerDetail : productContainerDetails)
        {
            if(productContainerDetail.IsChecked)
            {
                count++;
            }
        }

        return count;
    }

    public void deleteCheckedItems()
    {
        // The loop runs backwards so that removing index i never shifts items still to be checked;
        // with checks at 1 and 2, removing 2 first leaves index 1 where it was.
        for (int i = productContainerDetails.size() - 1; i >= 0; i--)
        {
            if(productContainerDetails.get(i).IsChecked)
            {
                productContainerDetails.remove(i);
            }
        }
    }

    public List<InvProductContainerDetail> getProductContainerDetails()
    {
        // Returns the live list, so changes made by the caller affect the adapter directly.
        return productContainerDetails;
    }

    public void resetItemsCheck()
    {
        for(var productContainerDetail : productContainerDetails)
        {
            productContainerDetail.IsChecked = false;
        }
    }

}
