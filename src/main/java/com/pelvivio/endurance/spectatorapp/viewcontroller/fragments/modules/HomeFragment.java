/*
 * Builds the home screen as a grid of tile cards taken from Configuration. Each tile either opens
 * a module through HomeActivity or starts a link's intent. The grid is cleared and rebuilt on
 * every resume. The tile titled People carries an unread badge, refreshed by a local broadcast
 * receiver registered in onResume and unregistered in onPause. A GPS alert bar shows while
 * participant tracking is on and opens the tracked participant's details. The module JSON in the
 * arguments decides whether the powered-by logo is visible.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.Link;
import com.pelvivio.endurance.spectatorapp.model.Module;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.Tile;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.BaseEventFragment;
import com.blunderer.materialdesignlibrary.views.CardView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomeFragment extends BaseEventFragment {
    /**
     * Matched case-insensitively against each tile's context-free title to find the People tile.
     */
    private static final String PEOPLE = "People";

    private Context mContext;
    private GridLayout mGrid;
    private int mTileSide;
    private CardView mPeopleTile;

    /**
     * Created in onCreateView. isReceiverRegistered keeps it from being registered or unregistered
     * twice.
     */
    private BroadcastReceiver mPeopleUpdateReceiver;

    private boolean isReceiverRegistered;

    private FriendManager mFriendManager;
    private View mGpsAlertBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mFriendManager = new FriendManager(mContext);

        View root = inflater.inflate(R.layout.fragment_home_page, container, false);

        //create matrix
        mGrid = (GridLayout) root.findViewById(R.id.home_page_grid);
        // Width per grid column, used by addTile as the unit for a tile's width. For example, a
        // measured width of 900 with 3 columns gives 300.
        mTileSide = mGrid.getMeasuredWidth() / mGrid.getColumnCount();

        // The "module" argument holds JSON that Gson parses into a ModulesEntity. Its hide-logo
        // flag chooses between GONE and VISIBLE for the powered-by image.
        String json = getArguments().getString("module");
        Gson gson = new Gson();
        ConfigEntity.ModulesEntity module = gson.fromJson(json, ConfigEntity.ModulesEntity.class);
        boolean isHidden = module.getParams().isHideActiveLogo();
        ImageView poweredBy = (ImageView) root.findViewById(R.id.powered_by);

        if (isHidden) {
            poweredBy.setVisibility(View.GONE);
        } else {
            poweredBy.setVisibility(View.VISIBLE);
        }

        initGpsAlertBar(root);
        initBroadcastReceiver();

        return root;
    }

    private void addTile(int row, int col, final Tile tile) {
        CardView tileView = createTileUi(tile);

        //add to grid
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, row, row),
                GridLayout.spec(GridLayout.UNDEFINED, col, col));
        param.width = mTileSide * col;
        param.setGravity(Gravity.FILL);
        mGrid.addView(tileView, param);
    }

    private CardView createTileUi(final Tile tile) {
        // create view
        CardView tileView = new CardView(mContext);
        tileView.setDescription(tile.getTitle(mContext));
        tileView.setImagePosition(2);
        // The theme's selectable background, used as foreground, gives the card touch feedback.
        tileView.setForeground(getSelectedItemDrawable());
        tileView.setClickable(true);
        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTile(tile);
            }
        });

        // Remembering the People tile here lets its badge be set as soon as the card is built and
        // updated later by the receiver.
        if (PEOPLE.equalsIgnoreCase(tile.getTitle())) {
            mPeopleTile = tileView;
            checkPeopleUnread();
        }

        ImageView thumbnail = (ImageView) tileView.findViewById(R.id.thumbnail);
        int thumbnailId = tile.getPlaceholder(mContext);
        // The placeholder is shown both while the icon loads and if loading fails.
        Picasso.with(mContext)
                .load(tile.getIcon())
                .placeholder(thumbnailId)
                .error(thumbnailId)
                .into(thumbnail);
        return tileView;
    }

    private void onClickTile(Tile tile) {
        Object target = tile.getTarget();
        // Targets that are neither Module nor Link are ignored.
        if (target instanceof Module) {
            launchModule((Module) target);

        } else if (target instanceof Link) {
            launchLink((Link) target);
        }
    }

    private void launchModule(Module module) {
        // Modules open only when the host is a HomeActivity.
        if (mContext instanceof HomeActivity) {
            ((HomeActivity) mContext).launchModule(module);
        }
    }

    private void launchLink(Link link) {
        startActivity(link.getTarget());
    }

    private Drawable getSelectedItemDrawable() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        // The TypedArray is recycled after the drawable is read, so the drawable is taken out
        // first.
        TypedArray ta = mContext.obtainStyledAttributes(attrs);
        Drawable selectedItemDrawable = ta.getDrawable(0);
        ta.recycle();
        return selectedItemDrawable;
    }

    private void renderTiles() {
        Configuration configuration = new Configuration(mContext);
        List<Tile> tiles = configuration.getTiles();
        for (Tile tile : tiles) {
            // The size is expected to look like "2x1", with single-digit dimensions in its first
            // three characters: "2x1" gives row 2 and col 1. A string shorter than three
            // characters throws StringIndexOutOfBoundsException.
            String[] size = tile.getSize().substring(0, 3).split("x");

            int row = Integer.valueOf(size[0]);
            int col = Integer.valueOf(size[1]);
            addTile(row, col, tile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkGpsAlertBar();
        // Clearing first keeps each resume from appending a second set of tiles.
        mGrid.removeAllViews();
        renderTiles();
        registerReceiver();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts are only handled while the
        // fragment is resumed.
        unregisterReceiver();
        super.onPause();
    }

    private void initBroadcastReceiver() {
        mPeopleUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkPeopleUnread();
            }
        };
    }

    /**
     * Does nothing until the People tile has been rendered.
     */
    private void checkPeopleUnread() {
        if (mPeopleTile != null) {
            ImageView unreadView = (ImageView) mPeopleTile.findViewById(R.id.unread);
            if (unreadView != null) {
                if (hasUnreadPeople()) {
                    unreadView.setImageResource(R.drawable.unread_indicator);
                    unreadView.setVisibility(View.VISIBLE);
                } else {
                    unreadView.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean hasUnreadPeople() {
        // False when there is no FriendManager. Otherwise either an unread participant or an
        // unread friend shows the badge.
        return mFriendManager != null && (ParticipantManager.hasUnreadParticipant(mContext) || mFriendManager.hasUnreadFriend());
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // Updates to either participants or friends trigger a badge check.
            filter.addAction("com.pelvivio.broadcast.update_participant");
            filter.addAction("com.pelvivio.broadcast.update_friend");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mPeopleUpdateReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPeopleUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    private void initGpsAlertBar(View root) {
        mGpsAlertBar = root.findViewById(R.id.gps_alert_bar);
        if (mGpsAlertBar != null) {
            mGpsAlertBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing when no tracked participant is stored.
                    Participant participant = ParticipantManager.loadMyTrackingParticipant(mContext);
                    if (participant != null) {
                        Intent intent = new Intent(mContext, ParticipantDetailsActivity.class);
                        intent.putExtra("ParticipantId", participant.getParticipantId());
                        intent.putExtra("ParticipantName", participant.getName());
                        intent.putExtra("KmlFileName", ConfigurationManager.loadParticipantKmlName(mContext));
                        startActivity(intent);
                    }
                }
            });
            // Sets the bar's starting visibility here; onResume checks it again each time.
            checkGpsAlertBar();
        }
    }

    private void checkGpsAlertBar() {
        if (mGpsAlertBar != null) {
            if (ParticipantManager.isGpsTrackingEnabled(mContext)) {
                mGpsAlertBar.setVisibility(View.VISIBLE);
            } else {
                mGpsAlertBar.setVisibility(View.GONE);
            }
        }
    }
}
