/*
 * Shows the facilities of one service section in a list and, when one is tapped, replaces itself
 * with CreateNewOrderByUserFragment. The service and section ids and names it forwards come from
 * the arguments bundle. Those values are held in static fields, so they are shared across
 * instances and outlive each one. The list is fetched with the bearer token from the cached
 * "userJson" preference. It is fetched again when the host's swipe-refresh layout is pulled.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Facility;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Adapter.RecyclerFacility;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.FacilitiesResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class FacilitiesUserSelectFragment extends Fragment {
    private Handler handler;
    private String token;
    MKLoader mkLoader;
    private Gson gson;
    private String json,userJson;
    List<Facility> facilityList = new ArrayList<>();
    RecyclerFacility adapter;
    /**
     * Static, so a fragment created without arguments reuses the values left by the last instance
     * that had them.
     */
    static String facitities_name = "",service_section_name="",service_name="";
    static int service_id=-1,service_section_id=-1;
    LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    /**
     * Returns the access token from the cached user JSON; when that text is exactly "0", the token
     * stays empty.
     */
    private String getUserToken() {
        String token = "";
        if (!TextUtils.equals(userJson, "0")) {
            Gson gson = new Gson();
            User users = gson.fromJson(userJson, User.class);
            token = users.getAccess_token();
        }
        return token;
    }


    public FacilitiesUserSelectFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_facilities, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new FacilitiesUserSelectFragment());
        // Keys missing from a present bundle default to 1 for the ids, not to the static -1.
        // Without any bundle, earlier values are kept.
        if (getArguments()!=null){
            service_section_id=getArguments().getInt("service_section_id",1);
            service_id=getArguments().getInt("service_id",1);
            service_name=getArguments().getString("service_name");
            service_section_name=getArguments().getString("service_section_name");
        }

        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        userJson = AppPreferences.getString(getActivity(), "userJson");

        ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        init(view);
        return view;
    }

    public void init(View view){
        mkLoader=(MKLoader)view.findViewById(R.id.mkLoader);
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerView);
        ((MainUserActivity) getActivity()).setActionBarTitle(""+ getResources().getString(R.string.select_facilities));
        InstallClass installClass=new InstallClass();
        json = AppPreferences.getString(getActivity(), "install");
        Gson gson=new Gson();
         installClass = gson.fromJson(json, InstallClass.class);
        GetListFacilitiesWebService(service_section_id);
        // The swipe layout is looked up in the host activity; each refresh reloads the same
        // section after 2000 ms, if the fragment is still added.
        final SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) GetListFacilitiesWebService(service_section_id);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

    }


    /**
     * A new adapter is built for every load, and it replaces the previous list wholesale. Tapping
     * a row stores its name in the static field and opens the order screen for that facility.
     */
    private void SetUpRecyclerView(final List<Facility> facilities) {
        adapter = new RecyclerFacility(getActivity(), facilities, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                facitities_name = facilities.get(position).getName();
                GoToGetCreateOrder(service_section_id,facilities.get(position).getId(), facilities.get(position).getName());
            }



        });
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Bundles the tapped facility's id and name with the section id and the static service values,
     * then replaces the R.id.fragment container without adding to the back stack.
     */
    private void GoToGetCreateOrder(int service_section_id, int facitities_id, String facitities_name) {
        Fragment fragment = new CreateNewOrderByUserFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle=new Bundle();
        bundle.putInt("service_section_id",service_section_id);
        bundle.putInt("service_id",service_id);
        bundle.putInt("facitities_id",facitities_id);
        bundle.putString("facitities_name",facitities_name);
        bundle.putString("service_name",service_name);
        bundle.putString("service_section_name",service_section_name);
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.fragment,fragment).commit();

    }


    /**
     * Loads facilities for the given section. On "success", a null list shows a "no services"
     * dialog while a non-null list is shown. "error" and "fail" show the server messages, and any
     * code other than 200 shows the generic unexpected-error text.
     */
    private void GetListFacilitiesWebService(final int service_section_id) {
        mkLoader.setVisibility(View.VISIBLE);
        token=getUserToken();
        String language = AppLanguage.getLanguage(getActivity());
        Call<FacilitiesResponse> call = RetrofitWebService.getService().GetListFacilitiesByServuceSection(language,"Bearer "+token,service_section_id);
        call.enqueue(new Callback<FacilitiesResponse>() {
            @Override
            public void onResponse(Call<FacilitiesResponse> call, Response<FacilitiesResponse> response) {
                // Skips handling once the fragment is detached, because dialogs and resources need
                // the activity.
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code()==200) {
                    List<String> list= response.body().getStatus().getMessage();
                    String result=ReadMessageArray.read(list);
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        facilityList=response.body().getFacilities();
                       Log.e("GetListInsurances",""+(facilityList !=null ? facilityList.size() : null)+"####");
                        if (facilityList !=null) {
                            SetUpRecyclerView(facilityList);
                        }else {
                           AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "no services");
                        }

                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), result);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), result);
                    }

                }else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<FacilitiesResponse> call, Throwable t) {
                // Network failures only hide the loader; no message is shown and the current list
                // stays.
                mkLoader.setVisibility(View.GONE);
            }
        });

    }


}
