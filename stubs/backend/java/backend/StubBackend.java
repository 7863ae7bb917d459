/*
 * Runs one in-process NanoHTTPD server per class loader, which shared() starts on a free local
 * port before pointing the nr3akom.server property at it. serve() returns stored upload bytes for
 * paths outside /api/. It routes API calls by "METHOD path", with a trailing number turned into
 * {id}, to handlers that work on in-memory lists of maps. Ids there are 1-based list positions, so
 * lookups such as byId just index the list. Every refusal or exception becomes a 200 reply with
 * status "error", and finalNames then fills final_name and final_description in the language the
 * request asked for.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stands in for the app's REST backend, https://backend.example/api/ in the code (the app reads
 * the server's root from the "nr3akom.server" setting). It answers every call declared in
 * webService/RetrofitService and the Volley paths of manager/ConnectionManager, keeps its data in
 * memory, and serves the files sent to it under the relative path it returns. The install lists
 * come from backend/install.json.
 *
 * Every reply is HTTP 200 with {"status":{"status":"success"|"error","message":[...]}} and its
 * payload; JSON keys are the field names of the app's Gson models. "Authorization: Bearer <token>"
 * names the user. Rows are kept as maps holding exactly those keys, so tests read them directly.
 */
public class StubBackend extends NanoHTTPD {

    /** Items per page of the paged lists (doctors, orders). */
    public static final int PAGE_SIZE = 10;

    private static StubBackend shared;

    /** The root the app is pointed at, "http://127.0.0.1:PORT/"; the API is under root + "api/". */
    public final String root;
    /** The install lists (Nationality, Insurance, Services with ServiceSections, ...). */
    public final JsonObject install;

    /**
     * Accounts: id, type (1 facility, 2 doctor, 3 patient), name, email, mobile, image, gender,
     * password, access_token, device_token, device_type, and the nested "Facility" (its own, or a
     * doctor's employer), "NormalUser" and "Doctor" rows.
     */
    public final List<Map<String, Object>> users = new ArrayList<>();
    /** Facilities: id, user_id, name, logo, license_num, license_copy, commercial_register_num, ... */
    public final List<Map<String, Object>> facilities = new ArrayList<>();
    /** Doctors' profiles: id, user_id, details, birthday, specialization_id. */
    public final List<Map<String, Object>> doctors = new ArrayList<>();
    /** Patients' profiles: user_id, identity, dob, medical_status, insurance_id, nationality_id, ... */
    public final List<Map<String, Object>> profiles = new ArrayList<>();
    /**
     * Orders: id, user_id, facility_id, service_section_id, doctor_id, status ("0" new, "1" current,
     * "2" closed, "3" rejected, "4" cancelled), order_state ("1"/"2"/"3" for a pharmacy's reply),
     * order_date, times, description, pharmacy fields, attachments, created_at.
     */
    public final List<Map<String, Object>> orders = new ArrayList<>();
    /** Notifications: id, user_id (the recipient), title, message, ref_id, type, created_at. */
    public final List<Map<String, Object>> notifications = new ArrayList<>();
    /** Stored files by the relative path the server returned for them. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Facility id to the ids of the service sections it offers. */
    public final Map<Integer, Set<Integer>> facilityServices = new HashMap<>();
    /** Facility id to the ids of the insurance companies it accepts. */
    public final Map<Integer, Set<Integer>> facilityInsurances = new HashMap<>();

    private final Gson gson = new Gson();

