package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class handles the conversion of Calendar objects into an ISO 8601 compliant time
 * string and vice versa.
 */
public final class TimeFormatter {
    public static String fromCalendar(final Calendar c) {
        Date d = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String formatted = sdf.format(d);
        // The milliseconds add four characters, so the offset starts at index 26, e.g.
        // "2013-05-01T10:00:00.000+0100" becomes "...00.000+01:00".
        return formatted.substring(0, 26) + ":" + formatted.substring(26);
    }

    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        Calendar c = GregorianCalendar.getInstance();
        // Input needs exactly three fraction digits; other fraction lengths put the offset colon
        // off index 26 and parsing fails.
        String s = iso8601string.replace("Z", "+00:00");
        try {
            // Get rid of colon from time zone addition
            s = s.substring(0, 26) + s.substring(27);
        } catch (java.lang.IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date date = sdf.parse(s);
        c.setTime(date);
        return c;
    }
}
