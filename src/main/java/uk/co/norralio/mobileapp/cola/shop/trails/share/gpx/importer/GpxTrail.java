/*
 * Holds one trail as read from a GPX file: its type, fixed at construction, an optional name, and
 * the list of its sessions, which GpxParser fills and GpxImport reads.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import java.util.ArrayList;
import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;

public class GpxTrail {

    private String mTrailName;

    private Double mAltitude;

    private long mTime;

    private List<Session> mSessions = new ArrayList<Session>();
    
    private final ActiveTrailProvider.TrailType mType;

    public GpxTrail(ActiveTrailProvider.TrailType type) {
        mType = type;
    }
    
    public ActiveTrailProvider.TrailType getType () {
        return mType;
    }

    public void setName(String name) {
        mTrailName = name;
    }

    public String getName() {
        return mTrailName;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }

    public void setAltitude(Double altitude) {
        mAltitude = altitude;
    }

    public Double getAltitude() {
        return mAltitude;
    }

    public void addSession(Session trackSession) {
        mSessions.add(trackSession);
    }

    /**
     * Uses List.remove, so only the first matching entry goes; GpxParser uses this to drop a
     * session whose start or end time can't be parsed.
     */
    public void removeSession(Session session) {
        mSessions.remove(session);
    }

    /**
     * The live list is returned, not a copy, so changes made through it change the trail.
     */
    public List<Session> getSessions() {
        return mSessions;
    }
}