    /**
     * Starts the server on a free port of 127.0.0.1 (first call), points the app's setting
     * "nr3akom.server" at it and returns it. There is one server to each of Robolectric's class
     * loaders, so each call points the setting at the caller's own.
     */
    public static synchronized StubBackend shared() {
        if (shared == null) {
            try {
                shared = new StubBackend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("nr3akom.server", shared.root);
        return shared;
    }

    private StubBackend() throws IOException {
        super("127.0.0.1", 0);
        try (InputStreamReader in = new InputStreamReader(
                StubBackend.class.getResourceAsStream("install.json"), StandardCharsets.UTF_8)) {
            install = JsonParser.parseReader(in).getAsJsonObject();
        }
        start(SOCKET_READ_TIMEOUT, true);
        root = "http://127.0.0.1:" + getListeningPort() + "/";
    }

    /** Forgets everything but the install lists. */
    public synchronized void reset() {
        users.clear();
        facilities.clear();
        doctors.clear();
        profiles.clear();
        orders.clear();
        notifications.clear();
        files.clear();
        facilityServices.clear();
        facilityInsurances.clear();
    }

    public synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users) {
            if (Objects.equals(u.get("email"), email)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!uri.startsWith("/api/")) {
            byte[] data = files.get(uri.substring(1));
            if (data == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            String mime = uri.endsWith(".png") ? "image/png"
                    : uri.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
        }
        JsonObject reply;
        try {
            reply = handle(session, uri.substring("/api/".length()));
        } catch (Refused e) {
            reply = status("error", e.getMessage());
        } catch (Exception e) {
            reply = status("error", e.toString());
        }
        finalNames(reply, "ar".equals(session.getHeaders().get("x-localization")));
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", gson.toJson(reply));
    }

    private JsonObject handle(IHTTPSession session, String path) throws Exception {
        String contentType = session.getHeaders().get("content-type");
        if (contentType != null && !contentType.contains("charset")) {
            // NanoHTTPD decodes form text and part headers in the body's charset (US-ASCII when none
            // is named); the app writes UTF-8.
            session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
        }
        Map<String, String> parts = new LinkedHashMap<>();
        session.parseBody(parts);
        Req r = new Req(session, parts);
        String last = path.substring(path.lastIndexOf('/') + 1);
        int id = last.matches("\\d+") ? Integer.parseInt(last) : 0;
        String route = session.getMethod() + " " + path.replaceAll("/\\d+$", "/{id}");
        switch (route) {
            case "GET install":
                String lang = session.getHeaders().get("x-localization");
                if (!"ar".equals(lang) && !"en".equals(lang)) {
                    throw new Refused("The language " + lang + " is not supported.");
                }
                return with(ok(null), "data", install.deepCopy());
            case "POST auth/signup":
                return signup(r);
            case "POST auth/login":
                return login(r);
            case "POST auth/logout":
                r.user().remove("access_token");
                return ok("You have been logged out.");
            case "GET auth/me":
                return with(ok(null), "user", own(r.user()));
            case "POST auth/update":
                return update(r);
            case "POST auth/change_password":
                return changePassword(r);
            case "POST auth/user_registration":
                return userRegistration(r);
            case "POST auth/facility_registration":
                return facilityRegistration(r);
            case "GET facility/services":
                return with(ok(null), "services", services(chosen(facilityServices, r.user())));
            case "POST facility/services":
                return choose(r, facilityServices, "service_section_id", section(r.intP("service_section_id")));
            case "GET facility/insurances":
                return with(ok(null), "insurances", marked("Insurance", chosen(facilityInsurances, r.user())));
            case "POST facility/insurances":
                return choose(r, facilityInsurances, "insurance_id", item("Insurance", r.intP("insurance_id")));
            case "GET facility/doctors":
                return paged(ok(null), "users", doctorsOf(employer(r.user())), r.page(), PAGE_SIZE);
            case "GET facility/doctors/{id}":
                return with(ok(null), "user", pub(doctor(employer(r.user()), id)));
            case "POST facility/doctors":
                return saveDoctor(r, null);
            case "POST facility/doctors/{id}":
                return saveDoctor(r, doctor(ownFacility(r.user()), id));
            case "GET patients":
                return patients(r.user());
            case "GET orders":
                return listOrders(r);
            case "POST orders":
                return createOrder(r);
            case "GET orders/{id}":
                return with(ok(null), "Order", orderJson(order(r.user(), id)));
            case "POST orders/{id}":
                return changeOrder(r, order(r.user(), id));
            case "POST orders/pharmacy_response":
                r.required("order_id");
                return changeOrder(r, order(r.user(), r.intP("order_id")));
            case "POST messages/{id}":
                return message(r, id);
            case "GET notifications":
                return listNotifications(r.user());
            case "GET order/facilities":
                return facilitiesOffering(r);
            case "GET order/facilities/doctors":
                r.user();
                return paged(ok(null), "users", doctorsOf(facility(r.intP("facility_id"))), 1,
                        r.has("per_page") ? r.intP("per_page") : PAGE_SIZE);
            default:
                throw new Refused("Unknown request: " + route);
        }
    }

    // ---- accounts -------------------------------------------------------------------------

    private JsonObject signup(Req r) {
        r.required("name", "email", "mobile", "password", "type");
        emailFree(r.p("email"), null);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", users.size() + 1);
        u.put("type", r.intP("type"));
        copy(r, u, "name", "email", "mobile", "password", "device_token", "device_type");
        u.put("access_token", UUID.randomUUID().toString());
        users.add(u);
        return with(ok("Your account has been created."), "user", own(u));
    }

    private JsonObject login(Req r) {
        r.required("email", "password");
        Map<String, Object> u = userByEmail(r.p("email"));
        if (u == null || !r.p("password").equals(u.get("password"))) {
            throw new Refused("These credentials do not match our records.");
        }
        if (u.get("access_token") == null) {
            u.put("access_token", UUID.randomUUID().toString());
        }
        copy(r, u, "device_token", "device_type");
        return with(ok("Welcome back."), "user", own(u));
    }

    private JsonObject update(Req r) throws IOException {
        Map<String, Object> u = r.user();
        emailFree(r.p("email"), u);
        copy(r, u, "name", "email", "mobile", "gender");
        storeInto(r, u, "image");
        Map<String, Object> f = sub(u, "Facility");
        if (type(u) == 1 && f != null) {
            copy(r, f, "license_num", "commercial_register_num", "address");
            if (r.has("facility_name")) {
                f.put("name", r.p("facility_name"));
            }
            if (r.has("facility_type_id") && !"-1".equals(r.p("facility_type_id"))) {
                f.put("facility_type_id", r.p("facility_type_id"));
            }
            if (r.has("facilities_departments")) {
                f.put("DepartmentType", items("DepartmentType", ids(r.p("facilities_departments"))));
            }
            storeInto(r, f, "logo");
            storeInto(r, f, "license_copy");
            storeInto(r, f, "commercial_register_copy");
        }
        return with(ok("Your profile has been updated."), "user", own(u));
    }

    private JsonObject changePassword(Req r) {
        Map<String, Object> u = r.user();
        r.required("old_password", "password", "password_confirmation");
        if (!r.p("old_password").equals(u.get("password"))) {
            throw new Refused("The old password is incorrect.");
        }
        if (!r.p("password").equals(r.p("password_confirmation"))) {
            throw new Refused("The password confirmation does not match.");
        }
        u.put("password", r.p("password"));
        return ok("Your password has been changed.");
    }

    private JsonObject userRegistration(Req r) throws IOException {
        Map<String, Object> u = r.user();
        if (type(u) != 3) {
            throw new Refused("Only a user account can complete this registration.");
        }
        r.required("identity", "dob", "medical_status");
        Map<String, Object> p = sub(u, "NormalUser");
        if (p == null) {
            p = new LinkedHashMap<>();
            p.put("user_id", u.get("id"));
            profiles.add(p);
            u.put("NormalUser", p);
        }
        copy(r, p, "identity", "dob", "medical_status", "insurance_id", "nationality_id", "address");
        storeInto(r, p, "identity_image");
        storeInto(r, p, "insurance_image");
        return with(ok("Your registration is complete."), "user", own(u));
    }

    private JsonObject facilityRegistration(Req r) throws IOException {
        Map<String, Object> u = r.user();
        if (type(u) != 1 || u.get("Facility") != null) {
            throw new Refused("This account cannot register a facility.");
        }
        r.required("name", "facility_type_id", "license_num", "commercial_register_num");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", facilities.size() + 1);
        f.put("user_id", String.valueOf(u.get("id")));
        copy(r, f, "name", "facility_type_id", "license_num", "commercial_register_num", "address");
        f.put("DepartmentType", items("DepartmentType", ids(r.p("facilities_departments"))));
        storeInto(r, f, "license_copy");
        storeInto(r, f, "commercial_register_copy");
        facilities.add(f);
        u.put("Facility", f);
        facilityServices.put(id(f), ids(r.p("services")));
        facilityInsurances.put(id(f), ids(r.p("supported_insurances")));
        return with(ok("Your facility has been registered."), "user", own(u));
    }

    // ---- a facility's services, insurances and doctors -------------------------------------

    /** Toggles one install item (a service section or an insurance) in the caller's facility's choice. */
    private JsonObject choose(Req r, Map<Integer, Set<Integer>> choice, String field, JsonObject item) {
        Map<String, Object> f = ownFacility(r.user());
        if (item == null) {
            throw new Refused("The selected " + field + " is invalid.");
        }
        Set<Integer> chosen = choice.computeIfAbsent(id(f), k -> new LinkedHashSet<>());
        int itemId = item.get("id").getAsInt();
        if (!chosen.remove(itemId)) {
            chosen.add(itemId);
        }
        return ok("Saved.");
    }

    /** The ids the caller's facility has chosen; none for other accounts. */
    private Set<Integer> chosen(Map<Integer, Set<Integer>> choice, Map<String, Object> u) {
        Map<String, Object> f = sub(u, "Facility");
        if (type(u) != 1 || f == null || !choice.containsKey(id(f))) {
            return Collections.emptySet();
        }
        return choice.get(id(f));
    }

    private JsonArray services(Set<Integer> chosen) {
        JsonArray services = install.getAsJsonArray("Services").deepCopy();
        for (JsonElement s : services) {
            for (JsonElement section : s.getAsJsonObject().getAsJsonArray("ServiceSections")) {
                JsonObject o = section.getAsJsonObject();
                o.addProperty("is_selected", chosen.contains(o.get("id").getAsInt()));
            }
        }
        return services;
    }

    private JsonArray marked(String list, Set<Integer> chosen) {
        JsonArray items = install.getAsJsonArray(list).deepCopy();
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            o.addProperty("is_selected", chosen.contains(o.get("id").getAsInt()));
        }
        return items;
    }

    private JsonObject saveDoctor(Req r, Map<String, Object> d) throws IOException {
        Map<String, Object> f = ownFacility(r.user());
        if (d == null) {
            r.required("name", "email", "password", "mobile");
        }
        emailFree(r.p("email"), d);
        if (d == null) {
            d = new LinkedHashMap<>();
            d.put("id", users.size() + 1);
            d.put("type", 2);
            d.put("Facility", f);
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("id", doctors.size() + 1);
            profile.put("user_id", d.get("id"));
            d.put("Doctor", profile);
            doctors.add(profile);
            users.add(d);
        }
        copy(r, d, "name", "email", "mobile", "password", "gender");
        storeInto(r, d, "image");
        copy(r, sub(d, "Doctor"), "details", "birthday", "specialization_id");
        return with(ok("The doctor has been saved."), "user", pub(d));
    }

    private List<JsonElement> doctorsOf(Map<String, Object> f) {
        List<JsonElement> list = new ArrayList<>();
        for (Map<String, Object> u : users) {
            if (type(u) == 2 && u.get("Facility") == f) {
                list.add(pub(u));
            }
        }
        return list;
    }

    private Map<String, Object> doctor(Map<String, Object> f, int id) {
        Map<String, Object> d = byId(id);
        if (d == null || type(d) != 2 || d.get("Facility") != f) {
            throw new Refused("The doctor was not found.");
        }
        return d;
    }

    private JsonObject patients(Map<String, Object> u) {
        Set<Map<String, Object>> people = new LinkedHashSet<>();
        for (Map<String, Object> o : orders) {
            Map<String, Object> patient = byId((Integer) o.get("user_id"));
            if (sees(u, o) && patient != u) {
                people.add(patient);
            }
        }
        List<JsonElement> list = new ArrayList<>();
        for (Map<String, Object> p : people) {
            list.add(pub(p));
        }
        return paged(ok(null), "users", list, 1, Math.max(list.size(), 1));
    }

    private JsonObject facilitiesOffering(Req r) {
        r.user();
        int section = r.intP("service_section_id");
        JsonArray list = new JsonArray();
        for (Map<String, Object> f : facilities) {
            if (facilityServices.getOrDefault(id(f), Collections.<Integer>emptySet()).contains(section)) {
                list.add(gson.toJsonTree(f));
            }
        }
        return with(ok(null), "facilities", list);
    }

    // ---- orders and notifications ----------------------------------------------------------

    private JsonObject listOrders(Req r) {
        Map<String, Object> u = r.user();
        String status = r.p("status");
        List<JsonElement> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Map<String, Object> o = orders.get(i);
            // The app's third tab asks for "2" (finished): closed, rejected and cancelled orders.
            boolean statusFits = !r.has("status") || status.equals(o.get("status"))
                    || "2".equals(status) && ("3".equals(o.get("status")) || "4".equals(o.get("status")));
            if (sees(u, o) && statusFits && (!r.has("order_date") || r.p("order_date").equals(o.get("order_date")))) {
                list.add(orderJson(o));
            }
        }
        return paged(ok(null), "orders", list, r.page(), PAGE_SIZE);
    }

