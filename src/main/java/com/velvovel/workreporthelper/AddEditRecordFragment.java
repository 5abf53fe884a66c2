package com.velvovel.workreporthelper;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

/**
 * update the record if an existing record is being edited;
 * insert a new record if this fragment is opened from MainActivity (record add: mode 1)
 */
public class AddEditRecordFragment extends android.support.v4.app.Fragment
        implements AdapterView.OnItemSelectedListener{

    // Values passed by Bundle from MainActivity
    private int recordMode = 1;
    /**
     * Only meaningful in edit mode; add mode never reads it.
     */
    private long recordId;
    /**
     * Starts empty. It is set by loadArguments, setDefaults or the spinner listener before any
     * save.
     */
    private String category = "";
    private String description = "";

    // Widgets on the fragment
    private TextView dateInput;
    private TextView timeInput;
    private TextView timeLabel;
    private Button saveButton;
    private Spinner categorySpinner;
    private EditText descriptionInput;
    private String[] categories;

    private DateHelper dateTimeHelper;

    /**
     * The system recreates fragments through this constructor, so all input arrives through
     * setArguments.
     */
    public AddEditRecordFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the fragment_add_edit_record_item layout
        return inflater.inflate(
                R.layout.fragment_add_edit_record_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // initViews must run first because setupViews and loadArguments use the cached widgets and
        // dateTimeHelper. loadArguments runs last so its spinner selection replaces the adapter's
        // initial one.
        initViews();
        setupViews();
        loadArguments();
    }

    // Cache all views
    private void initViews(){
        // Widgets are found through the activity rather than this fragment's view, so these ids
        // must be unique in whatever the activity currently shows.
        dateInput = (TextView)getActivity().findViewById(R.id.tvAddEditDateInput);
        timeInput = (TextView)getActivity().findViewById(R.id.tvAddEditTimeInput);
        timeLabel = (TextView)getActivity().findViewById(R.id.tvAddEditTimeLabel);
        saveButton = (Button)getActivity().findViewById(R.id.buttonAddEditSave);
        categorySpinner = (Spinner)getActivity().findViewById(R.id.spinnerTaskCategory);
        descriptionInput = (EditText)getActivity().findViewById(R.id.etAddTaskDescription);
        categories = getActivity().getResources().getStringArray(R.array.categoryItems);
        dateTimeHelper = new DateHelper(getActivity());
    }

    // bind onClickListener and select Adapter and ItemListener for category Spinner
    private void setupViews(){
        dateInput.setOnClickListener(clickListener);
        timeInput.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        // Array Adapter for spinner
        ArrayAdapter<String> taskCategoryAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        categorySpinner.setAdapter(taskCategoryAdapter);
        // Binds the item select listener to the category spinner
        categorySpinner.setOnItemSelectedListener(this);
    }

    // Load arguments received from MainActivity
    private void loadArguments(){
        // getInt returns 0 when the key is absent, so only an explicit 1 means add mode. A missing
        // key and any other value both mean edit mode.
        recordMode = getArguments().getInt(getActivity().getResources().getString(
                R.string.bundleNewRecord));

        // Gets data from argument if editing a record
        if(recordMode != 1){
            // load arguments from Bundle
            recordId = getArguments().getLong(getActivity().getResources().getString(
                    R.string.bundleKeyId));
            // Edit-mode Bundles must carry a category. A null here throws in the equalsIgnoreCase
            // loop below.
            category = getArguments().getString(
                    getActivity().getResources().getString(
                            R.string.bundleCategory));
            description = getArguments().getString(
                    getActivity().getResources().getString(
                            R.string.bundleDescription));
            String dateString = getArguments().getString(
                    getActivity().getResources().getString(
                            R.string.bundleDate));
            String timeString = getArguments().getString(
                    getActivity().getResources().getString(
                            R.string.bundleTime));
            // Parse date from argument and format for TextViews
            dateTimeHelper.setDateText(dateString);
            // Date and time must both be set on the helper before formatDate and formatTime are
            // read.
            dateTimeHelper.setTimeText(timeString);

            // Load Date and Time; timeZone
            ((TextView)getActivity().findViewById(R.id.tvAddEditDateInput))
                    .setText(dateTimeHelper.formatDate());
            ((TextView)getActivity().findViewById(R.id.tvAddEditTimeInput))
                    .setText(dateTimeHelper.formatTime());
            timeLabel.setText(formatTimeLabel());

            /*
            Load description from Bundle into EditText
            Load category value and select corresponding Spinner item
             */
            descriptionInput.setText(description);
            // Case-insensitive search of R.array.categoryItems, so a stored value that differs
            // only in letter case still selects its item.
            int i = 0;
            for(; i < categories.length; i++){
                if (category.equalsIgnoreCase(categories[i])){
                    break;
                }
            }
            // Fall back to the first item when the category is not in the list
            if (i == categories.length){
                i = 0;
            }
            categorySpinner.setSelection(i);
        }
        else{
            setDefaults();
        }
        // Re-enabled on every load because onSaveClicked disables it while a save runs.
        saveButton.setEnabled(true);
    }

    /**
     * Label reads "<time> (<zone>)" so the user sees which time zone the entered time belongs to.
     */
    private String formatTimeLabel(){
        return String.format("%s (%s)",
                getActivity().getResources().getString(R.string.time), dateTimeHelper.formatTimeZone());
    }

    private void setDefaults(){
        // Use current device date and time
        ((TextView)getActivity().findViewById(R.id.tvAddEditDateInput))
                .setText(dateTimeHelper.formatDate());
        timeInput.setText(dateTimeHelper.formatTime());
        timeLabel.setText(formatTimeLabel());

        // Set default category value
        categorySpinner.setSelection(0);
        // Set directly so a save made before any spinner selection event still has a category.
        category = (String)categorySpinner.getItemAtPosition(0);

        // Clear description
        descriptionInput.setText("");
        description = "";
    }

    // Set up DatePickerDialog
    private void showDatePicker(){
        int year = dateTimeHelper.getYear();
        // The picker uses 0-based months and DateHelper's are one higher: month 3 is passed as 2,
        // and onDateSet adds 1 back.
        int month = dateTimeHelper.getMonth() -1;
        int day = dateTimeHelper.getDay();
        final TextView dateField = (TextView)getActivity().findViewById(R.id.tvAddEditDateInput);

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener(){
                    @Override
                    // Format Date using formatString in strings.xml.
                    public void onDateSet(DatePicker view,
                                          int selectedYear, int selectedMonth, int selectedDay){
                        // strFormatDate takes year, month and day in that order. The result is
                        // passed to setDateText, so the format must be one that method accepts.
                        String dateString = String.format(
                                view.getResources().getString(R.string.strFormatDate),
                                selectedYear, selectedMonth+1, selectedDay);
                        dateTimeHelper.setDateText(dateString);
                        // set date field on the interface
                        dateField.setText(dateString);
                    }
                }, year, month, day);

        datePicker.show();
    }

    // Set up TimePickerDialog
    private void showTimePicker(){
        int hour = dateTimeHelper.getHour();
        int minute = dateTimeHelper.getMinute();
        final TextView timeField = (TextView)getActivity().findViewById(R.id.tvAddEditTimeInput);

        TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute){
                        // selectedHour arrives as 0 to 23 even though the dialog shows a 12-hour
                        // clock (false above). strFormatTime must suit setTimeText.
                        String timeString = String.format(
                                view.getResources().getString(R.string.strFormatTime),
                                selectedHour, selectedMinute);
                        dateTimeHelper.setTimeText(timeString);
                        timeField.setText(timeString);
                    }
                }, hour, minute, false);

        timePicker.show();
    }

    // onClickListener for Date, Time input fields and Save button
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch(v.getId()){
                case R.id.tvAddEditDateInput:
                    showDatePicker();
                    break;
                case R.id.tvAddEditTimeInput:
                    showTimePicker();
                    break;
                case R.id.buttonAddEditSave:
                    onSaveClicked();
                    break;
            }
        }
    };

    private void onSaveClicked(){
        // Trimmed so a description of only spaces counts as empty and is rejected.
        description = descriptionInput.getText().toString().trim();
        if((description == null) || description.isEmpty()){
            showErrorDialog();
        }
        else {
            // Disabled before the background save so repeated taps cannot start a second insert or
            // update.
            saveButton.setEnabled(false);
            // Save the record to database asynchronically
            saveRecordAsync();
        }
    }

    private void saveRecordAsync(){
        new AsyncTask<Object, Object, Object>(){
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible on the main thread.
            private String errorMessage;
            private boolean success = true;
            // Taken on the main thread. Back or a rotation may detach the fragment, and the pickers
            // reapply the helper's pattern, while the save runs.
            private final Context context = getActivity().getApplicationContext();
            // Uses the date and time held by the helper: the current time by default, or whatever the
            // pickers last set.
            private final String timeStamp = dateTimeHelper.formatDateTime();

            @Override
            protected Object doInBackground(Object ... params){
                try{
                    saveRecord(context, timeStamp);
                }
                catch(Exception e){
                    success = false;
                    errorMessage = e.toString();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result){
                super.onPostExecute(result);
                if (success){
                    Toast.makeText(context,
                            context.getResources().getString(R.string.recordIsSaved),
                            Toast.LENGTH_LONG).show();
                }
                else{
                    String msgCannotSave = String.format(
                            "%s\n%s", context.getResources().getString(R.string.recordCannotBeSaved),
                            errorMessage);
                    Toast.makeText(context, msgCannotSave, Toast.LENGTH_LONG).show();
                }
                // Detached by Back or a rotation: this screen is no longer on the back stack.
                if (getActivity() == null) {
                    return;
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }.execute((Object[])null);
    }

    // Store input data into values; insert or update a record
    private void saveRecord(Context context, String timeStamp){
        // A new RecordDatabase per save; insertRecord and updateRecord open and close the database
        // themselves.
        RecordDatabase rd = new RecordDatabase(context);

        /*
            insert new task into database as a new record if it's in add mode
            update existing record in database if it's in edit mode
         */
        if (recordMode == 1){ // Add mode
            rd.insertRecord(category, description, timeStamp);
        }
        else{ // Edit mode
            rd.updateRecord(recordId, category, description, timeStamp);
        }
    }

    // Show AlertDialog when the description is empty
    private void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_save_title);
        builder.setMessage(R.string.error_save_message);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int which, long id){
        // Keeps category in step with the spinner so saveRecord writes the visible choice.
        category = (String)parent.getItemAtPosition(which);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
        category = (String)parent.getItemAtPosition(0);
    }
}
