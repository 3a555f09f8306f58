/*
 * Imports GPX data on the IntentService worker thread and reports the outcome through an optional
 * ResultReceiver extra as IMPORT_COMPLETE or IMPORT_FAILED. A Uri whose path is a directory has
 * all its .gpx files passed to GpxImport in one call. Any other Uri is read through the
 * ContentResolver into a string, written to a temporary .gpx file and imported from there.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

import roboguice.service.RoboIntentService;

import uk.co.norralio.mobileapp.cola.MapfinderException;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.GpxImport;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

public class GpxImportIntentService extends RoboIntentService {
    public static final String CLASS_TAG = GpxImportIntentService.class.getSimpleName();

    public static final String RESULT_RECEIVER = "result_receiver";
    public static final int IMPORT_COMPLETE = 1;
    public static final int IMPORT_FAILED = 2;

    public static final String GPX_EXTENSION = ".gpx";

    @Inject
    GpxImport mGpxImport;

    private ResultReceiver mResultReceiver;
    private List<Uri> mImportUris;

    public GpxImportIntentService() {
        super(GpxImportIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The receiver extra may be absent; every send below checks it for null.
        Uri uri = intent.getData();
        mResultReceiver = intent.getParcelableExtra(RESULT_RECEIVER);
        String path = uri.getPath();
        File file = new File(path);
        // isDirectory is false for a path that does not exist, so content Uris whose path is not a
        // real directory take the single-file route.
        if (file.isDirectory()) {
            importDirectoryOfGpxFiles(file);
        } else {
            importSingleGpxFile(uri);
        }
    }

    /**
     * Returns true when processGpxFiles gives back a non-null, non-empty list; the temporary file
     * is removed once GpxImport has processed it.
     */
    private boolean importGpxFile(String gpxFileContent) throws IOException, MapfinderException {
        File gpxTempFile = File.createTempFile("gpxFile", GPX_EXTENSION);

        BufferedWriter writer = new BufferedWriter(new FileWriter(gpxTempFile));
        writer.write(gpxFileContent);
        writer.close();

        File[] fileToImport = { gpxTempFile };
        List<Uri> importResults = mGpxImport.processGpxFiles(fileToImport);
        gpxTempFile.delete();

        return (importResults != null && !importResults.isEmpty());
    }

    private void importDirectoryOfGpxFiles(File importDirectory) {
        FilenameFilter filter = new GenericExtFilter(GPX_EXTENSION);
        File[] files = importDirectory.listFiles(filter);

        // No result is sent when the directory cannot be listed or holds no .gpx files.
        if (files != null && files.length > 0) {
            mImportUris = mGpxImport.processGpxFiles(files);

            // A partial import counts as failure: three files and a list of two Uris send
            // IMPORT_FAILED.
            boolean importFailed = mImportUris.size() != files.length;
            int resultCode = importFailed ? IMPORT_FAILED : IMPORT_COMPLETE;
            if (mResultReceiver != null) {
                mResultReceiver.send(resultCode, null);
            }
        }
    }

    private void importSingleGpxFile(Uri intentUri) {

        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        boolean importSuccess = false;
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(intentUri);
            if (inputStream != null) {
                StringBuffer gpxFileContent = new StringBuffer();
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
                String currentLine;
                while ((currentLine = inputReader.readLine()) != null) {
                    // readLine drops line terminators, so each line gets "\n" back; CRLF endings
                    // become LF.
                    gpxFileContent.append(currentLine + "\n");
                }
                inputStream.close();

                // Reached only with the whole content read; a null stream or any caught exception
                // leaves importSuccess false, which sends IMPORT_FAILED below.
                importSuccess = importGpxFile(gpxFileContent.toString());
            }

        } catch (FileNotFoundException e) {
            DebugLogger.error(CLASS_TAG, "FileNotFoundException thrown while importing gpx file with msg = " + e.getMessage());
        } catch (IOException e) {
            DebugLogger.error(CLASS_TAG, "IOException thrown while importing gpx file with msg = " + e.getMessage());
        } catch (MapfinderException e) {
            DebugLogger.error(CLASS_TAG, "problem importing gpx file", e);
        } finally {
            // closeQuietly ignores null and repeat closes, covering both the close above and a
            // failed open.
            IOUtils.closeQuietly(inputStream);
        }

        if (importSuccess) {
            if (mResultReceiver != null) {
                mResultReceiver.send(IMPORT_COMPLETE, null);
            }
        } else {
            if (mResultReceiver != null) {
                mResultReceiver.send(IMPORT_FAILED, null);
            }
        }
    }

    /**
     * Accepts names ending with the extension, case-sensitively, so "track.GPX" is skipped; the
     * directory argument is ignored.
     */
    private class GenericExtFilter implements FilenameFilter {
        private String mExt;

        public GenericExtFilter(final String ext) {
            mExt = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(mExt));
        }
    }
}
