/*
 * Lists the product details of one working container, taking both the row count and the rows from
 * its ProductContainerDetails. While no container is set, the list is empty. The container comes
 * either from setWorkingContainer or from setJob, which also keeps the job so rows can show
 * scanned against expected counts. Each row shows the barcode and its quantity in the container,
 * and adds product info only when the detail has BarcodeInfo.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.ProductContainerDetail;
import com.example.bbc.ipos.R;

/**
 * This class represents Adapter for products tab in UDC screen.
 */
public class UDCProductsAdapter extends BaseAdapter {

    /**
     * Used for the label string in each row as well as the inflater.
     */
    Context context;
    LayoutInflater inflater;
    /**
     * Null until a setter runs; getCount then returns 0 and getItem returns null.
     */
    ProductContainer workingContainer;
    /**
     * When set and its EntranceGoods is present, rows show a scanned/expected count.
     */
    Job job;

    /**
     * Initialize layout inflater and store the context.
     */
    public UDCProductsAdapter(final Context context) {
        super();
        this.context = context;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        if (workingContainer != null) {
            return workingContainer.ProductContainerDetails.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {

        if (workingContainer != null) {
            return workingContainer.ProductContainerDetails.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // Inflates a cell only when none is recycled; the holder kept in the tag holds the
        // looked-up views.
        if (view == null) {
            view = inflater.inflate(R.layout.custom_cell_udc_products, parent, false);

            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        try {
            ProductContainerDetail item = (ProductContainerDetail) getItem(position);
            // A null item happens only when no working container is set; the view is then returned
            // without binding.
            if (item == null) {
                return view;
            }

            viewHolder.tvProductBarcode.setText(item.Barcode);
            // The label resource is followed by the container's count for this barcode, so a
            // container holding 2 of it shows the label then ": 2".
            viewHolder.tvUDCQuantity.setText(context.getString(R.string.GeneralInUDC) + ": "
                    + workingContainer.getProductQuantity(item.Barcode));

            if (item.BarcodeInfo != null) {

                viewHolder.tvProductId.setText(item.BarcodeInfo.ProductId);

                viewHolder.tvProductCode.setText(item.BarcodeInfo.Code);

                viewHolder.tvDescription.setText(item.BarcodeInfo.Name);

                viewHolder.tvProductSize.setText(item.BarcodeInfo.SizeCode);

                viewHolder.tvProductColor.setText(item.BarcodeInfo.ColorName);

                // Set expected quantity for the product when in Job mode.
                if (job != null && job.EntranceGoods != null) {
                    // Scanned is counted per barcode and expected per style id from the entrance
                    // goods; 3 scanned of 5 expected shows "3/5".
                    int scannedQuantity = job.getScannedProductQuantity(item.Barcode);
                    int expectedQuantity = job.EntranceGoods.getProductCount(item.BarcodeInfo.StyleId);

                    viewHolder.tvExpectedQuantity.setText(scannedQuantity + "/"
                            + expectedQuantity);

                    viewHolder.tvExpectedQuantity.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvExpectedQuantity.setVisibility(View.GONE);
                }
            } else {
                // Clears every product field so a recycled cell does not show an earlier product
                // when this detail has no BarcodeInfo.
                viewHolder.tvProductId.setText(null);
                viewHolder.tvProductCode.setText(null);
                viewHolder.tvDescription.setText(null);
                viewHolder.tvProductSize.setText(null);
                viewHolder.tvProductColor.setText(null);
                viewHolder.tvExpectedQuantity.setText(null);
                viewHolder.tvExpectedQuantity.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Sets the ProductContainer which represent the working UDC.
     */
    public void setWorkingContainer(ProductContainer productContainer) {
        // Replaces only the container; a job set earlier stays and still drives the expected
        // counts.
        this.workingContainer = productContainer;
    }

    /**
     * Sets the Job and working UDC.
     */
    public void setJob(Job job) {
        // The job must be non-null because its working container is read at once. This overwrites
        // any container from setWorkingContainer, so whichever setter runs last decides the rows.
        this.job = job;
        // Get working UDC
        this.workingContainer = job.getWorkingProductContainer();
    }

    /**
     * This class represents the views in the cell.
     */
    class ViewHolder {
        TextView tvProductBarcode;
        TextView tvProductSize;
        TextView tvDescription;
        TextView tvExpectedQuantity;
        TextView tvUDCQuantity;
        TextView tvProductId;
        TextView tvProductCode;
        TextView tvProductColor;

        ViewHolder(View cell) {
            this.tvProductBarcode = (TextView) cell.findViewById(R.id.tvProductBarcode);
            this.tvProductSize = (TextView) cell.findViewById(R.id.tvProductSize);
            this.tvDescription = (TextView) cell.findViewById(R.id.tvDescription);
            this.tvExpectedQuantity = (TextView) cell.findViewById(R.id.tvExpectedQuantity);
            this.tvUDCQuantity = (TextView) cell.findViewById(R.id.tvUDCQuantity);
            this.tvProductId = (TextView) cell.findViewById(R.id.tvProductId);
            this.tvProductCode = (TextView) cell.findViewById(R.id.tvProductCode);
            this.tvProductColor = (TextView) cell.findViewById(R.id.tvProductColor);
        }
    }
}
