// Stand-in for the map SDK's BitmapDescriptor (uk.co.norralio.android.maps), which is not
// available: a marker icon, either a bitmap or a drawable resource.
package uk.co.norralio.android.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * An immutable marker icon; one instance can be shared by many markers.
 */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /**
     * Width and height of the icon in pixels, or null when unknown.
     */
    int[] size(Resources resources) {
        if (mBitmap != null) {
            return new int[]{mBitmap.getWidth(), mBitmap.getHeight()};
        }
        Drawable drawable = resources.getDrawable(mResourceId);
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        return new int[]{drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
    }
}
