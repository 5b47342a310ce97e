/*
 * RecyclerView adapter that lists an enquiry's follow-up activities. Each row maps the activity
 * type through EnquiryFollowup to a label, and call, demo and counselling types also get a colored
 * strip and an icon. The presenter turns each end time into separate date and time text. Tapping a
 * row's status-update text hands that activity to the listener set through setListener, and
 * updateActivities swaps the contents and redraws every row.
 */
package co.valmera.app.ui.tutor.enquiry.details;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.R;
import co.valmera.app.data.model.enquiry.EnquiryActivity;
import co.valmera.app.data.model.enquiry.EnquiryFollowup;

import com.github.siyamed.shapeimageview.CircularImageView;

import co.valmera.app.ui.base.BaseViewHolder;
import co.valmera.app.utils.ErrorLogger;

import java.util.ArrayList;

public class EnquiryActivitiesAdapter extends RecyclerView.Adapter<EnquiryActivitiesAdapter.EnquiryActivitiesViewHolder> {

    public Context context;
    /**
     * Kept by reference: updateActivities clears and refills this same list, so a list passed to
     * the constructor is changed too.
     */
    public ArrayList<EnquiryActivity> activities;
    /**
     * Used here only to format end times.
     */
    public ActivityPresenterCallback<ActivityView> presenter;
    /**
     * Null until setListener is called; taps are ignored until then.
     */
    public FollowupClickListener listener;

    public interface FollowupClickListener{
        void onActivityClicked(EnquiryActivity enquiryActivity);
    }

    public EnquiryActivitiesAdapter(Context context, ArrayList<EnquiryActivity> activities, ActivityPresenterCallback<ActivityView> presenter) {
        this.context = context;
        this.activities = activities;
        this.presenter = presenter;
    }

    @Override
    public EnquiryActivitiesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_enquiry_activity_list, parent, false);
        return new EnquiryActivitiesViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(EnquiryActivitiesViewHolder holder, int position) {
        EnquiryActivity enquiryActivity = activities.get(position);
        // When the lookup yields null, the row keeps the blank values set below.
        EnquiryFollowup followupValue = EnquiryFollowup.valueOfFollowupValue(enquiryActivity.getType(), context);
        // Every field is cleared first because holders are recycled; otherwise a row could show
        // the previous row's label, icon or time.
        holder.tv_activity.setText("");
        holder.view_activity_color.setBackground(null);
        holder.civ_activity.setImageDrawable(null);
        holder.tv_activity_date.setText("");
        holder.tv_activity_time.setText("");
        if (followupValue != null) {
            holder.tv_activity.setText(followupValue.getName());
            // The match ignores case; any other value shows the label with no strip or icon.
            if (followupValue.getValue().equalsIgnoreCase("call")) {
                holder.view_activity_color.setBackground(ErrorLogger.getDrawable(R.drawable.shape_rectangle_filled_green_r10_bl_tl, context));
                holder.civ_activity.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_call_green, context));
            } else if (followupValue.getValue().equalsIgnoreCase("demo")) {
                holder.view_activity_color.setBackground(ErrorLogger.getDrawable(R.drawable.shape_rectangle_filled_orange_r10_bl_tl, context));
                holder.civ_activity.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_demo_class, context));
            } else if (followupValue.getValue().equalsIgnoreCase("counselling")) {
                holder.view_activity_color.setBackground(ErrorLogger.getDrawable(R.drawable.shape_rectangle_filled_blue_r10_bl_tl, context));
                holder.civ_activity.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_counselling, context));
            }
        }

        // isEmpty covers both null and empty strings, and either leaves date and time blank.
        if (!TextUtils.isEmpty(enquiryActivity.getEndTime())) {
            // The pattern tells the presenter how to read the stored string; the Z is a quoted
            // literal, not a time-zone pattern letter.
            holder.tv_activity_date.setText(presenter.getFormattedDate(enquiryActivity.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            holder.tv_activity_time.setText(presenter.getFormattedTime(enquiryActivity.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        }
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    public void setListener(FollowupClickListener listener) {
        this.listener = listener;
    }

    /**
     * Non-static inner class, so the click handler can read the adapter's listener and list.
     */
    public class EnquiryActivitiesViewHolder extends BaseViewHolder{

        @BindView(R.id.view_activity_color)
        public View view_activity_color;
        @BindView(R.id.tv_activity)
        public TextView tv_activity;
        @BindView(R.id.civ_activity)
        public CircularImageView civ_activity;
        @BindView(R.id.tv_activity_date)
        public TextView tv_activity_date;
        @BindView(R.id.tv_activity_time)
        public TextView tv_activity_time;
        @BindView(R.id.tv_followup_status_update)
        public TextView tv_followup_status_update;

        public EnquiryActivitiesViewHolder(Context context, View view) {
            super(context, view);
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.tv_followup_status_update)
        public void onFollowupStatusUpdateClicked() {
            int position = getAdapterPosition();
            // NO_POSITION is -1, which occurs while a row is being removed or not yet laid out;
            // passing it to activities.get would throw.
            if (position == RecyclerView.NO_POSITION || listener == null) {
                return;
            }

            listener.onActivityClicked(activities.get(position));
        }
    }

    public void updateActivities(ArrayList<EnquiryActivity> activities) {
        // notifyDataSetChanged rebinds every row, because no per-item changes are computed.
        this.activities.clear();
        this.activities.addAll(activities);
        notifyDataSetChanged();
    }
}
