/*
 * Shows product containers as rows with a title, a date, a green or red export status and an
 * optional checkbox, working on the adapter's own copy of the list it is given. Selection lives on
 * each item's isChecked flag. That flag is the state setItemChecked, resetItemsCheck, the counting
 * and status queries, getCheckedItems and deleteCheckedItems all read or write, so it survives row
 * recycling. The checkbox is drawn only after setCheckBoxVisible(true). None of the methods that
 * change the list or the flags notify the list widget, so the caller must refresh it afterwards.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.bbc.dataModels.InvProductContainer;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductContainersAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * The constructor and setProductContainers copy the elements into this list, so later adds or
     * removes on the caller's list do not reach the adapter, though the item objects themselves
     * are shared.
     */
    List<InvProductContainer> productContainers = new ArrayList<>();
    /**
     * Read on every getView call; when true, every row's checkbox is shown and bound to that
     * item's isChecked.
     */
    boolean isCheckBoxVisible = false;

    public ProductContainersAdapter(Context context, List<InvProductContainer> productContainers) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.productContainers.addAll(productContainers);
    }

    @Override
    public int getCount() {
        return this.productContainers.size();
    }

    @Override
    public InvProductContainer getItem(int position) {
        return this.productContainers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflate and look up child views only for a fresh row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_cell_product_containers, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            InvProductContainer productContainer = this.productContainers.get(position);

            viewHolder.tvTitle.setText(productContainer.title);
            viewHolder.tvDate.setText(productContainer.date);
            // Any status other than EXPORTED, including NOT_EXPORTED, is shown as not exported in
            // red; text and colour are set in both branches so a recycled row never keeps the old
            // status.
            if (productContainer.status == InvProductContainer.Status.EXPORTED){
                viewHolder.tvStatus.setText(context.getString(R.string.GeneralExported));
                viewHolder.tvStatus.setTextColor(Color.GREEN);
            } else{
                viewHolder.tvStatus.setText(context.getString(R.string.GeneralNotExported));
                viewHolder.tvStatus.setTextColor(Color.RED);
            }

            // Both branches set visibility because a recycled row may still carry the previous
            // row's checkbox state.
            if (isCheckBoxVisible) {
                viewHolder.cbProductContainer.setVisibility(View.VISIBLE);
                viewHolder.cbProductContainer.setChecked(productContainer.isChecked);
            } else {
                viewHolder.cbProductContainer.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
        }
        return convertView;
    }

    public void setProductContainers(List<InvProductContainer> productContainers) {
        this.productContainers.clear();
        this.productContainers.addAll(productContainers);
    }

    public void addProductContainer(InvProductContainer productContainer) {
        this.productContainers.add(productContainer);
    }

    public void clearProductContainers() {
        this.productContainers.clear();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; the flag is stored on the
     * item, not on the row view.
     */
    public void setItemChecked(int position, boolean isChecked) {
        this.productContainers.get(position).isChecked = isChecked;
    }

    public void setCheckBoxVisible(boolean setVisible) {
        this.isCheckBoxVisible = setVisible;
    }

    public int getCheckedItemsCount() {
        int numChecked = 0;

        for (InvProductContainer productContainer : productContainers) {
            if (productContainer.isChecked) {
                numChecked++;
            }
        }
        return numChecked;
    }

    /**
     * True when no checked item is already EXPORTED, so an empty selection gives true. Example:
     * checking one NOT_EXPORTED and one EXPORTED item gives false.
     */
    public boolean areCheckedItemsExportable() {
        for (InvProductContainer productContainer : productContainers) {
            if (productContainer.isChecked && productContainer.status == InvProductContainer.Status.EXPORTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The mirror of areCheckedItemsExportable: true unless some checked item is NOT_EXPORTED, and
     * also true when nothing is checked.
     */
    public boolean areCheckedItemsExported() {
        for (InvProductContainer productContainer : productContainers) {
            if (productContainer.isChecked && productContainer.status == InvProductContainer.Status.NOT_EXPORTED) {
                return false;
            }
        }
        return true;
    }

    public boolean deleteCheckedItems(File productContainersDir) {
        // Walks from the end so that removing index i does not shift the indexes still to be
        // visited.
        for (int i = productContainers.size() - 1; i >= 0; i--) {
            if (productContainers.get(i).isChecked) {
                // The file is deleted before the item is removed, and the first failed delete
                // returns false at once. Example: with items 0 to 3 and items 1 and 3 checked,
                // item 3 is deleted and removed. If the delete for item 1 then fails, the method
                // returns false and the list keeps items 0, 1 and 2.
                if (Util.deleteFile(new File(productContainersDir, productContainers.get(i).getFilename()))) {
                    this.productContainers.remove(i);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public void resetItemsCheck() {
        for (InvProductContainer productContainer : productContainers) {
            productContainer.isChecked = false;
        }
    }

    /**
     * Builds a new list in adapter order. It holds the same item objects, so later flag changes on
     * them also show through this list.
     */
    public List<InvProductContainer> getCheckedItems() {
        List<InvProductContainer> checkedItems = new ArrayList<>();
        for (InvProductContainer productContainer : productContainers) {
            if (productContainer.isChecked) {
                checkedItems.add(productContainer);
            }
        }
        return checkedItems;
    }

    /**
     * Holds the child views found once when a row is inflated; cbProductContainer is public, so it
     * can be reached from outside this class through the row's tag.
     */
    public class ViewHolder {

        public CheckBox cbProductContainer;

        TextView tvTitle;
        TextView tvDate;
        TextView tvStatus;

        ViewHolder(View view) {
            cbProductContainer = (CheckBox) view.findViewById(R.id.cbProductContainer);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        }
    }
}
