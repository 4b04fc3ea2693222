/*
 * Binds a list of call log entries to rows, each showing the number, time, duration, a direction
 * icon and an audio or video icon. onCreateViewHolder inflates a row and HistoryHolder looks up
 * its views once. onBindViewHolder fills those views from the entry at the given position. Entries
 * are grouped by day: a date header appears on the first row and on any row whose day differs from
 * the row above. A day gets a single header only if its entries are adjacent in the list.
 */
package com.milatro.stringeeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.model.CallLog;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CallLog> callLogList;
    /**
     * Holds only the entry of the latest bind and is overwritten on every call to
     * onBindViewHolder.
     */
    private CallLog callLog;

    public HistoryAdapter(Context context, List<CallLog> callLogList) {
        this.context = context;
        this.callLogList = callLogList;
    }

    @Override
    public int getItemCount() {
        return callLogList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns HistoryHolder.
        HistoryHolder historyHolder = (HistoryHolder) holder;
        callLog = new CallLog();
        callLog = callLogList.get(position);
        historyHolder.tvPhone.setText(callLog.getHotline());
        // The stored date time is a string of a long; a non-numeric value makes Long.parseLong
        // throw NumberFormatException during binding.
        historyHolder.tvTime.setText(Utils.genTime(Long.parseLong(callLog.getDateTime())));
        historyHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.primary_text));
        // A type matching none of the four cases sets no icon or duration, so the row keeps
        // whatever its recycled view last showed.
        switch (callLog.getType()) {
            case "call_outgoing":
                historyHolder.ivType.setImageResource(R.drawable.call_outgoing);
                // The string "0" is shown as 00:00 directly; any other value is parsed as a long
                // and formatted by Utils.genDuration.
                if (callLog.getCallDuration().equals("0")) {
                    historyHolder.tvDuration.setText("00:00");
                } else {
                    historyHolder.tvDuration.setText(Utils.genDuration(Long.parseLong(callLog.getCallDuration())));
                }
                break;
            case "call_incoming":
                historyHolder.ivType.setImageResource(R.drawable.call_incoming);
                if (callLog.getCallDuration().equals("0")) {
                    historyHolder.tvDuration.setText("00:00");
                } else {
                    historyHolder.tvDuration.setText(Utils.genDuration(Long.parseLong(callLog.getCallDuration())));
                }
                break;
            case "call_missed":
                // Missed and rejected rows turn the number red; every other row had it set back
                // above, so a recycled view does not keep the red.
                historyHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.red));
                historyHolder.ivType.setImageResource(R.drawable.call_missed);
                // Missed and rejected rows clear the duration so a recycled row does not show the
                // last call's value.
                historyHolder.tvDuration.setText("");
                break;
            case "call_rejected":
                historyHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.red));
                historyHolder.ivType.setImageResource(R.drawable.call_rejected);
                historyHolder.tvDuration.setText("");
                break;
        }
        // Only the two known call types set this icon; other values leave the recycled image in
        // place.
        switch (callLog.getCallType()) {
            case "call_normal":
                historyHolder.ivCallType.setImageResource(R.drawable.call_normal);
                break;
            case "call_video":
                historyHolder.ivCallType.setImageResource(R.drawable.call_video);
                break;
        }
        // The first row has no row above it, so it always gets a header with its own date.
        if (position == 0) {
            historyHolder.vHeader.setVisibility(View.VISIBLE);
            historyHolder.tvHeader.setText(Utils.genDateTime(Long.parseLong(callLog.getDateTime())));
        } else {
            historyHolder.vHeader.setVisibility(View.GONE);
        }
        // Example: if positions 3 and 4 fall on the same day by Utils.isSameDay, position 4 hides
        // its header; if position 4 is on an earlier or later day, it shows that date.
        if (position > 0) {
            CallLog callLogPrevious = new CallLog();
            callLogPrevious = callLogList.get(position - 1);
            if (!Utils.isSameDay(Long.parseLong(callLog.getDateTime()), Long.parseLong(callLogPrevious.getDateTime()))) {
                historyHolder.vHeader.setVisibility(View.VISIBLE);
                historyHolder.tvHeader.setText(Utils.genDateTime(Long.parseLong(callLog.getDateTime())));
            } else {
                historyHolder.vHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View rowView = layoutInflater.inflate(R.layout.row_history, parent, false);
        HistoryHolder viewHolder = new HistoryHolder(rowView);
        return viewHolder;
    }

    public class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView tvPhone, tvTime, tvDuration, tvHeader;
        private ImageView ivType, ivCallType;
        private View vHeader;

        public HistoryHolder(View convertView) {
            super(convertView);
            tvPhone = convertView.findViewById(R.id.tv_hotline);
            tvTime = convertView.findViewById(R.id.tv_time);
            tvDuration = convertView.findViewById(R.id.tv_duration);
            tvHeader = convertView.findViewById(R.id.tv_header);
            ivType = convertView.findViewById(R.id.iv_type);
            ivCallType = convertView.findViewById(R.id.iv_call_type);
            vHeader = convertView.findViewById(R.id.v_header);
        }
    }
}
