/*
 * Shows one project's tasks for a date range passed in by intent extras, but only after checking
 * the stored login flag. onCreate reads the user preferences and builds an HTTP client carrying
 * the API key header. It then builds the query parameters, fills in the project header and date
 * label, and binds the task list to a TaskAdapter backed by task_array_list before calling
 * RunGetTaskService. That method fetches the tasks, refills the shared list in place, notifies the
 * adapter and writes the summed billing and minutes into the footer texts. Tapping a task opens
 * NewTaskActivity, and the edit menu item opens NewProjectActivity with the current project.
 */
package com.nordano.smarttimesheet.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.adapter.TaskAdapter;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Project;
import com.nordano.smarttimesheet.model.Task;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDetailsActivity extends AppCompatActivity {
    private Project currentProject;
    /**
     * Both bounds come from intent extras and are 0 when the extra is absent; they are multiplied
     * by 1000 before being turned into dates, so they hold seconds.
     */
    private Long startDate;
    private Long endDate;
    private MaterialDialog progressDialog;
    /**
     * Built once in onCreate and reused unchanged by every RunGetTaskService call.
     */
    private RequestParams api_parameter;
    private AsyncHttpClient client;
    private TaskAdapter task_adapter;
    private ListView task_list;
    private String dateType;
    /**
     * Owned by the activity and handed to the adapter, so it must be refilled in place rather than
     * replaced for notifyDataSetChanged to show new rows.
     */
    private ArrayList<Task> task_array_list;
    TextView total_billing_text;
    TextView total_time_text;
    private String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_left_in,
                R.anim.transition_left_out);
        setContentView(R.layout.activity_project_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Project Details");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing logged_in value counts as logged out; the early return stops the rest of
        // setup, which needs the user's id and key.
        SharedPreferences user = getSharedPreferences("User", 0);
        if (user == null || user.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
            return;
        }

        HomeActivity.currentTab = 3;
        currency = user.getString("currency", "$");
        client = new AsyncHttpClient();
        // If no key is stored, null is passed as the header value.
        client.addHeader("X-API-KEY", user.getString("api_key", null));
        // Pass app version number
        client.addHeader("app-version", String.valueOf(10));
        // Indeterminate dialog that the user cannot dismiss, built once and reused for each fetch.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();
        currentProject = (Project) getIntent().getSerializableExtra("data");
        startDate = getIntent().getLongExtra("startDate", 0L);
        endDate = getIntent().getLongExtra("endDate", 0L);
        dateType = getIntent().getStringExtra("dateType");
        api_parameter = new RequestParams();
        api_parameter.put("user_id", user.getInt("id", 0));
        //exact start date
        if (startDate > 0)
            api_parameter.put("start_date", startDate);
        if (endDate > 0)
            api_parameter.put("end_date", endDate);
        // The project is required; without it the screen closes and returns to HomeActivity
        // instead of querying tasks.
        if (currentProject != null) {
            api_parameter.put("project_id", currentProject.Id);
            TextView project_name_text = (TextView) findViewById(R.id.project_name_text);
            TextView client_name_text = (TextView) findViewById(R.id.client_name_text);
            TextView hour_rate_text = (TextView) findViewById(R.id.project_rate_text);
            project_name_text.setText(currentProject.Project_Name);
            client_name_text.setText(currentProject.Client_Name);
            // The label is the currency symbol, then the rate, then " / hour"; with currency "$"
            // it starts with "$".
            hour_rate_text.setText(currency + currentProject.get_hourly_rate() + " / hour");
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            finish();
            startActivity(intent);
            return;
        }
        TextView date_month_text = (TextView) findViewById(R.id.date_month_text);
        SimpleDateFormat fmtOut;
        // dateType must be non-null, because a switch on a null String throws
        // NullPointerException. Only "month" gets the "MMMM yyyy" pattern; every other value uses
        // "MMM dd, yyyy".
        switch (dateType) {
            case "month":
                fmtOut = new SimpleDateFormat("MMMM yyyy");
                break;
            case "week":
                fmtOut = new SimpleDateFormat("MMM dd, yyyy");
                break;
            case "day":
                fmtOut = new SimpleDateFormat("MMM dd, yyyy");
                break;
            default:
                fmtOut = new SimpleDateFormat("MMM dd, yyyy");
                break;
        }
        // "all" hides the date row, "week" shows "start-end", and any other type shows only the
        // start. Seconds become milliseconds here, so startDate 1000 is formatted as 1,000,000 ms.
        if (dateType.equals("all")) {
            ((RelativeLayout) findViewById(R.id.date_layout)).setVisibility(View.GONE);
        } else if (dateType.equals("week"))
            date_month_text.setText(fmtOut.format(number_helper.longToDate(startDate * 1000)) + "-" + fmtOut.format(number_helper.longToDate(endDate * 1000)));
        else
            date_month_text.setText(fmtOut.format(number_helper.longToDate(startDate * 1000)));
        total_billing_text = (TextView) findViewById(R.id.task_total_billing_text);
        total_time_text = (TextView) findViewById(R.id.task_total_time_text);
        task_array_list = new ArrayList<>();
        task_adapter = new TaskAdapter(this, task_array_list, dateType);
        task_list = (ListView) findViewById(R.id.task_list);
        task_list.setAdapter(task_adapter);
        // Opens the edit screen with the tapped task as the "data" extra; the row position indexes
        // the adapter's current list.
        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                //pass the task bundle to edit task activity
                Task task = task_adapter.getItem(position);
                Intent intent = new Intent(ProjectDetailsActivity.this, NewTaskActivity.class);
                intent.putExtra("data", task);
                startActivity(intent);
            }
        });

        // Runs last so the adapter, list and total views exist before any response arrives.
        RunGetTaskService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_project_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled here; any other id falls through to the default handling,
        // such as the up button.
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            Intent new_project_intent = new Intent(this, NewProjectActivity.class);
            new_project_intent.putExtra("data", currentProject);
            startActivity(new_project_intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the dialog, then either sends the request or, when offline, closes it again and shows
     * a toast. Every response handler below dismisses the dialog when done.
     */
    public void RunGetTaskService() {
        progressDialog.show();
        if (NetworkAvailability.chkStatus(this)) {
            client.get("https://api.worklog.example/index.php/api/task/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Running totals for the footer, summed in the same loop that builds the
                    // tasks.
                    double total_billing = 0;
                    int total_time = 0;
                    try {

                        // The response must contain data.tasks. A missing key or wrong type
                        // throws, and the catch below handles it.
                        JSONObject response_object = (JSONObject) response.get("data");

                        JSONArray task_response_array = (JSONArray) response_object.get("tasks");

                        // Clearing first makes a repeated fetch replace the rows instead of
                        // appending duplicates.
                        task_array_list.clear();

                        for (int i = 0; i < task_response_array.length(); i++) {
                            JSONObject task_obj = task_response_array.getJSONObject(i);

                            Task new_task = new Task();
                            // The opt getters fall back to defaults for missing fields: ints to 0,
                            // strings to "". task_hour_rate has no default given, so it becomes
                            // NaN.
                            new_task.Id = task_obj.optInt("id");
                            new_task.User_id = task_obj.optInt("user_id");

                            new_task.Project_id = task_obj.optInt("project_id");
                            new_task.Client_Name = task_obj.optString("client_name");
                            new_task.Task_Name = task_obj.optString("task_name");
                            new_task.Task_Hour_Rate = task_obj.optDouble("task_hour_rate");
                            new_task.Project_Name = task_obj.optString("project_name");
                            new_task.Created = task_obj.optInt("date_created", 0);
                            new_task.Task_Start = task_obj.optInt("task_start", 0);
                            new_task.Task_End = task_obj.optInt("task_end", 0);
                            new_task.Total_Minutes = task_obj.optInt("task_total_minutes", 0);
                            new_task.Total_Money = task_obj.optDouble("task_total_money", 0);
                            new_task.Note = task_obj.optString("note");
                            task_array_list.add(new_task);
                            // Totals are computed through number_helper from each task rather than
                            // read straight from Total_Money and Total_Minutes.
                            total_billing += number_helper.getTotalTaskBilling(new_task);
                            total_time += number_helper.getTotalTaskMinute(new_task);
                        }

                        task_adapter.notifyDataSetChanged();
                        // Uses two decimal places in the default locale; for example, 12.5 is
                        // shown as "12.50".
                        total_billing_text.setText(currency + String.format("%.2f", total_billing));
                        total_time_text.setText(number_helper.format_minutes_display(total_time));
                    } catch (Exception ex) {
                        // Any parse or display error is reported to analytics and shown as a
                        // generic retry message.
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);

                        Toast.makeText(ProjectDetailsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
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
                        Toast.makeText(ProjectDetailsActivity.this, (errorResponse == null ? "Connection Error" : errorResponse.get("message").toString()), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);

                        Toast.makeText(ProjectDetailsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    // Handles a non-JSON error body by showing only the generic message.
                    Toast.makeText(ProjectDetailsActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Records a screen view on every resume, not only on first creation.
        application.trackScreenView("Project Details");
    }
    @Override
    public void onDestroy() {
        // Closes a dialog still showing from an unfinished fetch before the activity is torn down.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        super.onDestroy();
    }
}
