/*
 * Hosts the spectator app's main screen, a navigation drawer whose top entries ("live bars") are
 * built from the app Configuration and each open a module fragment in the fragment container.
 * Theme and font colours are read from the configuration before the superclass setup runs, so the
 * toolbar and drawer handlers below can use them. A module is shown through launchModule, whether
 * it comes from an intent's "module" extra, from the back button or from outside callers. The
 * drawer is rebuilt on resume, on local people-update broadcasts and when unread message counts
 * change. Builds that allow it also get an options menu for choosing the server environment,
 * overriding the event id and sending the log file.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.BuildConfigure;
import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.Link;
import com.pelvivio.endurance.spectatorapp.model.LiveBar;
import com.pelvivio.endurance.spectatorapp.model.Module;
import com.pelvivio.endurance.spectatorapp.model.activeLog.ActiveLog;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;
import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager.ServerType;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.utils.TextDrawable;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules.HomeFragment;
import com.pelvivio.passport.data.PassportSession;
import com.blunderer.materialdesignlibrary.activities.NavigationDrawerActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsMenuHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerBottomHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerStyleHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerTopHandler;
import com.blunderer.materialdesignlibrary.models.Account;
import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.blunderer.materialdesignlibrary.views.Toolbar;
import com.blunderer.materialdesignlibrary.views.ToolbarDefault;
import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Besides the drawer, the activity holds subscriptions that live from onCreate to onDestroy and a
 * broadcast receiver that is active only between onResume and onPause.
 */
