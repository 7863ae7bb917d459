/*
 * Shows a single-choice list built from a JSON array passed in the launching intent, lets the user
 * narrow it with a search box, and returns the chosen entry's id and ar_name value to the caller.
 * onCreate reads the intent extras, wires the views and creates the adapter over the shared
 * selects list. Only after that does it call getCodeList, which fills that list and pre-selects
 * the entry whose id matches the earlier selection. Item clicks, from the full list or a filtered
 * one, store the tapped entry in Name and id_item, and onClick sends those two values back with
 * result code 2.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.SelectOnlyAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListOnlyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Backing list shared with the first adapter; getCodeList clears and refills it in place, so
     * that adapter sees the new entries without being replaced.
     */
    private List<Select> selects = new ArrayList<>();
    private SelectOnlyAdapter selectAdapters;
    private RecyclerView recyclerView;
    EditText searchEditText;
    /**
     * Raw JSON array text from the "StringList" intent extra, parsed by getCodeList.
     */
    String StringList;
    private Handler handler;
    /**
     * Name and id_item hold the current choice; item clicks or the pre-selection in getCodeList
     * set them, and confirm sends them back.
     */
    private String Name;
    private String id_item;

    List<Integer> selectPosList = new ArrayList<>();
    /**
     * Id of the entry chosen earlier, from the "select_old_id" extra; -1 when the extra is absent.
     */
    int Old_select_id = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_list_activity);
        StringList = getIntent().getStringExtra("StringList");
        Old_select_id = getIntent().getIntExtra("select_old_id", -1);
        Log.e("Facility_type_id", Old_select_id + "");
        // init runs before handler is assigned, which works because handler is only used inside
        // text-change callbacks that fire later.
        init();

        handler = new Handler(Looper.getMainLooper());
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The adapter must exist before getCodeList runs, because that method writes its
        // selectPosition when an earlier selection is found.
        selectAdapters = new SelectOnlyAdapter(SelectListOnlyActivity.this, selects, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int selectPosition) {
                SelectOnlyAdapter.MyViewHolder myViewHolder = (SelectOnlyAdapter.MyViewHolder) recyclerView.findContainingViewHolder(view);
                // Marks the tapped row in the adapter and redraws all rows so the highlight
                // follows the tap.
                selectAdapters.selectPosition = selectPosition;
                selectAdapters.notifyDataSetChanged();
                Name = selects.get(selectPosition).getAr_name();
                id_item = selects.get(selectPosition).getId();
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(selectAdapters);
        getCodeList();


    }

    public void init() {
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.backLayout);

        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        backLayout.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.searchEditText);

        // The text watcher is attached when the search box first gains focus, not at start-up;
        // the focus listener then removes itself, so only one watcher is ever added.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchEditText.setOnFocusChangeListener(null);
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Matching is a case-insensitive substring test on getName. An empty
                            // or blank query matches every entry, since any string contains the
                            // empty string, so clearing the box brings back the full list.
                            final String text = charSequence.toString().toLowerCase().trim();
                            final List<Select> filteredList = new ArrayList<>();

                            for (int j = 0; j < selects.size(); j++) {
                                if (selects.get(j).getName().toLowerCase().contains(text)) {
                                    filteredList.add(selects.get(j));
                                }
                            }
                            if (filteredList.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                Log.e("filteredList", "filteredList" + filteredList.size());
                                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                // Each non-empty result gets a fresh adapter over filteredList, so
                                // positions reported by its clicks index filteredList, not
                                // selects; the previous adapter and its marked row are dropped.
                                selectAdapters = new SelectOnlyAdapter(getApplicationContext(), filteredList, new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int selectPosition) {
                                        SelectOnlyAdapter.MyViewHolder myViewHolder = (SelectOnlyAdapter.MyViewHolder) recyclerView.findContainingViewHolder(view);
                                        selectAdapters.selectPosition = selectPosition;

                                        selectAdapters.notifyDataSetChanged();

                                        Name = filteredList.get(selectPosition).getAr_name();
                                        id_item = filteredList.get(selectPosition).getId();
                                    }
                                });
                                recyclerView.setAdapter(selectAdapters);
                                selectAdapters.notifyDataSetChanged();

                            } else {

                                // With no matches the list is hidden; posting to the main-thread
                                // handler applies the visibility change after the current text
                                // event finishes.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                });

                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.backLayout) {
            finish();
        }
        if (id == R.id.confirmBtn) {
            // Confirm needs a row marked in the current adapter; a selectPosition of -1 means
            // nothing is chosen, and an error dialog is shown instead.
            if (selectAdapters.selectPosition != -1) {
                Intent intent = new Intent();
                intent.putExtra("code", id_item);
                intent.putExtra("name", Name);
                // The caller receives result code 2 with the extras "code" (the id string) and
                // "name".
                setResult(2, intent);
                finish();

            } else {
                AppErrorsManager.showCustomErrorDialog(SelectListOnlyActivity.this, "", getString(R.string.you_should_select));

            }

        }
    }

    public void getCodeList() {
        selects.clear();
        Log.e("StringList", "StringList " + StringList);

        JSONArray jsonArray = null;
        try {

            jsonArray = new JSONArray(StringList);
            // position stays -1 unless an entry matches; if several entries match, the last one
            // wins because each match overwrites it.
            int position = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Gson gs = new Gson();
                Select select = gs.fromJson(jsonObject.toString(), Select.class);

                // remember the entry matching the previously selected id
                if (TextUtils.equals(Old_select_id + "", select.getId())) {
                    // The old id is compared as text, so an old id of 5 matches an entry whose id
                    // is "5".
                    Name = select.getAr_name();
                    id_item = select.getId();
                    position = i;

                }
                selects.add(select);
            }
            // A found match pre-selects its row, so confirm works at once without a tap.
            if (position > -1) {
                selectAdapters.selectPosition = position;
                selectAdapters.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
