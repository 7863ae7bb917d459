package com.bellator.nr3akom.Helper;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the host screens: the fragments to go back through, last one on top, and
 * whether the home fragments should fetch the profile again.
 */
public class RootManager {
    public static List<Fragment> fragmentList = new ArrayList<>();
    public static boolean isFirstGetProfile = true;
}
