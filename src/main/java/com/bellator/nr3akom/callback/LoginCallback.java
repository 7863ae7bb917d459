/*
 * Returns the logged-in User on success, and otherwise reports through the inherited onError.
 */
package com.bellator.nr3akom.callback;

import com.bellator.nr3akom.Model.User;

public interface LoginCallback extends ErrorHandlerInterface {
    void onLoginDone(User user);
}
