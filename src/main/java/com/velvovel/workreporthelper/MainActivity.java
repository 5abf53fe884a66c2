/*
 * Runs the main screen. It has five buttons and a top row that shows the weekly period and the
 * current date, refreshed on every resume. Each show method and each RecordNavigator method builds
 * a fresh Bundle and creates a fragment. It then commits a replace into frameMain, added to the
 * back stack under the same tag string it was given, so Back returns to the screen before. The
 * fragment manager is fetched in onCreate before any of these run. The transaction and arguments
 * fields are overwritten on each navigation and hold only the latest one. Exit, and Back with an
 * empty back stack, end the whole process.
 */
package com.velvovel.workreporthelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements RecordNavigator {

    /*
        Widgets on main interface
     */
    private Button addButton;
    private Button reportDayButton;
    private Button reportWeekButton;
    private Button reportMonthButton;
    private Button exitButton;
    /**
     * Filled in onResume: the left view gets the weekly period and the right view gets the date,
     * both formatted by DateHelper.
     */
    private TextView topRowDateLeft;
    private TextView topRowDateRight;

    /*
        Other variables
     */
    // FragmentManager to operate fragments
    private FragmentManager fragmentManager = null;
    // FragmentTransaction to carry out fragment tags
    private FragmentTransaction transaction = null;
    // Bundle to pass arguments to fragments
    Bundle arguments = null;

    // DateTime helper class
    private DateHelper dateTimeHelper = new DateHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById only searches the views of
        // the content set here.
        setContentView(R.layout.activity_main);

        // Initiate Fragment Manager
        fragmentManager = getSupportFragmentManager();
        // load views
        initViews();
        // bind listeners to widgets
        bindListeners();
    }

    /*
        all widgets on the main screen
     */
    private void initViews(){
        addButton = (Button)findViewById(R.id.buttonAdd);
        reportDayButton = (Button)findViewById(R.id.buttonReportDay);
        reportWeekButton = (Button)findViewById(R.id.buttonReportWeek);
        reportMonthButton = (Button)findViewById(R.id.buttonReportMonth);
        exitButton = (Button)findViewById(R.id.buttonExit);
        topRowDateLeft = (TextView)findViewById(R.id.tvTopRowDateLeft);
        topRowDateRight = (TextView)findViewById(R.id.tvTopRowDateRight);
    }

    /*
        Listen onClick for main buttons
     */
    private void bindListeners(){
        // All five buttons share one listener, which dispatches on the clicked view's id.
        addButton.setOnClickListener(buttonClickListener);
        reportDayButton.setOnClickListener(buttonClickListener);
        reportWeekButton.setOnClickListener(buttonClickListener);
        reportMonthButton.setOnClickListener(buttonClickListener);
        exitButton.setOnClickListener(buttonClickListener);
    }

    /*
        Refresh dates on the top row onResume
    */
    @Override
    public void onResume(){
        // Setting the dates in onResume rather than onCreate means they are recomputed each time
        // the activity comes back to the front, for example when HelpActivity closes.
        super.onResume();
        topRowDateLeft.setText(dateTimeHelper.formatPeriod(
                getResources().getString(R.string.argWeekly)));
        topRowDateRight.setText(dateTimeHelper.formatDate());
    }

    /*
        Control Fragments and transactions
     */
    private void showAddRecord(){
        // A value of 1 under bundleNewRecord puts AddEditRecordFragment in add mode, so it fills
        // in default date, time and category and inserts on save. Any other value makes it read an
        // existing record from the Bundle.
        arguments = new Bundle();
        arguments.putInt(getResources().getString(R.string.bundleNewRecord), 1);
        // Creates AddEditRecordFragment and attaches arguments
        android.support.v4.app.Fragment addRecordFragment = new AddEditRecordFragment();
        addRecordFragment.setArguments(arguments);

        // replace swaps out whatever fragment is in frameMain. addToBackStack records the swap so
        // that Back, or popBackStack after a save, restores the previous content.
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, addRecordFragment,
                getResources().getString(R.string.tagAddRecord));
        transaction.addToBackStack(getResources().getString(R.string.tagAddRecord));
        transaction.commit();
    }

    /**
     * The daily, weekly and monthly reports all use ViewReportFragment. They differ only in the
     * report type string under bundleReportType and in the tag.
     */
    private void showDailyReport(){
        arguments = new Bundle();
        arguments.putString(getResources().getString(R.string.bundleReportType),
                getResources().getString(R.string.argDaily));
        // Creates ViewReportFragment and attaches arguments
        android.support.v4.app.Fragment viewDailyFragment = new ViewReportFragment();
        viewDailyFragment.setArguments(arguments);

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, viewDailyFragment,
                getResources().getString(R.string.tagViewReportDaily));
        transaction.addToBackStack(getResources().getString(R.string.tagViewReportDaily));
        transaction.commit();
    }

    private void showWeeklyReport(){
        arguments = new Bundle();
        arguments.putString(getResources().getString(R.string.bundleReportType),
                getResources().getString(R.string.argWeekly));
        // Creates ViewReportFragment and attaches arguments
        android.support.v4.app.Fragment viewWeeklyFragment = new ViewReportFragment();
        viewWeeklyFragment.setArguments(arguments);

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, viewWeeklyFragment,
                getResources().getString(R.string.tagViewReportWeekly));
        transaction.addToBackStack(getResources().getString(R.string.tagViewReportWeekly));
        transaction.commit();
    }

    private void showMonthlyReport(){
        arguments = new Bundle();
        // Creates ViewReportFragment and attaches arguments
        android.support.v4.app.Fragment viewMonthlyFragment = new ViewReportFragment();
        // The Bundle is filled before setArguments. The fragment reads it only once it is attached
        // after commit, so creating the fragment first does not matter.
        arguments.putString(getResources().getString(R.string.bundleReportType),
                getResources().getString(R.string.argMonthly));
        viewMonthlyFragment.setArguments(arguments);

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, viewMonthlyFragment,
                getResources().getString(R.string.tagViewReportMonthly));
        transaction.addToBackStack(getResources().getString(R.string.tagViewReportMonthly));
        transaction.commit();
    }

    // Create ActionMenu entries
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu_main items visible.
        return true;
    }

    // Start HelpActivity upon selection of ActionMenu help
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean status;

        // Help opens as a separate activity, not a fragment, so it never touches this activity's
        // back stack. Other items get the superclass result.
        switch (item.getItemId()) {
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    /*
        get details of an individual Record
     */
    @Override
    public void viewRecord(long id){
        // Only the record id goes to RecordDetailFragment, under the same bundleKeyId key that
        // AddEditRecordFragment reads in edit mode.
        arguments = new Bundle();

        // Creates RecordDetailFragment and attaches argument
        android.support.v4.app.Fragment viewDetailFragment = new RecordDetailFragment();
        arguments.putLong(getResources().getString(
                R.string.bundleKeyId), id);
        viewDetailFragment.setArguments(arguments);

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, viewDetailFragment,
                getResources().getString(R.string.tagViewRecordItem));
        transaction.addToBackStack(getResources().getString(R.string.tagViewRecordItem));
        transaction.commit();
    }

    /**
     * The caller's Bundle is passed through unchanged. AddEditRecordFragment reads the mode, id,
     * category, description, date and time keys from it, and it edits rather than adds whenever
     * the mode is not 1.
     */
    @Override
    public void editRecord(Bundle args) {
        // Creates AddEditRecordFragment
        android.support.v4.app.Fragment editRecordFragment =
                new AddEditRecordFragment();
        // Attach arguments
        editRecordFragment.setArguments(args);

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frameMain, editRecordFragment,
                getResources().getString(R.string.tagEditRecord));
        transaction.addToBackStack(getResources().getString(R.string.tagEditRecord));
        transaction.commit();
    }

    /*
          Actions Execution
     */
    // onClickListener for buttons on main interface
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ids here must match the buttons bound in bindListeners.
            switch (v.getId()){
                case R.id.buttonAdd:
                    showAddRecord();
                    break;
                case R.id.buttonReportDay:
                    showDailyReport();
                    break;
                case R.id.buttonReportWeek:
                    showWeeklyReport();
                    break;
                case R.id.buttonReportMonth:
                    showMonthlyReport();
                    break;
                case R.id.buttonExit:
                    exitApp();
                    break;
                // Reached only if this listener is attached to a view with no case above; it shows
                // msgCodingError as a short toast.
                default:
                    String errorMsg = String.format(
                            "%s", getResources().getString(R.string.msgCodingError));
                    Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // Exit application
    public void exitApp(){
        // System.exit ends the process at once without finishing the activity, so no further
        // lifecycle callbacks such as onPause or onDestroy run.
        System.exit(0);
    }

    @Override
    public void onBackPressed(){
        // Each fragment screen adds one back stack entry, so zero entries means the first screen
        // is showing, and Back exits. Otherwise the superclass pops the top transaction.
        if(fragmentManager.getBackStackEntryCount() == 0){
            exitApp();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean status;

        // Returning true consumes the hardware Menu key. All other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            status = true;
        }
        else{
            status = super.onKeyDown(keyCode, event);
        }

        return status;
    }

    /**
     * A fragment containing an AdView.
     */
    public static class AdFragment extends android.support.v4.app.Fragment {
        /**
         * Set in onActivityCreated, so it is null until then. The lifecycle methods below check
         * for that before forwarding to it.
         */
        private AdView adView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // getView returns the fragment_ad layout that onCreateView inflated, which exists by
            // the time onActivityCreated runs.
            adView = (AdView) getView().findViewById(R.id.adView);
            // Start loading the ad
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

        @Override
        public void onPause() {
            if (adView != null) {
                // Pause, resume and destroy are forwarded to the AdView so it follows the
                // fragment's lifecycle. Pause comes before super.onPause and destroy before
                // super.onDestroy, while resume comes after super.onResume.
                adView.pause();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adView != null) {
                adView.resume();
            }
        }

        @Override
        public void onDestroy() {
            if (adView != null) {
                adView.destroy();
            }
            super.onDestroy();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends android.support.v4.app.Fragment {

        /**
         * The framework recreates fragments through a public no-argument constructor, so this one
         * must stay.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }
}
