/*
 * Pager adapter with four fixed pages: map, traffic list, notifications and settings. A traffic
 * filter id taken from the launch extras on a fresh start is handed to the traffic list once, when
 * that page's fragment is created.
 */
package nl.elletec.routeradar.report.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.drive.map.BaseFragment;
import nl.elletec.routeradar.drive.map.MapFragment;
import nl.elletec.routeradar.drive.map.NotificationsFragment;
import nl.elletec.routeradar.drive.map.SettingsFragment;
import nl.elletec.routeradar.drive.map.TrafficListFragment;

public class ReportPagerAdapter extends FragmentPagerAdapter {
    private int selectedFilter = R.id.report_tab_filter_jam;

    public ReportPagerAdapter(FragmentManager fm, Bundle extras, Bundle savedInstanceState) {
        super(fm);

        // On a fresh start extras must be non-null; on a restore they are not read and the jam
        // filter default stays.
        if (savedInstanceState == null) {
            this.selectedFilter = extras.getInt("REPORT_TAB", R.id.report_tab_filter_jam);
        }
    }

    // Fragment for the given page position
    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = MapFragment.newInstance();
                break;
            case 1:
                fragment = TrafficListFragment.newInstance(this.selectedFilter);
                // Reset after use, so if getItem is called again for this page, the traffic list
                // opens on the jam filter rather than the launch filter.
                this.selectedFilter = R.id.report_tab_filter_jam;
                break;
            case 2:
                fragment = NotificationsFragment.newInstance();
                break;
            case 3:
                fragment = SettingsFragment.newInstance();
                break;
        }

        // Stays null for any position outside 0 to 3; getCount() keeps positions within that range.
        return fragment;
    }

    // Number of pages
    @Override
    public int getCount() {
        return 4;
    }
}
