/*
 * Loads all of the user's projects and tasks in one request and shows them in a four-tab pager.
 * onCreate checks the login flag, sets up the client headers and the request parameters (including
 * include_project_list), and creates the two lists and the progress dialog. onCreateView looks up
 * the TabLayout and ViewPager in the hosting activity and starts the fetch. On success both lists
 * are refilled, and a new SectionPagerAdapter hands them to the tab fragments as Serializable
 * arguments. onAttach enforces that the host implements OnFragmentInteractionListener, and the
 * currency symbol is exposed statically through getCurrency.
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
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.string_helper;
import com.nordano.smarttimesheet.model.Project;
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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProjectFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.nordano.smarttimesheet.main.ProjectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProjectFragment extends Fragment {
    private RequestParams api_parameter;
    private MaterialDialog progressDialog;
    private AsyncHttpClient client;
    /**
     * Filled from the response's "tasks" array and passed to the month, week and day tabs.
     */
    private ArrayList<Task> task_array_list;
    private TabLayout project_tab_layout;
    private ViewPager project_view_pager;
    /**
     * Filled from the response's "projects" array and passed to every tab.
     */
    private ArrayList<Project> project_array_list;
    private ListView project_list;
    /**
     * Static, so it is shared by all instances. It holds the last value set in onCreate and stays
     * null until the first onCreate runs.
     */
    private static String CURRENCY;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    public static ProjectFragment newInstance() {
        // Takes no arguments; all setup happens in the lifecycle methods.
        ProjectFragment fragment = new ProjectFragment();
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay.
     */
    public ProjectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences user = getActivity().getSharedPreferences("User", 0);
        // A missing logged_in value counts as logged out; the host activity is finished and the
        // login screen is started.
        if (user == null || user.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().finish();
            startActivity(intent);
        }

        client = new AsyncHttpClient();
        client.addHeader("X-API-KEY", user.getString("api_key", null));
        // Pass app version number
        client.addHeader("app-version", String.valueOf(10));

        CURRENCY = user.getString("currency", "$");

        api_parameter = new RequestParams();
        api_parameter.put("user_id", user.getInt("id", 0));
        // Asks the server to include the project list, which the success handler reads as
        // data.projects.
        api_parameter.put("include_project_list", 1);

        task_array_list = new ArrayList<>();
        project_array_list = new ArrayList<>();

        // Indeterminate dialog that the user cannot dismiss, shown for the duration of each fetch.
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
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_project, container, false);
        // Both views are looked up in the activity, not in the inflated view, so the host layout
        // must contain these ids.
        project_tab_layout = (TabLayout) getActivity().findViewById(R.id.project_tab_layout);
        project_view_pager = (ViewPager) getActivity().findViewById(R.id.project_view_pager);

        // A fetch runs every time the view is created, for example each time the fragment's view
        // is rebuilt.
        RunGetTaskService();

        return v;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the uri only while a listener is attached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time, with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();  // Always call the superclass method first
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Projects");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Projects and tasks arrive in one response, and both lists are rebuilt before the pager
     * adapter is replaced.
     */
    public void RunGetTaskService(){
        progressDialog.show();
        // Captured once so the callbacks can show toasts without calling getActivity, which
        // returns null after detach.
        final Activity homeActivity = getActivity();
        if (NetworkAvailability.chkStatus(homeActivity)) {
            client.get("https://api.worklog.example/index.php/api/task/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {

                        JSONObject response_object = (JSONObject) response.get("data");

                        JSONArray project_response_array = (JSONArray) response_object.get("projects");

                        // Clearing before the loop makes each fetch replace the projects rather
                        // than append duplicates.
                        project_array_list.clear();

                        for (int i = 0; i < project_response_array.length(); i++) {
                            JSONObject project_obj = project_response_array.getJSONObject(i);

                            Project new_project = new Project();

                            new_project.Id = project_obj.optInt("id");
                            new_project.User_id = project_obj.optInt("user_id");

                            // Text fields go through string_helper.optString, while numeric fields
                            // use JSONObject's opt getters, which default to 0 when missing.
                            new_project.Project_Name = string_helper.optString(project_obj, "project_name");
                            new_project.Client_Name = string_helper.optString(project_obj, "client_name");
                            new_project.Client_Id = project_obj.optInt("client_id");
                            new_project.Created = project_obj.optInt("created", 0);
                            new_project.Minutes_Total = project_obj.optInt("minutes_total", 0);
                            new_project.Money_Total = project_obj.optDouble("money_total", 0);
                            new_project.Project_Hour_Rate = project_obj.optDouble("project_hour_rate", 0);

                            project_array_list.add(new_project);
                        }

                        // Tasks are parsed after projects; if the "tasks" key is missing, the
                        // project list has already been refilled when the exception is thrown.
                        task_array_list.clear();

                        JSONArray task_response_array = (JSONArray) response_object.get("tasks");

                        for (int i = 0; i < task_response_array.length(); i++) {
                            JSONObject task_obj = task_response_array.getJSONObject(i);

                            Task new_task = new Task();
                            new_task.Id = task_obj.optInt("id");
                            new_task.User_id = task_obj.optInt("user_id");

                            new_task.Project_id = task_obj.optInt("project_id");
                            new_task.Client_Name = string_helper.optString(task_obj, "client_name");
                            new_task.Task_Name = string_helper.optString(task_obj, "task_name");
                            new_task.Project_Name = string_helper.optString(task_obj, "project_name");
                            // task_hour_rate has no default given, so a missing value becomes NaN.
                            new_task.Task_Hour_Rate = task_obj.optDouble("task_hour_rate");
                            new_task.Created = task_obj.optInt("date_created", 0);
                            new_task.Task_Start = task_obj.optInt("task_start", 0);
                            new_task.Task_End = task_obj.optInt("task_end", 0);
                            new_task.Total_Minutes = task_obj.optInt("task_total_minutes", 0);
                            new_task.Total_Money = task_obj.optDouble("task_total_money", 0);

                            task_array_list.add(new_task);
                        }
                        // A new adapter is created on every success so the tabs receive the
                        // refreshed lists. It uses the activity's fragment manager, because the
                        // pager lives in the activity layout.
                        project_view_pager.setAdapter(new SectionPagerAdapter(getActivity().getSupportFragmentManager()));
                        project_tab_layout.setupWithViewPager(project_view_pager);
                    } catch (Exception ex) {
                        // The error is only reported while the fragment is attached, since
                        // getActivity would otherwise return null.
                        if (isAdded()) {
                            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                            application.trackException(ex);

                            Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                // A top-level JSON array is not parsed; it only closes the dialog.
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // Shows the server's "message" field, or "Connection Error" when there is
                        // no JSON body. A body without "message" throws into the catch.
                        Toast.makeText(homeActivity, (errorResponse == null ? "Connection Error" : errorResponse.get("message").toString()), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        if(isAdded()) {
                            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                            application.trackException(ex);


                            Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // Handles a non-JSON error body by showing only the generic message.
                    Toast.makeText(homeActivity, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } else {
            // When offline, the dialog just shown is closed again and no request is made.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(homeActivity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null until an instance has run onCreate.
     */
    public static String getCurrency() {
        return CURRENCY;
    }

    @Override
    public void onDestroy() {
        // Closes a dialog still showing from an unfinished fetch before the fragment is destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        super.onDestroy();
    }

    /**
     * Maps positions 0 to 3 to the All, Month, Week and Day tabs. getItem builds a fresh fragment
     * with its arguments each time the pager asks for one.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment tab_fragment;
            Bundle bundle = new Bundle();
            // The month, week and day tabs receive tasks as "data" and projects as "projects". The
            // All tab instead receives projects under "data".
            if (position == 1) {
                tab_fragment = new ProjectTabMonthFragment();
                bundle.putSerializable("data", task_array_list);
                bundle.putSerializable("projects", project_array_list);
                tab_fragment.setArguments(bundle);
            } else if (position == 2) {
                tab_fragment = new ProjectTabWeekFragment();
                bundle.putSerializable("data", task_array_list);
                bundle.putSerializable("projects", project_array_list);
                tab_fragment.setArguments(bundle);
            } else if (position == 3) {
                tab_fragment = new ProjectTabDayFragment();
                bundle.putSerializable("data", task_array_list);
                bundle.putSerializable("projects", project_array_list);
                tab_fragment.setArguments(bundle);
            } else {
                tab_fragment = new ProjectTabAllFragment();
                bundle.putSerializable("data", project_array_list);
                tab_fragment.setArguments(bundle);
            }
            return tab_fragment;
        }

        @Override
        public int getCount() {
            // Must match the four positions handled in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // "ALL" is the default, so it covers position 0 and any other position not matched
            // below.
            String tab_title = "ALL";
            if (position == 1) {
                tab_title = "MONTH";
            } else if (position == 2) {
                tab_title = "WEEK";
            } else if (position == 3) {
                tab_title = "DAY";
            }
            return tab_title;
        }
    }
}
