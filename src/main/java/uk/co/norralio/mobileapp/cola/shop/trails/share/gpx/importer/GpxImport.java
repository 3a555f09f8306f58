/*
 * Imports GPX files into the content store. Each file is parsed into trails, and each trail with
 * at least one usable session is written through ImportEditor as a trail, its sessions and their
 * points. processGpxFiles returns the URIs of every trail created, or null if cancelImport was
 * called while it ran; in that case the trails created so far are deleted. The cancel flag is read
 * before each file and before each trail, so a trail already being written is finished before the
 * import stops.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

public class GpxImport {

    private final ImportEditor mImportEditor;

    private final GpxParser mParser;

    private List<Uri> mTrails = new CopyOnWriteArrayList<Uri>();

    private volatile boolean mCancelling = false;

    @Inject
    public GpxImport(ImportEditor importEditor, GpxParser parser) {
        mImportEditor = importEditor;
        mParser = parser;
    }

    public List<Uri> processGpxFiles(final File[] gpxFilesToImport) {
        mTrails.clear();
        mCancelling = false;
        mTrails = new CopyOnWriteArrayList<Uri>();
        // A null entry in the array makes processGpxFile throw IllegalArgumentException, which
        // ends the whole run.
        for (File fileToImport : gpxFilesToImport) {
            if (!mCancelling) {
                // A file's trails join mTrails only once the whole file is done, so a cancel
                // during a file misses them in its own delete; the delete after the loop catches
                // them.
                mTrails.addAll(processGpxFile(fileToImport));
            }
        }
        if (mCancelling) {
            mImportEditor.deleteTrails(mTrails);
            return null;
        } else {
            // A copy is returned because mTrails is cleared at the start of the next run.
            return new ArrayList<Uri>(mTrails);
        }
    }

    /**
     * This may run on a different thread from processGpxFiles, so mCancelling is volatile and a
     * snapshot of the trail list, which that thread may be adding to, is deleted. The trails are
     * deleted right away and again when the loop ends.
     */
    public void cancelImport() {
        mCancelling = true;
        mImportEditor.deleteTrails(new ArrayList<Uri>(mTrails));
    }

    private List<Uri> processGpxFile(File fileToImport) {
        if (fileToImport == null) {
            throw new IllegalArgumentException("Trying to parse null gpx file");
        }
        List<Uri> resultTrails = new ArrayList<Uri>();
        // The parser returns null when the file can't be read or parsed, which leaves this file
        // with no trails and does not stop the other files.
        List<GpxTrail> trailsInFile = mParser.parse(fileToImport);
        if (trailsInFile != null) {
            for (GpxTrail trail : trailsInFile) {
                if (mCancelling) {
                    break;
                }
                if (dealingWithValidTrail(trail)) {
                    Uri trailUri = processTrail(trail);
                    if (trailUri != null) {
                        resultTrails.add(trailUri);
                    }
                }
            }
        }
        return resultTrails;
    }

    private Uri processTrail(GpxTrail trail) {
        // The trail row is created before its sessions, since each session row needs the trail
        // URI.
        Uri trailUri = mImportEditor.createTrail(trail.getName(), trail.getType().toString());
        List<Session> sessionsForThisTrail = trail.getSessions();
        if (sessionsForThisTrail != null && sessionsForThisTrail.size() > 0) {
            processSegments(trailUri, sessionsForThisTrail);
        }
        return trailUri;
    }

    private void processSegments(Uri trailUri, List<Session> trailSegments) {
        // Invalid sessions are skipped here even though the trail as a whole passed
        // dealingWithValidTrail.
        for (Session session : trailSegments) {
            if (dealingWithValidSession(session)) {
                Uri sessionUri = mImportEditor.addSession(trailUri, session);
                List<GpsPoint> points = session.getPoints();
                // A session with no points still gets its row, using its own start and end times.
                if (points != null && points.size() > 0) {
                    mImportEditor.addPoints(sessionUri, points);
                }
            }
        }
    }

    /**
     * A trail is imported only if at least one of its sessions passes dealingWithValidSession; for
     * example, a trail whose only session has neither times nor points is dropped and no trail row
     * is made.
     */
    private boolean dealingWithValidTrail(GpxTrail trail) {
        if (trail == null) {
            return false;
        }
        List<Session> sessions = trail.getSessions();
        if (sessions == null || sessions.size() < 1) {
            return false;
        }
        for (Session session : sessions) {
            if (dealingWithValidSession(session)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A session is usable when it has both a start and an end time, or at least one point to take
     * them from. ImportEditorImpl.addSession relies on this, reading the first and last point when
     * a time is missing. For example, a session with a start time, no end time and no points is
     * rejected.
     */
    private boolean dealingWithValidSession(Session session) {
        Long startTime = session.getStartTime();
        if (startTime == null || session.getEndTime() == null) {
            List<GpsPoint> points = session.getPoints();
            if (points == null || points.size() <= 0) {
                return false;
            }
        }
        return true;
    }
}
