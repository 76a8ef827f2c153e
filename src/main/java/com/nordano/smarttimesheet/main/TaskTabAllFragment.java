/*
 * Lists every task handed to the fragment, totals their billing and minutes, opens NewTaskActivity
 * to add a task or open a tapped one, and can export the whole list to a spreadsheet. The task
 * list travels from newInstance through the arguments Bundle into onCreate. That one list is then
 * shared by the adapter, the totals loop in onCreateView and the ExcelExport background task.
 * Export runs from the export menu item only while HomeActivity.currentTab is 2, and only when
 * HomeActivity.isPremium is true; otherwise the host is asked for its premium dialog. ExcelExport
 * writes the file off the main thread, opens it in a viewer when every cell was written, and hands
 * any error text to onPostExecute for a toast.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.adapter.TaskAdapter;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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
 * {@link TaskTabAllFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TaskTabAllFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TaskTabAllFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the task list and onCreate reads it back.
     */
    private static final String ARG_DATA = "data";
    private TaskAdapter    task_adapter;
    private ListView       task_list;
    /**
     * Never null after onCreate, so onCreateView, the adapter and ExcelExport can iterate it
     * without a check.
     */
    private ArrayList<Task> task_array_list;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onButtonPressed does nothing
     * while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    public TaskTabAllFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TaskTabAllFragment.
     */
    public static TaskTabAllFragment newInstance(ArrayList<Task> param1, String param2) {
        // The list goes in with putSerializable, so it comes back from the arguments when the
        // system recreates the fragment through the empty constructor.
        TaskTabAllFragment fragment = new TaskTabAllFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
        }

        // Missing arguments or a null list fall back to an empty list, so the totals, the adapter
        // and the export see zero rows instead of failing.
        if (task_array_list==null){
            task_array_list = new ArrayList<>();
        }

        // Built in onCreate rather than onCreateView, so the same adapter is reused each time the
        // view is recreated.
        task_adapter = new TaskAdapter(getContext(),task_array_list,"all");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_task_tab_all, container, false);

        // Hide Date Layout
        RelativeLayout task_date_filter_layout = (RelativeLayout) view.findViewById(R.id.task_date_filter_layout);
        // The shared layout's date filter row has no use on this tab, because it shows all tasks.
        task_date_filter_layout.setVisibility(View.GONE);

        final FloatingActionButton add_task_button = (FloatingActionButton) view.findViewById(R.id.add_task_button);
        // Opens NewTaskActivity with no task extra, unlike the item click below.
        add_task_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TaskTabAllFragment.this.getActivity(), NewTaskActivity.class);
                startActivity(i);
            }
        });

        TextView task_total_billing_text = (TextView) view.findViewById(R.id.task_total_billing_text);
        TextView task_total_time_text = (TextView) view.findViewById(R.id.task_total_time_text);

        // Calculate billing and time
        Task task;
        // Totals are computed once per view creation and are not refreshed when the list changes
        // until the view is created again.
        double total_billing = 0;
        int total_minute = 0;
        // Tasks whose Task_Start is greater than Task_End add nothing to either total. A task with
        // start 500 and end 400 is skipped, while one with start 400 and end 500 adds its billing
        // and minutes as computed by number_helper.
        for (int i=0;i<task_array_list.size();i++) {
            task = task_array_list.get(i);

            // Calculate only running or stop task
            if (task.Task_Start <= task.Task_End) {
                total_billing = total_billing + number_helper.getTotalTaskBilling(task);
                total_minute = total_minute + number_helper.getTotalTaskMinute(task);
            }
        }

        // Billing gets two decimals after the currency prefix in the default locale, so a total of
        // 12.5 shows as the prefix followed by 12.50.
        task_total_billing_text.setText(TaskFragment.getCurrency() + String.format("%.2f", total_billing));
        task_total_time_text.setText(number_helper.format_minutes_display(total_minute));

        task_list = (ListView) view.findViewById(R.id.task_list);
        task_list.setAdapter(task_adapter);

        // Unlike the add button, the tapped task goes along as the "data" extra to
        // NewTaskActivity.
        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Task task = task_adapter.getItem(position);

                Intent i = new Intent(TaskTabAllFragment.this.getActivity(), NewTaskActivity.class);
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

    @Override
    public void onResume(){
        super.onResume();
        // The casts below need the fragment attached, a host that is an AppCompatActivity with a
        // support action bar, and an application that is an AnalyticsApplication.
        if (TaskTabAllFragment.this.isAdded()) {
            ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            actionBar.setTitle("Tasks");

            // Track App Analytics
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Tasks All");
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
                        // No parameters are passed, so params is empty in doInBackground.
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
     * Builds the spreadsheet on a background thread. doInBackground returns an empty string on
     * success and an error message on failure, which onPostExecute then shows.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String returnVal;

            returnVal = "";

            // The file goes to the public Downloads directory under the same fixed name on every
            // export.
            String path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath();

            File file = new File(path, "Tasks.xls");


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
                    // Row 0 holds the headers, so task i goes to row i+1; the third task (i = 2)
                    // lands in row 3. Each row fills columns 0 to 7 in header order.
                    for (int i=0;i<task_array_list.size();i++) {
                        task = task_array_list.get(i);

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
                    if (TaskTabAllFragment.this.isAdded()){
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);

                        returnVal = getString(R.string.error_try_again_support);
                    }
                }
                catch (WriteException e){
                    if (TaskTabAllFragment.this.isAdded()){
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
                    if (TaskTabAllFragment.this.isAdded()){
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);

                        returnVal = getString(R.string.error_try_again_support);
                    }
                }
            }
            catch (IOException e){
                // The same attached-only handling as the inner catches, for file creation, write
                // and close failures.
                if (TaskTabAllFragment.this.isAdded()){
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
