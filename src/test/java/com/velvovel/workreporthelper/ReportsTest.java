/*
 * Adds records on chosen dates through the Add screen, opens the daily, weekly or monthly report,
 * and checks the listed rows, toasts and titles as the report date is changed through its picker.
 * Export is checked through the chooser intent it starts. The last test compares DateHelper's week
 * number with SQLite's strftime('%W') under several default locales.
 */
package com.velvovel.workreporthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** The daily, weekly and monthly reports, their date picker and export. */
public class ReportsTest extends AppTestCase {

    @Test
    public void dailyListsTodaysRecordsByCategoryAndReloadsForThePickedDay() {
        addRecord(null, 2, "Run suite");
        addRecord(null, 0, "Standup");
        addRecord("2020-01-01", 1, "Old work");
        String today = new DateHelper(activity).formatDate();
        click(R.id.buttonReportDay);

        assertEquals("Daily Report", text(R.id.textViewTitleViewReport));
        assertEquals(today, text(R.id.tvViewReportDateInput));
        // Rows are ordered by category, not by when they were added: Testing was saved first but
        // Meeting is listed first, and the 2020 record stays out.
        assertEquals(Arrays.asList("Meeting|Standup", "Testing|Run suite"), reportRows());
        assertEquals(activity.getString(R.string.showing_result) + today,
                ShadowToast.getTextOfLatestToast());

        pickDate(R.id.tvViewReportDateInput, 2020, 1, 1);
        assertEquals("2020-01-01", text(R.id.tvViewReportDateInput));
        assertEquals(Collections.singletonList("Development|Old work"), reportRows());

        // A day with no records empties the list, and the toast names that day.
        pickDate(R.id.tvViewReportDateInput, 2020, 1, 2);
        assertEquals(Collections.emptyList(), reportRows());
        assertEquals(activity.getString(R.string.no_record) + "2020-01-02",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weeklyListsTheMondayToSundayWeekOfTheDate() {
        addRecord(null, 0, "Today");
        addRecord("2025-12-14", 0, "Sunday before");
        addRecord("2025-12-15", 1, "Monday");
        addRecord("2025-12-21", 2, "Sunday");
        addRecord("2024-12-18", 0, "Year before");
        click(R.id.buttonReportWeek);

        assertEquals("Weekly Report", text(R.id.textViewTitleViewReport));
        assertEquals("Week " + new DateHelper(activity).formatWeek(),
                text(R.id.tvViewReportShortDate));
        assertTrue(reportRows().contains("Meeting|Today"));

        // 2025-12-17 is a Wednesday, so its week runs from Monday 15 to Sunday 21 December; the
        // Sunday before and the 2024 record stay out.
        pickDate(R.id.tvViewReportDateInput, 2025, 12, 17);
        assertEquals(Arrays.asList("Development|Monday", "Testing|Sunday"), reportRows());
    }

    @Test
    public void monthlyListsTheMonthOfTheDate() {
        addRecord("2026-11-30", 0, "November");
        addRecord("2026-12-01", 1, "First");
        addRecord("2026-12-31", 0, "Last");
        addRecord("2025-12-15", 0, "Last year");
        click(R.id.buttonReportMonth);
        // Both ends of December 2026 are included, while 30 November and December 2025 are not.
        pickDate(R.id.tvViewReportDateInput, 2026, 12, 15);

        assertEquals("Monthly Report", text(R.id.textViewTitleViewReport));
        assertEquals("December", text(R.id.tvViewReportShortDate));
        assertEquals(Arrays.asList("Development|First", "Meeting|Last"), reportRows());
    }

    @Test
    public void backWhileTheReportLoadsShowsTheMainScreen() {
        // Only the looper is idled, so the load task is still queued at Back; after it finishes,
        // neither the report screen nor its toast appears.
        activity.findViewById(R.id.buttonReportWeek).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        settle();

        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSendsTheShownRecordsGroupedByCategory() {
        addRecord("2025-05-06", 2, "Run suite");
        addRecord("2025-05-06", 0, "Standup");
        addRecord("2025-05-06", 2, "Fix flaky test");
        click(R.id.buttonReportDay);
        pickDate(R.id.tvViewReportDateInput, 2025, 5, 6);
        click(R.id.buttonExport);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The first record's stored "2025-05-06 HH:MM" is cut out and expected under the first two
        // entries.
        String time = storedRecords().get(0).substring("Testing|Run suite|".length());
        // Each category opens with a blank line and its name in brackets, and each record is an
        // indented bullet followed by its date-time and a blank line; categories come sorted,
        // while records keep their saved order within a category.
        String expected = "\n[Meeting]\n    * Standup\n" + time + "\n\n"
                + "\n[Testing]\n    * Run suite\n" + time + "\n\n    * Fix flaky test\n";
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(expected));
    }

    @Test
    public void exportWithNothingShownStartsNothing() {
        click(R.id.buttonReportMonth);
        pickDate(R.id.tvViewReportDateInput, 2001, 1, 1);
        click(R.id.buttonExport);

        assertEquals(activity.getString(R.string.nothing_export), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weekNumberMatchesSqliteInAnyLocale() {
        // 2026-12-13 is a Sunday; 1 January is a Wednesday in 2025, a Saturday in 2022.
        String[] dates = {"2026-12-13 10:00", "2026-12-14 10:00", "2026-12-15 10:00",
                "2025-01-01 10:00", "2025-01-06 10:00", "2022-01-01 10:00", "2022-01-02 10:00",
                "2022-01-03 10:00", "2022-12-31 10:00"};
        // An in-memory SQLite database, used only to evaluate strftime.
        SQLiteDatabase sqlite = SQLiteDatabase.create(null);
        Locale before = Locale.getDefault();
        try {
            // Locale.US starts java.util.Calendar weeks on Sunday, while UK and France start them
            // on Monday, so each date is checked under both rules.
            for (Locale locale : new Locale[] {Locale.US, Locale.UK, Locale.FRANCE}) {
                Locale.setDefault(locale);
                for (String date : dates) {
                    // A new helper for each date and locale, built under the locale just set.
                    DateHelper helper = new DateHelper(activity);
                    helper.setDateTimeText(date);
                    // %W counts weeks that start on Monday, with the days before a year's first
                    // Monday in week 00; Saturday 2022-01-01 and Sunday 2022-01-02 are week 00,
                    // and Monday 2022-01-03 is week 01.
                    try (Cursor week = sqlite.rawQuery("SELECT strftime('%W', ?)",
                            new String[] {date})) {
                        week.moveToFirst();
                        assertEquals(locale + " " + date, week.getString(0),
                                helper.formatWeekNumber());
                    }
                }
            }
        } finally {
            Locale.setDefault(before);
            sqlite.close();
        }
    }
}
