package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.net.Uri;

/**
 * Service API for copying images from one location to another during Database Migration and
 * clearing down the base image directory so any cached images are cleared
 */
public interface MigrationImageService {

    /**
     * Returns true if a file named after the trail's last path segment is in the image directory.
     */
    public boolean imageExists(Uri trailUri);

    /**
     * Copies the image at imageUri to become the image for the trail.
     */
    public void addImage(Uri trailUri, Uri imageUri);

    /**
     * Deletes the files in the base image directory.
     */
    public void clearAllImages();

}
