/*
 * Copies a route's image to the app's Images content URI for a trail, keyed by the last path
 * segment of the trail URI. It also clears a local images folder. Before KitKat, addImage reads
 * the source straight through the ContentResolver. From KitKat on, it looks up the file path in
 * MediaStore and reads that file. After each copy attempt, the ImageLoader disk and memory caches
 * are wiped. imageExists and clearAllImages work on the images folder under external app files,
 * which is resolved on first use and cached in mImageDirectory.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.databasemigration;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * Service for copying images from one location to another during Database Migration
 */
public class MigrationImageServiceImpl implements MigrationImageService {

    private final Context mContext;
    private static final String CLASS_TAG = MigrationImageServiceImpl.class.getSimpleName();
    private static final int BUFFER_SIZE = 1024;
    /**
     * Set on the first getImageDirectory call and reused afterwards.
     */
    private File mImageDirectory;

    @Inject
    public MigrationImageServiceImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean imageExists(Uri trailUri) {
        // The file name is the trail id, so a trail URI ending in /7 checks images/7.
        File f = new File(getImageDirectory(), trailUri.getLastPathSegment());
        return f.exists();
    }

    /**
     * Copies the whole stream until end-of-stream (-1), then closes both streams, also on failure.
     */
    private void pipe(InputStream is, OutputStream os) throws IOException {
        int n;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = is; OutputStream out = os) {
            // read returns -1 at end of stream. Smaller chunks before that are written with their
            // actual length.
            while ((n = in.read(buffer)) > -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private Uri getImage(Uri trailUri) {
        // Builds the trail's destination by appending the trail id to the Images content URI.
        return Uri.withAppendedPath(MapfinderContract.Images.CONTENT_URI, trailUri.getLastPathSegment());
    }

    private File getImageDirectory() {
        if (mImageDirectory == null) {
            File sdcard = mContext.getExternalFilesDir(null);
            // Throws when external storage is unavailable. mImageDirectory then stays null, so the
            // next call checks again.
            if (sdcard == null) {
                throw new IllegalStateException("External Storage not accessible");
            }
            mImageDirectory = new File(sdcard.getPath() +
                    File.separator +
                    "images" +
                    File.separator);
        }
        return mImageDirectory;
    }

    @Override
    public void addImage(Uri trailUri, Uri imageUri) {

        // When the source already is this trail's image URI, nothing is copied and the caches are
        // left as they are.
        if (getImage(trailUri).equals(imageUri)) {
            Log.i(CLASS_TAG, "source and destination are the same location - copy is unnecessary");
            return;
        }

        try {

            ContentResolver contentResolver = mContext.getContentResolver();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                InputStream istream = contentResolver.openInputStream(imageUri);
                Uri newImage = Uri.withAppendedPath(MapfinderContract.Images.CONTENT_URI, trailUri.getLastPathSegment());
                OutputStream ostream = contentResolver.openOutputStream(newImage);
                pipe(istream, ostream);
                contentResolver.notifyChange(newImage, null);
            } else {
                // The id follows the colon of a "type:id" segment, such as "image:42", which gives
                // id 42; a segment without a colon, such as "42", is the id itself.
                String id = imageUri.getLastPathSegment().substring(imageUri.getLastPathSegment().indexOf(':') + 1);
                final String[] column = {MediaStore.Images.Media.DATA};
                final String sel = MediaStore.Images.Media._ID + "=?";

                // Looks up the file path stored for the id. The internal or external image store
                // is chosen by whether external storage is mounted.
                Cursor cursor = contentResolver.query(getMediaStoreUri(), column, sel, new String[]{id}, null);
                String filePath = null;
                // If no row matches, filePath stays null and nothing is copied, but the caches are
                // still wiped below.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex(column[0]));
                }
                cursor.close();
                DebugLogger.debug(CLASS_TAG, "sourceImagePath = " + filePath);
                if (filePath != null) {
                    FileInputStream fis = new FileInputStream(new File(filePath));
                    Uri newImage = Uri.withAppendedPath(MapfinderContract.Images.CONTENT_URI, trailUri.getLastPathSegment());
                    OutputStream ostream = contentResolver.openOutputStream(newImage);
                    pipe(fis, ostream);
                    contentResolver.notifyChange(newImage, null);
                }
            }

        } catch (IOException e) {
            // IOExceptions are logged rather than thrown, so the caller carries on with its next
            // route.
            Log.e(CLASS_TAG, "problem copying image", e);
        }
        // Runs after every copy attempt, whether it succeeded or failed, so cached images are
        // dropped.
        wipeImageCache();
    }

    @Override
    public void clearAllImages() {
        File targetDir = getImageDirectory();
        // getImageDirectory throws rather than returning null. A folder that does not exist yet
        // means there is nothing to clear.
        if (targetDir == null || !targetDir.exists() || !targetDir.isDirectory()) {
            return;
        }
        File[] files = targetDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Only direct entries are removed. File.delete leaves a non-empty subfolder in
                // place.
                files[i].delete();
            }
        }
    }

    private Uri getMediaStoreUri() {
        // Any state other than mounted, including mounted read-only, selects the internal image
        // store.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    private void wipeImageCache() {
        // Both caches are cleared, so images are loaded again from their sources on next display.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

}
