/*
 * Hosts a report details fragment in a window without a title bar. It first calls initSKMaps and,
 * if that returns false, shows a long toast and finishes. On a fresh start it builds the fragment
 * from the two strings in the intent's "PAYLOAD" bundle and places it in the container.
 */
package nl.elletec.routeradar.__legacy__.ui.reports;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.BaseActivity;

public class ReportDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.legacy_report_details_activity);

        if (initSKMaps(null)) {
            // Init SK Maps successfully
        } else {
            Toast.makeText(ReportDetailsActivity.this, R.string.skmaps_initialization_error, Toast.LENGTH_LONG).show();
            finish();
        }

        FragmentManager fragmentManager = getFragmentManager();
        // After re-creation the fragment manager restores the fragment already in the container,
        // so a new one is built only when there is no saved state.
        if (savedInstanceState == null) {
            Bundle payload = getIntent().getBundleExtra("PAYLOAD");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The two payload keys are the same ones newInstance writes, holding the report JSON
            // and the analytics prefix in that order.
            ReportDetailsFragment fragment = ReportDetailsFragment.newInstance(
                    payload.getString("b5034a8e1d16de4370b2c1398f93e4f9"),
                    payload.getString("75841aa4762cdac5c27ce03d36442089")
            );
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }
}
