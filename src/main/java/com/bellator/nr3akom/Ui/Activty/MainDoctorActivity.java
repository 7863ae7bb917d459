/*
 * Doctor home screen: a HostActivity whose home fragment is a new HomeDoctorFragment.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.support.v4.app.Fragment;

import com.bellator.nr3akom.Ui.Fragment.HomeDoctorFragment;

public class MainDoctorActivity extends HostActivity {

    @Override
    protected Fragment getHomeFragment() {
        return new HomeDoctorFragment();
    }
}
