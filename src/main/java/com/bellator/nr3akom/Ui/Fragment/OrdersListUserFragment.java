/*
 * Shows the signed-in account's orders as a paged list with three status tabs and an optional
 * created-date filter, fetched through Retrofit. Tab clicks, the clear-search icon and an activity
 * result reload page 1 with no date, and the date picker loads page 1 with the chosen date. Pull
 * to refresh and scrolling near the end go through GetListOrdersKeepingDate, which picks the
 * request overload by whether text_date still shows its placeholder. status_id, page_count,
 * text_date, IsLodeMore and OrdersList are the state that every request and callback shares. A
 * page-1 response replaces OrdersList and rebuilds the adapter and scroll listener, later pages
 * append, and tapping a row replaces this fragment with OrderUserCompleteFragment.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerOrders;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.OrdersResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the three tabs, the search bar and the close-search icon, and
 * onClick routes each click by view id.
 */
public class OrdersListUserFragment  extends Fragment implements View.OnClickListener {

    private ImageView waitProgress;
    private RelativeLayout no_content;

    private Handler handler;
    private Gson gson;
    private String json;

    private String token;
     /**
      * Parses the user JSON read in onCreateView and returns its access token, or an empty string
      * when the stored value is the string "0". It relies on json having been loaded in
      * onCreateView before any request is built.
      */
     private String getUserToken()
    {
        return (!TextUtils.equals(json,"0"))
                ? new Gson().fromJson(json, User.class).getAccess_token()
                : "";
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        FontManager.applyFont(getActivity(), view);
        // Keeps RootManager's shared fragment list in step with navigation, and only when the list
        // already has entries. If this fragment type is on top, nothing changes. If
        // OrderUserCompleteFragment is on top, it is popped so the top matches the screen shown
        // again. Otherwise a new instance of this fragment is pushed.
        if(RootManager.fragmentList.size()>0)
        {
            if(RootManager.fragmentList.get(RootManager.fragmentList.size()-1) instanceof OrdersListUserFragment)
            {
                // already on top of the back stack
            }else if (RootManager.fragmentList.get(RootManager.fragmentList.size()-1) instanceof OrderUserCompleteFragment)
            {
                RootManager.fragmentList.remove(RootManager.fragmentList.size()-1);
            }
            else
            {
                OrdersListUserFragment fragment = new OrdersListUserFragment();
                RootManager.fragmentList.add(fragment);
            }
        }
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Must be read before init, because init's first request calls getUserToken, which parses
        // this value.
        json = AppPreferences.getString(getActivity(), "userJson");


        // The host activity is matched by its simple class name to turn on its drawer indicator.
        // Only MainUserActivity also gets the Requests title, and any other host gets neither.
        String activityName = getActivity().getClass().getSimpleName();
        if(TextUtils.equals("HomeCompanyActivity",activityName))
        {
            ((HomeCompanyActivity)getActivity()).setDrawerIndicatorEnabled(true);

        }
        else if (TextUtils.equals("MainUserActivity",activityName))
        {
            ((MainUserActivity)getActivity()).setDrawerIndicatorEnabled(true);
            ((MainUserActivity)getActivity()).setActionBarTitle(""+getResources().getString(R.string.Requests));

        }else if (TextUtils.equals("MainDoctorActivity",activityName))
        {
            ((MainDoctorActivity)getActivity()).setDrawerIndicatorEnabled(true);

        }



        // init binds the views and listeners and then sends the first request.
        init(view);


        return view;
    }

    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    RecyclerOrders adapter;
    LinearLayoutManager linearLayoutManager;

    LinearLayout layout_empty;


