package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.AlertDialog;
import android.content.Context;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Tells the user that buying maps is not offered in this app.
 */
public final class NoSupportInfoDialog {

    private NoSupportInfoDialog() {
    }

    /**
     * Shows the dialog; OK dismisses it.
     *
     * @return the dialog being shown
     */
    public static AlertDialog show(Context context) {
        // A null listener on OK only dismisses the dialog. Being cancelable, it can also be closed
        // with back.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.no_support_info_title)
                .setMessage(R.string.no_support_info_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
