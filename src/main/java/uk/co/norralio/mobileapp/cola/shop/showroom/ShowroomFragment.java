/*
 * Draws a grid of purchasable map cells while the zoom is below a threshold, and opens the
 * shopping basket for a tapped cell's products. Bounds changes, zoom changes, resume and receipt
 * changes all go through scheduleRefresh, which debounces a refresh onto mHandler. The refresh
 * asks CellService for cells in a buffered box, paints new ones and removes those out of range,
 * keeping painted cells in mCellsMap by id. Zooming past the threshold or pausing clears every
 * cell, and the header shows only while the grid is off.
 */
package uk.co.norralio.mobileapp.cola.shop.showroom;

import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.ProductMapFragment;
import uk.co.norralio.mobileapp.cola.shop.register.basket.ShoppingBasketActivity;
import uk.co.norralio.mobileapp.cola.shop.showroom.logic.CellGraphic;
import uk.co.norralio.mobileapp.cola.shop.showroom.logic.CellService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

public class ShowroomFragment extends ProductMapFragment {

	private static final float MAX_PURCHASE_ZOOM = 20;
	private static final int GRID_SIZE = 10000;
	private static final long GRID_REMOVAL_DELAY = 100;
    private static final int GRID_DATA_FETCH_DELAY = 1000;

    private final Map<String, CellGraphic> mCellsMap = Collections.synchronizedMap(new HashMap<String, CellGraphic>());

    private final Handler mHandler = new Handler();

	private ShowroomHeaderFragment mHeader;

	@Inject
	private CellService mService;

