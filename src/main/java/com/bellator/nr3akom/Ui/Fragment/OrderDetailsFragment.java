/*
 * Hosts a form for registering a doctor: name, details, mobile, email, password, birthday, gender,
 * specialization and a profile image. onCreateView loads the cached install data to get the
 * specialization list, then init wires six views to onClick, which dispatches by view id. Picking
 * a specialization or an image leaves the fragment through startActivityForResult, and
 * onActivityResult writes the outcome into the shared fields specialization_id and fileSchema,
 * which CreateDoctor later checks. Once every check passes, CreateDoctor turns the fields into
 * multipart form parts through GetMapData and UplodeFile.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.FilePath;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Acts as its own click listener, so each wired view id needs a case in onClick; an id without a
 * case does nothing.
 */
public class OrderDetailsFragment extends Fragment implements View.OnClickListener {

    TextView textspecialization;
    ImageView avatar;
    TextView DateTxt;
    TextView text_female;
    TextView text_male;
    RelativeLayout gender_layout;
    RelativeLayout specialization_layout;
    Button btn_add;
    RelativeLayout date_layout;
    EditText nameEditText;
    EditText detailsEditText;
    EditText mobileEditText;
    EditText emailEditText;
    EditText passwordEditText;
    MKLoader mkLoader;

    /**
     * Gender code kept by the toggle: 1 after setMale, 2 after setFemale; it starts at 1.
     */
    int gender = 1;
    /**
     * Request code for the image picker; it differs from the 4 used for the specialization list,
     * so onActivityResult can tell the two results apart.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;
    /**
     * Picked image file; it stays null until a gallery pick succeeds, and CreateDoctor treats null
     * as no image chosen.
     */
    File fileSchema = null;
    /**
     * JSON text of the specialization list, passed as a string extra to the list screen.
     */
    String StingspecializationList = "";
    /**
     * -1 means no specialization picked yet; onActivityResult replaces it with the parsed id.
     */
    int specialization_id = -1;

    private String token;
    private String json;
    private String jsonInstall;
    private Gson gson;
    private Handler handler;
    InstallClass installClass;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        FontManager.applyFont(getActivity(),view);
        // Adds a new instance of this fragment, not this one, to RootManager's static
        // fragmentList.
        RootManager.fragmentList.add(new OrderDetailsFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");

        installClass = new InstallClass();
        jsonInstall = AppPreferences.getString(getActivity(),"install");
        // Replaces the empty InstallClass made above with the one parsed from the cached "install"
        // JSON; the next line reads its specialization field, so that preference must already hold
        // data.
        installClass = gson.fromJson(jsonInstall, InstallClass.class);
        StingspecializationList = gson.toJson(installClass.specialization);

        // The host is matched by simple class name; for HomeCompanyActivity, MainUserActivity or
        // MainDoctorActivity the drawer indicator is turned on, and any other host is left as it
        // is.
        String className = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity",className)){
            HomeCompanyActivity activity = ((HomeCompanyActivity) getActivity());
            activity.setDrawerIndicatorEnabled(true);
        }else
        if (TextUtils.equals("MainUserActivity",className)){
            MainUserActivity activity = ((MainUserActivity) getActivity());
            activity.setDrawerIndicatorEnabled(true);
        }else
        if (TextUtils.equals("MainDoctorActivity",className)){
            MainDoctorActivity activity = ((MainDoctorActivity) getActivity());
            activity.setDrawerIndicatorEnabled(true);
        }


