/*
 * Declares conversion of a trail Uri into a GPX File, which may throw IOException.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public interface GpxExport {
    File exportGpxForTrail(Uri trailUri) throws IOException;
}
