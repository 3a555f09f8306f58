/*
 * Shows one product's map fragment and titles the screen from that product's stored row. The
 * product id arrives in the ARG_PRODUCT_ID extra, as MyMapListActivity.onItemSelected sends it.
 * The fragment is added only on first creation. Loader 0 queries the Products content URI for that
 * id, and onLoadFinished builds the title from displayName and scale.
 */
package uk.co.norralio.mobileapp.cola.shop.register.mymap;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.UpActivity;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.ProductMapFragment;

public class MyMapsDetailActivity extends UpActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ARG_PRODUCT_ID = "arg_product_id";
    private static final String TAG_MAP = "tag_fragment";

    private static final int NAME_OFFSET = 6;

    private String mProductId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductId = getIntent().getStringExtra(MyMapsDetailActivity.ARG_PRODUCT_ID);
        // After re-creation the fragment manager restores the fragment under TAG_MAP, so adding it
        // again would duplicate it.
        if(savedInstanceState == null) {
            ProductMapFragment mapFragment = ProductMapFragment.newInstance(mProductId, true);
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_upnav_content, mapFragment, TAG_MAP)
                    .commit();
        }

        // initLoader reuses an existing loader after re-creation instead of re-querying, and
        // results go to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected Intent getUpIntent(){
        return new Intent(this, MyMapListActivity.class);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

        final String[] PROJECTION = {
                "displayName",
                "scale"
        };

        // The product id is passed as a bound selection argument rather than concatenated into the
        // selection.
        return new CursorLoader(this, MapfinderContract.Products.CONTENT_URI, PROJECTION,
                "productId = ?", new String[] {mProductId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Only the first matching row is used; an empty cursor leaves the title unchanged.
        if(cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("displayName"));
            String scale =  cursor.getString(cursor.getColumnIndex("scale"));
            // Drops the first NAME_OFFSET characters, so displayName must have at least that many.
            // For example, "abcdefghij" with scale "x" gives "ghij x".
            setTitle(name.substring(NAME_OFFSET, name.length()) + " " + scale);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        //No-op
    }

}
