/*
 * Shows every project in one list with summed billing and time, and exports that list to an Excel
 * sheet. onCreate takes the project list from the fragment arguments or starts empty. onCreateView
 * sums the totals, fills the list and wires the add button and row clicks. The options menu starts
 * the ExcelExport background task, which reads the same project_array_list field the view was
 * built from, so both show the same rows. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.adapter.ProjectAdapter;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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
 * {@link ProjectTabAllFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProjectTabAllFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProjectTabAllFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_DATA = "data";

    /**
     * Projects shown and exported; never null after onCreate, since missing arguments fall back to
     * an empty list.
     */
    private ArrayList<Project> project_array_list;
    /**
     * Adapter over a copy of project_array_list, so changes to the field after onCreateView do not
     * reach the list view.
     */
    private ProjectAdapter project_adapter;
    private ListView project_list;
    /**
     * Host activity cast in onAttach and cleared in onDetach, so it is non-null only while
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    public ProjectTabAllFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment ProjectTabAllFragment.
     */
    public static ProjectTabAllFragment newInstance() {
        // No arguments are set here, so onCreate uses an empty list unless a caller sets arguments
        // separately before creation.
        ProjectTabAllFragment fragment = new ProjectTabAllFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Unchecked cast: the bundle value under "data" is assumed to be an ArrayList of
            // Project.
            project_array_list = (ArrayList<Project>) getArguments().getSerializable(ARG_DATA);
        }

        if (project_array_list == null) {
            project_array_list = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_project_tab_all, container, false);

        // This tab covers all dates, so the date navigation bar in the shared layout is hidden.
        RelativeLayout project_date_filter_layout = (RelativeLayout) view.findViewById(R.id.project_date_filter_layout);
        project_date_filter_layout.setVisibility(View.GONE);

        FloatingActionButton add_project_button = (FloatingActionButton) view.findViewById(R.id.add_project_button);
        add_project_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewProjectActivity.class);
                startActivity(intent);
            }
        });

        TextView total_billing_text = (TextView) view.findViewById(R.id.project_total_billing_text);
        TextView total_time_text = (TextView) view.findViewById(R.id.project_total_time_text);

        double total_billing = 0;
        int total_minute = 0;

        // Totals cover every project; with an empty list both stay 0, and the labels show the
        // currency with 0.00 and the helper's display of zero minutes.
        for (int i = 0; i < project_array_list.size(); i++) {
            Project project_item = project_array_list.get(i);
            total_billing += project_item.Money_Total;
            total_minute += project_item.Minutes_Total;
        }

        // Two decimals in the default locale, e.g. projects of 12.5 and 30 sum to 42.5 and show as
        // the currency prefix followed by 42.50.
        total_billing_text.setText(ProjectFragment.getCurrency() + String.format("%.2f", total_billing));
        total_time_text.setText(number_helper.format_minutes_display(total_minute));

        project_list = (ListView) view.findViewById(R.id.project_list);
        // The adapter gets its own copy of the list; "all" is the mode string that the day tab
        // replaces with "day".
        project_adapter = new ProjectAdapter(getContext(), new ArrayList<>(project_array_list), "all");
        project_list.setAdapter(project_adapter);

        project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row from the adapter rather than the field, so the position matches
                // the row on screen.
                Project project_item = project_adapter.getItem(position);

                Intent intent = new Intent(getActivity(), ProjectDetailsActivity.class);
                // Passes the whole Project with dateType "all"; unlike the day tab, no start or
                // end date extras are added.
                intent.putExtra("data", project_item);
                intent.putExtra("dateType", "all");
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Forwards the Uri to the host only while mListener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener interface.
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

    @Override
    public void onResume() {
        super.onResume();

        // Guards getActivity(), which is null once the fragment is detached; the cast expects the
        // application class to be AnalyticsApplication.
        if (isAdded()) {
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.trackScreenView("Projects All");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or by other fragments, so only menu_project's items
        // remain.
        menu.clear();

        inflater.inflate(R.menu.menu_project, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item is handled only when the static HomeActivity.currentTab equals 3; otherwise
        // false lets the activity or other fragments handle it.
        if (id == R.id.action_export && HomeActivity.currentTab == 3) {
            // Non-premium users get the premium dialog instead, and only when the host is a
            // HomeActivity.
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
     * Writes project_array_list to Projects.xls in the public Downloads directory on a background
     * thread, then opens it with an app for the Excel MIME type. It returns an empty string on
     * success or an error message, which onPostExecute shows.
     */
    private class ExcelExport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";

            String f_name = "Projects";

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File file = new File(path, f_name + ".xls");

            WorkbookSettings wbSettings = new WorkbookSettings();
            WritableWorkbook workbook = null;

            try {
                // An IOException from creating or writing the workbook jumps to the outer catch;
                // result gets the error text only if the fragment is still added, because
                // getString needs an attached context.
                workbook = Workbook.createWorkbook(file, wbSettings);

                WritableSheet sheet = workbook.createSheet(f_name, 0);
                try {
                    // Row 0 is the header; project i goes on row i + 1, so the first project is on
                    // row 1.
                    sheet.addCell(new jxl.write.Label(0, 0, "Name"));
                    sheet.addCell(new jxl.write.Label(1, 0, "Client"));
                    sheet.addCell(new jxl.write.Label(2, 0, "Rate/Hour"));
                    sheet.addCell(new jxl.write.Label(3, 0, "Time"));
                    sheet.addCell(new jxl.write.Label(4, 0, "Total(" + ProjectFragment.getCurrency() + ")"));

                    // One two-decimal format shared by the rate and total number cells.
                    jxl.write.NumberFormat decimalNo = new jxl.write.NumberFormat("0.00");
                    WritableCellFormat doubleFormat = new WritableCellFormat(decimalNo);

                    for (int i = 0; i < project_array_list.size(); i++) {
                        Project project = project_array_list.get(i);
                        sheet.addCell(new jxl.write.Label(0, i + 1, project.Project_Name));
                        sheet.addCell(new jxl.write.Label(1, i + 1, project.Client_Name));
                        sheet.addCell(new jxl.write.Number(2, i + 1, project.Project_Hour_Rate, doubleFormat));
                        // Time is stored as text, not as a number, built from the total minutes by
                        // the helper with a pattern that fixes seconds at 00.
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

                // write() must come before close() for the sheet contents to reach the file.
                workbook.write();
                try {
                    workbook.close();
                    // After a failed cell write the partial file is saved but not opened.
                    if (result.length() > 0) return result;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                    // NO_HISTORY keeps the viewer activity out of the back stack once the user
                    // leaves it.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
