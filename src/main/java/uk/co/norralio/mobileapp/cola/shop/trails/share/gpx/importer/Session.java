/*
 * Holds the GPS points of one session in insertion order, with optional start and end times as
 * boxed Longs that stay null until set.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import java.util.ArrayList;
import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

public class Session {
    private List<GpsPoint> mPoints;
    private Long mStartTime;
    private Long mEndTime;

    Session() {
        mPoints = new ArrayList<GpsPoint>();
    }

    void addPoint(GpsPoint position) {
        this.mPoints.add(position);
    }

    /**
     * Returns the live list, so callers that add or remove points change this session.
     */
    List<GpsPoint> getPoints() {
        return mPoints;
    }

    void setStartTime(Long start) {
        this.mStartTime = start;
    }

    void setEndTime(Long end) {
        this.mEndTime = end;
    }

    Long getStartTime() {
        return this.mStartTime;
    }

    Long getEndTime() {
        return this.mEndTime;
    }
}
