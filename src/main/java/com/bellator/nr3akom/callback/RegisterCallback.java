/*
 * Returns the newly registered User on success, and otherwise reports through the inherited
 * onError.
 */
package com.bellator.nr3akom.callback;

import com.bellator.nr3akom.Model.User;

public interface RegisterCallback extends ErrorHandlerInterface {
    void onUserRegisterDone(User user);
}
