/*
 * Checks the rating prompt through the "apprater" preferences and their keys launch_count,
 * date_firstlaunch and dontshowagain. launchWithDialogDue seeds four launches and a first launch
 * at 1 ms after the epoch, so the next start is the fifth and far more than a day later, which
 * makes the dialog appear. Each test then presses one dialog button and checks the activity
 * started, the stored keys and the toast.
 */
package com.solladex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AppRaterTest extends AppTestBase {

    private static SharedPreferences rater() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    private Dialog launchWithDialogDue() {
        // clear() also drops dontshowagain, which the loop in
        // sadAndNeutralSendFeedbackMailAndStopAsking sets on its first pass; without it the second
        // pass would get no dialog.
        rater().edit().clear().putLong("launch_count", 4).putLong("date_firstlaunch", 1).commit();
        start();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void happyOpensStorePageAndStopsAsking() {
        Dialog dialog = launchWithDialogDue();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_happy).performClick();
        assertEquals("market://details?id=com.solladex.voicerecorder",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertFalse(dialog.isShowing());

        start();
        // Still 5 after another start: once the happy button was pressed, launches are no longer
        // counted.
        assertEquals(5, rater().getLong("launch_count", 0));
    }

    @Test
    public void dialogWaitsForFifthLaunchAndOneDay() {
        start();
        long firstLaunch = rater().getLong("date_firstlaunch", 0);
        assertEquals(1, rater().getLong("launch_count", 0));
        assertTrue(firstLaunch > 0);

        rater().edit().putLong("launch_count", 4).commit();
        start();
        assertEquals(5, rater().getLong("launch_count", 0));
        assertEquals(firstLaunch, rater().getLong("date_firstlaunch", 0));
        // Five launches alone are not enough while the first launch was moments ago.
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the first launch a day back is what makes the dialog due on the next start.
        rater().edit().putLong("date_firstlaunch", firstLaunch - Duration.ofHours(24).toMillis()).commit();
        start();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sadAndNeutralSendFeedbackMailAndStopAsking() {
        for (int button : new int[]{R.id.button_sad, R.id.button_neutral}) {
            launchWithDialogDue().findViewById(button).performClick();
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals("mailto", mail.getData().getScheme());
            assertTrue(rater().getBoolean("dontshowagain", false));
            assertEquals(activity.getString(R.string.feedback_string), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void laterRestartsCountAndNeverStops() {
        launchWithDialogDue().findViewById(R.id.button_later).performClick();
        // Later resets the count to 0 but keeps the first-launch time and leaves dontshowagain
        // unset, so the prompt comes back after further launches.
        assertEquals(0, rater().getLong("launch_count", -1));
        assertEquals(1, rater().getLong("date_firstlaunch", 0));
        assertFalse(rater().getBoolean("dontshowagain", false));

        launchWithDialogDue().findViewById(R.id.button_never).performClick();
        assertTrue(rater().getBoolean("dontshowagain", false));
        // Never stops the prompt without opening the store or a mail.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
