/*
 * Resolves free-text place searches and a device position against a read-only SQLite gazetteer
 * kept in the app's external files directory. A search first checks whether the text looks like an
 * OS grid reference or a lat/lon pair and, if so, computes a result directly. It then always runs
 * either a postcode-table or a name-table prefix lookup, ranked by weight and then by distance
 * from the current location, and appends those rows. Results are kept in a small per-query LRU
 * cache tied to the location used to rank them. The inner Database class re-checks external
 * storage each time data availability is asked and opens or closes the SQLite handle to match.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BritishNationalGrid;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;

public class GazetteerManagerImpl implements GazetteerManager {

    /**
     * Wraps the SQLite handle and file location, and is shared by every query path; its handle is
     * null whenever storage or the file is absent.
     */
    private Database mDatabase;

    /**
     * Row cap for each name or postcode lookup; mostSignificantPlace passes its own limit of 1
     * instead.
     */
    private static final int QUERY_LIMIT = 10;

    private final Cache mCache;

    /**
     * Supplies the position that queryDatabase converts to grid metres for distance ranking, and
     * that the cache uses to decide whether stored results are stale.
     */
    private final LocationService mLocationService;

	@Inject
    public GazetteerManagerImpl(LocationService locationService, Context context) {
        mLocationService = locationService;
        mDatabase = new Database(context);

        // Opens only when the file is already present, so construction succeeds on a device
        // without external storage or before any data has been loaded.
        if (hasData()) {
            mDatabase.open();
        }

        mCache = new Cache();
    }

	@Override
    public boolean hasData() {
        // Not a pure read: the check goes through Database.isExternalStorageAvailable, which can
        // open or close the handle when storage has appeared or vanished since the last call.
        return mDatabase.hasDatabase();
    }

    /**
     * Closes the current handle, moves the given file into place and reopens it; this method
     * synchronizes on this instance but the query methods do not.
     */
    public synchronized void load(File file) throws IOException {
        mDatabase.load(file);
    }

    @Override
    public GazetteerResult mostSignificantPlace(Location location) {
        if (hasData() == false) {
            return null;
        }

        // Coordinates are truncated to whole metres. For example, easting 530000 and northing
        // 180000 give a 2 km square from 529000 to 531000 east and 179000 to 181000 north.
        final GridPoint gridPoint = MapProjection.getDefault().toGridPoint(location.getLatitude(), location.getLongitude());
        final int northing = (int) gridPoint.y;
        final int easting = (int) gridPoint.x;

        final BoundingBox boundingBox = new BoundingBox(easting - 1000, northing - 1000, easting + 1000, northing + 1000);

        // Lower bounds are inclusive and upper bounds exclusive, and only the single
        // highest-weight row inside the square is fetched.
        List<GazetteerResult> gazetteerResults = queryTable(
                "os_gazetteer_base",
                "(easting >= ?  AND easting < ? AND northing >= ?  AND northing < ?)",
                new String[] {
                        String.valueOf(boundingBox.getMinX()),
                        String.valueOf(boundingBox.getMaxX()),
                        String.valueOf(boundingBox.getMinY()),
                        String.valueOf(boundingBox.getMaxY())
                },
                "weight DESC",
                1
        );

        // With a limit of 1 the list holds zero or one row, so null means nothing lies inside the
        // square.
        if (gazetteerResults.size() == 1) {
            return gazetteerResults.get(0);
        }

        return null;
    }

    @Override
    public List<GazetteerResult> query(String query) {
        if (hasData() == false) {
            // Returns null rather than an empty list when there is no database, so callers must
            // tell "no data" apart from "no matches".
            return null;
        }

        // The cache lookup uses the untrimmed upper-cased text while the put below uses the
        // trimmed form.
        final Location location = mLocationService.getBestLocationNow();

        // see if we've done this one already
        final List<GazetteerResult> cachedResults = mCache.get(query.toUpperCase(), location);

        if (cachedResults != null) {
            return cachedResults;
        }

        final String searchCriteria = query.toUpperCase().trim();

        List<GazetteerResult> gazetteerResults = new ArrayList<GazetteerResult>();

        // Grid-reference and lat/lon parsing are mutually exclusive, but the database lookup below
        // runs in every case. For example, "TQ12" yields a computed grid result followed by any
        // postcode rows that start with "TQ12".
        if (GeoPattern.isLikelyGridReference(searchCriteria)) {
            final OsGridReference osGridReference = GeoPattern.parseGridReference(searchCriteria);

            if (osGridReference != null) {
                gazetteerResults.add(osGridReference);
            }

        } else if (GeoPattern.isLikelyLatLon(searchCriteria)) {
            final GazetteerResult gazetteerResult = GeoPattern.parseLatLonWithinBng(searchCriteria);

            if (gazetteerResult != null) {
                gazetteerResults.add(gazetteerResult);
            }
        }

        if (GeoPattern.isLikelyPostcode(searchCriteria)) {
            // Spaces are stripped because the postcode lookup is a prefix match. For example,
            // "SW1A 1AA" is searched as "SW1A1AA%".
            gazetteerResults.addAll(queryDatabase(searchCriteria.replaceAll("\\s", ""), "os_gazetteer_postcode", location));
        } else {
            gazetteerResults.addAll(queryDatabase(searchCriteria, "os_gazetteer_base", location));
        }

        // Empty result lists are cached too, so a repeat search from nearby skips the database.
        mCache.put(searchCriteria.toUpperCase(), gazetteerResults, location);

        return gazetteerResults;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    private List<GazetteerResult> queryDatabase(String query, String table, Location location) {
        final GridPoint gridPoint = MapProjection.getDefault().toGridPoint(location.getLatitude(), location.getLongitude());
        final int northing = (int) gridPoint.y;
        final int easting = (int) gridPoint.x;

        // The trailing % makes this a prefix match. Ties on weight are broken by the sum of
        // easting and northing differences in metres from the current position, so nearer places
        // come first.
        return queryTable(
                table,
                "name LIKE ?",
                new String[]{query + "%"},
                "weight DESC, abs(northing - (" + northing + ")) + abs( easting - (" + easting + "))",  // Shortest distance algebraically
                QUERY_LIMIT
        );
    }


    /**
     * Reads the name, the point and the four extent columns for each row. The extent becomes a
     * BoundingBox only when BoundingBox.isValidBoundingBox accepts it; otherwise the result
     * carries null.
     */
    private List<GazetteerResult> queryTable(String table, String selection, String[] selectionArgs, String order, int limit) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final String[] projection = new String[]{"name", "easting", "northing", "minx", "miny", "maxx", "maxy"};

        queryBuilder.setTables(table);

        Cursor cursor = queryBuilder.query(
                mDatabase.get(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                order,
                String.valueOf(limit)
        );

        List<GazetteerResult> gazetteerResults = new ArrayList<GazetteerResult>();

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String name = getString(cursor, "name");
                int easting = getInt(cursor, "easting");
                int northing = getInt(cursor, "northing");
                int maxx = getInt(cursor, "maxx");
                int maxy = getInt(cursor, "maxy");
                int minx = getInt(cursor, "minx");
                int miny = getInt(cursor, "miny");

                // isValidBoundingBox takes the maxima first, while the BoundingBox constructor
                // takes the minima first.
                BoundingBox bb = BoundingBox.isValidBoundingBox(maxx, maxy, minx, miny) ? new BoundingBox(minx, miny, maxx, maxy) : null;

                gazetteerResults.add(new GazetteerResult(name, easting, northing, bb));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return gazetteerResults;
    }

    private int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    private String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    private static class GeoPattern {

        private static boolean isLikelyGridReference(String query) {
            // Two word characters followed by up to ten digits. Because \w also matches digits and
            // underscore, parseGridReference must still reject letter pairs that fall outside the
            // grid.
            Pattern pattern = Pattern.compile("^(\\w\\w)(\\d{0,10})$");
            java.util.regex.Matcher matcher = pattern.matcher(query);
            return matcher.find();
        }

        private static boolean isLikelyPostcode(String query) {
            // An outward-code shape: one or two letters, then a digit or R, then an optional
            // letter or digit. The second test additionally requires a digit somewhere in the
            // text.
            Pattern pattern = Pattern.compile("^[A-Z]{1,2}[0-9R][0-9A-Z]?");
            java.util.regex.Matcher matcher = pattern.matcher(query);
            return matcher.find() && query.matches(".*\\d.*"); // Must have a number in
        }

        private static boolean isLikelyLatLon(String query) {
            // Two numbers with one or two integer digits, an optional sign and decimals, separated
            // by any run of dashes, spaces or commas; the first is taken as latitude.
            Pattern pattern = Pattern.compile("^(\\-?\\d{1,2}(?:\\.\\d+)?)[- ,]+\\s*(\\-?\\d{1,2}(?:\\.\\d+)?)$");
            java.util.regex.Matcher matcher = pattern.matcher(query);
            return matcher.find();
        }

        private static OsGridReference parseGridReference(String input) {
            Pattern pattern = Pattern.compile("^(\\w\\w)(\\d{0,10})$");
            java.util.regex.Matcher matcher = pattern.matcher(input.toUpperCase());
            boolean matchFound = matcher.matches();

            if (matchFound == false) {
                return null;
            }

            String squareLetters = matcher.group(1);
            String num = matcher.group(2);

            // An odd digit count is padded so that it splits evenly. For example, "TQ123" becomes
            // "TQ1230", which gives eastings 12 and northings 30.
            if (num.length() % 2 != 0) {
                num += "0";
            }

            String gr = squareLetters + num;

            // Magical identification of easting and northing from supplied index.
            int firstIndex = Character.codePointAt(squareLetters, 0) - Character.codePointAt("A", 0);
            int secondIndex = Character.codePointAt(squareLetters, 1) - Character.codePointAt("A", 0);

            // Index 8 is the letter I, which the lettering skips, so later letters shift down by
            // one to fit 25 positions.
            if (firstIndex > 7) {
                firstIndex -= 1;
            }

            if (secondIndex > 7) {
                secondIndex -= 1;
            }

            // Turns the letter pair into the hundred-kilometre digit for each axis. For "TQ": T
            // gives 18 and Q gives 15, so easting = ((18-2)%5)*5 + 15%5 = 5 and northing = 19 -
            // 3*5 - 3 = 1.
            int easting = ((firstIndex - 2) % 5) * 5 + (secondIndex % 5);
            int northing = (int) (19 - (Math.floor(firstIndex / 5) * 5) - Math.floor(secondIndex / 5));

            // Check we've got valid values
            if (easting < 0 || easting > 6 || northing < 0 || northing > 12) {
                return null;
            }

            String eastingString = String.valueOf(easting);
            String northingString = String.valueOf(northing);
            String eastingDigits = eastingString + num.substring(0, num.length() / 2);
            String northingDigits = northingString + num.substring(num.length() / 2);

            // Half the square's edge length, appended to move to its centre
            int add = 0;

            // Only even lengths up to ten are valid after padding; any other length is rejected.
            // With no digits, "TQ" gets 50000 appended, giving a centre of 550000, 150000.
            switch (num.length()) {
                case 0:
                    add = 50000;
                    break;
                case 2:
                    add = 5000;
                    break;
                case 4:
                    add = 500;
                    break;
                case 6:
                    add = 50;
                    break;
                case 8:
                    add = 5;
                    break;
                case 10:
                    break;
                default:
                    return null;
            }

            // The half-width is appended as text, not added. For "TQ1234", "512" becomes "512500"
            // and "134" becomes "134500": the middle of the 1 km square. Ten digits are already
            // metres, so nothing is appended.
            String centreEasting = eastingDigits + (add == 0 ? "" : add);
            String centreNorthing = northingDigits + (add == 0 ? "" : add);

            easting = Integer.valueOf(centreEasting);
            northing = Integer.valueOf(centreNorthing);

            // The box spans one square edge centred on the computed point; with ten digits, add is
            // 0 and the box collapses to the point itself.
            BoundingBox boundingBox = new BoundingBox(
                    easting - add,
                    northing - add,
                    easting + add,
                    northing + add
            );

            return new OsGridReference(gr, Integer.valueOf(centreEasting), Integer.valueOf(centreNorthing), boundingBox);
        }

        /**
         * Returns null for coordinates outside the British National Grid extent, so query then
         * adds only the name-table rows.
         */
        private static GazetteerResult parseLatLonWithinBng(String input) {
            final Point latLonPoint = parseLatLon(input);

            if (isLatLonPointWithinBng(latLonPoint)) {
                final GridPoint gridPoint = convertLatLonPointToGridPoint(latLonPoint);
                final int easting = (int) gridPoint.x;
                final int northing = (int) gridPoint.y;

                return new GazetteerResult("Lat/Lon: " + input, easting, northing, null);
            }

            return null;
        }

        private static GridPoint convertLatLonPointToGridPoint(Point latLon) {
            return MapProjection.getDefault().toGridPoint(latLon.getY(), latLon.getX());
        }

        private static boolean isLatLonPointWithinBng(Point latLon) {
            return BritishNationalGrid.Extent.within(latLon.getY(), latLon.getX());
        }

        /**
         * Only reached after isLikelyLatLon accepted the same string with the same pattern, so the
         * exception marks a caller that skipped that check.
         */
        private static Point parseLatLon(String input) {
            Pattern pattern = Pattern.compile("^(\\-?\\d{1,2}(?:\\.\\d+)?)[- ,]+\\s*(\\-?\\d{1,2}(?:\\.\\d+)?)$");
            java.util.regex.Matcher matcher = pattern.matcher(input);

            if (matcher.find() == false) {
                throw new IllegalStateException("Oh dear - you asked me to parse an invalid lat/lon string!");
            }

            final double lat = Double.parseDouble(matcher.group(1));
            final double lon = Double.parseDouble(matcher.group(2));

            // Point is built as (x = longitude, y = latitude), which is why the helpers above pass
            // getY() as the latitude.
            return new Point(lon, lat);
        }
    }

    /**
     * Tracks two linked pieces of state: mDatabaseFile is set once storage and the file are seen,
     * and mDatabase is the open read-only handle. The filesystem-change logic keeps them
     * consistent as external storage comes and goes.
     */
    private class Database {

        private static final String DATABASE_FILE_NAME = "os_gazetteer.sqlite";

        private final Context mContext;

        private SQLiteDatabase mDatabase = null;

        private File mDatabaseFile = null;

        public Database(Context context) {
            mContext = context;
        }

        private boolean isExternalStorageAvailable() {
            // Storage availability is sampled before the change detection runs, so the returned
            // value reflects the state at the start of this call.
            boolean available = (mContext.getExternalFilesDir(null) != null);
            detectFilesystemAvailablityChange();
            return available;
        }

        private boolean hasDatabase() {
            if (isExternalStorageAvailable() == false) {
                return false;
            }

            if (mDatabaseFile == null) {
                return false;
            }

            return mDatabaseFile.exists();
        }

        private void close() {
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
        }

        private SQLiteDatabase get() {
            return mDatabase;
        }

        /**
         * Closing first releases the old handle before its file is deleted and replaced.
         */
        private void load(File file) throws IOException {
            close();

            if (replace(file) == false) {
                throw new IOException("cannot replace the dataabase");
            }

            open();
        }

        private void open() {
            if (mDatabaseFile == null) {
                if (databaseFileExists() == false) {
                    return;
                } else {
                    mDatabaseFile = getDatabaseFile();
                }
            }

            // Opened read-only without localized collators. On corruption the file is deleted and
            // the handle cleared, so later queries receive a null database.
            mDatabase = SQLiteDatabase.openDatabase(mDatabaseFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    mDatabaseFile.delete();
                    mDatabase = null;
                }
            });
        }

        private boolean replace(File file) {
            if (databaseFileExists()) {
                mDatabaseFile.delete();
            }

            File targetFile = getDatabaseFile();

            targetFile.getParentFile().mkdirs();

            // File.renameTo returns false instead of throwing when the move cannot be done, for
            // example across filesystems; load turns that into an IOException.
            return file.renameTo(targetFile);
        }

        /**
         * Compares current storage availability with whether a file has been recorded. A newly
         * available file is recorded and opened, and vanished storage clears both fields.
         */
        private void detectFilesystemAvailablityChange() {
            Boolean filesystemExists = mContext.getExternalFilesDir(null) != null;
            Boolean filesystemChanged = null;

            if (filesystemExists && databaseFileExists() && mDatabaseFile == null) {
                // It wasn't available before but it is now
                filesystemChanged = true;
            } else if (filesystemExists == false && mDatabaseFile != null) {
                // It was available before but not now
                filesystemChanged = false;
            }

            if (filesystemChanged != null) {
                processFilesystemChange(filesystemChanged.booleanValue());
            }
        }

        private boolean databaseFileExists() {
            if (mContext.getExternalFilesDir(null) == null) {
                return false;
            }

            File file = getDatabaseFile();

            if (file.exists()) {
                return true;
            }

            return false;
        }

        private void processFilesystemChange(boolean available) {
            if (available) {
                mDatabaseFile = getDatabaseFile();

                mDatabaseFile.getParentFile().mkdirs();

                open();
            } else {
                close();
                mDatabase = null;
                mDatabaseFile = null;
            }
        }

        /**
         * Resolves to <external files dir>/gazetteer/os_gazetteer.sqlite; it fails if external
         * storage is unavailable, so callers check for that first.
         */
        private File getDatabaseFile() {
            return new File(mContext.getExternalFilesDir(null).getPath() + File.separator + "gazetteer" + File.separator + DATABASE_FILE_NAME);
        }
    }

    /**
     * Marks a result computed from a typed grid reference and prefixes its name with "GridRef: ".
     */
    public static class OsGridReference extends GazetteerResult {
        public OsGridReference(String name, int easting, int northing, BoundingBox boundingBox) {
            super("GridRef: " + name, easting, northing, boundingBox);
        }
    }

    /**
     * Two parallel LRU maps keyed by the upper-cased query, each holding up to 10 entries. One
     * stores results and the other stores the location they were ranked from, and both are put and
     * removed together.
     */
    private static class Cache {

        private final double mAcceptableDecimalDegrees;

        private final LruCache<String, List<GazetteerResult>> mCache;

        private final LruCache<String, Location> mLocationCache;

        public Cache() {
            // Compared against a straight-line distance in raw degrees, not metres.
            mAcceptableDecimalDegrees = 0.001; // ~100m
            mCache = new LruCache<String, List<GazetteerResult>>(10);
            mLocationCache = new LruCache<String, Location>(10);
        }

        /**
         * A stale entry is dropped from both maps before the lookup, so this returns null and
         * query recomputes.
         */
        public List<GazetteerResult> get(String query, Location location) {
            if (isLocationTooDifferent(mLocationCache.get(query), location)) {
                // The location has changed too much. Forget the whole thing.
                clear(query);
            }

            return mCache.get(query);
        }

        public void put(String query, List<GazetteerResult> gazetteerResults, Location location) {
            mCache.put(query, gazetteerResults);
            mLocationCache.put(query, location);
        }

        private void clear(String query) {
            mCache.remove(query);
            mLocationCache.remove(query);
        }

        private boolean isLocationTooDifferent(Location first, Location second) {
            // A missing location on either side counts as close enough, so cached results are
            // reused when no position is known.
            if (first == null || second == null || first == second) {
                return false;
            }

			/* Straight-line distance between the two points, measured directly in decimal degrees
             * of longitude and latitude.
			 */

            double firstLon = first.getLongitude();
            double firstLat = first.getLatitude();
            double secondLon = second.getLongitude();
            double secondLat = second.getLatitude();

            double deltaX = Math.abs(firstLon - secondLon);
            double deltaY = Math.abs(firstLat - secondLat);

            // For example, moves of 0.0008 in both latitude and longitude give about 0.00113,
            // which is over the threshold, so the entry is discarded.
            double distance = Math.sqrt(Math.pow(deltaY, 2) + Math.pow(deltaX, 2));

            if (distance > mAcceptableDecimalDegrees) {
                return true;
            }

            return false;
        }
    }
}
