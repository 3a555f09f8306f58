/*
 * Draws one grid cell on the map as a filled polygon plus a button marker near its top-left
 * corner. The number of owned products chooses the fill colour and the button icon. These are read
 * only when paint builds the options. The id, which is the box string, keys the cell both in
 * CellService and in ShowroomFragment.
 */
package uk.co.norralio.mobileapp.cola.shop.showroom.logic;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import uk.co.norralio.android.maps.BitmapDescriptor;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.android.maps.Polygon;
import uk.co.norralio.android.maps.PolygonOptions;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

public class CellGraphic {

    private static final String EXPLORER_FILTER = "25K";
    private static final float GRID_LINE_WIDTH = 2; 

	private final Context mContext;

    /**
     * Owned product ids in this cell; addOwned calls after paint show only on a later paint.
     */
    private final Set<String> mOwned = new HashSet<>();
    private final BoundingBox mBoundingBox;
	private final BitmapDescriptor mBuyDescriptor;
	private final BitmapDescriptor mViewDescriptor;

    private Polygon mCell;
	private Marker mButton;
	boolean painted = false;

	public CellGraphic(Context context, BoundingBox bb, BitmapDescriptor buyDesc, BitmapDescriptor viewDesc) {
		mBoundingBox = bb;
		mContext = context;
		mBuyDescriptor = buyDesc;
		mViewDescriptor = viewDesc;
	}
	
	public synchronized void addOwned(String productId) {
		mOwned.add(productId);
	}

	public boolean contains(Marker marker) {
		// Only the exact Marker from paint matches, and nothing matches before paint or after
		// removeFromMap.
		return mButton == marker;
	}

	public synchronized String getId() {
		return mBoundingBox.toString();
	}
	
	public synchronized void paint(OSMap map) {
		painted = true;
		mButton = map.addMarker(getButtonOptions());
		mCell = map.addPolygon(getCellOptions());
	}

	public synchronized void removeFromMap() {
		if (mButton != null) {
			mButton.remove();
			mButton = null;
		}
		if (mCell != null) {
			mCell.remove();
			mCell = null;
		} else {
			// Reached when the cell was never painted or was already removed; painted tells these
			// apart.
			Log.e(CellGraphic.class.getName(),
				"That would be an error Sam. " +
				"Trying to remove a cell that doesn't exist - painted: " + painted);
		}
	}
	public synchronized boolean shouldPaint(BoundingBox bounds) {
		return mBoundingBox.intersects(bounds);
	}

    private MarkerOptions getButtonOptions() {
		GridPoint nw = new GridPoint(mBoundingBox.getMinX() + 2, mBoundingBox.getMaxY() - 2);
		// Exactly two owned products give the view icon; any other count gives buy.
		BitmapDescriptor descriptor = mOwned.size() == 2 ? mViewDescriptor : mBuyDescriptor;
		return new MarkerOptions().gridPoint(nw).icon(descriptor).anchor(0f, 0f);
	}
	
    private PolygonOptions getCellOptions() {
        return new PolygonOptions()
                .add(new GridPoint(mBoundingBox.getMinX(), mBoundingBox.getMinY()),
                        new GridPoint(mBoundingBox.getMinX(), mBoundingBox.getMaxY()),
                        new GridPoint(mBoundingBox.getMaxX(), mBoundingBox.getMaxY()),
                        new GridPoint(mBoundingBox.getMaxX(), mBoundingBox.getMinY()))
                .strokeColor(mContext.getResources().getColor(R.color.showroom_gridlines))
                .strokeWidth(GRID_LINE_WIDTH)
                .fillColor(mContext.getResources().getColor(getStateColor()));
    }

    private int getStateColor() {
    	int state = mOwned.size();
    	switch (state) {
		case 1 :
			String productId = mOwned.iterator().next();
			// One owned product picks a colour by whether its id contains the filter text. Two
			// give the combined colour, and any other count is transparent.
			return productId.contains(EXPLORER_FILTER) ? R.color.showroom_explorer : R.color.showroom_landranger;
		case 2 :
			return R.color.showroom_both;
		default:
			return R.color.transparent;
		}
    }
}
