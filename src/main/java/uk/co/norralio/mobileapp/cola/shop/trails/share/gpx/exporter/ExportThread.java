/*
 * Starts an asynchronous export of the trail at a given Uri.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter;

import android.net.Uri;

public interface ExportThread {

    void initExport(Uri trailUri);

}
