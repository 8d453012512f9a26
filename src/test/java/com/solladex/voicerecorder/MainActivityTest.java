/*
 * Drives MainActivity through its tabs, menu items and the settings round trip. The settings test
 * runs SettingsActivity beside the paused main activity, picks the second format entry, then
 * restarts the main activity so onResume reloads the settings, and checks that the next recording
 * uses the 3gp output with AMR-NB. The @After hook writes the format back so the chosen value does
 * not stay stored and loaded.
 */
package com.solladex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.solladex.voicerecorder.recording.RecordingSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

public class MainActivityTest extends AppTestBase {

    private Object shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsRecorderTabBannerAndCountsLaunch() {
        start();
        TabLayout tabs = view(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Recorder", tabs.getTabAt(0).getText().toString());
        assertEquals("Player", tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(shownFragment() instanceof RecorderFragment);
        assertTrue(view(R.id.adMobView) instanceof AdView);
        // A single start counts one launch in the rating preferences.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void tabsSwitchFragmentsAndLeavingPlayerEndsActionMode() throws Exception {
        // One file gives the player list a row at position 0 to long-press.
        audioFile("take.mp4", 1000);
        start();
        TabLayout tabs = view(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        PlayerFragment player = (PlayerFragment) shownFragment();
        ((android.support.v7.widget.RecyclerView) view(R.id.recyclerview_recordings))
                .findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertNotNull(player.getActionMode());

        tabs.getTabAt(0).select();
        idle();
        // Becomes null because onTabUnselected finished the mode when the recorder tab was
        // selected.
        assertNull(player.getActionMode());
        assertTrue(shownFragment() instanceof RecorderFragment);
    }

    @Test
    public void menuSharesAppOpensDeveloperPageAndSendsFeedback() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        // The share goes through a chooser; the actual send intent is inside EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Voice Recorder: market://details?id=com.solladex.voicerecorder",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        assertEquals("market://search?q=pub:solladex",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().toString().contains("subject=Voice Recorder (com.solladex.voicerecorder)"));
    }

    @Test
    public void formatChosenInSettingsIsUsedByNextRecording() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Built from the intent MainActivity started, so SettingsActivity receives the same
        // extras.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Paused and stopped as when the settings screen covers it, so the later
        // restart().resume() runs onResume.
        controller.pause().stop();

        ListView list = settings.get().getListView();
        // populateItems creates the rows of the preference list; row 0 is the recording_format
        // list, whose click opens its choice dialog.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        idle();
        // The second entry stores the value "1", as the next assertion shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("1", ((ListPreference) settings.get().findPreference("recording_format")).getValue());

        settings.pause().stop().destroy();
        // onResume is where MainActivity reloads the settings, so the recording below sees the new
        // format only after this resume.
        controller.restart().resume();
        idle();
        view(R.id.button_record).performClick();
        // recorder() reads RecorderFragment's static recorder field by reflection.
        ShadowMediaRecorder mic = shadowOf(recorder().recorder);
        assertEquals(storage.getRoot() + "/CurrentRecording.3gp", mic.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, mic.getAudioEncoder());
    }

    @After
    public void restoreDefaultFormat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());
        // Writes "2" back and reloads it through the static RecordingSettings.load, so the value
        // picked above stays neither stored nor loaded.
        prefs.edit().putString("recording_format", "2").commit();
        RecordingSettings.load(prefs);
    }
}
