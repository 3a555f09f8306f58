/*
 * Shows a list of map products, chosen by the id list passed to newInstance, and lets the user
 * buy, install, open or remove each one. Rows come from a CursorLoader on the products table,
 * which starts only once the GoogleEndPointConnection reports its service connected. The adapter
 * binds each row and starts a PurchasableStateTask, which reads ownership, price and download
 * state off the UI thread and then picks which of the buy, install, progress or action widgets is
 * visible. Taps, dialogs and the popup menu start background tasks that call MapAccountManager to
 * purchase, download or remove a product. Receipt changes, map data callbacks and those actions
 * all go through scheduleRefresh, which rebinds the rows on the main thread while the fragment is
 * resumed.
 */
package uk.co.norralio.mobileapp.cola.shop.register.basket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboICSListFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.app.GoogleEndPointConnection;
import uk.co.norralio.mobileapp.cola.shop.register.till.DownloadableAccountManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapDataListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

public class ShoppingBasketFragment extends RoboICSListFragment implements LoaderManager.LoaderCallbacks<Cursor>, MapDataListener {

    /**
     * Argument key under which newInstance stores the product ids; onCreate refuses to run without
     * it.
     */
    private static final String ARG_PRODUCT_LIST = "arg_product_list";
    /**
     * One decimal place for the size text, e.g. 2.5 for a 2,500,000 byte download.
     */
    private static final String SIZE_FORMAT = "%.1f";
    private ShoppingBasketAdapter mAdapter;
    private ShoppingBasketCallback mCallback;

    /**
     * Built in onActivityCreated, connected in onResume and disconnected in onPause; its connect
     * callback is what starts the loader.
     */
    private GoogleEndPointConnection mConnection;
    /**
     * The single dialog the fragment tracks, so onPause can dismiss it and onActivityCreated can
     * show it again; each new dialog replaces the previous reference.
     */
    private AlertDialog mDialog;
    /**
     * Product ids from the arguments; they fill both the IN placeholders and their bound values in
     * onCreateLoader.
     */
    private ArrayList<String> mIds;
    @Inject
    MapAccountManager mMapAccountManager;
    @Inject
    MapService mMapService;
    @Inject
    NetworkService mNetworkService;
    private PopupMenu mPopup;

