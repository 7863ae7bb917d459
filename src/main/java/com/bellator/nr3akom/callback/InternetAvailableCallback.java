/*
 * Reports whether an internet connection is available, as one boolean flag.
 */
package com.bellator.nr3akom.callback;

public interface InternetAvailableCallback {
    void onInternetAvailable(boolean isAvailable);

}
