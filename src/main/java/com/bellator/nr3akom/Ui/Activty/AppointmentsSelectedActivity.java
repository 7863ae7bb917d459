/*
 * Shows the user's orders in a list, marks their dates on a calendar, lets the user pick a filter
 * date and two times, and returns those three values to the caller. Orders come from
 * GetListOrdersWebService. The one-argument form fetches unfiltered pages, the two-argument form
 * fetches pages for newDate, and TypeResult records which one the endless-scroll listener should
 * continue. Both forms share orderList, page_count and IsLodeMore: a page-1 response replaces
 * orderList and rebuilds the adapter through SetRecyclerView, while later pages are appended. Each
 * successful response also feeds SetValueToCalendarView to decorate the calendar, and saveResult
 * ends the screen with result code 333.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.EventDecoratorNew;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerReservations;
import com.bellator.nr3akom.Ui.Fragment.TimePickerFragment;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.OrdersResponse;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener, routing the two time rows and the toolbar save action
 * through onClick.
 */
public class AppointmentsSelectedActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Replaced on every SetRecyclerView call; responses for pages after the first only notify
     * whichever adapter is current.
     */
    RecyclerReservations adapter;

    /**
     * Order dates as strings, fed to setEvent. SetValueToCalendarView appends to this list without
     * clearing it, so it holds the dates of every response so far, duplicates included.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * A page-1 response reassigns this field to the response's own list, and later pages call
     * addAll on that list, which is the one the current adapter was built over.
     */
    public List<Order> orderList = new ArrayList<>();


    private RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;


    LinearLayout layout_editfrom_date, layout_editto_date, layout_empty;
    EditText editfrom_date, editto_date;
    Button btn_save;
    ImageView back;
    TextView toolbar_save, text_date_approved, text_date_old;

    MKLoader     mkLoader;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Gate for endless scrolling. It is cleared when a request starts and set to true only when a
     * successful response shows fewer orders loaded than the paging total.
     */
    boolean IsLodeMore = false;

    /**
     * Page of whichever query TypeResult names. Load-more increments it before requesting, and
     * choosing a calendar date resets it to 1.
     */
    private int page_count = 1;
    /**
     * 1 sends a time chosen in showHourPicker to editfrom_date; any other value sends it to
     * editto_date.
     */
    int clickView = 1;

    /**
     * json keeps the last preferences value read by getUserToken.
     */
    private String json, token;
    MaterialCalendarView calendarView;
    /**
     * Date passed in by the caller. It is shown as both the old and the approved date, so saving
     * works without picking a new date.
     */
    String old_date = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so that whatever it configures is in place when the layout
        // is inflated.
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_appointments_slected);
        FontManager.applyFont(this, findViewById(R.id.layout));

        // getStringExtra gives null when the extra is missing, which the TextUtils.isEmpty check
        // in initSetUp accepts.
        old_date = getIntent().getStringExtra("old_date");
        initSetUp();
    }

    private void initSetUp() {
        calendarView = findViewById(R.id.calendarView);
        text_date_approved = findViewById(R.id.text_date_approved);

        mkLoader = findViewById(R.id.mkLoader);

        layout_editfrom_date = findViewById(R.id.layout_editfrom_date);
        layout_editto_date = findViewById(R.id.layout_editto_date);

        editfrom_date = findViewById(R.id.editfrom_date);
        editto_date = findViewById(R.id.editto_date);

        toolbar_save = findViewById(R.id.toolbar_save);
        text_date_old = findViewById(R.id.text_date_old);
        layout_empty = findViewById(R.id.layout_empty);

        if (!TextUtils.isEmpty(old_date)) {
            text_date_old.setText("" + old_date);
            text_date_approved.setText("" + old_date);
        }

        // Method references to this.onClick, so the switch in onClick decides by view id.
        layout_editfrom_date.setOnClickListener(this::onClick);
        layout_editto_date.setOnClickListener(this::onClick);
        toolbar_save.setOnClickListener(this::onClick);

        // Built over the still-empty orderList first, so the adapter, layout manager and scroll
        // listener exist before the first page-1 response rebuilds them.
        page_count = 1;
        SetRecyclerView(orderList);
        GetListOrdersWebService(page_count);
    }

    /**
     * Each call builds a new adapter over the given list and, through SetLodeMore, replaces the
     * scroll listener with one bound to the new layout manager.
     */
    private void SetRecyclerView(List<Order> orderList) {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new RecyclerReservations(this, orderList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                // Every item click redraws all rows through notifyDataSetChanged.
                RecyclerReservations.CustomView holder = (RecyclerReservations.CustomView) recyclerView.findContainingViewHolder(view);
                adapter.notifyDataSetChanged();
            }
        });
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Must run after linearLayoutManager is assigned, because the new scroll listener is built
        // over that manager.
        SetLodeMore();
    }

    private void SetValueToCalendarView(List<Order> orderList) {
        // Appended on each call without clearing, so calendar marks from earlier responses stay in
        // dataList.
        for (int i = 0; i < orderList.size(); i++) {
            dataList.add(orderList.get(i).getOrder_date());
        }
        calendarView.setShowOtherDates(2);
        // Sets the listener again on every response. Selecting a day switches the screen to the
        // date-filtered query from page 1.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // For 5 March 2021 this gives "2021-03-05", the text later returned as new_date.
                String selectedDate = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH).format(date.getDate());
                text_date_approved.setText("" + selectedDate.toString());

                page_count = 1;
                // LocalDate.toString is also ISO yyyy-MM-dd, so newDate matches the displayed
                // text. Load-more reuses it for later pages of the same date.
                newDate = date.getDate().toString();
                GetListOrdersWebService(date.getDate().toString(), page_count);
            }
        });

        long mills = System.currentTimeMillis();

        // Adds decorators for all dates gathered so far, then invalidateDecorators makes the
        // calendar redraw with them.
        setEvent(dataList);
        calendarView.invalidateDecorators();
    }

    //show appointment approved time
    public void showHourPicker() {

        final Calendar myCalender = Calendar.getInstance();
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Applies the chosen time only while the picker view is still shown.
                if (timePicker.isShown()) {
                    myCalender.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    myCalender.set(Calendar.MINUTE, minute);
                    // "hh:mm a" gives a 12-hour time even though the dialog uses a 24-hour clock.
                    // For example, 14:05 becomes "02:05 PM".
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                    String time = sdf.format(myCalender.getTime());
                    if (clickView == 1) {
                        editfrom_date.setText("" + time);
                    } else {
                        editto_date.setText("" + time);
                    }

                }
            }
        };
        // The last three arguments start the dialog at 00:00 in 24-hour mode.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, listener, 0, 0, true);
        timePickerDialog.setTitle(getResources().getString(R.string.Approveddate));
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();

    }

    /**
     * Parses yyyy-MM-dd in the device's default time zone and locale, returning midnight of that
     * day in epoch milliseconds, or 0 when parsing fails.
     */
    public long milliseconds(String dateTobeConverted) {
        String DATE_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        long milliseconds = 0;
        try {
            Date d = sdf.parse(dateTobeConverted);

            milliseconds = d.getTime();
            System.out.println("Date in milli :: " + milliseconds);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milliseconds;
    }

    /**
     * Each call adds one more EventDecoratorNew drawing the given resource behind the given days;
     * earlier decorators are kept.
     */
    void setDecor(List<CalendarDay> days, int drawable) {
        calendarView.addDecorators(
                new EventDecoratorNew(this, drawable, days));
    }

    void setEvent(List<String> data) {
        // Strings that getLocalDate cannot parse become null and are skipped, so they get no mark.
        List<org.threeten.bp.LocalDate> localDates = new ArrayList<>(); // convert to local dates.
        for (String s : data) {
            LocalDate date = getLocalDate(s);
            if (date != null)
                localDates.add(date);
        }

        List<CalendarDay> nextDay = new ArrayList<>();
        List<CalendarDay> previousDay = new ArrayList<>();
        List<CalendarDay> withOutEvent = new ArrayList<>();
        List<CalendarDay> bothDays = new ArrayList<>();
        // Each date is grouped by whether its neighbours are also in the list. "tomorrow" is set
        // when the day before is present and "yesterday" when the day after is. For example, with
        // the 5th, 6th and 7th of one month, the 6th goes to bothDays, the 7th to nextDay and the
        // 5th to previousDay. An isolated date goes to withOutEvent.
        for (LocalDate date : localDates) {
            // A date listed twice is never its own neighbour, since plusDays(1) always differs
            // from the date itself, and both copies land in the same group.
            boolean tomorrow = false;
            boolean yesterday = false;
            for (LocalDate date2 : localDates) {
                if (date.isEqual(date2.plusDays(1)))
                    tomorrow = true;
                if (date2.isEqual(date.plusDays(1)))
                    yesterday = true;
            }
            if (tomorrow && yesterday)
                bothDays.add(CalendarDay.from(date));
            else if (tomorrow)
                nextDay.add(CalendarDay.from(date));
            else if (yesterday)
                previousDay.add(CalendarDay.from(date));
            else
                withOutEvent.add(CalendarDay.from(date));
        }

        // Each of the four groups gets its own decorator, and with the resources shown every group
        // in either language uses shape_btn_round.
        if (TextUtils.equals("ar", AppLanguage.getLanguage(this))) {
            setDecor(bothDays, R.drawable.shape_btn_round);
            setDecor(nextDay, R.drawable.shape_btn_round);
            setDecor(previousDay, R.drawable.shape_btn_round);
            setDecor(withOutEvent, R.drawable.shape_btn_round);
        } else {
            setDecor(bothDays, R.drawable.shape_btn_round);
            setDecor(nextDay, R.drawable.shape_btn_round);
            setDecor(previousDay, R.drawable.shape_btn_round);
            setDecor(withOutEvent, R.drawable.shape_btn_round);
        }

    }

    /**
     * Pattern used by getLocalDate. milliseconds declares its own local copy with the same value.
     */
    final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Returns null when date is null or does not match yyyy-MM-dd. The locale only changes how the
     * pattern is read, so the names "العربية" and "English" are first mapped to the codes "ar" and
     * "en".
     */
    LocalDate getLocalDate(String date) {
        String language = AppLanguage.getLanguage(this);
        String languageToLoad = null; // your language
        switch (language) {
            case "العربية":
                languageToLoad = "ar";
                break;
            case "English":
                languageToLoad = "en";
                break;
            default:
                languageToLoad = language;
        }
        Locale locale = null;
        switch (languageToLoad) {
            case "ar":
                locale = new Locale("ar");
                break;
            case "en":
                locale = new Locale("en");
                break;
            default:
                locale = new Locale(languageToLoad);
        }

        // SimpleDateFormat is lenient by default, so an out-of-range day such as "2021-02-30"
        // rolls over to 2 March instead of failing.
        SimpleDateFormat dt = new SimpleDateFormat(DATE_FORMAT,locale);
        Date javaDate = null;
        try {
            javaDate = dt.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(javaDate);
            // Calendar months count from 0, hence the +1. For example, "2021-03-05" gives MONTH 2
            // and then LocalDate 2021-03-05.
            return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        } catch (NullPointerException | ParseException e) {
            return null;
        }

    }

    // get user data and user token from shared preference
    private String getUserToken() {
        // "0" is treated as the value meaning no stored user. In that case the method returns an
        // empty string and the header becomes just "Bearer ".
        json = AppPreferences.getString(this, "userJson");
        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            // Only the access token of the stored user JSON is used.
            return user.getAccess_token();
        } else {
            return "";
        }
    }

    /**
     * 1 means the unfiltered list and 2 the date-filtered list. Set when a request starts, it
     * tells load-more which query to continue.
     */
    private int TypeResult = 1;
    /**
     * Last calendar date selected, in yyyy-MM-dd form, sent with every date-filtered page.
     */
    private String newDate = "";

    //get list of orders from webservice by date and listing in calendar view
    private void GetListOrdersWebService(String newDate, int page_count) {
        String token = "Bearer " + getUserToken();
        // Marking the date query before the request lets a pending unfiltered response see
        // TypeResult != 1 and drop itself.
        TypeResult = 2;
        // Cleared while the request is in flight, so the delayed load-more check cannot fire a
        // second request for the next page.
        IsLodeMore = false;
        mkLoader.setVisibility(View.VISIBLE);
        String lang = AppLanguage.getLanguage(this);
        final String accept = "Accept: application/json";
        recyclerView.setVisibility(View.VISIBLE);

        // Same endpoint method as the unfiltered query, with newDate as an extra argument.
        // Retrofit delivers the callback on the main thread, so the views can be touched directly.
        RetrofitWebService.getService().GetListOrdersByDate(page_count, lang, token, accept, newDate).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                Log.e("GetListInsurances", response.toString());
                // Any HTTP code other than 200 gets the generic unexpected-error dialog. The
                // status string inside the body then selects success, error or fail.
                if (response.code() == 200) {
                    // Read before the status check because both the error and fail branches show
                    // this message.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());

                    if ("success".equals(response.body().getStatus().getStatus())) {
                        Log.e("GetListInsurances", orderList.size() + "####");

                        if (response.body().getOrders() != null) {
                            // page_count here is the method parameter captured by the callback,
                            // not the field. Page 1 replaces the list and rebuilds the adapter,
                            // and any other page appends.
                            if (page_count == 1) {
                                orderList = response.body().getOrders();
                                SetRecyclerView(orderList);

                            } else {
                                orderList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }

                            // An empty page-1 result shows layout_empty in place of the list and
                            // keeps load-more off.
                            if (orderList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            Log.e("createDoctor", orderList.size() + ">= " + response.body().getPaging().getTotal());

                            // Load-more stays on only while fewer orders are held than the paging
                            // total. For example, with a total of 25, holding 10 keeps it on and
                            // holding 25 turns it off.
                            if (orderList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }

                            // Runs on every successful page, so the calendar is decorated with the
                            // dates of each response.
                            SetValueToCalendarView(orderList);
                        } else {
                            // A success status with no orders list shows an error dialog and
                            // leaves the current list, calendar and load-more flag unchanged.
                            AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this,
                                    getResources().getString(R.string.error), "noInsurance");

                        }


                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), message);

                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // Reached after every non-failure response, so the loader is hidden whether the
                // response succeeded or not.
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), t.getMessage());

                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    //get list of orders from webservice and listing in recyclerview
    private void GetListOrdersWebService(int page_count) {
        // The same token rules apply as in the dated query.
        String token = "Bearer " + getUserToken();
        // Marks the unfiltered query so that load-more continues with this method and the guard in
        // onResponse accepts the result.
        TypeResult = 1;
        IsLodeMore = false;
        String lang = AppLanguage.getLanguage(this);
        final String accept = "Accept: application/json";

        // Shown before the response arrives; an empty first page hides it again in favour of
        // layout_empty.
        recyclerView.setVisibility(View.VISIBLE);

        // The overload without a date argument, paged by page_count in the same way as the dated
        // query.
        RetrofitWebService.getService().GetListOrdersByDate(page_count, lang, token, accept).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                // A date picked while this unfiltered page was on its way has replaced the list.
                if (TypeResult != 1) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());

                    if ("success".equals(response.body().getStatus().getStatus())) {
                        Log.e("GetListInsurances", orderList.size() + "####");

                        if (response.body().getOrders() != null) {
                            // Same page handling as the dated query, using the captured parameter:
                            // page 1 replaces orderList and rebuilds the adapter, later pages
                            // append.
                            if (page_count == 1) {
                                orderList = response.body().getOrders();
                                SetRecyclerView(orderList);

                            } else {
                                orderList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }

                            if (orderList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            Log.e("createDoctor", orderList.size() + ">= " + response.body().getPaging().getTotal());

                            // The same total comparison decides whether scrolling to the end asks
                            // for another unfiltered page.
                            if (orderList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }

                            SetValueToCalendarView(orderList);
                        } else {
                            AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this,
                                    getResources().getString(R.string.error), "noInsurance");

                        }


                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), message);

                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // Hidden on every response that passes the TypeResult guard. A response dropped by
                // that guard leaves the loader as it was.
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(AppointmentsSelectedActivity.this, getResources().getString(R.string.error), t.getMessage());

                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The time rows open a TimePickerFragment, while showHourPicker only writes through
            // clickView.
            case R.id.layout_editfrom_date:
                clickView = 1;
                // The fragment is given the EditText it fills in. clickView is still updated so
                // showHourPicker would target the same field.
                TimePickerFragment from = new TimePickerFragment(editfrom_date);
                from.show(getSupportFragmentManager(), "timePicker");
                break;
            case R.id.layout_editto_date:
                clickView = 2;
                TimePickerFragment to = new TimePickerFragment(editto_date);
                to.show(getSupportFragmentManager(), "timePicker");
                break;
            // The toolbar save action validates the three values and returns them to the caller.
            case R.id.toolbar_save:
                saveResult();
                break;
        }
    }

    //save date, start time and end time
    private void saveResult() {
        String start_time = editfrom_date.getText().toString().trim();
        String end_time = editto_date.getText().toString().trim();
        String new_date = text_date_approved.getText().toString().trim();

        // Checks run in order start time, end time, date. The first empty value gets an error, and
        // nothing is returned to the caller.
        if (TextUtils.isEmpty(start_time)) {
            editfrom_date.setError(getResources().getString(R.string.required_field));
            editfrom_date.findFocus();
            return;
        }

        if (TextUtils.isEmpty(end_time)) {
            editto_date.setError(getResources().getString(R.string.required_field));
            editto_date.findFocus();
            return;
        }

        if (TextUtils.isEmpty(new_date)) {
            text_date_approved.setError(getResources().getString(R.string.required_field));
            text_date_approved.findFocus();
            return;
        }

        // A result Intent carrying start_time, end_time and new_date; the caller reads these keys
        // together with result code 333.
        Intent intent = new Intent();
        intent.putExtra("start_time", start_time);
        intent.putExtra("end_time", end_time);
        intent.putExtra("new_date", new_date);
        // Result code 333 rather than RESULT_OK is what the caller must match in its result
        // handling.
        setResult(333, intent);
        finish();
    }

    //get more orders when reaching the end of the items in the recyclerview
    private void SetLodeMore() {

        // Bound to the current linearLayoutManager. The page number is tracked in page_count
        // instead of the listener's page argument.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Waits one second, then checks IsLodeMore, so nothing is requested while a
                // request is in flight or after the last page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (IsLodeMore) {
                            // The field is incremented before the call, so the request asks for
                            // the next page of the query named by TypeResult.
                            page_count++;
                            if (TypeResult == 1)
                                GetListOrdersWebService(page_count);
                            else
                                GetListOrdersWebService(newDate, page_count);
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
        recyclerView.addOnScrollListener(scrollListener);
    }


}
