/*
 * Shows a search toggle, a text box, a spinner and a result list, and drives gazetteer lookups
 * from what is typed. Each change to the text cancels any pending or running lookup and posts a
 * delayed message. If the text does not change again within the delay, the Handler starts an
 * AsyncTask that queries GazetteerManager off the UI thread and fills the list with
 * SearchResultAdapter. Tapping a result notifies the listener and remembers the result. That
 * result is also saved and restored with the view state, so the presenter can redraw it after
 * recreation.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboGuice;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.BackButtonConsumer;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.search.internals.SearchEditText;

/**
 * Used to display the search interface
 * 
 */
public class SearchViewImpl extends RelativeLayout implements SearchView, BackButtonConsumer {

  /**
   * Message code for the delayed search; it is the only case the Handler acts on.
   */
  private static final int SEARCH_TEXT_CHANGED = 1;
  /**
   * Each call to searchRequested removes the pending message and posts it again, so a query runs
   * only after 500 ms pass with no further change.
   */
  private static final long SEARCH_DELAY = 500;
  private SearchViewListener mListener;
  private ProgressBar mLoadingView;
  private ToggleButton mToggle;
  private RelativeLayout mEditLayout;
  private SearchEditText mSearchEditText;
  private ListView mListView;
  private SearchAsyncTask mAsyncTask;
  /**
   * Set in every constructor and in setUp so that the next afterTextChanged call is swallowed and
   * the flag cleared, rather than starting a search.
   */
  private boolean mResuming;
  /**
   * Mirrors the toggle's checked state. The click handler flips this value and writes it back to
   * the toggle.
   */
  private boolean mEnabled = false;
  /**
   * Checked in onPostExecute so that results arriving after the view left its window are dropped.
   */
  private boolean mAttachedToWindow;
  private GazetteerResult mLastSelectedGazetteerResult;

  /**
   * Filled by RoboGuice in initialise; stays null in the layout editor, where injection is
   * skipped.
   */
  @Inject GazetteerManager mGazetteerManager;

  /**
   * Created with no Looper argument, so it binds to the thread that constructs the view, and
   * search() runs there.
   */
  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SEARCH_TEXT_CHANGED:
          search();
          break;

