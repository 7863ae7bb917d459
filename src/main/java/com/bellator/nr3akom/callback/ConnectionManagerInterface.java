/*
 * Declares the login, logout and register calls, each of which reports its result through
 * InstallCallback.
 */
package com.bellator.nr3akom.callback;

public interface ConnectionManagerInterface {
    void login(String data, InstallCallback dataCallback);
    void loginOut(String data, InstallCallback dataCallback);
    void register(String data, InstallCallback dataCallback);
}
