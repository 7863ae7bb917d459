/*
 * Reports a boolean result on success, and otherwise reports through the inherited onError.
 */
package com.bellator.nr3akom.callback;

public interface StatusCallback extends ErrorHandlerInterface {
    void onStatusDone(boolean status);
}
