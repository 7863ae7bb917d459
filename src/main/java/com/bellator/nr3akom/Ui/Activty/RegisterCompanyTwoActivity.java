/*
 * Runs the second step of company registration: the services stored in the "install" preference
 * are shown in a RecyclerView, the user toggles them, and the flow moves on to
 * RegisterCompanyThreeActivity. A list of 0/1 flags, one per service at the same index, holds the
 * selection. The item-click listener flips those flags through adapter.selectPositionList, and
 * onClick reads them back to build a comma-separated id string. The "DataStep" extra from the
 * previous step is passed on unchanged.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.Model.ServicesEnterprise;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.RecyclerServicesEnterprise;
import com.bellator.nr3akom.manager.AppPreferences;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class RegisterCompanyTwoActivity extends AppCompatActivity implements View.OnClickListener {
    Button btn_next;
    RecyclerView recyclerView;
    RecyclerServicesEnterprise adapter;
    List<ServicesEnterprise> servicesEnterpriseList = new ArrayList<>();
    /**
     * 1 means selected and 0 not; it has the same length and order as services once onCreate fills
     * it.
     */
    List<Integer> selectPositionList=new ArrayList<>();
    LinearLayoutManager linearLayoutManager;
    List<Services> services;
    String DataStep;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarColor statusBarColor = new StatusBarColor(RegisterCompanyTwoActivity.this);
        statusBarColor.changeStatusBarColorHome();
        setContentView(R.layout.activity_register_company_two);
        FontManager.applyFont(RegisterCompanyTwoActivity.this,findViewById(R.id.layout));
        DataStep = getIntent().getStringExtra("DataStep");

        Log.e("DataStep",DataStep);



        InstallClass installClass = new InstallClass();
        Gson gson = new Gson();
        String servicesJson = AppPreferences.getString(getApplicationContext(),"install");
        installClass = gson.fromJson(servicesJson,InstallClass.class);
        services = installClass.services;

        // One 0 per service, so every row starts unselected and get(postion) in the click listener
        // stays in range.
        for(int i=0;i<services.size();i++){
            selectPositionList.add(0);
        }
        recyclerView= (RecyclerView) findViewById(R.id.recyclerServices);
        adapter = new RecyclerServicesEnterprise(getApplicationContext(),services, selectPositionList, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int postion) throws JSONException, FileNotFoundException {
                RecyclerServicesEnterprise.CustomViewServicesEnterprise customView = (RecyclerServicesEnterprise.CustomViewServicesEnterprise) recyclerView.findContainingViewHolder(view);
                // Flips the flag at the tapped position, so a second tap unselects it;
                // notifyDataSetChanged then redraws every row.
                if(1==adapter.selectPositionList.get(postion)){
                    adapter.selectPositionList.set(postion,0);
                }else{
                    adapter.selectPositionList.set(postion,1);

                }
                adapter.notifyDataSetChanged();

            }
        });


        linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);


        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);



    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_next){
            String servicesSelect = "";
            List<Integer> integerList = adapter.selectPositionList;
            int x =0;
            // x only matters as zero or non-zero, choosing whether a comma is prepended: flags
            // 1,0,1 over ids 4,5,6 give "4,6".
            for(int i=0;i<integerList.size();i++){
                if(integerList.get(i)==1){
                    if (x==0){
                        servicesSelect+=services.get(i).id;
                        x=1;
                    }else{
                        servicesSelect+=","+services.get(i).id;
                        x=2;
                    }

                }

            }
            // With no service flagged, the button does nothing and shows no message.
            if(!TextUtils.equals("",servicesSelect)){
                Intent i = new Intent(getApplicationContext(),RegisterCompanyThreeActivity.class);
                // RegisterCompanyThreeActivity reads DataStep from its intent and builds its own
                // services value from section selections, not from this extra.
                i.putExtra("servicesSelect",servicesSelect);
                i.putExtra("DataStep",DataStep);
                startActivity(i);

            }

        }


    }
}
