/*
 * Stores trail images through the Images content provider and keeps the shared ImageLoader disk
 * and memory caches in step with it. Images are keyed by the last path segment of a Uri. getImage
 * and addImage map that segment onto Images.CONTENT_URI, while imageExists looks for a file of
 * that name in the external images directory. removeImage clears the caches, and so does addImage
 * unless it skips the copy. An observer registered in the constructor also clears them whenever
 * anything under Images.CONTENT_URI changes, including the notifyChange that addImage sends.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service.images;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract.Images;

public class ImageServiceImpl implements ImageService {
    /**
     * Size of the copy buffer in pipe: 1024 bytes per read.
     */
    private static final int BUFFER_SIZE = 1024 * 1;
    private final Context mContext;
    private final File mImageDirectory;


    private ContentObserver mContentObserver;

    @Inject
    public ImageServiceImpl(Context context) {
        mContext = context;
        // imageExists resolves names against this directory; for example, a Uri ending in oak.jpg
        // maps to <external files>/images/oak.jpg.
        mImageDirectory = new File(mContext.getExternalFilesDir(null).getPath() + File.separator + "images" + File.separator);

        // The no-argument Handler binds to the constructing thread's Looper, so onChange is
        // delivered on that thread.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                wipeImageCache();
            }
        };
        // notifyForDescendants is true, so a change to any single image Uri below
        // Images.CONTENT_URI also triggers the cache wipe.
        mContext.getContentResolver().registerContentObserver(Images.CONTENT_URI, true, mContentObserver);
    }

    /**
     * Returns a URI that will return an image from a pre-defined local location.
     * The Uri is built even if the image does not exist.
     */
    @Override
    public Uri getImage(Uri trailImageUri) {

        return Uri.withAppendedPath(Images.CONTENT_URI, trailImageUri.getLastPathSegment());
    }

    @Override
    public boolean imageExists(Uri imageUri) {

        // Checks the file on disk directly rather than asking the provider, using the same
        // last-segment key as getImage.
        File imageFile = new File(mImageDirectory, imageUri.getLastPathSegment());
        return imageFile.exists();
    }

    private void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];

        int len;
        // read returns -1 only at end of stream. The streams are neither flushed nor closed here;
        // addImage closes them.
        while ((len = in.read(buf)) > -1) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Copies an image to the pre-defined location.
     */
    @Override
    public void addImage(Uri destImageUri, Uri sourceImageUri) {

        // If the source already is the resolved destination, reading and writing would hit the
        // same entry, so the method returns early and skips the cache wipe.
        if (getImage(destImageUri).equals(sourceImageUri)) {
            Log.i(ImageServiceImpl.class.getSimpleName(), "source and destination are the same location - copy is unnecessary");
            return;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();

            in = contentResolver.openInputStream(sourceImageUri);
            Uri dest = Uri.withAppendedPath(Images.CONTENT_URI, destImageUri.getLastPathSegment());
            if (dest != null) {
                out = contentResolver.openOutputStream(dest);
                pipe(in, out);
                // Fires this class's own observer as well as any other listeners on the image Uri.
                contentResolver.notifyChange(dest, null);
            }

        } catch (IOException e) {
            // Failures are only logged, so the caller gets no signal. The cache is still wiped
            // below.
            Log.e(ImageServiceImpl.class.getSimpleName(), "problem copying image", e);
        } finally {
            // closeQuietly ignores null and close errors, so a stream that never opened does not
            // stop the other from closing.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        wipeImageCache();
    }

    @Override
    public void removeImage(Uri imageUri) {

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri dest = getImage(imageUri);
        // Deletion is left to the provider, with no existence check beforehand.
        contentResolver.delete(dest, null, null);
        wipeImageCache();
    }

    /**
     * Clears both loader caches so that later loads of an image Uri fetch the current content, not
     * a stale copy.
     */
    private void wipeImageCache() {
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
    }
}