        default:
          break;
      }
    }
  };

  public SearchViewImpl(Context context) {
    super(context);
    mResuming = true;
    initialise(context);
  }

  public SearchViewImpl(Context context, AttributeSet attrs) {
    super(context, attrs);
    mResuming = true;
    initialise(context);
  }

  public SearchViewImpl(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mResuming = true;
    initialise(context);
  }

  @Override
  public void setSearchViewListener(SearchViewListener listener) {
    mListener = listener;
  }

  /**
   * Because the presenter calls this before reading the last result, an unchecked toggle goes
   * through toggleSearch(false) first. That clears the text, notifies the listener and nulls the
   * stored result.
   */
  @Override
  public void setUp() {
    // Skip the next text change event
    mResuming = true;
    toggleSearch(mToggle.isChecked());
    mEnabled = mToggle.isChecked();
  }

  /**
   * Cancels a running task with interruption and drops a queued search message. The spinner is
   * then hidden because no lookup is pending any more.
   */
  private void cancelExistingSearchRequest() {
    if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
      mAsyncTask.cancel(true);
    }
    if (mHandler.hasMessages(SEARCH_TEXT_CHANGED)) {
      mHandler.removeMessages(SEARCH_TEXT_CHANGED);
    }
    mLoadingView.setVisibility(View.GONE);
  }

  private void displayView(View view, boolean visible) {
    // INVISIBLE rather than GONE, so hidden views keep their layout space.
    view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public GazetteerResult getLastSelectedGazetteerResult() {
    return mLastSelectedGazetteerResult;
  }

  private void initialise(Context context) {
    if (!isInEditMode()) {
      // Injection is not available in the layout editor
      final Context applicationContext = context.getApplicationContext();
      RoboGuice.injectMembers(applicationContext, this);
    }

    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final RelativeLayout widget = (RelativeLayout) inflater.inflate(R.layout.search_widget, this);

    mToggle = (ToggleButton) widget.findViewById(R.id.search_toggle);
    // Flips the remembered state instead of reading the toggle, then sets the toggle to match
    // before showing or hiding the search area.
    mToggle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mEnabled = !mEnabled;
        mToggle.setChecked(mEnabled);
        toggleSearch(mEnabled);
        if (mEnabled) {
          mSearchEditText.requestFocus();
        }
      }
    });

    mEditLayout = (RelativeLayout) widget.findViewById(R.id.search_edit_layout);

    mSearchEditText = (SearchEditText) widget.findViewById(R.id.search_edit);
    // Regaining focus with non-blank text schedules the search again, through the same delay as
    // typing.
    mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        int length = mSearchEditText.getValue().trim().length();
        if (hasFocus && length > 0) {
          searchRequested();
        }
      }
    });

    mSearchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
      }

      @Override
      public void afterTextChanged(Editable s) {

        if (mResuming) {
          mResuming = false;
          return;
        }

        // Blank or whitespace-only text hides and empties the list and stops any lookup, instead
        // of querying for nothing.
        if (s.toString().trim().length() == 0) {
          mListView.setVisibility(View.GONE);
          mListView.setAdapter(null);
          cancelExistingSearchRequest();
        } else {
          searchRequested();
        }
      }
    });

    mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search pressed
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          hideKeyboard();
          searchRequested();
          return true;
        } else {
          return false;
        }
      }
    });

    mListView = (ListView) widget.findViewById(R.id.search_list);

    mLoadingView = (ProgressBar) widget.findViewById(R.id.search_progress);
    // Tints the spinner's indeterminate drawable by multiplying it with a fixed colour.
    mLoadingView.getIndeterminateDrawable().setColorFilter(-9145228, PorterDuff.Mode.MULTIPLY);

    ImageView closeBtn = (ImageView) widget.findViewById(R.id.search_close_btn);
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the text and forgetting the selection leaves the toggle on, unlike
        // toggleSearch(false).
        mSearchEditText.reset();
        mListener.onSearchCleared();
        mLastSelectedGazetteerResult = null;
      }
    });
  }

  /**
   * Runs on the Handler's thread once the delay passes. Any earlier task is cancelled first; a
   * cancelled AsyncTask calls onCancelled instead of onPostExecute, so its stale results never
   * reach the list.
   */
  private void search() {
    if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
      mAsyncTask.cancel(true);
    }

    // The thread-pool executor lets a new query start without waiting behind a cancelled one, as
    // it would on the default serial executor.
    mAsyncTask = (SearchAsyncTask) new SearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    mLoadingView.setVisibility(View.VISIBLE);
  }

  private void searchRequested() {
    cancelExistingSearchRequest();
    mHandler.sendEmptyMessageDelayed(SEARCH_TEXT_CHANGED, SEARCH_DELAY);
  }

  /**
   * Hiding also resets the text, cancels lookups, hides the list, tells the listener to clear the
   * map, and drops the remembered result. Showing only reveals the edit area and asks for the
   * keyboard.
   */
  private void toggleSearch(boolean show) {
    if (show) {
      displayView(mEditLayout, show);
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
    } else {
      displayView(mEditLayout, show);
      mSearchEditText.reset();
      cancelExistingSearchRequest();
      displayView(mListView, show);

      if (mListener != null) {
        mListener.onSearchCleared();
      }

      hideKeyboard();

      // Nullify last selected location when search becomes hidden
      mLastSelectedGazetteerResult = null;
    }
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
  }

  /**
   * Called when the user has pressed the back button. Will check if there is an
   * open list of results or window to be closed.
   * 
   * @return <code>true</code> if the back press has been handled, <code>false</code>
   *         otherwise
   */
  @Override
  public boolean onBackPressed() {
    // The edit text gets the first chance to consume the press, and the list is then hidden.
    // Otherwise an open widget is turned off. Only when neither applies does the press go on to
    // the caller.
    if (mSearchEditText.onBackPressed()) {
      mListView.setVisibility(View.GONE);
      return true;
    } else if (mToggle.isChecked()) {
        turnOffTheWidget();
        return true;
      }

    return false;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mAttachedToWindow = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mAttachedToWindow = false;
  }

  /**
   * Sets the field, the toggle and the visible state together so they stay in step.
   */
  private void turnOffTheWidget() {
    mEnabled = false;
    mToggle.setChecked(false);
    toggleSearch(false);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    // Save the last selected location if there is one
    final Bundle bundle = new Bundle();
    // The superclass state is nested under its own key so that onRestoreInstanceState can unwrap
    // it. Both key strings must match those read there.
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putSerializable("lastSelectedGazetteerResult", mLastSelectedGazetteerResult);
    return bundle;
  };

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // A state that is not a Bundle is passed to the superclass as it is.
    if (state instanceof Bundle) {
      final Bundle bundle = (Bundle) state;
      // Restore the last selected location
      mLastSelectedGazetteerResult = (GazetteerResult) bundle.getSerializable("lastSelectedGazetteerResult");
      state = bundle.getParcelable("instanceState");
    }
    super.onRestoreInstanceState(state);

  };

  private class SearchAsyncTask extends AsyncTask<Void, Integer, List<GazetteerResult>> {

    /**
     * Replaced with the current text in onPreExecute before the background query runs.
     */
    private String mText = "undefined";

    /**
     * The text is read on the UI thread when the task starts, after the pause in typing, so the
     * query does not read the widget while it is being edited.
     */
    @Override
    protected void onPreExecute() {
      mText = mSearchEditText.getText().toString();
    }

    @Override
    protected List<GazetteerResult> doInBackground(Void... params) {

      // Without data the task returns an empty list rather than querying. onPostExecute checks
      // hasData again to show the preparing message instead of wiring up item clicks.
      if (mGazetteerManager.hasData()) {
        return mGazetteerManager.query(mText);
      } else {
        return new ArrayList<GazetteerResult>();
      }
    }

    @Override
    protected void onPostExecute(final List<GazetteerResult> gazetteerResults) {
      super.onPostExecute(gazetteerResults);
      if (!mAttachedToWindow) {
        return;
      }
      mListView.setVisibility(View.VISIBLE);
      mListView.setAdapter(new SearchResultAdapter(getContext(), gazetteerResults));

      if (!mGazetteerManager.hasData()) {
        mLoadingView.setVisibility(View.GONE);
        Toast.makeText(getContext(), getContext().getString(R.string.search_preparing), Toast.LENGTH_LONG).show();
      } else {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ArrayAdapter reports each item's position as its id, so the id indexes the same list
            // the adapter was built from.
            final GazetteerResult result = gazetteerResults.get((int) id);
            if (result == null) {
              Log.e(SearchViewImpl.class.getSimpleName(), "gazetteer result is null :( - total results: "+gazetteerResults.size());
              return;
            }
            mSearchEditText.setSelectedItem(result);
            mListView.setVisibility(View.GONE);
            if (mListener != null)
              mListener.onSearchResultSelected(result);
            mLastSelectedGazetteerResult = result;
          }
        });

        mLoadingView.setVisibility(View.GONE);

        // An empty list produces a toast that includes the queried text, while the now-empty list
        // stays visible.
        if (gazetteerResults == null || gazetteerResults.isEmpty()) {
          Toast.makeText(getContext(), getContext().getString(R.string.searchview_no_results_for, mText), Toast.LENGTH_LONG).show();
        }
      }
    }
  }

}
