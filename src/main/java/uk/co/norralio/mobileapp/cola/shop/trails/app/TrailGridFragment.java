/*
 * Shows the stored trails in a grid and leaves out any trail currently open in the planning or
 * recording editor. A CursorLoader rebuilds the query on each resume. Each cell shows the trail's
 * name and thumbnail, and a frame that depends on the trail type. Recorded trails also get a start
 * date from a background task, which is tied to the cell's DetailsHolder tag so that recycled
 * cells ignore stale results. A tap reports the trail Uri to the host activity, a cell popup
 * offers delete and share, and a long press opens a multi-select action mode for deleting several
 * trails.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider.TrailType;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.service.TrailService;
import uk.co.norralio.mobileapp.cola.shop.trails.service.images.ImageService;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.ExportThread;

/**
 * Fragment which displays Trails in the Trail Grid.
 */
public class TrailGridFragment extends RoboIcsFragment implements LoaderCallbacks<Cursor> {

    /**
     * Key under which onSaveInstanceState stores whether the contextual action mode is open.
     */
    private static final String SAVED_IS_IN_ACTION_MODE = "is_in_action_mode";

    /**
     * The same id is used by initLoader in createGridAdapter and by restartLoader in onResume, so
     * the restart replaces the one loader rather than adding another.
     */
    private static final int LOADER_ID = 0;

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface TrailGridCallback {

        /**
         * Callback called when a trail is selected.
         *
         * @param trailUri Uri identifying the selected trail.
         */
        void onTrailSelected(Uri trailUri);
    }

    /**
     * Its getUri gives the trail being planned, or null; that trail is kept out of the grid.
     */
    @Inject
    PlanningEditor mPlanningEditor;

    /**
     * Its getUri gives the trail being recorded, or null; that trail is kept out of the grid.
     */
    @Inject
    RecordingEditor mRecordingEditor;

    /**
     * Used in bindView to test for a trail thumbnail and to locate it.
     */
    @Inject
    ImageService mImageService;

    /**
     * Supplies the start date that StartDateTask looks up for recorded trails.
     */
    @Inject
    TrailService mTrailService;

    /**
     * Receives share requests from a cell's popup menu.
     */
    @Inject
    ExportThread mExport;

    private GridView mGridView;

    private TrailsCursorAdapter mAdapter;

    /**
     * True between onCreateActionMode and onDestroyActionMode; written to the saved state.
     */
    private boolean mIsInActionMode;

    /**
     * Never null: it starts as the no-op listener and returns to it in onDetach, so a click that
     * arrives while detached is dropped.
     */
    private TrailGridCallback mCallback = sDummyCallback;

    /**
     * Last popup opened from a cell, kept so that onStop can dismiss it.
     */
    private PopupMenu mPopup;

    /**
     * Builds and shows the single and multiple trail delete dialogs.
     */
    private Workflow mWorkflow = new Workflow();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The listener must exist before onViewCreated passes it to the grid, and onCreate runs
        // first.
        createMultiChoiceActionModeCallback();
        // Shared loader that bindView uses to fill thumbnails asynchronously.
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs mGridView, which onCreateView has already set by the time onActivityCreated runs.
        createGridAdapter();
        enableContextualActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restart rather than an init, so that onCreateLoader rebuilds the exclusion selection
        // from the editors' current Uris each time the fragment resumes.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trails_grid_fragment, null);

