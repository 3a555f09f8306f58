/*
 * Exposes one SQLite database of products, receipts, trails, sessions, points and waypoints, plus
 * image files on external storage, through Android's content-provider interface. Each entry point
 * first classifies the URI with the shared static matcher. Collection URIs act on a whole table
 * filtered by the caller's selection, while item URIs add an _id condition taken from the path.
 * The database is opened once in onCreate and kept in mDatabase, so every other method depends on
 * onCreate having run. Writes call notifyChange so that cursors returned by query for the same
 * URIs can reload.
 */
package uk.co.norralio.mobileapp.cola.shop.it.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import uk.co.norralio.mobileapp.cola.shop.Configuration;

public class MapfinderContentProvider extends ContentProvider
      {

  /**
   * A URI that fits none of the patterns yields NO_MATCH, which reaches the default branch of each
   * switch below and throws IllegalArgumentException.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  private static final String EQUALS = " = ";

  private static final String UNSUPPORTED_URI = "Unsupported URI: ";

  /**
   * Codes come in pairs: an odd code for a collection path, and the next even code for the same
   * path followed by a numeric id.
   */
  private static final int PRODUCT = 1;
  private static final int PRODUCT_ID = 2;
  private static final int RECEIPT = 3;
  private static final int RECEIPT_ID = 4;
  private static final int TRAIL = 5;
  private static final int TRAIL_ID = 6;
  private static final int SESSION = 7;
  private static final int SESSION_ID = 8;
  private static final int POINT = 9;
  private static final int POINT_ID = 10;
  private static final int IMAGE = 11;
  private static final int IMAGE_ID = 12;
  private static final int WAYPOINT = 13;
  private static final int WAYPOINT_ID = 14;

  private static final String DATABASE_NAME = "osmapfinder.db";
  /**
   * Raising this number makes existing installs run DatabaseHelper.onUpgrade, which drops the
   * tables and recreates them, so every stored row is lost.
   */
  private static final int DATABASE_VERSION = 6;


  // URI matching
  static {
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "products/", PRODUCT);
    // "#" matches only a numeric segment, so "products/abc" gives NO_MATCH. The item id is
    // therefore always digits, and it is later spliced into SQL as a literal.
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "products/#", PRODUCT_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "receipts/", RECEIPT);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "receipts/#", RECEIPT_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "trails/", TRAIL);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "trails/#", TRAIL_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "sessions/", SESSION);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "sessions/#", SESSION_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "points/", POINT);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "points/#", POINT_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "images/", IMAGE);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "images/#", IMAGE_ID);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "waypoints/", WAYPOINT);
    URI_MATCHER.addURI(Configuration.CONTENT_PROVIDER_AUTHORITY, "waypoints/#", WAYPOINT_ID);
  }

  /**
   * Set once in onCreate and shared by query, insert, update, delete and bulkInsert.
   */
  private SQLiteDatabase mDatabase;

  public static class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

    public DatabaseHelper(final Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      db.execSQL("CREATE TABLE products (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "productId TEXT, " +
            "type TEXT, " +
            "scale TEXT, " +
            "displayName TEXT, " +
            "description TEXT, " +

            "minX INTEGER, " +
            "minY INTEGER, " +
            "maxX INTEGER, " +
            "maxY INTEGER, " +
            "tier INTEGER, " +
            "downloadSizeBytes INTEGER" +
            ");");

      // Because product_id is UNIQUE, a plain second insert for the same product fails in SQLite.
      // insertReceipt looks for an existing row first and returns that row's URI instead.
      db.execSQL("CREATE TABLE receipts (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "product_id TEXT UNIQUE, " +
            "user_id TEXT, " +
            "receipt_id TEXT, " +
            "google_json TEXT, " +
            "signature TEXT, " +
            "blob_url TEXT" +
            ");");

      // nullColumn is the column that the private insert helper passes as nullColumnHack. It lets
      // an insert with empty ContentValues still create a trail row.
      db.execSQL("CREATE TABLE trails (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "type TEXT, " +
            "nullColumn TEXT" +
            ");");

      // These three tables take their DDL from MapfinderContract, but onUpgrade drops them by
      // literal name. Their contract table names must therefore stay "sessions", "points" and
      // "waypoints".
      db.execSQL(MapfinderContract.Sessions.Table.Sql.CREATE);
      db.execSQL(MapfinderContract.Points.Table.Sql.CREATE);
      db.execSQL(MapfinderContract.Waypoints.Table.Sql.CREATE);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
      super.onOpen(db);

      if (!db.isReadOnly()) {

        //------------Enable foreign key constraints-----
        db.execSQL("PRAGMA foreign_keys=ON;");
      }
    }

    /**
     * Handles every upgrade step the same way: it drops all six tables, then rebuilds them with
     * onCreate. Image files are not in the database and are left in place.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      Log.w(DatabaseHelper.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
      db.execSQL(DROP_TABLE + "products");
      db.execSQL(DROP_TABLE + "receipts");
      db.execSQL(DROP_TABLE + "trails");
      db.execSQL(DROP_TABLE + "sessions");
      db.execSQL(DROP_TABLE + "points");
      db.execSQL(DROP_TABLE + "waypoints");
      onCreate(db);
    }
  }

  @Override
  public boolean onCreate() {
    // getWritableDatabase creates or upgrades the file at this point, running the helper's
    // onCreate or onUpgrade when needed.
    mDatabase = new MapfinderContentProvider.DatabaseHelper(getContext()).getWritableDatabase();
    return mDatabase != null;
  }

  @Override
  public String getType(final Uri uri) {
    // Collection codes map to a "dir" MIME type and id codes to an "item" type. The image codes
    // are listed here, while openFile and delete are the only other methods that act on IMAGE_ID.
    switch (URI_MATCHER.match(uri)) {
      case PRODUCT:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.product";
      case PRODUCT_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.product";
      case RECEIPT:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.receipt";
      case RECEIPT_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.receipt";
      case TRAIL:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.trail";
      case TRAIL_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.trail";
      case SESSION:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.session";
      case SESSION_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.session";
      case POINT:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.point";
      case POINT_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.point";
      case IMAGE:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.image";
      case IMAGE_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.image";
      case WAYPOINT:
        return "vnd.android.cursor.dir/vnd.ordnancesurveymapfinder.waypoint";
      case WAYPOINT_ID:
        return "vnd.android.cursor.item/vnd.ordnancesurveymapfinder.waypoint";
      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    final ContentValues v;

    // An empty set stands in for null so that the helpers, such as insertReceipt's getAsString,
    // always get an object.
    if (values == null) {
      v = new ContentValues();
    } else {
      v = values;
    }

    // A collection URI and an id URI insert into the same table. Any id in the path is ignored,
    // and the new row gets an id from AUTOINCREMENT.
    switch (URI_MATCHER.match(uri)) {
      case PRODUCT:
      case PRODUCT_ID:
        return insertProduct(v);
      case RECEIPT:
      case RECEIPT_ID:
        return insertReceipt(v);
      case TRAIL:
      case TRAIL_ID:
        return insertTrail(v);
      case SESSION:
      case SESSION_ID:
        return insertSession(v);
      case POINT:
      case POINT_ID:
        return insertPoint(v);
      case WAYPOINT:
      case WAYPOINT_ID:
        return insertWayPoint(v);
      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, final String mode)
          throws FileNotFoundException {
    // Only IMAGE_ID is served as a file. Any other URI goes to ContentProvider.openFile, which
    // throws FileNotFoundException.
    int code = URI_MATCHER.match(uri);
    if (IMAGE_ID == code) {
      // Images live in an "images" folder under the app's external files directory. The folder is
      // created the first time it is needed.
      File root = new File(getContext().getExternalFilesDir(null).getPath() + File.separator + "images" + File.separator);
      if (!root.exists()) {
        if (!root.mkdirs()) {
          Log.e(MapfinderContentProvider.class.getSimpleName(), "cannot access images directory");
          return null;
        }
      }

      // The file name is the numeric id from the URI, so images/42 maps to the file "42" in that
      // folder.
      String name = uri.getLastPathSegment();
      File imageFile = new File(root, name);
      // The file is created on demand, even for reading, so a new id can be opened at once. A
      // failed create is only logged, and ParcelFileDescriptor.open below then throws
      // FileNotFoundException.
      if (!imageFile.exists()) {
        try {
          imageFile.createNewFile();
        } catch (IOException e) {
          Log.e(MapfinderContentProvider.class.getSimpleName(), "File creation failed: " + e.getMessage(), e);
        }
      }
      // Mode letters are ORed into flags. For example, "rw" sets MODE_WRITE_ONLY and
      // MODE_READ_ONLY, which together equal MODE_READ_WRITE, and "rwt" adds MODE_TRUNCATE.
      int permission = 0;

      if (mode.contains("w")) {
        permission |= ParcelFileDescriptor.MODE_WRITE_ONLY;
      }
      // "w" alone truncates, as for ContentResolver.openOutputStream, so a smaller file written
      // over a larger one leaves none of its old bytes.
      if (mode.equals("w") || mode.contains("t")) {
        permission |= ParcelFileDescriptor.MODE_TRUNCATE;
      }
      if (mode.contains("r")) {
        permission |= ParcelFileDescriptor.MODE_READ_ONLY;
      }
      // "+" requests appending, so writes go to the end of the existing file.
      if (mode.contains("+")) {
        permission |= ParcelFileDescriptor.MODE_APPEND;
      }

      return ParcelFileDescriptor.open(imageFile, permission);
    }

    return super.openFile(uri, mode);

  }


  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
    final SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
    // Each id case deliberately falls through into its collection case, which sets the table. The
    // id filter set by appendWhere is ANDed with the caller's selection, so points/7 with "x = ?"
    // queries WHERE (_id = 7) AND (x = ?).
    switch (URI_MATCHER.match(uri)) {
      case PRODUCT_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case PRODUCT:
        sqb.setTables("products");
        break;
      case RECEIPT_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case RECEIPT:
        sqb.setTables("receipts");
        break;
      case TRAIL_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case TRAIL:
        sqb.setTables("trails");
        break;
      case SESSION_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case SESSION:
        sqb.setTables("sessions");
        break;
      case POINT_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case POINT:
        sqb.setTables("points");
        break;
      case WAYPOINT_ID:
        sqb.appendWhere(BaseColumns._ID + EQUALS + uri.getLastPathSegment());
      case WAYPOINT:
        sqb.setTables("waypoints");
        break;
      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }

    // There is no grouping or having clause. A null projection returns every column, and a null
    // sortOrder leaves the order to SQLite.
    final Cursor c = sqb.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);

    // The cursor observes this URI and its descendants. A cursor over points/ is therefore told of
    // the notifyChange that insert sends for points/7.
    c.setNotificationUri(getContext().getContentResolver(), uri);

    return c;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    final int rowsUpdated;
    switch (URI_MATCHER.match(uri)) {
      case PRODUCT:
          rowsUpdated = mDatabase.update("products", values, selection, selectionArgs);
          break;
      case PRODUCT_ID:
        // Segment 0 is the table path and segment 1 is the numeric id, so for these two-segment
        // URIs this equals the last segment.
        final String productId = uri.getPathSegments().get(1);

        // The id is inlined as a literal, so the caller's selectionArgs still line up one-to-one
        // with the "?" placeholders in their selection.
        rowsUpdated = mDatabase.update("products", values,
              buildSelection(BaseColumns._ID, productId, selection),
              selectionArgs);

        break;
      case RECEIPT:
        rowsUpdated = mDatabase.update("receipts", values, selection, selectionArgs);
        break;
      case RECEIPT_ID:
        final String receiptId = uri.getPathSegments().get(1);

        rowsUpdated = mDatabase.update("receipts", values,
              buildSelection(BaseColumns._ID, receiptId, selection),
              selectionArgs);

        break;
      case TRAIL:
        rowsUpdated = mDatabase.update("trails", values, selection, selectionArgs);
        break;
      case TRAIL_ID:
        final String trailId = uri.getPathSegments().get(1);

        rowsUpdated = mDatabase.update("trails", values,
              buildSelection(BaseColumns._ID, trailId, selection),
              selectionArgs);

        break;
      case SESSION:
        rowsUpdated = mDatabase.update("sessions", values, selection, selectionArgs);
        break;
      case SESSION_ID:
        final String sessionId = uri.getPathSegments().get(1);

        rowsUpdated = mDatabase.update("sessions", values,
                buildSelection(BaseColumns._ID, sessionId, selection),
                selectionArgs);

        break;
      case POINT:
        rowsUpdated = mDatabase.update("points", values, selection, selectionArgs);
        break;
      case POINT_ID:
        final String pointId = uri.getPathSegments().get(1);

        rowsUpdated = mDatabase.update("points", values,
                buildSelection(BaseColumns._ID, pointId, selection),
                selectionArgs);

        break;
      case WAYPOINT:
        rowsUpdated = mDatabase.update("waypoints", values, selection, selectionArgs);
        break;
      case WAYPOINT_ID:
        final String waypointId = uri.getPathSegments().get(1);

        rowsUpdated = mDatabase.update("waypoints", values,
                buildSelection(BaseColumns._ID, waypointId, selection),
                selectionArgs);

        break;
      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }
    // Observers are notified even when no row matched and rowsUpdated is 0.
    getContext().getContentResolver().notifyChange(uri, null);

    return rowsUpdated;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    final int count;
    final String id;
    switch (URI_MATCHER.match(uri)) {
      case PRODUCT:
        count = mDatabase.delete("products", selection, selectionArgs);
        break;
      case PRODUCT_ID:
        // For products/9 with selection "type = ?", the rows deleted are those matching _id = 9
        // AND (type = ?).
        id = uri.getLastPathSegment();
        count = mDatabase.delete("products", buildWhereClause(id, selection), selectionArgs);
        break;
      case RECEIPT:
        count = mDatabase.delete("receipts", selection, selectionArgs);
        break;
      case RECEIPT_ID:
        id = uri.getLastPathSegment();
        count = mDatabase.delete("receipts", buildWhereClause(id, selection), selectionArgs);
        break;
      case TRAIL:
        count = mDatabase.delete("trails", selection, selectionArgs);
        break;
      case TRAIL_ID:
        id = uri.getLastPathSegment();
        count = mDatabase.delete("trails", buildWhereClause(id, selection), selectionArgs);
        break;
      case SESSION:
        count = mDatabase.delete("sessions", selection, selectionArgs);
        break;
      case SESSION_ID:
        id = uri.getLastPathSegment();
        count = mDatabase.delete("sessions", buildWhereClause(id, selection), selectionArgs);
        break;
      case POINT:
        count = mDatabase.delete("points", selection, selectionArgs);
        break;
      case POINT_ID:
        id = uri.getLastPathSegment();
        count = mDatabase.delete("points", buildWhereClause(id, selection), selectionArgs);
        break;
      case WAYPOINT:
        count = mDatabase.delete("waypoints", selection, selectionArgs);
        break;
      case WAYPOINT_ID:
        id = uri.getLastPathSegment();
        count = mDatabase.delete("waypoints", buildWhereClause(id, selection), selectionArgs);
        break;
      // Deletes the image file rather than a row. count is 1 if the file was removed, and 0 if it
      // was absent or could not be deleted. The collection IMAGE URI is not handled and throws.
      case IMAGE_ID:
        File root = new File(getContext().getExternalFilesDir(null).getPath() + File.separator + "images" + File.separator);
        String fileName = uri.getLastPathSegment();
        File imageFile = new File(root, fileName);
        if (imageFile.delete()) {
          count = 1;
        } else {
          count = 0;
        }
        break;
      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }

    // Notification is sent even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  @Override
  public int bulkInsert(final Uri uri, final ContentValues[] values) {
    final ContentValues[] v;

    // A null array is treated as empty: the loop does nothing, 0 is returned and nothing is
    // notified.
    if (values == null) {
      v = new ContentValues[0];
    } else {
      v = values;
    }

    int insertsCount = 0;

    switch (URI_MATCHER.match(uri)) {
      case PRODUCT:
        mDatabase.beginTransaction();
        try {
          for (final ContentValues value : v) {
            mDatabase.insertOrThrow("products", null, value);
            insertsCount++;
          }
          mDatabase.setTransactionSuccessful();
        } catch (final SQLException e) {
          e.printStackTrace();
          // Rolled back, so none of the rows was stored.
          insertsCount = 0;
        } finally {
          mDatabase.endTransaction();
        }
        break;

      case POINT:
        mDatabase.beginTransaction();
        try {
          for (final ContentValues value : v) {
            mDatabase.insertOrThrow("points", null, value);
            insertsCount++;
          }
          mDatabase.setTransactionSuccessful();
        } catch (final SQLException e) {
          e.printStackTrace();
          // Rolled back, so none of the rows was stored.
          insertsCount = 0;
        } finally {
          mDatabase.endTransaction();
        }
        break;

      case WAYPOINT:
        mDatabase.beginTransaction();
        try {
          for (final ContentValues value : v) {
            mDatabase.insertOrThrow("waypoints", null, value);
            insertsCount++;
          }
          mDatabase.setTransactionSuccessful();
        } catch (final SQLException e) {
          e.printStackTrace();
          // Rolled back, so none of the rows was stored.
          insertsCount = 0;
        } finally {
          mDatabase.endTransaction();
        }
        break;

      default:
        throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
    }
    if (insertsCount > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return insertsCount;
  }

  /**
   * Builds the result URI from the products content URI and the new row id, for example
   * products/12.
   */
  private Uri insertProduct(final ContentValues values) {
    return insert(MapfinderContract.Products.CONTENT_URI,  "products", values);
  }

  private Uri insertReceipt(final ContentValues values) {
    // The provider's own query is called directly, not through the ContentResolver, to look for a
    // receipt that already exists for this product.
    final String productId = values.getAsString("product_id");
    final Cursor cursor = query(MapfinderContract.Receipts.CONTENT_URI, new String[] {
            "_id", "product_id"
    }, "product_id= ?", new String[] {productId}, null);

    // Taken before moveToFirst. Thanks to the UNIQUE column, the cursor holds at most one row.
    final boolean isInsert = cursor.getCount() == 0;

    int id = 0;
    // id stays 0 when no row matched. In that case the isInsert branch returns first and id is
    // never used.
    if (cursor.moveToFirst()) {
      id = cursor.getInt(cursor.getColumnIndex("_id"));
    }
    cursor.close();
    if (isInsert) {

      return insert(MapfinderContract.Receipts.CONTENT_URI, "receipts", values);
    }
    // A receipt for this product already exists; return its URI instead of inserting
    final Uri uri = ContentUris.withAppendedId(MapfinderContract.Receipts.CONTENT_URI, id);
    // The existing row is not updated with the new values. Observers of its URI are still
    // notified.
    getContext().getContentResolver().notifyChange(uri, null);
    return uri;
  }

  private Uri insertTrail(final ContentValues values) {
    return insert(MapfinderContract.Trails.CONTENT_URI, "trails", values);
  }

  private Uri insertSession(final ContentValues values) {
    return insert(MapfinderContract.Sessions.CONTENT_URI, "sessions", values);
  }

  private Uri insertPoint(final ContentValues values) {
    return insert(MapfinderContract.Points.CONTENT_URI, "points", values);
  }

  private Uri insertWayPoint(final ContentValues values) {
    return insert(MapfinderContract.Waypoints.CONTENT_URI, "waypoints", values);
  }

  private Uri insert(final Uri uri, final String table, final ContentValues values) {
    // SQLiteDatabase.insert returns -1 on failure instead of throwing, and AUTOINCREMENT ids start
    // at 1. A positive id therefore means a row was stored, and it is appended to the collection
    // URI, for example trails/5.
    final long id = mDatabase.insert(table,  "nullColumn", values);

    if (id > 0) {
      final Uri inserted = ContentUris.withAppendedId(uri, id);
      getContext().getContentResolver().notifyChange(inserted, null);
      return inserted;
    }

    throw new SQLiteException("Failed to insert row into " + table + bracket(uri.toString()));
  }

  private String buildSelection(final String idColumnName, final String id, final String selection) {
    // For id "5" and selection "name = ?", the result is "_id = 5 AND (name = ?)". An empty or
    // null selection gives just "_id = 5".
    return idColumnName + EQUALS + id + (TextUtils.isEmpty(selection) ?
            "" : " AND " + bracket(selection));
  }

  private String buildWhereClause(final String id, final String selection) {
    // Gives the same string as buildSelection(BaseColumns._ID, id, selection). delete uses this
    // one, while update uses buildSelection.
    return BaseColumns._ID + EQUALS + id +
            (TextUtils.isEmpty(selection) ?
                    "" :
                    " AND " + bracket(selection));
  }

  private String bracket(final String s) {
    // The parentheses keep an OR in the caller's selection from escaping the id condition. "_id =
    // 5 AND (a = 1 OR b = 2)" still limits the match to row 5.
    return "(" + s + ")";
  }

  /**
   * Wraps a descriptor so that closing it notifies observers of the given URI, letting readers
   * react once the file has been written.
   */
  private static class WrappedParcelFileDescriptor extends ParcelFileDescriptor {
    private final Context mContext;
    private final Uri mUri;

    public WrappedParcelFileDescriptor(final Context context, final Uri uri, final ParcelFileDescriptor pfd) {
      super(pfd);

      mContext = context;
      mUri = uri;
    }

    @Override
    public void close() throws IOException {
      // The descriptor is closed before notifying, so observers are told only after the file has
      // been released.
      super.close();

      mContext.getContentResolver().notifyChange(mUri, null);
    }
  }

}
