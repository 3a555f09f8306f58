/*
 * Static helpers that turn metres and seconds into display strings: distances in kilometres or
 * miles to at most one decimal, average speeds in km/h or mph rounded to two places, estimated
 * walking times from a fixed pace, and durations as days, hours and minutes. Units come from
 * UnitPreferenceProvider.Unit, and any unit other than METRIC or IMPERIAL throws
 * IllegalArgumentException.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import uk.co.norralio.mobileapp.cola.shop.support.UnitPreferenceProvider;

public final class TrailServiceUtil {

    private static final double METRES_TO_KILOMETRES = 1000d;

    private static final double METRES_TO_MILES = 1609.344d;

    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long MINUTES_PER_HOUR = 60L;
    private static final long HOURS_PER_DAY = 24L;

    private static final String KILOMETRES = "km";
    private static final String MILES = "miles";

    /**
     * Fixed walking pace. A 1000 m route gives 1000 / 1.3858… ≈ 721.6, rounded up to 722 s, which
     * formats as "12m".
     */
    private static final double SPEED_IN_METERS_PER_SECOND = 1.3858266590133275;

    /**
     * Shows at most one decimal and drops a trailing zero: 2500 m in metric becomes "2.5 km", and
     * 1609.344 m in imperial becomes "1 miles".
     */
    private static final DecimalFormat DISTANCE_FORMATTER = new DecimalFormat("#.#");

    private TrailServiceUtil() {
    }

    /**
     * @param distance The distance in metres to convert.
     * @return A String containing the decimal distance in the given unit.
     */
    public static String getDistanceFormattedAsString(double distance, UnitPreferenceProvider.Unit unit) {
        switch (unit) {
            case IMPERIAL:
                return DISTANCE_FORMATTER.format(distance / METRES_TO_MILES) + " " + MILES;
            case METRIC:
                return DISTANCE_FORMATTER
                        .format(distance / METRES_TO_KILOMETRES) + " " + KILOMETRES;
            default:
                throw new IllegalArgumentException("Unsupported unit");
        }
    }

    public static String getSpeedFormattedAsString(double distance, long timeInSeconds, UnitPreferenceProvider.Unit unit) {
        // The division happens before the zero-time check, but the checks in both branches return
        // the placeholder before the result is used. For example, 5000 m in 3600 s is 1.389 m/s,
        // giving "5.0 km/h" or 3.107 rounded to "3.11 mph".
        double avgSpeedInMetresPerSecond =
                distance / timeInSeconds;
        switch (unit) {
            case IMPERIAL:
                double milesPerHour = avgSpeedInMetresPerSecond * 2.2369;
                if (timeInSeconds == 0) {
                    return "No recorded date or time";
                }
                return round(milesPerHour, 2) + " mph";
            case METRIC:
                if (timeInSeconds == 0) {
                    return "No recorded date or time";
                }
                double kmPerHour = (avgSpeedInMetresPerSecond * (60 * 60)) / METRES_TO_KILOMETRES;
                return round(kmPerHour, 2) + " km/h";
            default:
                throw new IllegalArgumentException("Unsupported unit");
        }
    }

    /**
     * @param distance The distance of the walk.
     * @return The walking time formatted as a String.
     */
    public static String getWalkingTimeFormattedAsString(double distance) {
        return formatTimeTaken(getWalkingTimeInSeconds(distance));
    }

    /**
     * @param distance The distance to calculate the time taken for.
     * @return The time taken in seconds.
     */
    private static long getWalkingTimeInSeconds(double distance) {
        // Zero is accepted and gives "0m"; only negative distances are rejected.
        if (distance < 0) {
            throw new IllegalArgumentException("route lengths must be positive: " + distance);
        }

        return (long) Math.ceil(distance / SPEED_IN_METERS_PER_SECOND);
    }

    /**
     * Formats the time taken for the trail.
     * @param totalTimeTaken The time taken for the trail in seconds.
     * @return The formatted time taken in the format "1d : 2h : 5m"
     */
    protected static String formatTimeTaken(long totalTimeTaken) {
        // Splits the seconds into whole days, leftover hours and leftover minutes, dropping
        // seconds. For example, 90061 s is "1d : 1h : 1m". Once a larger unit is shown, smaller
        // units are shown even when zero, so 86400 s is "1d : 0h : 0m". Anything under 60 s is
        // "0m".
        final long minutes = TimeUnit.SECONDS.toMinutes(totalTimeTaken) - (TimeUnit.SECONDS
                .toHours(totalTimeTaken) * MINUTES_PER_HOUR);
        final long hours = TimeUnit.SECONDS.toHours(totalTimeTaken) - (TimeUnit.SECONDS
                .toDays(totalTimeTaken) * HOURS_PER_DAY);
        final long days = TimeUnit.SECONDS.toDays(totalTimeTaken);

        StringBuilder timeTakenBuilder = new StringBuilder();

        if (days > 0) {
            timeTakenBuilder.append(days + "d : ");
        }

        if (hours > 0 || days > 0) {
            timeTakenBuilder.append(hours + "h : ");
        }

        if (minutes > 0 || hours > 0 || days > 0) {
            timeTakenBuilder.append(minutes + "m");
        }

        if (hours == 0 && days == 0 && minutes == 0) {
            timeTakenBuilder.append("0m");
        }

        return timeTakenBuilder.toString();
    }

    private static double round(double value, int places) {
        if (places < 0)
            throw new IllegalArgumentException();

        // NaN and infinities are returned as they are, because BigDecimal cannot represent them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }

        // Rounds half up at the given number of decimal places, so 3.10681 with two places becomes
        // 3.11.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
