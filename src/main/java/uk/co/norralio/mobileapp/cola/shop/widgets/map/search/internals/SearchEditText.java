/*
 * An EditText for map search that hands focus changes and edits to a SearchTextPresenter, which
 * drives the box back through the TextBox interface. Gaining focus asks for the soft keyboard and
 * puts the presenter into editing. Losing focus returns it to display. setSelectedItem commits a
 * result and hides the keyboard. Programmatic text goes through setValue, which detaches the
 * internal watcher and the last external one so they see only user typing. While the view is not
 * attached to a window, setValue only caches the value. The presenter's state is saved and
 * restored alongside the view's own state.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.search.internals;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import uk.co.norralio.mobileapp.cola.shop.app.BackButtonConsumer;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;

/**
 * A text box customised for use in map search, which deals with focus changing etc.
 */
public class SearchEditText extends EditText implements BackButtonConsumer, SearchTextPresenter.TextBox {

    /**
     * Only the most recently added external watcher is kept here, so only that one is detached and
     * re-added around setValue.
     */
    private TextWatcher mTextWatcher;
    /**
     * Listener set by callers through setOnFocusChangeListener; it runs after the internal focus
     * handling rather than replacing it.
     */
    private OnFocusChangeListener mExternalOnFocusChangeListener = null;
    private boolean mAttachedToWindow;
    /**
     * Installed in init through super, so it is never recorded in mTextWatcher; it passes text to
     * the presenter only while the presenter is editing.
     */
    private TextWatcher mInternalTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if (mPresenter.getState() == SearchTextPresenter.State.EDIT) {
                mPresenter.type(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Value given to setValue while detached from the window; null means nothing is pending.
     */
    private String mValueCacheWhenNotReadyYet = null;

    private SearchTextPresenter mPresenter;

    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                );
                // SHOW_IMPLICIT asks for the keyboard without forcing it; the presenter is told
                // afterwards and replaces the text and selection.
                imm.showSoftInput(SearchEditText.this, InputMethodManager.SHOW_IMPLICIT);
                mPresenter.focus();
            } else {
                mPresenter.unfocus();
            }
            // it's possible that all we've done here is
            // override the external listener.  If so, execute it
            if (mExternalOnFocusChangeListener != null) {
                mExternalOnFocusChangeListener.onFocusChange(view, hasFocus);
            }

        }
    };

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The internal listener is installed through super because the override below only stores
        // an external one.
        super.setOnFocusChangeListener(mOnFocusChangeListener);
        mPresenter = new SearchTextPresenter(this);
        super.addTextChangedListener(mInternalTextWatcher);
        this.setSelectAllOnFocus(true);
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher) {
        super.addTextChangedListener(textWatcher);
        mTextWatcher = textWatcher;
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

    @Override
    public boolean onBackPressed() {
        return mPresenter.onBackPressed();
    }

    @Override
    public void setValue(String value) {
        if (mAttachedToWindow) {
            if (mValueCacheWhenNotReadyYet != null) {
                setText(value);
                mValueCacheWhenNotReadyYet = null;
            }
            // Both watchers are removed before setText and re-added after, so text set by the
            // presenter does not feed back into the presenter or the external watcher.
            super.removeTextChangedListener(mTextWatcher);
            super.removeTextChangedListener(mInternalTextWatcher);
            setText(value);
            if (mTextWatcher != null) {
                super.addTextChangedListener(mTextWatcher);
            }
            super.addTextChangedListener(mInternalTextWatcher);
        } else {
            // Before attachment the value is only cached; getValue returns it while it is pending.
            mValueCacheWhenNotReadyYet = value;
        }
    }

    @Override
    public String getValue() {
        if (mValueCacheWhenNotReadyYet != null) {
            String value = mValueCacheWhenNotReadyYet;
            // Once attached, setValue applies the value and clears the cache.
            setValue(value);
            return value;
        }
        return getText().toString();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    /**
     * Sets the view into focus, as if the user had selected the control
     */
    @Override
    public void setFocus() {
        requestFocus();
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Replaces only the external listener; the internal one set in init stays in place.
        mExternalOnFocusChangeListener = listener;
    }

    /**
     * Generates an 'unfocus' event
     */
    @Override
    public void setUnfocus() {
        clearFocus();
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE
        );
        mgr.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Resets the whole state machine and clears everything
     */
    public void reset() {
        mPresenter.reset();
        setText("");
    }

    /**
     * Select an item from somewhere (a list or map) that is NOT from the keyboard
     */
    public void setSelectedItem(GazetteerResult item) {
        mPresenter.setSelectedItem(item);
        // The keyboard is hidden after the presenter has committed the item and put its name in
        // the box.
        hideKeyboard();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Super's state and the presenter's state travel together in one Bundle, under two keys
        // that onRestoreInstanceState reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putSerializable("presenterState", mPresenter.getSerializableState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is ignored entirely.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            Serializable presenterState = bundle.getSerializable("presenterState");
            if (presenterState != null) {
                // The restored presenter replaces the one built in init; if no presenter state was
                // saved, the existing one is kept.
                mPresenter = new SearchTextPresenter(this, presenterState);
            }
        }
    }


}
