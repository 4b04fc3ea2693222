/*
 * Loads the current user's portals once in onCreate; onCreateView then shows either the empty
 * message or a PortalAdapter list.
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
import com.milatro.stringeeapp.adapter.PortalAdapter;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay listing every portal stored for the logged-in user. It is added by HotlineFragment,
 * which is its target for Constant.REQUEST_SHOW_PORTAL.
 */
public class PortalFragment extends Fragment {
    private TextView tvNoPortal;
    private RecyclerView rvPortal;
    private PortalAdapter portalAdapter;
    private List<Portal> portalList;
    private String userId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_portal, container, false);

        tvNoPortal = view.findViewById(R.id.tv_no_portal);
        rvPortal = view.findViewById(R.id.rv_portal);
        initPortal();
        return view;
    }

    /**
     * Needs portalList from onCreate, which runs before onCreateView. An empty list shows
     * tv_no_portal and hides the list.
     */
    private void initPortal() {
        if (portalList.size() == 0) {
            tvNoPortal.setVisibility(View.VISIBLE);
            rvPortal.setVisibility(View.GONE);
        } else {
            tvNoPortal.setVisibility(View.GONE);
            rvPortal.setVisibility(View.VISIBLE);
            rvPortal.setHasFixedSize(true);
            rvPortal.setLayoutManager(new LinearLayoutManager(getContext()));
            // Mode "show_portal" and the four-argument constructor, unlike the "select_portal"
            // mode that ListPortalFragment uses.
            portalAdapter = new PortalAdapter(getContext(), portalList, this, "show_portal");
            rvPortal.setAdapter(portalAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
        DatabaseHandler db = new DatabaseHandler(getContext());
        // The empty list is replaced at once by the database result, so portals stored while the
        // overlay is open appear only when it is recreated.
        portalList = new ArrayList<>();
        portalList = db.getAllPortal(userId);
    }
}
