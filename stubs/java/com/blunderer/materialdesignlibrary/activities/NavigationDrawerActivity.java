// Stand-in for the material design library (com.blunderer.materialdesignlibrary): an activity with
// a navigation drawer (accounts header, the top handler's rows) whose chosen fragment row is shown
// in the content container (app id "fragment_container").
package com.blunderer.materialdesignlibrary.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.adapters.NavigationDrawerAdapter;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsMenuHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerBottomHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerStyleHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerTopHandler;
import com.blunderer.materialdesignlibrary.models.Account;
import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopIntent;
import com.blunderer.materialdesignlibrary.utils.Views;
import com.blunderer.materialdesignlibrary.views.Toolbar;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationDrawerActivity extends AActivity {

    private static final int DRAWER_WIDTH_DP = 280;

    protected DrawerLayout mDrawerLayout;
    protected View mDrawerLeft;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected ListView mTopListView;
    protected NavigationDrawerAdapter mListTopAdapter;
    protected List<ListItem> mNavigationDrawerItemsTop = new ArrayList<>();
    protected NavigationDrawerListItemTopFragment mCurrentItem;
    /**
     * Row of mTopListView checked for mCurrentItem (the accounts header comes first).
     */
    protected int mCurrentItemPosition;

    private int mContentId;
    private List<Account> mAccounts = new ArrayList<>();
    private int mAccountIndex;

    public abstract NavigationDrawerStyleHandler getNavigationDrawerStyleHandler();

    public abstract NavigationDrawerAccountsHandler getNavigationDrawerAccountsHandler();

    public abstract NavigationDrawerAccountsMenuHandler getNavigationDrawerAccountsMenuHandler();

    public abstract void onNavigationDrawerAccountChange(Account account);

    public abstract NavigationDrawerTopHandler getNavigationDrawerTopHandler();

    public abstract NavigationDrawerBottomHandler getNavigationDrawerBottomHandler();

    /**
     * True: the drawer opens over the toolbar; false: below it.
     */
    public abstract boolean overlayActionBar();

    public abstract boolean replaceActionBarTitleByNavigationDrawerItemTitle();

    public abstract int defaultNavigationDrawerItemSelectedPosition();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getMaterialDesignActionBar(), 0, 0);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // The drawer opens and closes without animation, so its state is settled at once, also
        // where nothing is drawn (a settling drawer moves only as it is drawn).
        getMaterialDesignActionBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNavigationDrawerOpen()) {
                    mDrawerLayout.closeDrawer(mDrawerLeft, false);
                } else {
                    mDrawerLayout.openDrawer(mDrawerLeft, false);
                }
            }
        });

        int position = defaultNavigationDrawerItemSelectedPosition();
        if (position >= 0 && position < mNavigationDrawerItemsTop.size()
                && mNavigationDrawerItemsTop.get(position) instanceof NavigationDrawerListItemTopFragment) {
            selectItem(position);
        }
    }

    @Override
    protected View createContentView(Toolbar toolbar) {
        mDrawerLayout = new DrawerLayout(this);
        FrameLayout container = new FrameLayout(this);
        mContentId = Views.appId(this, "fragment_container");
        container.setId(mContentId);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View root;
        if (overlayActionBar()) {
            main.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            mDrawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root = mDrawerLayout;
        } else {
            mDrawerLayout.addView(container, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            main.addView(mDrawerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root = main;
        }
        mDrawerLayout.addView(createDrawer(), new DrawerLayout.LayoutParams(Views.dp(this, DRAWER_WIDTH_DP),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        return root;
    }

    private View createDrawer() {
        LinearLayout drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(Color.WHITE);
        drawer.setClickable(true);
        mDrawerLeft = drawer;

        mTopListView = new ListView(this);
        mTopListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        NavigationDrawerAccountsHandler accountsHandler = getNavigationDrawerAccountsHandler();
        if (accountsHandler != null && !accountsHandler.getNavigationDrawerAccounts().isEmpty()) {
            mAccounts = accountsHandler.getNavigationDrawerAccounts();
            mTopListView.addHeaderView(createAccountHeader(), null, false);
        }
        NavigationDrawerTopHandler topHandler = getNavigationDrawerTopHandler();
        if (topHandler != null) {
            mNavigationDrawerItemsTop.addAll(topHandler.getNavigationDrawerTopItems());
        }
        mListTopAdapter = new NavigationDrawerAdapter(this, mNavigationDrawerItemsTop);
        mTopListView.setAdapter(mListTopAdapter);
        mTopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - mTopListView.getHeaderViewsCount();
                if (index >= 0 && index < mListTopAdapter.getCount()) {
                    selectItem(index);
                }
            }
        });
        drawer.addView(mTopListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Lays the list out once now: a ListView adds its header to the view tree only when laid
        // out, and the subclass looks views of the header up right after onCreate.
        int width = Views.dp(this, DRAWER_WIDTH_DP);
        mTopListView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
        mTopListView.layout(0, 0, width, mTopListView.getMeasuredHeight());
        return drawer;
    }

    /**
     * Shows the current account: its background picture (in the app's "logo" image view), its
     * picture, title and description. A tap moves to the next account, if there are several.
     */
    private View createAccountHeader() {
        int padding = Views.dp(this, 16);
        final FrameLayout header = new FrameLayout(this);
        header.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Views.dp(this, 160)));
        ImageView background = new ImageView(this);
        background.setId(Views.appId(this, "logo"));
        background.setScaleType(ImageView.ScaleType.FIT_CENTER);
        background.setPadding(padding, padding, padding, padding);
        header.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(padding, padding, padding, padding);
        ImageView picture = new ImageView(this);
        info.addView(picture, new LinearLayout.LayoutParams(Views.dp(this, 64), Views.dp(this, 64)));
        TextView title = new TextView(this);
        info.addView(title);
        TextView description = new TextView(this);
        info.addView(description);
        header.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        showAccount(header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccounts.size() > 1) {
                    mAccountIndex = (mAccountIndex + 1) % mAccounts.size();
                    showAccount(header);
                    onNavigationDrawerAccountChange(mAccounts.get(mAccountIndex));
                }
            }
        });
        return header;
    }

    private void showAccount(FrameLayout header) {
        Account account = mAccounts.get(mAccountIndex);
        ((ImageView) header.getChildAt(0)).setImageResource(account.getBackgroundResource());
        LinearLayout info = (LinearLayout) header.getChildAt(1);
        ((ImageView) info.getChildAt(0)).setImageResource(account.getPictureResource());
        ((TextView) info.getChildAt(1)).setText(account.getTitle());
        ((TextView) info.getChildAt(2)).setText(account.getDescription());
    }

    /**
     * A fragment row becomes the current item: it is checked and its fragment replaces the
     * content. An intent row starts its activity. Either way the drawer closes.
     */
    private void selectItem(int index) {
        ListItem item = mListTopAdapter.getItem(index);
        if (item instanceof NavigationDrawerListItemTopIntent) {
            Intent intent = ((NavigationDrawerListItemTopIntent) item).getIntent();
            mTopListView.setItemChecked(mCurrentItemPosition, true);
            if (intent != null) {
                startActivity(intent);
            }
        } else if (item instanceof NavigationDrawerListItemTopFragment) {
            NavigationDrawerListItemTopFragment fragmentItem = (NavigationDrawerListItemTopFragment) item;
            mCurrentItem = fragmentItem;
            mCurrentItemPosition = index + mTopListView.getHeaderViewsCount();
            mTopListView.setItemChecked(mCurrentItemPosition, true);
            mListTopAdapter.setNavigationDrawerSelectedItemPosition(index);
            if (fragmentItem.getFragment() != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(mContentId, fragmentItem.getFragment())
                        .commitAllowingStateLoss();
            }
            if (replaceActionBarTitleByNavigationDrawerItemTitle()) {
                replaceTitle(fragmentItem.getModuleTitle() != null ? fragmentItem.getModuleTitle() : fragmentItem.getTitle());
            }
        }
        mDrawerLayout.closeDrawer(mDrawerLeft, false);
    }

    protected void replaceTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public boolean isNavigationDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mDrawerLeft);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (isNavigationDrawerOpen()) {
            mDrawerLayout.closeDrawer(mDrawerLeft, false);
        } else {
            super.onBackPressed();
        }
    }
}
