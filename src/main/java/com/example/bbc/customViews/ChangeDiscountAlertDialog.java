/*
 * Builds a dialog for changing one shopping-cart item's unit price, where the user can type a new
 * price, a discount percentage or a discount amount, and the other two fields are recomputed from
 * the item's gross unit value. The constructor inflates the layout, fills labels and hints, then
 * attaches one text watcher per field. The three watchers share three boolean flags so that text
 * one watcher writes into another field, or back into its own, does not start another round of
 * recalculation. The caller passes in the dialog's positive button, which the watchers enable or
 * disable, and afterwards reads the results through the three getters.
 */
package com.example.bbc.customViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

/**
 * Extends the builder rather than the dialog, so the caller creates and shows the dialog; if
 * setPositiveButton is never called, the watchers skip every button enable/disable step.
 */
public class ChangeDiscountAlertDialog extends AlertDialog.Builder {
    /**
     * Supplies the net price, unit discount, gross unit value and product labels; this class only
     * reads it.
     */
    private final ShoppingCartItem item;

    private TextView tvProductName;
    private TextView tvProductCode;
    private TextView tvDiscountPercentage;
    private TextView tvDiscountValue;

    private EditText etPrice;
    private EditText etDiscountPercentage;
    private EditText etDiscountValue;

    /**
     * All three flags are cleared on entry to any watcher and set back to true on every exit path,
     * because setText calls afterTextChanged synchronously; while they are false, each watcher
     * returns at once, which stops the fields from updating each other without end.
     */
    private boolean etPriceCheckValueChange = true;
    private boolean etDiscountPercentageCheckValueChange = true;
    private boolean etDiscountValueCheckValueChange = true;

    /**
     * Stays null until setPositiveButton is called, so every use checks for null first.
     */
    private Button positiveButton;

    public ChangeDiscountAlertDialog(Context context, ShoppingCartItem item) {
        super(context);
        this.item = item;
        this.setTitle(R.string.ChangeDiscountAlertTitle);
        // Runs from the constructor, so the controls exist and hold their starting text before the
        // builder creates a dialog.
        setView();
    }

