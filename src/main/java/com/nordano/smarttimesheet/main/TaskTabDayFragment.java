/*
 * Shows only the tasks that start on one selected day, with that day's billing and time totals and
 * arrows to step one day back or forward, and can export that day's tasks to a spreadsheet. The
 * full list arrives through newInstance and the arguments Bundle. currentCalendar holds the
 * selected day, and updateTaskView refills task_array_filtered_list from the full list and
 * rewrites the header and totals. The adapter and ExcelExport both read that filtered list, so
 * what is exported matches what is on screen. Export is gated on HomeActivity.currentTab being 2
 * and on premium status, and its errors reach onPostExecute as text for a toast.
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
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TaskTabDayFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TaskTabDayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TaskTabDayFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the full task list and onCreate reads it back.
     */
    private static final String ARG_DATA = "data";

    private ArrayList<Task> task_array_list;
    /**
     * Tasks from task_array_list that start on the selected day. updateTaskView clears and refills
     * this list in place, because the adapter holds a reference to this same list object.
     */
    private ArrayList<Task> task_array_filtered_list;

    /**
     * Kept as fields because updateTaskView rewrites both totals each time the selected day
     * changes.
     */
    TextView task_total_billing_text;
    TextView task_total_time_text;

    private TaskAdapter task_adapter;
    private ListView    task_list;

    // Used for showing date
    private Calendar currentCalendar;
    /**
     * Header text for the selected day: a three-letter month, a two-digit day and a four-digit
     * year in the default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private TextView  date_month_text;
    private ImageView date_next_image;
    private ImageView date_previous_image;

    private OnFragmentInteractionListener mListener;

    public TaskTabDayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TaskTabDayFragment.
     */
    public static TaskTabDayFragment newInstance(ArrayList<Task> param1, String param2) {
        TaskTabDayFragment fragment = new TaskTabDayFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created before any view exists, so updateTaskView and the adapter always share one list.
        task_array_filtered_list = new ArrayList<>();
        if (getArguments() != null) {
            // The full list is set only here; updateTaskView filters it on every day change.
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_task_tab_all, container, false);

        final FloatingActionButton add_task_button = (FloatingActionButton) view.findViewById(R.id.add_task_button);
        // Opens NewTaskActivity with no task extra, unlike the item click below.
        add_task_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskTabDayFragment.this.getActivity(), NewTaskActivity.class);
                startActivity(i);
            }
        });

        // Date Layout
        date_month_text = (TextView) view.findViewById(R.id.date_month_text);

        date_next_image = (ImageView) view.findViewById(R.id.date_next_image);
        // Each arrow moves the selected day by one and rebuilds the list and totals. Adding to
        // DAY_OF_YEAR carries into the year, so stepping past the last day of a year lands on the
        // first day of the next.
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.DAY_OF_YEAR,1);
                TaskTabDayFragment.this.updateTaskView();
            }
        });

        date_previous_image = (ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.DAY_OF_YEAR,-1);
                TaskTabDayFragment.this.updateTaskView();
            }
        });

        task_total_billing_text = (TextView) view.findViewById(R.id.task_total_billing_text);
        task_total_time_text = (TextView) view.findViewById(R.id.task_total_time_text);

        // Calendar can take the hour from HOUR_OF_DAY or from HOUR with AM_PM, so all three are
        // cleared. Clearing them and the smaller fields makes the calendar resolve to midnight
        // today.
        Calendar today = Calendar.getInstance();
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.HOUR);
        today.clear(Calendar.AM_PM);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        // The selected day is reset to today on every view creation, so it does not survive the
        // view being recreated.
        currentCalendar = today;
        // Runs before the adapter exists. updateTaskView skips notifyDataSetChanged while
        // task_adapter is null, and the adapter built next wraps the list that is already
        // filtered.
        updateTaskView();

        // Wraps the filtered list, not the full list, so only the selected day's tasks are shown.
        task_adapter = new TaskAdapter(getContext(),task_array_filtered_list,"day");

        task_list = (ListView) view.findViewById(R.id.task_list);
        task_list.setAdapter(task_adapter);

        // The tapped task goes along as the "data" extra to NewTaskActivity.
        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Task task = task_adapter.getItem(position);

                Intent i = new Intent(TaskTabDayFragment.this.getActivity(), NewTaskActivity.class);
                i.putExtra("data", task);
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Forwards the Uri to the host activity when one is attached, and does nothing otherwise.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener; any other activity makes
        // attaching fail with a ClassCastException that names that activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // Show Tasks added on currentCalendar
    public void updateTaskView(){
        // Selected day start
        Calendar selectedCalendar = (Calendar) currentCalendar.clone();
        // The hour is cleared on a clone, so currentCalendar itself is not changed. Dividing by
        // 1000 turns milliseconds into seconds, the unit compared with Task_Start below; for
        // example 1,700,000,000,000 ms becomes 1,700,000,000.
        selectedCalendar.clear(Calendar.HOUR_OF_DAY);
        long startDate = selectedCalendar.getTimeInMillis() / 1000;

        // Selected day end
        selectedCalendar.set(Calendar.HOUR_OF_DAY,23);
        // Seconds and milliseconds stay cleared from currentCalendar, so the upper bound is
        // 23:59:00 of the selected day.
        selectedCalendar.set(Calendar.MINUTE,59);

        long endDate = selectedCalendar.getTimeInMillis() / 1000;

        // selectedCalendar now holds the end of the day, but the header format shows only the
        // date.
        date_month_text.setText(dateFormat.format(selectedCalendar.getTime()));

        // A task belongs to the day when Task_Start lies between the two bounds, both ends
        // included. Task_End is not checked, so a task that runs past midnight is listed on the
        // day it started.
        task_array_filtered_list.clear();
        Task task;
        for (int i=0;i<task_array_list.size();i++){
            task = task_array_list.get(i);
            if (task.Task_Start >= startDate && task.Task_Start <= endDate){
                task_array_filtered_list.add(task);
            }
        }

        // task_adapter is null only during the first call from onCreateView, before the adapter is
        // built.
        if (task_adapter != null){
            task_adapter.notifyDataSetChanged();
        }

        // Only the selected day's tasks are totaled. Tasks whose Task_Start is greater than
        // Task_End are skipped, so a task with start 500 and end 400 adds nothing.
        double total_billing = 0;
        int total_minute = 0;
        for (int i=0;i<task_array_filtered_list.size();i++) {
            task = task_array_filtered_list.get(i);

            // Calculate only running or stop task
            if (task.Task_Start <= task.Task_End) {
                total_billing = total_billing + number_helper.getTotalTaskBilling(task);
                total_minute = total_minute + number_helper.getTotalTaskMinute(task);
            }
        }

        // Two decimals in the default locale, so a total of 7.333 shows as 7.33 after the currency
        // prefix.
        task_total_billing_text.setText(TaskFragment.getCurrency() + String.format("%.2f", total_billing));
        task_total_time_text.setText(number_helper.format_minutes_display(total_minute));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application cast needs an attached fragment whose application is an
        // AnalyticsApplication.
        if (TaskTabDayFragment.this.isAdded()) {
            // Track App Analytics
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Tasks Daily");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from a previously inflated menu from stacking with menu_task.
        menu.clear();
        inflater.inflate(R.menu.menu_task, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_export) {
            // Export is handled only while HomeActivity.currentTab is 2. On any other tab, or for
            // any other item, false is returned so the event goes on to other handlers.
            switch (HomeActivity.currentTab){
                case 2:
                    if (HomeActivity.isPremium){
                        ExcelExport excelExport = new ExcelExport();
                        excelExport.execute();
                    }
                    else{
                        Activity activity = getActivity();
                        // Non-premium users get the premium dialog, but only when the host is a
                        // HomeActivity.
                        if(activity instanceof HomeActivity) {
                            HomeActivity homeActivity = (HomeActivity) activity;
                            homeActivity.launchPremiumDialog();
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Builds a spreadsheet of the selected day's tasks on a background thread. It returns an empty
     * string on success, or an error message that onPostExecute shows.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String returnVal;

            returnVal = "";

            // File name from the selected day
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMdd");
            String path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath();

            // The name is Tasks_ followed by the selected day's three-letter month and two-digit
            // day. The year is not part of it, so the same calendar day in different years gives
            // the same file name.
            File file = new File(path, "Tasks" + "_" + monthDateFormat.format(currentCalendar.getTime()) + ".xls");


            WorkbookSettings wbSettings = new WorkbookSettings();

            // An IOException from creating, writing or closing the workbook lands in the outer
            // catch. Cell errors are caught inside, so the workbook is still written and closed.
            try {
                WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
                WritableSheet sheet = workbook.createSheet("Tasks", 0);

                try {
                    // Sets column 3, the Date column, to a width of 10 characters.
                    sheet.setColumnView(3,10);

                    // Header
                    sheet.addCell(new Label(0, 0, "Name"));
                    sheet.addCell(new Label(1, 0, "Project"));
                    sheet.addCell(new Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new Label(3, 0, "Date"));
                    sheet.addCell(new Label(4, 0, "Start"));
                    sheet.addCell(new Label(5, 0, "End"));
                    sheet.addCell(new Label(6, 0, "Time"));
                    sheet.addCell(new Label(7, 0, "Total(" + TaskFragment.getCurrency() + ")"));

                    // Cell Format
                    NumberFormat decimal = new NumberFormat("0.00");
                    // Rate and total cells use the 0.00 pattern, so a rate of 25 shows as 25.00.
                    WritableCellFormat decimalFormat = new WritableCellFormat (decimal);

                    // The Start and End columns share this 12-hour clock format with an AM/PM
                    // marker.
                    jxl.write.DateFormat customDateFormat = new jxl.write.DateFormat ("hh:mm a");
                    WritableCellFormat cellTimeFormat = new WritableCellFormat (customDateFormat);

                    Task task;
                    // Rows come from the filtered list, so a day with no tasks yields only the
                    // header row. Task i goes to row i+1 below the headers.
                    for (int i=0;i<task_array_filtered_list.size();i++) {
                        task = task_array_filtered_list.get(i);

                        sheet.addCell(new Label(0, i+1, task.Task_Name));
                        sheet.addCell(new Label(1, i+1, task.Project_Name));
                        sheet.addCell(new jxl.write.Number(2, i+1, task.Task_Hour_Rate.doubleValue(),decimalFormat));
                        // The Date cell uses the default date format. The next two cells show the
                        // start time and the end time with cellTimeFormat.
                        sheet.addCell(new DateTime(3, i+1, number_helper.unixToDate(task.Task_Start)));
                        sheet.addCell(new DateTime(4, i+1, number_helper.unixToDate(task.Task_Start),cellTimeFormat));
                        sheet.addCell(new DateTime(5, i+1, number_helper.unixToDate(task.Task_End), cellTimeFormat));
                        // Time is text built by number_helper from Total_Minutes. The Total column
                        // writes the stored Total_Money rather than recomputing it from the rate.
                        sheet.addCell(new Label(6, i + 1, number_helper.format_minutes_display(task.Total_Minutes, "%02d:%02d:00")));
                        sheet.addCell(new jxl.write.Number(7, i + 1, task.Total_Money, decimalFormat));
                    }

                }
                catch (RowsExceededException e){
                    // Each catch records the exception and sets the error text only while the
                    // fragment is attached, since getActivity and getString need it. When the
                    // fragment is detached, returnVal stays empty.
                    if (TaskTabDayFragment.this.isAdded()){
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);

                        returnVal = getString(R.string.error_try_again_support);
                    }
                }
                catch (WriteException e){
                    if (TaskTabDayFragment.this.isAdded()){
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);

                        returnVal = getString(R.string.error_try_again_support);
                    }
                }

                // Runs even after a cell error, so the rows written before the failure are saved.
                workbook.write();

                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (returnVal.length() > 0) return returnVal;

                    // On success the file is handed to any app that can view the Excel MIME type.
                    // FLAG_ACTIVITY_NO_HISTORY keeps that viewer off the back stack once the user
                    // leaves it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
                catch (WriteException e){
                    if (TaskTabDayFragment.this.isAdded()){
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);

                        returnVal = getString(R.string.error_try_again_support);
                    }
                }
            }
            catch (IOException e){
                // The same attached-only handling as the inner catches, for file creation, write
                // and close failures.
                if (TaskTabDayFragment.this.isAdded()){
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    application.trackException(e);

                    returnVal = getString(R.string.error_try_again_support);
                }
            }

            // Empty, or the error message that onPostExecute shows.
            return returnVal;
        }

        @Override
        protected void onPostExecute(String result) {
            // An export error is shown here, on the main thread.
            if (result.length() > 0 && isAdded()) {
                // isAdded is checked again because the fragment may have been detached while the
                // export was running.
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri it receives.
         */
        void onFragmentInteraction(Uri uri);
    }

}
