/*
 * Lists call log entries. Each row shows the name and avatar of the portal the entry belongs to,
 * the hotline, the time, a direction icon, a normal-or-video icon and, for outgoing and incoming
 * calls, the duration. Rows are grouped by day: a date header appears on the first row and on any
 * row whose day differs from the row above. Tapping a row opens PortalDetailActivity for that
 * entry's portal. Each bind looks up the portal in DatabaseHandler by the entry's portal id and
 * the user id given to the constructor.
 */
package com.milatro.stringeeapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.PortalDetailActivity;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Kept as given; positions in binds and taps index straight into it.
     */
    private List<CallLog> callLogList;
    private DatabaseHandler db;
    /**
     * Holds the entry of the last bound row and is shared across binds rather than kept for each
     * row.
     */
    private CallLog callLog;
    private String userId;

    public CallLogAdapter(Context context, List<CallLog> mList, String userId) {
        this.context = context;
        this.callLogList = mList;
        this.userId = userId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_call_log, parent, false);
        CallLogHolder holder = new CallLogHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CallLogHolder callLogHolder = (CallLogHolder) holder;
        callLog = new CallLog();
        callLog = callLogList.get(position);
        db = new DatabaseHandler(context);
        // getPortal is keyed by both the portal id and the user id; the portal it returns supplies
        // the row's name and avatar.
        Portal portal = db.getPortal(callLog.getPortalId(), userId);

        callLogHolder.tvName.setText(portal.getName());
        callLogHolder.tvPhone.setText(callLog.getHotline());
        // Date and time are stored as numeric strings; Long.parseLong throws NumberFormatException
        // on any other text.
        callLogHolder.tvTime.setText(Utils.genTime(Long.parseLong(callLog.getDateTime())));

        Utils.displayAvatar(context, portal.getImageUrl(), portal.getName(), callLogHolder.ivLogo, position);

        callLogHolder.tvName.setTextColor(context.getResources().getColor(R.color.primary_text));
        callLogHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.secondary_text));
        // Outgoing and incoming rows show a duration: a stored "0" prints as 00:00, and any other
        // value is parsed as a number and formatted by Utils.genDuration. Missed and rejected rows
        // clear the duration text.
        switch (callLog.getType()) {
            case "call_outgoing":
                callLogHolder.ivType.setImageResource(R.drawable.call_outgoing);
                if (callLog.getCallDuration().equals("0")) {
                    callLogHolder.tvDuration.setText("00:00");
                } else {
                    callLogHolder.tvDuration.setText(Utils.genDuration(Long.parseLong(callLog.getCallDuration())));
                }
                break;
            case "call_incoming":
                callLogHolder.ivType.setImageResource(R.drawable.call_incoming);
                if (callLog.getCallDuration().equals("0")) {
                    callLogHolder.tvDuration.setText("00:00");
                } else {
                    callLogHolder.tvDuration.setText(Utils.genDuration(Long.parseLong(callLog.getCallDuration())));
                }
                break;
            case "call_missed":
                // Missed and rejected rows turn the name and phone text red; the colors set above
                // for every row keep a reused view from showing red on an outgoing or incoming row.
                callLogHolder.tvName.setTextColor(context.getResources().getColor(R.color.red));
                callLogHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.red));
                callLogHolder.ivType.setImageResource(R.drawable.call_missed);
                callLogHolder.tvDuration.setText("");
                break;
            case "call_rejected":
                callLogHolder.tvName.setTextColor(context.getResources().getColor(R.color.red));
                callLogHolder.tvPhone.setTextColor(context.getResources().getColor(R.color.red));
                callLogHolder.ivType.setImageResource(R.drawable.call_rejected);
                callLogHolder.tvDuration.setText("");
        }

        // Only call_normal and call_video set the call-type icon.
        switch (callLog.getCallType()){
            case "call_normal":
                callLogHolder.ivCallType.setImageResource(R.drawable.call_normal);
                break;
            case "call_video":
                callLogHolder.ivCallType.setImageResource(R.drawable.call_video);
                break;
        }

        // Position 0 always gets a header with its date.
        View header = callLogHolder.vHeader;
        if (position == 0) {
            header.setVisibility(View.VISIBLE);
            callLogHolder.tvHeader.setText(Utils.genDateTime(Long.parseLong(callLog.getDateTime())));
        } else {
            header.setVisibility(View.GONE);
        }

        // For later rows the header shows only when the day differs from the previous entry's. For
        // example, if positions 3 and 4 fall on the same day, position 4 gets no header, and
        // position 3 gets one only if its day differs from position 2's.
        if (position > 0) {
            CallLog prevLog = new CallLog();
            prevLog = callLogList.get(position - 1);
            if (!Utils.isSameDay(Long.parseLong(callLog.getDateTime()), Long.parseLong(prevLog.getDateTime()))) {
                callLogHolder.vHeader.setVisibility(View.VISIBLE);
                callLogHolder.tvHeader.setText(Utils.genDateTime(Long.parseLong(callLog.getDateTime())));
            } else {
                callLogHolder.vHeader.setVisibility(View.GONE);
            }
        }

        // position is captured at bind time, and the tap reads the portal id from the list at that
        // index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PortalDetailActivity.class);
                intent.putExtra("portal_id", callLogList.get(position).getPortalId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return callLogList.size();
    }

    /**
     * Holds the row's text and image views, found once in the row_call_log layout.
     */
    public class CallLogHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvPhone, tvTime, tvHeader, tvDuration;
        private ImageView ivLogo, ivType, ivCallType;
        private View vHeader;

        public CallLogHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_portal_name);
            tvPhone = itemView.findViewById(R.id.tv_hotline);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvHeader = itemView.findViewById(R.id.tv_header);
            ivLogo = itemView.findViewById(R.id.iv_logo);
            ivType = itemView.findViewById(R.id.iv_type);
            ivCallType = itemView.findViewById(R.id.iv_call_type);
            vHeader = itemView.findViewById(R.id.v_header);
        }
    }
}
