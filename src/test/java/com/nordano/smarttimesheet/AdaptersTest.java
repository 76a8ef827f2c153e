/*
 * Robolectric test of three list adapters. It gives them one client, one invoice and two tasks,
 * then compares each row's visible texts, which TestSupport.rows joins with "|". The picker check
 * also confirms that only the pre-selected task is highlighted.
 */
package com.nordano.smarttimesheet;

import static com.nordano.smarttimesheet.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;

import com.nordano.smarttimesheet.adapter.ClientAdapter;
import com.nordano.smarttimesheet.adapter.InvoiceAdapter;
import com.nordano.smarttimesheet.adapter.TaskAdapterPicker;
import com.nordano.smarttimesheet.model.Client;
import com.nordano.smarttimesheet.model.Invoice;
import com.nordano.smarttimesheet.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    @Test
    public void clientInvoiceAndPickerAdaptersShowTheirRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the adapters are built, so every amount starts with "€".
        context.getSharedPreferences("User", 0).edit().putString("currency", "€").commit();
        ListView list = new ListView(context);

        Client client = new Client();
        client.Client_Name = "Acme Ltd";
        // 135 minutes is 2 h 15 min, shown as "02:15".
        client.Minutes_Total = 135;
        client.Money_Total = 12.5;
        list.setAdapter(new ClientAdapter(context, new ArrayList<>(Arrays.asList(client))));
        assertEquals("[Acme Ltd|€12.50|02:15]", rows(list).toString());

        Invoice invoice = new Invoice();
        invoice.Invoice_Number = 42;
        invoice.Client_Name = "Globex";
        // GregorianCalendar months start at 0, so month 2 is March and the row shows "Mar".
        invoice.Created = (int) (new GregorianCalendar(2024, 2, 5, 12, 0).getTimeInMillis() / 1000);
        invoice.Total_Minutes = 90;
        invoice.Total_Money = 200;
        // 200 with a 10 percent tax shows "€220.0", which has one decimal where the others have
        // two.
        invoice.Tax_Rate = 10;
        list.setAdapter(new InvoiceAdapter(context, new ArrayList<>(Arrays.asList(invoice))));
        assertEquals("[#00042|€220.0|Globex|01:30|Mar 05, 2024]", rows(list).toString());

        Task picked = task("Design");
        Task other = task("Review");
        TaskAdapterPicker picker = new TaskAdapterPicker(context, new ArrayList<>(Arrays.asList(picked, other)),
                new ArrayList<>(Arrays.asList(picked)));
        list.setAdapter(picker);
        // Each task runs 5400 s, which is 90 minutes or "01:30"; 90 × 40 / 60 gives "€60.00".
        assertEquals("[Design|€60.00|Website|01:30|Mar 05, 2024, Review|€60.00|Website|01:30|Mar 05, 2024]", rows(list).toString());
        // Only the task in the selected list gets the primary_light background; the other row has
        // none.
        assertEquals(ContextCompat.getColor(context, R.color.primary_light),
                ((ColorDrawable) picker.getView(0, null, list).getBackground()).getColor());
        assertNull(picker.getView(1, null, list).getBackground());
    }

    private static Task task(String name) {
        Task task = new Task();
        task.Task_Name = name;
        task.Project_Name = "Website";
        task.Task_Hour_Rate = 40.0;
        task.Task_Start = (int) (new GregorianCalendar(2024, 2, 5, 9, 0).getTimeInMillis() / 1000);
        // 5400 seconds is 90 minutes.
        task.Task_End = task.Task_Start + 5400;
        return task;
    }
}
