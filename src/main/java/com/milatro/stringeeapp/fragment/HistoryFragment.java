/*
 * Lists, for the signed-in user, the latest call log entry of each stored portal, or shows a
 * no-history message when there is none. onCreate opens the database and reads the user id from
 * preferences, and initCallLog rebuilds the list both when the view is created and on every
 * resume, so calls made elsewhere appear on return.
 */
package com.milatro.stringeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.adapter.CallLogAdapter;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private static final String TAG = "MilatroHistory";

    private RecyclerView rvCallLog;
    private TextView tvNoHistory;

    private List<CallLog> callLogList;
    private CallLogAdapter callLogAdapter;
    private String userId;
    private DatabaseHandler db;
    private List<Portal> portalList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHandler(getContext());
        userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        tvNoHistory = view.findViewById(R.id.tv_no_history);
        rvCallLog = view.findViewById(R.id.rv_call_log);
        initCallLog();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initCallLog();
    }

    /**
     * Both lists are rebuilt from the database on each call, and a new adapter is attached each
     * time instead of updating the old one.
     */
    private void initCallLog() {
        portalList = new ArrayList<>();
        callLogList = new ArrayList<>();
        portalList = db.getAllPortal(userId);
        for (int i = 0; i < portalList.size(); i++) {
            CallLog callLog = db.getLastCallLog(portalList.get(i).getId(), userId);
            // An entry whose portal id is null counts as no call for that portal and is skipped.
            if (callLog.getPortalId() != null)
                callLogList.add(callLog);
        }
        if (callLogList.size() == 0) {
            tvNoHistory.setVisibility(View.VISIBLE);
            rvCallLog.setVisibility(View.GONE);
        } else {
            tvNoHistory.setVisibility(View.GONE);
            rvCallLog.setVisibility(View.VISIBLE);
            rvCallLog.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            rvCallLog.setLayoutManager(linearLayoutManager);
            callLogAdapter = new CallLogAdapter(getContext(), callLogList, userId);
            rvCallLog.setAdapter(callLogAdapter);
        }
    }
}
