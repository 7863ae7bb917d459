/*
 * Shows a two-level list of services and their sections and, when a section is tapped, replaces
 * the fragment container with FacilitiesUserSelectFragment carrying that choice. onCreateView
 * reads the stored user JSON, sets up the host activity's drawer and then calls init. init builds
 * the list at once from the cached "install" data, then asks the server for the selected-services
 * list; a successful answer replaces the services field and rebuilds the list. The services field
 * is read by the rebuild, the adapter and the click handler, and the static fields keep the last
 * choice.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Adapter.ExpandableEditServicesAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.bellator.nr3akom.webService.model.response.ServicesResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServicesUserSelectFragment extends Fragment {
    MKLoader mkLoader;
    ExpandableListView expListView;
    ExpandableEditServicesAdapter listAdapter;// Expandable List View Adapter
    List<String> listDataHeader;// Header titles
    /**
     * Maps each header text to its section names, so two services with the same ar_name share one
     * key and the later one overwrites the earlier.
     */
    HashMap<String, List<String>> listDataChild;

    /**
     * Holds the last tapped section; init gives it a fresh instance until a click replaces it.
     */
    ServiceSections serviceSections;
    /**
     * Comes first from the cached install data and then from the server answer; positions in it
     * must match the rows the adapter shows.
     */
    List<Services> services;

    ImageView avatar;
    private Handler handler;

    private String json;
    private Gson gson;
    /**
     * Raw stored user JSON; getUserToken treats the exact value "0" as no signed-in user.
     */
    private String userJson;

    /**
     * Set by GetServicesSelectedWebService before each fetch; SetSelectedServiceByIdWebService
     * reuses whatever value the last fetch left.
     */
    private String token;

    public ServicesUserSelectFragment() {
        // Required empty public constructor
    }

    /**
     * Parses userJson as a User and returns its access token, or "" when the stored value is "0".
     */
    private String getUserToken() {
        if (!TextUtils.equals(userJson, "0")) {
            User myUser = new Gson().fromJson(userJson, User.class);
            return myUser.getAccess_token();
        }
        return "";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_services_edit, container, false);
        FontManager.applyFont(getActivity(), view);

        // Adds a new, separate instance to RootManager's shared list, not this one.
        RootManager.fragmentList.add(new ServicesUserSelectFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        userJson = AppPreferences.getString(getActivity(), "userJson");
        // Picks the host by simple class name; each of the three known hosts gets its drawer
        // indicator, only MainUserActivity also gets its title here, and any other host is left
        // unchanged.
        String caller = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", caller)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", caller)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.selectservice));
        } else if (TextUtils.equals("MainDoctorActivity", caller)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        // Runs after userJson is read, because init starts a fetch that needs the token.
        init(view);
        return view;
    }

    public void init(View view) {
        mkLoader = view.findViewById(R.id.mkLoader);
        expListView = view.findViewById(R.id.expListView);
        TextView userName = view.findViewById(R.id.user_name);
        avatar = view.findViewById(R.id.avatar);
        avatar.setVisibility(View.GONE);
        userName.setText("" + getResources().getString(R.string.selectservice));
        ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.selectservice));
        serviceSections = new ServiceSections();
        InstallClass install = new InstallClass();
        // This local json shadows the field of the same name, which is never assigned.
        String json = AppPreferences.getString(getActivity(), "install");
        install = (new Gson()).fromJson(json, InstallClass.class);
        // Using the cached services fills the list right away, before the server answers.
        services = install.services;


        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        prepareListDataOne(services);
        GetServicesSelectedWebService();

        // The refresh layout is looked up in the host activity, not in this fragment's view.
        final SwipeRefreshLayout swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 2000 ms delay it rebuilds from the current services and fetches again;
                // setRefreshing(false) runs right after the request is sent, so mkLoader, not the
                // spinner, shows the wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareListDataOne(services);
                        GetServicesSelectedWebService();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }


    /**
     * Builds headers from each service's ar_name and child lists from its sections' ar_name; for
     * two services with 3 and 0 sections that gives headers [A, B] and {A: [s1, s2, s3], B: []}.
     * The adapter and click handler read the field, not the parameter, so callers pass the field
     * itself.
     */
    private void prepareListDataOne(final List<Services> services) {

        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        for (int i = 0; i < services.size(); i++) {
            List<String> service_section_name = new ArrayList<>();
            List<ServiceSections> child = null;
            List<String> labs = new ArrayList<>();
            service_section_name.clear();
            labs.clear();
            listDataHeader.add(services.get(i).ar_name);
            // Each service needs a non-null section list, or size() throws here.
            child = services.get(i).ServiceSections;
            for (int j = 0; j < child.size(); j++) {

                service_section_name.add(child.get(j).ar_name);

            }
            listDataChild.put(listDataHeader.get(i), service_section_name);

            // The adapter is rebuilt and set once per service inside the loop, so only the last
            // one, holding every header, remains; with an empty list the loop never runs and the
            // list keeps its previous adapter.
            listAdapter = new ExpandableEditServicesAdapter(getActivity(), listDataHeader, listDataChild, this.services);
            expListView.setAdapter(listAdapter);
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int selectPosition, long id) {
                    // Turns the group and child pair into a flat row index so that row can be
                    // marked checked.
                    int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, selectPosition));
                    parent.setItemChecked(index, true);

                    // The adapter keeps only the child index, not the group.
                    listAdapter.selectPosition = selectPosition;

                    serviceSections = ServicesUserSelectFragment.this.services.get(groupPosition).ServiceSections.get(selectPosition);
                    if (serviceSections != null) {
                        // Flips the section's flag, so a first tap turns false into true.
                        if (serviceSections.is_selected == true) {
                            serviceSections.is_selected = false;

                        } else {
                            serviceSections.is_selected = true;
                        }
                        // The static fields keep the choice after this fragment is replaced.
                        service_id = ServicesUserSelectFragment.this.services.get(groupPosition).id;
                        service_section_id = serviceSections.id;
                        service_name = ServicesUserSelectFragment.this.services.get(groupPosition).final_name;
                        ServicesUserSelectFragment.service_section_name = serviceSections.final_name;
                        // Passes final_name for both names, while the rows show ar_name.
                        GoToGetFacilities(serviceSections.id, service_id, ServicesUserSelectFragment.this.services.get(groupPosition).final_name, serviceSections.final_name);

                        listAdapter.notifyDataSetChanged();

                    }

                    // Returning false leaves the click marked as not handled.
                    return false;
                }

            });
        }
    }

    /**
     * Passes the ids and names under fixed keys and replaces R.id.fragment without adding the
     * transaction to the back stack.
     */
    private void GoToGetFacilities(int sectionId, int serviceId, String serviceName, String sectionName) {
        FacilitiesUserSelectFragment fragment = null;
        fragment = new FacilitiesUserSelectFragment();

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle arg = new Bundle();
        arg.putInt("service_section_id",sectionId);
        arg.putInt("service_id",serviceId);
        arg.putString("service_name",serviceName);
        arg.putString("service_section_name",sectionName);
        fragment.setArguments(arg);
        fragmentManager.beginTransaction().
                replace(R.id.fragment, fragment).
                commit();
    }

    /**
     * Shows the loader and sends the locale and a bearer token. Only a 200 reply is read:
     * "success" with services rebuilds the list, null services shows a "no services" dialog,
     * "error" or "fail" shows the server message, and any other status shows nothing.
     */
    private void GetServicesSelectedWebService() {
        mkLoader.setVisibility(View.VISIBLE);
        token = getUserToken();
        String locale = AppLanguage.getLanguage(getActivity());
        Call<ServicesResponse> servicesResponseCall =
                RetrofitWebService.getService().GetListservicesSelected(locale, "Bearer " + token, "Accept: application/json");
        servicesResponseCall.enqueue(new Callback<ServicesResponse>() {
            @Override
            public void onResponse(Call<ServicesResponse> call, Response<ServicesResponse> response) {
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    // The message is read before branching, because the error and fail branches
                    // both show it.
                    String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        // The field is assigned before the rebuild so the adapter and click
                        // handler use the server list.
                        services = response.body().getServices();
                        Log.e("GetListInsurances", (services != null ? services.size() : 0) + "####");

                        if (services != null) {
                            prepareListDataOne(services);
                        } else {
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "no services");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // Hides the loader after every branch above.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ServicesResponse> call, Throwable t) {
                // On a network failure only the loader is hidden; no dialog appears and the list
                // built from the cache stays.
                mkLoader.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Sends the id with the token from the last fetch; any reply hides the loader and redraws the
     * list without reading the body.
     */
    private void SetSelectedServiceByIdWebService(String id) {
        mkLoader.setVisibility(View.VISIBLE);
        String locale = AppLanguage.getLanguage(getActivity());
        Call<RootResponse> rootResponseCall =
                RetrofitWebService.getService().SetSelectedserviceById(locale, "Bearer " + token, "Accept: application/json", id);
        rootResponseCall.enqueue(new Callback<RootResponse>() {
            @Override
            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {

                mkLoader.setVisibility(View.GONE);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<RootResponse> call, Throwable t) {

                mkLoader.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Shared by all instances and written on each section tap, so they hold the last choice made
     * in any instance.
     */
    static String service_name, service_section_name;
    static int service_id, service_section_id;

}
