package affiliates.mobile.uy.edenred.edenredaffiliates.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts: dd/MM/yyyy on screen and for the user's birth date, yyyy-MM-dd in request paths, and
 * yyyy-MM-dd'T'HH:mm:ss as the server writes its dates.
 */
public class DateHelper {
    private static final String DISPLAY_DATE = "dd/MM/yyyy";
    private static final String DISPLAY_DATE_TIME = "dd/MM/yyyy HH:mm";
    private static final String SERVER_PARAMETER_DATE = "yyyy-MM-dd";
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * A null date gives null.
     */
    public static String stringDate(Date date) {
        return date == null ? null : format(DISPLAY_DATE).format(date);
    }

    /**
     * Gives null when the text is not a dd/MM/yyyy date.
     */
    public static Date dateFromString(String date) {
        return parse(DISPLAY_DATE, date);
    }

    public static String dateToServerParameterStringDate(Date date) {
        return format(SERVER_PARAMETER_DATE).format(date);
    }

    /**
     * Gives null when the text is not a server date-time; callers then show the raw text.
     */
    public static String serverDateTimeToDisplayDateTime(String serverDateTime) {
        Date date = parse(SERVER_DATE_TIME, serverDateTime);
        return date == null ? null : format(DISPLAY_DATE_TIME).format(date);
    }

    public static String serverDateTimeToDisplayDate(String serverDateTime) {
        Date date = parse(SERVER_DATE_TIME, serverDateTime);
        return date == null ? null : format(DISPLAY_DATE).format(date);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }

    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            return format(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
