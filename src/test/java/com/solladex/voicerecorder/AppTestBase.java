package com.solladex.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.solladex.voicerecorder.recording.RecordingManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Robolectric is the device: mounted storage in a fresh folder, AsyncTasks run in place, and
 * audio files are made here as the microphone would make them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordingManager.setStorageDir(storage.getRoot().getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the dialog shown last. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs queued tasks one by one: idle() never ends while a task reposts itself at once. */
    protected static void runTasks(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Runs queued tasks until the button's tag is the given state, at most maxTasks of them. */
    protected static void runTasksUntilTag(View button, int tag, int maxTasks) {
        for (int i = 0; i < maxTasks && !Integer.valueOf(tag).equals(button.getTag()); i++) {
            runTasks(1);
        }
    }

    protected void showPlayerTab() {
        ((TabLayout) view(R.id.tabs)).getTabAt(1).select();
        idle();
    }

    protected static RecordingManager recorder() {
        return ReflectionHelpers.getStaticField(RecorderFragment.class, "recorder");
    }

    protected static File audioFile(String name, int durationMs) throws IOException {
        File file = new File(RecordingManager.getStorageDir(), name);
        Files.write(file.toPath(), new byte[2500]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }
}
