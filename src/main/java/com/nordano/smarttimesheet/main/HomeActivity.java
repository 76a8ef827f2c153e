/*
 * Shows the signed-in user's Tasks or Projects section and sends anyone not signed in to
 * LoginActivity. onCreate checks the "User" preferences, reads the premium status from
 * StoreBilling, wires the three buttons and opens the section remembered in the static currentTab.
 * showSection switches which tab layout and pager are visible, then puts a new TaskFragment or
 * ProjectFragment into home_content. That fragment finds the visible pager in this activity's
 * layout. The static currentTab and isPremium outlive any one instance and are read and set from
 * outside.
 */
package com.nordano.smarttimesheet.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;

import billing.StoreBilling;

/**
 * The launcher: a Tasks section (currentTab 2) and a Projects section (currentTab 3), each with its
 * own tabs and pager, and a way to Settings.
 */
public class HomeActivity extends AppCompatActivity implements
        TaskFragment.OnFragmentInteractionListener, ProjectFragment.OnFragmentInteractionListener,
        TaskTabAllFragment.OnFragmentInteractionListener, TaskTabMonthFragment.OnFragmentInteractionListener,
        TaskTabWeekFragment.OnFragmentInteractionListener, TaskTabDayFragment.OnFragmentInteractionListener,
        ProjectTabAllFragment.OnFragmentInteractionListener, ProjectTabMonthFragment.OnFragmentInteractionListener,
        ProjectTabWeekFragment.OnFragmentInteractionListener, ProjectTabDayFragment.OnFragmentInteractionListener {

    /**
     * The same SKU is used for the check in onCreate and for the purchase in the dialog, so the
     * two stay in step.
     */
    private static final String PREMIUM_SKU = "premium";

    /**
     * The section last shown: 2 Tasks, 3 Projects. The project screens set 3 so Home opens there.
     */
    public static int currentTab = 2;
    /**
     * Set from StoreBilling on every onCreate and again after each purchase attempt; being static,
     * it can also be set directly from outside, as the tests do.
     */
    public static boolean isPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        SharedPreferences user = getSharedPreferences("User", 0);
        // LoginActivity writes logged_in as 1; a user who never signed in gets the default 0 and
        // is sent to sign in.
        if (user == null || user.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            // The return skips the section setup, so no fragment is created to read the api_key
            // that is not stored yet.
            startActivity(intent);
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        isPremium = StoreBilling.isPurchased(PREMIUM_SKU);

        findViewById(R.id.home_tasks_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(2);
            }
        });
        findViewById(R.id.home_projects_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(3);
            }
        });
        findViewById(R.id.home_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });

        // Any value other than 3, such as the default 2, opens Tasks.
        showSection(currentTab == 3 ? 3 : 2);
    }

    /**
     * Shows one section's tabs and pager and hides the other's; the hidden pager drops its pages so
     * their menus leave the toolbar.
     */
    private void showSection(int tab) {
        // Stored first, so the next onCreate reopens the section shown last.
        currentTab = tab;
        boolean tasks = tab == 2;
        ViewPager hidden = (ViewPager) findViewById(tasks ? R.id.project_view_pager : R.id.task_view_pager);
        hidden.setAdapter(null);
        hidden.setVisibility(View.GONE);
        findViewById(tasks ? R.id.project_tab_layout : R.id.task_tab_layout).setVisibility(View.GONE);
        findViewById(tasks ? R.id.task_view_pager : R.id.project_view_pager).setVisibility(View.VISIBLE);
        findViewById(tasks ? R.id.task_tab_layout : R.id.project_tab_layout).setVisibility(View.VISIBLE);

        // A new fragment is made on every switch; the Tasks fragment fetches its list again when
        // its view is created.
        Fragment section = tasks ? TaskFragment.newInstance() : ProjectFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.home_content, section).commit();
    }

    /**
     * Offers premium, which the Excel export needs; buying asks the store's billing service.
     */
    public void launchPremiumDialog() {
        new MaterialDialog.Builder(this)
                .title("Premium")
                .content("Export to Excel is a premium feature. Buy premium?")
                .positiveText("Buy")
                .negativeText("Cancel")
                .positiveColorRes(R.color.accent)
                .negativeColorRes(R.color.accent)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The result of purchase replaces the stored flag, so a failed attempt
                        // leaves isPremium false and shows the toast.
                        isPremium = StoreBilling.purchase(HomeActivity.this, PREMIUM_SKU);
                        if (!isPremium) {
                            Toast.makeText(HomeActivity.this, "The purchase did not go through", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * One empty method serves all ten listener interfaces, because they share this signature.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
