package com.nordano.smarttimesheet.model;

import java.io.Serializable;

/**
 * A customer of the user, with the totals of its projects' tasks.
 */
public class Client implements Serializable {
    public int Id;
    public int User_id;
    public String Client_Name;
    public String Client_Email;
    public double Client_Hour_Rate;
    public int Created;
    public int Minutes_Total;
    public double Money_Total;
}
