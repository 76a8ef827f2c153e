/*
 * Lists tasks for picking and marks the ones already chosen with a highlight background. The
 * constructor stores the candidate list and the list of earlier selections, and reads the currency
 * symbol once from the "User" preferences, falling back to "$". For each position, getView
 * inflates task_row_layout and fills the name, start date, project, billing and time. It then
 * checks the task against the earlier selections.
 */
package com.nordano.smarttimesheet.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TaskAdapterPicker extends ArrayAdapter<Task> {
    private final Context context;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private final ArrayList<Task> values;
    /**
     * Tasks the user chose before. getView only checks membership in this list and never changes
     * it, so the caller owns it and keeps it up to date.
     */
    private final ArrayList<Task> previously_selected;
    private String currency;

    public TaskAdapterPicker(Context context, ArrayList<Task> values, ArrayList<Task> previously_selected) {
        super(context, R.layout.task_row_layout,values);
        this.context = context;
        this.values = values;
        this.previously_selected = previously_selected;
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
        // A null entry gives an empty row with the layout's default look and no highlight.
        if (task != null) {
            TextView task_name_text = (TextView) rowView.findViewById(R.id.task_name_text);
            task_name_text.setText(task.Task_Name);


            TextView task_date_text = (TextView) rowView.findViewById(R.id.task_date_text);
            // Only the start time is shown, in the fixed "MMM dd, yyyy" pattern. There is no view
            // mode as in TaskAdapter.
            String taskDate = dateFormat.format(number_helper.unixToDate(task.Task_Start));
            task_date_text.setText(taskDate);

            TextView task_project_text = (TextView) rowView.findViewById(R.id.task_project_text);
            task_project_text.setText(task.Project_Name);

            TextView task_billing_text = (TextView) rowView.findViewById(R.id.task_billing_text);
            // Billing is worked out by number_helper.getTotalTaskBilling and shown with two
            // decimals after the currency symbol.
            task_billing_text.setText(String.format(currency+"%.2f", number_helper.getTotalTaskBilling(task)));

            TextView task_time_text = (TextView) rowView.findViewById(R.id.task_time_text);
            task_time_text.setText(number_helper.format_minutes_display(number_helper.getTotalTaskMinute(task)));

            // Highlight tasks that were already selected
            if (previously_selected.contains(task)){
                 rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light));
            }
        }

        return rowView;
    }
}
