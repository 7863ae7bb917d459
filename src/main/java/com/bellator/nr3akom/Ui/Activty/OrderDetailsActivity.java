/*
 * Shows one order passed as JSON in the "orderJson" extra and lets the viewer accept, reject or
 * close it, pick an appointment time and a doctor, respond to a request, or open the chat.
 * onCreate parses the order, reads the access token from preferences, binds every view to the
 * shared onClick, then initView fills the texts and picks the visible buttons by the status string
 * "0" to "3". Child screens return through onActivityResult with request codes 200 (respond), 333
 * (time picker) and 4 (doctor list), and the picked times and doctor are kept in fields that the
 * accept call later sends. A confirmed status change sets IsUpdate, and back then returns result
 * code 200 with "isUpdate" true.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.bellator.nr3akom.ChatKit.ChatActivity;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.RecyclerProductsImage;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.bellator.nr3akom.webService.model.response.UsersResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set after a confirmed status change or a respond result; onBackPressed reads it to report
     * the change to the caller.
     */
    boolean IsUpdate = false;
    MKLoader mkLoader;
    LinearLayout Determinetime;
    Order order;
    ImageView image_edit;
    TextView text_date, text_details, text_price, text_dr_name;
    TextView user_name, text_service, text_status, time_text;
    Button btn_open_chat, btn_accept, btn_reject, btn_close, btn_respond_request;
    ImageView avatar,back;
    private String userJson;
    RecyclerProductsImage recyclerProductsImage;
    private String token;
    /**
     * Stays -1 unless initView finds a service section; only the status "1" branch compares it
     * with 6.
     */
    int service_id = -1;
    /**
     * The order id, sent as the "Id" extra to the respond screen; stays -1 when no order was
     * parsed.
     */
    int id = -1;
    String StingsDoctorList;
    /**
     * Seeded from the order in initView and replaced by a pick from the doctor list (request 4);
     * accept sends whatever it holds at that moment.
     */
    String Doctor_id = "";
    private Gson gson;
    private Handler handler;
    int isOpenChat = 0;
    /**
     * Empty until the time picker returns (request 333); close and accept both send them, and
     * accept refuses when all three are empty.
     */
    String start_time = "", end_time = "" ,new_date = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarColor statusBarColor = new StatusBarColor(this);
        statusBarColor.changeStatusBarColorHome();
        AppLanguage.setContentLang(OrderDetailsActivity.this);
        setContentView(R.layout.activity_order_details);
        FontManager.applyFont(this, findViewById(R.id.layout));
        Intent intent = getIntent();
        String item = intent.getStringExtra("orderJson");
        // A value of 1 makes initView open the chat screen straight away.
        isOpenChat = getIntent().getIntExtra("isOpenChat", 0);
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The literal text "null" skips parsing, so order stays null and initView leaves every
        // view as laid out.
        if (!TextUtils.equals("null", item)) {
            Gson gson = new Gson();
            order = gson.fromJson(item, Order.class);
        }
        // Read once here; when no user is stored it is empty and requests carry just "Bearer ".
        token = getUserToken();
        btn_reject = findViewById(R.id.btn_reject);
        btn_accept = findViewById(R.id.btn_accept);
        btn_close = findViewById(R.id.btn_close);
        btn_respond_request = findViewById(R.id.btn_respond_request);
        image_edit = findViewById(R.id.image_edit);
        avatar = findViewById(R.id.avatar);
        user_name = findViewById(R.id.user_name);
        text_service = findViewById(R.id.text_service);
        text_date = findViewById(R.id.text_date);
        text_dr_name = findViewById(R.id.text_dr_name);
        text_price = findViewById(R.id.text_price);
        text_details = findViewById(R.id.text_details);
        text_status = findViewById(R.id.text_status);
        btn_open_chat = findViewById(R.id.btn_open_chat);
        Determinetime = findViewById(R.id.Determinetime);
        time_text = findViewById(R.id.time_text);
        // Every clickable view routes to the one onClick, which switches on the view id.
        Determinetime.setOnClickListener(this::onClick);
        back = findViewById(R.id.back);
        // The doctor edit icon stays disabled unless initView sees status "0".
        image_edit.setEnabled(false);
        mkLoader = findViewById(R.id.mkLoader);
        image_edit.setOnClickListener(this::onClick);
        btn_reject.setOnClickListener(this::onClick);
        btn_accept.setOnClickListener(this::onClick);
        btn_close.setOnClickListener(this::onClick);
        back.setOnClickListener(this::onClick);
        btn_open_chat.setOnClickListener(this::onClick);
        btn_respond_request.setOnClickListener(this::onClick);
        // Must run after all findViewById calls, since it writes into those views.
        initView();
    }

    private void initView() {
        if (order != null) {
            id = order.getId();
            // Seeding means accept without a new pick sends the order's current doctor.
            Doctor_id = order.getDoctor_id();

            Log.e("getAttachments",order.getAttachments().size()+" getAttachments");

            // The image strip is built only when there are attachments.
            if(order.getAttachments().size() > 0)
            {
                SetUpRecycler(order.getAttachments());
            }
            user_name.setText(order.getUser().getName());

            if (!TextUtils.isEmpty(order.getOrder_date())) {
                text_date.setText(order.getOrder_date() + "");
            } else {
                text_date.setText(getResources().getString(R.string.NotExist));
            }
            if (!TextUtils.isEmpty(order.getDescription())) {
                text_details.setText(order.getDescription() + "");
            } else {
                text_details.setVisibility(View.GONE);
            }
            if (order.getPrice() == null) {
                text_price.setText(getResources().getString(R.string.NotExist));
            } else {
                text_price.setText(order.getPrice() + "");
            }
            if (order.getDoctor_name() != null) {
                text_dr_name.setText(order.getDoctor_name() + "");
            } else {
                text_dr_name.setText(getResources().getString(R.string.NotExist));
            }
            ServiceSections serviceSection = order.getServiceSection();
            if (serviceSection != null) {
                // Shown as "section / service"; the nested service's id is kept for the status "1"
                // check below.
                text_service.setText(serviceSection.final_name + " / " + serviceSection.service.final_name);
                service_id = serviceSection.service.id;
            } else {
                text_service.setText(getResources().getString(R.string.NotExist));
            }
            // The status check that follows overrides this enabled state, so a new order keeps the
            // picker usable even when both times are already set.
            if (!TextUtils.isEmpty(order.getOrder_time_from()) && !TextUtils.isEmpty(order.getOrder_time_to())) {
                time_text.setText(order.getOrder_time_from() + " | " + order.getOrder_time_to());
                time_text.setBackground(null);
                Determinetime.setEnabled(false);
            }

            // The appointment time can only be chosen while the order is still new
            if (order.getStatus().equals("0")) {
                Determinetime.setEnabled(true);
            } else {
                Determinetime.setEnabled(false);
            }


            // Status "0" shows accept, reject and the doctor edit; "1" shows close, plus respond
            // for service 6 with order_state "1" and chat for section service_id 7; "2" and "3"
            // hide all three action buttons. Any other value leaves the layout's defaults.
            if (order.getStatus().equals("0")) {
                text_status.setText(getResources().getString(R.string.state_order_0));
                btn_accept.setVisibility(View.VISIBLE);
                btn_reject.setVisibility(View.VISIBLE);
                btn_close.setVisibility(View.GONE);
                image_edit.setEnabled(true);
            } else if (order.getStatus().equals("1")) {
                text_status.setText(getResources().getString(R.string.state_order_1));
                btn_accept.setVisibility(View.GONE);
                btn_reject.setVisibility(View.GONE);
                btn_close.setVisibility(View.VISIBLE);
                if (service_id == 6) {
                    if(TextUtils.equals("1",order.getOrder_state())) {
                        btn_respond_request.setVisibility(View.VISIBLE);
                    }
                }
                // Unlike service_id above, this reads service_id from the section itself.
                if (serviceSection != null && serviceSection.service_id == 7) {
                    btn_open_chat.setVisibility(View.VISIBLE);
                }
            } else if (order.getStatus().equals("2")) {
                text_status.setText(getResources().getString(R.string.state_order_2));
                btn_accept.setVisibility(View.GONE);
                btn_reject.setVisibility(View.GONE);
                btn_close.setVisibility(View.GONE);
            } else if (order.getStatus().equals("3")) {
                text_status.setText(getResources().getString(R.string.state_order_3));
                btn_accept.setVisibility(View.GONE);
                btn_reject.setVisibility(View.GONE);
                btn_close.setVisibility(View.GONE);
            }
            // The avatar URL is the server root plus the user's image path; a failed load shows
            // the default avatar drawable.
            Glide.with(getApplicationContext()).
                    load(RetrofitWebService.getRoot() + order.getUser().getImage())
                    .error(R.drawable.ic_avatar_dector)
                    .into(avatar);
            // With isOpenChat 1 the chat opens on top of this screen at once; an order without a
            // doctor passes "0" as the doctor id.
            if (isOpenChat == 1) {
                if (order.getDoctor_id() != null) {
                    OpenChatBox(order.getUser().getId(), order.getFacility().getId() + "", order.getFacility().getUser_id(), order.getDoctor_id(), order.getUser().getName(), order.getId() + "");

                } else {
                    OpenChatBox(order.getUser().getId(), order.getFacility().getId() + "", order.getFacility().getUser_id(), "0", order.getUser().getName(), order.getId() + "");

                }
            }
        }
    }

    /**
     * Also keeps the raw stored JSON in userJson as a side effect.
     */
    private String getUserToken() {
        userJson = AppPreferences.getString(getApplicationContext(), "userJson");
        // "0" means no user is stored
        if (!TextUtils.equals(userJson, "0")) {
            User user = new Gson().fromJson(userJson, User.class);
            return user.getAccess_token();
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request code 200; onActivityResult treats any non-null result intent as an update.
            case R.id.btn_respond_request:
                Intent i = new Intent(getApplicationContext(), RespondRequestActivity.class);
                i.putExtra("Id", id);
                startActivityForResult(i, 200);
                break;
            case R.id.btn_reject:
                AppErrorsManager.showCustomRejectDialog(OrderDetailsActivity.this, new InstallCallback() {
                    @Override
                    public void onStatusDone(String reason) {
                        // An empty reason sends nothing, so reject needs a typed reason; status 3
                        // goes through the three-argument method, which sends no times or doctor.
                        if(!TextUtils.equals("",reason)) {
                            ChangeStatusOrderByIdWebService(3, order.getId(), reason);
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_accept:
                // Status 1 with the current Doctor_id; the appointment check in the called method
                // can stop it before any request.
                ChangeStatusOrderByIdWebService(1, order.getId(), "",Doctor_id);
                break;
            case R.id.btn_close:
                // Status 2 with an empty doctor takes the branch without doctor_id, but still
                // sends the times, which are empty unless the picker returned.
                ChangeStatusOrderByIdWebService(2, order.getId(), "","");
                break;
            case R.id.Determinetime:
                GoToDeterminetimeActivity();
                break;
            case R.id.btn_open_chat:

                // Same fallback as in initView: "0" stands in for a missing doctor id.
                if (order.getDoctor_id() != null) {
                    OpenChatBox(order.getUser().getId(), order.getFacility().getId() + "", order.getFacility().getUser_id(), order.getDoctor_id(), order.getUser().getName(), order.getId() + "");

                } else {
                    OpenChatBox(order.getUser().getId(), order.getFacility().getId() + "", order.getFacility().getUser_id(), "0", order.getUser().getName(), order.getId() + "");

                }
                break;
            case R.id.image_edit:
                // The doctor list screen opens only after this request succeeds.
                GetListDoctorsWebService();
                break;
            default:
                break;
        }
    }

    private void GoToDeterminetimeActivity() {
        Intent intent = new Intent(getApplicationContext(), AppointmentsSelectedActivity.class);
        // Sends the shown date only when it is a real date rather than the placeholder; after a
        // pick text_date holds new_date, so the next opening gets that.
        if(!TextUtils.equals(text_date.getText(),getResources().getString(R.string.NotExist))) {
            intent.putExtra("old_date", text_date.getText().toString());
        }
        startActivityForResult(intent, 333);
    }

    /**
     * chatRoomId is the order id as text, and companyName carries the order user's name.
     */
    private void OpenChatBox(String user_id, String CompanyID, String CompanyUserId, String DoctorId, String user_name, String chatRoomId) {
        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        i.putExtra("user_id", user_id);
        i.putExtra("CompanyID", CompanyID);
        i.putExtra("CompanyUserId", CompanyUserId);
        i.putExtra("DoctorId", DoctorId + "");
        i.putExtra("companyName", user_name);
        i.putExtra("chatRoomId", chatRoomId);
        startActivity(i);
    }

    /**
     * Used by accept and close. Accept needs an appointment from the time picker first, and it picks
     * the overload that sends doctor_id only when that id is non-empty, so close (which passes "")
     * never sends a doctor.
     */
    private void ChangeStatusOrderByIdWebService(int status, int order_id, String reason,String doctor_id) {

        // An appointment must be chosen before the order can be accepted
        if(status == 1 && TextUtils.isEmpty(start_time) && TextUtils.isEmpty(end_time) && TextUtils.isEmpty(new_date)) {
                AppErrorsManager.showCustomErrorDialog(
                        OrderDetailsActivity.this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.Makeanappointmenttovisit));
        }
        else {
            // The loader covers the screen until the callback hides it, for any response code or a
            // failure.
            mkLoader.setVisibility(View.VISIBLE);
            RootManager.isFirstGetProfile = true;
            String Lang = AppLanguage.getLanguage(getApplicationContext());

            // A non-empty doctor_id selects the service call that carries it, sent alongside the
            // times and date.
            if(!TextUtils.isEmpty(doctor_id)) {
                RetrofitWebService
                        .getService()
                        .ChangeStatusOrderById(order_id, Lang, "Bearer " + token, "Accept: application/json", status + "", reason,doctor_id,start_time,end_time,new_date)
                        .enqueue(new Callback<RootResponse>() {
                            @Override
                            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                                Log.e("response", response.toString());
                                // Only a 200 shows the server message; confirming that dialog sets
                                // IsUpdate and closes the screen with a result. Other codes hide
                                // the loader without any message.
                                if (response.code() == 200) {
                                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                                    AppErrorsManager.showCustomErrorDialogNotCancel(
                                            OrderDetailsActivity.this,
                                            getResources().getString(R.string.info),
                                            message,
                                            new InstallCallback() {
                                                @Override
                                                public void onStatusDone(String data) {
                                                    IsUpdate = true;
                                                    onBackPressed();
                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            });
                                }
                                mkLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure(Call<RootResponse> call, Throwable t) {
                                Log.e("response", "" + t.getMessage());
                                mkLoader.setVisibility(View.GONE);

                            }
                        });
            }else
            {
                // Same request without doctor_id, reached by close and by accept when Doctor_id is
                // empty.
                RetrofitWebService
                        .getService()
                        .ChangeStatusOrderById(order_id, Lang, "Bearer " + token, "Accept: application/json", status + "", reason,start_time,end_time,new_date)
                        .enqueue(new Callback<RootResponse>() {
                            @Override
                            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                                Log.e("response", response.toString());
                                if (response.code() == 200) {
                                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                                    AppErrorsManager.showCustomErrorDialogNotCancel(
                                            OrderDetailsActivity.this,
                                            getResources().getString(R.string.info),
                                            message,
                                            new InstallCallback() {
                                                @Override
                                                public void onStatusDone(String data) {
                                                    IsUpdate = true;
                                                    onBackPressed();
                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            });
                                }
                                mkLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure(Call<RootResponse> call, Throwable t) {
                                Log.e("response", "" + t.getMessage());
                                mkLoader.setVisibility(View.GONE);

                            }
                        });
            }
        }
    }
    /**
     * Used only by reject: no appointment check and no RootManager flag, and only status and
     * reason are sent.
     */
    private void ChangeStatusOrderByIdWebService(int status, int order_id, String reason) {
        mkLoader.setVisibility(View.VISIBLE);
        String Lang = AppLanguage.getLanguage(getApplicationContext());
        RetrofitWebService
                .getService()
                .ChangeStatusOrderById(order_id, Lang, "Bearer " + token, "Accept: application/json", status + "", reason)
                .enqueue(new Callback<RootResponse>() {
                    @Override
                    public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                        Log.e("response", response.toString());
                        if (response.code() == 200) {
                            String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialogNotCancel(
                                    OrderDetailsActivity.this,
                                    getResources().getString(R.string.info),
                                    message,
                                    new InstallCallback() {
                                        @Override
                                        public void onStatusDone(String data) {
                                            IsUpdate = true;
                                            onBackPressed();
                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });
                        }
                        mkLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<RootResponse> call, Throwable t) {
                        Log.e("response", "" + t.getMessage());
                        mkLoader.setVisibility(View.GONE);

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Callers get result code 200 with "isUpdate" true so they can refresh; otherwise a plain
        // back sets no result.
        if (IsUpdate) {
            Intent intent = new Intent();
            intent.putExtra("isUpdate", true);
            setResult(200, intent);
            finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A returned intent from the respond screen counts as an update and closes this screen
        // too; a null intent changes nothing.
        if (requestCode == 200 && intent != null) {
            IsUpdate = true;
            onBackPressed();
        }
        else if (requestCode == 333 && intent != null)
        {

            // Kept for the accept call and shown as "start | end", with the date text replaced by
            // new_date.
            start_time = intent.getStringExtra("start_time");
            end_time = intent.getStringExtra("end_time");
            new_date = intent.getStringExtra("new_date");
            time_text.setText(start_time+" | "+end_time);
            text_date.setText(new_date+"");
        }
        // Result of the doctor selection list
        if (requestCode == 4 && intent != null) {
           String code = intent.getStringExtra("code");
            String name = intent.getStringExtra("name");
            Log.e("Code", code);
            // The new doctor replaces the seeded id and is highlighted on screen; it reaches the
            // server only when accept is pressed.
            Doctor_id = code;
            text_dr_name.setText(name+"");
            text_dr_name.setBackgroundColor(
                    getResources().getColor(R.color.hint_yallow));
        }
    }

    /**
     * A horizontal list of attachment paths; tapping one shows the image loaded from the server
     * root plus that path.
     */
    private void SetUpRecycler(List<String> finalImageArrayList) {
        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerProductsImage =
                new RecyclerProductsImage(getApplicationContext(),
                        finalImageArrayList,
                        new OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                                AppErrorsManager.showImage(OrderDetailsActivity.this, RetrofitWebService.getRoot() + finalImageArrayList.get(position).toString());

                                recyclerProductsImage.notifyDataSetChanged();

                            }
                        });
        mRecyclerView.setAdapter(recyclerProductsImage);
    }

    private void GetListDoctorsWebService() {
        mkLoader.setVisibility(View.VISIBLE);
        // A local token read fresh from preferences, shadowing the field.
        String token = getUserToken();
        String Lang = AppLanguage.getLanguage(getApplicationContext());
        RetrofitWebService
                .getService()
                .GetListDoctors(1, Lang, "Bearer " + token, "Accept: application/json")
                .enqueue(new Callback<UsersResponse>() {
                    @Override
                    public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                        Log.e("createDoctor", response.toString());
                        if (response.code() == 200) {
                            String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                            String status = response.body().getStatus().getStatus();
                            // Only a "success" status opens the list; each user becomes a Select
                            // with its id and its name in both name fields.
                            if ("success".equals(status)) {
                                List<User> users = response.body().getUsers();
                                List<Select> selects = new ArrayList<>();
                                for (int i = 0; i < users.size(); i++) {
                                    Select select = new Select();
                                    select.setId(users.get(i).getId());
                                    select.setName(users.get(i).getName());
                                    select.setAr_name(users.get(i).getName());
                                    selects.add(select);
                                }
                                StingsDoctorList = gson.toJson(selects);
                                Intent intent = new Intent(getApplicationContext(), SelectListOnlyActivity.class);
                                intent.putExtra("StringList", StingsDoctorList);
                               // The previous doctor is passed as an int so the list can mark it;
                               // a non-null Doctor_id must therefore hold digits for parseInt.
                               if(Doctor_id!=null)
                               {
                                   intent.putExtra("select_old_id", Integer.parseInt(Doctor_id));
                               }
                                startActivityForResult(intent, 4);


                            }
                        }
                        mkLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<UsersResponse> call, Throwable t) {
                        Log.e("createDoctor", call.toString());
                        Log.e("createDoctor", "" + t.getMessage());

                        // On a network failure the throwable's own message is shown in the error
                        // dialog.
                        AppErrorsManager.showCustomErrorDialog(
                                OrderDetailsActivity.this,
                                getResources().getString(R.string.error),
                                t.getMessage());
                        mkLoader.setVisibility(View.GONE);
                    }
                });
    }


}
