package nl.elletec.routeradar.drive.map;

import android.support.v4.app.Fragment;

/**
 * Base of the pages of the main screen.
 */
public class BaseFragment extends Fragment {
}
