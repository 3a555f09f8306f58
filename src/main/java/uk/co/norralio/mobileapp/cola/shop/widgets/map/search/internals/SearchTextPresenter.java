/*
 * Keeps the search box's two-state logic apart from the Android view: EDIT while the user types,
 * DISPLAY while the box shows a chosen result's name. The view reports focus, back presses and
 * selections, and the presenter replies by setting text, selection and focus through the TextBox
 * interface. A CommittedSearch remembers the search text that led to the last selection and the
 * result chosen. This lets leaving an edit or pressing back put that result's name back. The whole
 * state can be flattened to a HashMap and rebuilt from it.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.search.internals;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;

public class SearchTextPresenter {


    /**
     * Pair of last committed search text and result; both are set together and cleared together,
     * so either both are null or neither is.
     */
    private static class CommittedSearch implements Serializable {
        private String mPreviousSearchString = null;
        private GazetteerResult mPreviousGazetteerResult = null;

        public String getCommittedSearchString() {
            return mPreviousSearchString;
        }

        public GazetteerResult getCommittedGazetteerResult() {
            return mPreviousGazetteerResult;
        }

        public void commit(String searchString, GazetteerResult result) {
            // Null in either value is refused, so canRestore, which tests only the string, also
            // implies a result is present.
            if (searchString == null || result == null) {
                throw new IllegalStateException("committing invalid values!");
            }
            mPreviousSearchString = searchString;
            mPreviousGazetteerResult = result;
        }

        public boolean canRestore() {
            return (mPreviousSearchString != null);
        }

        /**
         * Clears the pair and reports whether there was one to clear.
         */
        public boolean restore() {
            if (mPreviousSearchString != null) {
                mPreviousSearchString = null;
                mPreviousGazetteerResult = null;
                return true;
            } else {
                return false;
            }
        }

        public void reset() {
            mPreviousSearchString = null;
            mPreviousGazetteerResult = null;
        }

        public void dump() {
            System.out.println("Previous Search String: " + mPreviousSearchString);
            System.out.println("Previous Gaz Result: " + resultName(mPreviousGazetteerResult));
        }

        private String resultName(GazetteerResult result) {
            if (result == null) {
                return "";
            } else {
                return result.getName();
            }
        }
    }

    public enum State {
        EDIT,
        DISPLAY
    }

    public interface TextBox {
        String getValue();
        void selectAll();
        void setFocus();
        void setUnfocus();
        void setValue(String search);
        void setSelection(int length);
    }

    private CommittedSearch mCommittedSearch = new CommittedSearch();
    private TextBox mTextBox;
    /**
     * Search text captured at the last selection; reset makes it an empty string rather than null,
     * so focus never writes null into the box.
     */
    private String mActiveSearchTerm;
    private boolean mHasFocus;

    private State mState = State.DISPLAY;

    public SearchTextPresenter(TextBox textBox) {
        mTextBox = textBox;
        reset();
    }

    /**
     * oldState must be a map made by getSerializableState; any other type fails with
     * ClassCastException, and a missing focus entry fails when unboxed.
     */
    public SearchTextPresenter(TextBox textBox, Serializable oldState) {
        mTextBox = textBox;
        HashMap<String, Object> stateBundle = (HashMap<String, Object>) oldState;
        mHasFocus = (Boolean) stateBundle.get("focus");
        mState = (State) stateBundle.get("state");
        mCommittedSearch = (CommittedSearch) stateBundle.get("commit");
        mActiveSearchTerm = (String) stateBundle.get("activeSearchTerm");
    }

    public Serializable getSerializableState() {
        HashMap<String, Object> stateBundle = new HashMap<String, Object>();
        stateBundle.put("focus", mHasFocus);
        stateBundle.put("state", mState);
        stateBundle.put("commit", mCommittedSearch);
        stateBundle.put("activeSearchTerm", mActiveSearchTerm);
        return stateBundle;
    }

    public void setSelectedItem(GazetteerResult item) {
        // DISPLAY is set before anything else, so even the early return for null text leaves the
        // presenter out of editing.
        setState(State.DISPLAY);

        mActiveSearchTerm = getText();

        // the active search term may be null if the text box has nothing to give us
        if (mActiveSearchTerm == null) {
            Log.e(SearchTextPresenter.class.getSimpleName(),
                    "active search term from getText() is null.  We are NOT selecting the item");
            return;
        }

        // commit throws IllegalStateException if item is null.
        mCommittedSearch.commit(mActiveSearchTerm, item);
        setTextWithoutTextWatcherNotification(item.getName());
        unfocus();
    }

    public void type(String text) {
        // typing is not acted on here
    }

    public void focus() {
        final String committedResultName = mCommittedSearch.getCommittedGazetteerResult() == null ? "" :
                mCommittedSearch.getCommittedGazetteerResult().getName();

        // Compared before the box is refilled, while it still shows what DISPLAY put there,
        // normally the committed result's name.
        boolean textDiffersFromSelectedResult = !getText().equals(committedResultName);

        setTextWithoutTextWatcherNotification(mActiveSearchTerm);

        mHasFocus = true;
        setState(State.EDIT);

        // Example: with committed result Bath on screen and active term bat, the box becomes bat
        // with all of it selected; if the box had not shown the result's name, the caret would go
        // to the end instead, at 3.
        if (!textDiffersFromSelectedResult) {
            if (getText().length() > 0) {
                mTextBox.selectAll();
            }
        } else {
            mTextBox.setSelection(getText().length());
        }
    }

    public void unfocus() {
        mTextBox.setUnfocus();
        // With nothing committed, the box is emptied.
        setTextWithoutTextWatcherNotification(mCommittedSearch.getCommittedGazetteerResult() == null ? "" :
                mCommittedSearch.getCommittedGazetteerResult().getName());
        setState(State.DISPLAY);
        mHasFocus = false;
    }

    /**
     * Call this method when the user hits back.  We may consume the back and return
     *
     * @return true if we consumed the back, false if we passed on to the parent
     */
    public boolean onBackPressed() {
        if (getState() == State.EDIT) {
            // first state is the user is in the middle of an edit, cancel it and reset their changes
            setState(State.DISPLAY);
            mTextBox.setUnfocus();
            setTextWithoutTextWatcherNotification(mCommittedSearch.getCommittedGazetteerResult() == null ? "" :
                    mCommittedSearch.getCommittedGazetteerResult().getName());
            return true; // consumed the event - don't bubble it
        } else if (mCommittedSearch.canRestore() && !mCommittedSearch.getCommittedSearchString().equals(mActiveSearchTerm)) {
            // second state is that the user has done some committed edit at least once (i.e. selection from list or map)
            setTextWithoutTextWatcherNotification(mCommittedSearch.getCommittedGazetteerResult().getName());
            mCommittedSearch.reset();
            return true;
        } else {
            // we can't go back, so close the list, or whatever is the appropriate thing to do
            System.out.println("We cannot go back - so tell parent and close, say, the list");
            // Nothing to go back to: all presenter state is cleared, the box is emptied, and false
            // lets the caller handle back.
            reset();
            mTextBox.setValue("");
            return false;
        }
    }

    private void setState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }

    public void reset() {
        mCommittedSearch.reset();
        mState = State.DISPLAY;
        mHasFocus = false;
        mActiveSearchTerm = "";
    }

    private String getText() {
        return mTextBox.getValue();
    }

    private void setTextWithoutTextWatcherNotification(String newText) {
        // The TextBox implementation is relied on to keep its text watchers from seeing this
        // change.
        mTextBox.setValue(newText);
    }
}
