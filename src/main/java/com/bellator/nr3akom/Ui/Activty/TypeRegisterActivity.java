/*
 * Lets the user pick an account type from two fixed choices and passes the chosen type id to
 * RegisterActivity. onCreate builds the list, with id 3 for the user option and id 1 for the
 * facility option, defaults the choice to the first entry and binds the list to a RecyclerTypeUser
 * adapter. Item clicks update TypeRejester and the adapter's highlighted row, and the next button
 * reads TypeRejester at the moment it is pressed.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.TypeUser;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.RecyclerTypeUser;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TypeRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    List<TypeUser> typeUsers = new ArrayList<>();
    RecyclerTypeUser adapter;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    /**
     * Type id sent to RegisterActivity; it starts at 0 but is set to the first entry's id, 3,
     * before any tap.
     */
    int TypeRejester = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(TypeRegisterActivity.this).changeStatusBarColorHome();
        setContentView(R.layout.activity_type_register);
        FontManager.applyFont(this, findViewById(R.id.layout));

        typeUsers.add(new TypeUser(3, getResources().getString(R.string.user)));
        typeUsers.add(new TypeUser(1, getResources().getString(R.string.facility)));
        TypeRejester = typeUsers.get(0).getId();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerTypeUser);
        adapter = new RecyclerTypeUser(getApplicationContext(), typeUsers, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int selectPosition) throws JSONException, FileNotFoundException {

                // Stores the tapped position on the item, reads it back as indexType and uses it
                // to look up the id: tapping the facility row at position 1 stores 1 and sets
                // TypeRejester to 1.
                typeUsers.get(selectPosition).setIndexSelect(selectPosition);
                Log.e("typeUser", typeUsers.get(selectPosition).getIndexSelect() + "");
                int indexType = typeUsers.get(selectPosition).getIndexSelect();
                TypeRejester = typeUsers.get(indexType).getId();
                Log.e("typeUser", "TypeRejester " + TypeRejester);
                RecyclerTypeUser.CustomViewTypeUset assertViewHolder = (RecyclerTypeUser.CustomViewTypeUset) recyclerView.findContainingViewHolder(view);
                // Records the tapped row in the adapter and redraws every row so the highlight
                // moves.
                adapter.selectPosition = selectPosition;
                adapter.notifyDataSetChanged();

            }
        });
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        Button btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_next) {
            Intent toregisterintent = new Intent(getApplicationContext(), RegisterActivity.class);
            Log.e("typeUser", TypeRejester + "");
            // The chosen type id travels as the int extra "typeUser".
            toregisterintent.putExtra("typeUser", TypeRejester);
            startActivity(toregisterintent);
        }
    }
}
