// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a toolbar covered
// by a search bar (back button at index 0, text field at index 1) that reports searches to an
// OnSearchListener and can suggest completions.
package com.blunderer.materialdesignlibrary.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.listeners.OnSearchDynamicListener;
import com.blunderer.materialdesignlibrary.listeners.OnSearchListener;
import com.blunderer.materialdesignlibrary.utils.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ToolbarSearch extends Toolbar {

    public enum AutoCompletionMode {
        STARTS_WITH,
        CONTAINS
    }

    protected ImageView mSearchBarBackButton;
    protected AutoCompleteTextView mSearchBarEditText;
    protected Activity mActivity;

    private boolean mAutoCompletionDynamic;
    private OnSearchListener mOnSearchListener;
    private OnSearchDynamicListener mOnSearchDynamicListener;
    private SuggestionAdapter mSuggestionAdapter;

    public ToolbarSearch(Context context) {
        this(context, null);
    }

    public ToolbarSearch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int margin = Views.dp(context, 8);
        LinearLayout searchBar = new LinearLayout(context);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackgroundColor(Color.WHITE);
        int buttonSize = Views.dp(context, 48);
        ImageView backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        searchBar.addView(backButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        AutoCompleteTextView editText = new AutoCompleteTextView(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.BLACK);
        searchBar.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                actionBarSize(context) - 2 * margin, Gravity.CENTER_VERTICAL);
        params.setMargins(margin, margin, margin, margin);
        addView(searchBar, params);

        initBackButton(searchBar);
        initSearchEditText(searchBar);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    protected void initBackButton(ViewGroup searchBar) {
        mSearchBarBackButton = (ImageView) searchBar.getChildAt(0);
        mSearchBarBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
            }
        });
    }

    protected void initSearchEditText(ViewGroup searchBar) {
        mSearchBarEditText = (AutoCompleteTextView) searchBar.getChildAt(1);
        mSearchBarEditText.setSingleLine(true);
        mSearchBarEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchBarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mSearchBarEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search(String.valueOf(parent.getItemAtPosition(position)));
            }
        });
        mSearchBarEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mAutoCompletionDynamic && mSuggestionAdapter != null && mOnSearchDynamicListener != null) {
                    mSuggestionAdapter.setSuggestions(mOnSearchDynamicListener.onSearchTextChanged(s.toString()));
                }
            }
        });
    }

    /**
     * Sets how the bar completes the typed text and who hears of a search. Without
     * auto-completion no suggestions are shown; a dynamic one asks onSearchDynamicListener for
     * them as the text changes, otherwise they come from suggestions.
     */
    public void setData(boolean autoCompletionEnabled, boolean autoCompletionDynamic,
            List<String> suggestions, AutoCompletionMode mode, int threshold,
            OnSearchListener onSearchListener, OnSearchDynamicListener onSearchDynamicListener) {
        mAutoCompletionDynamic = autoCompletionDynamic;
        mOnSearchListener = onSearchListener;
        mOnSearchDynamicListener = onSearchDynamicListener;
        if (autoCompletionEnabled) {
            mSuggestionAdapter = new SuggestionAdapter(getContext(), mode);
            mSuggestionAdapter.setSuggestions(suggestions);
            mSearchBarEditText.setThreshold(threshold);
            mSearchBarEditText.setAdapter(mSuggestionAdapter);
        } else {
            mSuggestionAdapter = null;
            mSearchBarEditText.setAdapter(null);
        }
    }

    private void search(String text) {
        mSearchBarEditText.dismissDropDown();
        if (mOnSearchListener != null) {
            mOnSearchListener.onSearched(text);
        }
    }

    private static class SuggestionAdapter extends ArrayAdapter<String> {

        private final AutoCompletionMode mMode;
        private final List<String> mSuggestions = new ArrayList<>();

        SuggestionAdapter(Context context, AutoCompletionMode mode) {
            super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
            mMode = mode;
        }

        void setSuggestions(List<String> suggestions) {
            mSuggestions.clear();
            if (suggestions != null) {
                mSuggestions.addAll(suggestions);
            }
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                    List<String> matches = new ArrayList<>();
                    for (String suggestion : new ArrayList<>(mSuggestions)) {
                        String candidate = suggestion.toLowerCase(Locale.getDefault());
                        if (mMode == AutoCompletionMode.CONTAINS ? candidate.contains(typed) : candidate.startsWith(typed)) {
                            matches.add(suggestion);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<String>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
