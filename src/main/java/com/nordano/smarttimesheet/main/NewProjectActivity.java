/*
 * Lets the user create a project, or edit one passed in, and sends the result to a remote API.
 * onCreate checks the stored login flag and reads the API key and user id from preferences. It
 * fills the form when an existing project arrives in the "data" extra, then loads the user's
 * clients into the spinner. Saving validates the form, fills the shared api_parameter field and
 * posts it, while deleting asks for confirmation first and then sends a delete request. The client
 * list and the spinner labels are filled in the same order, so a spinner position indexes
 * client_array_list directly, and each request shows progressDialog that its callbacks or offline
 * branch then dismiss.
 */
package com.nordano.smarttimesheet.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.model.Client;
import com.nordano.smarttimesheet.model.Project;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rey.material.widget.Spinner;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewProjectActivity extends AppCompatActivity {
    Spinner project_client_spinner;
    EditText project_name;
    EditText project_hour_rate;
    private Toolbar toolbar;
    private MaterialDialog progressDialog;
    /**
     * Project received through the "data" intent extra. When it is null or its Id is not positive,
     * the screen creates a project. A positive Id switches on the title, the prefilled fields, the
     * delete menu item and the client preselection.
     */
    private Project currentProject;

    private AsyncHttpClient client;
    private String api_key;
    private Integer user_id;
    /**
     * Clients from the last fetch, in response order. Position i matches spinner label i, which is
     * how the save handler turns the selected position into a client id.
     */
    private ArrayList<Client> client_array_list;

    private ArrayList<String> client_spinner_array;
    /**
     * Request parameters shared by all three service calls. Each caller builds a fresh instance
     * just before calling a Run...Service method, and that method sends whatever this field holds
     * at that moment.
     */
    private RequestParams api_parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_left_in, R.anim.transition_left_out);
        setContentView(R.layout.activity_new_project);

        // Without a nonzero "logged_in" value, the activity finishes, opens LoginActivity and
        // returns before any field is set, so no later code runs on a half-built screen.
        // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing LoginActivity in the
        // task.
        SharedPreferences settings = getSharedPreferences("User", Context.MODE_PRIVATE);
        if (settings == null || settings.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            return;
        }

        // getSerializableExtra returns null when the extra is absent, and null is treated as
        // creating a new project.
        currentProject = (Project) getIntent().getSerializableExtra("data");
        client_array_list = new ArrayList<>();
        client_spinner_array = new ArrayList<>();
        // The key and the id come from the same "User" preferences checked above. user_id falls
        // back to 0 when none is stored.
        api_key = settings.getString("api_key", "t");
        user_id = settings.getInt("id", 0);

        // Sets HomeActivity's static currentTab to 3 each time this screen is created after the
        // login check passes.
        HomeActivity.currentTab = 3;

        // Headers added here go with every get, post and delete made through this client instance.
        client = new AsyncHttpClient();
        client.addHeader("X-API-KEY", api_key);
        client.addHeader("app-version", String.valueOf(10));

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        project_client_spinner = (Spinner) findViewById(R.id.client_spinner);
        project_name = (EditText) findViewById(R.id.project_name_edit);
        project_hour_rate = (EditText) findViewById(R.id.project_hour_rate_edit);

        // In edit mode the project id is stored as the name field's tag. The save and delete
        // handlers read it back from the tag rather than from currentProject.
        if (currentProject != null && currentProject.Id > 0) {
            toolbar.setTitle(currentProject.Project_Name);
            project_name.setTag(currentProject.Id);
            project_name.setText(currentProject.Project_Name);
            project_hour_rate.setText(currentProject.get_hourly_rate());
        } else
            toolbar.setTitle("New Project");

        // A single non-cancelable, indeterminate dialog is built once and reused by all three
        // requests, so the form is covered while a request is pending.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();

        // Menu icons are inflated just as they were with actionbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Runs last because its response handler uses progressDialog, the spinner and
        // currentProject, all of which must already be set.
        RunGetClientService();
    }

    /**
     * The delete item is made visible only in edit mode, when currentProject has a positive Id.
     * setVisible(true) is the only visibility change made here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_project, menu);

        if (currentProject != null && currentProject.Id > 0) {
            MenuItem item = menu.findItem(R.id.action_delete);

            if (item != null) {
                item.setVisible(true);
            }
        }

        return true;
    }

    /**
     * Save returns true only when the form validates and a request has been sent. Every other
     * item, including delete, also goes through super, which handles items such as the up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean return_value = false;
        int id = item.getItemId();

        if (id == R.id.action_save) {
            if (isFormValid()) {
                api_parameter = new RequestParams();
                // The tag is set only in edit mode. In create mode it is null, so no "id"
                // parameter is sent.
                Object project_id = project_name.getTag();

                if (project_id != null && !project_id.equals("0")) {
                    api_parameter.put("id", project_id.toString());
                }

                // The spinner position indexes client_array_list. isFormValid has already turned
                // away position -1.
                api_parameter.put("client_id", client_array_list.get(project_client_spinner.getSelectedItemPosition()).Id);
                api_parameter.put("user_id", user_id);
                api_parameter.put("project_name", project_name.getText().toString().trim());
                api_parameter.put("project_hour_rate", project_hour_rate.getText().toString().trim());

                RunCreateProjectService();

                return_value = true;
            }
        } else {
            if (id == R.id.action_delete) {

                // The delete request is sent only from the positive button; the negative callback
                // just closes the dialog.
                new MaterialDialog.Builder(this)
                        .title("Delete Project")
                        .content("Delete this project and all it's tasks?")
                        .positiveText("OK")
                        .negativeText("Cancel")
                        .cancelable(false)
                        .negativeColorRes(R.color.accent)
                        .positiveColorRes(R.color.accent)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Delete is reachable only in edit mode, where onCreate has
                                // already tagged the name field with the project id.
                                Object project_id = project_name.getTag();

                                if (!project_id.equals("0")) {
                                    api_parameter = new RequestParams();
                                    api_parameter.put("id", project_id.toString());
                                    api_parameter.put("user_id", user_id);
                                    RunDeleteProjectService();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                        })
                        .show();
            }

            return_value = super.onOptionsItemSelected(item);
        }

        return return_value;
    }

    /**
     * Fetches the user's clients and reads the "clients" array inside the "data" object. Each
     * entry becomes a Client, and its name becomes a spinner label. In edit mode the index of the
     * client whose Id equals currentProject.Client_Id is selected, and index 0 is selected when
     * none matches. For example, clients with ids 4, 7 and 9 and a Client_Id of 7 select position
     * 1.
     */
    public void RunGetClientService() {
        api_parameter = new RequestParams();
        api_parameter.put("user_id", user_id);

        progressDialog.show();

        if (NetworkAvailability.chkStatus(this)) {
            client.get("https://api.project-tracker.example/index.php/api/client/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // A missing key or a wrong type here throws into the catch, which reports
                        // the exception and shows a generic error toast. The dialog is still
                        // dismissed afterwards.
                        JSONArray data_array = (JSONArray) ((JSONObject) response.get("data")).get("clients");
                        Client client = null;
                        Integer currentSelectedClient = 0;

                        client_array_list.clear();

                        // With an empty array, no adapter is given to the spinner.
                        if (data_array.length() > 0) {
                            for (int i = 0; i < data_array.length(); i++) {
                                JSONObject obj = data_array.getJSONObject(i);
                                client = new Client();
                                client.Id = obj.optInt("id");
                                client.User_id = obj.optInt("user_id");
                                client.Client_Name = obj.optString("client_name");
                                client.Client_Email = obj.optString("client_email");
                                // optDouble without a fallback gives NaN when the field is absent,
                                // while optInt without one gives 0.
                                client.Client_Hour_Rate = obj.optDouble("client_hour_rate");
                                client.Created = obj.optInt("created", 0);
                                client.Minutes_Total = obj.optInt("minutes_total", 0);
                                client.Money_Total = obj.optDouble("money_total", 0);

                                client_array_list.add(client);
                                client_spinner_array.add(client.Client_Name);

                                if (currentProject != null && currentProject.Id > 0 && currentProject.Client_Id == client.Id) {
                                    currentSelectedClient = i;
                                }
                            }

                            ArrayAdapter<String> client_adapter = new ArrayAdapter<String>(NewProjectActivity.this, R.layout.custom_simple_spinner_item, client_spinner_array);
                            project_client_spinner.setAdapter(client_adapter);
                        }

                        if (currentProject != null && currentProject.Id > 0) {
                            project_client_spinner.setSelection(currentSelectedClient);
                        }

                    } catch (Exception e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // A response whose top level is a JSON array carries no clients, so the handler
                // only closes the dialog.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // An error with a JSON body shows the server's "message" field, and a null body
                // shows "Connection Error". If the body lacks "message", get throws and the
                // generic error string is shown instead.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        Toast.makeText(NewProjectActivity.this, errorResponse == null ? "Connection Error" : errorResponse.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // An error body that is not JSON always gets the generic error toast.
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            // When offline, no request is made. The dialog shown just above is closed at once, and
            // a toast explains why.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts api_parameter as the save handler prepared it. The same endpoint is called for new and
     * edited projects, and edits differ only in carrying an "id" parameter.
     */
    public void RunCreateProjectService() {
        progressDialog.show();

        if (NetworkAvailability.chkStatus(this)) {
            client.post("https://api.project-tracker.example/index.php/api/project/create", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // On success this opens HomeActivity and finishes the form, so it leaves the
                    // back stack.
                    Intent intent = new Intent(NewProjectActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Error handling matches the client fetch: the server's "message" if present,
                // "Connection Error" for no body, otherwise the generic string.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        Toast.makeText(NewProjectActivity.this, errorResponse == null ? "Connection Error" : errorResponse.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends api_parameter, holding the project id and user id, as a DELETE request. A JSON object
     * reply counts as success and returns to HomeActivity.
     */
    public void RunDeleteProjectService() {
        progressDialog.show();

        if (NetworkAvailability.chkStatus(this)) {
            client.delete("https://api.project-tracker.example/index.php/api/project/delete", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Finishing here keeps the back button from reopening a form for a project
                    // that was just deleted.
                    Intent intent = new Intent(NewProjectActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }

                // The same message-or-fallback rule as the other two requests applies to delete
                // errors.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        Toast.makeText(NewProjectActivity.this, errorResponse == null ? "Connection Error" : errorResponse.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(e);
                        Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    Toast.makeText(NewProjectActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the name first, and only a non-empty trimmed name goes on to the client check, so at
     * most one problem is reported per tap. A name of three spaces trims to length 0 and sets the
     * field error. The hourly rate is not checked.
     */
    public boolean isFormValid() {
        boolean isValid = false;

        if (project_name.getText().toString().trim().length() == 0) {
            project_name.setError("Project name required");
        } else {
            // Clears an error left on the field by an earlier failed attempt.
            project_name.setError(null);

            // Position -1 means no client is selected. The toast asks the user to create one, and
            // the save is blocked.
            if (project_client_spinner.getSelectedItemPosition() == -1) {
                Toast.makeText(this, "Please create a client first", Toast.LENGTH_LONG).show();
            } else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Reports a screen view each time the activity returns to the foreground, not just on first
     * creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        application.trackScreenView("New Project");
    }

    /**
     * A dialog still showing is cancelled before super.onDestroy so that it does not outlive the
     * activity's window.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        super.onDestroy();
    }
}
