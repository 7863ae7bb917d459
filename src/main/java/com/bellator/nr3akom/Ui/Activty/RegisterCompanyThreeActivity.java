/*
 * Runs the third step of company registration: the user picks service sections, grouped under the
 * services stored in the "install" preference, and then the registration is sent. onCreate parses
 * that stored JSON, and prepareListDataOne turns it into group titles and child titles for the
 * expandable list. The child-click listener toggles the isChicked flag on the shared
 * ServiceSections objects. The home button collects every checked section and puts their ids into
 * the RegistrationRequest decoded from the "DataStep" extra. It posts that request as multipart,
 * with GetMapData's form fields and two file parts, and a success reply stores the returned user
 * and opens HomeCompanyActivity.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.ExpandableServicesAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.request.RegistrationRequest;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterCompanyThreeActivity extends AppCompatActivity {
    ExpandableServicesAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    /**
     * Child titles keyed by the group title in listDataHeader; prepareListDataOne fills both
     * before the adapter is constructed from them.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Holds the section last toggled by a child click; the button handler declares its own local
     * list with the same name, which hides this field inside the lambda.
     */
    ServiceSections serviceSections;
    ImageView logo;
    MKLoader mkLoader;
    Handler handler;
    Button btn_home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarColor statusBarColor = new StatusBarColor(RegisterCompanyThreeActivity.this);
        statusBarColor.changeStatusBarColorHome();
        setContentView(R.layout.activity_register_company_three);
        FontManager.applyFont(RegisterCompanyThreeActivity.this, findViewById(R.id.layout));
        handler = new Handler(Looper.getMainLooper());

        // JSON of the RegistrationRequest built by the earlier steps; it is only decoded when the
        // home button is pressed.
        String DataStep = getIntent().getStringExtra("DataStep");

        InstallClass installClass = new InstallClass();
        Gson gson = new Gson();
        String servicesJson = AppPreferences.getString(getApplicationContext(), "install");
        // The same Services objects back both the adapter and the selection flags, so the toggles
        // made in the click listener are exactly what the button handler later reads.
        installClass = gson.fromJson(servicesJson, InstallClass.class);
        final List<Services> services = installClass.services;
        // Must run before the adapter is created, because it fills the listDataHeader and
        // listDataChild fields passed to it.
        prepareListDataOne(services);
        expListView = (ExpandableListView) findViewById(R.id.expListView);
        btn_home = (Button) findViewById(R.id.btn_home);
        logo = findViewById(R.id.logo);
        mkLoader = findViewById(R.id.mkLoader);
        listAdapter = new ExpandableServicesAdapter(this, listDataHeader, listDataChild, services);
        // setting list adapter
        expListView.setAdapter(listAdapter);


        // Listview child itemClick listener: toggles the selection of a service section
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Marks the flat row as checked and stores the child index in the adapter; only
                // childPosition is recorded, not the group it belongs to.
                parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                listAdapter.selectPosition = childPosition;

                serviceSections = services.get(groupPosition).ServiceSections.get(childPosition);
                // Tapping a section again unselects it; the selection lives on the ServiceSections
                // object inside services, not in the view.
                if (serviceSections.isChicked) {
                    serviceSections.isChicked = false;
                } else {
                    serviceSections.isChicked = true;

                }
                Log.e( "ssss",serviceSections.ar_name );
                listAdapter.notifyDataSetChanged();
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });

        btn_home.setOnClickListener(view -> {
            // Walks every group and every section in list order, so the collected sections follow
            // the order shown on screen.
            List<ServiceSections> serviceSections = new ArrayList<>();
            for (int i = 0; i < services.size(); i++) {
                List<ServiceSections> groupSections = new ArrayList<>();
                groupSections = services.get(i).ServiceSections;
                for (int g = 0; g < groupSections.size(); g++) {
                    if (groupSections.get(g).isChicked) {
                        serviceSections.add(groupSections.get(g));
                    }
                }
            }
            String servicesIds = "";
            // Joins ids with commas and no trailing comma: checked ids 3, 7 and 9 give "3,7,9"; no
            // checked sections give "".
            for (int g = 0; g < serviceSections.size(); g++) {
                if ((g + 1) < serviceSections.size()) {
                    servicesIds += serviceSections.get(g).id + ",";
                } else {
                    servicesIds += serviceSections.get(g).id;
                }
            }
            // The comma-joined ids replace whatever services value the earlier steps stored in the
            // request.
            RegistrationRequest registrationRequest = new Gson().fromJson(DataStep, RegistrationRequest.class);
            registrationRequest.setServices(servicesIds);
            // Both file parts and the form map are built from the request before the
            // empty-selection check below.
            MultipartBody.Part license_copy = UplodeFile.GetFilePartFromFile(registrationRequest.getLicense_copy(), "license_copy");
            MultipartBody.Part commercial_register_copy = UplodeFile.GetFilePartFromFile(registrationRequest.getCommercial_register_copy(), "commercial_register_copy");
            HashMap<String, RequestBody> map = GetMapData(registrationRequest);
            // With nothing checked no request is sent; the user gets the selectservice error
            // instead.
            if (serviceSections.size() > 0) {
                mkLoader.setVisibility(View.VISIBLE);
                String userJson = AppPreferences.getString(getApplicationContext(), "userJson");
                String accessToken = "";
                // A stored value of "0" is treated as no saved user, which leaves the header as
                // "Bearer " followed by an empty token.
                if (!TextUtils.equals(userJson, "0")) {
                    User user = gson.fromJson(userJson, User.class);
                    accessToken = user.getAccess_token();
                }
                // Captured so the success branch can put the same token back on the user returned
                // by the server.
                final String finalAccessToken = accessToken;
                String lang = AppLanguage.getLanguage(getApplicationContext());

                RetrofitWebService.getService().createRegistrationfacility(lang, "Bearer " + accessToken, "Accept: application/json", map, license_copy, commercial_register_copy).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        Log.e("createRegistrationf", response.toString());
                        // Only an HTTP 200 reply carries the status body; any other code just shows
                        // the error dialog.
                        if (response.code() != 200) {
                            AppErrorsManager.showCustomErrorDialog(RegisterCompanyThreeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error));
                        } else if (("success").equals(response.body().getStatus().getStatus())) {
                            User user = response.body().getUser();
                            // The saved userJson keeps the token that was sent with this request,
                            // not whatever the response user carried.
                            user.setAccess_token(finalAccessToken);
                            String userJson = new Gson().toJson(user);
                            AppPreferences.saveString(RegisterCompanyThreeActivity.this, "userJson", userJson);
                            if (!userJson.isEmpty()) {
                                Intent i = new Intent(RegisterCompanyThreeActivity.this, HomeCompanyActivity.class);
                                startActivity(i);
                                finish();
                            }
                        } else if (("error").equals(response.body().getStatus().getStatus())) {
                            String error = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialog(RegisterCompanyThreeActivity.this, getResources().getString(R.string.error), error);

                        } else if (("fail").equals(response.body().getStatus().getStatus())) {
                            String error = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialog(RegisterCompanyThreeActivity.this, getResources().getString(R.string.error), error);
                        }
                        // The loader is hidden after every branch of a received reply, including
                        // the non-200 one.
                        mkLoader.setVisibility(View.GONE);

                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // A network failure only logs and hides the loader; no dialog is shown to
                        // the user.
                        Log.e("createRegistrationf", "" + t.getMessage());
                        Log.e("createRegistrationf", call.toString());
                        mkLoader.setVisibility(View.GONE);

                    }
                });

            } else {
                AppErrorsManager.showCustomErrorDialog(RegisterCompanyThreeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.selectservice));
            }

        });


    }

    /**
     * Wraps each text field of the request as a form-data part keyed by its server field name; the
     * facility type id is turned into a string by concatenating "". The map is sent alongside the
     * two file parts in one request.
     */
    private HashMap<String, RequestBody> GetMapData(RegistrationRequest registrationRequest) {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("name", RequestBody.create(MultipartBody.FORM, registrationRequest.getName()));
        map.put("facility_type_id", RequestBody.create(MultipartBody.FORM, registrationRequest.getFacility_type_id() + ""));
        map.put("supported_insurances", RequestBody.create(MultipartBody.FORM, registrationRequest.getSupported_insurances()));
        map.put("facilities_departments", RequestBody.create(MultipartBody.FORM, registrationRequest.getFacilities_departments()));
        map.put("services", RequestBody.create(MultipartBody.FORM, registrationRequest.getServices()));
        map.put("license_num", RequestBody.create(MultipartBody.FORM, registrationRequest.getLicense_num()));
        map.put("commercial_register_num", RequestBody.create(MultipartBody.FORM, registrationRequest.getCommercial_register_num()));
        return map;
    }

    /*
     * Preparing the list data
     */
    private void prepareListDataOne(List<Services> services) {
        // Rebuilt on each call: group order follows services and child order follows each
        // ServiceSections list, so list positions line up with the indexes the click listener and
        // button use. Groups with equal ar_name share one key, and the later group's children
        // replace the earlier in listDataChild.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        for (int i = 0; i < services.size(); i++) {
            List<String> children = new ArrayList<>();
            List<String> id = new ArrayList<>();
            children.clear();
            id.clear();
            listDataHeader.add(services.get(i).ar_name);
            List<ServiceSections> serviceSectionsList = services.get(i).ServiceSections;
            for (int x = 0; x < serviceSectionsList.size(); x++) {
                children.add(serviceSectionsList.get(x).ar_name);

            }
            listDataChild.put(listDataHeader.get(i), children);

        }
    }

}
