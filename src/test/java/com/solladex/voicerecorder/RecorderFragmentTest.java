/*
 * Drives the recorder tab with the shadow MediaRecorder and real files in the temporary folder:
 * recording, stopping into the play state, playing the working file CurrentRecording with the
 * format's extension, saving it under a new name, discarding it, and the free-space label. The
 * record button's tag is the state the tests check: 0 with the press_record label, 2 with
 * press_play, 3 while the player plays. Saves run inline through the base class's executor, except
 * where a test collects them to run later.
 */
package com.solladex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RecorderFragmentTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void recordRunsTimerAndSecondPressShowsPlayState() throws Exception {
        start();
        ImageButton record = view(R.id.button_record);
        record.performClick();

        ShadowMediaRecorder mic = shadowOf(recorder().recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        // With the format preference left at "2", the working file is .mp4, recorded as MPEG-4/AAC
        // at 44100 Hz and 128000 bits per second.
        assertEquals(storage.getRoot() + "/CurrentRecording.mp4", mic.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, mic.getAudioEncoder());
        assertEquals(44100, mic.getAudioSamplingRate());
        assertEquals(128000, mic.getAudioEncodingBitRate());
        assertEquals(activity.getString(R.string.press_stop), text(R.id.info_label));

        // 61.5 s gives a timer starting "0:01:01:"; runTasks is used because the timer task
        // reposts itself and idle() would not return.
        ShadowSystemClock.advanceBy(Duration.ofMillis(61500));
        runTasks(10);
        assertTrue(text(R.id.timerValue).startsWith("0:01:01:"));

        // The working file's duration must be registered before the stop, because the stop state
        // shows it: 61500 ms becomes "1:01".
        audioFile("CurrentRecording.mp4", 61500);
        record.performClick();
        assertEquals(2, record.getTag());
        assertEquals(activity.getString(R.string.press_play), text(R.id.info_label));
        assertEquals("1:01", text(R.id.stop_time));
        assertTrue(view(R.id.button_save).isEnabled());
    }

    @Test
    public void playCurrentRecordingSeeksAndCompletionResetsButton() throws Exception {
        // A working file present at start puts the button in the play state, so the first press
        // plays (tag 3) instead of recording.
        audioFile("CurrentRecording.mp4", 4000);
        start();
        ImageButton record = view(R.id.button_record);
        record.performClick();
        assertEquals(3, record.getTag());
        assertTrue(recorder().player.isPlaying());

        SeekBar playBar = view(R.id.play_bar);
        // The seek bar's max is the duration in milliseconds.
        assertEquals(4000, playBar.getMax());
        // A DPAD_RIGHT press moves a SeekBar by max / 20 by default: 4000 / 20 = 200 ms, the
        // position checked below.
        playBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runTasks(10);
        assertEquals(200, recorder().player.getCurrentPosition());

        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        // After the full 4000 ms, completion resets the tag to 2 and the seek bar to 0.
        runTasksUntilTag(record, 2, 10);
        assertEquals(2, record.getTag());
        assertEquals(0, playBar.getProgress());
    }

    private EditText openSave() {
        view(R.id.button_save).performClick();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void saveUnderEscapedNameDeletesWorkingFileAndShowsPlayer() throws Exception {
        File current = audioFile("CurrentRecording.mp4", 1000);
        start();
        EditText name = openSave();
        assertTrue(name.getText().toString().matches("\\d\\d_\\w+_\\d{4}_\\d\\d_\\d\\d_\\d\\d"));
        name.setText("my note");
        confirm();

        // The space is saved as a double underscore, the working file is deleted, and the player
        // tab opens with the new row.
        assertTrue(new File(storage.getRoot(), "my__note.mp4").exists());
        assertFalse(current.exists());
        assertEquals(1, ((TabLayout) view(R.id.tabs)).getSelectedTabPosition());
        assertEquals("my note.mp4", text(R.id.name));
    }

    @Test
    public void saveFinishingAfterLeavingScreenKeepsFile() throws Exception {
        audioFile("CurrentRecording.mp4", 1000);
        List<Runnable> saves = new ArrayList<>();
        // Collects the save task instead of running it, so it can finish after the recorder
        // fragment is gone.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        start();
        openSave().setText("late");
        confirm();
        showPlayerTab();
        // Runs the save after the player tab replaced the recorder; the file is still written.
        saves.get(0).run();
        idle();
        assertTrue(new File(storage.getRoot(), "late.mp4").exists());
    }

    /** A microphone that gave no audio before the stop, as when stop follows start at once. */
    @Implements(MediaRecorder.class)
    public static class EmptyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured,
            // which this shadow always does.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = EmptyMicrophone.class)
    public void stopRightAfterStartReleasesMicrophone() {
        start();
        ImageButton record = view(R.id.button_record);
        record.performClick();
        MediaRecorder mic = recorder().recorder;
        record.performClick();
        // Released even though stop() threw, and the tag still moves to 2.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) shadowOf(mic)).getState());
        assertEquals(2, record.getTag());
    }

    @Test
    public void saveOverExistingNameAsksFirstAndFailedCopyToasts() throws Exception {
        File current = audioFile("CurrentRecording.mp4", 1000);
        File existing = audioFile("take.mp4", 1000);
        // The modification time of 1000 shows the file stayed untouched while the warning waited.
        existing.setLastModified(1000);
        start();
        openSave().setText("take");
        confirm();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning starts with the name the file would get.
        assertEquals("take.mp4 " + activity.getString(R.string.warning_file_exists),
                shadowOf(warning).getMessage().toString());
        assertEquals(1000, existing.lastModified());

        // With the working file gone, the copy fails: the saving_error toast appears and the
        // recorder tab stays selected.
        current.delete();
        confirm();
        assertEquals(activity.getString(R.string.saving_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TabLayout) view(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void discardDeletesWorkingFileAndShowsRecordState() throws Exception {
        File current = audioFile("CurrentRecording.mp4", 1000);
        start();
        // The recycle button asks first; only confirm deletes the working file.
        view(R.id.button_recycle).performClick();
        confirm();
        assertFalse(current.exists());
        assertEquals(0, ((ImageButton) view(R.id.button_record)).getTag());
        assertEquals(activity.getString(R.string.press_record), text(R.id.info_label));
        assertEquals(View.GONE, view(R.id.play_bar_layout).getVisibility());
    }

    @Test
    public void freeSpaceLabelShowsGigabytesAndPercent() {
        // 4096-byte blocks: 256 make one MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32000 * 256, 0, 12500 * 256);
        start();
        // 12500 MB free of 32000 MB shows as 12.5GB of 32GB with 1000 MB per GB; 12.5 / 32 =
        // 39.06%, shown as 39%.
        assertEquals("Available 12.5GB of 32GB (39%)", text(R.id.available_label));
    }

    @Test
    public void freeSpaceBelowOneGigabyteCountsTotalAsOne() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 500 * 256, 0, 250 * 256);
        start();
        // 250 MB free of 500 MB: the total shows as 1GB, and the percent is taken from the shown
        // figures (0.25 of 1 = 25%), not from 250 of 500.
        assertEquals("Available 0.25GB of 1GB (25%)", text(R.id.available_label));
    }

    @Test
    public void recordWithoutMountedStorageToasts() {
        start();
        // Removed after start, so the storage check happens when record is pressed, and the tag
        // stays 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        view(R.id.button_record).performClick();
        assertEquals("External storage not available!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ImageButton) view(R.id.button_record)).getTag());
    }
}
