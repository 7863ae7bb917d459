/*
 * Sends JSON requests over Volley through one shared instance and returns each result as text.
 * sentRequest reads the saved user JSON and takes its access token. It then builds an object or
 * array request according to the given RequestType, sets a long timeout and adds the request to
 * the queue. On success the response text goes to InstallCallback.onStatusDone, and on failure a
 * message goes to onError. The token, the Gson and the queue live in the instance, so every call
 * made through getInstance shares them.
 */
package com.bellator.nr3akom.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.RequestType;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.webService.RetrofitWebService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private Context context;
    /**
     * Created on first use; getInstance keeps the context it was first given and ignores any
     * context passed later.
     */
    private static ApiClient apiClientInstance;
    private RequestQueue requestQueue;
    private static final String Root = "";

    /**
     * Written by sentRequest and read later, when Volley asks the request for its headers, so its
     * value carries over from one call to the next.
     */
    private String Token;
    private Gson gson;
    private String json;

    /**
     * Returns the same instance on every call after the first, and the first context is the one
     * used for the queue and for reading preferences.
     */
    public static ApiClient getInstance(Context context) {
        if (apiClientInstance == null)
            apiClientInstance = new ApiClient(context);
        return apiClientInstance;
    }

    private ApiClient(Context context) {
        this.context = context;
        // Volley.newRequestQueue creates and starts the queue, so any request added to it is
        // dispatched without a separate start call.
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The method argument is a Volley request method, path is appended to the base URL, and body
     * is JSON text matching type, or null to send no body. Volley delivers responses and errors
     * through callback on the main thread.
     */
    public void sentRequest(final String path, int method, RequestType type, String body, final InstallCallback callback) {
        gson = new Gson();
        // The stored value "0" is treated as "no saved user"; any other value is parsed as User
        // JSON, whose access token signs the requests.
        json = AppPreferences.getString(context, "userJson");
        if (!TextUtils.equals(json, "0")) {
            User user = gson.fromJson(json, User.class);
            Token = user.getAccess_token();
        }

        JsonRequest request = null;
        switch (type) {
            case jsonObject:
                JSONObject jsonBody = null;
                // If body is not valid JSON, the exception is printed and the request is sent with
                // no body instead of failing.
                if (body != null) {
                    try {
                        jsonBody = new JSONObject(body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Object requests go to the web service root, then "api/", then path; for example,
                // the path "login" becomes root + "api/login".
                request = new JsonObjectRequest
                        (method, RetrofitWebService.getRoot() + "api/" + path, jsonBody, new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                Log.e("RootResult", response.toString());
                                Log.e("RootResult", "URL " + RetrofitWebService.getRoot() + "api/" + path);

                                callback.onStatusDone(response.toString());
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                Log.e("RootResult", error.toString());
                                Log.e("RootResult", "URL " + RetrofitWebService.getRoot() + "api/" + path);

                                // When the server sent an error body, that body is decoded with
                                // the charset from its headers (Volley's parser falls back to
                                // ISO-8859-1) and passed to onError, so callers see the server's
                                // own error text. Otherwise Volley's message is passed.
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    VolleyError volleyError = new VolleyError(new String(error.networkResponse.data));
                                    String errorMessage = null;
                                    try {
                                        errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        Log.e("RootResult", "volleyError "+errorMessage);
                                        callback.onError(errorMessage);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }  else{
                                    callback.onError(error.getMessage());
                                }
                            }
                        }
                        ) {@Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Builds a new map that holds only these three headers and does not include
                    // Volley's defaults.
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    params.put("Accept", "application/json");
                    // The header carries the saved user's token, or the last one read while no
                    // user is saved.
                    params.put("Authorization", "Bearer " + Token);
                    return params;
                }
                };

                break;
            case jsonArray:
                JSONArray jsonArrayBody= null;
                if (body != null) {
                    try {
                        jsonArrayBody= new JSONArray(body);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Array requests use Root followed by path as their URL, not the "api/" path that
                // object requests use.
                request = new JsonArrayRequest
                        (method, Root+path, jsonArrayBody, new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                Log.e("RootResult", response.toString());
                                Log.e("RootResult", "URL " + RetrofitWebService.getRoot() + "api/" + path);

                                callback.onStatusDone(response.toString());
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Array failures report only Volley's own message and never the
                                // response body.
                                callback.onError(error.getMessage());
                            }
                        }
                        ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Starts from a copy of Volley's default headers (an immutable map) and
                        // then adds the auth and JSON headers on top.
                        Map<String, String> params = new HashMap<>(super.getHeaders());
                        params.put("Authorization", "Bearer " + Token);
                        params.put("Accept", "application/json");
                        params.put("Content-Type", "application/json");
                        return params;
                    }
                };
                break;
            default:
                break;
        }

        // Sets an initial timeout of 100000 ms, far longer than Volley's default, and keeps
        // Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);

    }
}
