/*
 * Shows projects for one selected day: tasks from the arguments are filtered to that day, grouped
 * by project id, and summed into per-project and overall billing and time. onCreate indexes the
 * full project list by id. onCreateView sets the selected day to today at midnight and wires the
 * previous and next arrows; each arrow shifts the day and calls updateProjectView to rebuild the
 * list, totals and header. Row clicks open project details with the day's start and end seconds,
 * and the export task writes the current day's aggregated rows to an Excel file.
 */
package com.nordano.smarttimesheet.main;

import android.app.Activity;
import android.content.Context;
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
import com.nordano.smarttimesheet.adapter.ProjectAdapter;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Project;
import com.nordano.smarttimesheet.model.Task;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProjectTabDayFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProjectTabDayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProjectTabDayFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_DATA = "data";
    /**
     * Bundle key for the full project list, used to look up rates and detail objects by id.
     */
    private static final String ARG_PROJECTS = "projects";

    /**
     * All tasks handed in; updateProjectView filters them per day and never changes them.
     */
    private ArrayList<Task> task_array_list;
    private HashMap<Long, Project> project_array_list;
    /**
     * Per-project aggregates for the selected day, cleared and refilled by updateProjectView and
     * read by the export task.
     */
    private ArrayList<Project> project_array_filtered_list;
    /**
     * Every project from the arguments keyed by Id, empty if none were passed; supplies the hour
     * rate for aggregates and the full object sent to details.
     */
    private HashMap<Long, Project> all_projects;

    private ProjectAdapter project_adapter;
    private ListView project_list;

    private TextView date_month_text;
    private ImageView date_next_image;
    private ImageView date_previous_image;

    TextView total_billing_text;
    TextView total_time_text;

    /**
     * Selected day at local midnight, set in onCreateView; updateProjectView, the arrows, row
     * clicks and the export all rely on it being non-null.
     */
    private Calendar currentCalendar;
    private OnFragmentInteractionListener mListener;

    /**
     * Header format: month abbreviation, two-digit day, four-digit year.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    public ProjectTabDayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment ProjectTabDayFragment.
     */
    public static ProjectTabDayFragment newInstance(int num, ArrayList<Task> array_task, ArrayList<Project> projects) {
        ProjectTabDayFragment fragment = new ProjectTabDayFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putSerializable(ARG_DATA, array_task);
        args.putSerializable(ARG_PROJECTS, projects);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created before arguments are read, so lookups in updateProjectView and the click handler
        // work even with no arguments.
        all_projects = new HashMap<>();
        if (getArguments() != null) {
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);

            // Populate all projects map
            ArrayList<Project> all_projects_tmp = (ArrayList<Project>) getArguments().getSerializable(ARG_PROJECTS);
            // If two projects share an Id, the later one in the list wins.
            if (all_projects_tmp != null && all_projects_tmp.size() > 0) {
                for (int i = 0; i < all_projects_tmp.size(); i++) {
                    Project project_tmp = all_projects_tmp.get(i);
                    all_projects.put(project_tmp.Id, project_tmp);
                }
            }
        }

        if (task_array_list == null) {
            task_array_list = new ArrayList<>();
        }

        // Starts empty; the first fill happens when onCreateView calls updateProjectView.
        project_array_filtered_list = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_project_tab_all, container, false);

        FloatingActionButton add_project_button = (FloatingActionButton) view.findViewById(R.id.add_project_button);
        add_project_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewProjectActivity.class);
                startActivity(intent);
            }
        });

        date_month_text = (TextView) view.findViewById(R.id.date_month_text);

        date_next_image = (ImageView) view.findViewById(R.id.date_next_image);
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add carries over month and year boundaries, e.g. the last day of a year plus one
                // day gives the first day of the next year.
                currentCalendar.add(Calendar.DAY_OF_YEAR, 1);

                updateProjectView();
            }
        });

        date_previous_image = (ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.DAY_OF_YEAR, -1);

                updateProjectView();
            }
        });

        total_billing_text = (TextView) view.findViewById(R.id.project_total_billing_text);
        total_time_text = (TextView) view.findViewById(R.id.project_total_time_text);

        Calendar calendar = Calendar.getInstance();
        // Clearing every time field leaves today's date at 00:00:00.000 local time, which
        // updateProjectView treats as the day's start.
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        currentCalendar = calendar;

        project_list = (ListView) view.findViewById(R.id.project_list);
        // Placeholder adapter; updateProjectView, called next, replaces project_adapter and sets
        // it on the list.
        project_adapter = new ProjectAdapter(getContext(), new ArrayList<>(project_array_filtered_list), "day");

        updateProjectView();

        // Sets again the adapter that updateProjectView just created, so the field and the list
        // agree.
        project_list.setAdapter(project_adapter);

        project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works on a clone so the selected day itself is not moved to 23:59.
                Calendar cal = (Calendar) currentCalendar.clone();

                // Set start date
                cal.clear(Calendar.HOUR_OF_DAY);
                // Seconds since the epoch, the same units compared against Task_Start in
                // updateProjectView.
                long startDate = cal.getTimeInMillis() / 1000;

                // Set end date
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                long endDate = cal.getTimeInMillis() / 1000;

                Project project_item = project_adapter.getItem(position);

                Intent intent = new Intent(getActivity(), ProjectDetailsActivity.class);
                // Sends the full project from the arguments, not the day aggregate shown in the
                // row; the value is null if that Id was not in the passed project list.
                intent.putExtra("data", all_projects.get(project_item.Id));
                // The details screen gets the same midnight-to-23:59:00 window that built the row.
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("dateType", "day");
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Rebuilds the list, totals and header for currentCalendar. A task counts when its start is
     * not after its end and its start, in seconds, lies from midnight to 23:59:00 inclusive. A new
     * adapter is made on each call, so row positions follow project_array_filtered_list, whose
     * order comes from HashMap iteration, not task order.
     */
    public void updateProjectView() {
        Calendar cal = (Calendar) currentCalendar.clone();

        // Set start date
        cal.clear(Calendar.HOUR_OF_DAY);
        long start_date = cal.getTimeInMillis() / 1000;

        // Set end date
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        // Only hour and minute are set, so seconds stay 0; on a day without a clock change,
        // midnight at S gives an end of S + 86340.
        long end_date = cal.getTimeInMillis() / 1000;

        // cal is still on the selected date, so the header shows that day.
        date_month_text.setText(dateFormat.format(cal.getTime()));

        project_array_filtered_list.clear();
        // Local map keyed by project id that groups the day's tasks; it shadows the field of the
        // same name.
        HashMap<Long, Project> project_array_list = new HashMap<>();

        double total_billing = 0;
        int total_minute = 0;

        for (int i = 0; i < task_array_list.size(); i++) {
            Task task = task_array_list.get(i);

            // With the day starting at S, a task from S + 3600 to S + 7200 counts; one whose end
            // is before its start, or which starts the day before, is skipped even if it runs into
            // this day.
            if (task.Task_Start > task.Task_End || task.Task_Start < start_date || task.Task_Start > end_date)
                continue;

            // Overall totals add each counted task once, whatever its project.
            total_billing += number_helper.getTotalTaskBilling(task);
            total_minute += number_helper.getTotalTaskMinute(task);

            Project project = project_array_list.get(task.Project_id);

            // The first task of a project seeds the aggregate with its own minutes and billing;
            // later tasks with the same Project_id add to it, e.g. tasks of 30 and 45 minutes give
            // one row of 75.
            if (project == null) {
                // New Project
                project = new Project();
                project.Id = task.Project_id;
                project.Project_Name = task.Project_Name;
                project.Client_Name = task.Client_Name;
                project.Minutes_Total = number_helper.getTotalTaskMinute(task);
                project.Money_Total = number_helper.getTotalTaskBilling(task);

                Project project_tmp = all_projects.get(project.Id);
                if (project_tmp != null) {
                    // The rate comes from the passed project list; if the Id is missing, the new
                    // Project keeps its default rate.
                    project.Project_Hour_Rate = project_tmp.Project_Hour_Rate;
                }

                project_array_list.put(project.Id, project);
            } else {
                // Existing Project
                project.Minutes_Total += number_helper.getTotalTaskMinute(task);
                project.Money_Total += number_helper.getTotalTaskBilling(task);
            }
        }

        for(Map.Entry<Long, Project> entry : project_array_list.entrySet()) {
            project_array_filtered_list.add(entry.getValue());
        }

        // A fresh adapter over a copy of the list, so the view shows this rebuild.
        project_adapter = new ProjectAdapter(getContext(), new ArrayList<>(project_array_filtered_list), "day");
        project_list.setAdapter(project_adapter);

        // Same two-decimal format as the all tab; a day with no tasks shows the currency and 0.00.
        total_billing_text.setText(ProjectFragment.getCurrency() + String.format("%.2f", total_billing));
        total_time_text.setText(number_helper.format_minutes_display(total_minute));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAdded()) {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Projects Daily");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.menu_project, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled only when the static HomeActivity.currentTab equals 3, the same check the all
        // tab makes; otherwise false passes the item on.
        if (id == R.id.action_export && HomeActivity.currentTab == 3) {
            if (HomeActivity.isPremium) {
                ExcelExport excel_export = new ExcelExport();
                excel_export.execute();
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
     * Exports the rows of the day currently shown; same flow as the all tab's export, but with a
     * per-day file name and the aggregated list.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // Local format that shadows the header format field; gives the month abbreviation and
            // two-digit day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMdd");

            // currentCalendar is read on the background thread, so the file name uses the day
            // selected when this line runs.
            String f_name = "Projects_" + dateFormat.format(currentCalendar.getTime());

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File file = new File(path, f_name + ".xls");

            WorkbookSettings wbSettings = new WorkbookSettings();
            WritableWorkbook workbook = null;

            try {
                workbook = Workbook.createWorkbook(file, wbSettings);

                // The sheet is always named Projects; only the file name carries the day.
                WritableSheet sheet = workbook.createSheet("Projects", 0);
                try {
                    sheet.addCell(new jxl.write.Label(0, 0, "Name"));
                    sheet.addCell(new jxl.write.Label(1, 0, "Client"));
                    sheet.addCell(new jxl.write.Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new jxl.write.Label(3, 0, "Time"));
                    sheet.addCell(new jxl.write.Label(4, 0, "Total(" + ProjectFragment.getCurrency() + ")"));

                    jxl.write.NumberFormat decimalNo = new jxl.write.NumberFormat("0.00");
                    WritableCellFormat doubleFormat = new WritableCellFormat(decimalNo);

                    // Exports what updateProjectView last built; row i goes on sheet row i + 1
                    // below the header.
                    for (int i = 0; i < project_array_filtered_list.size(); i++) {
                        Project project = project_array_filtered_list.get(i);
                        sheet.addCell(new jxl.write.Label(0, i + 1, project.Project_Name));
                        sheet.addCell(new jxl.write.Label(1, i + 1, project.Client_Name));
                        sheet.addCell(new jxl.write.Number(2, i + 1, project.Project_Hour_Rate, doubleFormat));
                        // Time is a text cell from the minutes helper, with seconds fixed at 00.
                        sheet.addCell(new jxl.write.Label(3, i + 1, number_helper.format_minutes_display(project.Minutes_Total, "%02d:%02d:00")));
                        sheet.addCell(new jxl.write.Number(4, i + 1, project.Money_Total, doubleFormat));
                    }
                } catch (RowsExceededException e) {
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                } catch (WriteException e) {
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                }

                // write() before close() flushes the sheet to the file; a failed cell write still
                // reaches this point.
                workbook.write();
                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                    // NO_HISTORY keeps the viewer out of the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } catch (WriteException e) {
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(e);
                        result = getString(R.string.error_try_again_support);
                    }
                }
            } catch (IOException e) {
                // getString needs an attached fragment, so a detached fragment returns the empty
                // result and no toast is shown.
                if (isAdded()) {
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    application.trackException(e);
                    result = getString(R.string.error_try_again_support);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // An export error is shown here, on the main thread.
            if (result.length() > 0 && isAdded()) {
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
        void onFragmentInteraction(Uri uri);
    }
}
