/*
 * Binds a list of Client records to list rows that show each client's name, total time and total
 * money. The constructor reads the currency symbol once from the "User" preferences, with "$" as
 * the fallback, and getView puts it in front of the money figure. A currency change made later
 * shows only in a newly built adapter. getView inflates a new row for each position and reads
 * straight from the list the caller passed in.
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
import com.nordano.smarttimesheet.model.Client;

import java.util.ArrayList;

public class ClientAdapter extends ArrayAdapter<Client> {
    private final Context context;
    private final ArrayList<Client> values;
    private String currency;
    public ClientAdapter(Context context, ArrayList<Client> values) {
        super(context, R.layout.client_row_layout,values);
        this.context = context;
        this.values = values;
        // The currency is read here once and kept in a field, so getView does not go to
        // preferences for every row.
        SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        currency = prefs.getString("currency", "$");

    }

    @Override
    public Client getItem(int pos){
        // Reads the same list the adapter was built with, so changes the caller makes to that list
        // show up here. A position out of range throws IndexOutOfBoundsException.
        return values.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.client_row_layout, parent, false);
        TextView client_name_text = (TextView) rowView.findViewById(R.id.client_name_text);
        TextView client_total_time_text = (TextView) rowView.findViewById(R.id.client_total_time_text);
        TextView client_total_money_text = (TextView) rowView.findViewById(R.id.client_total_money_text);

        client_name_text.setText(values.get(position).Client_Name);
        client_total_time_text.setText(number_helper.format_minutes_display(values.get(position).Minutes_Total));
        // "%.2f" gives two decimals in the default locale: with Money_Total 12.5 and "$", the row
        // shows "$12.50".
        client_total_money_text.setText(currency+String.format("%.2f",values.get(position).Money_Total));

        return rowView;
    }
}
