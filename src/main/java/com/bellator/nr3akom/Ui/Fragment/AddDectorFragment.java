/*
 * Shows a form that creates a doctor account, or edits an existing one, and sends it to the server
 * as a multipart request. onCreateView reads the saved user JSON and install data from preferences
 * and sets up the host activity, and init binds the views. When the arguments carry an "Id", the
 * doctor's details are fetched into the form and the button text becomes the edit string.
 * CreateDoctor later checks that text to choose an update over a create. The specialization and
 * avatar are picked in other activities and come back through onActivityResult, which sets
 * specialization_id and fileSchema for CreateDoctor to read. Each web call shows mkLoader while it
 * runs and shows server messages in dialogs.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Doctor;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks on all of its own tappable views, and onClick dispatches on the view id.
 */
public class AddDectorFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code that openGalleryFile passes to startActivityForResult; onActivityResult matches
     * it to load the picked image.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;
    /**
     * Request code for ImagePickerActivity, which is launched by launchGalleryIntent and handled
     * in onActivityResult.
     */
    public static final int REQUEST_IMAGE = 100;
    RelativeLayout gender_layout, specialization_layout, date_layout;
    TextView text_male, text_female, DateTxt, textspecialization;
    Button btn_add;
    /**
     * Gender code sent to the server as text: setMale sets 0 and setFemale sets 1.
     */
    int gender = 0;
    EditText nameEditText, detailsEditText, mobileEditText, emailEditText, passwordEditText;
    ImageView avatar;
    /**
     * Avatar file built from the picked image; it stays null until an image is picked, and a new
     * doctor cannot be created while it is null.
     */
    File fileSchema = null;
    MKLoader mkLoader;
    /**
     * JSON form of installClass.specialization, passed to SelectListOnlyActivity under
     * "StringList".
     */
    String StingspecializationList = "";
    InstallClass installClass;
    private String jsonInstall, json;
    private Handler handler;
    private Gson gson;
    private String token;

    /**
     * Selected specialization id, where -1 means none chosen; CreateDoctor refuses to submit while
     * it is -1.
     */
    int specialization_id = -1;
    /**
     * Id of the doctor being edited; it stays empty in create mode, so no details are fetched.
     */
    String Id_doctor = "";

    /**
     * Inflates the form, loads the saved user JSON and install data, and adjusts the host activity
     * before init binds the views and may start the details fetch.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_dector, container, false);
        FontManager.applyFont(getActivity(), view);

        // Adds a new instance of this fragment to RootManager.fragmentList, not the instance being
        // shown.
        RootManager.fragmentList.add(new AddDectorFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Raw saved user JSON; getUserToken and CreateDoctorWebService treat the value "0" as
        // meaning there is no user to read a token from.
        json = AppPreferences.getString(getActivity(), "userJson");

        installClass = new InstallClass();
        jsonInstall = AppPreferences.getString(getActivity(), "install");
        // Replaces the empty InstallClass from the line above with the parsed stored value, so the
        // stored install JSON must parse to an object because its specialization list is read on
        // the next line.
        installClass = gson.fromJson(jsonInstall, InstallClass.class);
        StingspecializationList = new Gson().toJson(installClass.specialization);

        // The host activity's layout must contain swipeRefreshLayout; it is disabled so that a
        // swipe on this form does not start a refresh.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
        // Chooses the host by its simple class name and casts to it to set the title and drawer
        // indicator; any other host keeps its current title.
        String activityName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", activityName)) {
            ((HomeCompanyActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.addDoctor));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);

        } else if (TextUtils.equals("MainUserActivity", activityName)) {
            ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.addDoctor));
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", activityName)) {
            ((MainDoctorActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.addDoctor));
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }

        init(view);
        return view;
    }

    /**
     * Returns the access token from the saved user JSON, or an empty string when that JSON is "0",
     * so the header then becomes just "Bearer ".
     */
    private String getUserToken() {
        String token = "";
        if (!TextUtils.equals(json, "0")) {
            token = new Gson().fromJson(json, User.class).getAccess_token();
        }
        return token;
    }

    /**
     * Binds the form views to fields, registers this fragment as click listener, and starts edit
     * mode when an "Id" argument is present.
     */
    public void init(View view) {
        gender_layout = (RelativeLayout) view.findViewById(R.id.gender_layout);
        specialization_layout = (RelativeLayout) view.findViewById(R.id.specialization_layout);

        btn_add = (Button) view.findViewById(R.id.btn_add);
        date_layout = (RelativeLayout) view.findViewById(R.id.date_layout);
        text_female = (TextView) view.findViewById(R.id.text_female);
        text_male = (TextView) view.findViewById(R.id.text_male);

        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        detailsEditText = (EditText) view.findViewById(R.id.detailsEditText);
        mobileEditText = (EditText) view.findViewById(R.id.mobileEditText);
        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        DateTxt = (TextView) view.findViewById(R.id.DateTxt);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        textspecialization = (TextView) view.findViewById(R.id.textspecialization);
        mkLoader = (MKLoader) view.findViewById(R.id.mkLoader);

        btn_add.setOnClickListener(this);
        date_layout.setOnClickListener(this);
        text_female.setOnClickListener(this);
        text_male.setOnClickListener(this);
        avatar.setOnClickListener(this);
        specialization_layout.setOnClickListener(this);
        if (getArguments() != null) {
            // getString returns null when the arguments lack "Id", and TextUtils.isEmpty on the
            // next check treats null as empty, so no fetch starts.
            Id_doctor = getArguments().getString("Id");
        }
        if (!TextUtils.equals("", Id_doctor) && !TextUtils.isEmpty(Id_doctor)) {
            GetDoctorDetailsByIdWebService(Id_doctor);
        }

    }

    /**
     * Highlights the male option with the selected shape and white text, dims the female option,
     * and stores 0 in gender.
     */
    private void setMale() {
        text_female.setTextColor(this.getResources().getColor(R.color.colorPrimary));
        text_male.setTextColor(this.getResources().getColor(R.color.colorWhite));
        text_female.setBackgroundResource(R.drawable.shape_btn_un_selected);
        text_male.setBackgroundResource(R.drawable.shape_btn_selected);
        gender = 0;
    }

    /**
     * Mirror of setMale: highlights the female option and stores 1 in gender.
     */
    private void setFemale() {
        text_female.setTextColor(this.getResources().getColor(R.color.colorWhite));
        text_male.setTextColor(this.getResources().getColor(R.color.colorPrimary));
        text_female.setBackgroundResource(R.drawable.shape_btn_selected);
        text_male.setBackgroundResource(R.drawable.shape_btn_un_selected);
        gender = 1;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_male:
                setMale();
                break;
            case R.id.text_female:
                setFemale();
                break;
            case R.id.btn_add:
                CreateDoctor();
                break;
            case R.id.date_layout:
                // Opens a date picker dialog through the activity's fragment manager; CreateDoctor
                // later reads the chosen date from DateTxt.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.avatar:
                // Asks for camera and storage permission through Dexter; the image picker opens
                // only when every requested permission is granted, so a denial does nothing.
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request instead of showing a custom rationale, so
                                // the system permission dialog still appears.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();

                break;
            case R.id.specialization_layout:
                // Opens the specialization list; if an id was already chosen it is passed as
                // "select_old_id", and request code 4 routes the answer to onActivityResult.
                Intent intent = new Intent(getActivity(), SelectListOnlyActivity.class);
                intent.putExtra("StringList", StingspecializationList);
                if (specialization_id != -1) {
                    intent.putExtra("select_old_id", specialization_id);
                }
                startActivityForResult(intent, 4);
                break;
        }
    }


    /**
     * Checks the form in a fixed order and stops at the first failure with a field error or
     * dialog; it then sends an update in edit mode or a create otherwise.
     */
    private void CreateDoctor() {
        String name = nameEditText.getText().toString().trim();
        String details = detailsEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        String birthday = DateTxt.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            nameEditText.setError(getString(R.string.required_field));
            nameEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(details)) {
            detailsEditText.setError(getString(R.string.required_field));
            detailsEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(mobile)) {
            mobileEditText.setError(getString(R.string.required_field));
            mobileEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.required_field));
            emailEditText.requestFocus();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            emailEditText.requestFocus();
            return;
        }
        if (specialization_id == -1) {
            AppErrorsManager.showErrorDialog(getActivity(), getResources().getString(R.string.pleaseSelectspecialization));
            return;
        }
        // DateTxt still showing the birthday placeholder string means no date has been picked yet.
        if (TextUtils.equals(birthday, getResources().getString(R.string.birthday))) {
            AppErrorsManager.showErrorDialog(getActivity(), getResources().getString(R.string.pleaseSelectBirthday));
            return;
        }

        // Edit mode is detected by the button text, which GetDoctorDetailsByIdWebService sets to
        // the edit string after a successful fetch. In this mode the password may be empty and the
        // image is optional: with no new image the photo part is null.
        if (TextUtils.equals(getResources().getString(R.string.edit), btn_add.getText().toString())) {
            HashMap<String, RequestBody> UserData = GetMapData(name, email, password, mobile, "" + specialization_id, birthday, details, "" + gender);
            if (fileSchema != null) {
                MultipartBody.Part photo = UplodeFile.GetFilePartFromFile(fileSchema, "image");
                UdateDoctorWebService(UserData, photo, Id_doctor);
            } else {
                UdateDoctorWebService(UserData, null, Id_doctor);
            }
            return;
        }

        // The password is required only when creating, because edit mode has already returned
        // above.
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.required_field));
            passwordEditText.requestFocus();
            return;
        }

        // Creating needs an avatar; without one the avatar view shows a "required" drawable and
        // nothing is sent.
        if (fileSchema == null) {
            avatar.setImageResource(R.drawable.ic_required);
            return;
        }

        HashMap<String, RequestBody> UserData = GetMapData(name, email, password, mobile, "" + specialization_id, birthday, details, "" + gender);
        MultipartBody.Part photo = UplodeFile.GetFilePartFromFile(fileSchema, "image");
        CreateDoctorWebService(UserData, photo);
    }

    /**
     * Sends the create request with the language, bearer token and multipart fields. On an HTTP
     * 200 it shows a dialog chosen by the body status, and any other HTTP code gets a generic
     * error dialog.
     */
    private void CreateDoctorWebService(HashMap<String, RequestBody> UserData, MultipartBody.Part photo) {

        String Authorization = "";

        if (!TextUtils.equals(json, "0")) {
            Authorization = new Gson().fromJson(json, User.class).getAccess_token();
        }

        // The loader is hidden in both onResponse and onFailure, so it is cleared when the call
        // ends while the form is still shown.
        mkLoader.setVisibility(View.VISIBLE);
        String SelectedLanguage = AppLanguage.getLanguage(getActivity());
        Call<LoginResponse> call =
                RetrofitWebService.getService().createDoctor(SelectedLanguage,
                        "Bearer " + Authorization,
                        "Accept: application/json",
                        UserData, photo);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // The callback can arrive after the fragment has left its activity; returning
                // early avoids calling getActivity and getResources on a detached fragment.
                if (!isAdded()) return;
                Log.e("createDoctor", response.toString());
                if (response.code() == 200) {
                    // Reads the server message once, so every status branch below shows the same
                    // text.
                    String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        // On success the dialog reports the message, and its onStatusDone callback
                        // leaves the form through GoToDoctorList.
                        AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(),
                                getResources().getString(R.string.info),
                                msg, new InstallCallback() {
                                    @Override
                                    public void onStatusDone(String status) {
                                        GoToDoctorList();
                                    }

                                    @Override
                                    public void onError(String err) {

                                    }
                                });
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("createDoctor", call.toString());
                Log.e("createDoctor", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(),
                        getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wraps each value as a form-typed RequestBody under the field name the server reads; for
     * example, gender 1 and specialization 7 go as the texts "1" and "7".
     */
    private HashMap<String, RequestBody> GetMapData(String name,
                                                    String email,
                                                    String password,
                                                    String mobile,
                                                    String specialization_id,
                                                    String birthday,
                                                    String details,
                                                    String gender) {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("name", RequestBody.create(MultipartBody.FORM, name));
        map.put("email", RequestBody.create(MultipartBody.FORM, email));
        map.put("password", RequestBody.create(MultipartBody.FORM, password));
        map.put("mobile", RequestBody.create(MultipartBody.FORM, mobile));
        map.put("specialization_id", RequestBody.create(MultipartBody.FORM, specialization_id));
        map.put("birthday", RequestBody.create(MultipartBody.FORM, birthday));
        map.put("details", RequestBody.create(MultipartBody.FORM, details));
        map.put("gender", RequestBody.create(MultipartBody.FORM, gender));
        return map;
    }


    private void openGalleryFile(int request) {
        Intent mIntent = new Intent();
        mIntent.setType("*/*");
        String[] mimetypes = new String[]{"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        mIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(mIntent, request);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {
        if (null == data) {
            return;
        }
        Uri uri = data.getData();
        Log.e("image", uri + "");
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            fileSchema = UplodeFile.converBitmaptoFile(bitmap, "avatar", getActivity());
            Glide.with(this).load(uri).into(avatar);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The specialization result is taken whenever data is non-null, whatever the result code.
        if (requestCode == 4) {
            if (data != null) {
                textspecialization.setTextColor(getResources().getColor(R.color.colorPrimary));
                String code = data.getStringExtra("code");
                String name = data.getStringExtra("name");
                Log.e("Code", code);
                // The returned "code" must be a decimal integer string, since Integer.parseInt
                // throws NumberFormatException otherwise. For example, "7" sets specialization_id
                // to 7 and lets CreateDoctor pass its specialization check.
                specialization_id = Integer.parseInt(code);
                textspecialization.setText(getResources().getString(R.string.DoneSuccessfully));
            }
        }

        if (requestCode == GALLERY_REQUEST_CODE_SCHEMA) {
            if (resultCode == Activity.RESULT_OK) {
                getImageFromGalleryFile(data);
            }
        }

        // Image returned by ImagePickerActivity
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            // ImagePickerActivity returns the image URI under "path"; it is read the same way as
            // in getImageFromGalleryFile so that fileSchema and the avatar view stay in step.
            Uri mImageUri = data.getParcelableExtra("path");
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mImageUri);
                fileSchema = UplodeFile.converBitmaptoFile(bitmap, "avatar", getActivity());
                Glide.with(this).load(mImageUri).into(avatar);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Check and request the Permissions
     */
    private void checkAndRequestPermissions() {
        String[] permissionsArray = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> permissionsList = new ArrayList<>();
        for (String perm : permissionsArray)
            if (ContextCompat.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(perm);
        if (!permissionsList.isEmpty())
            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), 1);
    }

    /**
     * Leaves the form through the host activity's back handling after a successful create or
     * update.
     */
    private void GoToDoctorList() {
        getActivity().onBackPressed();

    }

    /**
     * Loads an existing doctor by id into the form and switches the button to the edit string,
     * which puts CreateDoctor into update mode.
     */
    private void GetDoctorDetailsByIdWebService(String id) {

        mkLoader.setVisibility(View.VISIBLE);

        token = getUserToken();

        String SelectedLanguage = AppLanguage.getLanguage(getActivity());
        Call<LoginResponse> call =
                RetrofitWebService.getService().GetDoctorDetailsById(SelectedLanguage,
                        "Bearer " + token,
                        "Accept: application/json", id);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!isAdded()) return;
                Log.e("GetDoctorDetailsById", response.toString());
                if (response.code() == 200) {
                    String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        User userDTO = response.body().getUser();
                        String email = userDTO.getEmail();
                        String gender = userDTO.getGender();

                        // The server returns a relative image path, which is joined to
                        // RetrofitWebService.getRoot to make a full URL for Glide.
                        String image = RetrofitWebService.getRoot() + userDTO.getImage();
                        Glide.with(getActivity()).load(image).into(avatar);

                        Log.e("gender_get", gender);
                        // Compares the server gender with the current field value. With the field
                        // at its initial 0, a server value of "0" selects male and any other value
                        // selects female, and either setter then updates the field.
                        if (TextUtils.equals(gender, "" + AddDectorFragment.this.gender)) {
                            setMale();

                        } else {
                            setFemale();
                        }

                        emailEditText.setText("" + email);
                        mobileEditText.setText(userDTO.getMobile());
                        nameEditText.setText(userDTO.getName());

                        // Setting this text is what later makes CreateDoctor send an update
                        // instead of a create.
                        btn_add.setText(getResources().getString(R.string.edit));
                        btn_add.setEnabled(true);


                        // Details, birthday and specialization come from the nested doctor object
                        // and are filled only when it is present. A null specialization id leaves
                        // specialization_id at -1, so the user must then pick one before saving.
                        if (userDTO.getDoctor() != null) {
                            Doctor doctorDTO = userDTO.getDoctor();
                            String details = doctorDTO.getDetails();
                            detailsEditText.setText("" + details);
                            DateTxt.setText(doctorDTO.getBirthday());
                            if (doctorDTO.getSpecialization_id() != null) {
                                specialization_id = Integer.parseInt(doctorDTO.getSpecialization_id());
                            }

                        }


                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            // A failed fetch is only logged and the loader hidden; the form stays empty in create
            // mode.
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e("GetDoctorDetailsById", "" + t.getMessage());

                mkLoader.setVisibility(View.GONE);
            }
        });


    }


    /**
     * Sends the edited fields, plus the photo only if a new image was picked, to the update
     * endpoint for doctor_id, then reports the outcome the same way as CreateDoctorWebService.
     */
    private void UdateDoctorWebService(HashMap<String, RequestBody> UserData, MultipartBody.Part photo, String doctor_id) {
        mkLoader.setVisibility(View.VISIBLE);
        String SelectedLanguage = AppLanguage.getLanguage(getActivity());
        token = getUserToken();

        Call<LoginResponse> call =
                RetrofitWebService.getService().UdateDoctor(SelectedLanguage,
                        "Bearer " + token,
                        "Accept: application/json",
                        UserData, photo, doctor_id);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!isAdded()) return;
                Log.e("UdateDoctor", response.toString());
                if (response.code() == 200) {
                    String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(),
                                getResources().getString(R.string.info),
                                msg, new InstallCallback() {
                                    @Override
                                    public void onStatusDone(String status) {
                                        GoToDoctorList();
                                    }

                                    @Override
                                    public void onError(String err) {

                                    }
                                });
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error), msg);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("UdateDoctor", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(),
                        getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Opens ImagePickerActivity with option 1 and a locked 1:1 crop ratio; the result comes back
     * under REQUEST_IMAGE.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }
}
