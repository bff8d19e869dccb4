/*
 * Static helpers for the app's screens: toasts and alerts, input dialogs that check a value before
 * closing, tolerant number and barcode parsing, number and price text that always uses '.', dates
 * in the device locale, and recursive file deletion. Every input dialog is built by
 * createInputDialog. The caller shows it, then replaces the positive button's click listener, so
 * an invalid entry only shows a toast and the dialog stays open. Quantities are read through
 * tryParseDouble, which rounds half-up with BigDecimal. Prices take their currency symbol from
 * State.Instance when it is set.
 */
package com.example.bbc.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.customViews.RequestInputDialog;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    private static final String TAG = "Util";

    // Logistic barcodes: containers (UDC) and locations. Product barcodes (EAN/UPC) are all digits,
    // so they never carry these prefixes.
    private static final String UDC_BARCODE_PREFIX = "UDC";
    private static final String LOCATION_BARCODE_PREFIX = "LOC";

    // Numbers are written with '.' whatever the device language: the screens parse them back with
    // Double.valueOf and the fiscal printer reads them from its XML.
    private static final Locale NUMBER_LOCALE = Locale.US;

    // Called with the quantity the user typed in requestQuantityForProduct
    public interface OnQuantityInputOkClicked {
        void onInput(double quantity);
    }

    //region Messages and alerts

    public static void showToastMessage(final Context context, final String message, final int duration) {
        // A Toast needs a thread with a Looper, so a call from a background thread is posted to
        // the main looper. A null message is shown as an empty toast.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message == null ? "" : message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message == null ? "" : message, duration).show());
        }
    }

    public static void showSimpleAlert(Context context, String title, String message) {
        showSimpleAlert(context, title, message, null);
    }

    // The listener, when given, runs when OK is pressed; the alert then can't be dismissed otherwise.
    public static void showSimpleAlert(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(onClickListener == null)
                .setPositiveButton(context.getString(R.string.GeneralOk), onClickListener)
                .show();
    }

    public static void showCustomAlert(Context context, String title, String message,
                                       String positiveButtonText, DialogInterface.OnClickListener positiveListener,
                                       String negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        // The two-button variant without an isCancelable argument is not cancelable, so the user
        // must pick a button.
        showCustomAlert(context, title, message, false,
                positiveButtonText, positiveListener,
                negativeButtonText, negativeListener);
    }

    public static void showCustomAlert(Context context, String title, String message, boolean isCancelable,
                                       String positiveButtonText, DialogInterface.OnClickListener positiveListener,
                                       String negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, negativeListener)
                .show();
    }

    // Three choices: the first is the positive button, the second the neutral one, the third the negative one.
    public static void showCustomAlert(Context context, String title, String message,
                                       String positiveButtonText, DialogInterface.OnClickListener positiveListener,
                                       String neutralButtonText, DialogInterface.OnClickListener neutralListener,
                                       String negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNeutralButton(neutralButtonText, neutralListener)
                .setNegativeButton(negativeButtonText, negativeListener)
                .show();
    }

    public static void showYesNoAlert(Context context, String title, String message,
                                      DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // Yes is the positive button and No the negative one. The alert can't be cancelled because
        // it goes through the non-cancelable overload.
        showCustomAlert(context, title, message,
                context.getString(R.string.GeneralYes), yesListener,
                context.getString(R.string.GeneralNo), noListener);
    }

    // Without a cancel listener the only way out is Retry.
    public static void showRetryActionAlert(Context context, String title, String message,
                                            DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.GeneralRetry), retryListener);
        // With a null cancel listener no negative button is added at all.
        if (cancelListener != null) {
            builder.setNegativeButton(context.getString(R.string.GeneralCancel), cancelListener);
        }
        builder.show();
    }

    // Vibrates to tell the user that what he just did (e.g. a scan) was refused.
    public static void notifyWrongAction(Context context, int milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // API 26 and later need a VibrationEffect; older versions use the millisecond
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception ex) {
            // Any failure, for example a SecurityException when the vibrate permission is missing,
            // is only logged, so a failed vibration never interrupts the caller.
            logException(ex);
        }
    }

    // Plays a ToneGenerator tone (e.g. after a successful scan).
    public static void createBeepSound(int toneType, int durationMs) {
        try {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(toneType, durationMs);
            // The generator holds native audio resources, so it is released on the main looper 50
            // ms after the tone should have ended. Releasing it right away would cut the tone
            // short.
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, durationMs + 50L);
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void logException(Exception exception) {
        if (exception == null) {
            return;
        }
        // Some exceptions have no message, so the class name is used as the log text; the stack
        // trace is logged either way.
        Log.e(TAG, exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName(), exception);
    }

    //endregion

    //region Input dialogs

    // Asks for a text; onOk gets what was typed, onCancel (may be null) runs on Cancel or back.
    public static void requestInputFromUser(Activity activity, String title, int inputType, int decimalPlaces, String defaultValue,
                                            final RequestInputDialog.OnStringInputOkClicked onOk,
                                            final RequestInputDialog.OnCancelClicked onCancel) {
        final RequestInputDialog dialog = createInputDialog(activity, title, inputType, decimalPlaces, defaultValue, onCancel);
        // The positive button is fetched only after show(), and its listener replaced, so this
        // code decides when the dialog closes.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String input = dialog.getInputString();
            // The dialog is dismissed before onOk runs, so onOk is free to open another dialog.
            dialog.dismiss();
            onOk.onInput(input);
        });
    }

    public static void requestQuantityForProduct(Activity activity, int decimalPlaces, OnQuantityInputOkClicked onOk) {
        requestQuantityForProduct(activity, decimalPlaces, onOk, null);
    }

    // Asks for a quantity greater than zero, with at most decimalPlaces decimals.
    public static void requestQuantityForProduct(final Activity activity, final int decimalPlaces,
                                                 final OnQuantityInputOkClicked onOk,
                                                 final RequestInputDialog.OnCancelClicked onCancel) {
        // The default value is "1". The keyboard is unsigned, and with decimalPlaces 0 it has no
        // decimal key either.
        final RequestInputDialog dialog = createInputDialog(activity, activity.getString(R.string.GeneralEnterQuantity),
                getQuantityInputType(decimalPlaces, false), decimalPlaces, "1", onCancel);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Double quantity = tryParseDouble(dialog.getInputString(), decimalPlaces);
            // Zero, a negative number or text that isn't a number shows a toast and leaves the
            // dialog open for another try.
            if (quantity == null || quantity <= 0) {
                showToastMessage(activity, activity.getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                return;
            }
            dialog.dismiss();
            onOk.onInput(quantity);
        });
    }

    // Asks for a quantity between minValue and maxValue (each may be null: no limit).
    public static void requestQuantityForProduct(final Activity activity, Integer decimalPlaces, final Integer minValue, final Integer maxValue,
                                                 final RequestInputDialog.OnDoubleInputOkClicked onOk) {
        final int decimals = decimalPlaces == null ? 0 : decimalPlaces;
        // A signed keyboard is offered only when negatives may be valid: with minValue null or -5
        // it is signed, with minValue 0 it is not.
        boolean isSigned = minValue == null || minValue < 0;
        final RequestInputDialog dialog = createInputDialog(activity, activity.getString(R.string.GeneralEnterQuantity),
                getQuantityInputType(decimals, isSigned), decimals, null, null);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Double quantity = tryParseDouble(dialog.getInputString(), decimals);
            // Both bounds are inclusive, and the check runs on the rounded value: with 1 decimal
            // and maxValue 10, "10.04" rounds to 10.0 and is accepted.
            if (quantity == null || (minValue != null && quantity < minValue) || (maxValue != null && quantity > maxValue)) {
                showToastMessage(activity, activity.getString(R.string.GeneralInvalidInput), Toast.LENGTH_SHORT);
                return;
            }
            dialog.dismiss();
            onOk.onInput(quantity);
        });
    }

    /**
     * For example, 2 decimals and signed give TYPE_CLASS_NUMBER | FLAG_DECIMAL | FLAG_SIGNED,
     * while 0 decimals and unsigned give TYPE_CLASS_NUMBER alone.
     */
    private static int getQuantityInputType(int decimalPlaces, boolean isSigned) {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (decimalPlaces > 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (isSigned) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        return inputType;
    }

    private static RequestInputDialog createInputDialog(Activity activity, String title, int inputType, int decimalPlaces, String defaultValue,
                                                        final RequestInputDialog.OnCancelClicked onCancel) {
        final RequestInputDialog dialog = new RequestInputDialog(activity);
        dialog.setTitle(title);
        dialog.setInputType(inputType);
        // Only numeric input types get the decimal-places filter; a text input from
        // requestInputFromUser is not limited.
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            dialog.setInputFilter(new DecimalPlacesInputFilter(decimalPlaces));
        }
        if (defaultValue != null) {
            dialog.setDefaultValue(defaultValue);
        }
        dialog.setPositiveButton(activity.getString(R.string.GeneralOk));
        dialog.setNegativeButton(activity.getString(R.string.GeneralCancel));
        // The negative button is rewired after the dialog is shown so that it calls cancel()
        // instead of dismiss(). Only cancel() fires the OnCancelListener, so Cancel and back both
        // reach onCancel.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel()));
        dialog.setOnCancelListener(d -> {
            if (onCancel != null) {
                onCancel.onCancel();
            }
        });
        return dialog;
    }

    //endregion

    //region Parsing and validation

    public static Integer tryParseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " parses. A value beyond int range, such as
            // "3000000000", throws NumberFormatException and gives null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static Integer tryParseInteger(String value, int defaultValue) {
        Integer result = tryParseInteger(value);
        return result != null ? result : defaultValue;
    }

    // Accepts ',' or '.' as decimal separator; the result is rounded to decimalPlaces. null when not a number.
    public static Double tryParseDouble(String value, int decimalPlaces) {
        if (value == null) {
            return null;
        }
        try {
            // A comma becomes a dot, so "1,5" gives 1.5, but "1.234,5" ends up with two dots and
            // gives null. Exponents such as "1e3" are accepted.
            double result = Double.parseDouble(value.trim().replace(',', '.'));
            // parseDouble accepts the words "NaN" and "Infinity", so those results are rejected
            // here.
            if (Double.isNaN(result) || Double.isInfinite(result)) {
                return null;
            }
            return round(result, decimalPlaces);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static boolean isValidPort(String port) {
        Integer value = tryParseInteger(port);
        // Valid ports run from 1 to 65535 inclusive; "0", "70000" and "abc" all give false.
        return value != null && value > 0 && value <= 65535;
    }

    // A character a barcode (typed by a keyboard scanner) can hold
    public static boolean isPrintableChar(char c) {
        // Control characters such as the tab or carriage return a scanner sends after a code are
        // excluded.
        if (c == 0 || Character.isISOControl(c)) {
            return false;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // UnicodeBlock.of returns null for unassigned code points. The SPECIALS block holds the
        // replacement character U+FFFD, which comes from undecodable bytes.
        return block != null && block != Character.UnicodeBlock.SPECIALS;
    }

    // Container (UDC) barcodes start with "UDC", e.g. UDC000123
    public static boolean isUDCBarcode(String barcode) {
        return hasPrefix(barcode, UDC_BARCODE_PREFIX);
    }

    // Location barcodes start with "LOC", e.g. LOC-A-01-02
    public static boolean isLocationBarcode(String barcode) {
        return hasPrefix(barcode, LOCATION_BARCODE_PREFIX);
    }

    // The container's name is its barcode without the prefix: UDC000123 -> 000123
    public static String getUDCName(String barcode) {
        if (!isUDCBarcode(barcode)) {
            return barcode;
        }
        // The prefix match ignores case and the barcode is trimmed, so " udc-000123" gives
        // "000123" once the leading '-' and '_' characters are removed.
        String name = barcode.trim().substring(UDC_BARCODE_PREFIX.length());
        while (name.startsWith("-") || name.startsWith("_")) {
            name = name.substring(1);
        }
        // A barcode that has only separators after the prefix, such as "UDC--", keeps its full
        // trimmed text as its name.
        return name.isEmpty() ? barcode.trim() : name;
    }

    private static boolean hasPrefix(String barcode, String prefix) {
        if (barcode == null) {
            return false;
        }
        String value = barcode.trim();
        // The barcode must be longer than the prefix, so "UDC" or "loc" alone matches nothing. The
        // comparison ignores case.
        return value.length() > prefix.length() && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    // Value of <tag>value</tag> (or of tag="value") in an XML answer, defaultValue when missing
    public static String getValueFromTag(String xml, String tag, String defaultValue) {
        if (xml == null || tag == null) {
            return defaultValue;
        }

        String openTag = "<" + tag + ">";
        // Only the first opening tag counts, paired with the first closing tag after it. An
        // opening tag with attributes, such as <tag a="1">, is not found by this form.
        int start = xml.indexOf(openTag);
        if (start >= 0) {
            start += openTag.length();
            int end = xml.indexOf("</" + tag + ">", start);
            if (end >= 0) {
                // Element values are trimmed; attribute values below are returned as written.
                return xml.substring(start, end).trim();
            }
        }

        // The leading space stops a longer attribute name from matching: for the tag "id", the
        // text xid="5" is not matched, but <r id="5"/> gives "5".
        String attribute = " " + tag + "=\"";
        start = xml.indexOf(attribute);
        if (start >= 0) {
            start += attribute.length();
            int end = xml.indexOf('"', start);
            if (end >= 0) {
                return xml.substring(start, end);
            }
        }

        return defaultValue;
    }

    //endregion

    //region Numbers and prices

    public static String doubleToStringUnsigned(Double value) {
        if (value == null) {
            return "";
        }
        // Gives the same output as doubleToStringWithTwoDecimalPlaces; a negative value keeps its
        // minus sign.
        return String.format(NUMBER_LOCALE, "%.2f", value);
    }

    // With the sign also for positive values: +1.25
    public static String doubleToStringSigned(Double value) {
        if (value == null) {
            return "";
        }
        // Zero is written as "+0.00".
        return String.format(NUMBER_LOCALE, "%+.2f", value);
    }

    public static String doubleToStringWithTwoDecimalPlaces(Double value) {
        if (value == null) {
            return "";
        }
        return String.format(NUMBER_LOCALE, "%.2f", value);
    }

    public static String doubleToStringWithOneDecimalPlaceUnsigned(Double value) {
        if (value == null) {
            return "";
        }
        return String.format(NUMBER_LOCALE, "%.1f", value);
    }

    public static String doubleToStringWithDynamicDecimalPlaces(Double value, Integer decimalPlaces) {
        if (value == null) {
            return "";
        }
        // A null or negative decimalPlaces gives 0 decimals, so 3.6 prints as "4".
        int decimals = decimalPlaces == null || decimalPlaces < 0 ? 0 : decimalPlaces;
        return String.format(NUMBER_LOCALE, "%." + decimals + "f", value);
    }

    public static double formatDoubleToTwoDecimalPlaces(double value) {
        return round(value, 2);
    }

    // The price with the store's currency symbol: € 12.50
    public static String getPriceString(double price) {
        String value = String.format(NUMBER_LOCALE, "%.2f", price);
        // State.Instance may not exist yet, and then the bare number is returned. A symbol that is
        // null or empty also leaves just the number.
        String symbol = State.Instance != null ? State.Instance.defaultCurrencySymbol : null;
        if (symbol == null || symbol.isEmpty()) {
            return value;
        }
        return symbol + " " + value;
    }

    // The price after a discount given as a fraction (0.1 = 10%)
    public static double applyDiscount(double price, Double discount) {
        if (discount == null) {
            return price;
        }
        // The result is rounded to cents: a price of 19.99 with a discount of 0.1 gives 17.991,
        // which becomes 17.99.
        return round(price * (1 - discount), 2);
    }

    public static String getCurrencySymbol(String currencyCode) {
        try {
            // Currency.getInstance throws for a null or unknown code, and the code itself is then
            // returned. The symbol comes from the device's default locale.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception ex) {
            return currencyCode;
        }
    }

    public static String padLeft(String text, int length, char padChar) {
        if (text == null) {
            text = "";
        }
        StringBuilder builder = new StringBuilder();
        // A text already as long as length or longer is returned unchanged; it is never cut.
        for (int i = text.length(); i < length; i++) {
            builder.append(padChar);
        }
        return builder.append(text).toString();
    }

    private static double round(double value, int decimalPlaces) {
        // BigDecimal.valueOf starts from the shortest decimal text of the double, so 2.675 rounds
        // to 2.68 rather than to the 2.67 its binary value would give. A negative decimalPlaces is
        // treated as 0.
        return BigDecimal.valueOf(value).setScale(Math.max(decimalPlaces, 0), RoundingMode.HALF_UP).doubleValue();
    }

    //endregion

    //region Receipts

    // Last lines of a non fiscal ticket: transaction number (when there is one) and date
    public static String[] getTicketFooter(Activity activity, int transactionNumber) {
        List<String> lines = new ArrayList<>();
        // A transaction number of 0 or less leaves only the date line. A missing cash register
        // number is printed as 0. Settings.Instance is read without a null check.
        if (transactionNumber > 0) {
            int cashRegister = Settings.Instance.cashRegister != null ? Settings.Instance.cashRegister : 0;
            lines.add(activity.getString(R.string.GeneralReceiptTrNumber, transactionNumber, cashRegister));
        }
        lines.add(dateToNormalLongDateString(new Date()));
        return lines.toArray(new String[0]);
    }

    //endregion

    //region Dates

    private static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // Each call creates a formatter in the default locale, so month and weekday names follow
        // the device language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    // dd-MM-yyyy (also used in the product container file names)
    public static String dateToShortDateString(Date date) {
        return formatDate(date, "dd-MM-yyyy");
    }

    public static String dateToTimeString(Date date) {
        return formatDate(date, "HH:mm");
    }

    public static String dateToLongDateString(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String dateToNormalLongDateString(Date date) {
        return formatDate(date, "dd-MM-yyyy HH:mm");
    }

    public static String dateToCompleteDateString(Date date) {
        return formatDate(date, "EEEE, d MMMM yyyy");
    }

    public static String dateToCompleteDateTimeString(Date date) {
        return formatDate(date, "EEEE, d MMMM yyyy HH:mm");
    }

    public static String dateToYYYYMMDDString(Date date) {
        return formatDate(date, "yyyyMMdd");
    }

    public static String dateToMaterialDesignString(Date date, Context context) {
        if (date == null) {
            return "";
        }
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    // The same day at midnight
    public static Date formatDateToShortDate(Date date) {
        if (date == null) {
            return null;
        }
        // The fields are cleared in the default time zone, so "midnight" is local midnight.
        Calendar calendar = getCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // Reads a date written by dateToShortDateString; null when it isn't one
    public static Date stringToShortDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // Non-lenient parsing rejects impossible days, such as 31 in February, instead of
            // rolling them into the next month. Text after the year is still ignored.
            format.setLenient(false);
            return format.parse(date);
        } catch (ParseException ex) {
            return null;
        }
    }

    // Age in years, null without a birth date
    public static String getAge(Date birthDate) {
        if (birthDate == null) {
            return null;
        }
        Calendar birth = getCalendar(birthDate);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // The age is the difference in years, minus one when today's day of the year comes before
        // the birth day of the year. A birth date in the future gives a negative age and therefore
        // null.
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age < 0 ? null : String.valueOf(age);
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // date moved by amount units of the Calendar field
    public static Date getCalculatedDate(Date date, int field, int amount) {
        Calendar calendar = getCalendar(date);
        // Calendar.add carries into the larger fields: adding -7 to DAY_OF_MONTH on the 3rd gives
        // a day near the end of the previous month.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static boolean areDatesInTheSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar firstCalendar = getCalendar(first);
        Calendar secondCalendar = getCalendar(second);
        // Two dates are the same day when their year and day of the year match in the default time
        // zone; a null date never matches.
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }

    //endregion

    //region Files

    public static boolean createDirectoryIfNotExists(File parent, String name) {
        File directory = new File(parent, name);
        // An existing directory returns true without mkdirs. mkdirs creates any missing parents,
        // and it returns false when a regular file already has that name.
        return directory.isDirectory() || directory.mkdirs();
    }

    // Deletes a file, or a directory with its content
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles returns null for a regular file, so only directories recurse. Children are
        // deleted first because File.delete fails on a non-empty directory. Their results are
        // ignored, so the return value only reports the top-level delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    //endregion
}