    /**
     * Built with a null handler, so onChange may arrive off the main thread; it only calls
     * scheduleRefresh, which posts to the main looper before touching the adapter.
     */
    private final ContentObserver mDBObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            scheduleRefresh();
        }
    };

    /**
     * Rebinds every visible row, and each bind starts a fresh PurchasableStateTask for that row.
     * It is skipped when the fragment is not resumed, so a refresh that fires after onPause does
     * nothing.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            if (isResumed() && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Bound to the main looper, so mRefresh always runs on the UI thread whichever thread called
     * scheduleRefresh.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by purchaseMap and cleared in PurchaseTask.onPostExecute, so at most one purchase runs
     * at a time; later taps are ignored until it finishes.
     */
    private boolean mPurchasing = false;
    /**
     * True only between onServiceConnected and the next onPause; a row tap uses it to decide
     * between purchasing and showing the store connection toast.
     */
    private boolean mServiceReady = false;

    /**
     * The supported way to create the fragment, because onCreate throws unless the product id list
     * is in the arguments.
     */
    public static ShoppingBasketFragment newInstance(ArrayList<String> productIds) {
        ShoppingBasketFragment fragment = new ShoppingBasketFragment();
        Bundle b = new Bundle();
        b.putStringArrayList(ARG_PRODUCT_LIST, productIds);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; state
     * arrives through the arguments bundle instead.
     */
    public ShoppingBasketFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extract the products we need to display
        // Can only be supplied via the arg_product_list extra
        Bundle b = getArguments();
        if (b == null || !b.containsKey(ARG_PRODUCT_LIST)) {
            throw new IllegalArgumentException("No Products!");
        }
        // The adapter starts with no cursor; rows appear only when the loader delivers one in
        // onLoadFinished.
        mIds = b.getStringArrayList(ARG_PRODUCT_LIST);

        mAdapter = new ShoppingBasketAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shoppingbasket_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ShoppingBasketCallback; otherwise this cast throws a
        // ClassCastException when the fragment is attached.
        mCallback = (ShoppingBasketCallback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is started from the connect callback, so the list stays empty until the store
        // service is bound. Repeated connects after a resume reuse the loader because initLoader
        // keeps an existing one with id 0.
        mConnection = new GoogleEndPointConnection(getActivity()) {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                super.onServiceConnected(name, iBinder);
                getLoaderManager().initLoader(0, null, ShoppingBasketFragment.this);
                mServiceReady = true;
            }
        };
        // Shows mDialog again if one is still referenced, e.g. a dialog that onPause dismissed.
        displayRequiredDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is undone in onPause, so receipt and map-data callbacks arrive only
        // while the fragment is resumed.
        registerObservers();
        mConnection.connect(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterObservers();
        mConnection.disconnect();
        mServiceReady = false;
        dismissDialogs();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tag is the DataHolder set in newView; bindView keeps its mProductId in step with the
        // row's current product.
        DataHolder holder = (DataHolder) v.getTag();
        final String productId = holder.mProductId;

        // mOwned is filled in by PurchasableStateTask. Until that finishes for the row's product
        // it is false, so a tap on the row takes the purchase path.
        if (holder.mOwned) {
            // For an owned product, getState decides the action: DOWNLOADABLE asks to install,
            // DOWNLOADED opens the product through the host callback, and DOWNLOADING does
            // nothing.
            switch (getState(productId)) {
                case DOWNLOADABLE:
                    displayInstallConfirm(productId);
                    break;
                case DOWNLOADED:
                    mCallback.onViewSelected(productId);
                    break;
                default:
                    break;
            }
        } else {
            if (mServiceReady) {
                purchaseMap(holder.mProductId);
            } else {
                Toast.makeText(getActivity(), "Unable to connect to the App Store for purchasing",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                "_id",
                "productId",
                "displayName",
                "downloadSizeBytes"
        };
        // One placeholder per id, e.g. three ids give productId IN (?,?,?). makePlaceholders
        // throws on an empty list, so the fragment needs at least one product.
        String selection = "productId IN (" + makePlaceholders(mIds.size()) + ")";
        String[] arguments = selectionItems(mIds);

        return new CursorLoader(getActivity(), MapfinderContract.Products.CONTENT_URI, projection, selection, arguments, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * MapDataListener callback from MapService, registered in registerObservers; it only debounces
     * a refresh.
     */
    @Override
    public void onDataChange() {
        scheduleRefresh();
    }

    /**
     * PurchasableStateTask maps ownership and DownloadState onto these values, and setItemState
     * turns each one into widget visibility.
     */
    private enum ItemState {
        /**
         * Item not yet purchased so needs to be bought
         */
        PURCHASABLE,
        /**
         * Item has been bought and now can be installed
         */
        INSTALLABLE,
        /**
         * Item is in the process of installing
         */
        INSTALLING,
        /**
         * Item has been successfully installed
         */
        INSTALLED,
        /**
         * Not yet known if this item can be purchased or not
         */
        UNKNOWN
    }

    private void dismissDialogs() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Confirming runs installMap with the product id the dialog was built for. The dialog is shown
     * only while the fragment has an activity, but it is stored in mDialog either way.
     */
    private void displayInstallConfirm(final String productId) {
        String message = getString(R.string.maps_install_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        installMap(productId);
                    }
                });
        builder.setNegativeButton(
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        mDialog = builder.create();
        if (getActivity() != null) {
            mDialog.show();
        }
    }

    /**
     * The OK button clears mDialog, so a later onActivityCreated will not show this error again.
     */
    private void displayError(String message) {
        mDialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mDialog = null;
                            }
                        }
                )
                .create();

        if (getActivity() != null) {
            mDialog.show();
        }
    }

    private void displayInstallError() {
        displayError(getString(R.string.maps_install_error));
    }

    private void displayRequiredDialogs() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    /**
     * Both buttons clear mDialog. Only OK starts uninstallMap.
     */
    private void displayUninstallConfirm(final String productId) {
        final String message = getString(R.string.maps_uninstall_message);
        mDialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                uninstallMap(productId);
                                mDialog = null;
                            }
                        }
                )
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mDialog = null;
                            }
                        }
                )
                .create();

        if (getActivity() != null) {
            mDialog.show();
        }
    }

    private String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    private long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * Checks downloaded before downloading; a product that is neither counts as DOWNLOADABLE.
     */
    private DownloadableAccountManager.DownloadState getState(String productId) {
        if (mMapAccountManager.isDownloaded(productId)) {
            return DownloadableAccountManager.DownloadState.DOWNLOADED;
        } else if (mMapAccountManager.isDownloading(productId)) {
            return DownloadableAccountManager.DownloadState.DOWNLOADING;
        } else {
            return DownloadableAccountManager.DownloadState.DOWNLOADABLE;
        }
    }

    /**
     * The refresh lets rows pick up the new download state a second later, for example switching
     * to the progress bar while the manager reports it as downloading.
     */
    private void installMap(String productId) {
        new InstallTask().execute(productId);
        scheduleRefresh();
    }

    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new IllegalStateException("No placeholders");
        } else {
            // The capacity is exactly the output length, e.g. len 3 gives 5 characters for
            // "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    private void purchaseMap(final String productId) {
        if (mPurchasing) {
            return;
        }
        mPurchasing = true;
        // Runs on the thread pool, so it does not wait behind the per-row state lookups.
        new PurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productId);
        scheduleRefresh();
    }

    /**
     * The host activity implements this; onListItemClick calls it for an owned, downloaded
     * product.
     */
    public interface ShoppingBasketCallback {
        public void onViewSelected(String id);
    }

    /**
     * Per-row view cache stored as the row view's tag. mOwned, mPrice and mState are written only
     * by PurchasableStateTask, after it has checked that the row still shows that product.
     */
    private class DataHolder {
        String mProductId;
        TextView mDescription;
        TextView mType;
        TextView mSize;
        ProgressBar mProgress;
        ImageButton mAction;
        TextView mPurchase;
        TextView mInstall;
        boolean mOwned;
        String mPrice;
        DownloadableAccountManager.DownloadState mState;
    }

    private class InstallTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            final String productId = params[0];
            // The Boolean from downloadProduct drives onPostExecute, where false shows the install
            // error dialog.
            return mMapAccountManager.downloadProduct(productId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                if (!result) {
                    displayInstallError();
                }
            }   // Otherwise, can't display
        }
    }

    private class PurchaseTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            final String productId = params[0];
            // Returns false only when there is no connectivity; when purchaseProduct is called,
            // the task reports true whatever the purchase does.
            if (mNetworkService.hasNetworkConnectivity()) {
                mMapAccountManager.purchaseProduct(productId);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                if (!result) {
                    Toast.makeText(getActivity(), getString(R.string.basket_cannot_purchase_error), Toast.LENGTH_LONG).show();
                }
            }       // Otherwise, can't display
            // Cleared even when the activity is gone, so a later fragment instance is not blocked
            // from purchasing.
            mPurchasing = false;
        }
    }

    /**
     * Works out one row's ownership, price and download state in the background, then applies them
     * to the row if it still shows the same product.
     */
    private class PurchasableStateTask extends AsyncTask<Void, Void, Void> {
        final String sku;
        final View view;
        boolean owned;
        String price;
        DownloadableAccountManager.DownloadState state;

        public PurchasableStateTask(String sku, View view) {
            this.sku = sku;
            this.view = view;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Kept in the task until onPostExecute, since the row's holder may meanwhile show
            // another product.
            owned = mMapAccountManager.isProductOwned(sku);
            price = mMapAccountManager.getPrice(sku);
            state = getState(sku);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Rows are recycled, so the holder may now show another product. Comparing sku with
            // holder.mProductId drops stale results, e.g. a lookup for product A arriving after
            // the row was rebound to product B.
            DataHolder holder = (DataHolder) view.getTag();
            String current = holder.mProductId;
            if (getActivity() != null && sku.equals(current)) {
                holder.mOwned = owned;
                holder.mPrice = price;
                holder.mState = state;
                if (holder.mOwned) {
                    // An owned product maps DOWNLOADABLE to INSTALLABLE, DOWNLOADING to INSTALLING
                    // and DOWNLOADED to INSTALLED; not owned is always PURCHASABLE.
                    switch (holder.mState) {
                        case DOWNLOADABLE:
                            setItemState(holder, ItemState.INSTALLABLE);
                            break;
                        case DOWNLOADING:
                            setItemState(holder, ItemState.INSTALLING);
                            break;
                        case DOWNLOADED:
                            setItemState(holder, ItemState.INSTALLED);
                            break;
                        default:
                            break;
                    }
                } else {
                    setItemState(holder, ItemState.PURCHASABLE);
                }
            }
        }
    }

    private class ShoppingBasketAdapter extends ResourceCursorAdapter {

        /**
         * Decimal unit step: 1000 bytes per KB and 1000 KB per MB, not 1024.
         */
        private static final int BYTE_SIZE = 1000;
        /**
         * Product ids containing this text get the explorer title and colour in bindView; all
         * others get the landranger ones.
         */
        private static final String TYPE_FILTER = "25K";

        private final LayoutInflater mLayoutInflater;

        public ShoppingBasketAdapter() {
            // Starts with no cursor and flags 0, so the adapter does not observe the cursor
            // itself; new data arrives only through swapCursor from the loader.
            super(getActivity(), R.layout.shoppingbasket_item, null, 0);
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final String productId = getString(cursor, "productId");
            View view = mLayoutInflater.inflate(R.layout.shoppingbasket_item, parent, false);
            // The holder is created once per inflated view and found again through the tag in
            // bindView and onListItemClick.
            DataHolder holder = new DataHolder();
            holder.mProductId = productId;
            holder.mDescription = (TextView) view.findViewById(R.id.product_description);
            holder.mType = (TextView) view.findViewById(R.id.product_type);
            holder.mSize = (TextView) view.findViewById(R.id.product_size);
            holder.mProgress = (ProgressBar) view.findViewById(R.id.basket_progress);
            holder.mPurchase = (TextView) view.findViewById(R.id.basket_buy);
            holder.mAction = (ImageButton) view.findViewById(R.id.basket_action);
            holder.mInstall = (TextView) view.findViewById(R.id.basket_install);
            view.setTag(holder);

            // A fresh row hides every action widget until its state lookup has finished.
            setItemState(holder, ItemState.UNKNOWN);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String productId = getString(cursor, "productId");
            final String description = getString(cursor, "displayName");
            final long size = getLong(cursor, "downloadSizeBytes");

            DataHolder holder = (DataHolder) view.getTag();
            // A row recycled for another product drops the old product's ownership until its own
            // lookup finishes.
            holder.mOwned = holder.mOwned && productId.equals(holder.mProductId);
            // Recycled views must track the product they now show
            holder.mProductId = productId;
            holder.mDescription.setText(description);
            holder.mSize.setText(getSizeFormattedAsString(size));
            if (productId.contains(TYPE_FILTER)) {
                holder.mType.setText(getString(R.string.product_title_explorer));
                holder.mType.setTextColor(getResources().getColor(R.color.shopping_basket_explorer));
            } else {
                holder.mType.setText(getString(R.string.product_title_landranger));
                holder.mType.setTextColor(getResources().getColor(R.color.shopping_basket_landranger));
            }

            ImageButton action = holder.mAction;
            if (action != null) {
                // The listener reads holder.mProductId when clicked, not the productId bound here,
                // so a recycled row acts on the product it currently shows. Only a downloaded
                // product opens the delete menu.
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadableAccountManager.DownloadState state = getState(holder.mProductId);
                        switch (state) {
                            case DOWNLOADED:
                                showPopUp(action, holder.mProductId);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            // Hides the widgets left over from the row's previous binding, then starts a new
            // lookup; the lookup runs on every bind, including each refresh.
            setItemState(holder, ItemState.UNKNOWN);
            new PurchasableStateTask(productId, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * The exponent is the integer part of log base 1000 of the size. For 512,000 bytes it is
         * 1, giving 512.0 in the KB string; for 2,500,000 bytes it is 2, giving 2.5 in the MB
         * string.
         */
        private String getSizeFormattedAsString(long size) {
            // Return a nicer looking product size depending on its size in bytes
            if (size < (BYTE_SIZE * BYTE_SIZE)) {
                // Size less than a MB lets show this in KB
                double ln = Math.log(size) / Math.log(BYTE_SIZE);
                String val = String.format(SIZE_FORMAT, size / Math.pow(BYTE_SIZE, (int) ln));
                return getActivity().getString(R.string.product_size_kb, val);
            } else {
                // Size is over a MB so display in MB
                double ln = Math.log(size) / Math.log(BYTE_SIZE);
                String val = String.format(SIZE_FORMAT, size / Math.pow(BYTE_SIZE, (int) ln));
                return getActivity().getString(R.string.product_size, val);
            }
        }

        /**
         * Kept in mPopup; its single delete item leads to the uninstall confirmation for this
         * product.
         */
        private void showPopUp(ImageButton v, String productId) {
            mPopup = new PopupMenu(getActivity(), v);
            mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.product_delete) {
                        displayUninstallConfirm(productId);
                        return true;
                    }
                    return false;
                }
            });
            mPopup.getMenuInflater().inflate(R.menu.product_delete, mPopup.getMenu());
            mPopup.show();
        }
    }

    /**
     * Each state makes at most one of the four widgets visible, and UNKNOWN hides them all.
     * INVISIBLE rather than GONE keeps the row layout the same size in every state.
     */
    private void setItemState(DataHolder holder, ItemState state) {
        if (holder == null) {
            throw new IllegalArgumentException("No holder");
        }

        switch (state) {
            case PURCHASABLE:
                holder.mPurchase.setVisibility(View.VISIBLE);
                final String price = holder.mPrice;
                // Shows the store price when the lookup found one; a null or empty price falls
                // back to the plain buy label.
                holder.mPurchase.setText((price == null || price.isEmpty()) ? getString(R.string.basket_buy) : price);
                holder.mInstall.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mAction.setVisibility(View.INVISIBLE);
                break;
            case INSTALLABLE:
                holder.mPurchase.setVisibility(View.INVISIBLE);
                holder.mInstall.setVisibility(View.VISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mAction.setVisibility(View.INVISIBLE);
                break;
            case INSTALLING:
                holder.mPurchase.setVisibility(View.INVISIBLE);
                holder.mInstall.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.VISIBLE);
                holder.mAction.setVisibility(View.INVISIBLE);
                break;
            case INSTALLED:
                holder.mPurchase.setVisibility(View.INVISIBLE);
                holder.mInstall.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mAction.setVisibility(View.VISIBLE);
                break;
            case UNKNOWN:
                holder.mPurchase.setVisibility(View.INVISIBLE);
                holder.mInstall.setVisibility(View.INVISIBLE);
                holder.mProgress.setVisibility(View.INVISIBLE);
                holder.mAction.setVisibility(View.INVISIBLE);
                break;
            default:
                throw new IllegalStateException("Unknown Item State");
        }
    }

    /**
     * Copies the ids in list order, so each value lines up with its placeholder in the IN clause.
     */
    private String[] selectionItems(List<String> ids) {
        String[] items = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            items[i] = ids.get(i);
        }
        return items;
    }

    /**
     * Removal runs on the thread pool with no completion step; the row picks up the change on the
     * scheduled refresh or a receipt change.
     */
    private void uninstallMap(final String productId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mMapAccountManager.removeProduct(productId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scheduleRefresh();
    }

    /**
     * Debounces refreshes: each call cancels any pending run and posts a new one 1000 ms later, so
     * a burst of calls gives one rebind a second after the last call.
     */
    public void scheduleRefresh() {
        mHandler.removeCallbacks(mRefresh);
        mHandler.postDelayed(mRefresh, 1000);
    }

    private void registerObservers() {
        mMapService.addDataListener(this);
        // Observes only the receipts URI, without descendants, so purchase records trigger
        // refreshes but product table changes do not.
        getActivity().getContentResolver().registerContentObserver(
                MapfinderContract.Receipts.CONTENT_URI,
                false,
                mDBObserver);
    }

    /**
     * Must run with the activity still attached, which holds in onPause, because it uses
     * getActivity to reach the content resolver.
     */
    private void unregisterObservers() {
        mMapService.removeDataListener(this);
        getActivity().getContentResolver().unregisterContentObserver(mDBObserver);
    }
}
