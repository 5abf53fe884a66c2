/*
 * Holds one date and converts it to and from text using date patterns kept as string resources.
 * One SimpleDateFormat is shared by every method, so each method applies its own pattern just
 * before formatting or parsing, and no call can rely on a pattern left by an earlier one. Until a
 * date is set, getDate() falls back to the calendar's time, which is the moment the helper was
 * constructed. The date-text and time-text setters each keep the other half of the current date,
 * join the two halves and reparse the result through setDateTimeText.
 */
package com.velvovel.workreporthelper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Captured once at construction, so its time is the instant the helper was built, not the time
     * of each call.
     */
    private final Calendar calendar;
    private SimpleDateFormat formatter;
    private Date date = null;

    private Context context;

    public DateHelper(Context context) {
        this.context = context;
        formatter = new SimpleDateFormat();
        calendar = Calendar.getInstance(TimeZone.getDefault());
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        if (date == null) {
            setDate(calendar.getTime());
        }

        return date ;
    }

    public void setDateTimeText(String date_n_time) {
        // Stays null if parsing fails, so a bad string clears the date and the next getDate()
        // returns the construction time instead of the previous date.
        Date date = null;

        try {
            formatter.applyPattern(context.getResources().getString(R.string.patternDateTime));
            date = formatter.parse(date_n_time);
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }

        setDate(date);
    }

    public String formatDateTime() {
        formatter.applyPattern(context.getResources().getString(R.string.patternDateTime));
        return formatter.format(getDate());
    }

    public void setTimeText(String time) {
        // Reads the current date before it is replaced. The joined text must match
        // patternDateTime; otherwise parsing fails and the date is cleared.
        String date = formatDate();
        setDateTimeText(String.format(context.getResources().getString(R.string.strFormat2String), date, time));
    }

    public String formatTime() {
        formatter.applyPattern(context.getResources().getString(R.string.patternTime24hr));
        return formatter.format(getDate());
    }

    public void setDateText(String date) {
        // Mirrors setTimeText: the current time is kept and only the date text changes.
        String time = formatTime();
        setDateTimeText(String.format(context.getResources().getString(R.string.strFormat2String),
            date, time));
    }

    public String formatDate() {
        formatter.applyPattern(context.getResources().getString(R.string.patternDate));
        return formatter.format(getDate());
    }

    public String formatPeriod(String period) {
        String formattedPeriod = "";

        // Compared ignoring case. A period that matches neither weekly nor monthly, such as daily,
        // yields an empty string, and a null period throws.
        if (period.equalsIgnoreCase(context.getResources().getString(R.string.argWeekly))) {
            formattedPeriod = String.format(context.getResources().getString(R.string.strFormat2String),
                context.getResources().getString(R.string.week), formatWeek());
        } else if (period.equalsIgnoreCase(context.getResources().getString(R.string.argMonthly))) {
            formattedPeriod = formatMonthName();
        }

        return formattedPeriod;
    }

    public int getYear() {
        // Integer.parseInt throws NumberFormatException if the pattern produces anything other
        // than digits.
        return Integer.parseInt(formatYear());
    }

    public String formatYear() {
        formatter.applyPattern(context.getResources().getString(R.string.patternYear));
        return formatter.format(getDate());
    }

    public int getMonth() {
        return Integer.parseInt(formatMonthNumber());
    }

    public String formatMonthNumber() {
        formatter.applyPattern(context.getResources().getString(R.string.patternMonthNum));
        return formatter.format(getDate());
    }

    public String formatMonthName() {
        formatter.applyPattern(context.getResources().getString(R.string.patternMonthStr));
        return formatter.format(getDate());
    }

    public int getDay() {
        formatter.applyPattern(context.getResources().getString(R.string.patternDay));
        return Integer.parseInt(formatter.format(getDate()));
    }

    public String formatWeek() {
        formatter.applyPattern(context.getResources().getString(R.string.patternWeek));
        return formatter.format(getDate());
    }

    public String formatWeekNumber() {
        // Uses a separate calendar, so the shared one that supplies the fallback date is not
        // moved.
        Calendar dateCalendar = Calendar.getInstance(TimeZone.getDefault());
        dateCalendar.setTime(getDate());
        // Counted as SQLite's strftime('%W') counts: weeks start on Monday, and the days before the
        // year's first Monday are week 00.
        int daysSinceMonday = (dateCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives (2+5)%7=0 and Sunday gives
        // 6. If January 1 is a Sunday, it yields (1+6-6)/7=0, and Monday January 2 yields
        // (2+6-0)/7=1.
        int week = (dateCalendar.get(Calendar.DAY_OF_YEAR) + 6 - daysSinceMonday) / 7;
        return String.format(context.getResources().getString(R.string.strFormatInt2d), week);
    }

    public String formatTimeZone() {
        formatter.applyPattern(context.getResources().getString(R.string.patternTimeZone));
        return formatter.format(getDate());
    }

    public int getHour() {
        formatter.applyPattern(context.getResources().getString(R.string.patternHour));
        return Integer.parseInt(formatter.format(getDate()));
    }

    public int getMinute() {
        formatter.applyPattern(context.getResources().getString(R.string.patternMin));
        return Integer.parseInt(formatter.format(getDate()));
    }
}
