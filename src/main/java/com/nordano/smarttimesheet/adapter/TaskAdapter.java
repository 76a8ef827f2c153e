/*
 * Shows task rows whose date text and visible fields depend on a view mode chosen at construction.
 * The constructor maps the mode to a date pattern and reads the currency symbol once from the
 * "User" preferences, falling back to "$". getView then fills the name, date, project, billing and
 * time for each task, with billing and minutes worked out by number_helper. "day" shows a
 * start-to-end time range, and "newinvoiceadapter" keeps only the name and billing.
 */
package com.nordano.smarttimesheet.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TaskAdapter extends ArrayAdapter<Task> {
    private final Context context;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private final ArrayList<Task> values;
    private String view;
    private String currency;

    public TaskAdapter(Context context, ArrayList<Task> values, String view) {
        super(context, R.layout.task_row_layout,values);
        this.context = context;
        this.values = values;
        this.view = view;
        // Each mode gets a pattern suited to its span: "month" drops the year, "week" adds the
        // weekday, "day" shows only the clock time. Any other string, including
        // "newinvoiceadapter", uses the full date with year.
        switch (view){
            case "month":
                dateFormat = new SimpleDateFormat("MMM dd");
                break;
            case "week":
                dateFormat = new SimpleDateFormat("EE, MMM dd");
                break;
            case "day":
                dateFormat = new SimpleDateFormat("hh:mm a");
                break;
            default:
                dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                break;
        }
        SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        currency = prefs.getString("currency", "$");

    }

    @Override
    public Task getItem(int pos){
        return values.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.task_row_layout, parent, false);

        Task task = values.get(position);
        // If the list holds null at this position, the row is returned as the layout defines it,
        // with no task data.
        if (task != null) {
            TextView task_name_text = (TextView) rowView.findViewById(R.id.task_name_text);
            task_name_text.setText(task.Task_Name);
            TextView task_date_text = (TextView) rowView.findViewById(R.id.task_date_text);
            String taskDate = "";
            // The day view shows a start-end time range instead of a single date
            if (view.equals("day")) {
                // In "day" mode both ends use the "hh:mm a" pattern, giving for example "09:00
                // AM-10:30 AM".
                taskDate += dateFormat.format(number_helper.unixToDate(task.Task_Start)) + "-" + dateFormat.format(number_helper.unixToDate(task.Task_End));
            } else {
                taskDate += dateFormat.format(number_helper.unixToDate(task.Task_Start));
            }
            task_date_text.setText(taskDate);

            TextView task_project_text = (TextView) rowView.findViewById(R.id.task_project_text);
            task_project_text.setText(task.Project_Name);

            TextView task_billing_text = (TextView) rowView.findViewById(R.id.task_billing_text);
            // Billing comes from number_helper.getTotalTaskBilling and time from
            // getTotalTaskMinute, so the row shows values worked out from the task and not stored
            // totals.
            task_billing_text.setText(String.format(currency+"%.2f", number_helper.getTotalTaskBilling(task)));

            TextView task_time_text = (TextView) rowView.findViewById(R.id.task_time_text);
            task_time_text.setText(number_helper.format_minutes_display(number_helper.getTotalTaskMinute(task)));

            // The invoice-building mode hides project, date and time, which leaves the name and
            // billing. It gives billing the primary text colour and lowers the minimum height to
            // 30 pixels, so the rows stay compact.
            if(view.equals("newinvoiceadapter")){
                task_project_text.setVisibility(View.GONE);
                task_date_text.setVisibility(View.GONE);
                task_time_text.setVisibility(View.GONE);
                task_billing_text.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
                LinearLayout task_layout = (LinearLayout) rowView.findViewById(R.id.task_layout);
                task_layout.setMinimumHeight(30);
            }
        }

        return rowView;
    }
}
