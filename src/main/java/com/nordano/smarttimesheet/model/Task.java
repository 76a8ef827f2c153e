package com.nordano.smarttimesheet.model;

import java.io.Serializable;

/**
 * One time entry of a project. Task_Start and Task_End are unix times in seconds.
 */
public class Task implements Serializable {
    public int Id;
    public int User_id;
    public long Project_id;
    public String Client_Name;
    public String Task_Name;
    public String Project_Name;
    public Double Task_Hour_Rate;
    public int Created;
    public int Task_Start;
    public int Task_End;
    public int Total_Minutes;
    public double Total_Money;
    public String Note;
}
