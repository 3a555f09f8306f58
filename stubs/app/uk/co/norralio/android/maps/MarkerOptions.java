// Stand-in for the map SDK's MarkerOptions (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * Builder for a marker: its grid point, icon, anchor (fractions of the icon's width and height
 * from its top left corner) and title.
 */
public class MarkerOptions {
    GridPoint mGridPoint;
    BitmapDescriptor mIcon;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;
    String mTitle;

    public MarkerOptions gridPoint(GridPoint gridPoint) {
        mGridPoint = gridPoint;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
