/*
 * Immutable serializable value that pairs a session id with a trail id and a start and end time
 * held as longs. Two sessions are equal only when all four values match; null and non-Session
 * objects are rejected before any field is compared.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import java.io.Serializable;

public class Session implements Serializable {
    private final int mSessionId;
    private final int mTrailId;
    private final long mStartTime;
    private final long mEndTime;

    public Session(int sessionId, int trailId, long startTime, long endTime) {
        mSessionId = sessionId;
        mTrailId = trailId;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public int getTrailId() {
        return mTrailId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }
        if (!(otherObject instanceof Session)) {
            return false;
        }
        Session that = (Session) otherObject;

        // These are primitive comparisons, so no null handling is needed, and because the type
        // test uses instanceof, a subclass instance can equal a plain Session.
        boolean areSessionIdEqual = this.getSessionId() == that.getSessionId();
        boolean areTrailIdEqual = this.getTrailId() == that.getTrailId();
        boolean areStartTimeEqual = this.getStartTime() == that.getStartTime();
        boolean areEndTimeEqual = this.getEndTime() == that.getEndTime();

        return areSessionIdEqual && areTrailIdEqual && areStartTimeEqual && areEndTimeEqual;
    }
}
