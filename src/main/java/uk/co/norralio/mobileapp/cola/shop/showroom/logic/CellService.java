/*
 * Reads product rows from the content provider to build map cells. getVisibleCells groups rows by
 * bounding box into one CellGraphic per cell and marks products the account manager reports as
 * owned. getProductsForCell returns the product ids inside one box. Both methods use the same
 * corner-in-box selection. The buy and view button bitmaps are rendered once in the constructor
 * and shared by every cell built here.
 */
package uk.co.norralio.mobileapp.cola.shop.showroom.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import uk.co.norralio.android.maps.BitmapDescriptor;
import uk.co.norralio.android.maps.BitmapDescriptorFactory;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

public class CellService {
    
    private final Context mContext;
    private final MapAccountManager mManager;
    private final ContentResolver mContentResolver;

    private final BitmapDescriptor mBuyDescriptor;
	private final BitmapDescriptor mViewDescriptor;

	/**
	 * A row matches when at least one of its four corners lies in the query box. The clauses test
	 * corners (minX, minY), (maxX, maxY), (minX, maxY) and (maxX, minY), with min columns closed
	 * at the low end and max columns at the high end. For the box (400000, 290000, 410000,
	 * 300000), a neighbour with minX 410000 fails minX < 410000 and its maxX 420000 fails maxX <=
	 * 410000, so edge-sharing neighbours are excluded.
	 */
	private static final String BOUNDS_RESTRICTION = "(minX >= ?  AND minX < ? AND minY >= ?  AND minY < ?) "
			+ "OR (? >= maxX AND  ? < maxX AND  ? >= maxY AND  ? < maxY) "
			+ "OR (minX >= ?  AND minX < ? AND maxY > ? AND maxY <= ?) "
			+ "OR (maxX > ?  AND maxX <= ? AND minY >= ? AND minY < ?)";

    @Inject
    public CellService(Context context, MapAccountManager accountManager) {
    	mContext = context;
    	mManager = accountManager;
    	mContentResolver = mContext.getContentResolver();
        mBuyDescriptor = generate(R.layout.showroom_grid_button, mContext.getString(R.string.showroom_button_buy));
        mViewDescriptor = generate(R.layout.showroom_grid_button, mContext.getString(R.string.showroom_button_view));
    }

    public List<CellGraphic> getVisibleCells(BoundingBox bb) {
    	Map<String, CellGraphic> uniqueCellsMap = new HashMap<String, CellGraphic>();
    	String[] restrictionArgs = getRestrictionArgs(bb);
    	Cursor cursor = mContentResolver.query(MapfinderContract.Products.CONTENT_URI, null, BOUNDS_RESTRICTION, restrictionArgs, null);
    	if (cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			String productId = getString(cursor, "productId");
    			BoundingBox boundingBox = getBoundingBox(cursor);
    			CellGraphic graphic;
    			// Rows with the same box collapse into one graphic keyed by the box string, so a
    			// two-product cell yields one graphic that may own both.
    			if (uniqueCellsMap.containsKey(boundingBox.toString())) {
    				graphic = uniqueCellsMap.get(boundingBox.toString());
    			} else {
    				graphic = new CellGraphic(mContext, boundingBox, mBuyDescriptor, mViewDescriptor);
					uniqueCellsMap.put(boundingBox.toString(), graphic);
    			}
    			// Unowned products add nothing, so a graphic's owned count reflects only products
    			// reported as owned.
    			if (mManager.isProductOwned(productId)) {
    				graphic.addOwned(productId);
    			}
    		}
    	}
    	cursor.close();
		return new ArrayList<>(uniqueCellsMap.values());
    }

    public List<String> getProductsForCell(BoundingBox bb) {
    	List<String> products = new ArrayList<String>();
    	String[] restrictionArgs = getRestrictionArgs(bb);
    	Cursor cursor = mContentResolver.query(MapfinderContract.Products.CONTENT_URI, null, BOUNDS_RESTRICTION, restrictionArgs, null);
    	if (cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			products.add(getString(cursor, "productId"));
    		}
    	}
    	cursor.close();
    	return products;
    }



    private BitmapDescriptor generate(int resId, String label) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is never attached to a window, so it is measured with unspecified specs and
        // laid out at its natural size; the bitmap takes that measured size.
        View vw = inflater.inflate(resId, null);

        TextView buttonText = (TextView) vw.findViewById(R.id.showroom_buy_btn);
        buttonText.setText(label);

        vw.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        vw.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        vw.layout(0, 0, vw.getMeasuredWidth(), vw.getMeasuredHeight());

        vw.buildDrawingCache();
        Bitmap returnBitmap = Bitmap.createBitmap(vw.getMeasuredWidth(), vw.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        vw.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(returnBitmap);
    }
    
    private BoundingBox getBoundingBox(Cursor cursor) {
        long minX = getLong(cursor, "minX");
        long minY = getLong(cursor, "minY");
        long maxX = getLong(cursor, "maxX");
        long maxY = getLong(cursor, "maxY");
        return new BoundingBox(minX, minY, maxX, maxY);
	}

    private long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    /**
     * Builds the selection arguments matching the placeholders of BOUNDS_RESTRICTION for the given box.
     */
	private String[] getRestrictionArgs(BoundingBox bb) {
		
	    // The sixteen values follow the placeholders clause by clause. For example, the second
	    // clause takes maxX, minX, maxY, minY, because its placeholders sit on the left of its
	    // comparisons.
	    return new String[] {
                toString(bb.getMinX()), toString(bb.getMaxX()), toString(bb.getMinY()),
                toString(bb.getMaxY()), toString(bb.getMaxX()), toString(bb.getMinX()),
                toString(bb.getMaxY()), toString(bb.getMinY()), toString(bb.getMinX()),
                toString(bb.getMaxX()), toString(bb.getMinY()), toString(bb.getMaxY()),
                toString(bb.getMinX()), toString(bb.getMaxX()), toString(bb.getMinY()),
                toString(bb.getMaxY()) };
}

    private String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
	}

    private String toString(double d) {
        // Values go to the query as decimal strings; for example, 400000 becomes "400000.0".
        return String.valueOf(d);
    }
}
