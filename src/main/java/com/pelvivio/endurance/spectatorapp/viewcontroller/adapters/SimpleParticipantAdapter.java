package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.ParticipantFragment;

import java.util.List;
import java.util.Map;

public class SimpleParticipantAdapter extends SimplePeopleAdapter {
    private static final int ACTION_TEXT_SIZE = 16;
    private static final String KEY_PARTICIPANT_ID = "id";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_STATUS = "status";
    private static final String IS_CHECKED = "isChecked";
    private final ListView mListView;
    private int mHighlightColor;
    private boolean mIsEditable;
    private List<String> mUnreadIds;
    private AlertDialog mTrackingDialog;
    private Fragment mFragment;

    public SimpleParticipantAdapter(Context context, List<? extends Map<String, ?>> data,
                                    @LayoutRes int resId, @NonNull String[] from, @NonNull int[] to, ListView participantList) {
        this(context, data, resId, from, to, false, participantList);
    }

    public SimpleParticipantAdapter(Context context, List<? extends Map<String, ?>> data,
                                    @LayoutRes int resId, @NonNull String[] from, @NonNull int[] to,
                                    boolean isEditable, ListView list) {
        super(context, data, resId, from, to);
        int defaultColor = Configuration.getThemeColor(context);
        mHighlightColor = ColorUtils.convertToHighlight(defaultColor);
        mIsEditable = isEditable;
        mUnreadIds = ParticipantManager.loadUnreadParticipantIds(mContext);
        mListView = list;

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.track_code_dialog, null);
        final EditText trackingCode = (EditText) dialogLayout.findViewById(R.id.input_tracking_code);

        mTrackingDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.track_dialog_title)
                .setView(dialogLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        mTrackingDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(trackingCode, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        Log.i("Adapter", mUnreadIds == null ? "null" : mUnreadIds.toString());
    }

    public SimpleParticipantAdapter(Context context, List<? extends Map<String, ?>> data,
                                    @LayoutRes int resId, @NonNull String[] from, @NonNull int[] to,
                                    boolean isEditable, ListView list, Fragment fragment) {
        this(context, data, resId, from, to, isEditable, list);
        mFragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        bindItemView(position, view);
        return view;
    }

    private void bindItemView(final int position, final View itemView) {
        final ImageView avatar = (ImageView) itemView.findViewById(R.id.friend_avatar);
        ImageView status = (ImageView)itemView.findViewById(R.id.friend_status);

        if (status != null) {
            String statusStr = ((Map<String, ?>) getItem(position)).get(KEY_STATUS).toString();
            if ("StatusFinished".equals(statusStr)) {
                status.setImageResource(R.drawable.avatar_finish);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
        }

        boolean isChecked = isItemChecked(position);

        avatar.setImageDrawable(createAvatar(isChecked, position));

        itemView.setBackgroundColor(mIsEditable && isChecked
                ? mHighlightColor
                : Color.WHITE);

        final String id = getParticipantId(position);

        if (mIsEditable) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("onClick:position", String.valueOf(position));
                    boolean isChecked = !isItemChecked(position);
                    setItemChecked(position, isChecked);
                    ((ImageView) v).setImageDrawable(createAvatar(isChecked, position));
                    itemView.setBackgroundColor(isChecked ? mHighlightColor : Color.WHITE);
                    mListView.setItemChecked(position, isChecked);

                    ToggleListener listener = new ToggleListener(v);
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.flip_out);
                    anim.setAnimationListener(listener);

                    avatar.startAnimation(anim);
                }
            });

            if (ParticipantManager.isMyParticipantId(mContext, id)) {
                avatar.setEnabled(false);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isInEditMode()) {
                            openDetails(itemView);
                        }
                    }
                });
            } else {
                avatar.setEnabled(true);
            }
        }

        View view = itemView.findViewById(R.id.unread);
        if (view != null && mUnreadIds != null) {
            boolean show = mUnreadIds.contains(id);

            if (show) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
        buildAction(itemView, position);
    }

    private void buildAction(final View itemView, final int position) {
        TextView action = (TextView) itemView.findViewById(R.id.friend_action);
        if (action == null) {
            return;
        }

        String value = action.getText().toString();
        if (!Participant.TRACKING_ACTIONS.contains(value)) {
            return;
        }

        action.setTextColor(getColor(R.color.enabled_color));
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, ACTION_TEXT_SIZE);

        boolean isShowTrackingDialog = false;
        switch (value) {
            case "GPS off":
                action.setTextColor(getColor(R.color.disabled_color));
            case "GPS on":
            case "Tracking":
                break;
            case "Track by GPS":
                action.setTextColor(getColor(R.color.activated_color));
                isShowTrackingDialog = true;
                break;
            default:
                break;
        }

        final boolean showDialog = isShowTrackingDialog;

        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInEditMode()) {
                    openDetails(itemView, showDialog);
                } else {
                    if (!ParticipantManager.isMyParticipantId(mContext, getParticipantId(position))) {
                        toggleItem(position);
                    }
                }
            }
        });
    }

    private String getParticipantId(int position) {
        return ((Map<String, ?>) getItem(position)).get(KEY_PARTICIPANT_ID).toString();
    }

    private void openDetails(View itemView) {
        openDetails(itemView, false);
    }

    private void openDetails(View itemView, boolean isShowTrackingDialog) {
        if (mFragment != null && mFragment instanceof ParticipantFragment) {
            ((ParticipantFragment)mFragment).enterParticipantDetails(itemView, isShowTrackingDialog);
        }
    }

    private int getColor(@ColorRes int resource) {
        return mContext.getResources().getColor(resource);
    }

    // Create the avatar icon.
    protected Drawable createAvatar(boolean isChecked, int position) {
        Drawable avatar;
        if (mIsEditable && isChecked) {
            avatar = IconUtils.buildCheckedAvatar(mContext, 20);
        } else {
            Map<String, ?> item = ((Map<String, ?>) getItem(position));
            Object avatarValue = item.get(KEY_AVATAR);
            String imagePathPrefix = avatarValue != null ? avatarValue.toString() : null;

            if (imagePathPrefix != null) {
                String icon = imagePathPrefix.replace(ABBR_ICON_PREFIX, "").replace("}", "");
                avatar = IconUtils.buildAvatar(mContext, icon, 20);
            } else {
                avatar = IconUtils.buildCheckedAvatar(mContext, 20);
            }
        }
        return avatar;
    }

    public boolean isItemChecked(int position) {
        Object item = position < getCount()
                ? getItem(position)
                : null;

        if (item != null && item instanceof Map) {
            Object isChecked = ((Map<?, ?>) item).get(IS_CHECKED);
            if (isChecked != null && isChecked instanceof Boolean) {
                return (Boolean) isChecked;
            }
        }

        return false;
    }

    public void setItemChecked(int position, boolean isChecked) {
        Object item = position < getCount()
                ? getItem(position)
                : null;

        if (item != null && item instanceof Map) {
            item = getItem(position);

            ((Map<String, Object>) item).put(IS_CHECKED, isChecked);
        }
    }

    private boolean isInEditMode() {
        return isInEditMode(mListView);
    }

    private boolean isInEditMode(View view) {
        boolean result = false;
        if (view != null) {
            if (view instanceof ListView) {
                int checkedItemCount = ((ListView) view).getCheckedItemCount();
                result = checkedItemCount > 0;
            } else {
                result = view.isInEditMode();
            }
        }
        return result;
    }

    public void toggleItem(int position) {
        int index = position - mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(index);
        if (view != null) {
            ImageView avatar = (ImageView) view.findViewById(R.id.friend_avatar);
            avatar.performClick();
        } else {
            Log.i("toggleItem", position + ":" + mListView.getFirstVisiblePosition());
        }
    }

    public void reset() {
        Log.i("reset", "data size:" + getCount());
        int count = getCount();
        for (int position = 0; position < count; position++) {
            Object item = getItem(position);
            Log.i("item", item.toString());
            if (item instanceof Map) {
                Object isChecked = ((Map<?, ?>) item).get(IS_CHECKED);
                if (isChecked instanceof Boolean && (Boolean) isChecked)
                    if (position >= mListView.getFirstVisiblePosition()
                            && position <= mListView.getLastVisiblePosition()) {
                        Log.i("reset", ((Map<?, ?>) item).get(KEY_PARTICIPANT_ID).toString() + ":" + position);
                        toggleItem(position);
                    } else {
                        setItemChecked(position, false);
                        Log.i("reset data", ((Map<?, ?>) item).get(KEY_PARTICIPANT_ID).toString());
                    }
            }
        }
    }

    public void readParticipantById(String participantId) {
        if (mUnreadIds != null && !mUnreadIds.isEmpty()) {
            mUnreadIds.remove(participantId);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mUnreadIds = ParticipantManager.loadUnreadParticipantIds(mContext);
        Log.i("setChange", mUnreadIds == null ? "null" : mUnreadIds.toString());
        super.notifyDataSetChanged();
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    private class ToggleListener implements Animation.AnimationListener {

        private ImageView mAvatar;

        public ToggleListener(View v) {
            mAvatar = (ImageView)v;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.flip_in);
            mAvatar.startAnimation(anim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
