/*
 * Checks the main screen's top row and key handling, the Help menu path into HelpActivity, how
 * Back walks back through the fragment stack, and that Exit and Back on the main screen both end
 * the process with status 0. The exit check swaps in a SecurityManager that records the
 * System.exit status and throws instead of letting the JVM stop.
 */
package com.velvovel.workreporthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/** The main screen, Help, Back and Exit. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void mainScreenShowsTheWeekAndTodayAndSwallowsTheMenuKey() {
        DateHelper now = new DateHelper(activity);
        assertEquals("Week " + now.formatWeek(), text(R.id.tvTopRowDateLeft));
        // Besides matching DateHelper, the week is always two digits, as in "Week 07".
        assertTrue(text(R.id.tvTopRowDateLeft).matches("Week \\d\\d"));
        assertEquals(now.formatDate(), text(R.id.tvTopRowDateRight));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.adFragment)
                .getView().findViewById(R.id.adView));

        // The menu key is reported as handled, while an ordinary key falls through as not handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void helpMenuOpensTheHelpTextAndBackLeavesIt() {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<HelpActivity> help =
                Robolectric.buildActivity(HelpActivity.class, started).setup();
        ViewGroup content = (ViewGroup) help.get().findViewById(android.R.id.content);
        // The help layout's root holds the help TextView as its first child.
        TextView shown = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.help_text), shown.getText().toString());
        help.get().onBackPressed();
        assertTrue(help.get().isFinishing());
    }

    @Test
    public void backReturnsToTheScreenBefore() {
        click(R.id.buttonReportDay);
        click(R.id.buttonAdd);
        activity.onBackPressed();
        settle();
        // The first Back pops Add and shows the Day report again; the second empties the main
        // frame, leaving the main screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameMain)
                instanceof ViewReportFragment);
        activity.onBackPressed();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frameMain));
    }

    @Test
    public void exitAndBackOnTheMainScreenEndTheApp() {
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> click(R.id.buttonExit)));
        assertEquals(Integer.valueOf(0), exitStatusOf(() -> activity.onBackPressed()));
    }

    /** Runs the action with System.exit stopped; returns the status it asked for, or null. */
    private static Integer exitStatusOf(Runnable action) {
        // An array, so the anonymous SecurityManager can store the status.
        final Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the test JVM; the catch below swallows
                // it.
                throw new SecurityException("exit stopped by the test");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
        } catch (SecurityException stopped) {
            // System.exit was asked for
        } finally {
            // Always removed, so later tests run without it.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
