/*
 * Runs a keyword search and shows its results as checkable rows that can be sent back to the
 * caller. onSearched starts a search and subscribes mSearchObserver to it, after cancelling any
 * search still running. The observer passes each result list to showParticipants, which refills
 * mData, the list the adapter reads. The Add button walks mData, asks the adapter which positions
 * are checked, and finishes with the checked rows. The observer must exist before onSearched runs,
 * so onCreate builds it right after the views.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.FavoriteListItem;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimpleParticipantAdapter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.handlers.BackActionBarSearchHandler;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.listeners.OnSearchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.Subscription;

/**
 * Searches participants by keywords typed in the search toolbar. Tapping a row or its avatar
 * checks it; Add returns the checked rows to the caller as FAVORITE_RESULT, a list of row maps
 * whose "id" is the participant id.
 */
public class PeopleFinderActivity extends BackActionBarActivity implements OnSearchListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = PeopleFinderActivity.class.getSimpleName();
    public static final String FAVORITE_RESULT = "favorite_result";

    private ListView mListView;
    private View mEmptyView;
    private SimpleParticipantAdapter mAdapter;
    /**
     * Shared with mAdapter and changed only in place (clear, then addAll), so the adapter always
     * reads this same list.
     */
    private final List<Map<String, Object>> mData = new ArrayList<>();
    private SpinnerDialog mProgress;
    private Observer<List<ParticipantEntity>> mSearchObserver;
    /**
     * Holds only the latest search, so a new query can cancel the one before it.
     */
    private Subscription mSearchSubscription;

    @Override
    protected int getContentView() {
        return R.layout.activity_people_finder;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new BackActionBarSearchHandler(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
        initObserver();
    }

    private void initUi() {
        mProgress = new SpinnerDialog(this);

        // The empty view is attached to the list after the first search only.
        mEmptyView = findViewById(R.id.empty_view);
        ((TextView) mEmptyView.findViewById(R.id.empty_icon)).setText(R.string.favorite_empty_icon);
        ((TextView) mEmptyView.findViewById(R.id.empty_description)).setText(R.string.people_finder_empty_description);
        ((TextView) mEmptyView.findViewById(R.id.empty_summary)).setText(R.string.people_finder_empty_summary);

        mListView = (ListView) findViewById(R.id.people_finder_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new SimpleParticipantAdapter(this, mData, R.layout.endurance_favorite_list_item_base,
                new String[]{"avatar", "name", "desc", "action"},
                new int[]{R.id.friend_avatar, R.id.friend_name, R.id.friend_desc, R.id.friend_action},
                true, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        Button add = (Button) findViewById(R.id.people_finder_add);
        add.setTextColor(Configuration.getFontColor(this));
        add.setBackgroundColor(Configuration.getThemeColor(this));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCheckedParticipants();
            }
        });
    }

    private void initObserver() {
        mSearchObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {
                mProgress.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "search participants error: ", e);
                mProgress.dismiss();
                // An error shows the same empty list as a search with no matches, rather than
                // leaving the earlier results on screen.
                showParticipants(null);
            }

            @Override
            public void onNext(List<ParticipantEntity> participants) {
                showParticipants(participants);
            }
        };
    }

    @Override
    public void onSearched(String text) {
        // A null or blank query, for example "   ", trims to "" and returns before the spinner
        // shows or any search starts.
        String keywords = text == null ? "" : text.trim();
        if (TextUtils.isEmpty(keywords)) {
            return;
        }
        // A new search replaces the one still running.
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
        }
        // Shown before subscribing; onCompleted or onError dismisses it.
        mProgress.show();
        mSearchSubscription = bindOnUI(ParticipantManager.searchParticipants(getApplicationContext(), keywords))
                .subscribe(mSearchObserver);
    }

    /**
     * Rows are built like the favorite list rows: the description is the bib label and number.
     */
    private void showParticipants(List<ParticipantEntity> participants) {
        List<Object> items = new ArrayList<>();
        if (participants != null) {
            for (ParticipantEntity entity : participants) {
                FavoriteListItem item = new FavoriteListItem(new Participant(entity));
                // The bib label, a space, then the row's own description, so a description of
                // "123" ends up as the label followed by " 123".
                item.setDesc(getString(R.string.participant_details_bib) + " " + item.getDesc());
                items.add(item);
            }
        }
        mData.clear();
        List<Map<String, Object>> rows = JavaBeanConverter.convertToMapList(items);
        // A null conversion result leaves mData empty, as if nothing matched.
        if (rows != null) {
            mData.addAll(rows);
        }
        // Checks belong to positions, so without this a row from the old results would leave the
        // same position checked in the new list.
        mListView.clearChoices();
        mAdapter.notifyDataSetChanged();
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter checks a row through its avatar, which also marks the list item.
        mAdapter.toggleItem(position);
    }

    private void returnCheckedParticipants() {
        ArrayList<Map<String, Object>> checked = new ArrayList<>();
        // Positions run over mData, so each checked map is the same object the list shows.
        for (int position = 0; position < mData.size(); position++) {
            if (mAdapter.isItemChecked(position)) {
                checked.add(mData.get(position));
            }
        }
        // With nothing checked, Add sets no result and leaves the screen open.
        if (!checked.isEmpty()) {
            Intent data = new Intent();
            data.putExtra(FAVORITE_RESULT, checked);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left showing on a destroyed
        // activity.
        mProgress.dismiss();
        super.onDestroy();
    }
}
