/*
 * Shows the logged-in user's name, email, phone and the app version, opens UpdateUserActivity for
 * editing, and runs sign-out. initView reads the user from the local database and runs again in
 * onResume, so edits appear on return. Sign-out disconnects the current portal, then walks every
 * stored portal; the fields count and total decide when signOut clears preferences and restarts at
 * the splash screen.
 */
package com.milatro.stringeeapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milatro.MilatroClient;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.SplashActivity;
import com.milatro.stringeeapp.activity.UpdateUserActivity;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.MilatroConnection;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Portal;
import com.milatro.stringeeapp.model.User;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment {
    private TextView tvUsername, tvEmail, tvPhone, tvVersion;
    private View vLogout;
    private DatabaseHandler db;
    private User user;
    private String userId;
    private ImageView btnEdit;
    /**
     * Shared between the confirm click and the logout callbacks; reset to 0 on every confirm.
     */
    private int count = 0;
    private int total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        tvUsername = view.findViewById(R.id.tv_username);
        tvEmail = view.findViewById(R.id.tv_email);
        tvPhone = view.findViewById(R.id.tv_phone);
        tvVersion = view.findViewById(R.id.tv_version);
        vLogout = view.findViewById(R.id.v_logout);
        btnEdit = view.findViewById(R.id.btn_edit);

        db = new DatabaseHandler(getContext());
        userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
        initView();

        vLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.logout_confirm);
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These locals shadow the fields and are re-read at click time.
                        DatabaseHandler db = new DatabaseHandler(getContext());
                        MilatroConnection milatroConnection = new MilatroConnection();
                        String userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
                        String currentPortalId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.current.portal_id", "");
                        List<Portal> portalList = new ArrayList<>();
                        portalList = db.getAllPortal(userId);
                        // total is the number of stored portals, so the sign-out finishes only
                        // after one success for each of them, or at once when there is none.
                        total = portalList.size();
                        count = 0;
                        milatroConnection.setOnLogoutListener(new MilatroConnection.LogoutListener() {
                            @Override
                            public void onLogoutSuccess() {
                                // Example: with 3 stored portals, the third success makes count 3,
                                // equal to total, and only that call signs out.
                                count++;
                                // Leave only once every portal has logged out
                                if (count == total) {
                                    signOut();
                                }
                            }
                        });
                        // The current portal is disconnected first, through its client in the
                        // shared map in Common.
                        milatroConnection.disconnect(getContext(), Common.milatroClientMap.get(currentPortalId), currentPortalId);
                        if (portalList.size() > 0) {
                            for (int i = 0; i < portalList.size(); i++) {
                                Portal portal = portalList.get(i);
                                // A portal that is not current and has no client yet gets a new
                                // client, becomes the saved current portal and connects with true,
                                // which lets its logout success reach the same listener; one that
                                // has a client is disconnected through it, as the current one is.
                                if (!portal.getId().equals(currentPortalId) && Common.milatroClientMap.get(portal.getId()) == null) {
                                    MilatroClient client = milatroConnection.newMilatroClient(getContext());
                                    Common.milatroClientMap.put(portal.getId(), client);
                                    // Overwrites the saved current portal for each portal that
                                    // needs a new client; signOut later clears all preferences
                                    // anyway.
                                    PrefUtils.getInstance(getContext()).putString("com.milatro.milatro_app.current.portal_id", portal.getId());
                                    milatroConnection.connectMilatro(getContext(), portal.getCallToken(), portal.getId(), true);
                                } else if (!portal.getId().equals(currentPortalId)) {
                                    milatroConnection.disconnect(getContext(), Common.milatroClientMap.get(portal.getId()), portal.getId());
                                }
                            }
                        }
                        // With no stored portals, no success can be counted, so the sign-out
                        // happens here at once.
                        if (total == 0) {
                            signOut();
                        }

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UpdateUserActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears every saved preference, then starts the splash screen in a new, cleared task and
     * finishes this activity, so Back cannot return to the signed-in screens.
     */
    private void signOut() {
        PrefUtils.getInstance(getContext()).clearData();
        Intent intent = new Intent(getContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The new User is replaced at once by the database lookup. If the package info is not found,
     * the version text is left unchanged.
     */
    private void initView() {
        user = new User();
        user = db.getUserById(userId);
        tvEmail.setText(user.getEmail());
        tvPhone.setText(user.getPhone());
        tvUsername.setText(user.getName());
        String version = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
            tvVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reloads the profile, so changes made in UpdateUserActivity show on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        initView();
    }
}
