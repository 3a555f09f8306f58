package uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer;

import android.location.Location;

import java.util.List;

/**
 * Searchable interface to the gazetteer.
 *
 */
public interface GazetteerManager {

	/**
	 * True only while the gazetteer database file can be found on external storage, so the answer
	 * can change between calls.
	 */
	public boolean hasData();

    /**
     * Returns null, not an empty list, when there is no data.
     */
    public List<GazetteerResult> query(String q);

    /**
     * @return the most significant place (if any), according to the following:
     * 1. within 1km bounding box
     * 2. numeric weighting to sort out neighbouring similar places
     * 3. return NULL if there's no unique place
     */
    public GazetteerResult mostSignificantPlace(Location location);

}
