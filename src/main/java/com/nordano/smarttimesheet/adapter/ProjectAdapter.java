/*
 * Fills project rows with the project name, its client, total time and total money. The currency
 * symbol is read once from the "User" preferences in the constructor and falls back to "$".
 * getView inflates a new row for each position and takes all values from the Project at that
 * position in the list shared with the caller.
 */
package com.nordano.smarttimesheet.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nordano.smarttimesheet.R;
import com.nordano.smarttimesheet.helper.number_helper;
import com.nordano.smarttimesheet.model.Project;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProjectAdapter extends ArrayAdapter<Project> {
    private final Context context;
    private final ArrayList<Project> values;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private String view;
    private String currency;
    /**
     * The constructor also takes a view string, which it stores alongside the list and the
     * currency.
     */
    public ProjectAdapter(Context context, ArrayList<Project> values, String view) {
        super(context, R.layout.project_row_layout,values);
        this.context = context;
        this.values = values;
        this.view=view;
        SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        currency = prefs.getString("currency", "$");


    }

    @Override
    public Project getItem(int pos){
        // Reads straight from the caller's list, so a position out of range throws
        // IndexOutOfBoundsException.
        return values.get(pos);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.project_row_layout, parent, false);

        Project project = values.get(position);

        // These four lookups need the matching ids to be present in project_row_layout, otherwise
        // setText below fails on null.
        TextView project_name_text = (TextView) rowView.findViewById(R.id.project_name_text);
        TextView project_total_time_text = (TextView) rowView.findViewById(R.id.project_total_time_text);
        TextView project_total_money_text = (TextView) rowView.findViewById(R.id.project_total_money_text);
        TextView project_client_name_text = (TextView) rowView.findViewById(R.id.project_client_name_text);

        project_name_text.setText(project.Project_Name);
        project_client_name_text.setText(project.Client_Name);
        // number_helper.format_minutes_display turns the stored minute count into the display text
        // for time.
        project_total_time_text.setText(number_helper.format_minutes_display(project.Minutes_Total));
        // Two decimals in the default locale: with Money_Total 40 and "$" the row shows "$40.00".
        project_total_money_text.setText(currency+String.format("%.2f",project.Money_Total));

        return rowView;
    }
}
