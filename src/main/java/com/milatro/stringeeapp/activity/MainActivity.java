/*
 * Main screen with three swipeable tabs (history, hotline, settings) and a dial panel that a
 * floating button slides in on top. A launch with action "call" hands the hotline, portal id and
 * extension extras to MakeCallUtil right away, before the views are built. A launch with action
 * "scanned_qr_code" passes a marker argument to the hotline fragment. Back first removes a
 * fragment tagged "PORTAL", then one tagged "DIAL", and otherwise moves the task to the
 * background.
 */
package com.milatro.stringeeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.adapter.ViewPagerAdapter;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.MakeCallUtil;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.fragment.DialFragment;
import com.milatro.stringeeapp.fragment.HistoryFragment;
import com.milatro.stringeeapp.fragment.HotlineFragment;
import com.milatro.stringeeapp.fragment.SettingFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleObserver;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, LifecycleObserver {
    private static final String TAG = "DialerMain";

    private TabLayout tabs;
    private ViewPager vPager;
    private FloatingActionButton btnDial;

    private ProgressDialog progressDialog;

    /**
     * These indices match the order in which initViewPager adds the fragments to the adapter.
     */
    private final int TAB_HISTORY = 0;
    private final int TAB_HOTLINE = 1;
    private final int TAB_SETTING = 2;

    private ViewPagerAdapter viewPagerAdapter;
    private MakeCallUtil makeCallUtil;

    /*
        On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressDialog = ProgressDialog.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("call")) {
                String hotline = getIntent().getStringExtra("hotline");
                String portalID = getIntent().getStringExtra("portal_id");
                String extension = getIntent().getStringExtra("extension");
                // The call starts during onCreate, before initView and initViewPager run.
                makeCallUtil = MakeCallUtil.getInstance(this, progressDialog);
                makeCallUtil.call(portalID, hotline, extension);
            }
        }
        initView();
        initViewPager();
    }

    /*
        init view
     */
    private void initView() {
        tabs = findViewById(R.id.tabs);
        vPager = findViewById(R.id.v_pager);
        btnDial = findViewById(R.id.btn_dial);
        btnDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds a new DialFragment, so the button is disabled for 1000 ms to stop
                // quick taps from stacking several panels.
                btnDial.setClickable(false);
                // An open portal panel is removed before the dial panel is added.
                hidePortalFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                Fragment dial = new DialFragment();
                // The "DIAL" tag is how onBackPressed finds this panel and removes it.
                transaction.add(R.id.v_dial, dial, "DIAL");
                transaction.commit();
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnDial.setClickable(true);
                    }
                }, 1000);
            }
        });
    }

    /*
        init ViewPager widget
     */
    private void initViewPager() {
        // With three pages, a limit of 3 keeps every page alive while the user swipes between
        // them.
        vPager.setOffscreenPageLimit(3);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        Fragment history = new HistoryFragment();
        viewPagerAdapter.addFragment(history);
        Fragment hotline = new HotlineFragment();
        viewPagerAdapter.addFragment(hotline);
        Fragment setting = new SettingFragment();
        viewPagerAdapter.addFragment(setting);
        vPager.setAdapter(viewPagerAdapter);
        tabs.setupWithViewPager(vPager);
        String action = getIntent().getAction();
        // Only a launch from the camera branch of login carries this action; the hotline fragment
        // receives it as an argument.
        if (action != null && action.equals("scanned_qr_code")) {
            Bundle arg = new Bundle();
            arg.putString("scanned_qr_code", "scanned_qr_code");
            hotline.setArguments(arg);
        }
        // Index 1 opens the hotline tab first.
        vPager.setCurrentItem(1);
        // setupWithViewPager created one tab per adapter page, so tabs 0 to 2 exist and each gets
        // the shared tab layout with its own icon.
        View historyTab = LayoutInflater.from(this).inflate(R.layout.tab, null);
        ImageView ivHistory = historyTab.findViewById(R.id.im_tab_icon);
        ivHistory.setImageResource(R.drawable.tab_history_selectable);
        TabLayout.Tab tab = tabs.getTabAt(TAB_HISTORY);
        tab.setCustomView(historyTab);
        View hotlineTab = LayoutInflater.from(this).inflate(R.layout.tab, null);
        ImageView ivHotline = hotlineTab.findViewById(R.id.im_tab_icon);
        ivHotline.setImageResource(R.drawable.tab_hotline_selectable);
        tab = tabs.getTabAt(TAB_HOTLINE);
        tab.setCustomView(hotlineTab);
        View settingTab = LayoutInflater.from(this).inflate(R.layout.tab, null);
        ImageView ivSetting = settingTab.findViewById(R.id.im_tab_icon);
        ivSetting.setImageResource(R.drawable.tab_setting_selectable);
        tab = tabs.getTabAt(TAB_SETTING);
        tab.setCustomView(settingTab);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the hotline tab closes any portal panel opened from it.
                if (tab.getPosition() == 1) {
                    hidePortalFragment();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /*
        Hide portal detail fragment
     */
    public void hidePortalFragment() {
        Fragment portalFragment = getSupportFragmentManager().findFragmentByTag("PORTAL");
        if (portalFragment != null) {
            // The shared Common flag is flipped on each removal, and only when a "PORTAL" fragment
            // is actually found.
            Common.portalFragmentIsShow = !Common.portalFragmentIsShow;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(portalFragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment portal_fragment = getSupportFragmentManager().findFragmentByTag("PORTAL");
        Fragment dial_fragment = getSupportFragmentManager().findFragmentByTag("DIAL");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Back closes the portal panel first. If none is open it closes the dial panel with the
        // slide animation. If neither is open it leaves the activity.
        if (portal_fragment != null) {
            Common.portalFragmentIsShow = !Common.portalFragmentIsShow;
            transaction.remove(portal_fragment);
        } else {
            if (dial_fragment != null) {
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                transaction.remove(dial_fragment);
            } else {
                // The task goes to the background rather than finishing, so the activity and its
                // tabs stay alive.
                this.moveTaskToBack(true);
                return;
            }
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

}
