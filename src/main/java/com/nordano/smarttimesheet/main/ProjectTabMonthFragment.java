/*
 * Shows each project's logged time and billing for one calendar month, built from the tasks and
 * projects passed in through the fragment arguments. onCreate unpacks those arguments.
 * onCreateView wires the month arrows, the list and the add button. updateProjectView works out
 * the month range from currentCalendar, groups the tasks into per-project rows, and rebuilds the
 * adapter and the totals. currentCalendar is shared state: the arrows shift it, updateProjectView
 * and the list click handler rewrite its day and time, and the export task reads it to name the
 * file.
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

public class ProjectTabMonthFragment extends Fragment {
    private static final String ARG_DATA = "data";

    /**
     * Every task passed in, across all months; never null after onCreate.
     */
    private ArrayList<Task> task_array_list;
    /**
     * Projects from the arguments keyed by Id, used to copy hourly rates into the monthly rows and
     * to hand the full project to the details screen.
     */
    private HashMap<Long,Project> all_projects;
    /**
     * Per-month aggregates keyed by project Id, replaced with a new map on each updateProjectView
     * call.
     */
    private HashMap<Long,Project> project_array_list;
    /**
     * Rows shown in the list and written by the export, in the iteration order of
     * project_array_list, which a HashMap does not fix.
     */
    private ArrayList<Project> project_array_filtered_list;
    private ProjectAdapter project_adapter;
    private OnFragmentInteractionListener mListener;
    private ListView project_list;
    /**
     * Formats the month heading as the full month name and year in the default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
    private ImageView date_next_image;
    private ImageView date_previous_image;
    /**
     * The month on display; after updateProjectView it rests on the last day of that month at
     * 23:59.
     */
    private Calendar currentCalendar;
    private static final String ARG_PROJECTS = "projects";
    private TextView date_month_text;
    TextView total_billing_text;
    TextView total_time_text;

    public ProjectTabMonthFragment() {
        // Required empty public constructor
    }

    /**
     * Stores "num", the tasks under "data", the ARG_DATA key, and the projects under
     * ARG_PROJECTS, which fill all_projects.
     */
    public static ProjectTabMonthFragment newInstance(int num,ArrayList<Task> tasks,ArrayList<Project> projects) {
        ProjectTabMonthFragment fragment = new ProjectTabMonthFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putSerializable("data", tasks);
        args.putSerializable(ARG_PROJECTS, projects);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created before the argument check so it is empty rather than null when no arguments are
        // set.
        all_projects=new HashMap<>();
        if (getArguments() != null) {
            task_array_list= (ArrayList<Task>) getArguments().getSerializable(ARG_DATA);
            ArrayList<Project>  all_projects_tmp= (ArrayList<Project>) getArguments().getSerializable(ARG_PROJECTS);
            if(all_projects_tmp!=null && all_projects_tmp.size()>0){
                for(int i=0;i<all_projects_tmp.size();i++){
                    Project newProject=all_projects_tmp.get(i);
                    all_projects.put(newProject.Id,newProject);
                }
            }
        }
        // Gives the loop in updateProjectView a list to walk even when the arguments carried no
        // tasks.
        if(task_array_list==null){
            task_array_list=new ArrayList<>();
        }
        project_array_filtered_list=new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_project_tab_all, container, false);
        FloatingActionButton add_project_button = (FloatingActionButton) view.findViewById(R.id.add_project_button);
        add_project_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getActivity(), NewProjectActivity.class);
                startActivity(intent);
            }
        });
        date_month_text=(TextView) view.findViewById(R.id.date_month_text);
        date_next_image=(ImageView) view.findViewById(R.id.date_next_image);
        date_next_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a month from the last-day position clamps to the shorter month, e.g. day
                // 31 plus one month into a 30-day month lands on day 30; updateProjectView then
                // moves it back to day 1.
                currentCalendar.add(Calendar.MONTH, 1);
                updateProjectView();
            }
        });
        date_previous_image=(ImageView) view.findViewById(R.id.date_previous_image);
        date_previous_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentCalendar.add(Calendar.MONTH, -1);
                updateProjectView();
            }
        });

        total_billing_text=(TextView) view.findViewById(R.id.project_total_billing_text);
        total_time_text=(TextView) view.findViewById(R.id.project_total_time_text);

        // Starts on the first of the current month at midnight. Seconds and milliseconds are
        // cleared here and never set again, so every range end computed later falls at 23:59:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        currentCalendar=c;
        project_list=(ListView)view.findViewById(R.id.project_list);
        // Starts from an empty list; the updateProjectView call below replaces this adapter with
        // one for the current month.
        project_adapter=new ProjectAdapter(getContext(),new ArrayList<Project>(project_array_filtered_list),"month");

        // Must come after currentCalendar, date_month_text, the total views and project_list are
        // assigned, since it reads all of them.
        updateProjectView();
        project_list.setAdapter(project_adapter);

        project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Recomputes the same month range as updateProjectView, which again leaves
                // currentCalendar on the last day at 23:59.
                currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
                currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
                currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCalendar.set(Calendar.MINUTE, 0);
                long startDate = currentCalendar.getTimeInMillis() / 1000;

                currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
                currentCalendar.set(Calendar.MINUTE, 59);
                long endDate = currentCalendar.getTimeInMillis() / 1000;

                // The tapped row is the monthly aggregate, so the details screen gets the full
                // project from all_projects, plus the month bounds as second counts.
                Project project=project_adapter.getItem(i);
                Intent intent = new Intent(getActivity(), ProjectDetailsActivity.class);
                intent.putExtra("data",all_projects.get(project.Id));
                intent.putExtra("startDate",startDate);
                intent.putExtra("endDate",endDate);
                intent.putExtra("dateType","month");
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
        // The host activity must implement the listener; otherwise attaching throws a
        // RuntimeException naming the context.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void updateProjectView(){
        currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.set(Calendar.MINUTE, 0);
        // Milliseconds divided by 1000 give whole seconds, the unit the task start times are
        // compared in below.
        long startDate = currentCalendar.getTimeInMillis() / 1000;

        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        currentCalendar.set(Calendar.HOUR_OF_DAY, 23);
        currentCalendar.set(Calendar.MINUTE, 59);
        long endDate = currentCalendar.getTimeInMillis() / 1000;
        date_month_text.setText(dateFormat.format(currentCalendar.getTime()));
        // Clearing and rebuilding on every call keeps rows from piling up as the month changes.
        project_array_filtered_list.clear();
        Task task;
        project_array_list=new HashMap<>();
        double totalBilling=0;
        int totalTime=0;
        for(int i=0;i<task_array_list.size();i++){
            task= task_array_list.get(i);
            // A task whose start is after its end is left out of both the rows and the totals.
            if(task.Task_Start>task.Task_End){

            }else if(task.Task_Start>=startDate && task.Task_Start<=endDate){
                totalBilling+=number_helper.getTotalTaskBilling(task);
                totalTime+=number_helper.getTotalTaskMinute(task);
                Project project=project_array_list.get(task.Project_id);
                // The first task of a project in this month creates its row with that task's
                // minutes and billing, and later tasks add to it. For example, tasks of 30 and 45
                // minutes on one project give Minutes_Total 75.
                if( project==null){
                    project=new Project();
                    project.Id=task.Project_id;
                    project.Project_Name=task.Project_Name;
                    project.Client_Name=task.Client_Name;
                    project.Minutes_Total= number_helper.getTotalTaskMinute(task);
                    project.Money_Total=number_helper.getTotalTaskBilling(task);
                    // The hourly rate comes from the full project. If the Id is missing from
                    // all_projects, the row keeps whatever rate a new Project starts with.
                    Project currentProject=all_projects.get(project.Id);
                    if(currentProject!=null){
                        project.Project_Hour_Rate=currentProject.Project_Hour_Rate;
                    }
                    project_array_list.put(project.Id,project);
                }else{
                    project.Minutes_Total+= number_helper.getTotalTaskMinute(task);
                    project.Money_Total+=number_helper.getTotalTaskBilling(task);
                }
            }
        }

        for (Map.Entry<Long, Project> entry : project_array_list .entrySet()) {
            project_array_filtered_list.add(entry.getValue());
        }
        // A fresh adapter is set instead of updating the old one, so the list matches
        // project_array_filtered_list as built by this call.
        project_adapter=new ProjectAdapter(getContext(),new ArrayList<Project>(project_array_filtered_list),"month");
        project_list.setAdapter(project_adapter);
        // Billing shows the currency prefix and two decimals, e.g. 12.5 becomes 12.50, with the
        // default locale's decimal separator.
        total_billing_text.setText(ProjectFragment.getCurrency()+String.format("%.2f",totalBilling));
        total_time_text.setText(number_helper.format_minutes_display(totalTime));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking needs getActivity, so it runs only while the fragment is attached.
        if(isAdded()){
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Projects Monthly");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating the project menu, so they are not
        // repeated.
        menu.clear();
        inflater.inflate(R.menu.menu_project, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export is handled only while HomeActivity.currentTab is 3. Returning false otherwise
        // leaves the item to other handlers.
        if(item.getItemId()==R.id.action_export && HomeActivity.currentTab==3){
            // Users who are not premium get the premium dialog instead, and the item still counts
            // as handled.
            if(HomeActivity.isPremium) {
                ExcelExport export = new ExcelExport();
                export.execute();
            }else {
                Activity homeActivity = getActivity();
                if (homeActivity instanceof HomeActivity) {
                    ((HomeActivity) homeActivity).launchPremiumDialog();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the rows currently in project_array_filtered_list, which is the month on screen, to
     * an .xls file in Downloads and then opens it. The result string is empty unless the
     * export failed, when it holds the error shown to the user.
     */
    private class ExcelExport extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... strings) {
            String result="";
            SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMMyyyy");
            // The file goes to the public Downloads directory on external storage.
            String path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            // The name joins the month name and year, with no space, from currentCalendar as it
            // stands when the export runs.
            File file=new File(path,"Projects_"+monthDateFormat.format(currentCalendar.getTime())+".xls");
            WorkbookSettings wbSettings = new WorkbookSettings();
            try {
                WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);

                // Row 0 holds the headers; project i goes on row i+1.
                WritableSheet sheet = workbook.createSheet("Projects", 0);
                try {
                    sheet.addCell(new Label(0, 0, "Name"));
                    sheet.addCell(new Label(1, 0, "Client"));
                    sheet.addCell(new Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new Label(3, 0, "Time"));
                    sheet.addCell(new Label(4, 0, "Total("+ProjectFragment.getCurrency()+")"));
                    NumberFormat decimalNo = new NumberFormat( "0.00" );
                    WritableCellFormat numberFormat = new WritableCellFormat(decimalNo);
                    Project currentProject;
                    for(int i=0;i<project_array_filtered_list.size();i++){
                        currentProject= project_array_filtered_list.get(i);
                        sheet.addCell(new Label(0, i+1, currentProject.Project_Name));
                        sheet.addCell(new Label(1, i+1, currentProject.Client_Name));
                        // Rate and total are numeric cells shown with two decimals, while time is
                        // written as text.
                        sheet.addCell(new jxl.write.Number(2, i+1, currentProject.Project_Hour_Rate,numberFormat));
                        // Minutes_Total is rendered with the hours:minutes pattern and a fixed :00
                        // seconds part.
                        sheet.addCell(new Label(3, i+1, number_helper.format_minutes_display(currentProject.Minutes_Total,"%02d:%02d:00")));
                        sheet.addCell(new jxl.write.Number(4, i+1, currentProject.Money_Total,numberFormat));
                    }
                } catch (RowsExceededException ex) {
                    // An error is recorded only while the fragment is still added, because
                    // getActivity and getString need the host. Otherwise result stays empty and no
                    // toast appears.
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(ex);
                        result = getString(R.string.error_try_again_support);
                    }
                } catch (WriteException ex) {
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(ex);
                        result = getString(R.string.error_try_again_support);
                    }
                }
                // Runs even after a cell error, so the rows written before the failure are kept in
                // the file.
                workbook.write();
                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;
                    // Asks any app that handles the Excel MIME type to open the file; the
                    // no-history flag keeps that viewer off the back stack.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } catch (WriteException ex) {
                    if (isAdded()) {
                        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                        application.trackException(ex);
                        result = getString(R.string.error_try_again_support);
                    }
                }
            } catch (IOException ex) {
                // Covers IOException from creating or writing the workbook. No file is opened in
                // that case, and the error string becomes the result.
                if (isAdded()) {
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    application.trackException(ex);
                    result = getString(R.string.error_try_again_support);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // An export error is shown here, on the main thread.
            if (s.length() > 0 && isAdded()) {
                Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
            }
        }


    }
}
