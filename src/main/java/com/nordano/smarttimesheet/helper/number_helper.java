package com.nordano.smarttimesheet.helper;

import com.nordano.smarttimesheet.model.Task;

import java.text.DateFormatSymbols;
import java.util.Date;

public class number_helper {
    /**
     * Hours and minutes, for example 135 gives "02:15".
     */
    public static String format_minutes_display(int minutes) {
        return format_minutes_display(minutes, "%02d:%02d");
    }

    /**
     * Formats the hours and the remaining minutes with the given pattern.
     */
    public static String format_minutes_display(int minutes, String pattern) {
        return String.format(pattern, minutes / 60, minutes % 60);
    }

    /**
     * Whole minutes between the task's start and end.
     */
    public static int getTotalTaskMinute(Task task) {
        return (task.Task_End - task.Task_Start) / 60;
    }

    /**
     * The task's minutes at its hourly rate.
     */
    public static double getTotalTaskBilling(Task task) {
        return getTotalTaskMinute(task) * task.Task_Hour_Rate / 60.0;
    }

    public static Date unixToDate(long seconds) {
        return new Date(seconds * 1000L);
    }

    public static Date longToDate(long millis) {
        return new Date(millis);
    }

    /**
     * The month's short name as SimpleDateFormat writes "MMM", so it parses back; 0 is January.
     */
    public static String getMonthName(int month) {
        return new DateFormatSymbols().getShortMonths()[month];
    }

    /**
     * Rounds to two decimals.
     */
    public static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
