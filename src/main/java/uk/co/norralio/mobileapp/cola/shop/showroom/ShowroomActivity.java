package uk.co.norralio.mobileapp.cola.shop.showroom;

import android.app.AlertDialog;
import android.os.Bundle;

import uk.co.norralio.mobileapp.cola.shop.app.MapActivity;
import uk.co.norralio.mobileapp.cola.shop.app.NoSupportInfoDialog;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationCallback;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

public class ShowroomActivity extends MapActivity implements NavigationCallback {

    public static final String ARG_ZOOM_TO_PRODUCT = "zoom_to_product";
    public AlertDialog mInfoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onDestroy can dismiss it; the dialog is shown on every create, including recreation
        // after rotation.
        mInfoDialog = NoSupportInfoDialog.show(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed and cleared before super.onDestroy so its window goes with the activity and
        // the activity drops its reference to the dialog.
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected MapFragment getMapFragment() {
        // With the extra present the fragment is created through newInstance, so it carries the
        // product id argument; otherwise it has no arguments.
        if (getIntent().hasExtra(ARG_ZOOM_TO_PRODUCT)) {
            String productId = getIntent().getStringExtra(ARG_ZOOM_TO_PRODUCT);
            return ShowroomFragment.newInstance(productId);
        } else {
            return new ShowroomFragment();
        }
    }
}