    private JsonObject createOrder(Req r) throws IOException {
        Map<String, Object> u = r.user();
        r.required("facility_id", "service_section_id");
        Map<String, Object> f = facility(r.intP("facility_id"));
        JsonObject section = section(r.intP("service_section_id"));
        if (section == null) {
            throw new Refused("The selected service_section_id is invalid.");
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", orders.size() + 1);
        o.put("user_id", u.get("id"));
        o.put("facility_id", f.get("id"));
        o.put("service_section_id", section.get("id").getAsInt());
        o.put("status", "0");
        if (section.get("service_id").getAsInt() == 6) {
            o.put("order_state", "1");
        }
        copy(r, o, "doctor_id", "order_date", "description", "lat", "lng");
        o.put("attachments", store(r, "attachment[]"));
        o.put("created_at", now());
        orders.add(o);
        notifyOrder(o, u, "New order");
        return ok("Your order has been sent.");
    }

    /** Applies the fields sent non-empty to the order (status change, appointment, pharmacy reply). */
    private JsonObject changeOrder(Req r, Map<String, Object> o) {
        Map<String, Object> u = r.user();
        String[] statusTitles = {"Order is new again", "Order accepted", "Order closed", "Order rejected", "Order cancelled"};
        if (r.has("status") && !r.p("status").matches("[0-4]")) {
            throw new Refused("The selected status is invalid.");
        }
        copy(r, o, "status", "description", "doctor_id", "order_time_from", "order_time_to", "order_date",
                "order_state", "delivery_method", "delivery_cost", "price", "instructions", "delivery_duration");
        String title = r.has("status") ? statusTitles[Integer.parseInt(r.p("status"))] : "Order updated";
        if (r.path.endsWith("pharmacy_response") || "2".equals(r.p("order_state"))) {
            o.put("order_state", "2");
            title = "Pharmacy reply";
        } else if ("3".equals(r.p("order_state"))) {
            title = "Order confirmed";
        }
        notifyOrder(o, u, title);
        return ok("The order has been updated.");
    }

    /** Tells the other side of the order (the facility when the patient acts, else the patient). */
    private void notifyOrder(Map<String, Object> o, Map<String, Object> actor, String title) {
        Map<String, Object> patient = byId((Integer) o.get("user_id"));
        Map<String, Object> to = actor == patient
                ? byId(Integer.parseInt((String) facilityRow((Integer) o.get("facility_id")).get("user_id"))) : patient;
        int service = section((Integer) o.get("service_section_id")).get("service_id").getAsInt();
        notification(to, title, displayName(actor) + ": " + title + " (#" + o.get("id") + ")",
                String.valueOf(o.get("id")), service == 7 ? "1" : "3");
    }

    private JsonObject message(Req r, int to) {
        Map<String, Object> u = r.user();
        r.required("message");
        Map<String, Object> recipient = byId(to);
        if (recipient == null) {
            throw new Refused("The selected user is invalid.");
        }
        notification(recipient, displayName(u), r.p("message"), r.p("ref_id"), r.has("type") ? r.p("type") : "2");
        return ok("The message has been sent.");
    }

    private void notification(Map<String, Object> to, String title, String message, String refId, String type) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", notifications.size() + 1);
        n.put("user_id", to.get("id"));
        n.put("title", title);
        n.put("message", message);
        n.put("ref_id", refId);
        n.put("type", type);
        n.put("created_at", now());
        notifications.add(n);
    }

