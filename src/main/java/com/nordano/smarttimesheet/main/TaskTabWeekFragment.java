/*
 * Shows the tasks whose start time falls within one calendar week, lets the user step back and
 * forward a week at a time, totals their billing and minutes, and can export that week to an .xls
 * file. onCreate takes the full task list from the "data" argument when arguments exist.
 * onCreateView sets currentCalendar to the start of the current week and calls updateTaskView.
 * updateTaskView refills task_array_filtered_list, which is the same list object the adapter
 * displays and the ExcelExport task writes out. Export runs in the background, writes a workbook
 * to public Downloads, then opens it with a viewer.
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
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class TaskTabWeekFragment extends Fragment {
    private static final String ARG_DATA = "data";
    /**
     * Formats both ends of the week range shown in date_month_text, for example "Mar 02, 2020 -
     * Mar 08, 2020" style text.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private ArrayList<Task> task_array_list;
    /**
     * The subset of task_array_list for the displayed week. It is created once in onCreate and
     * only cleared and refilled afterwards, so the adapter built on it keeps seeing the current
     * week.
     */
    private ArrayList<Task> task_array_filtered_list;
    private TaskAdapter task_adapter;
    TextView task_total_billing_text;
    TextView task_total_time_text;
    private OnFragmentInteractionListener mListener;
    private ListView task_list;
    private TextView date_month_text;
    private ImageView date_next_image;
    private ImageView date_previous_image;
    /**
     * The first day of the displayed week at midnight; the arrows move it by whole weeks and every
     * week-bound calculation clones it rather than changing it.
     */
    private Calendar currentCalendar;
    public TaskTabWeekFragment() {
    }

    /**
     * No arguments bundle is attached here, so onCreate leaves task_array_list unset for an
     * instance made this way.
     */
    public static TaskTabWeekFragment newInstance() {
        TaskTabWeekFragment fragment = new TaskTabWeekFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        task_array_filtered_list = new ArrayList<>();
        if (getArguments() != null) {
            // The cast is unchecked; the argument must hold an ArrayList of Task under the "data"
            // key.
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_task_tab_all, container, false);
        FloatingActionButton add_task_button = (FloatingActionButton) view.findViewById(R.id.add_task_button);
        add_task_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without extras NewTaskActivity gets no task, unlike the item click below, which
                // passes the tapped task under "data".
                Intent intent = new Intent(getActivity(), NewTaskActivity.class);
                startActivity(intent);
            }
        });
        date_month_text = (TextView) view.findViewById(R.id.date_month_text);
        date_next_image = (ImageView) view.findViewById(R.id.date_next_image);
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding to WEEK_OF_YEAR keeps the day-of-week and midnight time, so
                // currentCalendar stays on the first day of a week across year boundaries.
                currentCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                updateTaskView();
            }
        });
        date_previous_image = (ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                updateTaskView();
            }
        });
        task_total_billing_text = (TextView) view.findViewById(R.id.task_total_billing_text);
        task_total_time_text = (TextView) view.findViewById(R.id.task_total_time_text);

        // Builds midnight of the current week's first day. For example, on a Wednesday afternoon
        // with Sunday as the locale's first day, the result is the preceding Sunday at
        // 00:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        // get start of this week in milliseconds
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        currentCalendar = cal;
        // This runs before task_adapter exists, which is why updateTaskView checks the adapter for
        // null; the adapter created next already wraps the filled list.
        updateTaskView();

        task_adapter = new TaskAdapter(getContext(), task_array_filtered_list, "week");

        task_list = (ListView) view.findViewById(R.id.task_list);
        task_list.setAdapter(task_adapter);
        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item at this position is passed to NewTaskActivity so that it can
                // edit that task.
                final Task item = task_adapter.getItem(position);
                Intent intent = new Intent(getActivity(), NewTaskActivity.class);
                intent.putExtra("data", item);
                startActivity(intent);
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * A host activity that does not implement OnFragmentInteractionListener fails here with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Cleared so that onButtonPressed does nothing once the fragment is no longer attached.
        mListener = null;
    }

    /**
     * Recomputes the week bounds from currentCalendar, refreshes the range label, refilters the
     * tasks and recalculates both totals. It must run after the views are looked up in
     * onCreateView, because it writes to them.
     */
    public void updateTaskView() {
        Calendar c = (Calendar) currentCalendar.clone();
        // Converted to whole seconds, because Task_Start is compared against these bounds in that
        // unit.
        long startDate = c.getTimeInMillis() / 1000;
        String startText = dateFormat.format(c.getTime());
        //get endDate
        c.add(Calendar.DAY_OF_WEEK, 6);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        long endDate = c.getTimeInMillis() / 1000;
        String endText = dateFormat.format(c.getTime());
        String dateText = startText + " - " + endText;
        date_month_text.setText(dateText);
        task_array_filtered_list.clear();
        for (int i = 0; i < task_array_list.size(); i++) {
            final Task item = task_array_list.get(i);
            if (item.Task_Start >= startDate && item.Task_Start <= endDate) {
                task_array_filtered_list.add(item);
            }
        }
        // task_adapter is null on the first call from onCreateView.
        if (task_adapter != null) {
            task_adapter.notifyDataSetChanged();
        }
        double total_billing = 0;
        int total_minutes = 0;
        for (int i = 0; i < task_array_filtered_list.size(); i++) {
            final Task item = task_array_filtered_list.get(i);
            // Tasks whose start is after their end stay in the list but are left out of both
            // totals.
            if (item.Task_Start <= item.Task_End) {
                total_billing += number_helper.getTotalTaskBilling(item);
                total_minutes += number_helper.getTotalTaskMinute(item);
            }
        }
        // Billing is shown with two decimals after the currency prefix; a total of 12.5 shows as
        // the currency followed by "12.50".
        task_total_billing_text.setText(TaskFragment.getCurrency() + String.format("%.2f", total_billing));
        task_total_time_text.setText(number_helper.format_minutes_display(total_minutes));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Tasks Weekly");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops menu items that other fragments added from appearing twice
        // alongside menu_task.
        menu.clear();
        inflater.inflate(R.menu.menu_task, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_export && HomeActivity.currentTab == 2) {
            // Premium users get the background export. Others get the premium dialog, but only
            // when the host is a HomeActivity. Either way the item counts as handled.
            if (HomeActivity.isPremium) {
                ExcelExport exporter = new ExcelExport();
                exporter.execute();
            } else {
                Activity activity = getActivity();
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).launchPremiumDialog();
                }
            }
            return true;
        }

        return false;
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
     * Writes the currently filtered week's tasks as one sheet and returns an empty string on
     * success or a message for onPostExecute on failure.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String result = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMdd");
            // Recomputes the same end of week as updateTaskView, so that the file name covers the
            // displayed range.
            Calendar end = (Calendar) currentCalendar.clone();
            end.add(Calendar.DAY_OF_WEEK, 6);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            String dirPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath();
            // The name is "Tasks_" plus the start and end days in MMMdd form, so re-exporting the
            // same week targets the same file in Downloads.
            File file = new File(dirPath, "Tasks_" + dateFormat.format(currentCalendar.getTime()) + "-" +
                    dateFormat.format(end.getTime()) + ".xls");
            jxl.WorkbookSettings wbSettings = new jxl.WorkbookSettings();
            WritableWorkbook workbook;
            try {
                workbook = Workbook.createWorkbook(file, wbSettings);
                WritableSheet sheet = workbook.createSheet("Tasks", 0);
                try {
                    // Column 3 holds the date cells, and this sets its width to 10 characters.
                    sheet.setColumnView(3, 10);
                    // Row 0 holds eight headers in columns 0 to 7; each task then fills row i + 1
                    // in the same column order.
                    Label label = new Label(0, 0, "Name");
                    sheet.addCell(label);
                    label = new Label(1, 0, "Project");
                    sheet.addCell(label);
                    label = new Label(2, 0, "Rate/Hour");
                    sheet.addCell(label);
                    label = new Label(3, 0, "Date");
                    sheet.addCell(label);
                    label = new Label(4, 0, "Start");
                    sheet.addCell(label);
                    label = new Label(5, 0, "End");
                    sheet.addCell(label);
                    label = new Label(6, 0, "Time");
                    sheet.addCell(label);
                    label = new Label(7, 0, "Total(" + TaskFragment.getCurrency() + ")");
                    sheet.addCell(label);
                    // Rate and total cells use a two-decimal number format. The start and end
                    // cells show only the clock time in 12-hour form, while the date column uses
                    // the library's default date format.
                    jxl.write.NumberFormat nf = new jxl.write.NumberFormat("0.00");
                    WritableCellFormat numberFormat = new WritableCellFormat(nf);
                    jxl.write.DateFormat df = new jxl.write.DateFormat("hh:mm a");
                    WritableCellFormat timeFormat = new WritableCellFormat(df);
                    for (int i = 0; i < task_array_filtered_list.size(); i++) {
                        Task item = task_array_filtered_list.get(i);
                        label = new Label(0, i + 1, item.Task_Name);
                        sheet.addCell(label);
                        label = new Label(1, i + 1, item.Project_Name);
                        sheet.addCell(label);
                        jxl.write.Number number = new jxl.write.Number(2, i + 1, item.Task_Hour_Rate.doubleValue(), numberFormat);
                        sheet.addCell(number);
                        // Columns 3 and 4 both come from Task_Start: one shows its date and the
                        // other its time of day.
                        DateTime dateTime = new DateTime(3, i + 1, number_helper.unixToDate(item.Task_Start));
                        sheet.addCell(dateTime);
                        dateTime = new DateTime(4, i + 1, number_helper.unixToDate(item.Task_Start), timeFormat);
                        sheet.addCell(dateTime);
                        dateTime = new DateTime(5, i + 1, number_helper.unixToDate(item.Task_End), timeFormat);
                        sheet.addCell(dateTime);
                        // The duration is written as a text label rather than a number, so
                        // spreadsheet sums will not include it.
                        label = new Label(6, i + 1, number_helper.format_minutes_display(item.Total_Minutes, "%02d:%02d:00"));
                        sheet.addCell(label);
                        number = new jxl.write.Number(7, i + 1, item.Total_Money, numberFormat);
                        sheet.addCell(number);
                    }
                } catch (RowsExceededException e) {
                    // A failure is recorded and reported only while the fragment is attached,
                    // because getActivity and getString need a host. Once detached, result stays
                    // empty and no message appears.
                    if (TaskTabWeekFragment.this.isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                } catch (WriteException e) {
                    if (TaskTabWeekFragment.this.isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                }
                // Reached even after a cell-writing failure, so the rows written up to that point
                // are still saved to the file.
                workbook.write();
                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;
                    // Asks another app to open the saved file as an Excel workbook;
                    // FLAG_ACTIVITY_NO_HISTORY keeps that viewer out of the back stack once the
                    // user leaves it.
                    Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(file);
                    targetIntent.setDataAndType(uri, "application/vnd.ms-excel");
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(targetIntent);
                } catch (WriteException e) {
                    if (TaskTabWeekFragment.this.isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                }
            } catch (IOException e) {
                // Covers failures to create, write or close the file; in this case nothing is
                // opened.
                if (TaskTabWeekFragment.this.isAdded()) {
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    application.trackException(e);
                    result = getString(R.string.error_try_again_support);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String param) {
            // An export error is shown here, on the main thread.
            if (param.length() > 0 && isAdded()) {
                // An empty param means either success or that the fragment was detached when the
                // error happened, and neither case shows a toast.
                Toast.makeText(getContext(), param, Toast.LENGTH_LONG).show();
            }
        }
    }
}
