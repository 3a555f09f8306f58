// Stand-in for the map SDK's map view (uk.co.norralio.android.maps), which is not available: a
// plain view that draws no tiles and hands taps and long presses to its map.
package uk.co.norralio.android.maps;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view of an {@link OSMap}.
 */
public class MapView extends View {
    private final GestureDetector mGestures;
    private final OSMap mMap;

    MapView(Context context, final OSMap map) {
        super(context);
        mMap = map;
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(e.getX(), e.getY());
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.reportCamera();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }
}
