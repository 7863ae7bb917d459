/*
 * Shows a searchable multi-select list built from the JSON array in the "StringList" extra and
 * returns the chosen items to the caller. onCreate decodes any earlier selection, then creates the
 * SelectAdapter over selects together with a parallel selectPosList of 0/1 flags. getCodeList then
 * fills both lists and flags the items whose id matches the earlier selection. Tapping a row
 * toggles its flag and remembers its name and id. Typing in the search box swaps in a new adapter
 * over a filtered list and a copy of its flags, written back on each tap. Confirm joins the
 * flagged items into comma-separated names and ids and returns them with result code 2.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Model.Install.DepartmentType;
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.SelectAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectListActivity extends AppCompatActivity implements View.OnClickListener {
    EditText searchEditText;
    private String Name;
    private String id_item;
    private SelectAdapter selectAdapters;
    private RecyclerView recyclerView;
    /**
     * The full parsed list; index i here lines up with index i in selectPosList.
     */
    private List<Select> selects = new ArrayList<>();
    private Handler handler;
    String StringList;
    String user_type = "";
    /**
     * One entry per item in selects, 1 for selected and 0 for not. The list is handed to the
     * adapter and later read and written through selectAdapters.selectPosList.
     */
    List<Integer> selectPosList = new ArrayList<>();
    String StringList_old_select = "";
    /**
     * Items chosen earlier, matched by id against the parsed list in getCodeList.
     */
    List<Select> list_old_select = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_list_activity);
        StringList = getIntent().getStringExtra("StringList");
        StringList_old_select = getIntent().getStringExtra("StringList_old_select");
        // A missing or empty extra means there is no earlier selection, so list_old_select stays
        // empty.
        if (!TextUtils.isEmpty(StringList_old_select)) {
            StringList_old_select = getIntent().getStringExtra("StringList_old_select");
            if (TextUtils.equals(getIntent().getStringExtra("TypeList"), "Insurance")) {
                Type listType = new TypeToken<ArrayList<Select>>() {
                }.getType();
                list_old_select = new Gson().fromJson(StringList_old_select, listType);
            } else if (TextUtils.equals(getIntent().getStringExtra("TypeList"), "DepartmentType")) {
                Type listType = new TypeToken<ArrayList<Select>>() {
                }.getType();
                list_old_select = new Gson().fromJson(StringList_old_select, listType);
            }
        }

        // Wires the buttons and search box. The search watcher uses handler, which is assigned
        // just after, before any text can be typed.
        init();
        handler = new Handler(Looper.getMainLooper());
        recyclerView = findViewById(R.id.recycleView);
        // The adapter gets selects and selectPosList by reference, so filling them later in
        // getCodeList is seen by the adapter.
        selectAdapters = new SelectAdapter(SelectListActivity.this, selects, selectPosList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SelectAdapter.MyViewHolder viewHolder = (SelectAdapter.MyViewHolder) recyclerView.findContainingViewHolder(view);
                // Records the last tapped row; onClick treats -1 as nothing tapped yet.
                selectAdapters.selectPosition = position;
                // Tapping a selected row clears its flag. Name and id_item still take the tapped
                // row even when it is being unselected.
                if (1 == selectAdapters.selectPosList.get(position)) {
                    selectAdapters.selectPosList.set(position, 0);
                } else {
                    selectAdapters.selectPosList.set(position, 1);
                }
                selectAdapters.notifyDataSetChanged();
                Name = selects.get(position).getAr_name();
                id_item = selects.get(position).getId();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SelectListActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(SelectListActivity.this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(selectAdapters);
        // Must run after selectAdapters is assigned, because getCodeList writes flags through
        // selectAdapters.selectPosList.
        getCodeList();

    }

    public void init() {
        RelativeLayout backLayout = findViewById(R.id.backLayout);
        Button confirmBtn = findViewById(R.id.confirmBtn);
        ImageView back = findViewById(R.id.ic_back);
        backLayout.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The watcher is attached from the focus listener the first time the box
                    // gains focus; the listener then removes itself, so only one is added.
                    searchEditText.setOnFocusChangeListener(null);
                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // A case-insensitive substring match on getName; empty input matches
                            // every item.
                            String UserInput = s.toString().toLowerCase().trim();
                            List<Select> filteredList = new ArrayList<>();
                            List<Integer> filteredPosList = new ArrayList<>();
                            for (int i = 0; i < selects.size(); i++) {
                                if (selects.get(i).getName().toLowerCase().contains(UserInput)) {
                                    filteredList.add(selects.get(i));
                                    filteredPosList.add(selectPosList.get(i));
                                }
                            }
                            if (filteredList.size() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                Log.e("filteredList", "filteredList" + filteredList.size());
                                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                // The new adapter wraps filteredList with its flags copied from
                                // selectPosList; a tap also writes the flag back to the item's
                                // place in selectPosList, so flags carry over between searches.
                                selectAdapters = new SelectAdapter(getApplicationContext(), filteredList, filteredPosList, new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        SelectAdapter.MyViewHolder viewHolder = (SelectAdapter.MyViewHolder) recyclerView.findContainingViewHolder(view);
                                        selectAdapters.selectPosition = position;
                                        if (1 == selectAdapters.selectPosList.get(position)) {
                                            selectAdapters.selectPosList.set(position, 0);
                                        } else {
                                            selectAdapters.selectPosList.set(position, 1);
                                        }
                                        selectPosList.set(selects.indexOf(filteredList.get(position)), selectAdapters.selectPosList.get(position));
                                        selectAdapters.notifyDataSetChanged();
                                        // Name and id come from the filtered list, so they match
                                        // the row as shown.
                                        Name = filteredList.get(position).getAr_name();
                                        id_item = filteredList.get(position).getId();
                                    }
                                });
                                recyclerView.setAdapter(selectAdapters);
                                selectAdapters.notifyDataSetChanged();
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Back closes without setting a result.
        int id = view.getId();
        if (id == R.id.backLayout) {
            finish();
        }
        if (id == R.id.confirmBtn) {
            // Confirm needs at least one row to have been tapped; otherwise an error dialog asks
            // for a selection.
            if (selectAdapters.selectPosition != -1) {
                Intent intent = new Intent();
                // "code" and "name" carry only the last tapped row; the joined strings below carry
                // every flagged row.
                intent.putExtra("code", id_item);
                intent.putExtra("name", Name);
                String maltiSelect_str = "";
                String maltiSelect_int = "";
                int index = 0;
                // Walks the flags against selects by index, and index counts rows already added so
                // the first gets no leading comma. For example, flags [1,0,1] with ids 4, 7 and 9
                // give "4,9".
                for (int i = 0; i < selectPosList.size(); i++) {
                    if (selectPosList.get(i) == 1) {
                        if (index == 0) {
                            maltiSelect_str += selects.get(i).getAr_name();
                            maltiSelect_int += selects.get(i).getId();
                        } else {
                            maltiSelect_str += "," + selects.get(i).getAr_name();
                            maltiSelect_int += "," + selects.get(i).getId();
                        }
                        index += 1;
                    }
                }
                intent.putExtra("maltiSelect_str", maltiSelect_str);
                intent.putExtra("maltiSelect_int", maltiSelect_int);
                Log.e("MaltiSelect_str", maltiSelect_str);
                // The caller recognises this result by code 2.
                setResult(2, intent);
                finish();
            } else {
                AppErrorsManager.showCustomErrorDialog(this, "", getString(R.string.you_should_select));
            }

        }
    }

    public void getCodeList() {
        // Clears selects, then appends one 0 flag to selectPosList for each parsed item.
        selects.clear();
        Log.e("StringList", "StringList " + StringList);
        try {
            JSONArray jsonArray = new JSONArray(StringList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object1 = jsonArray.getJSONObject(i);
                selectPosList.add(0);
                // Each array element is re-serialised and parsed by Gson into a Select.
                Select mSelect = new Gson().fromJson(object1.toString(), Select.class);
                selects.add(mSelect);
            }
            for (int i = 0; i < selects.size(); i++) {
                // Earlier selections are applied only when they are not more numerous than the
                // list. For example, ids "3" and "5" with an earlier id 5 give flags [0,1].
                if (selects.size() >= list_old_select.size()) {
                    for (int j = 0; j < list_old_select.size(); j++) {
                        if (TextUtils.equals(selects.get(i).getId(), "" + list_old_select.get(j).id)) {
                            selectAdapters.selectPosList.set(i, 1);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the error is only printed; items parsed before the failure stay in
            // the list.
            e.printStackTrace();
        }
    }
}
