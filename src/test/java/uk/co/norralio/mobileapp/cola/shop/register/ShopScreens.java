package uk.co.norralio.mobileapp.cola.shop.register;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;

/** What the basket and My maps tests share: a tap on a product's row, and where a map is installed. */
final class ShopScreens {

    private ShopScreens() {
    }

    /** A tap on the row whose name holds the text. */
    static void click(Phone phone, ListView list, String text) {
        View row = row(list, text);
        // The child index is used as the adapter position. This holds only while the list shows
        // from its first row.
        list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
        phone.step();
    }

    /**
     * Returns the first drawn row whose description contains the text. A text shared by two rows,
     * such as "SX99", finds only the first of them.
     */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.product_description)).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static File mapFile(String code) {
        // For example, MOB25K_10SX99 is looked for at maps/MOB25K_10SX99.ostiles in the external
        // files folder.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "maps/" + code + ".ostiles");
    }
}