    public void init(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        layout_search=(LinearLayout)view.findViewById(R.id.layout_search);
       img_close_search = (ImageView) view.findViewById(R.id.img_close_search);
        mkLoader=(MKLoader)view.findViewById(R.id.mkLoader);

        text_CompletedRequests=(TextView)view.findViewById(R.id.text_CompletedRequests);
        text_CurrentRequests=(TextView)view.findViewById(R.id.text_CurrentRequests);
        text_NewRequests=(TextView)view.findViewById(R.id.text_NewRequests);
        layout_empty =(LinearLayout)view.findViewById(R.id.layout_empty);
        text_date=(TextView)view.findViewById(R.id.text_date);

        text_CompletedRequests.setOnClickListener(this);
        text_CurrentRequests.setOnClickListener(this);
        text_NewRequests.setOnClickListener(this);
        layout_search.setOnClickListener(this);
        img_close_search.setOnClickListener(this);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // adapter is assigned only in RefreshAdapter, so this attaches whatever the field holds at
        // this point. The first page-1 response replaces it with a new adapter.
        recyclerView.setAdapter(adapter);


        // The refresh layout is looked up in the hosting activity, not in this fragment's view.
        // The activity layout must contain swipeRefreshLayout, or the following setEnabled call
        // throws.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads page 1 of the current status, keeping the date searched for.
                // The spinner is stopped right after the request is sent, not when it finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                         page_count = 1;
                        // The isAdded check stops the delayed run from reaching getResources and
                        // views after the fragment has been detached.
                        if (isAdded()) GetListOrdersKeepingDate(page_count);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        // First load uses the new-requests tab (status "0"), page 1 and no date filter.
        GetListOrdersWebService(status_id,page_count);

    }