public class HomeActivity extends NavigationDrawerActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Read by the drawer and options handlers; created in initConfig before super.onCreate, so any
     * of those handlers called during the superclass setup already find it set.
     */
    private Configuration mConfiguration;
    @ColorInt
    private int mFontColor, mThemeColor;
    /**
     * The fragment container view, handed out through getSnackBarAnchor so that other code can
     * anchor snackbars to it.
     */
    private View mSnackBarAnchor;

    private CompositeSubscription mSubscription;

    /**
     * Kept from onCreateOptionsMenu so that onOptionsItemSelected can find and uncheck the
     * previously selected server entry.
     */
    private Menu mOptionMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because the overridden handler factories below read
        // mConfiguration, mThemeColor and mFontColor.
        initConfig();

        super.onCreate(savedInstanceState);
        initUi();
        registerSubscriptions();
        FlurryAgent.onStartSession(this);
        initBroadcastReceiver();
        // A cold start may already name a module to open; onNewIntent covers later intents sent to
        // the running activity.
        launchModuleByIntent(getIntent());
    }

    private void initConfig() {
        Context appContext = getApplicationContext();
        mConfiguration = new Configuration(appContext);
        mThemeColor = Configuration.getThemeColor(appContext);
        mFontColor = Configuration.getFontColor(appContext);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchModuleByIntent(intent);
    }

    private void initUi() {
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.drawer_shadow));
        mSnackBarAnchor = findViewById(R.id.fragment_container);
        // Re-applies the current title in upper case, with highlight spans in the font colour.
        setColorTitle(getActionTitle().toString().toUpperCase());
        setToggleColor(mFontColor);
        buildDrawerFooter();

        ImageView logo = (ImageView) findViewById(R.id.logo);
        // The bundled logo drawable is shown while the configured logo URL loads, so the view is
        // never blank.
        Glide.with(this).load(mConfiguration.getLogoUrl()).placeholder(R.drawable.logo).into(logo);
    }

    /**
     * Inflates the footer straight into the left drawer and wires its sign-in and settings rows;
     * nothing is added when the drawer view is missing or is not a ViewGroup.
     */
    private void buildDrawerFooter() {
        if (mDrawerLeft != null) {
            if (mDrawerLeft instanceof ViewGroup) {
                View rootView = getLayoutInflater().inflate(R.layout.drawer_footer_view, ((ViewGroup) mDrawerLeft));
                buildSignIn(rootView);
                buildSettings(rootView);
            }
        }
    }

    /**
     * Refreshes only the label and icon, looking the row up in the activity's view tree;
     * buildSignIn must already have inflated the footer.
     */
    public void refreshSignIn() {
        updateSignIn(findViewById(R.id.drawer_footer_sign_in));
    }

    private void buildSettings(View rootView) {
        // With a null root the row is searched in the whole activity; unlike sign-in, a missing
        // settings row is not checked for.
        View settings = rootView == null ? findViewById(R.id.drawer_footer_settings) : rootView.findViewById(R.id.drawer_footer_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void buildSignIn(View rooView) {
        View signInView = (rooView == null) ? findViewById(R.id.drawer_footer_sign_in) : rooView.findViewById(R.id.drawer_footer_sign_in);
        if (signInView != null) {
            signInView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Login state is read again at click time, so the destination follows a
                    // sign-in or sign-out that happened after the footer was built.
                    if (ActivePassportManager.isUserLogin(getApplicationContext())) {
                        intent = new Intent(HomeActivity.this, AccountActivity.class);
                    } else {
                        intent = new Intent(HomeActivity.this, SignInActivity.class);
                    }
                    startActivity(intent);
                }
            });

            updateSignIn(signInView);
        }
    }

    /**
     * A logged-in user gets the default user icon and their name; otherwise the row shows the
     * sign-in icon and label.
     */
    private void updateSignIn(View signInView) {
        TextView signInIcon = (TextView) signInView.findViewById(R.id.drawer_footer_sign_in_icon);
        TextView signInTitle = (TextView) signInView.findViewById(R.id.drawer_footer_sign_in_title);
        if (ActivePassportManager.isUserLogin(HomeActivity.this)) {
            signInIcon.setText(R.string.default_user_icon);
            signInTitle.setText(getUsername());
        } else {
            signInIcon.setText(R.string.sign_in_icon);
            signInTitle.setText(R.string.signin_sign_in);
        }
    }

    /**
     * Returns an empty string when no session is cached. If reading the mobile user's first name
     * throws a NullPointerException, it falls back to the session's active username.
     */
    private String getUsername() {
        String username = "";
        PassportSession session = PassportSession.getSessionFromCache(this);
        if (session != null) {
            try {
                username = session.getMobileUser().getFirstName();
            } catch (NullPointerException e) {
                username = session.getActiveUsername();
            }
        }
        return username;
    }

    /**
     * Both subscriptions share one CompositeSubscription, so unregisterSubscriptions releases them
     * together in onDestroy.
     */
    private void registerSubscriptions() {
        mSubscription = new CompositeSubscription();
        Subscription languageSubscription = LanguageManager.createLanguageSubscription(this);
        Subscription passportSubscription = ActivePassportManager.createPassportSubscription(this);
        mSubscription.add(languageSubscription);
        mSubscription.add(passportSubscription);
    }

    private void unregisterSubscriptions(){
        // The guard makes a second call a no-op; after it runs, the field is null until
        // registerSubscriptions is called again.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription.clear();
            mSubscription = null;
        }
    }

    public void setColorTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is passed through StringUtils.highlight with the font colour rather than
            // set as plain text.
            actionBar.setTitle(StringUtils.highlight(title, mFontColor));
        }
    }

    /**
     * Returns an empty string when there is no support action bar, so callers such as initUi can
     * call toString without a null check.
     */
    public CharSequence getActionTitle() {
        ActionBar actionBar = getSupportActionBar();
        CharSequence title = "";
        if (actionBar != null) {
            title = actionBar.getTitle();
        }
        return title;
    }

    /**
     * Tints the drawer toggle icon by reading the toggle's private "mSlider" field through
     * reflection and applying a MULTIPLY colour filter. If the field is absent or not a Drawable,
     * nothing changes; an access failure is only logged at debug level.
     */
    private void setToggleColor(@ColorInt int color) {
        if (mDrawerToggle != null) {
            try {
                Field sliderField = FieldUtils.getField(mDrawerToggle.getClass(), "mSlider", true);
                if (sliderField != null) {
                    Object sliderValue = sliderField.get(mDrawerToggle);
                    if (sliderValue instanceof Drawable) {
                        Drawable sliderDrawable = (Drawable) sliderValue;
                        sliderDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    }
                }
            } catch (IllegalAccessException ex) {
                Log.d(TAG, "Can not set toggle color: ", ex);
            }
        }
    }

    @Override
    protected void replaceTitle(CharSequence title) {
        // Drawer-driven title changes get the same treatment as setColorTitle: upper case with
        // highlight spans in the font colour.
        CharSequence converted = StringUtils.highlight(title.toString().toUpperCase(), mFontColor);
        super.replaceTitle(converted);
    }

    @Override
    protected boolean enableActionBarShadow() {
        return false;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        // Builds the toolbar in the theme colour with the title in the font colour.
        return new ActionBarHandler(this) {
            @Override
            public Toolbar build() {
                ToolbarDefault toolbar = new ToolbarDefault(mContext);
                toolbar.getToolbar().setBackgroundColor(mThemeColor);
                toolbar.getToolbar().setTitleTextColor(mFontColor);

                //change notification bar color if LOLLIPOP
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the status bar takes a darker shade of the theme
                    // colour from ColorUtils.
                    int color = ColorUtils.convertToDarker(mThemeColor);
                    getWindow().setStatusBarColor(color);
                }

                return toolbar;
            }
        };
    }

    @Override
    public NavigationDrawerStyleHandler getNavigationDrawerStyleHandler() {
        return null;
    }

    @Override
    public NavigationDrawerAccountsHandler getNavigationDrawerAccountsHandler() {
        // Adds a single account entry with no name or email, a transparent background and the
        // logo, so the drawer header shows only the logo.
        return new NavigationDrawerAccountsHandler(this)
                .addAccount(
                        null,
                        null,
                        android.R.color.transparent,
                        R.drawable.logo);
    }

    @Override
    public NavigationDrawerAccountsMenuHandler getNavigationDrawerAccountsMenuHandler() {
        return null;
    }

    @Override
    public void onNavigationDrawerAccountChange(Account account) {
        // Nothing to do here...
    }

    /**
     * Creates a fresh handler and items from the configuration's live bars, in list order, on
     * every call; updateLiveBars relies on this to rebuild the drawer.
     */
    @Override
    public NavigationDrawerTopHandler getNavigationDrawerTopHandler() {
        NavigationDrawerTopHandler liveBarHandler = new NavigationDrawerTopHandler(this);
        List<LiveBar> liveBars = mConfiguration.getLiveBars();
        for (LiveBar bar : liveBars) {
            buildHandlerWithLiveBar(liveBarHandler, bar);
        }
        return liveBarHandler;
    }

    /**
     * A live bar targets either a Module, which becomes a fragment entry, or a Link, which becomes
     * a link entry; a bar with any other target is left out of the drawer.
     */
    private void buildHandlerWithLiveBar(NavigationDrawerTopHandler liveBarHandler, LiveBar liveBar) {
        Object target = liveBar.getTarget();
        if (target instanceof Module) {
            buildModuleLiveBar(liveBarHandler, liveBar, (Module) target);
        } else if (target instanceof Link) {
            buildLinkLiveBar(liveBarHandler, liveBar, (Link) target);
        }
    }

    private void buildLinkLiveBar(NavigationDrawerTopHandler liveBarHandler, LiveBar liveBar, Link link) {
        liveBarHandler.addItem(liveBar.getIcon(),
                liveBar.getTitle(),
                link.getTarget(),
                R.style.AppTheme_NavigationDrawer_ItemsTextIconStyle,
                R.style.AppTheme_NavigationDrawer_ItemsTextStyle,
                R.drawable.navigation_drawer_selector);
    }

    /**
     * A module without a target fragment is skipped. When the module has no title of its own, the
     * bar title is used as the screen title.
     */
    private void buildModuleLiveBar(NavigationDrawerTopHandler liveBarHandler, LiveBar liveBar, Module module) {
        Fragment fragment = module.getTarget();
        if (fragment != null) {
            String icon = liveBar.getIcon();
            String title = liveBar.getTitle(this);
            String moduleTitle = module.getTitle(this);
            if (TextUtils.isEmpty(moduleTitle)) {
                moduleTitle = title;
            }

            boolean hasUnread = liveBar.hasUnread();
            int unreadCount = liveBar.getUnreadCount();

            // With zero unread the entry has no badge; otherwise a TextDrawable badge built from
            // the count is added, for example a count of 3 gives a badge from IconUtils built with
            // the value 3.
            if (unreadCount == 0) {
                liveBarHandler.addItem(icon, title, fragment, moduleTitle, mFontColor, mThemeColor, hasUnread);
            } else {
                TextDrawable indicator = IconUtils.buildUnreadIcon(this, unreadCount, mFontColor, mThemeColor);
                liveBarHandler.addItem(icon, title, indicator, fragment, moduleTitle, mFontColor, mThemeColor, hasUnread);
            }
        }
    }

    /**
     * Clears and refills the same list object the top adapter displays, then notifies the adapter,
     * so the list reference returned by getLiveBars stays valid.
     */
    public void updateLiveBars() {
        mNavigationDrawerItemsTop.clear();
        NavigationDrawerTopHandler handler = getNavigationDrawerTopHandler();
        List<ListItem> items = handler.getNavigationDrawerTopItems();
        mNavigationDrawerItemsTop.addAll(items);
        mListTopAdapter.notifyDataSetChanged();
    }

    public List<ListItem> getLiveBars() {
        return mNavigationDrawerItemsTop;
    }

    @Override
    public NavigationDrawerBottomHandler getNavigationDrawerBottomHandler() {
        return null;
    }

    @Override
    public boolean overlayActionBar() {
        return true;
    }

    @Override
    public boolean replaceActionBarTitleByNavigationDrawerItemTitle() {
        return true;
    }

    @Override
    public int defaultNavigationDrawerItemSelectedPosition() {
        return 0;
    }

    public void setCurrentItem(NavigationDrawerListItemTopFragment item) {
        mCurrentItem = item;
    }

    /**
     * The list view is checked at position + 1, while the adapter receives the unshifted position;
     * callers pass the adapter position, as findFragmentByModule does.
     */
    public void setCurrentPosition(int position) {
        mCurrentItemPosition = position + 1;
        mTopListView.setItemChecked(mCurrentItemPosition, true);
        mListTopAdapter.setNavigationDrawerSelectedItemPosition(position);
    }

    public ListItem getItem(int position) {
        return mListTopAdapter.getItem(position);
    }

    /**
     * Matches on a substring of the fragment's simple class name, case-sensitively, and returns
     * the first match in drawer order. For example "Home" would match an item holding a
     * HomeFragment, while "home" would not; null is returned when nothing matches.
     */
    public ListItem getItemByName(String name) {
        ListItem result = null;
        for (ListItem item : mNavigationDrawerItemsTop) {
            if (item instanceof NavigationDrawerListItemTopFragment) {
                String className = ((NavigationDrawerListItemTopFragment) item).getFragment().getClass().getSimpleName();
                if (className.contains(name)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    public int getModulePosition(ListItem item) {
        return mListTopAdapter.getPosition(item);
    }

    @Override
    protected void onDestroy() {
        // The analytics session opened in onCreate is closed here, and the subscriptions are
        // released before the superclass teardown.
        FlurryAgent.onEndSession(this);
        unregisterSubscriptions();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is rebuilt on every resume, so changes made in other activities, such as
        // unread counts, show up on return; the receiver then listens until onPause.
        updateLiveBars();
        registerReceiver();
    }

    /**
     * Rebuilds the drawer only when a Configuration exists and reports that the unread message
     * state has changed.
     */
    public void updateMessageUnread() {
        if (mConfiguration != null && mConfiguration.isMessageUnreadChanged()) {
            updateLiveBars();
        }
    }

    private void launchModuleByIntent(Intent intent) {
        if (intent != null) {
            // The extras bundle, but for the "module" key, is merged into the fragment's
            // arguments.
            String name = intent.getStringExtra("module");
            Module module = mConfiguration.getModuleByName(name);
            if (module != null) {
                launchModule(module, intent.getExtras());
            }
        }
    }

    public void launchModule(Module module) {
        launchModule(module, null);
    }

    public void launchModule(Module module, Bundle moduleArguments) {
        // The module's own fragment is used only as a fallback; findFragmentByModule prefers the
        // instance held by the matching drawer entry and also marks that entry as selected.
        Fragment fragment = module.getTarget();
        if (fragment != null) {
            String moduleTitle = module.getTitle(this);
            // The title is set before the argument step, so it has already changed even when the
            // launch is abandoned.
            setColorTitle(moduleTitle.toUpperCase());
            Fragment newFragment = findFragmentByModule(module);
            if (newFragment != null) {
                fragment = newFragment;
            }

            try {
                buildArguments(fragment, moduleArguments);
            } catch (Exception e) {
                Log.e(TAG, "Can not launch module " + module.getName(), e);
                return;
            }

            // The transaction is committed allowing state loss so that launches arriving after
            // state is saved, such as from onNewIntent, do not throw; a finishing activity
            // launches nothing.
            if (!isFinishing()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.fragment_container, fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * The incoming values are merged into the fragment's arguments, or become them when it has
     * none. The incoming values win on a key clash, except "module": there the intent names the
     * module while the fragment keeps the module's JSON. setArguments can throw on a fragment that
     * is already active, which makes launchModule give up.
     */
    private void buildArguments(Fragment fragment, Bundle args) {
        if (fragment != null && args != null) {
            Bundle fragmentArguments = fragment.getArguments();
            if (fragmentArguments != null) {
                args.remove("module");
                fragmentArguments.putAll(args);
                args = fragmentArguments;
            }
            // When the fragment had no arguments, the incoming bundle is set as is, still
            // containing the "module" key.
            fragment.setArguments(args);
        }
    }

    private Fragment findFragmentByModule(Module module) {
        Fragment result = null;
        ListItem item = getItemByName(module.getName());
        // Returns null when no drawer entry matches the module name; otherwise it moves the drawer
        // selection to that entry as a side effect.
        if (item instanceof NavigationDrawerListItemTopFragment) {
            NavigationDrawerListItemTopFragment fragmentItem = (NavigationDrawerListItemTopFragment) item;
            int itemPos = getModulePosition(fragmentItem);
            setCurrentPosition(itemPos);
            setCurrentItem(fragmentItem);
            result = fragmentItem.getFragment();
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BuildConfigure buildConfigure = new BuildConfigure();
        // The environment menu is only inflated when the build supports changing the server
        // address; otherwise the bar gets no menu items.
        if (buildConfigure.isSupportChangeServerAddress()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.setting_env_menu, menu);
            mOptionMenu = menu;
            MenuItem selectMenu = getCurrentSelectMenu(menu);
            if (selectMenu != null) {
                selectMenu.setCheckable(true);
                selectMenu.setChecked(true);
            }
            MenuItem eventIdItem = menu.findItem(R.id.event_id);
            if (eventIdItem != null) {
                long customEventId = ConfigurationManager.loadCustomEventId(this);
                // A stored custom event id of -1 means none is set, so the configured event id is
                // shown instead; a saved id of 1234 would show "1234".
                if (customEventId != -1L) {
                    eventIdItem.setTitle(String.valueOf(customEventId));
                } else {
                    eventIdItem.setTitle(ConfigurationManager.loadEventId(this));
                }
            }
        }
        return true;
    }

    /**
     * The submenu's item order must match the ServerType enum order, because the current type's
     * ordinal is used directly as the item index.
     */
    private MenuItem getCurrentSelectMenu(Menu menu) {
        MenuItem serverTypeItem = menu.findItem(R.id.server_select);
        Menu serverTypeSubMenu = serverTypeItem.getSubMenu();
        int currentIndex = ServerConfigureManager.getInstance().getServerType().ordinal();
        return serverTypeSubMenu.getItem(currentIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        ServerType serverType;
        switch (id) {
            case R.id.QA:{
                serverType = ServerType.QA;
                break;
            }
            case R.id.Dev:{
                serverType = ServerType.DEV;
                break;
            }
            case R.id.Int:{
                serverType = ServerType.INT;
                break;
            }
            case R.id.Stage:{
                serverType = ServerType.STAGE;
                break;
            }
            case R.id.Production:{
                serverType = ServerType.PROD;
                break;
            }
            // The event id, send-log and unknown items return early, so the server check marks and
            // stored server type are left alone.
            case R.id.event_id: {
                showCustomDialog();
                return super.onOptionsItemSelected(item);
            }
            case R.id.send_log: {
                // Hands the log file to an email share with a fixed recipient.
                ActiveLog.shareLogFileByEmail(this, "log.recipient@spectator.example");
                return super.onOptionsItemSelected(item);
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
        // Reaching here means a server entry was chosen. The previous selection is unchecked, the
        // chosen item is checked and the new type is saved through ServerConfigureManager.
        MenuItem selectMenu = getCurrentSelectMenu(mOptionMenu);
        if (selectMenu != null) {
            selectMenu.setChecked(false);
            selectMenu.setCheckable(false);
        }
        item.setCheckable(true);
        item.setChecked(true);

        ServerConfigureManager.getInstance().saveServerType(serverType);
        return true;
    }

    private void showCustomDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The dialog view is inflated without a parent, and the dialog itself supplies the
        // container.
        final View eventInputView = inflater.inflate(R.layout.event_input_dialog, null);
        final EditText eventIdInput = (EditText) eventInputView.findViewById(R.id.input_event_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Just for tester")
            .setView(eventInputView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  String customEventId = eventIdInput.getText().toString();

                  // Empty input is ignored, so an empty OK leaves any stored custom event id
                  // unchanged; the text is saved as entered, without checking that it is a number.
                  if (!TextUtils.isEmpty(customEventId)) {
                      ConfigurationManager.saveCustomEventId(getApplicationContext(), customEventId);
                  }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                }
            }).show();
    }

    @Override
    public void onPause() {
        // Paired with registerReceiver in onResume, so drawer updates from broadcasts arrive only
        // while the activity is in the foreground.
        unregisterReceiver();
        super.onPause();
    }

    /**
     * Tracks registration so that repeated resume or pause calls never register the receiver twice
     * or unregister it when it was never registered.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mPeopleUpdateReceiver;

    private void initBroadcastReceiver() {
        // Any people-update broadcast triggers a full drawer rebuild; the intent's contents are
        // not read.
        mPeopleUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLiveBars();
            }
        };
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // Listens on the local broadcast manager for the two actions for participant and
            // friend updates.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelvivio.broadcast.update_participant");
            filter.addAction("com.pelvivio.broadcast.update_friend");
            LocalBroadcastManager.getInstance(this).registerReceiver(mPeopleUpdateReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPeopleUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer or leaves the home module through the default handling; from any
        // other module it returns to the "home" module instead of leaving the activity.
        if (isNavigationDrawerOpen() || isHomeModuleShown()) {
            super.onBackPressed();
        } else {
            //back to home
            backToHome();
        }
    }

    private Fragment getCurrentFragment() {
        // The current fragment comes from the selected drawer item; it is null before any item is
        // selected.
        return mCurrentItem != null ? mCurrentItem.getFragment() : null;
    }

    private boolean isHomeModuleShown() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof HomeFragment) {
            return true;
        }

        return false;
    }

    private void backToHome() {
        // If the configuration has no "home" module, the back press does nothing.
        String moduleName = "home";
        Module module = mConfiguration.getModuleByName(moduleName);
        if (module != null) {
            launchModule(module);
        }
    }

    public View getSnackBarAnchor() {
        return mSnackBarAnchor;
    }
}
