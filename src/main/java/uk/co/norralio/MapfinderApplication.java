/*
 * Sets up the application process. In developer builds it turns on a main-thread StrictMode policy
 * for disk and network access. It then starts a background thread that builds image display
 * options and a cache configuration and initialises the shared image loader. onCreate returns
 * without waiting, so the loader field is null until that thread assigns it, and stays null if an
 * exception is thrown first.
 */
package uk.co.norralio;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import uk.co.norralio.mapfinder.R;
import uk.co.norralio.mobileapp.cola.BuildService;

public class MapfinderApplication extends Application {
    /**
     * Written by the background thread; volatile makes that write visible to other threads reading
     * it.
     */
    private volatile ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        // Dev mode detection.
        if (BuildService.isDeveloperVersion()) {
            // Debug build strict mode, drawing visual warnings if app is doing disk or network access on main thread.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .penaltyFlashScreen()
                    .penaltyDialog()
                    .build());

            // Runs on the main thread during onCreate, signalling that the StrictMode penalties
            // are active.
            Toast.makeText(this, "STRICT MODE", Toast.LENGTH_LONG).show();
        }

        // Create the image loader on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught so the worker thread ends with a log entry instead of
                // taking down the process.
                try {
                    // Images are cached both on disk and in memory and scaled to the exact target
                    // size; these options become the configuration's defaults below.
                    DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .displayer(new BitmapDisplayer() {
                                @Override
                                public void display(Bitmap bitmap, ImageAware imageAware,
                                                    LoadedFrom loadedFrom) {
                                    imageAware.setImageBitmap(bitmap);
                                    if (imageAware != null && imageAware.getWrappedView() != null) {
                                        Animation anim = AnimationUtils.loadAnimation(MapfinderApplication.this, R.anim.fade_in);
                                        imageAware.getWrappedView().startAnimation(anim);
                                    }
                                }
                            })
                            .displayer(new FadeInBitmapDisplayer(1000))
                            .build();

                    // The unlimited disk cache below stores its files in the cache directory
                    // StorageUtils resolves for this app.
                    File cacheDir = StorageUtils.getCacheDirectory(MapfinderApplication.this);

                    // Memory-cached bitmaps are capped at 300 by 300 pixels and the memory cache
                    // at 20 percent of the app's available memory.
                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MapfinderApplication.this)
                            .diskCache(new UnlimitedDiscCache(cacheDir))
                            .memoryCacheExtraOptions(300, 300) // width, height
                            .diskCacheFileCount(100)
                            .memoryCacheSizePercentage(20)
                            .defaultDisplayImageOptions(imageOptions)
                            .writeDebugLogs()
                            .build();

                    // ImageLoader.getInstance() returns the library's process-wide instance, which
                    // init then configures.
                    mImageLoader = ImageLoader.getInstance();
                    mImageLoader.init(config);

                } catch (Exception e) {
                    // Logged under the class's simple name.
                    Log.e(MapfinderApplication.class.getSimpleName(), "Problem creating image loader", e);
                }
            }
        }).start();
    }
}
