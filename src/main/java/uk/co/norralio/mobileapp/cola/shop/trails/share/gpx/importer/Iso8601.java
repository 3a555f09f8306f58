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
public class Iso8601 {
    public static String fromCalendar(final Calendar c) {
        Date d = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // Z gives an offset without a colon, one is inserted below
        String formatted = sdf.format(d);
        System.out.println("formatted = " + formatted);
        // The offset starts at index 22, after "yyyy-MM-ddTHH:mm:ss", so
        // "2013-05-01T10:00:00+0100" becomes "2013-05-01T10:00:00+01:00".
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    /**
     * Returns a calendar in the default time zone set to the parsed instant; the fields are not in
     * the string's own offset.
     */
    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        Calendar c = GregorianCalendar.getInstance();
        // A trailing "Z" becomes "+00:00" so every input carries a colon offset of the same
        // length.
        String s = iso8601string.replace("Z", "+00:00");
        try {
            // This drops the colon at index 22, so the offset matches the pattern's Z form;
            // strings shorter than 23 characters fail here.
            s = s.substring(0, 22) + s.substring(23);  // Get rid of colon from time zone addition
        } catch (java.lang.IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = sdf.parse(s);
        c.setTime(date);
        return c;
    }
}
