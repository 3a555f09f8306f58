/*
 * Declares operations to resolve, check, copy in and delete trail images identified by Uri.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service.images;

import android.net.Uri;

public interface ImageService {
    public Uri getImage(Uri trailImageUri);
    public boolean imageExists(Uri imageUri);
    public void addImage(Uri destImageUri, Uri sourceImageUri);
    public void removeImage(Uri imageUri);
}
