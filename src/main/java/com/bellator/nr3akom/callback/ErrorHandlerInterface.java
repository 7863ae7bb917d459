/*
 * A single error hook that the other callback types inherit and use to report failures.
 */
package com.bellator.nr3akom.callback;

public interface ErrorHandlerInterface {
    void onError(String message);
}
