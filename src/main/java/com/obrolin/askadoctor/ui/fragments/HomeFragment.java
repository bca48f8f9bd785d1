/*
 * Hosts a two-tab screen whose tab strip and pager show a chats page and a reports page. Picking a
 * tab moves the pager, starts that page's loader and sends an analytics event plus a profile
 * counter. The pager adapter first takes page fragments already held by the activity's fragment
 * manager and otherwise creates them, keeping both in fields so later lookups return the same
 * instances. onAttach must run before onCreateView, which needs the stored activity. The host can
 * ask whether back may proceed or restart chat loading through the two public methods.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.analytics.MixPanelUtils;
import com.obrolin.askadoctor.analytics.MixpanelProperty;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Set in onAttach; onCreateView uses its fragment manager to find and hold the pager's pages.
     */
    private AppCompatActivity mActivityContext;
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentPagerAdapter fragmentPagerAdapter;
    private LiveChatsFragment liveChatsFragment;
    private ReportFragment reportFragment;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.txt_chats_tab)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.txt_reports_tab)));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Smooth-scrolls the pager so the page follows the tab.
                viewPager.setCurrentItem(tab.getPosition(), true);
                switch (tab.getPosition()) {
                    case 0:
                        if (fragmentPagerAdapter.getItem(0) != null)
                            ((LiveChatsFragment) fragmentPagerAdapter.getItem(0)).startLoader();
                        break;
                    case 1:
                        if (fragmentPagerAdapter.getItem(1) != null)
                            ((ReportFragment) fragmentPagerAdapter.getItem(1)).startLoader();
                        break;
                }
                final List<MixpanelProperty> mixpanelPropertyList = new ArrayList<>();
                // Position 0 is labelled "chats" and any other position "reports".
                mixpanelPropertyList.add(new MixpanelProperty("tab_type", tab.getPosition() == 0 ? "chats" : "reports", MixpanelProperty.DATATYPE_STRING, MixpanelProperty.PROPERTY_TYPE_NORMAL));
                MixPanelUtils.getInstance().trackEvent("changed_tabs", mixpanelPropertyList);
                // The list is reused, so it is cleared and the profile update carries only the
                // counter.
                mixpanelPropertyList.clear();
                // Counter property with value 1, tagged as an incremental profile property.
                mixpanelPropertyList.add(new MixpanelProperty("changed_tab_count", 1, MixpanelProperty.DATATYPE_INTEGER, MixpanelProperty.PROPERTY_TYPE_PROFILE_INCREMENTAL));
                MixPanelUtils.getInstance().setProfileProperties(mixpanelPropertyList);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The pager fragments that the activity's manager already holds under the adapter's tags
        // are the ones the pager shows; getItem makes new ones only when none is held.
        liveChatsFragment = (LiveChatsFragment) mActivityContext.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        reportFragment = (ReportFragment) mActivityContext.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        // getItem keeps each page in its field, so calls from the tab listener and back handling
        // get the instance the pager already holds rather than a fresh one.
        fragmentPagerAdapter = new FragmentPagerAdapter(mActivityContext.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        if (liveChatsFragment == null)
                            liveChatsFragment = LiveChatsFragment.newInstance();
                        fragment = liveChatsFragment;
                        break;
                    case 1:
                        if (reportFragment == null)
                            reportFragment = ReportFragment.newInstance();
                        fragment = reportFragment;
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // Fixed at two, matching the two tabs added above.
                return 2;
            }
        };
        viewPager.setAdapter(fragmentPagerAdapter);
        // Swiping selects the matching tab, so swipes also go through the tab listener above.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        return rootView;
    }

    /**
     * Returns true unless the shown page is the report page and that page's own check returns
     * false; the chats page never blocks.
     */
    public boolean isBackOnBackPressed() {
        if (fragmentPagerAdapter.getItem(viewPager.getCurrentItem()) instanceof ReportFragment) {
            ReportFragment reportFragment = (ReportFragment) fragmentPagerAdapter.getItem(viewPager.getCurrentItem());
            if (!reportFragment.isBackOnBackPressed())
                return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        mActivityContext = (AppCompatActivity) context;
    }

    public void startLiveChatsLoader() {
        // tabLayout is null until onCreateView runs, so calling this earlier does nothing.
        if (tabLayout != null) {
            int currentTab = tabLayout.getSelectedTabPosition();
            // getSelectedTabPosition gives -1 when no tab is selected, which skips the switch.
            if (currentTab > -1)
                switch (currentTab) {
                    // Only the chats tab starts a load; with the reports tab selected nothing
                    // happens.
                    case 0:
                        if (fragmentPagerAdapter.getItem(0) != null)
                            ((LiveChatsFragment) fragmentPagerAdapter.getItem(0)).startLoader();
                        break;

                }
        }

    }
}