    /**
     * This creates a fresh endless-scroll listener in place of the earlier one. It is called on
     * every adapter rebuild.
     */
    private void SetLodeMore() {
        // The page number the listener passes in is ignored. Paging follows the fragment's own
        // page_count, which tab handlers, refresh, the date picker and clearSearch reset to 1.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        // IsLodeMore is false while a request is in flight and once the list holds
                        // the server's total, so extra scroll callbacks neither skip pages nor
                        // fetch past the end. For example, if page 1 brought 10 of 25 orders,
                        // page_count goes from 1 to 2 and the keeping-date path requests page 2.
                        if(IsLodeMore) {
                            page_count++;
                            GetListOrdersKeepingDate(page_count);
                        }
                    }

                }, 1000);

            }

            @Override
            public void onReachTop(boolean isTop) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 1000);

            }


            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.clearOnScrollListeners();
        // Earlier listeners are cleared first, so only the newest one, created after the latest
        // adapter rebuild, can trigger loads.
        recyclerView.addOnScrollListener(scrollListener);
    }

    MKLoader mkLoader;

    /**
     * Status filter sent with every request. The tab handlers set "0" for new, "1" for current and
     * "2" for completed, and "0" is the starting value.
     */
    String status_id = "0";

    /**
     * Loads one page for a status with no date filter. It first resets text_date to the
     * placeholder, which is how GetListOrdersKeepingDate later knows that no date is active.
     */
    private void GetListOrdersWebService(String order_status_id,int page_count) {
        String token = getUserToken();

        Log.e("status_idstatus_id", order_status_id);
        text_date.setText(""+getResources().getString(R.string.Searchbydate));
        // Cleared before sending, so scroll callbacks cannot queue another page until this
        // response decides whether more exist.
        IsLodeMore = false;

        String lang = AppLanguage.getLanguage(getActivity());
        recyclerView.setVisibility(View.VISIBLE);

        // The token goes out as a Bearer value, and the language comes from AppLanguage, so
        // results follow the app language setting.
        Call<OrdersResponse> call = RetrofitWebService.getService().GetListOrders(page_count,lang, "Bearer " + token, "Accept: application/json", order_status_id);
        call.enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response)
            {
                // The callback can arrive after the fragment is detached, so it returns before
                // touching resources or views.
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());

                if (response.code() == 200)
                {
                    // The server message is read before the status check so that both the error
                    // and the fail branches can show it.
                    String error_msg = ReadMessageArray.read(response.body().getStatus().getMessage());

                    if ("success".equals(response.body().getStatus().getStatus()))
                    {


                        if (response.body().getOrders() != null)
                        {
                                 // page_count here is the parameter captured when the call was
                                 // made, not the field. A tab switch made while the call is in
                                 // flight therefore does not change whether this response replaces
                                 // the list or appends to it.
                                 if(page_count == 1)
                                 {
                                     OrdersList= response.body().getOrders();
                                     RefreshAdapter();
                                 }
                                 else {
                                     OrdersList.addAll(response.body().getOrders());
                                     adapter.notifyDataSetChanged();
                                 }

                                 //lodemore
                                if(OrdersList.size()==0)
                                {
                                    IsLodeMore = false;

                                }
                                 Log.e("createDoctor",OrdersList.size()+">= "+response.body().getPaging().getTotal());
                                 // More pages exist only while the loaded count is below the
                                 // paging total. With 20 loaded of a total of 20 loading stops,
                                 // and with 20 of 35 another load is allowed.
                                 if(OrdersList.size()>= response.body().getPaging().getTotal())
                                {
                                    IsLodeMore = false;

                                }else
                                {
                                    IsLodeMore = true;

                                }
                                /*
                                layout_empty
                                 */
                                if(OrdersList.size()<=0)
                                {
                                    // With no orders, the empty-state layout takes the list's
                                    // place.
                                    layout_empty.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);

                                }else
                                {
                                    layout_empty.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);

                                }


                        }else {
                            // A success status without an orders list shows an error dialog with a
                            // fixed message.
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),"noInsurance");
                        }



                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), error_msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), error_msg);
                    }

                } else {
                    // Any HTTP code other than 200 shows the generic unexpected-error text.
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // The loader is hidden after every handled response. A status other than success,
                // error or fail causes nothing else.
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t)
            {
                // Same detach guard as in onResponse. Network or parsing failures show the
                // throwable's message.
                if (!isAdded()) return;
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Same flow as the status-only overload, but it adds filter_created_at, a yyyy-MM-dd string
     * from the date picker or from text_date. It leaves text_date unchanged, so the date stays
     * visible and is reused on refresh and load-more.
     */
    private void GetListOrdersWebService(String order_status_id,String filter_created_at,int page_count) {
        String token = getUserToken();
        IsLodeMore = false;
        Log.e("createDoctor",token);

        String lang = AppLanguage.getLanguage(getActivity());

        recyclerView.setVisibility(View.VISIBLE);

        Call<OrdersResponse> call = RetrofitWebService.getService().GetListOrdersByDate(page_count,lang, "Bearer " + token,
                "Accept: application/json",
                order_status_id,filter_created_at);
        call.enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response)
            {
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200)
                {
                    String error_msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus()))
                    {

                            Log.e("GetListInsurances", OrdersList.size()+"####");
                        if (response.body().getOrders() != null)
                        {
                            // The merge, paging and empty-view rules match the status-only
                            // overload: page 1 replaces the list and rebuilds the adapter, and
                            // later pages append.
                            if(page_count == 1)
                            {
                                OrdersList= response.body().getOrders();
                                RefreshAdapter();
                            }
                            else {
                                OrdersList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            //lodemore
                            if(OrdersList.size()==0)
                            {
                                IsLodeMore = false;

                            }
                            Log.e("createDoctor",OrdersList.size()+">= "+response.body().getPaging().getTotal());

                            if(OrdersList.size()>= response.body().getPaging().getTotal())
                            {
                                IsLodeMore = false;

                            }else
                            {
                                IsLodeMore = true;

                            }
                                /*
                                layout_empty
                                 */
                            if(OrdersList.size()<=0)
                            {
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);

                            }else
                            {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                            }


                        }else {
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),"noInsurance");
                        }



                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), error_msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), error_msg);
                    }

                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t)
            {
                if (!isAdded()) return;
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }
    /**
     * The rows on screen. It starts empty, is replaced by the server's list on each page-1
     * response, and grows by addAll on later pages.
     */
    private List<Order> OrdersList = new ArrayList<>();

    /**
     * Loads a page of the current status with the date searched for, while text_date shows one.
     */
    private void GetListOrdersKeepingDate(int page_count) {
        String date = text_date.getText().toString();
        // A date filter counts as active only when the label text differs from the Searchbydate
        // string, so the placeholder written by clearSearch and the status-only overload must stay
        // that same resource.
        if (TextUtils.equals(date, getResources().getString(R.string.Searchbydate))) {
            GetListOrdersWebService(status_id, page_count);
        } else {
            GetListOrdersWebService(status_id, date, page_count);
        }
    }


    /**
     * Builds a new adapter over the current OrdersList after a page-1 load and then creates a
     * fresh scroll listener, so load-more starts over with the new data.
     */
    private void RefreshAdapter() {
        adapter = new RecyclerOrders(getActivity(), OrdersList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                RecyclerOrders.CustomViewDectors mvh = (RecyclerOrders.CustomViewDectors) recyclerView.findContainingViewHolder(view);
                OrdersList.get(position).getId();

                // The tapped order is looked up by adapter position in OrdersList, so the list and
                // the adapter must hold the same rows in the same order.
                GoToEditOrder(OrdersList.get(position));

                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        SetLodeMore();
    }
    /**
     * Passes the order as JSON under "orderJson" and replaces the fragment container without
     * adding to the back stack. When this list is created again, onCreateView pops
     * OrderUserCompleteFragment from RootManager's list.
     */
    private void GoToEditOrder(Order order) {
        Fragment fragment = new OrderUserCompleteFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        String item_obj = gson.toJson(order);
        Bundle bundle = new Bundle();
        bundle.putString("orderJson",item_obj);
        fragment.setArguments(bundle);


        fragmentManager.beginTransaction().replace(R.id.fragment,fragment).commit();


    }






    LinearLayout layout_search;
    ImageView img_close_search;
    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch (view.getId())
        {

            case R.id.text_CompletedRequests:
                openCompletedRequests();
                break;
            case R.id.text_CurrentRequests:
                openCurrentRequests();
                break;
            case R.id.text_NewRequests:
                openNewRequests();
                break;
            case R.id.layout_search:
                openDatePicker();
                break;
            case R.id.img_close_search:
                clearSearch();
                break;
        }

    }


    /**
     * Starts false, so no scroll-triggered load can run before the first response reports the
     * paging total.
     */
    boolean IsLodeMore = false;
    /**
     * Next page to request. Every fresh load resets it to 1, and only the load-more callback
     * raises it.
     */
    private int page_count = 1;

    /**
     * Returns to page 1 of the current tab without a date. The label reset here is done again
     * inside the overload it calls.
     */
    private void clearSearch() {
        text_date.setText(""+getResources().getString(R.string.Searchbydate));


        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    TextView text_CompletedRequests,text_CurrentRequests,text_NewRequests,text_date;
    /**
     * Highlights the completed tab, greys the other two, and reloads page 1 with status "2". Like
     * every tab switch, it drops any date filter, because the status-only overload resets
     * text_date.
     */
    private void openCompletedRequests() {
        text_NewRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_NewRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        status_id = "2";

        page_count = 1;

        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Highlights the current tab and reloads page 1 with status "1" and no date.
     */
    private void openCurrentRequests() {
        text_NewRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_NewRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        status_id = "1";

        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Highlights the new tab and reloads page 1 with status "0" and no date.
     */
    private void openNewRequests() {
        text_NewRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_NewRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        status_id = "0";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);

    }

    /**
     * Replaces the shared fragment container without adding to the back stack, the same way
     * GoToEditOrder does.
     */
    public void openFragment(Fragment fragment) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment,fragment).commit();
    }

    DatePickerDialog.OnDateSetListener date_to_picker;
    public void openDatePicker() {
        // The calendar starts at the current time, so the dialog opens on today's date.
        final Calendar myCalendar = Calendar.getInstance();
        date_to_picker = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based, as Calendar.MONTH is, so the value is stored
                // unchanged.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "yyyy-MM-dd";
                // Locale.US keeps the digits and the yyyy-MM-dd layout fixed whatever the device
                // locale, since this string is sent to the server and compared later.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                Log.i("birthdatedate",""+myCalendar.getTime().toString());
                String date = sdf.format(myCalendar.getTime());
                text_date.setText(date);

                page_count = 1;

                // The date overload leaves the chosen date in text_date, so refresh and load-more
                // keep filtering by it.
                GetListOrdersWebService(status_id, date,page_count);
            }

        };


        new DatePickerDialog(getActivity(), date_to_picker, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
            // A result with request code 200 and non-null data reloads page 1 of the current tab
            // without a date. Other codes, or null data, change nothing.
            if(requestCode == 200)
            {
                if (data != null)
                {
                    page_count = 1;
                    GetListOrdersWebService(status_id, page_count);
                }
            }


    }


}
