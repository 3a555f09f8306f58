package uk.co.norralio.mobileapp.cola.shop.it.content;

import android.net.Uri;

import uk.co.norralio.mobileapp.cola.shop.Configuration;

/**
 * The content URIs served by MapfinderContentProvider and the SQL of the sessions, points and waypoints tables that the
 * provider creates from here. The paths are the ones its UriMatcher registers; item URIs append
 * the numeric row id to these.
 */
public final class MapfinderContract {

  private static final Uri AUTHORITY_URI = Uri.parse("content://" + Configuration.CONTENT_PROVIDER_AUTHORITY);

  /** The columns of a point, shared by the points of a session and the waypoints of a trail. */
  private static final String POINT_COLUMNS = "easting REAL, " +
        "northing REAL, " +
        "latitude REAL, " +
        "longitude REAL, " +
        "elevation REAL, " +
        "time INTEGER, " +
        "name TEXT, " +
        "description TEXT, " +
        "nullColumn TEXT";

  private MapfinderContract() {
  }

  public static final class Products {
    /**
     * These path segments have to stay the same as the ones the provider's UriMatcher registers.
     * Renaming one here alone breaks its match.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "products");
  }

  public static final class Receipts {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "receipts");
  }

  public static final class Trails {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "trails");
  }

  /**
   * One row per recording session of a trail (a planned trail has one, an imported one one per GPX segment). Times are
   * epoch milliseconds; 0 means not known yet (an open session has end_time 0).
   */
  public static final class Sessions {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "sessions");

    /**
     * AUTOINCREMENT stops row ids being reused after deletes, so an item URI such as sessions/7
     * never comes to name a different row.
     */
    public static final class Table {
      public static final class Sql {
        // The provider turns foreign keys on, so deleting a trail deletes its sessions too.
        public static final String CREATE = "CREATE TABLE sessions (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
              "trail_id INTEGER NOT NULL REFERENCES trails(_id) ON DELETE CASCADE, " +
              "start_time INTEGER DEFAULT 0, " +
              "end_time INTEGER DEFAULT 0, " +
              "nullColumn TEXT" +
              ");";
      }
    }
  }

  /**
   * The points of a session, in insertion (_id) order. Easting and northing are always set;
   * latitude/longitude only for GPS points, and elevation, time (epoch ms), name and description
   * only when known.
   */
  public static final class Points {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "points");

    /**
     * Points and waypoints share POINT_COLUMNS, so a column added there appears in both tables.
     */
    public static final class Table {
      public static final class Sql {
        // Deleting a session (and so a trail) deletes its points.
        public static final String CREATE = "CREATE TABLE points (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
              "session_id INTEGER NOT NULL REFERENCES sessions(_id) ON DELETE CASCADE, " +
              POINT_COLUMNS + ");";
      }
    }
  }

  /**
   * Points of a trail that the provider serves; nothing else reads or writes them yet.
   */
  public static final class Waypoints {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "waypoints");

    public static final class Table {
      public static final class Sql {
        /**
         * Waypoints hang off the trail directly, not off a session, so deleting a trail cascades
         * to them in one step.
         */
        public static final String CREATE = "CREATE TABLE waypoints (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
              "trail_id INTEGER NOT NULL REFERENCES trails(_id) ON DELETE CASCADE, " +
              POINT_COLUMNS + ");";
      }
    }
  }

  /**
   * Trail images, one file per trail; the last path segment is the trail id.
   */
  public static final class Images {
    /**
     * An image URI is this plus the trail id, e.g. .../images/42 for trail 42.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "images");
  }
}
