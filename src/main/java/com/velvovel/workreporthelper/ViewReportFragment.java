/*
 * Lists the records for one day, week or month, chosen by the report type in the fragment's
 * arguments, and lets the user pick another date or share the report as text. Each onResume() and
 * each date set in the picker updates the headings and starts LoadReportTask. That task snapshots
 * the helper's date parts on the main thread, runs the matching query in the background, then
 * gives the cursor to the list adapter and rebuilds groupedRecords. Export reads only
 * groupedRecords, so it reflects the last completed load. Clicks on list items send the row id to
 * the host through RecordNavigator.
 */
package com.velvovel.workreporthelper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ViewReportFragment extends android.support.v4.app.Fragment {
	private TextView dateInput;
	private TextView titleView;
	private TextView shortDateView;
	private ListView listView;
	private Button exportButton;

	private DateHelper dateHelper;
	/**
	 * Static, so it is shared by every instance of this fragment; each setupList call replaces it.
	 */
	private static SimpleCursorAdapter reportAdapter = null;
	/**
	 * Maps each category to its entries, where an entry is a description line followed by a
	 * date-and-time line. TreeMap keeps the categories sorted, and that is the order of the
	 * export.
	 */
	private Map<String, List<String>> groupedRecords = new TreeMap<String, List<String>>();

	private RecordNavigator host;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// host is null when the activity does not implement RecordNavigator, and the click is
			// then ignored. The id is the row's _id value, as CursorAdapter supplies it.
			if (host != null) {
				host.viewRecord(id);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tvViewReportDateInput:
					showDatePicker();
					break;
				case R.id.buttonExport:
					exportReport();
					break;
				default:
					// Reached only if this listener is attached to a view other than the two bound
					// in bindListeners.
					String codingError = String.format(
						getActivity().getResources().getString(R.string.strFormatErrMsg),
						getActivity().getResources().getString(R.string.msgCodingError),
						getActivity().getResources().getString(R.string.msgViewReport));
					Toast.makeText(getActivity(), codingError, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_view_report, viewGroup, false);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		bindListeners();
		// Must follow bindViews, because it uses listView.
		setupList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			host = (RecordNavigator) activity;
		} catch (final ClassCastException ignore) {}
	}

	private void bindViews() {
		dateInput = (TextView) getActivity().findViewById(R.id.tvViewReportDateInput);
		titleView = (TextView) getActivity().findViewById(R.id.textViewTitleViewReport);
		shortDateView = (TextView) getActivity().findViewById(R.id.tvViewReportShortDate);
		listView = (ListView) getActivity().findViewById(R.id.lvViewReport);
		exportButton = (Button) getActivity().findViewById(R.id.buttonExport);

		dateHelper = new DateHelper(getActivity());
	}

	private void bindListeners() {
		dateInput.setOnClickListener(clickListener);
		exportButton.setOnClickListener(clickListener);
	}

	private void setupList() {
		String[] columns = new String[] {
			getActivity().getResources().getString(R.string.KEY_TASK_CATEGORY),
			getActivity().getResources().getString(R.string.KEY_TASK_DESCRIPTION),
			getActivity().getResources().getString(R.string.KEY_DATE_N_TIME)
		};

		int[] viewListItem = new int[] {
			R.id.tvListItemCategory,
			R.id.tvListItemDescription,
			R.id.tvListItemDateAndTime
		};

		// Starts with no cursor; LoadReportTask supplies one. Columns and view ids pair up by
		// position: category, description, then date and time.
		reportAdapter = new SimpleCursorAdapter(getActivity(), R.layout.individual_record_list_item,
			null, columns, viewListItem, 0);
		listView.setAdapter(reportAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The report type string is used as given, with the Report string appended directly.
		titleView.setText(getReportType() + getActivity().getResources().getString(R.string.Report));
		// dateHelper lives as long as this fragment instance, so after a date is picked, a later
		// resume shows that date rather than the current one.
		dateInput.setText(dateHelper.formatDate());
		shortDateView.setText(dateHelper.formatPeriod(getReportType()));

		new LoadReportTask().execute((Object[]) null);
	}

	private class LoadReportTask extends AsyncTask {
		RecordDatabase database = new RecordDatabase(getActivity());
		// Read on the main thread: Back or a rotation may detach the fragment, and the date picker
		// reapplies the helper's pattern, before the query runs.
		private final String reportType = getReportType();
		private final Activity activity = getActivity();
		private final String monthNumber = dateHelper.formatMonthNumber();
		private final String weekNumber = dateHelper.formatWeekNumber();
		private final String year = dateHelper.formatYear();
		private final String date = dateHelper.formatDate();

		@Override
		protected Object doInBackground(Object[] params) {
			return queryReport(params);
		}

		@Override
		protected void onPostExecute(Object cursor) {
			// Detached while the query ran: nothing is left to show the report in.
			if (getActivity() == null) {
				((Cursor) cursor).close();
				database.close();
				return;
			}
			showReport((Cursor) cursor);
		}

		protected Cursor queryReport(Object... params) {
			database.open();

			// Any type that is neither monthly nor weekly, including daily or an unknown value,
			// falls through to the single-day query.
			if (reportType.equalsIgnoreCase(activity.getResources()
				.getString(R.string.argMonthly))) {

				return database.queryByMonth(
					monthNumber, year);
			} else if (reportType.equalsIgnoreCase(activity.getResources()
				.getString(R.string.argWeekly))) {

				// Queries with the two-digit, Monday-first week from formatWeekNumber, while the
				// toast shows formatWeek.
				return database.queryByWeek(
					weekNumber, year);
			} else {
				return database.queryByDate(date);
			}
		}

		protected void showReport(Cursor cursor) {
			super.onPostExecute(cursor);
			String searchedDate = getActivity().getResources().getString(R.string.showing_result);

			// A freshly returned cursor reports after-last only when it has no rows.
			if (cursor.isAfterLast()) {
				searchedDate = getActivity().getResources().getString(R.string.no_record);
			}

			// The toast names the period from the helper's current values; a type matching none of
			// the three branches adds nothing after the prefix.
			if (getReportType().equalsIgnoreCase(getActivity().getResources().getString(R.string.argMonthly))) {
				searchedDate += dateHelper.formatMonthName() + " " + dateHelper.formatYear();
			} else if (getReportType().equalsIgnoreCase(getActivity().getResources().getString(R.string.argWeekly))) {
				searchedDate += String.format(
					getActivity().getResources().getString(R.string.strFormatWeekYear),
					getActivity().getResources().getString(R.string.week), dateHelper.formatWeek(),
					dateHelper.formatYear());
			} else if (getReportType().equalsIgnoreCase(getActivity().getResources().getString(R.string.argDaily))) {
				searchedDate += dateHelper.formatDate();
			}

			Toast.makeText(getActivity(), searchedDate, Toast.LENGTH_SHORT).show();
			// changeCursor closes the cursor the adapter held before; the new one stays with the
			// adapter for the list.
			reportAdapter.changeCursor(cursor);

			if (cursor != null) {
				// Cleared before refilling, so a load with no rows leaves nothing to export.
				groupedRecords.clear();

				if (cursor.moveToFirst()) {
					do {
						String category = cursor.getString(
							cursor.getColumnIndex(
								getActivity().getResources().getString(R.string.KEY_TASK_CATEGORY)));
						// Each entry is the description and then the date and time, each ending in
						// a newline.
						String description = cursor.getString(
							cursor.getColumnIndex(
								getActivity().getResources().getString(R.string.KEY_TASK_DESCRIPTION))) + "\n";
						description += cursor.getString(
							cursor.getColumnIndex(
								getActivity().getResources().getString(R.string.KEY_DATE_N_TIME))) + "\n";

						// A new list is used only for a category seen for the first time; a known
						// category's stored list is appended in place. For example, rows (A, x),
						// (B, y), (A, z) give A→[x, z] and B→[y].
						List<String> list = new ArrayList<String>();

						if (groupedRecords.containsKey(category)) {
							list = groupedRecords.get(category);
						}

						list.add(description);
						groupedRecords.put(category, list);
					} while (cursor.moveToNext());
				}
			}

			// Closes the database object but not the cursor, which the adapter now holds.
			database.close();
		}
	}

	private String getReportType() {
		// The report type argument is required, because callers call equalsIgnoreCase on the
		// result.
		return getArguments().getString(getActivity().getResources().getString(R.string.bundleReportType));
	}

	private void showDatePicker() {
			int year = dateHelper.getYear();
			// The picker's month is zero-based, so one is subtracted here and added back in
			// onDateSet.
			int month = dateHelper.getMonth() - 1;
			int day = dateHelper.getDay();
			new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dPicker, int year, int monthOfYear,
					int dayOfMonth) {

					if (dPicker.isShown()) {
						// For example, monthOfYear 0 and day 5 become month 1 and day 5.
						// setDateText keeps the helper's current time and changes only the date.
						String date = String.format(getActivity().getResources().getString(R.string.strFormatDate),
							year, (monthOfYear+1), dayOfMonth);
						dateHelper.setDateText(date);
						dateInput.setText(date);
						shortDateView.setText(dateHelper.formatPeriod(getReportType()));

						// A new task captures the updated helper values. The title is left as it
						// is, because the report type has not changed.
						new LoadReportTask().execute((Object[]) null);
					}
				}
			}, year, month, day).show();
	}

	private void exportReport() {
		// Builds the text once to test it and again for the intent; it is empty exactly when
		// groupedRecords has no categories.
		if (buildExportText().isEmpty()) {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nothing_export),
				Toast.LENGTH_SHORT).show();
		} else {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, buildExportText());
			sendIntent.setType(getActivity().getResources().getString(R.string.argPlainText));

			startActivity(Intent.createChooser(
				sendIntent, getResources().getText(R.string.send_to)));
		}
	}

	private String buildExportText() {
		// For A→[x, z], the result is a newline, then [A], then one line per entry starting with
		// an indented asterisk. Each entry already ends in a newline, so its date line is not
		// indented and a blank line follows it.
		String exportText = "";

		for (String category : groupedRecords.keySet()) {
			exportText += "\n[" + category + "]\n";
			for (String description : groupedRecords.get(category)) {
				exportText += "    * " + description + "\n";
			}
		}

		return exportText;
	}
}
