// Stand-in for the map SDK's GridPoint (uk.co.norralio.android.maps), which is not available:
// a point on the British National Grid.
package uk.co.norralio.android.maps;

/**
 * A British National Grid point: x is the easting and y the northing, in metres.
 */
public class GridPoint {
    public final double x;
    public final double y;

    public GridPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The lettered grid reference with the given number of digits (0 to 5) for each of easting
     * and northing, e.g. "NN 16671 71281" with 5 digits; the digits are truncated, not rounded.
     * The letters are the inverse of the app's own grid reference parser: the first letter picks
     * the 500 km square, the second the 100 km square in it; both run over a 5 x 5 grid of the alphabet without "I".
     */
    public String toString(int digits) {
        int e100k = (int) Math.floor(x / 100000);
        int n100k = (int) Math.floor(y / 100000);
        int first = (19 - n100k) / 5 * 5 + (e100k / 5 + 2) % 5;
        int second = (19 - n100k) % 5 * 5 + e100k % 5;
        StringBuilder ref = new StringBuilder().append(letter(first)).append(letter(second));
        if (digits > 0) {
            double unit = Math.pow(10, 5 - digits);
            String format = " %0" + digits + "d";
            ref.append(String.format(format, (long) Math.floor((x - e100k * 100000.0) / unit)));
            ref.append(String.format(format, (long) Math.floor((y - n100k * 100000.0) / unit)));
        }
        return ref.toString();
    }

    private static char letter(int index) {
        // "I" is left out of the grid alphabet.
        return (char) ('A' + (index > 7 ? index + 1 : index));
    }
}