        mGridView = (GridView) view.findViewById(R.id.trails_grid);
        View emptyView = view.findViewById(R.id.empty_grid_view);
        // The grid shows this view in place of cells whenever the adapter has zero rows.
        mGridView.setEmptyView(emptyView);
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // For a cursor adapter the id is the row's _id value, which onTrailClicked turns
                // into a trail Uri.
                onTrailClicked(id);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The grid calls this listener only once its choice mode is CHOICE_MODE_MULTIPLE_MODAL,
        // which the long press handler sets.
        mGridView.setMultiChoiceModeListener(mMultiChoiceActionModeCallback);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement TrailGridCallback.
        mCallback = (TrailGridCallback) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_IS_IN_ACTION_MODE, mIsInActionMode);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = sDummyCallback;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the popup from outliving the visible fragment, and clearing the
        // field leaves nothing for a later onStop to dismiss again.
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Context context = getActivity().getBaseContext();

        List<Uri> excludedTrails = getTrailsToExclude();

        // Example: planning Uri .../5 and recording Uri .../9 give "_id NOT IN (?, ?)" with the
        // arguments {"5", "9"}. With no trail open, the list is empty and the clause becomes "_id
        // NOT IN ()".
        String restrictions = buildRestriction(excludedTrails);

        String[] selectionArgs = buildRestrictionArgs(excludedTrails);

        // The null projection returns all columns, and sorting by _id descending puts the highest
        // ids first.
        return new CursorLoader(context, MapfinderContract.Trails.CONTENT_URI, null /* All columns */, restrictions,
                selectionArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The new cursor replaces the adapter's previous one and the grid redraws from it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        mGridView.setAdapter(null);
    }

    /**
     * Get a list of all trails the grid should not display.
     *
     * @return list of Uri pointing to trail that should not be displayed in the grid.
     */
    private List<Uri> getTrailsToExclude() {

        // Each editor's Uri is added only when it is not null, so the list holds zero, one or two
        // entries.
        Uri planningUri = mPlanningEditor.getUri();
        Uri recordingUri = mRecordingEditor.getUri();

        List<Uri> excludedTrails = new ArrayList<Uri>();

        if (planningUri != null) {
            excludedTrails.add(planningUri);
        }
        if (recordingUri != null) {
            excludedTrails.add(recordingUri);
        }
        return excludedTrails;
    }

    private String buildRestriction(List<Uri> excludedTrails) {

        StringBuilder selection = new StringBuilder();

        // One placeholder per Uri, joined by commas, in the same order as the arguments from
        // buildRestrictionArgs.
        for (int i = 0; i < excludedTrails.size(); i++) {
            if (i == 0) {
                selection.append("?");
            }
            else {
                selection.append(", ?");
            }
        }

        return "_id NOT IN (" + selection.toString() + ")";
    }

    private String[] buildRestrictionArgs(List<Uri> excludedTrails) {

        String[] selectionArgs = new String[excludedTrails.size()];

        for (int i = 0; i < excludedTrails.size(); i++) {
            Uri trailUri = excludedTrails.get(i);
            // The last path segment is the id, e.g. ".../42" gives "42", because trail Uris here
            // are CONTENT_URI with the id appended.
            selectionArgs[i] = trailUri.getLastPathSegment();
        }

        return selectionArgs;
    }

    private void createGridAdapter() {

        //init adapter
        mAdapter = new TrailsCursorAdapter(getActivity());
        // The adapter starts with no cursor; rows appear when onLoadFinished swaps one in.
        mGridView.setAdapter(mAdapter);

        //init cursorLoader
        getLoaderManager().initLoader(LOADER_ID, null, this);

        enableContextualActionBar();
    }

    private void enableContextualActionBar() {

        // A long press switches the grid to modal multi-choice and checks the pressed cell, which
        // starts the action mode. Returning true consumes the press so that no item click follows.
        mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {

                mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                mGridView.setItemChecked(position, true);
                return true;
            }
        });
    }

    /**
     * Listener for contextual view.
     */
    private MultiChoiceModeListener mMultiChoiceActionModeCallback;

    /**
     * Create a Multiple choice action mode call back used when the Trail grid is in contextual action mode.
     */
    private void createMultiChoiceActionModeCallback() {

        mMultiChoiceActionModeCallback = new MultiChoiceModeListener() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.trails_grid, menu);
                // Set here and cleared in onDestroyActionMode, so the saved flag reflects whether
                // the contextual bar is showing.
                mIsInActionMode = true;
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu was not changed.
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.trail_list_delete:
                        // The dialog reads the checked cells and performs the delete only when
                        // confirmed; this case leaves the action mode open.
                        mWorkflow.createDeleteTrailsDialog();
                        return true;
                    default:
                        return false;
                }
            }

            public void onDestroyActionMode(ActionMode mode) {

                // Posted to run on a later pass of the UI thread rather than inside the callback.
                // Switching the choice mode to none turns the grid back to single taps, and
                // setting the adapter again makes the grid rebuild its cells.
                mGridView.post(new Runnable() {

                    @Override
                    public void run() {

                        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                        mGridView.setAdapter(mAdapter);
                    }
                });

                mIsInActionMode = false;
            }

            // There is no reaction to each check; the checked count is read only when delete is
            // chosen.
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            }
        };
    }

    /**
     * React to trail click.
     *
     * @param id identifier of the trail which was clicked.
     */
    private void onTrailClicked(long id) {

        // Builds the same Uri form as bindView and getCheckedTrails: the content Uri with the _id
        // appended.
        Uri trailUri = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(id));

        mCallback.onTrailSelected(trailUri);
    }

    /**
     * CursorAdapter used to display trails in the grid view.
     */
    private class TrailsCursorAdapter extends ResourceCursorAdapter {

        /**
         * Constructor.
         *
         * @param context context.
         */
        public TrailsCursorAdapter(Context context) {
            // Created with a null cursor and flags 0, so the adapter registers no content observer
            // of its own; new data arrives through the loader.
            super(context, R.layout.trails_grid_item, null, 0);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // A recycled cell keeps its holder, so it is created only on a view's first bind.
            if (view.getTag() == null) {
                view.setTag(new DetailsHolder());
            }
            final DetailsHolder detailsHolder = (DetailsHolder) view.getTag();

            // Cancels the task left from this view's previous binding; isValid also rejects that
            // task because it no longer matches the holder.
            StartDateTask asyncTask = detailsHolder.mAsyncTask;
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }

            final Long trailId = cursor.getLong(cursor.getColumnIndex("_id"));
            detailsHolder.mTrailId = trailId;

            final String trailName = cursor.getString(cursor.getColumnIndex("name"));
            TextView nameText = (TextView) view.findViewById(R.id.trails_grid_item_name);
            nameText.setText(trailName);

            final Uri trail = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(trailId));

            final ImageView imageButton = (ImageView) view.findViewById(R.id.trail_grid_actions);

            // The listener is set only when the cell has the action button. Each bind replaces it,
            // so it captures this row's Uri and name.
            if (imageButton != null) {
                imageButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Each click overwrites mPopup, so onStop can only dismiss the latest
                        // popup.
                        mPopup = new PopupMenu(getActivity(), imageButton);
                        MenuInflater inflater = mPopup.getMenuInflater();
                        Menu menu = mPopup.getMenu();
                        inflater.inflate(R.menu.trails_grid_item, menu);

                        // The listener is attached after show, but it still receives clicks
                        // because items can only be picked after the popup appears.
                        mPopup.show();

                        mPopup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {

                                    case R.id.trails_grid_item_delete:
                                        mWorkflow.createDeleteTrailDialog(trail, trailName).show();
                                        return true;

                                    case R.id.trails_grid_item_share:
                                        mExport.initExport(trail);
                                        return true;
                                }

                                return false;
                            }
                        });
                    }
                });
            }

            TextView startDateText = (TextView) view.findViewById(R.id.trails_grid_item_date);
            // Cleared first because a recycled view would otherwise show the previous trail's date
            // and image until the new work completes.
            reset(startDateText);

            ImageView imageView = (ImageView) view.findViewById(R.id.trail_grid_item_image);
            reset(imageView);

            if (imageView != null) {
                // A stored image is loaded by its Uri string. Otherwise the default icon is shown
                // with a fade-in.
                if (mImageService.imageExists(trail)) {
                    Uri imageUri = mImageService.getImage(trail);
                    mImageLoader.displayImage(imageUri.toString(), imageView);
                }
                else {
                    imageView.setImageResource(R.drawable.ic_trail_image);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    imageView.startAnimation(anim);
                }
            }

            //load start date for the trail and display it
            View imageFrame = view.findViewById(R.id.trail_grid_item_image_border);
            // The type column must hold a TrailType constant name; valueOf throws
            // IllegalArgumentException for any other text and NullPointerException for null.
            String sType = cursor.getString(cursor.getColumnIndex("type"));
            TrailType type = TrailType.valueOf(sType);
            // Planned trails get their frame and no date lookup. Every other type gets the
            // recorded frame and a start date task.
            if (type == TrailType.PLANNED) {
                setBackground(imageFrame, getResources().getDrawable(R.drawable.shape_trails_planned_list_item));
            }
            else {
                setBackground(imageFrame, getResources().getDrawable(R.drawable.shape_trails_recorded_list_item));

                //load trail's start date for recorded trail
                detailsHolder.mAsyncTask = new StartDateTask(view);
                // The thread pool executor lets lookups for several cells run at once instead of
                // in sequence.
                detailsHolder.mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trailId);
            }
        }

        @SuppressWarnings("deprecation")
        private void setBackground(View v, Drawable drawable) {
            // API levels above JELLY_BEAN use setBackground; all other levels use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(drawable);
            }
            else {
                v.setBackgroundDrawable(drawable);
            }
        }

        private void reset(TextView text) {

            text.setText("");
        }

        private void reset(ImageView imageView) {

            imageView.setImageDrawable(null);
        }
    }

    /**
     * Tag kept on each cell. It carries the date from the background thread to onPostExecute, the
     * task that currently owns the cell, and the bound trail id.
     */
    private class DetailsHolder {

        String mDateString;

        StartDateTask mAsyncTask;

        Long mTrailId;
    }

    /**
     * Empty listener.
     */
    private static TrailGridCallback sDummyCallback = new TrailGridCallback() {

        public void onTrailSelected(Uri trailUri) {

            //Do nothing
        }
    };

    /**
     * Fetches a recorded trail's start date off the UI thread and parks it in the cell's holder,
     * then shows it in onPostExecute. Validity is checked before the lookup, after it, and before
     * display.
     */
    private class StartDateTask extends AsyncTask<Long, Void, Void> {

        final View mView;

        /**
         * Create a new asyncTask which will hook with view view. AsyncTask checks is view has been recycled in {@link #isValid()} method.
         *
         * @param view the parent view which is used to display result of asyncTask
         */
        public StartDateTask(View view) {

            mView = view;
        }

        /**
         * A task is valid only while it is not cancelled and the view's holder still names it.
         * Once bindView installs a new task, the old one fails the identity check even if it was
         * never cancelled.
         */
        private boolean isValid() {

            if (isCancelled()) {
                return false;
            }
            DetailsHolder detailsHolder = (DetailsHolder) mView.getTag();
            return detailsHolder != null && detailsHolder.mAsyncTask == this;
        }

        @Override
        protected Void doInBackground(Long... params) {

            // A task that went stale before it ran skips the lookup entirely.
            if (!isValid()) {
                return null;
            }

            long trailId = params[0];

            Uri trail = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(trailId));

            // The lookup runs before the validity check, so a task that went stale during it does
            // not overwrite the holder's date.
            String startDate = mTrailService.getStartDate(trail);
            if (isValid()) {
                DetailsHolder detailsHolder = (DetailsHolder) mView.getTag();
                // The date goes through the holder rather than the task's result, which is Void.
                detailsHolder.mDateString = startDate;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // getActivity returns null once the fragment is detached, in which case the cell is
            // left alone.
            if (getActivity() != null) {
                if (isValid()) {
                    DetailsHolder detailsHolder = (DetailsHolder) mView.getTag();
                    TextView text = (TextView) mView.findViewById(R.id.trails_grid_item_date);
                    String startDate = detailsHolder.mDateString;
                    // A null date or the literal "01/01/1970" leaves the field blank.
                    if (startDate != null && !startDate.equals("01/01/1970")) {
                        text.setText(startDate);
                    }
                    else {
                        text.setText("");
                    }
                }
            }
        }
    }

    private ImageLoader mImageLoader;

    /**
     * This class encapsulates different workflows used by the grid.
     */
    private class Workflow {

        /**
         * Create a dialog asking user to confirm deletion of given trail.
         *
         * @param trail trail to delete.
         * @param trailName friendly name of trail to delete.
         * @return dialog asking for confirmation.
         */
        public Dialog createDeleteTrailDialog(final Uri trail, String trailName) {

            // Returns the dialog without showing it; the caller calls show. Because it is not
            // cancelable, only its buttons close it, and cancel does nothing.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getActivity().getString(R.string.trails_grid_delete_confirmation, trailName))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.trails_delete_accept, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletes the single trail through the content resolver using its Uri.
                            getActivity().getContentResolver().delete(trail, null, null);
                        }
                    })
                    .setCancelable(false)
                    .create();
        }

        public void createDeleteTrailsDialog() {

            int checkedItemCount = mGridView.getCheckedItemCount();

            // "NA" is passed as the name whenever the checked count is not one. The plural strings
            // are chosen by the count, and the message also receives the count and the name as
            // format arguments.
            String trailName = "NA";
            if (checkedItemCount == 1) {
                trailName = getCheckedTrailName();
            }

            String dialogMessageTitle = getResources().getQuantityString(R.plurals.trails_delete_confirm_message_title,
                    checkedItemCount);
            String dialogMessage = getResources().getQuantityString(R.plurals.trails_delete_confirm_message,
                    checkedItemCount, checkedItemCount, trailName);

            new AlertDialog.Builder(getActivity())
                    .setTitle(dialogMessageTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(R.string.trails_delete_accept, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // The checked trails are read when the user confirms, not when the
                            // dialog opens.
                            List<Uri> checkedTrails = getCheckedTrails();

                            // Resolves to this class's IN version, while buildRestrictionArgs is
                            // the fragment's own. Example: checked ids 3 and 8 give "_id IN (?,
                            // ?)" with the arguments {"3", "8"}.
                            String where = buildRestriction(checkedTrails);
                            String[] args = buildRestrictionArgs(checkedTrails);

                            getActivity().getContentResolver().delete(MapfinderContract.Trails.CONTENT_URI, where, args);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //NOOP
                        }
                    })
                    .show();
        }

        /**
         * Same placeholder building as the fragment's method, but it selects the listed ids
         * instead of excluding them.
         */
        private String buildRestriction(List<Uri> checkedTrails) {

            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < checkedTrails.size(); i++) {
                if (i == 0) {
                    selection.append("?");
                }
                else {
                    selection.append(", ?");
                }
            }

            return "_id IN (" + selection.toString() + ")";
        }

        private List<Uri> getCheckedTrails() {

            List<Uri> checkedTrails = new ArrayList<Uri>();

            List<Integer> checkedItems = getCheckedItemPositions();
            for (Integer checkedItem : checkedItems) {
                // The adapter returns its cursor positioned at that row, so the id is read right
                // away, before the next getItem moves it.
                Cursor cursor = (Cursor) mAdapter.getItem(checkedItem);
                long trailId = cursor.getLong(cursor.getColumnIndex("_id"));

                Uri trail = Uri.withAppendedPath(MapfinderContract.Trails.CONTENT_URI, String.valueOf(trailId));

                checkedTrails.add(trail);
            }
            return checkedTrails;
        }

        private String getCheckedTrailName() {

            // Assumes at least one cell is checked; the caller uses this only when the count is
            // one.
            int selectedItemPosition = getCheckedItemPositions().get(0);

            Cursor selectedTrail = (Cursor) mAdapter.getItem(selectedItemPosition);

            return selectedTrail.getString(selectedTrail.getColumnIndex("name"));
        }

        private List<Integer> getCheckedItemPositions() {

            SparseBooleanArray checkedItemPositions = mGridView.getCheckedItemPositions();

            List<Integer> checkedPositions = new ArrayList<Integer>();
            for (int i = 0; i < checkedItemPositions.size(); i++) {
                // After a cell is unchecked the array can still hold its position with false, so
                // only entries that are true are kept.
                if (checkedItemPositions.valueAt(i)) {
                    int position = checkedItemPositions.keyAt(i);
                    checkedPositions.add(position);
                }
            }

            return checkedPositions;
        }
    }
}
