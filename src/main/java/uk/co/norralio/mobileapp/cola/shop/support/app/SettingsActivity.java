/*
 * Builds the settings screen by inflating its layout into the actionbar activity's content area,
 * then fills a text view with the package's version name, version code and build flavor.
 */
package uk.co.norralio.mobileapp.cola.shop.support.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.norralio.mobileapp.cola.BuildService;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.ActionbarActivity;

public class SettingsActivity extends ActionbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setDrawNavigation();
        // add our fragment to the actionbar activity
        RelativeLayout layout =
                (RelativeLayout) getLayoutInflater().inflate(R.layout.settings_activity, null);

        // The layout is inflated without a parent and added here, and this must happen before the
        // build info view inside it can be found by findViewById.
        ViewGroup group = (ViewGroup) findViewById(R.id.actionbar_activity_content);
        group.addView(layout);
        // add build info
        TextView buildInfo = (TextView) findViewById(R.id.settings_build_info);
        // These fallbacks are shown if the package lookup fails, which gives text reading "Version
        // ?" followed by "Version Code: -1".
        String versionName = "?";
        int versionCode = -1;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SettingsActivity.class.getSimpleName(), "Error with version name / code", e);
        }
        String flavor = BuildService.getFlavor();
        buildInfo.setText("Version "+ versionName +"\nVersion Code: "+ versionCode +" ("+ flavor +")");
    }

}
