/*
 * Lists a participant's division placings, one row per entry, showing the division name, the place
 * and the total it is out of.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;

import java.util.ArrayList;
import java.util.List;

public class ParticipantDivisionAdapter extends RecyclerView.Adapter<ParticipantDivisionAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ParticipantEntity.ResultEntity.DivisionPlaceEntity> mData;

    public ParticipantDivisionAdapter(Context context, List<ParticipantEntity.ResultEntity.DivisionPlaceEntity> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount and binding work with no data.
        if (data == null) {
            mData = new ArrayList<>();
        } else {
            mData = data;
        }
    }

    public void setData(List<ParticipantEntity.ResultEntity.DivisionPlaceEntity> data) {
        // Takes the list as given, without the constructor's null replacement, and does not notify
        // the view.
        this.mData = data;
    }

    @Override
    public ParticipantDivisionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.participant_details_division_row, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParticipantDivisionAdapter.ViewHolder holder, int position) {
        ParticipantEntity.ResultEntity.DivisionPlaceEntity item = mData.get(position);
        holder.nameTV.setText(item.getName());
        // Place and total appear as plain numbers; place 3 of 120 shows "3" and "of 120".
        holder.placeTV.setText("" + item.getPlace());
        holder.totalTV.setText("of " + item.getTotal());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTV;
        TextView placeTV;
        TextView totalTV;

        public ViewHolder(View itemView) {
            super(itemView);
            nameTV = (TextView) itemView.findViewById(R.id.participant_details_division_name);
            placeTV = (TextView) itemView.findViewById(R.id.participant_details_division_place);
            totalTV = (TextView) itemView.findViewById(R.id.participant_details_division_total);
        }
    }

}
