/*
 * Shows a map centred on one product's area. The factory stores the product id and a show-bounds
 * flag as arguments, and onCreate reads them back. Once the activity exists, a cursor loader
 * queries that product's min and max grid coordinates. When the first row arrives, the map moves
 * to the rectangle's midpoint at a zoom chosen from the id and can outline the rectangle as a
 * polygon. Without a product id no loader starts and the map stays where it is.
 */
package uk.co.norralio.mobileapp.cola.shop.register;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.PolygonOptions;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

public class ProductMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String ARG_PRODUCT_ID = "arg_product_id";
    protected static final String ARG_SHOW_BOUNDS = "arg_show_bounds";
    private static final float GRID_LINE_WIDTH = 4f;
    /**
     * Zoom for ids containing EXPLORER_FILTER, against LANDRANGER_ZOOM for every other id;
     * getProductZoomLevel picks between them.
     */
    private static final float EXPLORER_ZOOM = 1.0f;
    private static final float LANDRANGER_ZOOM = 6.0f;
    private static final String EXPLORER_FILTER = "25K";

    private String mProductId;
    private boolean mShowBounds;

    public ProductMapFragment() {
    }

    public static ProductMapFragment newInstance(String productId, boolean showBounds) {
        ProductMapFragment fragment = new ProductMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT_ID, productId);
        args.putBoolean(ARG_SHOW_BOUNDS, showBounds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no id argument both fields keep their defaults (null and false), which stops
        // onActivityCreated from starting the loader.
        if (args != null && args.containsKey(ARG_PRODUCT_ID)) {
            mProductId = args.getString(ARG_PRODUCT_ID);
            mShowBounds = args.getBoolean(ARG_SHOW_BOUNDS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mProductId != null) {
            // Id 0 is this fragment's only loader; initLoader reuses an existing loader with that
            // id instead of creating a new one.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "productId",
                "minX",
                "minY",
                "maxX",
                "maxY",
        };

        // Matches rows on the exact product id; onLoadFinished uses only the first matching row.
        String selection = "productId = ?";
        String[] selectionArgs = {mProductId};
        return new CursorLoader(getActivity(), MapfinderContract.Products.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty or null cursor leaves the map unmoved and draws no bounds.
        if (cursor != null && cursor.moveToFirst()) {
            GridPoint loc = getProductCentroid(cursor);
            moveTo(loc, false, getProductZoomLevel(mProductId));

            if (mShowBounds) {
                displayBounds(cursor);
            }
        }
    }

    private void displayBounds(Cursor cursor) {
        long minX = getLong(cursor, "minX");
        long maxX = getLong(cursor, "maxX");
        long minY = getLong(cursor, "minY");
        long maxY = getLong(cursor, "maxY");

        GridPoint bottomLeft = new GridPoint(minX, minY);
        // Corners run bottom-left, top-left, top-right, bottom-right, so consecutive points trace
        // the rectangle's edges without crossing.
        GridPoint topLeft = new GridPoint(minX, maxY);
        GridPoint topRight = new GridPoint(maxX, maxY);
        GridPoint bottomRight = new GridPoint(maxX, minY);

        PolygonOptions options = new PolygonOptions()
                .add(bottomLeft, topLeft, topRight, bottomRight)
                .strokeColor(getResources().getColor(R.color.showroom_gridlines))
                .strokeWidth(GRID_LINE_WIDTH)
                .fillColor(getResources().getColor(R.color.transparent));

        drawPolygon(options);
    }

    private GridPoint getProductCentroid(Cursor cursor) {
        // the map can only take doubles so we have to cast the value
        long minX = getLong(cursor, "minX");
        long maxX = getLong(cursor, "maxX");
        long minY = getLong(cursor, "minY");
        long maxY = getLong(cursor, "maxY");
        // Midpoint as min + (max - min) / 2 in long arithmetic, so odd spans truncate: minX 100
        // and maxX 205 give 100 + 52 = 152, not 152.5.
        return new GridPoint(minX + ((maxX - minX) / 2),
                minY + ((maxY - minY) / 2));
    }

    private long getLong(Cursor cursor, String column) {
        // getColumnIndex returns -1 for an absent column; every name read here is in the loader's
        // projection, so the index is valid.
        int index = cursor.getColumnIndex(column);
        return cursor.getLong(index);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private float getProductZoomLevel(String productId) {
        // mProductId is non-null here because the loader only starts when it is set. For example,
        // an id containing "25K" gets zoom 1.0 and any other id gets 6.0.
        boolean explorer = productId.contains(EXPLORER_FILTER);
        return explorer ? EXPLORER_ZOOM : LANDRANGER_ZOOM;
    }
}
