/*
 * Fills invoice rows with the invoice number, client name, creation date, total time and a billed
 * amount that includes tax. The currency symbol is read once from the "User" preferences in the
 * constructor and falls back to "$". getView builds a new row for each position from the shared
 * list and uses one SimpleDateFormat held by the adapter.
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
import com.nordano.smarttimesheet.model.Invoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InvoiceAdapter extends ArrayAdapter<Invoice>{
    private final Context context;
    private final ArrayList<Invoice> values;
    /**
     * The pattern gives a short month name, a two-digit day and a four-digit year, in the default
     * locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    private String currency;
    public InvoiceAdapter(Context context, ArrayList<Invoice> values) {
        super(context, R.layout.invoice_row_layout,values);
        this.context = context;
        this.values = values;
        SharedPreferences prefs = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        currency = prefs.getString("currency", "$");
    }

    @Override
    public Invoice getItem(int pos){
        return values.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.invoice_row_layout, parent, false);

        // The invoice is fetched once and reused for all the fields below.
        Invoice invoice = values.get(position);

        TextView invoice_number_text = (TextView) rowView.findViewById(R.id.invoice_number_text);
        TextView client_name_text = (TextView) rowView.findViewById(R.id.client_name_text);
        TextView invoice_date_text = (TextView) rowView.findViewById(R.id.invoice_date_text);
        TextView billing_text = (TextView) rowView.findViewById(R.id.billing_text);
        TextView time_text = (TextView) rowView.findViewById(R.id.time_text);

        invoice_number_text.setText(invoice.getInvoiceNumberFormatted());
        client_name_text.setText(invoice.Client_Name);
        // Created is turned into a Date by number_helper.unixToDate before it is formatted, so the
        // row shows a calendar date and not the raw number.
        invoice_date_text.setText(dateFormat.format(number_helper.unixToDate(invoice.Created)));

        // Tax is added as a percentage of the pre-tax total: Total_Money 200 with Tax_Rate 10
        // gives 200 + 200*10/100 = 220. With Tax_Rate 0 the total is unchanged.
        double totalMoney = invoice.Total_Money + invoice.Total_Money*invoice.Tax_Rate/100.0;
        time_text.setText(number_helper.format_minutes_display(invoice.Total_Minutes));
        // Unlike the other adapters, the amount is rounded by number_helper.round and not by
        // "%.2f", so the decimals shown depend on that helper.
        billing_text.setText(currency+ number_helper.round(totalMoney));

        return rowView;
    }
}
