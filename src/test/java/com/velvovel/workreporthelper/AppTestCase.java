/*
 * Gives each test a freshly set up MainActivity whose AsyncTasks are held in a paused executor, so
 * nothing runs in the background until a helper lets it. The input helpers click a view or a
 * dialog button and then call settle, which idles the main looper and runs the queued tasks in
 * turn until both are empty. The read helpers then look at the screen, the report list or the
 * database file. Tests that need a task caught halfway call performClick and idle the looper
 * themselves instead of using these helpers.
 */
package com.velvovel.workreporthelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the app starts and drives it as a user does: clicks, the pickers' own
 * buttons, the AsyncTasks run and the main looper idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Holds every AsyncTask the app starts until runAll is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    protected MainActivity activity;

    @Before
    public void startApp() {
        // Must come before the activity is built, so tasks started during its setup are also held
        // here.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper and the background tasks until nothing is left. */
    protected void settle() {
        // Idling first runs what a click posted; a finished task posts its result back to the
        // looper, which may start new tasks, so the loop repeats until runAll finds nothing to
        // run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the date field with this id and sets the date through the picker's OK button. */
    protected void pickDate(int id, int year, int month, int day) {
        click(id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so pickDate(id, 2025, 3, 4) calls updateDate(2025, 2,
        // 4), which is 4 March.
        picker.updateDate(year, month - 1, day);
        clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
    }

    protected void pickTime(int id, int hour, int minute) {
        click(id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        clickDialogButton(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Also serves the date and time pickers, since both are AlertDialogs.
     */
    protected void clickDialogButton(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    /** Adds a record through the Add screen; a null date keeps the date and time of now. */
    protected void addRecord(String date, int categoryIndex, String description) {
        click(R.id.buttonAdd);
        if (date != null) {
            // "2025-03-04" splits into 2025, 3 and 4; only the date is changed, and the time stays
            // at now.
            String[] parts = date.split("-");
            pickDate(R.id.tvAddEditDateInput, Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        saveForm(categoryIndex, description);
    }

    /** Chooses the category and types the description on the add or edit screen, then saves. */
    protected void saveForm(int categoryIndex, String description) {
        ((Spinner) activity.findViewById(R.id.spinnerTaskCategory)).setSelection(categoryIndex);
        ((EditText) activity.findViewById(R.id.etAddTaskDescription)).setText(description);
        // Runs anything the selection or text change posted before Save is tapped.
        settle();
        click(R.id.buttonAddEditSave);
    }

    /** The rows of the shown report as "category|description". */
    protected List<String> reportRows() {
        ListView list = (ListView) activity.findViewById(R.id.lvViewReport);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A cursor adapter hands back its single cursor moved to row i, so each row is read
            // before the next getItem.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndexOrThrow("category")) + "|"
                    + row.getString(row.getColumnIndexOrThrow("description")));
        }
        return rows;
    }

    protected void tapReportRow(int position) {
        ListView list = (ListView) activity.findViewById(R.id.lvViewReport);
        // Passes a row view built by the adapter and the row's id, as a real tap does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        settle();
    }

    /** Every stored record as "category|description|date-time", oldest first. */
    protected List<String> storedRecords() {
        // The read-only open below throws on a missing file, so the app's helper is opened once
        // first; a test that saved nothing then gets an empty list.
        RecordDatabase created = new RecordDatabase(activity);
        created.open();
        created.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                activity.getDatabasePath(activity.getString(R.string.dbName)).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> records = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT category, description, date_n_time FROM records ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                // Each row comes out as, for example, "Testing|Unit tests|2025-03-04 21:05".
                records.add(cursor.getString(0) + "|" + cursor.getString(1) + "|"
                        + cursor.getString(2));
            }
        }
        db.close();
        return records;
    }
}
