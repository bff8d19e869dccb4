/*
 * Binds the shared cart list State.Instance.shoppingCart.cartItems into an expandable list. Each
 * cart item is a group header showing product details, quantity and prices, with exactly one child
 * row of action buttons under it. The adapter never changes the cart itself. Header delete clicks
 * go to the ListViewEventListener, and child-row clicks go to the ShoppingCartChildListListener,
 * always with the group position. Both row kinds keep a view holder in the cell's tag. Most fields
 * are set on both branches of each condition, so values from a recycled row do not carry over.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.interfaces.ListViewEventListener;
import com.example.bbc.interfaces.ShoppingCartChildListListener;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * This class is the adapter for the expandable shopping cart.
 */
public class ShoppingCartAdapter extends BaseExpandableListAdapter {

    /**
     * Taken once from the context's system service and used to inflate both header and child
     * cells.
     */
    private final LayoutInflater layoutInflater;

    /**
     * Gets the info, discount, minus, plus and quantity clicks from child rows, each with the cart
     * item's group position.
     */
    private final ShoppingCartChildListListener listener;

    /**
     * Gets header delete-button clicks, with the group position of the row.
     */
    private final ListViewEventListener deleteListener;

    public ShoppingCartAdapter(Context context, ShoppingCartChildListListener listener, ListViewEventListener deleteListener) {
        super();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.deleteListener = deleteListener;
    }

