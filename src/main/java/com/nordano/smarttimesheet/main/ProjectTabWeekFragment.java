/*
 * Shows project totals for one week at a time. Tasks from the fragment arguments are filtered to
 * the displayed week, summed per project and listed, with overall billing and time totals shown
 * beneath. currentCalendar holds the first instant of the displayed week. The next and previous
 * arrows shift it by one week and call updateProjectView, which rebuilds
 * project_array_filtered_list and the list adapter. Tapping a row opens project details for that
 * week. The export menu item writes the current filtered list to an .xls file in the public
 * Downloads folder on a background task, then opens it.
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
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ProjectTabWeekFragment extends Fragment {

    private static final String ARG_DATA = "data";
    private static final String ARG_PROJECTS = "projects";

    /**
     * Every task handed in through the arguments; updateProjectView filters it on each call and
     * never changes it.
     */
    private ArrayList<Task> task_array_list;
    private HashMap<Long, Project> project_array_list;
    /**
     * Per-project totals for the displayed week, rebuilt by each updateProjectView call and read
     * later by ExcelExport, so an export always reflects the last refresh.
     */
    private ArrayList<Project> project_array_filtered_list;
    private ProjectAdapter project_adapter;
    private ListView project_list;

    /**
     * Midnight on the first day of the displayed week; the click handler, updateProjectView and
     * ExcelExport each clone it before deriving the week end, so only the arrow buttons move it.
     */
    private Calendar currentCalendar;
    /**
     * Used for both ends of the week label, e.g. "Mar 03, 2024 - Mar 09, 2024".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private TextView date_month_text;
    private ImageView date_next_image;
    private ImageView date_previous_image;

    TextView total_billing_text;
    TextView total_time_text;
    private OnFragmentInteractionListener mListener;
    /**
     * Supplied projects keyed by Id, used to copy hourly rates into the weekly aggregates and to
     * pass the full record to the details screen.
     */
    private HashMap<Long, Project> all_projects;

    public ProjectTabWeekFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with its arguments; tasks and projects travel as Serializable extras, so
     * the ArrayLists must hold serializable elements.
     */
    public static ProjectTabWeekFragment newInstance(int num, ArrayList<Task> tasks, ArrayList<Project> projects) {
        ProjectTabWeekFragment f = new ProjectTabWeekFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        // The literal "data" is the same key as ARG_DATA, which onCreate reads back.
        args.putSerializable("data", tasks);
        args.putSerializable(ARG_PROJECTS, projects);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        all_projects = new HashMap<>();
        // Indexes the project list by Id; if two projects share an Id, the later one in the list
        // replaces the earlier.
        if (getArguments() != null) {
            task_array_list = (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
            ArrayList<Project> all_projects_tmp = (ArrayList<Project>) getArguments().getSerializable(ARG_PROJECTS);
            if (all_projects_tmp != null && all_projects_tmp.size() > 0 ) {
                Project newProject;
                for (int i = 0; i < all_projects_tmp.size(); i++) {
                    newProject = all_projects_tmp.get(i);
                    all_projects.put(newProject.Id, newProject);
                }
            }
        }
        // Falls back to an empty list so updateProjectView can loop without a null check.
        if (task_array_list == null) {
            task_array_list = new ArrayList<Task>();
        }
        project_array_filtered_list = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_project_tab_all, container, false);

        FloatingActionButton add_project_button = (FloatingActionButton) view.findViewById(R.id.add_project_button);
        add_project_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewProjectActivity.class);
                startActivity(intent);
            }
        });

        date_month_text = (TextView)view.findViewById(R.id.date_month_text);

        date_next_image = (ImageView) view.findViewById(R.id.date_next_image);
        // Moving by WEEK_OF_YEAR keeps currentCalendar on the first day of a week at midnight, so
        // the range computed in updateProjectView stays aligned.
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                updateProjectView();
            }
        });
        date_previous_image = (ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                updateProjectView();
            }
        });

        total_billing_text = (TextView) view.findViewById(R.id.project_total_billing_text);
        total_time_text = (TextView) view.findViewById(R.id.project_total_time_text);

        // Snaps today back to midnight on the locale's first day of the week; for example, with
        // Sunday as first day, a Wednesday afternoon becomes the preceding Sunday 00:00:00.000.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        // Must be set before updateProjectView below, which clones it; project_list must also be
        // found first because updateProjectView calls setAdapter on it.
        currentCalendar = cal;
        project_list = (ListView)view.findViewById(R.id.project_list);
        project_adapter = new ProjectAdapter(getContext(), new ArrayList<>(project_array_filtered_list), "week");
        updateProjectView();
        // Reattaches project_adapter, which by now is the adapter updateProjectView just built,
        // not the empty one created two lines above.
        project_list.setAdapter(project_adapter);

        project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Recomputes the same range as updateProjectView: start in epoch seconds, end six
                // days later at 23:59:00, since seconds were cleared when the week start was
                // built.
                Calendar selectedWeek = (Calendar) currentCalendar.clone();
                long startDate = selectedWeek.getTimeInMillis()/1000;
                selectedWeek.add(Calendar.DAY_OF_WEEK, 6);
                selectedWeek.set(Calendar.HOUR_OF_DAY, 23);
                selectedWeek.set(Calendar.MINUTE, 59);
                long endDate = selectedWeek.getTimeInMillis() / 1000;

                Project clicked_project = project_adapter.getItem(position);
                Intent intent = new Intent(getActivity(), ProjectDetailsActivity.class);
                // Sends the full record from all_projects rather than the weekly aggregate; the
                // lookup yields null if no project with that Id was supplied.
                intent.putExtra("data", all_projects.get(clicked_project.Id));
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("dateType", "week");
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
        // The host activity must implement the listener; any other host fails right away when
        // attached.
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
     * Recomputes the week range and label, then aggregates the tasks in that range per project and
     * replaces the list adapter and the totals text. Must run after onCreateView has bound the
     * views and set currentCalendar.
     */
    public void updateProjectView() {
        double total_billing = 0.0;
        int total_minutes = 0;

        Calendar selectedWeek = (Calendar) currentCalendar.clone();
        long startDate = selectedWeek.getTimeInMillis()/1000;
        String monthText = dateFormat.format(selectedWeek.getTime());
        // Advancing a clone keeps currentCalendar at the week start; for a week starting Sunday
        // 00:00, the end becomes Saturday 23:59:00.
        selectedWeek.add(Calendar.DAY_OF_WEEK, 6);
        selectedWeek.set(Calendar.HOUR_OF_DAY, 23);
        selectedWeek.set(Calendar.MINUTE, 59);
        long endDate = selectedWeek.getTimeInMillis()/1000;
        monthText += " - " + dateFormat.format(selectedWeek.getTime());
        date_month_text.setText(monthText);

        project_array_filtered_list.clear();
        // A fresh local map, rebuilt on every call, so totals from a previous week never carry
        // over.
        HashMap<Long, Project> project_array_list = new HashMap<>();
        Task current_task;
        Project project;
        for (int i = 0; i < task_array_list.size(); i++) {
            current_task = task_array_list.get(i);
            // Tasks that end before they start are left out of both the totals and the per-project
            // sums.
            if (current_task.Task_Start > current_task.Task_End) {
                continue;
            }
            // Membership depends only on the start time, compared in epoch seconds; a task
            // starting Saturday 22:00 and ending Monday counts wholly in the week it started.
            if (current_task.Task_Start < startDate || current_task.Task_Start> endDate) {
                continue;
            }
            total_billing += number_helper.getTotalTaskBilling(current_task);
            total_minutes += number_helper.getTotalTaskMinute(current_task);
            project = project_array_list.get(current_task.Project_id);
            // The first task of a project in this week creates its aggregate, with the hourly rate
            // copied from all_projects when that Id is known; later tasks only add their minutes
            // and billing to it.
            if (project == null) {
                project = new Project();
                project.Id = current_task.Project_id;
                project.Project_Name = current_task.Project_Name;
                project.Client_Name = current_task.Client_Name;
                project.Minutes_Total = number_helper.getTotalTaskMinute(current_task);
                project.Money_Total = number_helper.getTotalTaskBilling(current_task);
                Project current_project = all_projects.get(project.Id);
                if (current_project != null) {
                    project.Project_Hour_Rate = current_project.Project_Hour_Rate;
                }
                project_array_list.put(project.Id, project);
            } else {
                project.Minutes_Total += number_helper.getTotalTaskMinute(current_task);
                project.Money_Total += number_helper.getTotalTaskBilling(current_task);
            }

        }

        // HashMap iteration order is unspecified, so rows are not sorted by name or total.
        for (Map.Entry<Long, Project> entry : project_array_list.entrySet()){
            project_array_filtered_list.add(entry.getValue());
        }

        // A new adapter over a copy of the list is built on every refresh instead of changing the
        // old adapter's data.
        project_adapter = new ProjectAdapter(getContext(), new ArrayList<>(project_array_filtered_list), "week");
        project_list.setAdapter(project_adapter);

        // Prints two decimals after the currency prefix; for example, 12.5 becomes the currency
        // followed by "12.50".
        total_billing_text.setText(ProjectFragment.getCurrency() + String.format("%.2f", total_billing));
        total_time_text.setText(number_helper.format_minutes_display(total_minutes));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips tracking when the fragment is no longer attached, since getActivity() would then
        // be unavailable.
        if(this.isAdded())
        {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Projects Weekly");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever the host or other fragments added, so only menu_project's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_project, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            // The export is handled only when HomeActivity.currentTab is 3; returning false
            // otherwise lets other handlers take the item.
            if (HomeActivity.currentTab != 3) {
                return false;
            }
            // Non-premium users get the premium dialog instead of an export; either way the item
            // counts as handled.
            if (HomeActivity.isPremium) {
                ExcelExport excelExport = new ExcelExport();
                excelExport.execute();
            } else {
                Activity activity = this.getActivity();
                if (activity instanceof HomeActivity) {
                    HomeActivity mainActivity = (HomeActivity) activity;
                    mainActivity.launchPremiumDialog();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Writes the weekly project table to an .xls file off the main thread, then opens it with a
     * viewer. Returns an error message, or an empty string on success, for onPostExecute.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {

        ExcelExport() {

        }

        @Override
        protected String doInBackground(String... vals) {
            String result = "";
            // Produces names like "Projects_Mar03-Mar09.xls" for a week from March 3 to March 9.
            SimpleDateFormat filenameDateFormat = new SimpleDateFormat("MMMdd");

            Calendar selectedWeek = (Calendar) currentCalendar.clone();
            selectedWeek.add(Calendar.DAY_OF_WEEK, 6);
            selectedWeek.set(Calendar.HOUR_OF_DAY, 23);
            selectedWeek.set(Calendar.MINUTE, 59);

            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final String downloadFolder = directory.getPath();

            File file = new File(downloadFolder, "Projects_" + filenameDateFormat.format(currentCalendar.getTime()) + "-" + filenameDateFormat.format(selectedWeek.getTime()) + ".xls");
            WorkbookSettings wbSettings = new WorkbookSettings();
            try {
                // Any IOException while creating or writing the workbook is caught by the outer
                // handler at the end.
                WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
                WritableSheet sheet = workbook.createSheet("Projects", 0);
                try {
                    // Row 0 is the header; project i is written to row i+1 in the same column
                    // order.
                    sheet.addCell(new Label(0, 0, "Name"));
                    sheet.addCell(new Label(1, 0, "Client"));
                    sheet.addCell(new Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new Label(3, 0, "Time"));
                    // Total column header shows the currency
                    sheet.addCell(new Label(4, 0, "Total(" + ProjectFragment.getCurrency() + ")"));

                    // Rate and total are stored as numeric cells in 0.00 format, so spreadsheet
                    // formulas can use them, while time is stored as text.
                    NumberFormat decimalNo = new NumberFormat("0.00");
                    WritableCellFormat doubleFormat = new WritableCellFormat(decimalNo);

                    for (int i = 0; i < project_array_filtered_list.size(); i++) {
                        Project current_project = project_array_filtered_list.get(i);
                        // 0,0 is Column 0, Row 0
                        sheet.addCell(new Label(0, i+1, current_project.Project_Name));
                        sheet.addCell(new Label(1, i+1, current_project.Client_Name));
                        sheet.addCell(new jxl.write.Number(2, i+1, current_project.Project_Hour_Rate, doubleFormat));
                        // Time is written as text using a pattern that ends in ":00".
                        sheet.addCell(new Label(3, i+1, number_helper.format_minutes_display(current_project.Minutes_Total, "%02d:%02d:00")));
                        sheet.addCell(new jxl.write.Number(4, i+1, current_project.Money_Total, doubleFormat));
                    }
                } catch (RowsExceededException e) {
                    // The error message is set only while the fragment is attached, because
                    // getString needs it.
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

                // Runs even after a cell error, so the rows written before the failure are still
                // saved.
                workbook.write();
                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;

                    // A view intent for the file URI with the Excel MIME type lets the user choose
                    // an app; FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the back stack.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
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
                if (isAdded()) {
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    application.trackException(e);
                    result = getString(R.string.error_try_again_support);
                }
            }

            // Returns the empty string unless one of the handlers above set an error message.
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
}
