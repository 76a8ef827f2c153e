package com.nordano.smarttimesheet.model;

import java.io.Serializable;

/**
 * An invoice to a client. Tax_Rate is a percentage on top of Total_Money.
 */
public class Invoice implements Serializable {
    public int Id;
    public int Invoice_Number;
    public String Client_Name;
    public int Created;
    public int Total_Minutes;
    public double Total_Money;
    public double Tax_Rate;

    /**
     * The number padded to five digits, for example "#00042".
     */
    public String getInvoiceNumberFormatted() {
        return String.format("#%05d", Invoice_Number);
    }
}
