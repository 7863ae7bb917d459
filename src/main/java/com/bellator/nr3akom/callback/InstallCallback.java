/*
 * Adds a success hook that returns a string to error handling, and ApiClient and the dialogs
 * report through it.
 */
package com.bellator.nr3akom.callback;

public interface InstallCallback extends ErrorHandlerInterface  {
    void onStatusDone(String status);
}
