/*
 * Dialog listing the portals passed in its arguments. onCreate reads the list under "portal", the
 * video-call flag and the hotline; onCreateView hands all three to PortalAdapter with the mode
 * "select_portal", the same action string HotlineFragment registers its receiver for.
 */
package com.milatro.stringeeapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.adapter.PortalAdapter;
import com.milatro.stringeeapp.model.Portal;

import java.util.List;

public class ListPortalFragment extends DialogFragment {
  private List<Portal> portalList;
  private RecyclerView rvPortal;
  private PortalAdapter portalAdapter;
  private boolean isVideoCall;
  private String hotline;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      // Unchecked cast of the serialized list. Without arguments the fields keep their defaults: a
      // null list, false and null.
      portalList = (List<Portal>) bundle.getSerializable("portal");
      isVideoCall = bundle.getBoolean("is_video_call");
      hotline = bundle.getString("hotline");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_list_portal, container, false);
    rvPortal = view.findViewById(R.id.rv_portal);
    rvPortal.setHasFixedSize(true);
    rvPortal.setLayoutManager(new LinearLayoutManager(getContext()));
    portalAdapter = new PortalAdapter(getContext(), portalList, this, "select_portal", hotline, isVideoCall);
    rvPortal.setAdapter(portalAdapter);
    return view;
  }
}
