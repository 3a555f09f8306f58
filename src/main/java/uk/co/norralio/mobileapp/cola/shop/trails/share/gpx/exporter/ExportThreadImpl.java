package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Writes a trail to GPX and opens a share chooser for the file.
 */
public class ExportThreadImpl extends Thread implements ExportThread {

    private Context mContext;

    private static final String SHARE_WITH = "Share with:";
    private Uri mTrail;

    @Inject
    public ExportThreadImpl(Context context) {
        mContext = context;
    }


    /**
     * Creates file and calls method to share it.
     */
    @Override
    public void run() {
        super.run();
        File gpxFile;
        try {
            gpxFile = new GpxExportImpl(mContext).exportGpxForTrail(mTrail);
            sendGpxIntent(gpxFile);
        } catch (IOException e) {
            // On failure nothing is shared and the caller is not told.
            e.printStackTrace();

        }
    }

    @Override
    public void initExport(Uri trailUri) {
        mTrail = trailUri;
        // The export runs on a thread of its own, so the caller's UI thread is not held up. A new
        // Thread is started each time, because one Thread can be started only once and the same
        // instance serves every share of a screen.
        new Thread(this).start();
    }

    /**
     * Calls the Android intent to open a dialog of other apps to share the trail
     *
     * @param gpxFile the files to send to another app
     */
    private void sendGpxIntent(File gpxFile) {

        Uri uri = Uri.fromFile(gpxFile);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // NEW_TASK is needed because the context may not be an activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_trail_email_subject));
        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        sendIntent.setType("application/gpx+xml");
        mContext.startActivity(Intent.createChooser(sendIntent, SHARE_WITH));
    }
}
