/*
 * Facility home screen: it reuses the host's toolbar, drawer and fragment container, also shows
 * the drawer's insurances item, and starts on HomeCompanyFragment.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Fragment.HomeCompanyFragment;

public class HomeCompanyActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first, because the host sets the content view and the drawer item can only
        // be found after that.
        super.onCreate(savedInstanceState);
        // Only a facility has its insurances in the drawer.
        findViewById(R.id.drawer_insurances).setVisibility(View.VISIBLE);
    }

    @Override
    protected Fragment getHomeFragment() {
        return new HomeCompanyFragment();
    }
}
