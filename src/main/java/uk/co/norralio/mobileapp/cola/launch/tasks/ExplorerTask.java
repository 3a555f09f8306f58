/*
 * Optional map task for one fixed map SKU. It is skipped when a preference flag records an earlier
 * successful install or the map service already reports the map installed. On success the flag is
 * written before the base class reports completion.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

class ExplorerTask extends AbstractMapTask {

    private final SharedPreferences mSharedPreferences;
    final String mPreference;

    @Inject
    public ExplorerTask(Context context, TasksManagerInternal taskManager,
                        MapService mapService) {
        super(taskManager, mapService);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mPreference = context.getString(R.string.explorer_task_key);
    }

    @Override
    public Milestone calculateMilestone() {
        // Only the presence of the key is checked, not its stored value.
        return mSharedPreferences.contains(mPreference) || mMapService.isMapInstalled(getSku())
                ? Milestone.NEVER : Milestone.OPTIONAL;
    }

    @Override
    void onSuccess() {
        // commit writes synchronously, so the flag is stored before completion is reported.
        mSharedPreferences.edit().putBoolean(mPreference, true).commit();
        super.onSuccess();
    }

    @Override
    String getSku() {
        return "uk.co.norralio.cola.v1.MOB25K_10SX99";
    }
}
