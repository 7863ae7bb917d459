/*
 * Both colour methods go through setColor, which differ only in the colour resource they pass. The
 * full-screen method instead sets a window flag.
 */
package com.bellator.nr3akom.Helper;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.bellator.nr3akom.R;

/**
 * Sets the status bar of one activity: the splash colour, the colour of the other screens, or hidden.
 */
public class StatusBarColor {
    private Activity activity;

    public StatusBarColor(Activity activity) {
        this.activity = activity;
    }

    public void changeStatusBarColor() {
        setColor(R.color.colorPrimary);
    }

    public void changeStatusBarColorHome() {
        setColor(R.color.colorPrimaryDark);
    }

    public void changeStatusBarFullScreen() {
        // This sets the flag without a version check, so it hides the status bar on every API
        // level.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setColor(int colorId) {
        // setStatusBarColor exists only from API 21. On older devices the bar keeps its default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent flag has to be cleared and system bar backgrounds enabled, or the
            // window ignores the colour set next.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }
}
