/*
 * Reads the unit setting from the default shared preferences under a key taken from string
 * resources, and seeds IMPERIAL at construction when the key is absent.
 */
package uk.co.norralio.mobileapp.cola.shop.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Implementation of the UnitPreferenceProvider contract. Only responsible for knowing where in
 * the app's shared preferences the unit preference is stored.
 *
 */
public class UnitPreferenceProviderImpl implements UnitPreferenceProvider {

    private final Context mContext;
    private final String mPrefKey;

    @Inject
    public UnitPreferenceProviderImpl(Context context) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefKey = mContext.getString(R.string.settings_units_key);
        // The seed is committed synchronously, so the METRIC fallback in getUnitPreference applies
        // only if the key is later removed.
        if (!prefs.contains(mPrefKey)) {
            prefs.edit().putString(mPrefKey, Unit.IMPERIAL.toString()).commit();
        }
    }

    @Override
    public Unit getUnitPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // valueOf needs the stored string to match a constant name exactly, such as "METRIC"; any
        // other value throws IllegalArgumentException.
        return Unit.valueOf(prefs.getString(mPrefKey, Unit.METRIC.toString()));
    }


}
