/*
 * Sets up a reservations list screen. onCreateView only inflates the layout. init is public and
 * not called by onCreateView, so a caller must pass it the inflated view. It then binds the
 * RecyclerView to a LinearLayoutManager and the adapter field, adds four empty strings to
 * dataList, and calls initializeCalendar, whose body is empty.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.RecyclerReservations;

import java.util.ArrayList;
import java.util.List;

public class ReservationsListFragment extends Fragment implements View.OnClickListener {
    private Handler handler;
    private Gson gson;
    private String token;
    private String json;

    /**
     * Four empty entries are appended on each init call, so calling init twice leaves eight.
     */
    private List<String> dataList = new ArrayList<>();
    LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    RecyclerReservations adapter;


    public ReservationsListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reservations_list, container, false);

        return view;
    }


    public void init(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        dataList.add("");
        dataList.add("");
        dataList.add("");
        dataList.add("");


        // A LinearLayoutManager built from the activity lays rows out vertically by default.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        initializeCalendar(view);

    }

    private void initializeCalendar(View view) {
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

}
