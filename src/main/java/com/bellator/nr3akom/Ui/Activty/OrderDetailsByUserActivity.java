/*
 * Hosts OrderUserCompleteFragment for the order in the "orderJson" extra, forwarding that JSON and
 * the "isOpenChat" flag as fragment arguments. Once SetUpdateTrue has been called, back returns
 * result code 200 with "isUpdate" true so the caller can refresh; otherwise back behaves normally.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Fragment.OrderUserCompleteFragment;

public class OrderDetailsByUserActivity extends AppCompatActivity {
    String order_item;
   boolean IsUpdate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarColor statusBarColor = new StatusBarColor(this);
        statusBarColor.changeStatusBarColorHome();
        setContentView(R.layout.activity_order_details_by_user);
        FontManager.applyFont(this, findViewById(R.id.layout));
        Intent intent = getIntent();
        order_item = intent.getStringExtra("orderJson");
        GoToEditOrder(order_item);
    }
    private void GoToEditOrder(String orderJson) {
        Fragment fragment = new OrderUserCompleteFragment();
        FragmentManager fm = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("orderJson", orderJson);
        bundle.putInt("isOpenChat", getIntent().getIntExtra("isOpenChat", 0));
        fragment.setArguments(bundle);
        // Replaces whatever is in the fragment container on every onCreate.
        fm.beginTransaction().replace(R.id.fragment, fragment).commit();
    }

    /**
     * Public so the hosted fragment can mark a change; nothing resets it.
     */
    public void SetUpdateTrue() {
        IsUpdate = true;
    }
    @Override
    public void onBackPressed() {
        if (IsUpdate) {
            Intent intent = new Intent();
            intent.putExtra("isUpdate", true);
            setResult(200, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
