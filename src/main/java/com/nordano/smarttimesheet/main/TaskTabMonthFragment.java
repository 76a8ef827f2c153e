/*
 * Lists the tasks whose start time falls within one calendar month, lets the user step back and
 * forward a month, shows totals for billing and time, and can export the shown month to an .xls
 * file. The full task list comes from the fragment arguments in onCreate. updateTaskView filters
 * it into a second list that is shared with the adapter, so a refresh clears and refills that same
 * list and then notifies the adapter. onCreateView sets the calendar to the start of the current
 * month and fills the list before the adapter exists. The export runs in a background AsyncTask
 * that reads the filtered list and the calendar.
 */
package com.nordano.smarttimesheet.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.adapter.TaskAdapter;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Task;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class TaskTabMonthFragment extends Fragment {

    /**
     * Bundle key under which the serialized ArrayList of tasks is read; task_array_list is set
     * only when arguments are present.
     */
    private static final String ARG_DATA = "data";

    /**
     * Unfiltered task list from the arguments; updateTaskView reads every entry on each month
     * change.
     */
    private ArrayList<Task> task_array_list;
    /**
     * Tasks for the shown month; this one instance is handed to the adapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<Task> task_array_filtered_list;

    private ListView task_list;
    private TaskAdapter task_adapter;

    /**
     * Month being shown; after updateTaskView it sits on the last day of that month at 23:59,
     * which the month label and the export file name both use.
     */
    private Calendar currentCalendar;
    private ImageView date_previous_image;
    private ImageView date_next_image;
    private TextView date_month_text;
    TextView task_total_billing_text;
    TextView task_total_time_text;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");

    private OnFragmentInteractionListener mListener;

    public TaskTabMonthFragment() { }

    public static TaskTabMonthFragment newInstance() {
        TaskTabMonthFragment fragment = new TaskTabMonthFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called, which is how the
        // export action is reached.
        setHasOptionsMenu(true);

        task_array_filtered_list = new ArrayList<Task>();

        // get arguments
        if (getArguments() != null) {
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_tab_all, container, false);

        // floating button
        FloatingActionButton add_task_button = (FloatingActionButton) view.findViewById(R.id.add_task_button);
        add_task_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts NewTaskActivity without an extra, which is the new-task path; a list
                // click below passes the chosen task under "data".
                Intent task_intent = new Intent(getActivity(), NewTaskActivity.class);
                startActivity(task_intent);
            }
        });

        date_month_text = (TextView) view.findViewById(R.id.date_month_text);
        date_next_image = (ImageView) view.findViewById(R.id.date_next_image);
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add rolls the year and clamps the day, e.g. from January 31 adding one
                // month gives February 28 or 29, so the month is right and updateTaskView then
                // resets the day to 1.
                currentCalendar.add(Calendar.MONTH, 1);
                updateTaskView();
            }
        });
        date_previous_image = (ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.MONTH, -1);
                updateTaskView();
            }
        });

        task_total_billing_text = (TextView) view.findViewById(R.id.task_total_billing_text);
        task_total_time_text = (TextView) view.findViewById(R.id.task_total_time_text);

        currentCalendar = Calendar.getInstance();
        // Starts on the first day of the current month at midnight; seconds and milliseconds are
        // cleared here and never set again, so later range bounds keep them at zero.
        currentCalendar.set(Calendar.DATE, 1);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.clear(Calendar.MINUTE);
        currentCalendar.clear(Calendar.SECOND);
        currentCalendar.clear(Calendar.MILLISECOND);
        // Runs before the adapter is created, so the filtered list is already filled when the
        // adapter receives it; this is why updateTaskView checks the adapter for null.
        updateTaskView();

        // initialize adapter
        task_adapter = new TaskAdapter(getContext(), task_array_filtered_list, "month");
        task_list = (ListView) view.findViewById(R.id.task_list);
        task_list.setAdapter(task_adapter);

        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Task task = task_adapter.getItem(position);
                Intent task_intent = new Intent(getActivity(), NewTaskActivity.class);
                task_intent.putExtra("data", task);
                startActivity(task_intent);
            }
        });

        return view;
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
            // The host activity must implement OnFragmentInteractionListener; otherwise a
            // ClassCastException naming the activity is thrown while attaching.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means onButtonPressed does nothing until the fragment is attached
        // again.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void updateTaskView() {
        currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
        // Range start is day 1 at 00:00 of the calendar's month.
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        // Divided by 1000 because Task_Start is compared as Unix seconds, not milliseconds.
        long startDate = currentCalendar.getTimeInMillis() / 1000L;

        // Number of days in this month, e.g. 31 for January and 28 or 29 for February depending on
        // the year.
        int lastMonthDay = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        currentCalendar.set(Calendar.DAY_OF_MONTH, lastMonthDay);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
        currentCalendar.set(Calendar.MINUTE, 59);
        long endDate = currentCalendar.getTimeInMillis() / 1000L;
        
        // Formatted after the move to the last day, which is still the same month, so the label is
        // unchanged by that move.
        date_month_text.setText(dateFormat.format(currentCalendar.getTime()));

        task_array_filtered_list.clear();
        for (int i = 0; i < task_array_list.size(); i++) {
            Task task = task_array_list.get(i);
            // Both bounds are inclusive; only the start time decides the month, so a task running
            // past month end still counts here.
            if (task.Task_Start >= startDate && task.Task_Start <= endDate) {
                task_array_filtered_list.add(task);
            }
        }

        if (task_adapter != null) {
            // Redraws the list from the refilled shared list.
            task_adapter.notifyDataSetChanged();
        }

        double total_billing = 0;
        int total_time = 0;
        for (int i = 0; i < task_array_filtered_list.size(); i++) {
            Task task = task_array_filtered_list.get(i);
            // A task whose start is after its end is still listed but left out of both totals.
            if (task.Task_Start > task.Task_End) continue;
            total_billing += number_helper.getTotalTaskBilling(task);
            total_time += number_helper.getTotalTaskMinute(task);
        }

        // Total is shown with two decimals after the currency prefix, e.g. 12.5 becomes "12.50".
        task_total_billing_text.setText(TaskFragment.getCurrency() + String.format("%.2f",total_billing));
        task_total_time_text.setText(number_helper.format_minutes_display(total_time));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards getActivity, which is null when the fragment is not attached.
        if (isAdded()) {
            ((AnalyticsApplication) getActivity().getApplication()).trackScreenView("Tasks Monthly");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or other fragments, so only menu_task
        // items appear.
        menu.clear();
        inflater.inflate(R.menu.menu_task, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            // The export click is consumed here only when the static currentTab is 2; in every
            // other case false is returned so other handlers can take it.
            if (HomeActivity.currentTab == 2) {
                if (HomeActivity.isPremium) {
                    ExcelExport excelExport = new ExcelExport();
                    excelExport.execute();
                } else {
                    Activity activity = getActivity();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).launchPremiumDialog();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the filtered tasks to a spreadsheet in Downloads off the main thread; the returned
     * string is empty on success and holds an error message otherwise.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            // Local format without a space, so the file is named Tasks_ followed by the month name
            // and year, e.g. for the label "March" plus year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMyyyy");
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File file = new File(path, "Tasks_" + dateFormat.format(currentCalendar.getTime()) + ".xls");

            WorkbookSettings wbSettings = new WorkbookSettings();

            try {
                WritableWorkbook wb = Workbook.createWorkbook(file, wbSettings);
                WritableSheet sheet = wb.createSheet("Tasks",0);

                try {
                    // Widens column 3, the Date column, to 10 characters.
                    sheet.setColumnView(3, 10);
                    // Row 0 holds headers, so task rows are written at i+1.
                    sheet.addCell(new Label(0, 0, "Name"));
                    sheet.addCell(new Label(1, 0, "Project"));
                    sheet.addCell(new Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new Label(3, 0, "Date"));
                    sheet.addCell(new Label(4, 0, "Start"));
                    sheet.addCell(new Label(5, 0, "End"));
                    sheet.addCell(new Label(6, 0, "Time"));
                    sheet.addCell(new Label(7, 0, "Total(" + TaskFragment.getCurrency() + ")"));

                    // One "0.00" cell format is shared by the Rate/Hour and Total columns.
                    NumberFormat hour_rate_format = new NumberFormat("0.00");
                    WritableCellFormat hour_field_format = new WritableCellFormat(hour_rate_format);

                    // Twelve-hour clock with AM/PM marker for the Start and End columns.
                    DateFormat time_format = new DateFormat("hh:mm a");
                    WritableCellFormat time_field_format = new WritableCellFormat(time_format);

                    for (int i = 0; i < task_array_filtered_list.size(); i++) {
                        Task task = task_array_filtered_list.get(i);
                        sheet.addCell(new Label(0, i+1, task.Task_Name));
                        sheet.addCell(new Label(1, i+1, task.Project_Name));
                        sheet.addCell(new jxl.write.Number(2, i+1, task.Task_Hour_Rate.doubleValue(), hour_field_format));
                        // The Date column uses the default DateTime format, while Start and End
                        // use the time-only format from the same start and end values.
                        sheet.addCell(new DateTime(3, i+1, number_helper.unixToDate(task.Task_Start)));
                        sheet.addCell(new DateTime(4, i+1, number_helper.unixToDate(task.Task_Start), time_field_format));
                        sheet.addCell(new DateTime(5, i+1, number_helper.unixToDate(task.Task_End), time_field_format));
                        // The pattern fixes the seconds part at 00.
                        sheet.addCell(new Label(6, i+1, number_helper.format_minutes_display(task.Total_Minutes, "%02d:%02d:00")));
                        sheet.addCell(new jxl.write.Number(7, i+1, task.Total_Money, hour_field_format));
                    }
                } catch (RowsExceededException error) {
                    // The fragment may be detached while the task runs, so getActivity and
                    // getString are used only when isAdded holds; otherwise result stays empty.
                    if (isAdded()) {
                        ((AnalyticsApplication) getActivity().getApplication()).trackException(error);
                        result = getString(R.string.error_try_again_support);
                    }
                } catch (WriteException error) {
                    if (isAdded()) {
                        ((AnalyticsApplication) getActivity().getApplication()).trackException(error);
                        result = getString(R.string.error_try_again_support);
                    }
                }

                // Runs even after a cell write failed, so a partly filled sheet is still saved.
                wb.write();

                try {
                    wb.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // Opens the saved file in an app that handles the Excel MIME type; NO_HISTORY
                    // keeps that viewer off the back stack.
                    startActivity(intent);

                } catch (WriteException error) {
                    if (isAdded()) {
                        ((AnalyticsApplication) getActivity().getApplication()).trackException(error);
                        result = getString(R.string.error_try_again_support);
                    }
                }
            } catch (IOException error) {
                // A failure to create or write the workbook file skips the sheet and viewer steps
                // entirely.
                if (isAdded()) {
                    ((AnalyticsApplication) getActivity().getApplication()).trackException(error);
                    result = getString(R.string.error_try_again_support);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // An export error is shown here, on the main thread.
            if (result.length() > 0 && isAdded()) {
                // The message stays on screen for Toast.LENGTH_LONG.
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }

}
