/*
 * A list preference whose summary can show the chosen entry, and which refreshes its display
 * whenever a value is set.
 */
package uk.co.norralio.mobileapp.cola.shop.support.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class UpdatingListPreference extends ListPreference {

    public UpdatingListPreference(Context context) {
        super(context);
    }
    
    public UpdatingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        String summary = super.getSummary().toString();
        CharSequence newString;
        // A summary of "Units: %s" with the entry "Metric" becomes "Units: Metric"; a summary
        // without %s passes through unchanged.
        if (summary.contains("%s")) {
            newString = String.format(summary,  getEntry());
        }
        else {
            newString = summary;
        }
        return newString; 
    }
    
    @Override
    public void setValue(String s) {
        super.setValue(s);
        // notifyChanged makes the shown summary refresh after the value changes.
        notifyChanged();
    }

}
