/*
 * Shows the hotlines of one selected portal and lets the user switch portals by scanning a QR
 * code, by picking from an overlay list or through a "select_portal" broadcast. onCreate opens the
 * local database, reads the user id and registers the broadcast receiver. onResume picks the saved
 * current portal, or a random stored one, and calls initHoline and then getHotline. initHoline
 * fills the views from the database copy; getHotline posts the portal id to the server, writes the
 * returned token and hotlines back to the database and calls initHoline again. The overlay's state
 * is kept in both the shared flag Common.portalFragmentIsShow and the "PORTAL" fragment tag, so
 * showPortal and hidePortalFragment must keep the two in step.
 */
package com.milatro.stringeeapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.QRCodeActivity;
import com.milatro.stringeeapp.adapter.HotlineAdapter;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Constant;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotlineFragment extends Fragment {
  private static String TAG = "MilatroHotline";
  private ImageButton btnQR;
  private View vPortal, vPortalInfor;
  private TextView tvNoHotline, tvPortalName, tvLinkPortal;
  private RecyclerView rvHotline;
  private HotlineAdapter hotlineAdapter;
  /**
   * Set only by initHoline from the database. getHotline and the swipe-refresh listener read it.
   */
  private Portal portal;
  private String action;
  private String currentPortalId;
  private SwipeRefreshLayout srlHotline;
  private DatabaseHandler db;
  private String userId;
  /**
   * Registered in onCreate and unregistered in onDestroy, so its lifetime follows the fragment
   * rather than its view.
   */
  private BroadcastReceiver receiver;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_hotline, container, false);
    btnQR = view.findViewById(R.id.btn_qr);
    vPortal = view.findViewById(R.id.v_portal);
    vPortalInfor = view.findViewById(R.id.v_portal_infor);
    // Kept in a shared static field; a click on this area closes the portal overlay.
    Common.vFragment = view.findViewById(R.id.v_fragment);
    tvNoHotline = view.findViewById(R.id.tv_no_hotline);
    tvPortalName = view.findViewById(R.id.tv_portal_name);
    tvLinkPortal = view.findViewById(R.id.tv_link_portal);
    rvHotline = view.findViewById(R.id.rv_hotline);
    srlHotline = view.findViewById(R.id.srl_hotline);
    // Runs after every view is found, because it sets their visibility and may start the scanner
    // at once.
    initView();

    btnQR.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // REQUEST_PERMISSION_CAMERA is answered in onRequestPermissionsResult, which opens the
        // scanner when the grant arrives.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{Manifest.permission.CAMERA}, Constant.REQUEST_PERMISSION_CAMERA);
        } else {
          // The overlay is closed before the scanner opens, so the "PORTAL" fragment and the
          // shared flag are not left showing on return.
          if (Common.portalFragmentIsShow) {
            hidePortalFragment();
          }
          Intent intent = new Intent(getContext(), QRCodeActivity.class);
          // REQUEST_QR marks a scanner result in onActivityResult.
          startActivityForResult(intent, Constant.REQUEST_QR);
        }
      }
    });

    vPortal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Common.portalFragmentIsShow) {
          hidePortalFragment();
        } else {
          showPortal();
        }
      }
    });

    Common.vFragment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hidePortalFragment();
      }
    });

    // portal is set only by an earlier initHoline on this instance. On a first creation it is
    // normally still null, so this fetch mainly serves a rebuilt view.
    if (portal != null) {
      getHotline(portal);
    }

    return view;
  }

  /**
   * Posts {"portal_id": id} with the saved auth token as a header. On success it builds a new
   * Portal from the reply, stores it with insertPortal and reloads the screen through initHoline,
   * so the screen shows the database copy rather than the parsed reply.
   */
  private void getHotline(Portal currentportal) {
    // A new request queue is created on every call.
    RequestQueue queue = Volley.newRequestQueue(getContext());
    HashMap<String, String> params = new HashMap<>();
    params.put("portal_id", currentportal.getId());
    JSONObject object = new JSONObject(params);
    JsonObjectRequest jsObjRequest =
        new JsonObjectRequest(Request.Method.POST, " https://softphone-api.example/account/login", object, new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              // The spinner stops before any branch, so it clears even when the body returns
              // early.
              srlHotline.setRefreshing(false);
              // The user may have left the screen while the request ran.
              if (getContext() == null) {
                return;
              }
              // 0 stores the reply, -2 calls Utils.disconnect, and any other value only reports a
              // generic error.
              int r = response.getInt("r");
              if (r == 0) {
                tvNoHotline.setVisibility(View.GONE);
                JSONObject jsonObject = response.getJSONObject("data");
                String callToken = jsonObject.getString("call_token");
                String expireTime = jsonObject.getString("expire_time");
                String projectId = jsonObject.getString("project_id");
                ArrayList<Hotline> hotlineList = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("hotline");
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject hotlineJsonObject = jsonArray.getJSONObject(i);
                  Hotline hotline = new Hotline();
                  // Each hotline takes the requested portal's id, not an id from the reply.
                  hotline.setPortalId(currentportal.getId());
                  hotline.setId(hotlineJsonObject.getString("id"));
                  hotline.setNumber(Utils.formatHotline(hotlineJsonObject.getString("number")));
                  hotline.setNickName(hotlineJsonObject.getString("nickname"));
                  hotlineList.add(hotline);
                }

                // Merges the id, link and name of the requested portal with the token, expiry,
                // project id and hotlines from the reply; the user id comes from preferences and
                // the image url is left empty.
                Portal portal = new Portal();
                portal.setId(currentportal.getId());
                portal.setUserId(userId);
                portal.setLinkPortal(currentportal.getLinkPortal());
                portal.setName(currentportal.getName());
                portal.setCallToken(callToken);
                portal.setExpireTime(expireTime);
                portal.setImageUrl("");
                portal.setHotlines(hotlineList);
                portal.setProjectId(projectId);
                DatabaseHandler db = new DatabaseHandler(getContext());
                db.insertPortal(portal);
                // Re-reads the stored portal, which also reconnects with the new call token.
                initHoline(portal.getId());
              } else if (r == -2) {
                Utils.disconnect(getContext());
              } else {
                Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
              }
            } catch (JSONException e) {
              e.printStackTrace();
              srlHotline.setRefreshing(false);
              Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            srlHotline.setRefreshing(false);
            if (getContext() == null) {
              return;
            }
            Log.d(TAG, "onErrorResponse: " + error);
            Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
          }
        }) {
          @Override
          public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<String, String>();
            String authToken = PrefUtils.getInstance(getContext())
                .getString("com.milatro.milatro_app.auth_token", "");
            headers.put("X-MILATRO-AUTH", authToken);
            return headers;
          }
        };
    queue.add(jsObjRequest);
  }

  /**
   * Adds PortalFragment into v_list_portal only when no "PORTAL" fragment is found and the flag
   * says hidden. vPortal stays unclickable for 500 ms, so a quick second tap is ignored while the
   * commit, which runs later, is still pending.
   */
  private void showPortal() {
    if (getActivity().getSupportFragmentManager().findFragmentByTag("PORTAL") == null) {
      if (!Common.portalFragmentIsShow) {
        vPortal.setClickable(false);
        Common.portalFragmentIsShow = !Common.portalFragmentIsShow;
        String tag = "PORTAL";
        PortalFragment portalFragment = new PortalFragment();
        // REQUEST_SHOW_PORTAL lets PortalFragment return the chosen portal through onActivityResult.
        portalFragment.setTargetFragment(HotlineFragment.this, Constant.REQUEST_SHOW_PORTAL);
        FragmentTransaction myFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        myFragTransaction.add(R.id.v_list_portal, portalFragment, tag);
        myFragTransaction.commit();
        Utils.postDelayed(new Runnable() {
          @Override
          public void run() {
            vPortal.setClickable(true);
          }
        }, 500);
      }
    }
  }

  /**
   * Removes the overlay only when the tagged fragment exists and the flag says shown; otherwise it
   * does nothing. It re-enables vPortal after 500 ms, matching showPortal.
   */
  private void hidePortalFragment() {
    Fragment fg = getActivity().getSupportFragmentManager().findFragmentByTag("PORTAL");
    if (fg != null) {
      if (Common.portalFragmentIsShow) {
        Common.portalFragmentIsShow = !Common.portalFragmentIsShow;
        FragmentTransaction myFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        myFragTransaction.remove(fg);
        myFragTransaction.commit();
        Utils.postDelayed(new Runnable() {
          @Override
          public void run() {
            vPortal.setClickable(true);
          }
        }, 500);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK acts, so a cancelled scan or list leaves the current portal as it is.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == Constant.REQUEST_QR) {
        // Both the scanner and the portal list return the chosen id under "portal_id".
        String portalId = data.getStringExtra("portal_id");
        // Ends the connection of the current portal before initHoline connects the chosen one.
        Utils.disconnectCurrentPortal(getContext(), portalId);
        currentPortalId = portalId;
        initHoline(portalId);
      } else if (requestCode == Constant.REQUEST_SHOW_PORTAL) {
        String portalId = data.getStringExtra("portal_id");
        Utils.disconnectCurrentPortal(getContext(), portalId);
        currentPortalId = portalId;
        initHoline(portalId);
        // The list path closes the overlay here; the QR path had already closed it before the
        // scanner opened.
        hidePortalFragment();
      }
    }
  }

  /**
   * Loads the portal by id and user from the database, so the first assignment is replaced at
   * once. It then connects the portal's call token with false, shows its name, link and hotlines,
   * and re-arms swipe-to-refresh.
   */
  private void initHoline(String portalId) {
    portal = new Portal();
    portal = db.getPortal(portalId, userId);
    Utils.connectMilatro(getContext(), portal.getCallToken(), portal.getId(), false);
    tvNoHotline.setVisibility(View.GONE);
    vPortalInfor.setVisibility(View.VISIBLE);
    rvHotline.setVisibility(View.VISIBLE);
    tvPortalName.setText(portal.getName());
    tvLinkPortal.setText(portal.getLinkPortal());
    // The layout manager and adapter are rebuilt on every call, so each reload replaces the whole
    // list.
    rvHotline.setHasFixedSize(true);
    rvHotline.setLayoutManager(new LinearLayoutManager(getContext()));
    hotlineAdapter = new HotlineAdapter(getContext(), portal);
    rvHotline.setAdapter(hotlineAdapter);

    // The listener reads the field when the user swipes, so it refreshes whichever portal was
    // loaded last.
    srlHotline.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        tvNoHotline.setVisibility(View.GONE);
        getHotline(portal);
      }
    });

  }

  /**
   * Starts in the empty state and reads the saved portal id. When the arguments carry
   * "scanned_qr_code" with that same value, it runs the same camera-permission and scanner path as
   * btnQR.
   */
  private void initView() {
    tvNoHotline.setVisibility(View.VISIBLE);
    rvHotline.setVisibility(View.GONE);
    vPortalInfor.setVisibility(View.GONE);
    currentPortalId = PrefUtils.getInstance(getContext())
        .getString("com.milatro.milatro_app.current.portal_id", "");
    Bundle bundle = getArguments();
    if (bundle != null) {
      action = bundle.getString("scanned_qr_code");
      if (action != null && action.equals("scanned_qr_code")) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{Manifest.permission.CAMERA}, Constant.REQUEST_PERMISSION_CAMERA);
        } else {
          if (Common.portalFragmentIsShow) {
            hidePortalFragment();
          }
          Intent intent = new Intent(getContext(), QRCodeActivity.class);
          startActivityForResult(intent, Constant.REQUEST_QR);
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case Constant.REQUEST_PERMISSION_CAMERA: {
        // A cancelled permission request can deliver an empty result array, hence the length
        // check.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (Common.portalFragmentIsShow) {
            hidePortalFragment();
          }
          Intent intent = new Intent(getContext(), QRCodeActivity.class);
          startActivityForResult(intent, Constant.REQUEST_QR);
        } else {
          // On denial only a message is shown; the permission is not asked again here.
          Utils.reportMessage(getContext(), getResources().getString(R.string.get_qr_permisstion));
        }
        return;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // db and userId are set here, before onCreateView and onResume use them.
    db = new DatabaseHandler(getContext());
    userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Any broadcast with extras loads its portal_id. Unlike onActivityResult, it neither
        // disconnects the old portal nor updates currentPortalId.
        if (intent.getExtras() != null) {
          String portalId = intent.getStringExtra("portal_id");
          initHoline(portalId);
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter("select_portal");
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
    ContextCompat.registerReceiver(getContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    getContext().unregisterReceiver(receiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    currentPortalId = PrefUtils.getInstance(getContext())
        .getString("com.milatro.milatro_app.current.portal_id", "");
    if (!currentPortalId.equals("")) {
      initHoline(currentPortalId);
      // initHoline sets the field; the fetch is skipped if it ended up null.
      if (portal == null) {
        return;
      }
      getHotline(portal);
    } else {
      // No current portal saved: pick one of the stored portals at random
      List<String> portalIdList = new ArrayList<>();
      portalIdList = db.getAllPortalId(userId);
      if (portalIdList.size() > 0) {
        Random r = new Random();
        int random = r.nextInt(portalIdList.size());
        String portalId = portalIdList.get(random);
        initHoline(portalId);
        if (portal == null) {
          return;
        }
        getHotline(portal);
      }
    }
  }
}
