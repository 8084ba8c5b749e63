package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;

import java.util.List;
import java.util.Map;

/**
 * SimplePeopleAdapter whose row holders can also carry a FriendEntity.
 */
public class SimpleFriendAdapter extends SimplePeopleAdapter {


    /**
     * Constructor
     *
     * @param context  The context where the View associated with this SimpleAdapter is running
     * @param data     A list of Maps. Each entry in the list corresponds to one row in the
     *                 list. The Maps contain the data for each row, and should include all
     *                 the entries specified in "from"
     * @param resource Resource identifier of a view layout that defines the views for this list
     *                 item. The layout file should include at least those named views defined in "to"
     * @param from     A list of column names that will be added to the Map associated with each
     *                 item.
     * @param to       The views that should display column in the "from" parameter. These should all be
     *                 TextViews. The first N views in this list are given the values of the first N columns
     */
    public SimpleFriendAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * A Map row is converted into a holder by JavaBeanConverter. A non-Map item or a null
     * conversion result falls back to an empty holder.
     */
    @Override
    protected ViewHolder createViewHolder(int position) {
        Object item = getItem(position);
        SimpleFriendAdapter.ViewHolder holder = null;
        if (item instanceof Map) {
            holder = JavaBeanConverter.convertToBean((Map) item, SimpleFriendAdapter.ViewHolder.class);
        }
        if (holder == null) {
            holder = new SimpleFriendAdapter.ViewHolder();
        }
        return holder;
    }

    /**
     * Adds the friend entity to the base holder's fields.
     */
    public static class ViewHolder extends SimplePeopleAdapter.ViewHolder {
        private FriendEntity entity;

        public FriendEntity getEntity() {
            return entity;
        }

        public void setEntity(FriendEntity entity) {
            this.entity = entity;
        }
    }
}
