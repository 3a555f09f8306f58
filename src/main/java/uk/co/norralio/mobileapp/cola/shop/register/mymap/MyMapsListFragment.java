/*
 * Shows the map products the user can use and lets them install, open or delete them. getMyMaps
 * starts the RECEIPTS loader. Its product ids, together with the account manager's free maps, fill
 * mMapIds. The MAPS loader then queries Products for those ids and feeds the resulting cursor to
 * MyMapAdapter. Each row's state comes from MapAccountManager: a downloadable row asks to confirm,
 * then installs on a background task, and a downloaded row reports its id to the hosting activity.
 * Long-press multi-select and the row popup both collect ids in mUnwantedMaps for background
 * removal, and every change is followed by a coalesced, delayed adapter refresh.
 */
package uk.co.norralio.mobileapp.cola.shop.register.mymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboICSListFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.till.DownloadableAccountManager.DownloadState;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapDataListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

/**
 * The hosting activity must implement MyMapCallback, because onAttach casts it without a check.
 * The fragment also receives MapService change events while it is resumed.
 */
public class MyMapsListFragment extends RoboICSListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, MapDataListener {

	/**
	 * Delay in milliseconds. Each scheduleRefresh call within this window pushes the pending
	 * refresh back by the full delay.
	 */
	public static final long REFRESH_DELAY = 1000l;
	private static final String STATE_ACTION_MODE = "ActionMode";
	private static final String STATE_UNWANTED_MAPS = "UnwantedMaps";
	/**
	 * Loader ids. RECEIPTS always runs first, and its onLoadFinished starts MAPS with the ids it
	 * collected.
	 */
	private static final int RECEIPTS = 0;
	private static final int MAPS = 1;

	@Inject
	private MapAccountManager mMapAccountManager;

	@Inject
	private MapService mMapService;

	/**
	 * Bound to the main looper, so mRefresh touches the adapter on the UI thread whichever thread
	 * scheduled it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsInActionMode;
	private AbsListView.MultiChoiceModeListener multiChoiceModeListener;
	private MyMapAdapter mAdapter;
	private MyMapCallback mCallback;
	/**
	 * Dialog currently on screen. onPause dismisses it and onAttach shows it again if it was not
	 * cleared.
	 */
	private AlertDialog mDialog;
	/**
	 * Copy taken when the uninstall dialog is built, because mUnwantedMaps is cleared right after
	 * the action-mode delete asks for confirmation.
	 */
	private ArrayList<String> mUninstallingProducts;
	private PopupMenu mPopup;

	/**
	 * Installed by onDetach, so selections reported after detaching go nowhere instead of to the
	 * old activity.
	 */
	private final MyMapCallback mDummyCallback = new MyMapCallback() {
		@Override
		public void onItemSelected(String productId) {
		}
	};

