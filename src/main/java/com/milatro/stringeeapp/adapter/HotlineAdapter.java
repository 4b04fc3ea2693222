/*
 * Shows the hotline numbers of one portal as rows and starts a call to the number that is tapped.
 * The row count and each row's text are read from portal.getHotlines() whenever they are needed,
 * so that list is the data source. A tap checks for network and shows the shared progress dialog.
 * It then hands the portal and number to MakeCallUtil.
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

public class HotlineAdapter extends RecyclerView.Adapter {
    private Context context;
    private Portal portal;
    /**
     * Shared by all rows and overwritten on every bind and every click.
     */
    private String phone;

    public HotlineAdapter(Context context, Portal portal) {
        this.context = context;
        this.portal = portal;
    }

    @Override
    public int getItemCount() {
        return portal.getHotlines().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EnterprisePhoneHolder enterprisePhoneHolder = (EnterprisePhoneHolder) holder;
        phone = portal.getHotlines().get(position).getNumber();
        enterprisePhoneHolder.tvPhone.setText(phone);

        // Each bind sets a new listener that captures this position. The click reads the number
        // again at click time, so it does not depend on the shared phone field, which later binds
        // change.
        enterprisePhoneHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = portal.getHotlines().get(position).getNumber();
                makeCall(portal, phone);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rowView = layoutInflater.inflate(R.layout.row_hotline, parent, false);
        EnterprisePhoneHolder viewHolder = new EnterprisePhoneHolder(rowView);
        return viewHolder;
    }

    public class EnterprisePhoneHolder extends RecyclerView.ViewHolder {
        private TextView tvPhone;

        public EnterprisePhoneHolder(View convertView) {
            super(convertView);
            tvPhone = convertView.findViewById(R.id.tv_hotline);
        }
    }

    /**
     * Without network only a message is shown. Otherwise the progress dialog is shown first, and
     * the same dialog instance is passed to MakeCallUtil.
     */
    private void makeCall(Portal portal, String phone) {
        if (Utils.isNetworkAvailable(context) == false) {
            Utils.reportMessage(context, context.getResources().getString(R.string.netword_required));
        } else {
            ProgressDialog progressDialog = ProgressDialog.getInstance();
            // The context must be an AppCompatActivity for this cast, or the click throws
            // ClassCastException.
            progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.app_name));
            MakeCallUtil makeCallUtil = MakeCallUtil.getInstance(context, progressDialog);
            makeCallUtil.call(portal, phone);
        }
    }
}
