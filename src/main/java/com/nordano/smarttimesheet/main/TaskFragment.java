/*
 * Loads the signed-in user's tasks and shows them in four tabs of the host activity. onCreate
 * reads the "User" preferences: the API key becomes a header, the currency goes into a static, and
 * the user id becomes the request parameter. onCreateView finds the host's task tab layout and
 * pager and starts RunGetTaskService. On success that method refills task_array_list and installs
 * a new SectionPagerAdapter, which gives that list to every tab under "data". The host must
 * contain task_tab_layout and task_view_pager, and it must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.nordano.smarttimesheet.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.string_helper;
import com.nordano.smarttimesheet.model.Task;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Tasks section of HomeActivity: loads the user's tasks and shows them in the ALL, MONTH, WEEK
 * and DAY tabs, whose tab layout and pager are in the host activity's layout.
 */
public class TaskFragment extends Fragment {
    /**
     * Built once in onCreate with the user id and reused for each fetch.
     */
    private RequestParams api_parameter;
    private MaterialDialog progressDialog;
    private AsyncHttpClient client;
    /**
     * Cleared and refilled on each successful response, then handed to every tab.
     */
    private ArrayList<Task> task_array_list;
    private TabLayout task_tab_layout;
    private ViewPager task_view_pager;
    /**
     * The currency symbol read in the latest onCreate, for the tabs' totals.
     */
    private static String CURRENCY;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Takes no arguments; everything it needs is read from the preferences in onCreate.
     */
    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    public TaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences user = getActivity().getSharedPreferences("User", 0);
        if (user == null || user.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().finish();
            startActivity(intent);
        }

        client = new AsyncHttpClient();
        // The key LoginActivity stored, or null if none is stored.
        client.addHeader("X-API-KEY", user.getString("api_key", null));
        // Pass app version number
        client.addHeader("app-version", String.valueOf(10));

        // "$" applies only when no currency key exists. LoginActivity stores "" when the server
        // sends none, so the symbol is then "", not "$".
        CURRENCY = user.getString("currency", "$");

        api_parameter = new RequestParams();
        // 0 when no id is stored.
        api_parameter.put("user_id", user.getInt("id", 0));

        task_array_list = new ArrayList<>();

        progressDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task, container, false);
        // Looked up in the activity rather than in v, because the tabs and pager belong to the
        // host's layout.
        task_tab_layout = (TabLayout) getActivity().findViewById(R.id.task_tab_layout);
        task_view_pager = (ViewPager) getActivity().findViewById(R.id.task_view_pager);

        // Each creation of the view fetches again, so returning to Tasks reloads the list.
        RunGetTaskService();

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Tasks");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * GETs the user's tasks, maps each JSON object into a Task, then installs the tabs. The
     * progress dialog is shown first and dismissed on every path.
     */
    public void RunGetTaskService() {
        progressDialog.show();
        // Captured once, so the toasts still have a context if the fragment is later detached; the
        // catch branch also checks isAdded before calling getActivity.
        final Activity homeActivity = getActivity();
        if (NetworkAvailability.chkStatus(homeActivity)) {
            client.get("https://api.worklog.example/index.php/api/task/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A response without data.tasks throws here; the catch shows the generic
                        // error and leaves the old list and tabs alone.
                        JSONArray task_response_array = response.getJSONObject("data").getJSONArray("tasks");

                        // Clearing first makes a second fetch replace the list instead of
                        // appending to it.
                        task_array_list.clear();
                        for (int i = 0; i < task_response_array.length(); i++) {
                            JSONObject task_obj = task_response_array.getJSONObject(i);

                            Task new_task = new Task();
                            // optInt gives 0 for a missing or non-numeric value, so ids never fail
                            // the parse.
                            new_task.Id = task_obj.optInt("id");
                            new_task.User_id = task_obj.optInt("user_id");
                            new_task.Project_id = task_obj.optInt("project_id");
                            new_task.Client_Name = string_helper.optString(task_obj, "client_name");
                            new_task.Task_Name = string_helper.optString(task_obj, "task_name");
                            new_task.Project_Name = string_helper.optString(task_obj, "project_name");
                            // optDouble without a fallback gives NaN for a missing rate, and
                            // billing worked out from it is then NaN too.
                            new_task.Task_Hour_Rate = task_obj.optDouble("task_hour_rate");
                            new_task.Created = task_obj.optInt("date_created", 0);
                            // Start and end are unix seconds, 0 when absent; number_helper divides
                            // their difference by 60 to get minutes.
                            new_task.Task_Start = task_obj.optInt("task_start", 0);
                            new_task.Task_End = task_obj.optInt("task_end", 0);
                            new_task.Total_Minutes = task_obj.optInt("task_total_minutes", 0);
                            new_task.Total_Money = task_obj.optDouble("task_total_money", 0);
                            new_task.Note = string_helper.optString(task_obj, "note");

                            task_array_list.add(new_task);
                        }
                        // A new adapter on each success rebuilds all four tabs from the refreshed
                        // list.
                        task_view_pager.setAdapter(new SectionPagerAdapter(getActivity().getSupportFragmentManager()));
                        // The tab titles come from the adapter's getPageTitle.
                        task_tab_layout.setupWithViewPager(task_view_pager);
                    } catch (Exception ex) {
                        if (isAdded()) {
                            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                            application.trackException(ex);

                            Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // A null body shows "Connection Error"; a body without "message" throws in
                        // get and falls back to the generic text.
                        Toast.makeText(homeActivity, (errorResponse == null ? "Connection Error" : errorResponse.get("message").toString()), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // This overload handles error bodies that are not JSON objects.
                    Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Offline: no request is sent, and the dialog shown above is closed at once.
            Toast.makeText(homeActivity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the currency symbol read in the latest onCreate, or null if none has run.
     */
    public static String getCurrency() {
        // Static, so one value is shared by all instances; any onCreate overwrites it.
        return CURRENCY;
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is closed before the fragment is destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        super.onDestroy();
    }

    /**
     * Four tabs: position 0 is ALL, 1 MONTH, 2 WEEK and 3 DAY, each given the tasks under "data".
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length sets the tab count, and its order must match the branches in getItem.
         */
        private final String[] titles = {"ALL", "MONTH", "WEEK", "DAY"};

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tab_fragment;
            // Position 0, and any position not listed, gives ALL.
            if (position == 1) {
                tab_fragment = new TaskTabMonthFragment();
            } else if (position == 2) {
                tab_fragment = new TaskTabWeekFragment();
            } else if (position == 3) {
                tab_fragment = new TaskTabDayFragment();
            } else {
                tab_fragment = new TaskTabAllFragment();
            }
            Bundle bundle = new Bundle();
            // Every tab gets the same task_array_list under "data".
            bundle.putSerializable("data", task_array_list);
            tab_fragment.setArguments(bundle);
            return tab_fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
