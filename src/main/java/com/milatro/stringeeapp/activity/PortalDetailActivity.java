/*
 * Shows one portal, chosen by the "portal_id" extra, for the user id stored in preferences.
 * getPortal loads the portal from the local database and fills in the name, link and avatar. It
 * then builds three lists: agent numbers, hotlines, and the call history for that portal and user.
 * Because onResume calls getPortal as well, each return to this screen rebuilds everything from
 * the database.
 */
package com.milatro.stringeeapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.adapter.AgentNumberAdapter;
import com.milatro.stringeeapp.adapter.HistoryAdapter;
import com.milatro.stringeeapp.adapter.HotlineAdapter;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.CallLog;
import com.milatro.stringeeapp.model.Portal;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PortalDetailActivity extends AppCompatActivity {
    private ImageView ivLogo;
    private ImageButton btnBack;
    private TextView tvPortalName, tvLinkPortal;
    private RecyclerView rvHistory, rvHotline, rvAgentNumber;
    private View vAgentNumber;

    private HistoryAdapter historyAdapter;
    private List<CallLog> callLogList;
    private HotlineAdapter hotlineAdapter;
    private AgentNumberAdapter agentNumberAdapter;
    private DatabaseHandler databaseHandler;

    private Portal portal;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_detail);
        databaseHandler = new DatabaseHandler(this);
        // With no stored id an empty string is used, and it is passed to each database query
        // unchanged.
        userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");

        initView();
        getPortal();
    }

    private void initView() {
        ivLogo = findViewById(R.id.iv_logo);
        tvPortalName = findViewById(R.id.tv_portal_name);
        tvLinkPortal = findViewById(R.id.tv_link_portal);
        rvHistory = findViewById(R.id.rv_history);
        rvHotline = findViewById(R.id.rv_hotline);
        rvAgentNumber = findViewById(R.id.rv_agent_number);
        vAgentNumber = findViewById(R.id.v_agent_number);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getPortal() {
        String portalID = getIntent().getStringExtra("portal_id");
        portal = new Portal();
        portal = databaseHandler.getPortal(portalID, userId);
        tvPortalName.setText(portal.getName());
        tvLinkPortal.setText(portal.getLinkPortal());
        // A value from 0 to 4 inclusive, drawn again on each load, is passed to
        // Utils.displayAvatar together with the image URL and the name.
        Random random = new Random();
        int rand = random.nextInt(5);
        Utils.displayAvatar(this, portal.getImageUrl(), portal.getName(), ivLogo, rand);
        // Agent numbers, hotlines and history are built in that order, each with its own vertical
        // RecyclerView.
        initAgentNumber();
        initHotline();
        initHistory();
    }

    private void initHistory() {
        callLogList = new ArrayList<>();
        // The history is limited to calls of this portal made by the current user.
        callLogList = databaseHandler.getCallLog(portal.getId(), userId);
        historyAdapter = new HistoryAdapter(this, callLogList);
        rvHistory.setHasFixedSize(true);
        rvHistory.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvHistory.setAdapter(historyAdapter);
    }

    private void initHotline() {
        hotlineAdapter = new HotlineAdapter(this, portal);
        rvHotline.setHasFixedSize(true);
        rvHotline.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvHotline.setAdapter(hotlineAdapter);
    }

    private void initAgentNumber() {
        // The section is hidden only when the agent-number list is null; a non-null empty list
        // still shows the section, with no rows.
        if (portal.getAgentNumbers() != null) {
            vAgentNumber.setVisibility(View.VISIBLE);
            agentNumberAdapter = new AgentNumberAdapter(this, portal);
            rvAgentNumber.setHasFixedSize(true);
            rvAgentNumber.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rvAgentNumber.setAdapter(agentNumberAdapter);
        } else {
            vAgentNumber.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first display this runs right after onCreate's own call, so the data loads twice.
        getPortal();
    }
}
