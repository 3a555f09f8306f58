/*
 * Shows the list screen and keeps a bound service connection while the activity is in the
 * foreground. A background refresh of purchased products through mMapAccountManager starts once
 * the activity is both resumed and connected. The refresh can start from the connection callback,
 * from onResume or from the sync menu item, and syncReceipts collapses these into at most one
 * SyncTask while the manager reports an update running. The title-bar spinner follows the
 * manager's isUpdatingPurchases flag.
 */
package uk.co.norralio.mobileapp.cola.shop.register.mymap;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.ActionbarActivity;
import uk.co.norralio.mobileapp.cola.shop.register.app.GoogleEndPointConnection;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class MyMapListActivity extends ActionbarActivity implements MyMapsListFragment.MyMapCallback {

    @Inject MapAccountManager mMapAccountManager;
    @Inject NetworkService mNetworkService;
    private GoogleEndPointConnection mConnection;
    /**
     * Set true only in the connection callback and cleared in onPause; together with mResumed it
     * decides whether onResume or onServiceConnected starts the sync.
     */
    private boolean mServiceConnected = false;
    private boolean mResumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the indeterminate spinner that SyncTask and refreshUpdateIndicator toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setDrawNavigation();
        // Inflated without a parent, then attached by hand into the content container that the
        // base activity's layout provides.
        final RelativeLayout content = (RelativeLayout) getLayoutInflater().inflate(R.layout.mymap_list, null, false);
        ViewGroup frameLayout = (ViewGroup) findViewById(R.id.actionbar_activity_content);
        frameLayout.addView(content);

        // The subclass records the connection after the base callback runs, and syncs only if
        // resumed, so a bind completing after onPause starts nothing.
        mConnection = new GoogleEndPointConnection(this) {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                super.onServiceConnected(className, iBinder);
                mServiceConnected = true;
                if(isActivityResumed()) {
                    syncReceipts();
                }
            }
        };

        // Reads the manager's flag so an update already in progress shows the spinner from the
        // start.
        refreshUpdateIndicator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Bound on every resume and paired with disconnect in onPause.
        mConnection.connect(this);

        // Covers the case where the service is already connected, so onServiceConnected will not
        // fire again.
        if(isServiceConnected()) {
            syncReceipts();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mConnection.disconnect();
        // Unbound now, so the next resume waits for onServiceConnected before syncing.
        mServiceConnected = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mymaps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(String productId) {
        Intent intent = new Intent(this, MyMapsDetailActivity.class);
        intent.putExtra(MyMapsDetailActivity.ARG_PRODUCT_ID, productId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch(id){
            case R.id.mymaps_sync:
                // Checks the connection's own readiness rather than mServiceConnected; when not
                // ready it only shows a toast. Returning true consumes the event either way.
                if(mConnection.isServiceReady()) {
                    syncReceipts();
                } else {
                    Toast.makeText(this, getString(R.string.mymaps_sync_unavailable), Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Shows the spinner, runs the blocking update off the main thread, then re-derives the spinner
     * from manager state.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mMapAccountManager.updatePurchasedProducts();
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // Does not simply hide the spinner; if the manager still reports an update running, it
            // stays visible.
            refreshUpdateIndicator();
        }
    }

    private boolean isActivityResumed() {
        return mResumed;
    }

    private boolean isServiceConnected() {
        return mServiceConnected;
    }

    private void syncReceipts() {
        // Skips starting a task while an update is reported in progress, so repeated triggers from
        // resume, connect and the menu do not stack.
        if(!mMapAccountManager.isUpdatingPurchases()) {
            (new SyncTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void refreshUpdateIndicator() {
        if(mMapAccountManager.isUpdatingPurchases()) {
            setProgressBarIndeterminateVisibility(true);
        } else {
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
