package com.bellator.nr3akom.webService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one server the app talks to, and the Retrofit service built on it.
 */
public class RetrofitWebService {
    private static RetrofitService service;
    private static String serviceRoot;

    /**
     * The server's root URL, ending in "/": the "nr3akom.server" system property when set.
     */
    public static String getRoot() {
        return System.getProperty("nr3akom.server", "https://backend.example/");
    }

    /**
     * The API service on getRoot() + "api/", built once and built again only when the root changes.
     */
    public static RetrofitService getService() {
        String root = getRoot();
        if (service == null || !root.equals(serviceRoot)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(root + "api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            service = retrofit.create(RetrofitService.class);
            serviceRoot = root;
        }
        return service;
    }
}
