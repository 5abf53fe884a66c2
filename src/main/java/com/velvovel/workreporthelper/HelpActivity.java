/*
 * Inflates activity_help on creation and adds no handlers or state, so the default Back just
 * finishes the screen.
 */
package com.velvovel.workreporthelper;

import android.os.Bundle;

/**
 * Shows the help text; Back returns to MainActivity.
 */
public class HelpActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
