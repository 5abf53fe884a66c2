/*
 * Builds MainActivity with Robolectric's full setup and prints two lines: the top row's week and
 * date joined by " | ", then each main button's label in brackets. It asserts nothing, so it fails
 * only if setup or a view lookup throws.
 */
package com.velvovel.workreporthelper;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts MainActivity through its real lifecycle in Robolectric and
 * prints what the main screen shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    public void printMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.tvTopRowDateLeft)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.tvTopRowDateRight)).getText());
        int[] buttons = {R.id.buttonAdd, R.id.buttonReportDay, R.id.buttonReportWeek,
                R.id.buttonReportMonth, R.id.buttonExit};
        StringBuilder labels = new StringBuilder();
        for (int id : buttons) {
            labels.append('[').append(((Button) activity.findViewById(id)).getText()).append("] ");
        }
        // trim drops the space left after the last bracket.
        System.out.println(labels.toString().trim());
    }
}
