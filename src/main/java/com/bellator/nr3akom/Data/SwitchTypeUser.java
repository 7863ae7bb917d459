package com.bellator.nr3akom.Data;

import android.app.Activity;
import android.content.Intent;

import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.LoginActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyOneActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterUserStepTwoActivity;

/**
 * Opens the screen a user of the given type goes to, and closes the calling activity: a facility
 * (1) or patient (3) whose profile is still missing goes to the step that completes it, a doctor
 * (2) to the doctor's home, and no known type to the login.
 */
public class SwitchTypeUser {
    private Activity activity;

    public SwitchTypeUser(Activity activity) {
        this.activity = activity;
    }

    public void GoToActivityByType(int type, boolean hasFacility, boolean hasNormalUser) {
        Class<?> next;
        if (type == 1) {
            next = hasFacility ? HomeCompanyActivity.class : RegisterCompanyOneActivity.class;
        } else if (type == 3) {
            next = hasNormalUser ? MainUserActivity.class : RegisterUserStepTwoActivity.class;
        } else if (type == 2) {
            next = MainDoctorActivity.class;
        } else {
            next = LoginActivity.class;
        }
        activity.startActivity(new Intent(activity, next));
        activity.finish();
    }
}
