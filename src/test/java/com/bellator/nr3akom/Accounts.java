package com.bellator.nr3akom;

import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitService;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The accounts that a test starts from, made through the app's own RetrofitService against the stub backend (the
 * jobs that make them have tests of their own), and signed in the way the app keeps its user.
 */
public final class Accounts {
    public static final String PASSWORD = "secret12";

    private Accounts() {
    }

    private static RetrofitService service() {
        return RetrofitWebService.getService();
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MultipartBody.FORM, value);
    }

    private static User withToken(User user, String token) {
        user.setAccess_token(token);
        return user;
    }

    public static User signUp(String name, String email, int type) throws IOException {
        return service().createRegistration("en", new User(name, email, "0551234567", type, "test_token", "android",
                PASSWORD, "", "android")).execute().body().getUser();
    }

    /** A facility account that has registered its facility (type 1, departments and insurer 1, section 1). */
    public static User facility(String name, String email) throws IOException {
        User user = signUp(name, email, 1);
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("name", text(name));
        map.put("facility_type_id", text("1"));
        map.put("supported_insurances", text("1"));
        map.put("facilities_departments", text("1"));
        map.put("services", text("1"));
        map.put("license_num", text("L-100"));
        map.put("commercial_register_num", text("C-200"));
        return withToken(service().createRegistrationfacility("en", "Bearer " + user.getAccess_token(),
                "Accept: application/json", map, null, null).execute().body().getUser(), user.getAccess_token());
    }

    /** A patient who has completed the second step of the sign-up. */
    public static User patient(String name, String email) throws IOException {
        User user = signUp(name, email, 3);
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("identity", text("1234567890"));
        map.put("dob", text("1990-01-01"));
        map.put("medical_status", text("Good"));
        map.put("insurance_id", text("1"));
        map.put("nationality_id", text("1"));
        map.put("address", text("0"));
        return withToken(service().CompleteUserRegistration("en", "Bearer " + user.getAccess_token(), map, null, null)
                .execute().body().getUser(), user.getAccess_token());
    }

    /** A doctor that the facility creates, logged in. */
    public static User doctor(User facility, String name, String email) throws IOException {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("name", text(name));
        map.put("email", text(email));
        map.put("password", text(PASSWORD));
        map.put("mobile", text("0557654321"));
        map.put("specialization_id", text("1"));
        map.put("birthday", text("1980-05-05"));
        map.put("details", text("General practice"));
        map.put("gender", text("0"));
        service().createDoctor("en", "Bearer " + facility.getAccess_token(), "Accept: application/json", map, null)
                .execute();
        return service().createLogin("en", email, PASSWORD, "", "android").execute().body().getUser();
    }

    /**
     * Keeps the user as the app does after a login. The home's profile refresh stays off: its reply would come
     * after a test has left home (a test of that refresh turns it on and waits for its reply).
     */
    public static User signIn(User user) {
        AppPreferences.saveString(RuntimeEnvironment.getApplication(), "userJson", new Gson().toJson(user));
        RootManager.isFirstGetProfile = false;
        return user;
    }

    /** Keeps the install lists as SplashActivity does before it opens a home screen. */
    public static void install() throws IOException {
        AppPreferences.saveString(RuntimeEnvironment.getApplication(), "install",
                new Gson().toJson(service().GetInstall("en").execute().body().data));
    }

    /** An order that the patient sends to the facility for the service section, as OrderUserCompleteFragment sends it. */
    public static void order(User patient, User facility, int sectionId) throws IOException {
        order(patient, facility, sectionId, "2030-01-15");
    }

    /** The same, for the day "yyyy-MM-dd". */
    public static void order(User patient, User facility, int sectionId, String date) throws IOException {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("facility_id", text("" + facility.getFacility().getId()));
        map.put("service_section_id", text("" + sectionId));
        map.put("order_date", text(date));
        map.put("description", text("Checkup"));
        service().CreateOrderByUser("en", "Bearer " + patient.getAccess_token(), map).execute();
    }
}