        init(view);
        return view;
    }

    public void init(View view){

        gender_layout = view.findViewById(R.id.gender_layout);
        specialization_layout = view.findViewById(R.id.specialization_layout);
        btn_add = view.findViewById(R.id.btn_add);
        date_layout = view.findViewById(R.id.date_layout);
        text_female = view.findViewById(R.id.text_female);
        text_male = view.findViewById(R.id.text_male);
        nameEditText = view.findViewById(R.id.nameEditText);
        detailsEditText = view.findViewById(R.id.detailsEditText);
        mobileEditText = view.findViewById(R.id.mobileEditText);
        emailEditText = view.findViewById(R.id.emailEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        DateTxt = view.findViewById(R.id.DateTxt);
        avatar = view.findViewById(R.id.avatar);
        textspecialization= view.findViewById(R.id.textspecialization);
        mkLoader= view.findViewById(R.id.mkLoader);


        btn_add.setOnClickListener(this);
        date_layout.setOnClickListener(this);
        text_female.setOnClickListener(this);
        text_male.setOnClickListener(this);
        avatar.setOnClickListener(this);
        specialization_layout.setOnClickListener(this);

        // The refresh layout is looked up in the host activity, not in this fragment's view, so
        // the host layout must contain swipeRefreshLayout; disabling it stops the pull gesture
        // while the form is shown.
        SwipeRefreshLayout swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Shows male as selected and female as unselected by swapping text colours and backgrounds,
     * then records code 1; setFemale mirrors this with code 2.
     */
    private void setMale() {
        text_female.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_male.setTextColor(getResources().getColor(R.color.colorWhite));
        text_female.setBackgroundResource(R.drawable.shape_btn_un_selected);
        text_male.setBackgroundResource(R.drawable.shape_btn_selected);
        gender = 1;
    }

    private void setFemale() {
        text_female.setTextColor(getResources().getColor(R.color.colorWhite));
        text_male.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_female.setBackgroundResource(R.drawable.shape_btn_selected);
        text_male.setBackgroundResource(R.drawable.shape_btn_un_selected);
        gender = 2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.avatar:
                // Only read-storage is checked here; if it is missing, checkAndRequestPermissions
                // asks for every missing permission instead of opening the picker, so the user
                // taps the avatar again after granting.
                if (getActivity().getPackageManager().checkPermission(permission.READ_EXTERNAL_STORAGE, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    openGalleryFile(GALLERY_REQUEST_CODE_SCHEMA);
                } else {
                    checkAndRequestPermissions();
                }
                break;
            case R.id.btn_add:
                CreateDoctor();
                break;
            case R.id.specialization_layout:
                // Request code 4: specialization picked from the list screen
                Intent i = new Intent(getActivity(), SelectListOnlyActivity.class);
                i.putExtra("StringList",StingspecializationList);
                startActivityForResult(i,4);
                break;
            case R.id.date_layout:
                // CreateDoctor rejects the form while DateTxt still reads the birthday placeholder
                // text, so a date must reach DateTxt before submitting.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;

            case R.id.text_female:
                setFemale();
                break;

            case R.id.text_male:
                setMale();
                break;

        }
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure: an empty name with an
     * invalid email flags only the name, and the email error appears on the next tap once the name
     * is filled. Text fields get an inline error and focus, a missing specialization or birthday
     * shows an error dialog, and a missing image swaps the avatar for the required icon.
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
        } else if (TextUtils.isEmpty(details)) {
            detailsEditText.setError(getString(R.string.required_field));
            detailsEditText.requestFocus();
        }else if (TextUtils.isEmpty(mobile)) {
            mobileEditText.setError(getString(R.string.required_field));
            mobileEditText.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.required_field));
            emailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.required_field));
            passwordEditText.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            emailEditText.requestFocus();
        }   else if (specialization_id == -1) {
            AppErrorsManager.showErrorDialog(getActivity(), getResources().getString(R.string.pleaseSelectspecialization));
        }
        else if (TextUtils.equals(birthday, getResources().getString(R.string.birthday))) {
            AppErrorsManager.showErrorDialog(getActivity(), getResources().getString(R.string.pleaseSelectBirthday));
        }
        else if (fileSchema == null) {
            avatar.setImageResource(R.drawable.ic_required);
        }else {

            // Worked example: specialization_id 12 becomes the string "12" before it is wrapped as
            // a form part; the image goes as a separate file part named image.
            GetMapData(name,email,password,mobile,""+specialization_id,birthday,details);
            UplodeFile.GetFilePartFromFile(fileSchema,"image");

        }
    }

    /**
     * Wraps each value as a text RequestBody with the multipart form media type, keyed by the
     * field names of the request; a new map is built on each call and nothing is sent from here.
     */
    private HashMap<String, RequestBody> GetMapData(String name, String email, String password, String mobile,String specialization_id, String birthday, String details) {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("name", RequestBody.create(MultipartBody.FORM, name));
        map.put("email", RequestBody.create(MultipartBody.FORM, email));
        map.put("password", RequestBody.create(MultipartBody.FORM, password));
        map.put("mobile", RequestBody.create(MultipartBody.FORM, mobile));
        map.put("specialization_id", RequestBody.create(MultipartBody.FORM, specialization_id));
        map.put("birthday", RequestBody.create(MultipartBody.FORM, birthday));
        map.put("details", RequestBody.create(MultipartBody.FORM, details));
        return map;

    }

    private void openGalleryFile(int GALLERY_REQUEST_CODE) {
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimetypes = {"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {

        // An empty result leaves fileSchema and the avatar unchanged.
        if (data == null) return;
        Uri uri = data.getData();
        Log.e("image", uri + "");
        // The content Uri is turned into a filesystem path so it can back a File, while the
        // preview below is loaded straight from the Uri.
        String pathHolder = FilePath.getPath(getActivity(), uri);
        Log.e("pdfPathHolder", pathHolder + "");

            fileSchema = new File(pathHolder);
            Glide.with(this).load(uri).into(avatar);

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "code" extra is parsed as an integer, so "7" sets specialization_id to 7; the label
        // then shows the success text rather than the specialization name.
        if (requestCode == 4 && data != null) {
            textspecialization.setTextColor(getResources().getColor(R.color.colorPrimary));
            String id = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            Log.e("Code", id);
            specialization_id = Integer.parseInt(id);
            textspecialization.setText(getResources().getString(R.string.DoneSuccessfully));

        }
        // A gallery result counts only with RESULT_OK, so a cancelled pick keeps any earlier
        // image.
        if (requestCode == GALLERY_REQUEST_CODE_SCHEMA && resultCode == Activity.RESULT_OK)
            getImageFromGalleryFile(data);


    }

    /**
     * Collects only ungranted permissions among camera, write storage and read storage; with
     * camera already granted, it asks for the two storage ones. Nothing is requested when all are
     * held. The request is made on the activity with code 1, so the grant result goes to the
     * activity's callback, not to this fragment.
     */
    private void checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        String[] per = new String[]{permission.CAMERA,
                permission.WRITE_EXTERNAL_STORAGE,
                permission.READ_EXTERNAL_STORAGE};
        for (String p : per)
            if (ContextCompat.checkSelfPermission(getActivity(), p) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(p);

        if (!listPermissionsNeeded.isEmpty()) {
            String permissionsArray[] = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(permissionsArray), 1);
        }
    }

    /**
     * Replaces the R.id.fragment container with the doctors list and adds the transaction to the
     * back stack, so Back returns to this form.
     */
    private void GoToDoctorList() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, new DectorsListFragment())
                .addToBackStack(null)
                .commit();
    }
}
