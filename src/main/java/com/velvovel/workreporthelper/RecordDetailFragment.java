/*
 * Shows a single stored record and offers to edit or delete it. Once the activity is created, the
 * views and listeners are bound. Each onResume() disables both buttons and starts LoadRecordTask,
 * which opens the database and queries the record in the background. Back on the main thread, the
 * task fills the views and the recordExtras bundle and then re-enables the buttons. Edit hands
 * that bundle to the host, and Delete asks for confirmation before DeleteRecordTask removes the
 * record, shows a toast and pops the back stack.
 */
package com.velvovel.workreporthelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one record, looked up by the id in getArguments(), and lets the user edit or delete it.
 */
public class RecordDetailFragment extends android.support.v4.app.Fragment {
    private TextView dateView;
    private TextView timeView;
    private TextView categoryView;
    private TextView descriptionView;
    private Button editButton;
    private Button deleteButton;

    /**
     * Parses the stored date-and-time text and supplies the separate date and time strings that
     * are shown and put in recordExtras.
     */
    private DateHelper dateHelper;

    private String category;
    private String description;
    /**
     * Filled only once the record has loaded; until then it is empty, which is why onResume() disables
     * the buttons.
     */
    private Bundle recordExtras = new Bundle();

    /**
     * Stays null when the activity does not implement RecordNavigator, since onAttach ignores the
     * failed cast.
     */
    private RecordNavigator host;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buttonEdit:
                    // Passes the bundle filled by showRecord; the Edit button is enabled only at
                    // the end of that method.
                    host.editRecord(recordExtras);
                    break;
                case R.id.buttonDelete:
                    confirmDelete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_view_record_item, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lookups go through the activity, so they need the inflated layout to be attached
        // already; onActivityCreated runs after onCreateView.
        bindViews();
        bindListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            host = (RecordNavigator) activity;
        } catch (final ClassCastException ignore) {}
    }

    private void bindViews() {
        dateView = (TextView) getActivity().findViewById(R.id.tvViewRecordItemDate);
        timeView = (TextView) getActivity().findViewById(R.id.tvViewRecordItemTime);
        categoryView = (TextView) getActivity().findViewById(R.id.tvViewRecordItemTaskCategory);
        descriptionView = (TextView) getActivity().findViewById(R.id.tvViewRecordItemTaskDescription);
        editButton = (Button) getActivity().findViewById(R.id.buttonEdit);
        deleteButton = (Button) getActivity().findViewById(R.id.buttonDelete);

        dateHelper = new DateHelper(getActivity());
    }

    private void bindListeners() {
        editButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enabled only at the end of showRecord, so the buttons stay disabled if the load never
        // completes.
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        // Runs on every call of onResume(), so the record is re-read each time.
        new LoadRecordTask().execute((Object[]) null);
    }

    /**
     * Raw AsyncTask: doInBackground returns the Cursor as an Object, and onPostExecute casts it
     * back.
     */
    private class LoadRecordTask extends AsyncTask {
        /**
         * Created when the task is constructed on the main thread, while getActivity() is
         * non-null. Each task owns its own database object, closed in onPostExecute or in
         * showRecord.
         */
        RecordDatabase database = new RecordDatabase(getActivity());
        // Read on the main thread: Back or a rotation may detach the fragment before the query runs.
        private final Long recordId = getRecordId();

        @Override
        protected Object doInBackground(Object[] params) {
            return queryRecord(params);
        }

        @Override
        protected void onPostExecute(Object cursor) {
            // Detached while the query ran: nothing is left to show the record in.
            if (getActivity() == null) {
                ((Cursor) cursor).close();
                database.close();
                return;
            }
            showRecord((Cursor) cursor);
        }

        protected Cursor queryRecord(Object... params) {
            database.open();
            // Uses the id captured when the task was built, not one re-read at this point.
            return database.queryRecord(recordId);
        }

        protected void showRecord(Cursor cursor) {
            // Calls AsyncTask's own onPostExecute, which does nothing, not the override above, so
            // there is no recursion.
            super.onPostExecute(cursor);
            // The column reads below assume the query returned at least one row.
            cursor.moveToFirst();

            int categoryIndex = cursor.getColumnIndex(getActivity().getResources().getString(R.string.KEY_TASK_CATEGORY));
            int descriptionIndex = cursor.getColumnIndex(getActivity().getResources().getString(R.string.KEY_TASK_DESCRIPTION));
            int date_n_timeIndex = cursor.getColumnIndex(getActivity().getResources().getString(R.string.KEY_DATE_N_TIME));

            category = cursor.getString(categoryIndex);
            description = cursor.getString(descriptionIndex);
            String date_n_time = cursor.getString(date_n_timeIndex);

            // If the text fails to parse, the helper falls back to its construction time, so the
            // date and time views then show when bindViews created the helper.
            dateHelper.setDateTimeText(date_n_time);

            categoryView.setText(category);
            descriptionView.setText(description);
            dateView.setText(dateHelper.formatDate());
            timeView.setText(dateHelper.formatTime());

            // Reads the id again through getArguments(); this works here because onPostExecute has
            // already returned early if the fragment was detached.
            recordExtras.putLong(getActivity().getResources().getString(R.string.bundleKeyId), getRecordId());
            recordExtras.putString(getActivity().getResources().getString(R.string.bundleCategory), category);
            recordExtras.putString(getActivity().getResources().getString(R.string.bundleDescription), description);
            // Stores the date and time as separately formatted strings, not the combined text read
            // from the cursor.
            recordExtras.putString(getActivity().getResources().getString(R.string.bundleDate), dateHelper.formatDate());
            recordExtras.putString(getActivity().getResources().getString(R.string.bundleTime), dateHelper.formatTime());

            // Closed only after every value has been copied out of the cursor.
            cursor.close();
            database.close();

            editButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    private Long getRecordId() {
        return getArguments().getLong(getActivity().getResources().getString(R.string.bundleKeyId));
    }

    private void confirmDelete() {
        AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
        confirm.setTitle(R.string.delete_confirm_title);
        confirm.setMessage(R.string.delete_confirm_message);

        confirm.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button starts the delete in the background; the negative button's
                // null listener only dismisses the dialog.
                new DeleteRecordTask().execute((Object[]) null);
            }
        });
        confirm.setNegativeButton(R.string.button_cancel, null);

        confirm.show();
    }

    private class DeleteRecordTask extends AsyncTask<Object, Object, Object> {
        RecordDatabase database = new RecordDatabase(getActivity());

        /**
         * Starts true and becomes false only if deleteRecord throws. It is written in
         * doInBackground and read in onPostExecute, which AsyncTask runs after doInBackground
         * completes.
         */
        private boolean success = true;

        private String errorMessage;
        // Read on the main thread: Back or a rotation may detach the fragment before the delete
        // runs or ends.
        private final Long recordId = getRecordId();
        /**
         * The application context outlives the activity, so the toasts below can still be shown
         * after the fragment is detached.
         */
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected Object doInBackground(Object... params) {
            try {
                database.deleteRecord(recordId);
            } catch (Exception exception) {
                success = false;
                // toString() gives the exception class name as well as its message, shown on a
                // second line under the failure text.
                errorMessage = exception.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            if (success) {
                Toast.makeText(context, context.getResources().getString(R.string.recordIsDeleted), Toast.LENGTH_LONG).show();
            } else {
                String failedToast = String.format("%s\n%s",
                    context.getResources().getString(R.string.recordCannotBeDeleted), errorMessage);
                Toast.makeText(context, failedToast, Toast.LENGTH_LONG).show();
            }

            // Detached by Back or a rotation: this screen is no longer on the back stack.
            if (getActivity() == null) {
                return;
            }
            // Returns to the previous screen after the delete attempt, whether it succeeded or
            // failed.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
