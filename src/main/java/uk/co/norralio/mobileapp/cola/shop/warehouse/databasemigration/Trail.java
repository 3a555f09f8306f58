/*
 * Serializable trail record with an id fixed at construction and a set of mutable text fields
 * filled through setters. The id is never exposed as a number; getId turns it into a content URI
 * under MapfinderContract.Trails. Equality and hashing depend only on name and type, so two trails
 * with different ids but the same name and type are equal.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.net.Uri;

import java.io.Serializable;
import java.util.Objects;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;

public class Trail implements Serializable {
    /**
     * Trail Id is used to build the content provider uri of this trail.
     */
    private int mTrailId;
    private String mRouteName;
    private String mStartTime;
    private String mLength;
    private String mDuration;
    private String mRouteImage;
    private String mType;

    public Trail(int trailId) {
        mTrailId = trailId;
    }

    public Uri getId() {
        // Appends the id as a path segment, e.g. id 7 gives the Trails content URI followed by
        // "/7".
        return Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(mTrailId));
    }

    public String getName() {
        return mRouteName;
    }

    public void setName(String routeName) {
        mRouteName = routeName;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        mLength = length;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getRouteImage() {
        return mRouteImage;
    }

    public void setRouteImage(String routeImage) {
        mRouteImage = routeImage;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public boolean equals(Object otherObject) {
        // The identity check is the only way a trail with a null name or null type can equal
        // anything.
        if (otherObject == this) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (!(otherObject instanceof Trail)) {
            return false;
        }
        Trail that = (Trail) otherObject;

        // String equals is case-sensitive; a null on this side makes the trail unequal, while a
        // null on the other side simply fails the match.
        boolean areNamesEqual = this.getName() != null && this.getName().equals(that.getName());
        boolean areTypesEqual = this.getType() != null && this.getType().equals(that.getType());

        return areNamesEqual && areTypesEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal trails share a hash code.
        return Objects.hash(getName(), getType());
    }
}
