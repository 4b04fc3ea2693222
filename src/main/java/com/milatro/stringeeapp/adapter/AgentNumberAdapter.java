/*
 * Shows one row per agent number of a single Portal. Tapping a row checks for a network
 * connection, then starts a call to that number through MakeCallUtil while a progress dialog is
 * shown. The portal's agent number list provides the row count, the row text and the number called
 * on tap.
 */
package com.milatro.stringeeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.MakeCallUtil;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.model.Portal;

public class AgentNumberAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Overwritten on every bind and every tap, so it holds only the last number used, not a value
     * for each row.
     */
    private String phone;
    private Portal portal;

    public AgentNumberAdapter(Context context, Portal portal) {
        this.context = context;
        this.portal = portal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_hotline, parent, false);
        EnterprisePhoneHolder holder = new EnterprisePhoneHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EnterprisePhoneHolder enterprisePhoneHolder = (EnterprisePhoneHolder) holder;
        // Row text, the click handler and getItemCount all use getAgentNumbers.
        phone = portal.getAgentNumbers().get(position).getNumber();
        enterprisePhoneHolder.tvPhone.setText(phone);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read again by position at tap time, because binding other rows may
                // have overwritten the phone field since.
                phone = portal.getAgentNumbers().get(position).getNumber();
                makeCall(portal, phone);
            }
        });

    }

    /**
     * context must be an AppCompatActivity, because the dialog is shown through its fragment
     * manager. The same dialog instance is passed to MakeCallUtil.
     */
    private void makeCall(Portal portal, String phone) {
        if (!Utils.isNetworkAvailable(context)) {
            Utils.reportMessage(context, context.getResources().getString(R.string.netword_required));
        } else {
            ProgressDialog progressDialog = ProgressDialog.getInstance();
            progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.app_name));
            MakeCallUtil.getInstance(context, progressDialog).call(portal, phone);
        }
    }

    @Override
    public int getItemCount() {
        return portal.getAgentNumbers().size();
    }

    public class EnterprisePhoneHolder extends RecyclerView.ViewHolder {

        private TextView tvPhone;

        public EnterprisePhoneHolder(View itemView) {
            super(itemView);
            tvPhone = itemView.findViewById(R.id.tv_hotline);
        }
    }
}
