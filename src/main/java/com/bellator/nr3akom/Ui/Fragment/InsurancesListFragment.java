/*
 * Shows the signed-in user's insurances in a RecyclerView and lets the user act on one entry. The
 * token is read from the stored "userJson" preference and the list is fetched with Retrofit when
 * the view is created and again on each swipe-to-refresh. Each successful fetch replaces
 * InsurancesList and builds a new adapter over it. Tapping a row opens an action dialog: "delete"
 * posts the insurance id and then fetches the list again, "website" opens a browser and "contact"
 * opens the dialer. Every network callback returns early once the fragment is detached.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Adapter.RecyclerInsurances;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.InsurancesResponse;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InsurancesListFragment extends Fragment implements View.OnClickListener {
    private List<Insurance> InsurancesList = new ArrayList<>();
    RecyclerInsurances adapter;
    private Gson gson;
    private String json;
    private String token;
    private RelativeLayout no_content;
    private Handler handler;
    private RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    private ImageView waitProgress;
    ImageView img_add_doctor;
    MKLoader mkLoader;


    // Returns the stored user's access token, or "" when no user is saved ("0")
    private String getUserToken() {
        if (!TextUtils.equals(json, "0")) {
            return new Gson().fromJson(json, User.class).getAccess_token();
        }
        return "";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dectors_list, container, false);
        FontManager.applyFont(getActivity(), v);
        // Adds a new instance to the shared RootManager.fragmentList, not this one.
        RootManager.fragmentList.add(new InsurancesListFragment());
            /*Instantiate the Handlers*/
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        init(v);

        // Matches the host activity by its simple class name so it can enable the drawer
        // indicator. Any other host is left unchanged.
        String activityName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", activityName)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", activityName)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", activityName)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }

        return v;
    }


    public void init(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        img_add_doctor = (ImageView) v.findViewById(R.id.img_add_doctor);
        mkLoader = (MKLoader) v.findViewById(R.id.mkLoader);
        img_add_doctor.setVisibility(View.GONE);

        /*Header for Create New Dectors*/
        img_add_doctor.setOnClickListener(this);

        // Builds the adapter over the still-empty list first, so the RecyclerView has an adapter
        // before any data arrives.
        RefreshAdapter();
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // First load. Its result replaces the adapter through RefreshAdapter.
        GetListInsurancesWebService();
        // The swipe layout is looked up in the host activity's view tree, not in the inflated
        // fragment view.
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 2000 ms before fetching. The spinner is cleared at that point, before the
                // request has completed, and the fetch is skipped if the fragment has been
                // detached in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) GetListInsurancesWebService();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
    }
    private void GetListInsurancesWebService() {
        String token = getUserToken();
        String language = AppLanguage.getLanguage(getActivity());
        // The token goes into a "Bearer " header. An empty token, when no user is stored, sends
        // just "Bearer ".
        Call<InsurancesResponse> call = RetrofitWebService.getService().GetListInsurances(language, "Bearer " + token, "Accept: application/json");
        call.enqueue(new Callback<InsurancesResponse>() {
            @Override
            public void onResponse(Call<InsurancesResponse> call, retrofit2.Response<InsurancesResponse> response) {
                // Responses can arrive after the fragment is detached. getResources() and
                // getActivity() would fail then, so the callback stops here.
                if (!isAdded()) return;
                Log.e("GetListInsurances" , response.toString());
                // Only HTTP 200 is read as a body. Any other code, including other 2xx codes,
                // shows the generic UnexpectedError dialog.
                if (response.code()==200){
                    // The message is read before the status is checked, because both the "error"
                    // and "fail" branches show it.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        InsurancesList = new ArrayList<>();
                        InsurancesList = response.body().getInsurances();
                        Log.e("GetListInsurances" , (InsurancesList != null ? InsurancesList.size() : 0)+"####");
                        // A null list shows an error with the literal "noInsurance" text. A
                        // non-null list, even an empty one, gets a fresh adapter.
                        if (InsurancesList != null) {
                            RefreshAdapter();
                        } else {
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "noInsurance");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);
                    }
                }else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // Reached on every path of an attached response, so the loader is hidden whether
                // the result was data or an error.
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<InsurancesResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("GetListInsurances" , call.toString());
                Log.e("GetListInsurances" , "" + t.getMessage());
                // t.getMessage() may be null, in which case the dialog gets no message text.
                AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),t.getMessage());
                mkLoader.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Creates a new adapter each time instead of notifying the old one, because each fetch points
     * InsurancesList at a new list.
     */
    private void RefreshAdapter() {
        adapter = new RecyclerInsurances(getActivity(), InsurancesList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                final RecyclerInsurances.CustomViewDectors holder = (RecyclerInsurances.CustomViewDectors) recyclerView.findContainingViewHolder(view);
                // The clicked position indexes InsurancesList, which is the list this adapter was
                // built with, so row and data line up.
                int id = InsurancesList.get(position).id;
                boolean selected = InsurancesList.get(position).is_selected;
                String number = InsurancesList.get(position).getPhone();
                String webSite = InsurancesList.get(position).getWebsite();
                OpenDialogAtionItem(id,selected,number,webSite);
                // Redraws the rows after the dialog has been opened.
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog receives isSelected and answers with a status word. Values other than delete,
     * website and contact are ignored, and so is onError.
     */
    private void OpenDialogAtionItem(int id, boolean isSelected,String number,String webSite) {
        AppErrorsManager.showInsuranceItemActionDialog(isSelected, getActivity(),new InstallCallback() {
            @Override
            public void onStatusDone(String status) {
                if (TextUtils.equals("delete",status)){
                    // The numeric id is sent to the server as a string.
                    SetSelectedInsuranceByIdWebService(id+"");
                }else if (TextUtils.equals("website",status)){
                    VisitWebSiteInsuranceItem(webSite);
                }else if (TextUtils.equals("contact",status)){
                    ContactWithInsuranceItem(number);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void VisitWebSiteInsuranceItem(String webSite) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = "";
        if (!webSite.startsWith("https://")){
            url = webSite.startsWith("http://") ? webSite : "https://" + webSite;
        }
        else {
            url = webSite;
        }
        intent.setData(Uri.parse("" + url));
        startActivity(intent);
    }

    private void ContactWithInsuranceItem(String phoneNumber) {
        // ACTION_DIAL only fills in the number in the dialer. It does not place the call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The only click target is the hidden add button, which opens AddDectorFragment.
        if (v.getId() == R.id.img_add_doctor) {
            Fragment fDectors = new AddDectorFragment();
            openFragment(fDectors);
        }

    }

    public void openFragment(final Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces the content of R.id.fragment without addToBackStack, so pressing Back does not
        // return to this list.
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    private void SetSelectedInsuranceByIdWebService(String InsuranceId) {
        String token = getUserToken();
        String language = AppLanguage.getLanguage(getActivity());
        Call<RootResponse> call = RetrofitWebService.getService().SetSelectedInsuranceById(language, "Bearer " + token, "Accept: application/json",InsuranceId);
        call.enqueue(new Callback<RootResponse>() {
            @Override
            public void onResponse(Call<RootResponse> call, retrofit2.Response<RootResponse> response) {
                if (!isAdded()) return;
                // Fetches the list again whatever the HTTP code, so the rows show the server's
                // current selection state.
                Log.e("createDoctor" , response.toString());
                GetListInsurancesWebService();

            }

            @Override
            public void onFailure(Call<RootResponse> call, Throwable t) {
                // Failure is only logged, so no isAdded guard is needed here.
                Log.e("createDoctor" , "" + t.getMessage());

            }
        });
    }
}
