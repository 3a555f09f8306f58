package uk.co.norralio.mobileapp.cola.shop.support;

/**
 * Contract to provide the user's unit preference (used for distance measurements etc).
 *
 */
public interface UnitPreferenceProvider {

    /**
     * Enum names double as stored preference strings, read back via valueOf, so renaming a
     * constant breaks values already saved.
     */
    enum Unit {
        IMPERIAL,
        METRIC
    }

    public Unit getUnitPreference();


}
