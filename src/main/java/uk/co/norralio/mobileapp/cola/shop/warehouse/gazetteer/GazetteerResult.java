package uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer;

import java.io.Serializable;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

/**
 * Represents an entry in the gazetteer.
 */
public class GazetteerResult implements Serializable {

    /**
     * Fixed so that serialized results stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -1477961267112066338L;

    private final String mName;

    private final BoundingBox mBoundingBox;

    private final int mEasting;

    private final int mNorthing;

    /**
     *
     * @param name name of the result
     * @param easting BNG easting of marker
     * @param northing BNG northing of marker
     * @param boundingBox the bbox
     */
    public GazetteerResult(String name, int easting, int northing, BoundingBox boundingBox) {
        mName = name;
        mEasting = easting;
        mNorthing = northing;
        // May be null, which means the result has no extent, such as a lat/lon point or a row
        // without a valid box.
        mBoundingBox = boundingBox;
    }

    public String getName() {
        return mName;
    }

    public int getEasting() {
        return mEasting;
    }

    public int getNorthing() {
        return mNorthing;
    }

    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }

}
