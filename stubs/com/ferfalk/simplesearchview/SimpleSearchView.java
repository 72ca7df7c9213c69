// Stands in for the SimpleSearchView library (com.ferfalk.simplesearchview, not served by any
// registry): a search bar, hidden until showSearch, with a back icon that closes it, a search
// field and a clear button; it tells its listener of each change, of a submit from the keyboard
// and of the clear button.
package com.ferfalk.simplesearchview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SimpleSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);

        boolean onQueryTextCleared();
    }

    private final ImageButton backButton;
    private final EditText searchEditText;
    private final ImageButton clearButton;
    private OnQueryTextListener onQueryTextListener;
    private boolean open;

    public SimpleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFFFFF);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageButton(context);
        backButton.setBackground(null);
        backButton.setOnClickListener(v -> closeSearch(true));
        searchEditText = new EditText(context);
        searchEditText.setSingleLine(true);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setBackground(null);
        clearButton = new ImageButton(context);
        clearButton.setBackground(null);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setVisibility(GONE);
        bar.addView(backButton);
        bar.addView(searchEditText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(clearButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (onQueryTextListener != null) onQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener((v, actionId, event) ->
                onQueryTextListener != null && onQueryTextListener.onQueryTextSubmit(v.getText().toString()));
        clearButton.setOnClickListener(v -> {
            searchEditText.setText("");
            if (onQueryTextListener != null) onQueryTextListener.onQueryTextCleared();
        });
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setBackIconDrawable(Drawable drawable) {
        backButton.setImageDrawable(drawable);
    }

    public void setHint(CharSequence hint) {
        searchEditText.setHint(hint);
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public boolean isSearchOpen() {
        return open;
    }

    /** Shows the bar with the keyboard on its field. */
    public void showSearch() {
        open = true;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        searchEditText.requestFocus();
        inputMethodManager().showSoftInput(searchEditText, 0);
    }

    /** Empties the field, hides the keyboard and the bar (fading it out when animate is set). */
    public void closeSearch(boolean animate) {
        open = false;
        searchEditText.setText("");
        searchEditText.clearFocus();
        inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
        if (animate) {
            animate().alpha(0f).withEndAction(() -> setVisibility(GONE));
        } else {
            setVisibility(GONE);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
