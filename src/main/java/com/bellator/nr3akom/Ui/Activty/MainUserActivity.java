/*
 * User home screen: a HostActivity whose home fragment is a new HomeUserFragment.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.support.v4.app.Fragment;

import com.bellator.nr3akom.Ui.Fragment.HomeUserFragment;

public class MainUserActivity extends HostActivity {

    @Override
    protected Fragment getHomeFragment() {
        return new HomeUserFragment();
    }
}