    private JsonObject listNotifications(Map<String, Object> u) {
        List<JsonElement> list = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (Objects.equals(notifications.get(i).get("user_id"), u.get("id"))) {
                list.add(gson.toJsonTree(notifications.get(i)));
            }
        }
        return paged(ok(null), "notifications", list, 1, Math.max(list.size(), 1));
    }

    /** Whether the order is the caller's: the patient's own, the facility's, or the doctor's. */
    private boolean sees(Map<String, Object> u, Map<String, Object> o) {
        switch (type(u)) {
            case 1:
                return u.get("Facility") != null && Objects.equals(o.get("facility_id"), sub(u, "Facility").get("id"));
            case 2:
                return String.valueOf(u.get("id")).equals(o.get("doctor_id"));
            default:
                return Objects.equals(o.get("user_id"), u.get("id"));
        }
    }

    private Map<String, Object> order(Map<String, Object> u, int id) {
        if (id < 1 || id > orders.size() || !sees(u, orders.get(id - 1))) {
            throw new Refused("The order was not found.");
        }
        return orders.get(id - 1);
    }

    private JsonObject orderJson(Map<String, Object> o) {
        JsonObject json = gson.toJsonTree(o).getAsJsonObject();
        json.add("User", pub(byId((Integer) o.get("user_id"))));
        json.add("Facility", gson.toJsonTree(facilityRow((Integer) o.get("facility_id"))));
        json.add("ServiceSection", section((Integer) o.get("service_section_id")));
        if (o.get("doctor_id") != null && ((String) o.get("doctor_id")).matches("\\d+")) {
            Map<String, Object> d = byId(Integer.parseInt((String) o.get("doctor_id")));
            if (d != null) {
                json.addProperty("doctor_name", (String) d.get("name"));
            }
        }
        return json;
    }

    // ---- rows and lookups ------------------------------------------------------------------

    /** The user as its owner sees it: no password, with orders_count (its open orders). */
    private JsonObject own(Map<String, Object> u) {
        Map<String, Object> copy = new LinkedHashMap<>(u);
        copy.remove("password");
        int open = 0;
        for (Map<String, Object> o : orders) {
            if (sees(u, o) && ("0".equals(o.get("status")) || "1".equals(o.get("status")))) {
                open++;
            }
        }
        copy.put("orders_count", String.valueOf(open));
        return gson.toJsonTree(copy).getAsJsonObject();
    }

    /** The user as others see it: no password or tokens. */
    private JsonObject pub(Map<String, Object> u) {
        Map<String, Object> copy = new LinkedHashMap<>(u);
        copy.remove("password");
        copy.remove("access_token");
        copy.remove("device_token");
        return gson.toJsonTree(copy).getAsJsonObject();
    }

    private Map<String, Object> byId(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    private Map<String, Object> facilityRow(int id) {
        return id >= 1 && id <= facilities.size() ? facilities.get(id - 1) : null;
    }

    private Map<String, Object> facility(int id) {
        Map<String, Object> f = facilityRow(id);
        if (f == null) {
            throw new Refused("The selected facility_id is invalid.");
        }
        return f;
    }

    /** The facility the caller runs. */
    private Map<String, Object> ownFacility(Map<String, Object> u) {
        if (type(u) != 1 || u.get("Facility") == null) {
            throw new Refused("Only a registered facility can do this.");
        }
        return sub(u, "Facility");
    }

    /** The facility the caller runs or works for. */
    private Map<String, Object> employer(Map<String, Object> u) {
        if (type(u) == 2) {
            return sub(u, "Facility");
        }
        return ownFacility(u);
    }

    private void emailFree(String email, Map<String, Object> owner) {
        Map<String, Object> holder = userByEmail(email);
        if (email != null && !email.isEmpty() && holder != null && holder != owner) {
            throw new Refused("The email has already been taken.");
        }
    }

    /** A service section with its service under "Service" (without the service's own sections). */
    private JsonObject section(int id) {
        for (JsonElement s : install.getAsJsonArray("Services")) {
            for (JsonElement section : s.getAsJsonObject().getAsJsonArray("ServiceSections")) {
                if (section.getAsJsonObject().get("id").getAsInt() == id) {
                    JsonObject copy = section.getAsJsonObject().deepCopy();
                    JsonObject service = s.getAsJsonObject().deepCopy();
                    service.remove("ServiceSections");
                    copy.add("Service", service);
                    return copy;
                }
            }
        }
        return null;
    }

    private JsonObject item(String list, int id) {
        for (JsonElement item : install.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray items(String list, Set<Integer> ids) {
        JsonArray picked = new JsonArray();
        for (JsonElement item : install.getAsJsonArray(list)) {
            if (ids.contains(item.getAsJsonObject().get("id").getAsInt())) {
                picked.add(item.deepCopy());
            }
        }
        return picked;
    }

    private static Set<Integer> ids(String commaList) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : (commaList == null ? "" : commaList).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> row, String key) {
        return (Map<String, Object>) row.get(key);
    }

    private static int type(Map<String, Object> u) {
        return (Integer) u.get("type");
    }

    private static int id(Map<String, Object> row) {
        return (Integer) row.get("id");
    }

    private String displayName(Map<String, Object> u) {
        return type(u) == 1 && u.get("Facility") != null ? (String) sub(u, "Facility").get("name") : (String) u.get("name");
    }

    /** Copies the fields sent non-empty onto the row. */
    private static void copy(Req r, Map<String, Object> row, String... keys) {
        for (String key : keys) {
            if (r.has(key)) {
                row.put(key, r.p(key));
            }
        }
    }

    /** Stores the file sent in the part, if any, and puts its relative path on the row. */
    private void storeInto(Req r, Map<String, Object> row, String part) throws IOException {
        List<String> stored = store(r, part);
        if (!stored.isEmpty()) {
            row.put(part, stored.get(0));
        }
    }

    /** Stores every file sent under the part name; returns their relative paths. */
    private List<String> store(Req r, String part) throws IOException {
        List<String> stored = new ArrayList<>();
        for (Map.Entry<String, String> e : r.parts.entrySet()) {
            // NanoHTTPD numbers the names of file parts after the first ("image1", "attachment[]2", ...).
            String fileName = r.params.containsKey(e.getKey()) ? r.params.get(e.getKey()).get(0) : null;
            if (fileName != null && e.getKey().matches(Pattern.quote(part) + "\\d*")) {
                String path = "uploads/" + (files.size() + 1) + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(path, read(e.getValue()));
                stored.add(path);
            }
        }
        return stored;
    }

    /** The content of a part NanoHTTPD kept in a temporary file (an empty part has no file). */
    private static byte[] read(String tempFile) throws IOException {
        return tempFile.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(tempFile));
    }

    // ---- replies ---------------------------------------------------------------------------

    private static JsonObject status(String status, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("status", status);
        JsonArray messages = new JsonArray();
        if (message != null) {
            messages.add(message);
        }
        inner.add("message", messages);
        JsonObject reply = new JsonObject();
        reply.add("status", inner);
        return reply;
    }

    private static JsonObject ok(String message) {
        return status("success", message);
    }

    private static JsonObject with(JsonObject reply, String key, JsonElement value) {
        reply.add(key, value);
        return reply;
    }

    private static JsonObject paged(JsonObject reply, String key, List<JsonElement> all, int page, int size) {
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            items.add(all.get(i));
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("total", all.size());
        reply.add(key, items);
        reply.add("paging", paging);
        return reply;
    }

    /** Fills final_name / final_description of install items in the asked language. */
    private static void finalNames(JsonElement e, boolean ar) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) {
                finalNames(child, ar);
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("ar_name")) {
                o.add("final_name", o.get(ar ? "ar_name" : "name"));
            }
            if (o.has("ar_description")) {
                o.add("final_description", o.get(ar ? "ar_description" : "description"));
            }
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                finalNames(child.getValue(), ar);
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A refused request: answered 200 with status "error" and the message. */
    private static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** One request's fields (query, form, multipart text parts or a JSON body), files and caller. */
    private class Req {
        final String path;
        final Map<String, List<String>> params;
        final Map<String, String> parts;
        final Map<String, String> fields = new HashMap<>();
        final String token;

        Req(IHTTPSession session, Map<String, String> parts) throws IOException {
            this.path = session.getUri();
            this.params = session.getParameters();
            this.parts = parts;
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                String value = e.getValue().isEmpty() ? null : e.getValue().get(0);
                if (value == null && parts.containsKey(e.getKey())) {
                    // NanoHTTPD keeps a text part that has a Content-Type (as the app sends them) in a file.
                    value = new String(read(parts.get(e.getKey())), StandardCharsets.UTF_8);
                }
                fields.put(e.getKey(), value);
            }
            String body = parts.get("postData");
            if (body != null && body.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null);
                }
            }
            String auth = session.getHeaders().get("authorization");
            this.token = auth == null ? "" : auth.replaceFirst("^Bearer\\s*", "").trim();
        }

        String p(String key) {
            return fields.get(key);
        }

        boolean has(String key) {
            return p(key) != null && !p(key).isEmpty();
        }

        int intP(String key) {
            required(key);
            return Integer.parseInt(p(key).trim());
        }

        int page() {
            return has("page") ? intP("page") : 1;
        }

        void required(String... keys) {
            for (String key : keys) {
                if (!has(key)) {
                    throw new Refused("The " + key + " field is required.");
                }
            }
        }

        /** The caller named by the bearer token. */
        Map<String, Object> user() {
            for (Map<String, Object> u : users) {
                if (!token.isEmpty() && token.equals(u.get("access_token"))) {
                    return u;
                }
            }
            throw new Refused("Unauthenticated.");
        }
    }
}
