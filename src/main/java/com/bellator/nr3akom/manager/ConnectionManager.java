/*
 * Wraps the three authentication calls: each one first checks connectivity, then sends a POST
 * request through the shared ApiClient and reports the outcome through the caller's
 * InstallCallback. Login and register forward both success and error through a Handler on the main
 * looper, so the caller's callback runs on the UI thread. Logout hands results straight back, on
 * whatever thread ApiClient uses to call it. When there is no connection, no request is built and
 * every method reports the no_internet_connection string resource as an error on the main thread.
 */
package com.bellator.nr3akom.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.bellator.nr3akom.Helper.RequestType;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.callback.ConnectionManagerInterface;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.callback.InternetAvailableCallback;

public class ConnectionManager implements ConnectionManagerInterface {

    /**
     * Used three ways: its application context goes to the connectivity check, it is passed to
     * ApiClient.getInstance, and it resolves the no-connection message.
     */
    private Context mContext;
    /**
     * Shared by every method below to move callback delivery onto the main thread.
     */
    private Handler handler;

    /**
     * Create a new ConnectionManager whose callbacks are posted on the main thread.
     * @param mContext the context used for requests and string resources.
     */
    public ConnectionManager(Context mContext) {
        this.mContext = mContext;
        // Binding to the main looper makes each post run on the UI thread, whichever thread the
        // constructor or the network callbacks run on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void login(final String jsonParameter, final InstallCallback callback) {
        // The check reports through a callback, so nothing is sent until onInternetAvailable fires
        // with the result.
        InternetConnectionUtils.isInternetAvailable(mContext.getApplicationContext(), new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internetAvailable) {
                // A false result skips the network request entirely and goes straight to the error
                // branch below.
                if(internetAvailable) {
                    String relativeUrl = "auth/login";
                    // The same method, POST, is used for login, signup and logout.
                    ApiClient.getInstance(mContext).sentRequest(relativeUrl, Request.Method.POST, RequestType.jsonObject, jsonParameter, new InstallCallback() {
                        @Override
                        public void onStatusDone(final String status) {
                            // The status is captured as final so the Runnable can hand it to the
                            // caller once the main thread runs it.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onStatusDone(status);
                                }
                            });
                        }

                        @Override
                        public void onError(final String error) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(error);
                                }
                            });
                        }

                    });
                }else{
                    // Delivered through the main-thread handler, so the caller sees the
                    // no-connection error on the same thread as a normal login result.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    // The message comes from the R.string.no_internet_connection
                                    // resource, so its text follows the device locale.
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            });

                        }
                    });
                }
            }
        });
    }

    @Override
    public void register(final String jsonParameter, final InstallCallback callback) {
        // Same flow as login: the connectivity check gates the request, and main-thread delivery
        // applies to both outcomes.
        InternetConnectionUtils.isInternetAvailable(mContext.getApplicationContext(), new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internetAvailable) {
                if(internetAvailable) {
                    // The only difference from login is this path; method, body type and callback
                    // handling are identical.
                    String relativeUrl = "auth/signup";
                    ApiClient.getInstance(mContext).sentRequest(relativeUrl, Request.Method.POST, RequestType.jsonObject, jsonParameter, new InstallCallback() {
                        @Override
                        public void onStatusDone(final String status) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onStatusDone(status);
                                }
                            });
                        }

                        @Override
                        public void onError(final String error) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(error);
                                }
                            });
                        }
                    });
                }else{
                    // With no connection, registration fails with the same localized no-connection
                    // message that login uses.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            });

                        }
                    });
                }
            }
        });
    }

    @Override
    public void loginOut(final String jsonParameter, final InstallCallback callback) {
        // Logout also checks connectivity first, but relays its results differently once the
        // request is sent.
        InternetConnectionUtils.isInternetAvailable(mContext.getApplicationContext(), new InternetAvailableCallback() {
            @Override
            public void onInternetAvailable(boolean internetAvailable) {
                if(internetAvailable) {
                    String relativeUrl = "auth/logout";
                    ApiClient.getInstance(mContext).sentRequest(relativeUrl, Request.Method.POST, RequestType.jsonObject, jsonParameter, new InstallCallback() {
                        @Override
                        public void onStatusDone(final String status) {

                            // Unlike login and register, this result is not posted through the
                            // handler, so the callback runs on the thread ApiClient delivers on.
                            callback.onStatusDone(status);
                        }

                        @Override
                        public void onError(final String error) {

                            // The error is also forwarded directly, so UI work in the caller's
                            // onError has no main-thread guarantee here.
                            callback.onError(error);
                        }
                    });
                }else{
                    // Only the no-connection error for logout goes through the main-thread
                    // handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    callback.onError(mContext.getString(R.string.no_internet_connection));
                                }
                            });

                        }
                    });
                }
            }
        });
    }



}
