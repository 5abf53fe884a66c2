/*
 * Drives the Add, record view, Edit and Delete screens along user paths and checks both what is
 * shown and the rows in the database. Category indices map as the asserts show: 0 Meeting, 1
 * Development, 2 Testing, 4 Support. One test queues saves, loads and deletes and leaves the
 * screen before they finish, to check that a late task still stores its change and does not break
 * the screen the user went to.
 */
package com.velvovel.workreporthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** Add, view, edit and delete a record. */
public class RecordsTest extends AppTestCase {

    @Test
    public void addShowsNowAndSavesThePickedDateAndTime() {
        click(R.id.buttonAdd);
        DateHelper now = new DateHelper(activity);
        assertEquals(now.formatDate(), text(R.id.tvAddEditDateInput));
        assertEquals(now.formatTime(), text(R.id.tvAddEditTimeInput));
        TimeZone zone = TimeZone.getDefault();
        // The label names the default zone in its short form, with the daylight flag taken from
        // the date shown.
        assertEquals("Time (" + zone.getDisplayName(zone.inDaylightTime(now.getDate()),
                TimeZone.SHORT) + ")",
                text(R.id.tvAddEditTimeLabel));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerTaskCategory))
                .getSelectedItemPosition());
        assertEquals("", text(R.id.etAddTaskDescription));

        pickDate(R.id.tvAddEditDateInput, 2025, 3, 4);
        pickTime(R.id.tvAddEditTimeInput, 21, 5);
        assertEquals("2025-03-04", text(R.id.tvAddEditDateInput));
        assertEquals("21:05", text(R.id.tvAddEditTimeInput));
        // Index 2 is Testing, and the spaces around the description are trimmed before it is
        // stored.
        saveForm(2, " Unit tests ");

        assertEquals(Collections.singletonList("Testing|Unit tests|2025-03-04 21:05"),
                storedRecords());
        assertEquals(activity.getString(R.string.recordIsSaved), ShadowToast.getTextOfLatestToast());
        // After saving, the Add screen is popped and the main screen shows.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingWhileATaskRunsKeepsItsWorkAndTheScreen() {
        click(R.id.buttonAdd);
        ((EditText) activity.findViewById(R.id.etAddTaskDescription)).setText("Late save");
        // performClick without settle leaves the save task queued, so Back comes before it runs.
        activity.findViewById(R.id.buttonAddEditSave).performClick();
        activity.onBackPressed();
        settle();
        assertTrue(storedRecords().get(0).startsWith("Meeting|Late save|"));
        assertEquals(activity.getString(R.string.recordIsSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The date picker opened while the save ran is set after the save closed the screen.
        click(R.id.buttonAdd);
        ((EditText) activity.findViewById(R.id.etAddTaskDescription)).setText("Quick save");
        activity.findViewById(R.id.buttonAddEditSave).performClick();
        click(R.id.tvAddEditDateInput);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Both saves are stored, and OK on the picker left over from the closed screen did not
        // throw.
        assertEquals(2, storedRecords().size());

        // Back while the record loads, then while it is deleted.
        click(R.id.buttonReportDay);
        ListView list = (ListView) activity.findViewById(R.id.lvViewReport);
        // A null row view is passed and only the looper is idled, so the record's load task is
        // still queued when Back is pressed.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        settle();
        tapReportRow(0);
        click(R.id.buttonDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Only the looper is idled, so the delete task is still queued when Back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        settle();
        assertEquals(1, storedRecords().size());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.recordIsDeleted)));
        // The record is gone and its toast shown, and Back left the report screen on the stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void blankDescriptionShowsTheErrorAndSavesNothing() {
        click(R.id.buttonAdd);
        ((EditText) activity.findViewById(R.id.etAddTaskDescription)).setText("   ");
        click(R.id.buttonAddEditSave);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_save_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(Collections.emptyList(), storedRecords());
        // The Add screen stays open behind the error dialog.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tappingAReportRowShowsTheRecord() {
        addRecord("2025-03-04", 1, "Write parser");
        click(R.id.buttonReportDay);
        pickDate(R.id.tvViewReportDateInput, 2025, 3, 4);
        tapReportRow(0);

        assertEquals("2025-03-04", text(R.id.tvViewRecordItemDate));
        // The record keeps the time at which it was saved, so the expected time is cut from the
        // stored "Development|Write parser|2025-03-04 HH:MM".
        assertEquals(storedRecords().get(0).substring("Development|Write parser|2025-03-04 ".length()),
                text(R.id.tvViewRecordItemTime));
        assertEquals("Development", text(R.id.tvViewRecordItemTaskCategory));
        assertEquals("Write parser", text(R.id.tvViewRecordItemTaskDescription));
        assertTrue(activity.findViewById(R.id.buttonEdit).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonDelete).isEnabled());
    }

    @Test
    public void editFillsTheFormAndUpdatesTheSameRow() {
        addRecord(null, 3, "Draft manual");
        click(R.id.buttonReportDay);
        tapReportRow(0);
        String time = text(R.id.tvViewRecordItemTime);
        click(R.id.buttonEdit);

        // The record was saved today, so Edit shows today's date and the time read from the record
        // view.
        assertEquals(new DateHelper(activity).formatDate(), text(R.id.tvAddEditDateInput));
        assertEquals(time, text(R.id.tvAddEditTimeInput));
        assertEquals("Draft manual", text(R.id.etAddTaskDescription));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerTaskCategory))
                .getSelectedItemPosition());

        // A leap day, 29 February 2024, is picked, and index 4 is Support.
        pickDate(R.id.tvAddEditDateInput, 2024, 2, 29);
        saveForm(4, "Final manual");

        // Still one row: Edit updated the record rather than adding one, and kept its time.
        assertEquals(Collections.singletonList("Support|Final manual|2024-02-29 " + time),
                storedRecords());
        assertEquals("2024-02-29", text(R.id.tvViewRecordItemDate));
        assertEquals("Support", text(R.id.tvViewRecordItemTaskCategory));
        assertEquals("Final manual", text(R.id.tvViewRecordItemTaskDescription));
    }

    @Test
    public void editOfAnUnlistedCategorySelectsTheFirstItem() {
        // Written straight to the database with a category the spinner does not list.
        new RecordDatabase(activity).insertRecord("Lunch", "Team lunch", "2025-03-04 12:00");
        click(R.id.buttonReportDay);
        pickDate(R.id.tvViewReportDateInput, 2025, 3, 4);
        tapReportRow(0);
        click(R.id.buttonEdit);

        // The unknown category falls back to index 0, while the stored time 12:00 is still shown.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerTaskCategory))
                .getSelectedItemPosition());
        assertEquals("12:00", text(R.id.tvAddEditTimeInput));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheRecord() {
        addRecord(null, 0, "Standup");
        addRecord(null, 1, "Refactor");
        click(R.id.buttonReportDay);
        // The report sorts by category, so row 0 is Development|Refactor, and deleting it leaves
        // Standup.
        tapReportRow(0);

        click(R.id.buttonDelete);
        // Cancel closes the dialog and keeps both records.
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, storedRecords().size());

        click(R.id.buttonDelete);
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, storedRecords().size());
        assertTrue(storedRecords().get(0).startsWith("Meeting|Standup|"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.recordIsDeleted)));
        // The report list is reloaded after the delete.
        assertEquals(Arrays.asList("Meeting|Standup"), reportRows());
    }
}
