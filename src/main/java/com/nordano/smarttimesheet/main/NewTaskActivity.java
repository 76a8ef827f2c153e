/*
 * Runs a form screen for creating a new time-tracked task or editing an existing one, then sending
 * it to a web API. A Task passed in the intent extra "data" decides the mode: a positive Id means
 * edit, otherwise its start and end times only prefill the form. Date and time pickers write
 * formatted text into the fields, and saving parses that text back into Unix seconds. At startup
 * the project list is loaded into a spinner, and a new project can be added by first fetching
 * clients and then filling in a dialog. Every request sends the shared api_parameter field, so
 * callers must build it right before calling the Run*Service method. The shared progressDialog is
 * shown for each request and dismissed on each outcome.
 */
package com.nordano.smarttimesheet.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Client;
import com.nordano.smarttimesheet.model.Project;
import com.nordano.smarttimesheet.model.Task;
import com.nordano.smarttimesheet.servercommunication.NetworkAvailability;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rey.material.widget.Spinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both picker listeners itself, so the single datePicker and timePicker report back
 * here, and pickerType decides whether the start or the end field receives the value.
 */
public class NewTaskActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * One picker of each kind is reused for both start and end. Both are created once in onCreate
     * with the current date and time as their defaults.
     */
    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;
    /**
     * Date fields hold text shaped like the pattern "dd. MMM yyyy" and time fields hold "HH:mm".
     * Saving parses a date field and a time field joined by a space, so any text written into
     * these fields must stay parseable that way.
     */
    private EditText start_date_edit, end_date_edit, end_time_edit, start_time_edit;
    /**
     * task_name_edit also carries the edited task's Id in its view tag, which save and delete read
     * back.
     */
    private EditText task_name_edit, task_hour_rate_edit, task_note_edit;
    /**
     * The HTTP client is shared by all requests. Its API-key and app-version headers are added
     * once in onCreate and sent with every call.
     */
    private AsyncHttpClient client;
    private Toolbar toolbar;
    /**
     * May be null when no extra was passed. Id > 0 means edit mode. Otherwise only Task_Start and
     * Task_End, when positive, are used to prefill the form.
     */
    private Task currentTask;
    /**
     * project_client_spinner belongs to the new-project dialog and is bound only in that dialog's
     * onShow. project_spinner is part of the main layout.
     */
    Spinner project_client_spinner, project_spinner;
    /**
     * Both stay null until the new-project dialog has been shown once. isFormValid reads them, so
     * it may only run from that dialog.
     */
    EditText project_name, project_hour_rate;
    /**
     * progressDialog is modal and cannot be cancelled by the user. projectDialog is rebuilt on
     * every client fetch.
     */
    private MaterialDialog progressDialog, projectDialog;
    /**
     * Each list is index-aligned with its spinner's string array, so a spinner position can be
     * used directly as an index into the list.
     */
    private ArrayList<Client> client_array_list;
    private ArrayList<Project> project_array_list;
    private ArrayList<String> project_spinner_array;
    private String[] client_spinner_array;
    /**
     * Holds "start" or "end". It is set by each field's click listener before its picker is shown,
     * and read by onDateSet and onTimeSet.
     */
    private String pickerType;
    private String api_key;
    private Integer user_id;
    /**
     * Request parameters shared by all calls. Each Run*Service sends whatever this field holds
     * when it is called, so it must be rebuilt right before each call.
     */
    private RequestParams api_parameter;
    /**
     * true for a new task, so choosing a project overwrites the rate with the project's rate.
     * false when editing, so the stored task rate survives unless the rate field is empty.
     */
    private boolean change_rate_on_project_selection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_left_in, R.anim.transition_left_out);
        setContentView(R.layout.activity_new_task);

        //get settings
        SharedPreferences settings = this.getSharedPreferences("User", 0);
        //check if user has already logged in
        if (settings == null || settings.getInt("logged_in", 0) == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
            // Returning here matters: nothing below has been initialised, and the rest of onCreate
            // assumes a logged-in user.
            return;
        }
        currentTask = (Task) getIntent().getSerializableExtra("data");
        client_array_list = new ArrayList<>();
        project_array_list = new ArrayList<>();
        // Falls back to an empty key and user id 0 when these settings are missing.
        api_key = settings.getString("api_key", "");
        user_id = settings.getInt("id", 0);
        client = new AsyncHttpClient();

        // Both headers are attached to every request made through this client, because they are
        // set on the client and not per call.
        client.addHeader("X-API-KEY", api_key);
        client.addHeader("app-version", String.valueOf(10));

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A single snapshot of now. It supplies the picker defaults and the default start and end
        // text for a new task.
        Calendar now = Calendar.getInstance();
        //Date Picker
        datePicker = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        datePicker.vibrate(false);
        //Time Picker
        timePicker = TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        timePicker.vibrate(false);

        ImageView add_project_action = (ImageView) findViewById(R.id.add_project_action);
        // Adding a project needs the client list first, so the click only starts the client fetch.
        // The new-project dialog is built in that fetch's success handler.
        add_project_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunGetClientService();
            }
        });
        //Edittexts
        task_note_edit = (EditText) findViewById(R.id.task_note_edit);
        task_hour_rate_edit = (EditText) findViewById(R.id.task_hour_rate_edit);
        task_name_edit = (EditText) findViewById(R.id.task_name_edit);
        start_date_edit = (EditText) findViewById(R.id.start_date_edit);
        start_time_edit = (EditText) findViewById(R.id.start_time_edit);
        end_date_edit = (EditText) findViewById(R.id.end_date_edit);
        end_time_edit = (EditText) findViewById(R.id.end_time_edit);
        // Uses the default locale for the month abbreviation. onDateSet and the default end date
        // instead use number_helper.getMonthName, and both forms must parse with the save pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Edit mode. The task Id is put in the name field's tag so save and delete can send it.
        if (currentTask != null && currentTask.Id > 0) {
            toolbar.setTitle(currentTask.Task_Name);
            task_name_edit.setTag(currentTask.Id);
            task_name_edit.setText(currentTask.Task_Name);
            if (currentTask.Task_Hour_Rate > 0) {
                // The rate is shown with two decimals, for example 12.5 becomes "12.50". A zero or
                // negative rate leaves the field empty, so the project's rate can fill it later.
                task_hour_rate_edit.setText(String.format("%.2f", currentTask.Task_Hour_Rate));
            }
            // Task_Start and Task_End are Unix seconds and Date needs milliseconds. For example,
            // 3600 becomes 3,600,000 ms, one hour after the epoch, shown in the device's time
            // zone.
            Date newStartDate = new Date(currentTask.Task_Start * 1000L);
            Date newEndDate = new Date(currentTask.Task_End * 1000L);
            start_date_edit.setText(dateFormat.format(newStartDate));
            start_time_edit.setText(timeFormat.format(newStartDate));
            end_date_edit.setText(dateFormat.format(newEndDate));
            end_time_edit.setText(timeFormat.format(newEndDate));
            task_note_edit.setText(currentTask.Note);
            // Keeps the stored task rate from being replaced when the project spinner selects the
            // task's project.
            change_rate_on_project_selection = false;
        } else {
            change_rate_on_project_selection = true;
            toolbar.setTitle("New Task");
            // Even a new task can arrive with a preset start or end, and each is used only when
            // positive.
            if (currentTask != null && currentTask.Task_Start > 0) {
                Date newStartDate = new Date(currentTask.Task_Start * 1000L);
                start_date_edit.setText(dateFormat.format(newStartDate));
                start_time_edit.setText(timeFormat.format(newStartDate));
            } else {
                start_date_edit.setText(dateFormat.format(now.getTime()));
                start_time_edit.setText(timeFormat.format(now.getTime()));
            }
            if (currentTask != null && currentTask.Task_End > 0) {
                Date newEndDate = new Date(currentTask.Task_End * 1000L);
                end_date_edit.setText(dateFormat.format(newEndDate));
                end_time_edit.setText(timeFormat.format(newEndDate));
            } else {
                // The end date defaults to today but the end time is left empty, so
                // isTaskFormValid makes the user pick an end time before saving. The text is built
                // like onDateSet's, with an unpadded day.
                end_date_edit.setText(now.get(Calendar.DAY_OF_MONTH) + ". " + number_helper.getMonthName(now.get(Calendar.MONTH)) + " " + now.get(Calendar.YEAR));
            }
        }
        start_date_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickerType must be set before show so onDateSet writes into the start field and
                // not the end field.
                pickerType = "start";
                datePicker.show(getFragmentManager(), "Datepickerdialog");
            }
        });
        start_time_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the current hours
                String time = start_time_edit.getText().toString();
                if (!(time == null || time.trim().equals(""))) {
                    String[] timeSplitted = time.split(":");
                    timePicker.setStartTime(Integer.parseInt(timeSplitted[0]), Integer.parseInt(timeSplitted[1]));
                }
                pickerType = "start";
                timePicker.show(getFragmentManager(), "Timepickerdialog");
            }
        });
        end_date_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerType = "end";
                // A separate fragment tag from the start picker, although the same dialog object
                // is shown.
                datePicker.show(getFragmentManager(), "Datepickerdialog2");
            }
        });
        end_time_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the current hours
                String time = end_time_edit.getText().toString();
                if (!(time == null || time.trim().equals(""))) {
                    String[] timeSplitted = time.split(":");
                    timePicker.setStartTime(Integer.parseInt(timeSplitted[0]), Integer.parseInt(timeSplitted[1]));
                }
                pickerType = "end";
                timePicker.show(getFragmentManager(), "Timepickerdialog2");
            }
        });
        //Projects
        project_spinner = (Spinner) this.findViewById(R.id.project_spinner);
        // Indeterminate and not cancelable, so the user cannot act on the form while a request is
        // running.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0).build();
        // The toolbar becomes the action bar only after its title was set above. The up button
        // resolves through getSupportParentActivityIntent.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Run get Project service now
        RunGetProjectService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_task, menu);
        // The delete action is made visible only when an existing task is being edited.
        if (currentTask != null && currentTask.Id > 0) {
            MenuItem item = menu.findItem(R.id.action_delete);
            if (item != null)
                item.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Sends nothing when validation fails. The field errors are already set and control
            // falls through to super.
            if (isTaskFormValid()) {
                api_parameter = new RequestParams();
                Object taskId = task_name_edit.getTag();
                // The "id" parameter comes from the tag that edit mode set to the task's Id. It is
                // skipped only when the tag equals the string "0".
                if (!taskId.equals("0"))
                    api_parameter.put("id", taskId.toString());
                String startDateString = start_date_edit.getText().toString().trim();
                String startTimeString = start_time_edit.getText().toString().trim();
                String endDateString = end_date_edit.getText().toString().trim();
                String endTimeString = end_time_edit.getText().toString().trim();
                // kk is the 1–24 hour field. The pattern joins the date text and the "HH:mm" text
                // with a space, for example the date text followed by " 09:30".
                SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy kk:mm");
                Date startDate, endDate;
                try {
                    startDate = sdf.parse(startDateString + " " + startTimeString);
                    endDate = sdf.parse(endDateString + " " + endTimeString);
                } catch (ParseException e) {
                    // Parse failure consumes the click with a toast, and no request is sent.
                    Toast.makeText(this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The spinner position indexes project_array_list because both were filled in the
                // same order. isTaskFormValid has already rejected position -1.
                api_parameter.put("project_id", Long.toString(project_array_list.get(project_spinner.getSelectedItemPosition()).Id));
                api_parameter.put("user_id", user_id.toString());
                api_parameter.put("task_name", task_name_edit.getText().toString().trim());
                api_parameter.put("task_hour_rate", task_hour_rate_edit.getText().toString().trim());
                // Converts milliseconds to Unix seconds, the unit read back in onCreate. For
                // example, 1,500,000 ms becomes 1500. Seconds are always zero because the pattern
                // has no seconds field.
                api_parameter.put("task_start", startDate.getTime() / 1000);
                api_parameter.put("task_end", endDate.getTime() / 1000);
                api_parameter.put("note", task_note_edit.getText().toString().trim());
                // Sends the api_parameter that was just built. The same call is used for both new
                // and edited tasks, and only the presence of "id" differs.
                RunCreateTaskService();
                return true;
            }
        } else if (id == R.id.action_delete) {
            // Deletion happens only from the positive button of this confirmation dialog.
            new MaterialDialog.Builder(this)
                    .title("Delete Task")
                    .content("Delete this task?")
                    .positiveText("OK")
                    .negativeText("Cancel")
                    .cancelable(false)
                    .negativeColorRes(R.color.accent)
                    .positiveColorRes(R.color.accent)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Reads the user id again from the same "id" preference that filled
                            // user_id.
                            SharedPreferences settings = NewTaskActivity.this.getSharedPreferences("User", 0);
                            Object taskId = task_name_edit.getTag();
                            // A fresh parameter set replaces any earlier one, because
                            // RunDeleteTaskService sends whatever api_parameter holds.
                            if (!taskId.equals("0")) {
                                api_parameter = new RequestParams();
                                api_parameter.put("id", taskId.toString());
                                api_parameter.put("user_id", settings.getInt("id", 0));
                                RunDeleteTaskService();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Cancel only closes the dialog, and the form stays as it was.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        }
        // Reached for a failed save, after the delete dialog is shown, and for other items such as
        // home or up, which the base class handles.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * Picks the up target from the static HomeActivity.currentTab: 1 or 2 go to HomeActivity and 3
     * goes to ProjectDetailsActivity. Any other value returns null. CLEAR_TOP with SINGLE_TOP
     * reuses an existing instance of the target rather than stacking a new one.
     */
    private Intent getParentActivityIntentImpl() {
        Intent i = null;
        if (HomeActivity.currentTab == 2) {
            i = new Intent(this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (HomeActivity.currentTab == 3) {
            i = new Intent(this, ProjectDetailsActivity.class);
            HomeActivity.currentTab = 3;
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (HomeActivity.currentTab == 1) {
            i = new Intent(this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return i;
    }

    /**
     * Zero-pads hour and minute to two digits, for example 9 and 5 become "09:05". This keeps the
     * field parseable by the save pattern and splittable by the time click listeners. Seconds are
     * ignored.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int seconds) {
        if (pickerType.equals("start"))
            start_time_edit.setText(new StringBuilder()
                    .append(hourOfDay < 10 ? "0" + hourOfDay : hourOfDay).append(":")
                    .append(minute < 10 ? "0" + minute : minute).toString());
        else
            end_time_edit.setText(new StringBuilder()
                    .append(hourOfDay < 10 ? "0" + hourOfDay : hourOfDay).append(":")
                    .append(minute < 10 ? "0" + minute : minute).toString());
    }

    /**
     * The month is zero-based, as in Calendar, and is passed as is to getMonthName. The day is not
     * padded, so day 5 becomes "5. " followed by the month text.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
        if (pickerType.equals("start"))
            start_date_edit.setText(dayOfMonth + ". " + number_helper.getMonthName(month) + " " + year);
        else
            end_date_edit.setText(dayOfMonth + ". " + number_helper.getMonthName(month) + " " + year);
    }

    /**
     * Checks every field even after the first failure, so each empty field shows its own error.
     * Fields that pass have their errors cleared. A missing project only shows a toast, because
     * the spinner has no error slot.
     */
    public boolean isTaskFormValid() {
        boolean isValid = true;
        if (task_name_edit.getText().toString().trim().length() == 0) {
            task_name_edit.setError("Task name required");
            isValid = false;
        } else
            task_name_edit.setError(null);
        if (project_spinner.getSelectedItemPosition() == -1) {
            Toast.makeText(this, "Please create a project first", Toast.LENGTH_LONG).show();
            isValid = false;
        }
        if (start_date_edit.getText().toString().trim().length() == 0) {
            start_date_edit.setError("Start Date required");
            isValid = false;
        } else
            start_date_edit.setError(null);
        if (start_time_edit.getText().toString().trim().length() == 0) {
            start_time_edit.setError("Start Time required");
            isValid = false;
        } else
            start_time_edit.setError(null);
        if (end_date_edit.getText().toString().trim().length() == 0) {
            end_date_edit.setError("End date required");
            isValid = false;
        } else
            end_date_edit.setError(null);
        if (end_time_edit.getText().toString().trim().length() == 0) {
            end_time_edit.setError("End Time required");
            isValid = false;
        } else
            end_time_edit.setError(null);
        return isValid;
    }

    /**
     * Validates the new-project dialog, using the views bound in that dialog's onShow. The hour
     * rate is not checked and may be sent empty.
     */
    public boolean isFormValid() {
        boolean isValid = true;
        if (project_name.getText().toString().trim().length() == 0) {
            project_name.setError("Project name required");
            isValid = false;
        } else
            project_name.setError(null);
        if (project_client_spinner.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "Please create a client first", Toast.LENGTH_LONG).show();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Fetches the user's clients, fills the client list and its name array in the same order, then
     * builds and shows the new-project dialog. The progress dialog is shown before the network
     * check, so every branch below dismisses it.
     */
    public void RunGetClientService() {
        // Do some RestClient stuff here to get the clients from server
        api_parameter = new RequestParams();
        api_parameter.put("user_id", user_id);
        progressDialog.show();

        if (NetworkAvailability.chkStatus(this))
            client.get("https://api.worklog.example/index.php/api/client/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject obj;
                    try {
                        // Expects the shape {"data":{"clients":[...]}}. A different shape throws a
                        // cast or JSON exception, which the catch below reports.
                        JSONArray clients = (JSONArray) ((JSONObject) response.get("data")).get("clients");
                        client_array_list.clear();
                        // Sized to the response so that index i in this array and in
                        // client_array_list describe the same client.
                        client_spinner_array = new String[clients.length()];

                        for (int i = 0; i < clients.length(); i++) {
                            obj = clients.getJSONObject(i);
                            Client client = new Client();
                            client.Id = obj.optInt("id");
                            client.User_id = obj.optInt("user_id");
                            client.Client_Name = obj.optString("client_name");
                            client.Client_Email = obj.optString("client_email");
                            // optDouble with no default yields NaN when "client_hour_rate" is
                            // missing, whereas the totals default to 0.
                            client.Client_Hour_Rate = obj.optDouble("client_hour_rate");
                            client.Created = obj.optInt("created", 0);
                            client.Minutes_Total = obj.optInt("minutes_total", 0);
                            client.Money_Total = obj.optDouble("money_total", 0);
                            client_array_list.add(client);
                            client_spinner_array[i] = client.Client_Name;
                        }
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Returns before the dialog is built, so a bad client response never opens
                        // a half-filled project dialog.
                        return;
                    }
                    //create project dialog
                    projectDialog = new MaterialDialog.Builder(NewTaskActivity.this)
                            .title("New Project")
                            .customView(R.layout.fragment_new_project, true)
                            .positiveText("OK")
                            .cancelable(false)
                            .negativeText("Cancel")
                            .showListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    View view = projectDialog.getCustomView();
                                    project_client_spinner = (Spinner) view.findViewById(R.id.client_spinner);
                                    project_name = (EditText) view.findViewById(R.id.project_name_edit);
                                    project_hour_rate = (EditText) view.findViewById(R.id.project_hour_rate_edit);
                                    // With no clients no adapter is set, so the dialog's spinner
                                    // has nothing to select.
                                    if (client_spinner_array.length > 0) {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewTaskActivity.this, R.layout.custom_simple_spinner_item, client_spinner_array);
                                        project_client_spinner.setAdapter(adapter);
                                    }
                                }
                            })
                            .show();
                    // Replacing the positive button's listener after show means a click runs only
                    // this code. The dialog closes only when isFormValid passes.
                    final View positiveActionbutton = projectDialog.getActionButton(DialogAction.POSITIVE);
                    positiveActionbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isFormValid()) {
                                if (projectDialog != null && projectDialog.isShowing()) {
                                    projectDialog.dismiss();
                                }
                                api_parameter = new RequestParams();
                                api_parameter.put("user_id", user_id);
                                // The client id is looked up by spinner position, which lines up
                                // with client_array_list because both came from the same loop.
                                api_parameter.put("client_id", client_array_list.get(project_client_spinner.getSelectedItemPosition()).Id);
                                api_parameter.put("project_name", project_name.getText().toString());
                                api_parameter.put("project_hour_rate", project_hour_rate.getText().toString());
                                // Sends the parameters just built. On success the new project is
                                // added to the main project spinner.
                                RunCreateProjectService();
                            }
                        }
                    });
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        Toast.makeText(NewTaskActivity.this, (response == null) ? "Connection Error" :
                                response.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable tr) {
                    Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        else {
            // Offline: no request is sent. The progress dialog just shown is closed again.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the user's projects into project_array_list and its name list in the same order, binds
     * them to project_spinner, and in edit mode preselects the task's project.
     */
    public void RunGetProjectService() {
        // Do some RestClient stuff here to get the projects from server
        api_parameter = new RequestParams();
        api_parameter.put("user_id", user_id);
        progressDialog.show();

        if (NetworkAvailability.chkStatus(this))
            client.get("https://api.worklog.example/index.php/api/project/get", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject obj;
                    try {
                        // Expects "data" to be a JSON array of project objects.
                        JSONArray result = (JSONArray) response.get("data");
                        project_array_list.clear();
                        project_spinner_array = new ArrayList<>();
                        // Stays 0 unless an edited task's Project_id matches a project, so a new
                        // task starts on the first project.
                        Integer selected_project_index = 0;
                        // With an empty result no adapter is bound. Saving is then blocked by
                        // isTaskFormValid until a project is created.
                        if (result.length() > 0) {
                            for (int i = 0; i < result.length(); i++) {
                                obj = result.getJSONObject(i);
                                Project project = new Project();
                                project.Id = obj.optInt("id");
                                project.User_id = obj.optInt("user_id");
                                project.Client_Id = obj.optInt("client_id");
                                project.Project_Name = obj.optString("project_name");
                                project.Project_Hour_Rate = obj.optDouble("project_hour_rate");
                                project.Created = obj.optInt("date_created", 0);
                                project_array_list.add(project);
                                project_spinner_array.add(project.Project_Name);
                                if (currentTask != null && currentTask.Id > 0 && currentTask.Project_id == project.Id) {
                                    selected_project_index = i;
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewTaskActivity.this, R.layout.custom_simple_spinner_item, project_spinner_array);
                            project_spinner.setAdapter(adapter);
                            // On each selection the rate field is overwritten with the project's
                            // rate for a new task. When editing, it is overwritten only if the
                            // field is empty.
                            project_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(Spinner spinner, View view, int i, long l) {
                                    Project project = project_array_list.get(i);
                                    if (project != null) {
                                        if (task_hour_rate_edit.getText().toString().trim().length() == 0 || change_rate_on_project_selection)
                                            task_hour_rate_edit.setText(project.Project_Hour_Rate.toString());
                                    }
                                }
                            });
                            // In edit mode this selects the task's own project, otherwise the
                            // first one.
                            project_spinner.setSelection(selected_project_index);
                            if (project_array_list.size() > 0) {
                                // Fills an empty rate field directly from the selected project, so
                                // the rate does not depend on whether setSelection fires the
                                // listener.
                                Project project = project_array_list.get(selected_project_index);
                                if (project != null && task_hour_rate_edit.getText().toString().trim().length() == 0)
                                    task_hour_rate_edit.setText(project.Project_Hour_Rate.toString());
                            }
                        }
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        Toast.makeText(NewTaskActivity.this, (response == null) ? "Connection Error" :
                                response.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable tr) {
                    Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the api_parameter built in onOptionsItemSelected. On success it returns to
     * HomeActivity and closes this screen.
     */
    public void RunCreateTaskService() {
        progressDialog.show();
        if (NetworkAvailability.chkStatus(this))
            client.post("https://api.worklog.example/index.php/api/task/create", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A plain intent with no extras or flags, followed by finish so this form is
                    // removed from the back stack.
                    Intent intent = new Intent(NewTaskActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        Toast.makeText(NewTaskActivity.this, (response == null) ? "Connection Error" :
                                response.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable tr) {
                    Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the api_parameter built in the delete confirmation as an HTTP DELETE. A JSON object
     * response means success and returns to HomeActivity.
     */
    public void RunDeleteTaskService() {
        progressDialog.show();
        if (NetworkAvailability.chkStatus(this))
            client.delete("https://api.worklog.example/index.php/api/task/delete", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(NewTaskActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        Toast.makeText(NewTaskActivity.this, (response == null) ? "Connection Error" :
                                response.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable tr) {
                    Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the new-project parameters. On success it appends the created project to the project
     * list and spinner and selects it.
     */
    public void RunCreateProjectService() {
        progressDialog.show();
        if (NetworkAvailability.chkStatus(this))
            client.post("https://api.worklog.example/index.php/api/project/create", api_parameter, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject obj;
                    try {
                        // add the project to the project array list
                        obj = response.getJSONObject("data");
                        Project project = new Project();
                        // Uses strict getters here, so any missing field throws before the project
                        // is added. That keeps project_array_list and project_spinner_array
                        // aligned.
                        project.Id = obj.getInt("id");
                        project.Client_Id = obj.getInt("client_id");
                        project.User_id = obj.getInt("user_id");
                        project.Project_Name = obj.optString("project_name", "");
                        project.Project_Hour_Rate = obj.getDouble("project_hour_rate");
                        project.Created = obj.getInt("date_created");
                        project_array_list.add(project);
                        // Still null when the initial project load never succeeded.
                        if (project_spinner_array == null) {
                            project_spinner_array = new ArrayList<>();
                        }
                        project_spinner_array.add(project.Project_Name);
                        //update the rate if required
                        if (project.Project_Hour_Rate > 0 && task_hour_rate_edit.getText().toString().trim().length() == 0) {
                            task_hour_rate_edit.setText(project.Project_Hour_Rate.toString());
                        }
                        // The first project needs a new adapter. Later projects are appended to
                        // the same list object that the existing adapter was built over.
                        if (project_spinner_array.size() == 1) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewTaskActivity.this, R.layout.custom_simple_spinner_item, project_spinner_array);
                            project_spinner.setAdapter(adapter);
                        }
                        // select the newly added project
                        project_spinner.setSelection(project_spinner_array.size() - 1);
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }

                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        Toast.makeText(NewTaskActivity.this, (response == null) ? "Connection Error" :
                                response.get("message").toString(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.trackException(ex);
                        Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    }
                    // hide the progress bar
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable tr) {
                    Toast.makeText(NewTaskActivity.this, R.string.error_try_again_support, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AnalyticsApplication) getApplication()).trackScreenView("New Task");
    }

    @Override
    public void onDestroy() {
        // Cancels a still-showing progress dialog so it does not outlive this activity's window,
        // for example when a request is still running at destruction.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }
}