    /**
     * The order matters: controls must be bound before they are filled, and listeners are added
     * last so that filling the fields starts no recalculation.
     */
    private void setView() {
        View view = ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.alert_dialog_change_discount, null);
        bindControls(view);
        setTextViewsText();
        loadDataInControls();
        setListeners();
        setView(view);
    }

    private void bindControls(View view) {
        tvProductName = (TextView) view.findViewById(R.id.tvProductName);
        tvProductCode = (TextView) view.findViewById(R.id.tvProductCode);
        tvDiscountPercentage = (TextView) view.findViewById(R.id.tvDiscountPercentage);
        tvDiscountValue = (TextView) view.findViewById(R.id.tvDiscountValue);

        etPrice = (EditText) view.findViewById(R.id.etPrice);
        etDiscountPercentage = (EditText) view.findViewById(R.id.etDiscountPercentage);
        etDiscountValue = (EditText) view.findViewById(R.id.etDiscountValue);
    }

    private void setTextViewsText() {
        // Appends the unit to whatever label text the layout already holds rather than replacing
        // it.
        tvDiscountPercentage.append(" %");
        tvDiscountValue.append(" " + State.Instance.defaultCurrencySymbol);
    }

    /**
     * The current values go into hints, not text, so the fields start empty and the getters return
     * null until the user types.
     */
    private void loadDataInControls() {
        double currentUnitPrice = this.item.getNetUnitPrice();
        double currentUnitDiscount = this.item.getUnitDiscount();

        this.etPrice.setHint(Util.getPriceString(currentUnitPrice));
        // The check avoids dividing by a zero discount; for example, gross 20 and discount 5 give
        // 20 / 5 = 4, and 100 / 4 = 25 %.
        if (currentUnitDiscount > 0) {
            this.etDiscountPercentage.setHint((Util.doubleToStringUnsigned(100 / (this.item.grossUnitValue / currentUnitDiscount))) + " %");
        } else {
            this.etDiscountPercentage.setHint((Util.doubleToStringUnsigned(0d)) + " %");
        }
        this.etDiscountValue.setHint(Util.getPriceString(currentUnitDiscount));
        this.tvProductName.setText(this.item.barcodeInfo.Name);
        this.tvProductCode.setText(this.item.barcodeInfo.Code);
    }

    private void setListeners() {
        this.etPrice.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Derives the discount amount and percentage from a typed price.
            public void afterTextChanged(Editable s) {
                if (etPriceCheckValueChange) {
                    etPriceCheckValueChange = false;
                    etDiscountPercentageCheckValueChange = false;
                    etDiscountValueCheckValueChange = false;
                    // A null gross value is treated as 0, so any price that is not negative then
                    // yields a zero discount.
                    double grossUnitValue = 0.0;
                    if (item.grossUnitValue != null) {
                        grossUnitValue = item.grossUnitValue;
                    }
                    // Enabled at the start of each edit; only the invalid-number and
                    // negative-price paths below turn it off again.
                    if (positiveButton != null) {
                        positiveButton.setEnabled(true);
                    }

                    String newPrice = s.toString();
                    if (!newPrice.isEmpty()) {
                        // Cuts off a third decimal digit, and the field is rewritten with the
                        // result; the cleared flags keep this rewrite from starting the watcher
                        // again.
                        newPrice = checkNumberOfDecimalPlaces(newPrice);
                        etPrice.setText(null); // Clears the data (and maybe the cursor position would not change)
                        etPrice.append(newPrice);

                        Double dNewPrice = 0d;
                        try {
                            // Input such as "." or "-" cannot be parsed, so the other fields are
                            // cleared and the button is disabled.
                            dNewPrice = Double.valueOf(newPrice);
                        } catch ( Exception ignore) {
                            Util.showToastMessage(getContext(), getContext().getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                            if (positiveButton != null) {
                                positiveButton.setEnabled(false);
                            }
                            etDiscountPercentage.setText("");
                            etDiscountValue.setText("");
                            // The flags have to be restored before the early return, or no field
                            // would react to edits again.
                            etPriceCheckValueChange = true;
                            etDiscountPercentageCheckValueChange = true;
                            etDiscountValueCheckValueChange = true;
                            return;
                        }
                        if (dNewPrice >= 0) {
                            // The strict comparison keeps gross minus price above zero, so the
                            // division below cannot divide by zero; for example, gross 20 and
                            // price 15 give a 5 discount and 100 / (20 / 5) = 25 %.
                            if (grossUnitValue > dNewPrice) {
                                // Discount Percentage
                                etDiscountPercentage.setText(Util.doubleToStringUnsigned(100 / (grossUnitValue / (grossUnitValue - dNewPrice))));

                                //Discount Value
                                etDiscountValue.setText(Util.doubleToStringUnsigned(grossUnitValue - dNewPrice));
                            } else {
                                // Discount Percentage
                                etDiscountPercentage.setText(Util.doubleToStringUnsigned(0d));

                                //Discount Value
                                etDiscountValue.setText(Util.doubleToStringUnsigned(0d));
                            }
                        } else {
                            // A negative price has no valid discount, so confirming is blocked
                            // until the user enters a valid value.
                            if (positiveButton != null) {
                                positiveButton.setEnabled(false);
                            }
                            etDiscountPercentage.setText("");
                            etDiscountValue.setText("");
                        }
                    } else {
                        // Clearing the price clears both derived fields, while the button stays
                        // enabled.
                        etDiscountPercentage.setText("");
                        etDiscountValue.setText("");
                    }
                    etPriceCheckValueChange = true;
                    etDiscountPercentageCheckValueChange = true;
                    etDiscountValueCheckValueChange = true;
                }
            }
        });


        this.etDiscountPercentage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Derives the price and discount amount from a typed percentage, clamping it to the
            // range 0 to 100.
            public void afterTextChanged(Editable s) {
                if (etDiscountPercentageCheckValueChange) {
                    etPriceCheckValueChange = false;
                    etDiscountPercentageCheckValueChange = false;
                    etDiscountValueCheckValueChange = false;
                    double grossUnitValue = 0.0;
                    if (item.grossUnitValue != null) {
                        grossUnitValue = item.grossUnitValue;
                    }
                    if (positiveButton != null) {
                        positiveButton.setEnabled(true);
                    }

                    String newDiscountPercentage = s.toString();
                    if (!newDiscountPercentage.isEmpty()) {
                        newDiscountPercentage = checkNumberOfDecimalPlaces(newDiscountPercentage);
                        etDiscountPercentage.setText(null); // Clears the data (and maybe the cursor position would not change)
                        etDiscountPercentage.append(newDiscountPercentage);

                        double dNewDiscountPercentage;
                        try {
                            dNewDiscountPercentage = Double.valueOf(newDiscountPercentage);
                        } catch ( Exception ignore) {
                            Util.showToastMessage(getContext(), getContext().getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                            if (positiveButton != null) {
                                positiveButton.setEnabled(false);
                            }
                            etPrice.setText("");
                            etDiscountValue.setText("");
                            etPriceCheckValueChange = true;
                            etDiscountPercentageCheckValueChange = true;
                            etDiscountValueCheckValueChange = true;
                            return;
                        }
                        // For example, gross 20 at 25 % gives a discount of 20 × 25 / 100 = 5 and
                        // a price of 15.
                        if (dNewDiscountPercentage >= 0 && dNewDiscountPercentage <= 100) {
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(grossUnitValue - ((grossUnitValue * dNewDiscountPercentage) / 100)));

                            //Discount Value
                            etDiscountValue.setText(Util.doubleToStringUnsigned((grossUnitValue * dNewDiscountPercentage) / 100));
                        } else if (dNewDiscountPercentage < 0){
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(grossUnitValue));

                            // Rewriting this watcher's own field with 0 is safe only because all
                            // the flags are false at this point.
                            etDiscountPercentage.setText(null);
                            etDiscountPercentage.append(Util.doubleToStringUnsigned(0d));

                            //Discount Value
                            etDiscountValue.setText(Util.doubleToStringUnsigned(0d));
                        } else {
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(0d));

                            // Above 100 % the field is forced to 100, the price to 0 and the
                            // discount to the full gross value.
                            etDiscountPercentage.setText(null);
                            etDiscountPercentage.append(Util.doubleToStringUnsigned(100d));

                            //Discount Value
                            etDiscountValue.setText(Util.doubleToStringUnsigned(grossUnitValue));
                        }
                    } else {
                        etPrice.setText("");
                        etDiscountValue.setText("");
                    }
                    etPriceCheckValueChange = true;
                    etDiscountPercentageCheckValueChange = true;
                    etDiscountValueCheckValueChange = true;
                }
            }
        });


        this.etDiscountValue.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Derives the price and percentage from a typed discount amount, clamping it between 0
            // and the gross value.
            public void afterTextChanged(Editable s) {
                if (etDiscountValueCheckValueChange) {
                    etPriceCheckValueChange = false;
                    etDiscountPercentageCheckValueChange = false;
                    etDiscountValueCheckValueChange = false;
                    double grossUnitValue = 0.0;
                    if (item.grossUnitValue != null) {
                        grossUnitValue = item.grossUnitValue;
                    }
                    if (positiveButton != null) {
                        positiveButton.setEnabled(true);
                    }

                    String newDiscountValue = s.toString();
                    if (!newDiscountValue.isEmpty()) {
                        newDiscountValue = checkNumberOfDecimalPlaces(newDiscountValue);
                        etDiscountValue.setText(null); // Clears the data (and maybe the cursor position would not change)
                        etDiscountValue.append(newDiscountValue);

                        double dNewDiscountValue;
                        try {
                            dNewDiscountValue = Double.valueOf(newDiscountValue);
                        } catch ( Exception ignore) {
                            Util.showToastMessage(getContext(), getContext().getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                            if (positiveButton != null) {
                                positiveButton.setEnabled(false);
                            }
                            etPrice.setText("");
                            etDiscountPercentage.setText("");
                            etPriceCheckValueChange = true;
                            etDiscountPercentageCheckValueChange = true;
                            etDiscountValueCheckValueChange = true;
                            return;
                        }
                        // For example, gross 20 and discount 5 give a price of 15 and 100 / (20 /
                        // 5) = 25 %.
                        if (dNewDiscountValue >= 0 && dNewDiscountValue <= grossUnitValue) {
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(grossUnitValue - dNewDiscountValue));

                            // With a discount of 0 and a positive gross value, gross / 0 is
                            // Infinity and 100 / Infinity is 0, so this shows 0 %.
                            etDiscountPercentage.setText(Util.doubleToStringUnsigned(100 / (grossUnitValue / dNewDiscountValue)));
                        } else if (dNewDiscountValue < 0){
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(grossUnitValue));
                            etDiscountPercentage.setText(Util.doubleToStringUnsigned(0d));

                            // A negative amount is replaced by 0, and the price is set back to the
                            // full gross value.
                            etDiscountValue.setText(null);
                            etDiscountValue.append(Util.doubleToStringUnsigned(0d));
                        } else {
                            // Price
                            etPrice.setText(Util.doubleToStringUnsigned(0d));

                            etDiscountPercentage.setText(Util.doubleToStringUnsigned(100d));

                            // An amount above the gross value is capped at the gross value, which
                            // sets the price to 0 and the percentage to 100.
                            etDiscountValue.setText(null);
                            etDiscountValue.append(Util.doubleToStringUnsigned(grossUnitValue));
                        }
                    } else {
                        etPrice.setText("");
                        etDiscountPercentage.setText("");
                    }
                    etPriceCheckValueChange = true;
                    etDiscountPercentageCheckValueChange = true;
                    etDiscountValueCheckValueChange = true;
                }
            }
        });
    }

    /**
     * Removes only the last character when more than two digits follow the first dot; for example,
     * "12.345" has the dot at 2 and 6 − 3 = 3 digits after it, so it returns "12.34". Because each
     * keystroke passes through here, one character at a time is enough for typed input.
     */
    private String checkNumberOfDecimalPlaces(String string) {
        if (string.length() < 3) { // too short to hold more than two decimal places
            return string;
        }

        int dotPosition = string.indexOf(".");
        if (dotPosition != -1) {
            if (string.length() - (dotPosition + 1) > 2) {
                return string.substring(0, string.length() - 1);
            } else {
                return string;
            }
        } else {
            return string;
        }
    }

    /**
     * Has to be called with the created dialog's button, because the builder has no access to it
     * before the dialog exists.
     */
    public void setPositiveButton(Button positiveButton) {
        this.positiveButton = positiveButton;
    }

    /**
     * Returns null when the field is empty or cannot be parsed; otherwise the parsed value goes
     * through Util.formatDoubleToTwoDecimalPlaces, and the two getters below follow the same
     * rules.
     */
    public Double getNewPrice() {
        String newPrice = this.etPrice.getText().toString();
        if (newPrice.isEmpty()) {
            return null;
        }
        try {
            return Util.formatDoubleToTwoDecimalPlaces(Double.valueOf(newPrice));
        } catch (Exception ignore) {
            return null;
        }
    }

    public Double getDiscountPercentage() {
        String newDiscountPercentage = this.etDiscountPercentage.getText().toString();
        if (newDiscountPercentage.isEmpty()) {
            return null;
        }
        try {
            return Util.formatDoubleToTwoDecimalPlaces(Double.valueOf(newDiscountPercentage));
        } catch (Exception ignore) {
            return null;
        }
    }

    public Double getDiscountValue() {
        String newDiscountValue = this.etDiscountValue.getText().toString();
        if (newDiscountValue.isEmpty()) {
            return null;
        }
        try {
            return Util.formatDoubleToTwoDecimalPlaces(Double.valueOf(newDiscountValue));
        } catch (Exception ignore) {
            return null;
        }
    }
}
