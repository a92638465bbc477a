/* Stand-in for persistentsearch's SearchBox (the library is not served here). */
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A search bar showing a text field: toggleSearch opens the search (focuses the field, shows the
 * keyboard) or closes it. Text typed in the field goes to the listener's onSearchTermChanged, and the
 * search key or Enter to onSearch.
 * There is no menu button, no voice input and no suggestion list.
 */
public class SearchBox extends FrameLayout {
    private final EditText search;
    private SearchListener listener;
    private boolean searchOpen;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchTermChanged(String term);

        void onSearch(String result);

        void onResultClick(SearchResult result);
    }

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        search = new EditText(context);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onSearchTermChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (listener != null) {
                    listener.onSearch(search.getText().toString());
                }
                return true;
            }
        });
        addView(search);
    }

    /** The stand-in offers no voice input. */
    public void enableVoiceRecognition(Activity activity) {
    }

    /** Shows the box (the library's circular reveal from the menu item is left out). */
    public void revealFromMenuItem(int id, Activity activity) {
        setVisibility(View.VISIBLE);
    }

    public void toggleSearch() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchOpen = !searchOpen;
        if (searchOpen) {
            search.requestFocus();
            keyboard.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            if (listener != null) {
                listener.onSearchOpened();
            }
        } else {
            keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
        }
    }

    /** There is no menu button to click. */
    public void setMenuListener(MenuListener menuListener) {
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }
}