	/**
	 * Product ids ticked in action mode or picked from a row popup. The list is saved on every
	 * state save but restored only when action mode was active.
	 */
	private ArrayList<String> mUnwantedMaps = new ArrayList<>();
	/**
	 * Free map ids followed by receipt ids. They become the MAPS loader's selection arguments and
	 * may contain repeats, which the IN clause tolerates.
	 */
	private List<String> mMapIds = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MyMapAdapter(getActivity());
		setListAdapter(mAdapter);
		// Only builds the listener; onViewCreated attaches it once the list view exists.
		createMultiChoiceMode();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableContextualActionBar();
		getListView().setMultiChoiceModeListener(multiChoiceModeListener);
		if (savedInstanceState != null) {
			boolean isInActionMode = savedInstanceState.getBoolean(STATE_ACTION_MODE, false);
			// Picks are restored only if action mode was active when the state was saved;
			// otherwise the list starts empty.
			if (isInActionMode && savedInstanceState.containsKey(STATE_UNWANTED_MAPS)) {
				mUnwantedMaps = savedInstanceState.getStringArrayList(STATE_UNWANTED_MAPS);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the RECEIPTS → MAPS loader chain once an activity is available.
		getMyMaps();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (MyMapCallback) activity;
		if (mDialog != null) {
			mDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and removed in onPause, so onDataChange never fires for a
		// paused fragment.
		mMapService.addDataListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapService.removeDataListener(this);
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_ACTION_MODE, mIsInActionMode);
		outState.putStringArrayList(STATE_UNWANTED_MAPS, mUnwantedMaps);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = mDummyCallback;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// newView stored the holder as the tag, and bindView rewrites its product id, so it
		// matches the row now shown even after recycling.
		DataHolder holder = (DataHolder) v.getTag();
		String productId = holder.mProductId;
		DownloadState downloadState = getState(productId);

		// Clicks on a map that is still downloading are ignored.
		switch (downloadState) {
		case DOWNLOADABLE:
			displayInstallConfirm(productId);
			break;
		case DOWNLOADED:
			mCallback.onItemSelected(productId);
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case RECEIPTS:
			final String[] receiptProjection = { "product_id" };
			return new CursorLoader(getActivity(), MapfinderContract.Receipts.CONTENT_URI,
					receiptProjection, null, null, null);
		case MAPS:
			// MAPS needs at least one id. For example, ids [a, b, c] give the selection "productId
			// IN (?,?,?)" with args {a, b, c}.
			if (mMapIds.isEmpty()) {
				throw new IllegalStateException("No Free Products in the Map List");
			}
			final String[] mapProjection = { "_id", "productId", "displayName",
					"downloadSizeBytes" };
			final String placeholders = "IN (" + makePlaceholders(mMapIds.size()) + ")";
			final String mapsSelection = "productId" + " " + placeholders;
			final String[] mapsSelectionArgs = selectionItems(mMapIds);
			return new CursorLoader(getActivity(), MapfinderContract.Products.CONTENT_URI, mapProjection,
					mapsSelection, mapsSelectionArgs, null);
		default:
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		switch (id) {
		case RECEIPTS:
			// Cleared and rebuilt on every RECEIPTS result, so ids that are no longer owned drop
			// out of the next MAPS query.
			mMapIds.clear();
			mMapIds.addAll(mMapAccountManager.getFreeMaps());
			if (data != null && data.moveToFirst()) {
				while (!data.isAfterLast()) {
					String productId = data.getString(data
							.getColumnIndex("product_id"));
					mMapIds.add(productId);
					data.moveToNext();
				}
			}
			// restartLoader makes MAPS rerun with the new ids even if it already exists.
			getLoaderManager().restartLoader(MAPS, null, this);
			break;
		case MAPS:
			mAdapter.swapCursor(data);
			break;
		default:
			throw new IllegalArgumentException("Unknown Loader Id");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Don't call notify on the adapter directly; bursts of change events are
	 * coalesced into one delayed refresh.
	 */
	@Override
	public void onDataChange() {
		scheduleRefresh();
	}

	private void createMultiChoiceMode() {
		multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
					boolean checked) {
				// Asks the adapter for a fresh row (null convertView) at this position only to
				// read its bound product id.
				String productId = ((DataHolder) mAdapter.getView(position, null, getListView())
						.getTag()).mProductId;
				if (checked) {
					mUnwantedMaps.add(productId);
				} else {
					// Removes the first equal string; a missing id leaves the list unchanged.
					mUnwantedMaps.remove(productId);
				}
				setActionTitle(mode);
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// This flag is what onSaveInstanceState records, and it decides whether the picks
				// survive recreation.
				mIsInActionMode = true;
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.product_delete, menu);
				setActionTitle(mode);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.product_delete:
					// displayUninstallConfirm copies the list first, so clearing it afterwards
					// does not empty the pending uninstall.
					displayUninstallConfirm(mUnwantedMaps);
					mUnwantedMaps.clear();
					mode.finish();
					return true;
				default:
					return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Posted so that the choice-mode reset and the adapter reattach happen after the
				// action-mode teardown has returned.
				getListView().post(new Runnable() {
					@Override
					public void run() {
						getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
						getListView().setAdapter(mAdapter);
					}
				});
				mIsInActionMode = false;
				mUnwantedMaps.clear();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False: the menu inflated in onCreateActionMode is left unchanged.
				return false;
			}
		};
	}

	/**
	 * Explains a failed install, then reloads the list so rows show their actual state.
	 */
	private void displayInstallError() {
		String message = getString(R.string.maps_install_error);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				mDialog = null;
			}
		});

		mDialog = builder.create();
		// The dialog is built regardless of attachment but only shown when an activity is present;
		// onAttach can show it later.
		if (getActivity() != null) {
			mDialog.show();
		}
		// Reloads even when no dialog was shown.
		getMyMaps();
	}

	private void displayInstallConfirm(final String productId) {
		String message = getString(R.string.maps_install_message);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The confirmation alone triggers the install; cancelling leaves the map
				// untouched.
				installMap(productId);
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		mDialog = builder.create();
		if (getActivity() != null) {
			mDialog.show();
		}
	}

	private void displayUninstallConfirm(List<String> unwantedMaps) {
		// Without a view nothing is shown and mUninstallingProducts keeps its previous contents.
		if (getView() != null) {
			mUninstallingProducts = new ArrayList<String>(unwantedMaps);
			String message;
			// Exactly one id uses the singular message; any other count uses the plural one.
			if (mUninstallingProducts.size() == 1) {
				message = getString(R.string.maps_uninstall_message);
			} else {
				message = getString(R.string.maps_multiple_unistall_message);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mDialog = null;
							// Removal runs on mUninstallingProducts, the copy made above, not on
							// the live selection.
							uninstallMaps();
						}
					});
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mDialog = null;
						}
					});

			mDialog = builder.create();
			if (getActivity() != null) {
				mDialog.show();
			}
		}
	}

	private void enableContextualActionBar() {
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press switches to modal multi-select and checks the pressed row, which
				// starts the action mode. Picks kept from before a recreation, whose action mode the
				// list does not restore, are dropped so only this new pick is deleted.
				mUnwantedMaps.clear();
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				getListView().setItemChecked(position, true);
				return true;
			}
		});
	}

	private void getMyMaps() {
		// restartLoader instead of initLoader discards any earlier result, so every call
		// re-queries receipts.
		if (getActivity() != null) {
			getLoaderManager().restartLoader(RECEIPTS, null, this);
		}
	}

	/**
	 * Downloaded is checked before downloading, and anything that is neither counts as
	 * downloadable.
	 */
	private DownloadState getState(String productId) {
		if (mMapAccountManager.isDownloaded(productId)) {
			return DownloadState.DOWNLOADED;
		} else if (mMapAccountManager.isDownloading(productId)) {
			return DownloadState.DOWNLOADING;
		} else {
			return DownloadState.DOWNLOADABLE;
		}
	}

	private void installMap(String productId) {
		// Uses the thread pool so the download does not wait behind serial tasks. The delayed
		// refresh lets the row switch to its progress indicator.
		new MapInstallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productId);
		scheduleRefresh();
	}

	/**
	 * Views of one row, kept as the row's tag so binding and clicks avoid repeated lookups.
	 */
	private class DataHolder {
		String mProductId;
		TextView mDescription;
		TextView mType;
		TextView mSize;
		ProgressBar mProgress;
		ImageButton mAction;
		TextView mInstall;
	}

	private class MapInstallTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String productId = params[0];
			// The account manager's Boolean is passed as the result, and false means the download
			// failed.
			return mMapAccountManager.downloadProduct(productId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The error is shown only if the fragment is still attached when the task finishes.
			if (getActivity() != null && !result) {
				displayInstallError();
			}
		}
	}

	private class MyMapAdapter extends ResourceCursorAdapter {
		private static final int BYTE_SIZE = 1000;
		/**
		 * Product ids containing this text get the explorer title and colour; every other id gets
		 * the landranger ones.
		 */
		private static final String TYPE_FILTER = "25K";
		private final Context mContext;
		private final LayoutInflater mLayoutInflater;

		public MyMapAdapter(Context context) {
			// Starts with no cursor; onLoadFinished supplies one through swapCursor. Flags 0
			// disable auto-requery.
			super(context, R.layout.mymap_item, null, 0);
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			String productId = getString(cursor, "productId");
			View v = mLayoutInflater.inflate(R.layout.mymap_item, parent, false);
			DataHolder holder = new DataHolder();
			holder.mProductId = productId;
			holder.mDescription = (TextView) v.findViewById(R.id.product_description);
			holder.mType = (TextView) v.findViewById(R.id.product_type);
			holder.mSize = (TextView) v.findViewById(R.id.product_size);
			holder.mProgress = (ProgressBar) v.findViewById(R.id.mymaps_progress);
			holder.mAction = (ImageButton) v.findViewById(R.id.mymaps_action);
			holder.mInstall = (TextView) v.findViewById(R.id.mymaps_install);
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final String productId = getString(cursor, "productId");
			String description = getString(cursor, "displayName");
			long fileSize = getLong(cursor, "downloadSizeBytes");
			final DataHolder holder = (DataHolder) view.getTag();
			holder.mProductId = productId;
			holder.mDescription.setText(description);
			if (productId.contains(TYPE_FILTER)) {
				holder.mType
						.setText(mContext.getString(R.string.product_title_explorer));
				holder.mType.setTextColor(mContext.getResources().getColor(
						R.color.my_maps_explorer));
			} else {
				holder.mType
						.setText(mContext.getString(R.string.product_title_landranger));
				holder.mType.setTextColor(mContext.getResources().getColor(
						R.color.my_maps_landranger));
			}
			holder.mSize.setText(getSizeFormattedAsString(fileSize));
			final ImageButton imageButton = holder.mAction;
			if (imageButton != null) {
				// A new listener is set on every bind. It reads holder.mProductId when clicked, so
				// a recycled row acts for its current product.
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownloadState downloadState = getState(holder.mProductId);
						switch (downloadState) {
						case DOWNLOADED:
							showPopUp(imageButton, holder.mProductId);
							break;
						default:
							break;
						}
					}
				});
			}
			// The three states are exclusive, so exactly one of install label, progress bar and
			// action button is visible.
			final DownloadState downloadState = getState(productId);
			boolean isDownloaded = downloadState == DownloadState.DOWNLOADED;
			boolean isDownloading = downloadState == DownloadState.DOWNLOADING;
			boolean isDownloadable = downloadState == DownloadState.DOWNLOADABLE;
			int progressVisibility = isDownloading ? View.VISIBLE : View.INVISIBLE;
			int actionVisibility = isDownloaded ? View.VISIBLE : View.INVISIBLE;
			int installVisibility = isDownloadable ? View.VISIBLE : View.INVISIBLE;
			holder.mInstall.setVisibility(installVisibility);
			holder.mProgress.setVisibility(progressVisibility);
			holder.mAction.setVisibility(actionVisibility);
		}

		private String getString(Cursor cursor, String columnName) {
			return cursor.getString(cursor.getColumnIndex(columnName));
		}

		private long getLong(Cursor cursor, String columnName) {
			return cursor.getLong(cursor.getColumnIndex(columnName));
		}

		private void showPopUp(ImageButton imageButton, final String productId) {
			// Kept in a field so onStop can dismiss it.
			mPopup = new PopupMenu(getActivity(), imageButton);
			mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.product_delete:
						// A popup delete replaces any prior selection with this single id before
						// asking to confirm.
						mUnwantedMaps.clear();
						mUnwantedMaps.add(productId);
						displayUninstallConfirm(mUnwantedMaps);
						return true;
					}
					return false;
				}
			});
			mPopup.getMenuInflater().inflate(R.menu.product_delete, mPopup.getMenu());
			mPopup.show();
		}

		/**
		 * Decimal units. For 250000, digitGroups is (int)(log 250000 / log 1000) = 1, giving
		 * "250.0" under product_size_kb. For 45600000, digitGroups is 2, giving "45.6" under
		 * product_size. Below 1000, for example 500, digitGroups is 0 and the result is "500.0"
		 * under the kb string.
		 */
		private String getSizeFormattedAsString(long size) {
			String fileSize;
			String formattedSize;
			if (size < BYTE_SIZE * BYTE_SIZE) {
				int digitGroups = (int) (Math.log(size) / Math.log(BYTE_SIZE));
				fileSize = String.format("%.1f", size / Math.pow(BYTE_SIZE, digitGroups));
				formattedSize = getActivity().getString(
						R.string.product_size_kb, fileSize);
			} else {
				int digitGroups = (int) (Math.log(size) / Math.log(BYTE_SIZE));
				fileSize = String.format("%.1f", size / Math.pow(BYTE_SIZE, digitGroups));
				formattedSize = mContext.getString(R.string.product_size,
						fileSize);
			}
			return formattedSize;
		}
	}

	private void uninstallMaps() {
		// Cleared so onAttach does not re-show the confirmation that led here.
		mDialog = null;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a pool thread and removes each id in order.
				for (String productId : mUninstallingProducts) {
					mMapAccountManager.removeProduct(productId);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Refreshes after the delay, when removals may have finished; onDataChange triggers
		// further refreshes.
		scheduleRefresh();
	}

	/**
	 * Schedule the refresh at some point in the future (to avoid refreshing too
	 * often).
	 */
	private void scheduleRefresh() {
		// Removing first coalesces bursts: three calls 200 ms apart lead to one refresh 1000 ms
		// after the last call.
		mHandler.removeCallbacks(mRefresh);
		mHandler.postDelayed(mRefresh, REFRESH_DELAY);
	}

	/**
	 * Do the actual refresh operation.
	 */
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			// Skipped while not resumed or before the adapter exists; later changes reschedule.
			if (isResumed() && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * For len 3 this returns "?,?,?". The capacity 2·len−1 equals the final length, and len below
	 * 1 throws.
	 */
	private String makePlaceholders(int len) {
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			StringBuilder sb = new StringBuilder(len * 2 - 1);
			sb.append("?");
			for (int i = 1; i < len; i++) {
				sb.append(",?");
			}
			return sb.toString();
		}
	}

	/**
	 * Copies the ids, in list order, into the array form that CursorLoader takes as selection
	 * arguments.
	 */
	private String[] selectionItems(List<String> productsIds) {
		String[] selectionItems = new String[productsIds.size()];
		for (int i = 0; i < productsIds.size(); i++) {
			selectionItems[i] = productsIds.get(i);
		}
		return selectionItems;
	}

	private void setActionTitle(ActionMode mode) {
		// The count reflects the list at call time, so it is refreshed on every check change.
		String title = mUnwantedMaps.size() + " items selected";
		mode.setTitle(title);
	}

	/**
	 * Implemented by the hosting activity, which is told which downloaded map the user opened.
	 */
	public interface MyMapCallback {
		public void onItemSelected(String productId);
	}
}