	/**
	 * With a null handler, onChange can arrive off the UI thread, but it only re-posts the refresh
	 * onto mHandler.
	 */
	private final ContentObserver mObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			scheduleRefresh();
		}
	};
	
	private final Runnable mRefresh = new Runnable() {
		
		@Override
		public void run() {
			// Checked again when the post fires, because the fragment may have paused or zoomed in
			// during the delay.
			if (isResumed() && canRefresh()) {
				refreshMapCells();
			}
		}

	};
	private Runnable mRemoveBuyGrid = new Runnable() {

		@Override
		public void run() {
			for (Iterator<CellGraphic> iterator = mCellsMap.values().iterator(); iterator.hasNext();) {
				CellGraphic cell = iterator.next();
				cell.removeFromMap();
			}
			mCellsMap.clear();
		}
	};
	private BoundingBox mCurrentBounds = null;
	private boolean mBuyGridIsOn = false;
	/**
	 * Starts at -1, below the threshold, so the grid counts as on until the first zoom change.
	 */
	private volatile float mZoomLevel = -1;

	public static ShowroomFragment newInstance(String productId) {
		ShowroomFragment fragment = new ShowroomFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PRODUCT_ID, productId);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeader = new ShowroomHeaderFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				MapfinderContract.Receipts.CONTENT_URI, false, mObserver);
		scheduleRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();
        mRemoveBuyGrid.run();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onBoundsChange(BoundingBox bounds) {
		super.onBoundsChange(bounds);
		// Buffered by two cell sizes on each side. For example, a view of (0, 0, 10000, 10000)
		// becomes (-20000, -20000, 30000, 30000).
		mCurrentBounds = getBufferedBoundingBox(bounds);
		scheduleRefresh();
	}

	@Override
	public void onMarkerSelected(Marker marker) {
		boolean cellMarker = false;
		// Compared by marker identity against each painted cell's button.
		for (CellGraphic cell : mCellsMap.values()) {
			if (cell.contains(marker)) {
				cellMarker = true;
				break;
			}
		}
		if (cellMarker) {
			processBuyRequest(marker);
		} else {
			super.onMarkerSelected(marker);
		}
	}

	@Override
	public void onZoomChange(float zoom) {
		super.onZoomChange(zoom);
		mZoomLevel = zoom;
		processZoomHeaderVisibility();
		processZoomGridVisibility();
	}

	@Override
	protected Fragment getHeader() {
		return mHeader;
	}

	private boolean canRefresh() {
		// Bounds stay null until the first onBoundsChange, so no refresh runs before the map
		// reports its view.
		return mCurrentBounds != null
				&& isResumed()
				&& gridShouldBeOn();
	}

	/**
	 * Reverses CellGraphic's button placement, 2 units in from the cell's minX and maxY edges, and
	 * assumes a GRID_SIZE cell; the local minY holds the top edge. A button at (400002, 299998)
	 * gives (400000, 290000, 410000, 300000).
	 */
	private BoundingBox getBoundsFromMarker(Marker marker) {
		GridPoint position = marker.getGridPoint();
		long minX = (long) (position.x - 2);
		long minY = (long) (position.y + 2);
		long maxX = minX + GRID_SIZE;
		long maxY = minY - GRID_SIZE;
		return new BoundingBox(minX, maxY, maxX, minY);
	}

	private BoundingBox getBufferedBoundingBox(BoundingBox bb) {
		int buffer = GRID_SIZE * 2;
		double minX = bb.getMinX() - buffer;
		double minY = bb.getMinY() - buffer;
		double maxX = bb.getMaxX() + buffer;
		double maxY = bb.getMaxY() + buffer;
        return new BoundingBox(minX, minY, maxX, maxY);
	}

	private boolean gridShouldBeOn() {
		return mZoomLevel < MAX_PURCHASE_ZOOM;
	}

	private void processBuyRequest(Marker marker) {
		List<String> productsForCell = mService.getProductsForCell(getBoundsFromMarker(marker));
		if (productsForCell.isEmpty()) {
			Toast.makeText(getActivity(), "Unable to load products", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(getActivity(), ShoppingBasketActivity.class);
			intent.putStringArrayListExtra(ShoppingBasketActivity.ARG_PRODUCT_LIST, new ArrayList<>(productsForCell));
			getActivity().startActivity(intent);
		}
	}

	private void processZoomGridVisibility() {
		if (gridShouldBeOn()) {
			if (!mBuyGridIsOn) {
				mBuyGridIsOn = true;
			}
			scheduleRefresh();
		} else if (mBuyGridIsOn) {
			// Only the on-to-off transition posts a removal, so further zoom changes above the
			// threshold queue nothing.
			scheduleBuyGridRemoval();
			mBuyGridIsOn = false;
		}
	}

	private void processZoomHeaderVisibility() {
		if (mHeader.getView() != null) {
			if (gridShouldBeOn()) {
				mHeader.getView().setVisibility(View.GONE);
			} else {
				mHeader.getView().setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void refreshMapCells() {
		// A cell whose id is already present keeps its painted graphic, and the new one is dropped
		// unpainted.
		for (CellGraphic cell : mService.getVisibleCells(mCurrentBounds)) {
			String id = cell.getId();
			boolean contains = mCellsMap.get(id) != null;
			if (!contains) {
				mCellsMap.put(id, cell);
				cell.paint(getMap());
			} 
		}
		// Stale cells are collected first, because removing from mCellsMap while iterating its
		// values would break the iteration.
		List<CellGraphic> toBeRemoved = new ArrayList<>();
		for (CellGraphic cell : mCellsMap.values()) {
			if (!cell.shouldPaint(mCurrentBounds)) {
				toBeRemoved.add(cell);
			}
		}
		for (CellGraphic cellToRemove : toBeRemoved) {
			mCellsMap.remove(cellToRemove.getId());
			cellToRemove.removeFromMap();
		}
	}

	private void scheduleRefresh() {
		// Cancelling before re-posting makes a burst of triggers produce one refresh a second
		// after the last trigger.
		mHandler.removeCallbacks(mRefresh);
		mHandler.postDelayed(mRefresh, GRID_DATA_FETCH_DELAY);
	}

	private void scheduleBuyGridRemoval() {
		mHandler.postDelayed(mRemoveBuyGrid, GRID_REMOVAL_DELAY);
	}
}
