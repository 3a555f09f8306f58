package uk.co.norralio.mobileapp.cola.shop.trails;

import android.net.Uri;

/**
 * Reports whether a trail is active, its planned or recorded type, its URI and its session URI,
 * and lets listeners hear of state changes.
 */
public interface ActiveTrailProvider {

    public interface ActiveTrailChangeListener {
        void onStateChange();
    }
    enum TrailType {
        PLANNED, RECORDED
    }

    boolean isActive();
    TrailType getType();
    Uri getUri();
    Uri getSession();
    void addListener(ActiveTrailChangeListener listener);
    void removeListener(ActiveTrailChangeListener listener);
}
