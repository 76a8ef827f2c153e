package com.nordano.smarttimesheet.model;

import java.io.Serializable;

/**
 * A client's project with its hourly rate and the totals of its tasks.
 */
public class Project implements Serializable {
    public long Id;
    public int User_id;
    public int Client_Id;
    public String Project_Name;
    public String Client_Name;
    public Double Project_Hour_Rate = 0.0;
    public int Created;
    public int Minutes_Total;
    public double Money_Total;

    /**
     * The hourly rate with two decimals, for example "40.00".
     */
    public String get_hourly_rate() {
        return String.format("%.2f", Project_Hour_Rate);
    }
}
