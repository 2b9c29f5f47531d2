package com.velvidor.android.ui.contributors;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvidor.android.R;

/**
 * The contributors screen of a dash: hosts ContributorSearchFragment for the dash in DASH_ID.
 */
public class AddContributorActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contributor);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fragment the system restores has lost its dash and lists, so a new one replaces it.
        int dashId = getIntent().getExtras().getInt("com.velvidor.android.DASH_ID");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_contributor_window, new ContributorSearchFragment(this, dashId))
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