    @Override
    public int getGroupCount() {
        // Read live from the shared cart on every call, so the adapter keeps no copy of the items.
        return State.Instance.shoppingCart.cartItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every cart item has exactly one child row with its action buttons.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the shared cart item itself; getGroupView reads the same list by position.
        return State.Instance.shoppingCart.cartItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds returns false, so the list does not assume an
        // id stays with an item after the cart is reordered or shrinks.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);
        ShoppingCartAdapter.ParentViewHolder viewHolder;
        // Inflates a header cell only when there is no recycled view; the holder kept in the tag
        // saves repeated findViewById lookups on later binds.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.shopping_cart_header_cell, parent, false);
            viewHolder = new ShoppingCartAdapter.ParentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ShoppingCartAdapter.ParentViewHolder) convertView.getTag();
        }

        try {
            // Set again on every bind because a recycled header may have shown another position;
            // the captured groupPosition is the row just bound.
            viewHolder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteListener.onDeleteButtonClick(groupPosition);
                }
            });

            // Show the delete button only for the row whose position is stored in its tag.
            Integer btDeletePosition = (Integer) viewHolder.btDelete.getTag();

            // With no position tag, visibility stays as the recycled view left it. For example, a
            // tag of 2 shows the button on row 2 and hides it on row 5.
            if (btDeletePosition != null) {
                if (groupPosition == btDeletePosition) {
                    viewHolder.btDelete.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btDelete.setVisibility(View.GONE);
                }
            }

            // Set the product name.
            viewHolder.tvProductName.setText(item.barcodeInfo.Name);

            // Set the quantity.
            viewHolder.tvQuantity.setText(item.getFormattedQuantityString() + " x");
            // Color the quantity red if it is lower than 0.
            if (item.quantity < 0) {
                viewHolder.tvQuantity.setTextColor(Color.RED);
            } else {
                // Copies the product name's current color so a recycled row that was red for a
                // negative quantity goes back to normal.
                viewHolder.tvQuantity.setTextColor(viewHolder.tvProductName.getCurrentTextColor());
            }

            // Set the product image, or the default one if there is none.
            if (item.barcodeInfo.ImageIcon != null) {
                viewHolder.ivProductImage.setImageBitmap(item.barcodeInfo.ImageIcon);
            } else {
                viewHolder.ivProductImage.setImageResource(R.drawable.default_product);
            }

            // Set the product code.
            viewHolder.tvProductCode.setText(item.barcodeInfo.Code);

            // Set the product color name.
            viewHolder.tvProductColor.setText(item.barcodeInfo.ColorName);

            // Set the product size.
            viewHolder.tvProductSize.setText(item.barcodeInfo.SizeCode);

            // Net comes from a field and gross from getGrossRowPrice; the comparison below unboxes
            // both Doubles.
            Double netRowValue = item.netRowValue;
            Double grossRowValue = item.getGrossRowPrice();

            // Strike through line the unit price if needed.
            viewHolder.tvUnitPrice.setText(Util.getPriceString(item.grossUnitValue.doubleValue()));
            viewHolder.tvRowPrice.setText(Util.getPriceString(netRowValue));

            // For example, net 8.00 below gross 10.00 strikes through the unit price and colors
            // the row price red, and so does any promotion id even when the two values are equal.
            if (netRowValue < grossRowValue || item.promotionId != null) {
                viewHolder.tvUnitPrice.setPaintFlags(viewHolder.tvUnitPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.tvRowPrice.setTextColor(Color.RED);
            } else {
                // Clears only the strike-through bit, so other paint flags stay and a strike left
                // by a recycled discounted row goes away.
                viewHolder.tvUnitPrice.setPaintFlags(viewHolder.tvUnitPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                viewHolder.tvRowPrice.setTextColor(Color.BLACK);
            }


            // Check if the product require and has Lot Number.
            if (Settings.Instance.storeSetup.IsLotManagementEnabled && item.barcodeInfo.HasLotNumber && item.Lot != null) {
                // The lot shows only when the store enables lot management, the product has a lot
                // number and the item carries a Lot; otherwise it is hidden so a recycled row
                // drops its old lot.
                viewHolder.tvProductLot.setVisibility(View.VISIBLE);
                viewHolder.tvProductLot.setText(item.Lot.SeasonName);
            } else {
                viewHolder.tvProductLot.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
        }
        return convertView;
    }


    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        // Binds the single action row under a group; childPosition is not used because every group
        // has one child.
        ChildViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.shopping_cart_child_cell, null);

            viewHolder = new ChildViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ShoppingCartAdapter.ChildViewHolder) convertView.getTag();
        }

        try {
            // All five listeners are set again on each bind so a recycled child row reports the
            // group it now sits under.
            viewHolder.btInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInfoButtonClick(groupPosition);
                }
            });

            viewHolder.btDiscount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDiscountButtonClick(groupPosition);
                }
            });

            viewHolder.btMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMinusButtonClick(groupPosition);
                }
            });

            viewHolder.btPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPlusButtonClick(groupPosition);
                }
            });

            ShoppingCartItem item = State.Instance.shoppingCart.cartItems.get(groupPosition);
            // Uses the same formatted quantity as the header, without the " x" suffix.
            viewHolder.btQuantity.setText(item.getFormattedQuantityString());

            viewHolder.btQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onQuantityButtonClick(groupPosition);
                }
            });

        } catch (Exception e) {
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets the list treat the action row as selectable.
        return true;
    }

    /**
     * This class represents view holder for header in shopping cart adapter
     */
    public class ParentViewHolder {

        /**
         * This button's tag is read in getGroupView as the Integer position whose delete button is
         * shown.
         */
        public Button btDelete;
        ImageView ivProductImage;
        TextView tvProductName;
        TextView tvQuantity;
        TextView tvUnitPrice;
        TextView tvProductCode;
        TextView tvProductColor;
        TextView tvProductSize;
        TextView tvRowPrice;
        TextView tvProductLot;

        ParentViewHolder(View cell) {
            // Looks up every header view once per inflated cell; findViewById gives null for an id
            // missing from the layout.
            this.btDelete = (Button) cell.findViewById(R.id.btDelete);
            this.ivProductImage = (ImageView) cell.findViewById(R.id.ivProductImage);
            this.tvProductName = (TextView) cell.findViewById(R.id.tvProductName);
            this.tvQuantity = (TextView) cell.findViewById(R.id.tvQuantity);
            this.tvUnitPrice = (TextView) cell.findViewById(R.id.tvUnitPrice);
            this.tvProductCode = (TextView) cell.findViewById(R.id.tvProductCode);
            this.tvProductColor = (TextView) cell.findViewById(R.id.tvProductColor);
            this.tvProductSize = (TextView) cell.findViewById(R.id.tvProductSize);
            this.tvRowPrice = (TextView) cell.findViewById(R.id.tvRowPrice);
            this.tvProductLot = (TextView) cell.findViewById(R.id.tvProductLot);
        }
    }

    /**
     * This class represents view holder for child products in shopping cart adapter
     */
    private class ChildViewHolder {

        ImageButton btInfo;
        ImageButton btDiscount;
        ImageButton btMinus;
        ImageButton btPlus;
        Button btQuantity;

        ChildViewHolder(View convertView) {
            // Looks up the five action buttons once per inflated child cell.
            this.btInfo = (ImageButton) convertView.findViewById(R.id.btInfo);
            this.btDiscount = (ImageButton) convertView.findViewById(R.id.btDiscount);
            this.btMinus = (ImageButton) convertView.findViewById(R.id.btMinus);
            this.btPlus = (ImageButton) convertView.findViewById(R.id.btPlus);
            this.btQuantity = (Button) convertView.findViewById(R.id.btQuantity);
        }
    }
}
