/*
 * Formats amounts as Uruguayan peso strings with '.' grouping and ',' decimals. The two
 * formatAmount overloads prefix the $U symbol, while formatInputAmount sets the symbol to empty.
 * Each call builds its own formatter and symbol set, so no formatter instance is shared between
 * calls. The cast to DecimalFormat relies on getCurrencyInstance returning one for this locale.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyHelper {

    public static String formatAmount(String amount) {
        // Throws NumberFormatException for text that is not a number and NullPointerException for
        // null, so callers must pass a plain decimal such as "1234.5", with a dot and not a comma.
        double doubleAmount = Double.parseDouble(amount);
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("es", "UY"));
        // The symbols are Uruguay's, whose currency grouping is also '.', with the currency symbol,
        // grouping separator and monetary decimal separator forced. For 1234.5 the digits read
        // 1.234,50.
        DecimalFormatSymbols currencySymbol = new DecimalFormatSymbols(new Locale("es", "UY"));
        currencySymbol.setCurrencySymbol("$U");
        currencySymbol.setGroupingSeparator('.');
        currencySymbol.setMonetaryDecimalSeparator(',');
        ((DecimalFormat)formatter).setDecimalFormatSymbols(currencySymbol);
        return formatter.format(doubleAmount);
    }

    /**
     * Same formatting as the String overload, without the parsing step; a null amount cannot be
     * formatted.
     */
    public static String formatAmount(Double amount) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("es", "UY"));
        DecimalFormatSymbols currencySymbol = new DecimalFormatSymbols(new Locale("es", "UY"));
        currencySymbol.setCurrencySymbol("$U");
        currencySymbol.setGroupingSeparator('.');
        currencySymbol.setMonetaryDecimalSeparator(',');
        ((DecimalFormat)formatter).setDecimalFormatSymbols(currencySymbol);
        return formatter.format(amount);
    }

    /**
     * BigDecimal keeps the exact decimal value, so rounding to the pattern's fraction digits is
     * half-even on the true value: 2.345 gives 2,34 and 2.355 gives 2,36. The empty currency
     * symbol leaves $U out of the result.
     */
    public static String formatInputAmount(BigDecimal amount) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("es", "UY"));
        DecimalFormatSymbols currencySymbol = new DecimalFormatSymbols(new Locale("es", "UY"));
        currencySymbol.setCurrencySymbol("");
        currencySymbol.setGroupingSeparator('.');
        currencySymbol.setMonetaryDecimalSeparator(',');
        ((DecimalFormat)formatter).setDecimalFormatSymbols(currencySymbol);
        return formatter.format(amount);
    }
}
