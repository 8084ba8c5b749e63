package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.utils.CircleTransform;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that renders "{abbrIcon-...}" image values as abbreviation avatars, image resource ids
 * as resources and any other value as an image URL loaded with Picasso.
 * <p>
 * A {@link com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimplePeopleAdapter.ViewHolder} is created
 * using {@link #createViewHolder(int)} and can be retrieved using {@link View#getTag()}
 */
public class SimplePeopleAdapter extends SimpleAdapter {

    protected static final String ABBR_ICON_PREFIX = "{abbrIcon-";
    protected Context mContext;
    private CircleTransform mCircleTransform;

    public SimplePeopleAdapter(final @NonNull Context context, @NonNull List<? extends Map<String, ?>> data,
                                @LayoutRes int resId, @NonNull String[] from, @NonNull int[] to) {
        super(context, data, resId, from, to);
        mContext = context;
        mCircleTransform = new CircleTransform(context);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                if (!TextUtils.isEmpty(value) && value.startsWith(ABBR_ICON_PREFIX)) {
                    String icon = value.replace(ABBR_ICON_PREFIX, "").replace("}", "");
                    Drawable avatar = IconUtils.buildAvatar(mContext, icon, 0);
                    v.setImageDrawable(avatar);
                } else {
                    v.setImageResource(Integer.parseInt(value));
                }
            } catch (NumberFormatException nfe) {
                Picasso.with(mContext)
                        .load(value)
                        .error(R.drawable.default_avatar)
                        .transform(mCircleTransform)
                        .into(v);
            }
        } else {
            v.setImageDrawable(null);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        bindView(position, view);
        return view;
    }

    private void bindView(final int position, final View view) {
        ViewHolder holder = createViewHolder(position);
        View avatarIcon = null;
        View actionText = null;
        View unreadIcon = null;

        if (view != null) {
            view.setTag(holder);
            avatarIcon = view.findViewById(R.id.friend_avatar);
            actionText = view.findViewById(R.id.friend_action);
            unreadIcon = view.findViewById(R.id.unread);
        }

        if (avatarIcon != null) {
            avatarIcon.setTag(holder);
        }

        if (actionText != null) {
            actionText.setTag(holder);
            if (!TextUtils.isEmpty(holder.action)) {
                actionText.setVisibility(View.VISIBLE);
            } else {
                actionText.setVisibility(View.GONE);
            }
        }

        if (unreadIcon != null) {
            unreadIcon.setVisibility(holder.isUnread ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    protected ViewHolder createViewHolder(int position) {
        ViewHolder holder = null;
        Object object = getItem(position);
        if (object instanceof Map<?, ?>) {
            Map<String, ?> stringMap = (Map<String, ?>)object;
            holder = JavaBeanConverter.convertToBean(stringMap, ViewHolder.class);
        }

        if (holder == null) {
            holder = new ViewHolder();
        }
        holder.setPosition(position);
        return holder;
    }

    public static class ViewHolder {
        String id;
        String status;
        String avatar;
        String name;
        String action;
        boolean isChecked;
        int position;
        boolean isUnread;

        public void setId(String id) {
            this.id = id;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setIsChecked(boolean checked) {
            isChecked = checked;
        }

        public String getStatus() {
            return status;
        }

        public String getId() {
            return id;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }

        public String getAction() {
            return action;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isUnread() {
            return isUnread;
        }

        public void setIsUnread(boolean isUnread) {
            this.isUnread = isUnread;
        }
    }
}
