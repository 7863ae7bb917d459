/*
 * Lets a signed-in account turn service sections on or off. The first list of services and their
 * sections comes from the cached "install" JSON in preferences. GetServicesSelectedWebService then
 * replaces it with the server's list, and prepareListDataOne turns a list into group headers and
 * child names for an ExpandableListView. Tapping a child flips that section's is_selected flag at
 * once and sends its id to SetSelectedServiceByIdWebService, which undoes the flip if the request
 * fails or is refused. The load request fills the token field, and the toggle request reuses it.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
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

public class ServicesEditFragment extends Fragment {
    ExpandableListView expListView;
    private Handler handler;
    private Gson gson;
    private String json;
    MKLoader mkLoader;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    ExpandableEditServicesAdapter listAdapter;

    /**
     * The list the child-click handler indexes into; each successful load replaces it before the
     * rows are rebuilt from it.
     */
    List<Services> services;
    /**
     * The section last tapped; SetSelectedServiceByIdWebService copies it into a local variable
     * when the request starts, because a later tap reassigns this field.
     */
    ServiceSections serviceSections;
    /**
     * Assigned only in GetServicesSelectedWebService; the toggle request reads it, so it relies on
     * the load started in init having run first.
     */
    private String token;

    private String getUserToken() {
        // A stored value of "0" is treated as no saved user; the bearer header then carries an
        // empty token.
        if (!TextUtils.equals(userJson, "0")) {
            User user = new Gson().fromJson(userJson, User.class);
            return user.getAccess_token();
        } else {
            return "";
        }
    }

    private String userJson;


    public ServicesEditFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services_edit, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new ServicesEditFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        userJson = AppPreferences.getString(getActivity(), "userJson");
        // Only HomeCompanyActivity gets the Services title; the other two hosts only get the
        // drawer indicator, and any other class name gets neither.
        String activityName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", activityName)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((HomeCompanyActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.Services));

        } else if (TextUtils.equals("MainUserActivity", activityName)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", activityName)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        init(view);
        return view;

    }

    public void init(View view) {
        mkLoader = (MKLoader) view.findViewById(R.id.mkLoader);

        expListView = (ExpandableListView) view.findViewById(R.id.expListView);
        TextView user_name = (TextView) view.findViewById(R.id.user_name);
        //--Set user name on view::
        if (!TextUtils.equals(userJson, "0")) {
            User user = gson.fromJson(userJson, User.class);
            user_name.setText(user.getName());
        }
        serviceSections = new ServiceSections();
        InstallClass installClass = new InstallClass();
        // Cached install data gives the list shown first; the load call below replaces it with the
        // server's selection state.
        final String jsonInstall = AppPreferences.getString(getActivity(), "install");
        installClass = new Gson().fromJson(jsonInstall, InstallClass.class);
        services = installClass.services;
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        // Prepare services list data
        prepareListDataOne(services);
        // Besides loading the list, this call assigns token, which the toggle request needs.
        GetServicesSelectedWebService();

        // The host activity's refresh layout is enabled and given this screen's listener, which
        // replaces any listener set earlier.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The reload starts after 2000 ms and the spinner stops right after the
                        // request is sent, not when the response arrives. isAdded skips the reload
                        // if the fragment was removed during the delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) GetServicesSelectedWebService();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 2000);
                    }
                }
        );
    }


    private void prepareListDataOne(List<Services> services) {
        // Fresh collections on each call, so a reload does not append to the previous groups.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        for (int x = 0; x < services.size(); x++) {
            List<String> sectionNames = new ArrayList<>();
            final List<String> areaList = new ArrayList<>();
            sectionNames.clear();
            areaList.clear();
            // Headers are ar_name values and also serve as map keys, so for two services with the
            // same ar_name the later service's children replace the earlier one's.
            listDataHeader.add(services.get(x).ar_name);
            final List<ServiceSections> sectionList = services.get(x).ServiceSections;
            for (int y = 0; y < sectionList.size(); y++) {
                sectionNames.add(sectionList.get(y).ar_name);

            }
            // Adding child data
            listDataChild.put(listDataHeader.get(x), sectionNames); // Header, Child data
            // A new adapter is built and set after each group, so the list shows every group once
            // the loop ends. With an empty services list no adapter is set, and the previous one
            // stays in place.
            listAdapter = new ExpandableEditServicesAdapter(getActivity(), listDataHeader, listDataChild, services);

            // setting list adapter
            expListView.setAdapter(listAdapter);


            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    int pos = parent.getFlatListPosition
                            (ExpandableListView.getPackedPositionForChild(groupPosition,
                                    childPosition));
                    parent.setItemChecked(pos, true);
                    listAdapter.selectPosition = childPosition;
                    // The section is looked up by position in the services field, so the lists
                    // given to the adapter must line up with it index for index.
                    serviceSections = ServicesEditFragment.this.services.get(groupPosition).ServiceSections.get(childPosition);
                    if (serviceSections != null) {
                        if (serviceSections.is_selected) {
                            serviceSections.is_selected = false;
                        } else {
                            serviceSections.is_selected = true;
                        }
                        // Sends the section id after the local flag has already flipped. A failed
                        // or refused request flips it back.
                        SetSelectedServiceByIdWebService("" + ServicesEditFragment.this.serviceSections.id);
                        listAdapter.notifyDataSetChanged();
                    }
                    // Returning false leaves the click unconsumed, so the list's default child
                    // handling still runs.
                    return false;
                }// end of onChildClick

            });
        }


    }

    private void GetServicesSelectedWebService() {

        mkLoader.setVisibility(View.VISIBLE);
        token = getUserToken();
        String language = AppLanguage.getLanguage(getActivity());
        Call<ServicesResponse> call =
                RetrofitWebService.getService().GetListservicesSelected(language,
                        "Bearer " + token, "Accept: application/json");
        call.enqueue(new Callback<ServicesResponse>() {
            @Override
            public void onResponse(Call<ServicesResponse> call, Response<ServicesResponse> response) {
                // Responses that arrive after the fragment is detached are dropped before any view
                // or resource is touched.
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    // The message is read before the status checks so both the error and fail
                    // branches can show it.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        services = response.body().getServices();
                        Log.e("GetListInsurances", (services != null ? services.size() : 0) + "####");
                        // A success status with no services shows a "no services" dialog; the rows
                        // already on screen are not rebuilt.
                        if (services != null) {
                            ServicesEditFragment.this.prepareListDataOne(services);
                        } else {
                            AppErrorsManager.showCustomErrorDialog(getActivity(),
                                    getResources().getString(R.string.error),
                                    "no services");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message);
                    }
                } else {
                    // Any non-200 code shows the generic unexpected-error text instead of a server
                    // message.
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                }

                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ServicesResponse> call, Throwable t) {
                // A network failure only hides the loader; no dialog is shown and the list stays
                // as it was.
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The server toggles the section; when it fails or refuses, the local toggle is undone and the
     * error is shown.
     */
    private void SetSelectedServiceByIdWebService(String id) {
        // Captured now so that the revert below touches the section this request is for, even if
        // another tap reassigns serviceSections before the reply.
        final ServiceSections section = serviceSections;

        mkLoader.setVisibility(View.VISIBLE);
        String language = AppLanguage.getLanguage(getActivity());
        Call<RootResponse> call =
                RetrofitWebService.getService()
                        .SetSelectedserviceById(language, "Bearer " + token, "Accept: application/json",
                                id);
        call.enqueue(new Callback<RootResponse>() {
            @Override
            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                if (!isAdded()) return;
                mkLoader.setVisibility(View.GONE);
                if (response.code() != 200) {
                    // The click handler flipped the flag exactly once before this call, so
                    // flipping it again restores the earlier value.
                    section.is_selected = !section.is_selected;
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                } else if (!"success".equals(response.body().getStatus().getStatus())) {
                    // A 200 whose status is anything other than success counts as a refusal: the
                    // flip is undone and the server's message is shown.
                    section.is_selected = !section.is_selected;
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            ReadMessageArray.read(response.body().getStatus().getMessage()));
                }
                   // The list is redrawn in every case so the rows match the flag, whether it was
                   // kept or reverted.
                   listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<RootResponse> call, Throwable t) {
                if (!isAdded()) return;
                mkLoader.setVisibility(View.GONE);
                // A transport failure reverts the flip the same way as a refusal and shows the
                // exception's message.
                section.is_selected = !section.is_selected;
                listAdapter.notifyDataSetChanged();
                AppErrorsManager.showCustomErrorDialog(getActivity(),
                        getResources().getString(R.string.error), t.getMessage());
            }
        });
    }
}
