/*
 * Exercises the player tab against real files in the temporary storage folder, each written by
 * audioFile as 2500 bytes with a duration registered for the shadow media player. startOnPlayer
 * creates two recordings with different modification times so the list order is fixed, and the
 * tests long-press rows to open the selection action mode and run its items: play, share, rename,
 * delete with undo, and set as notification or ringtone. Playback progress, snackbar timeouts and
 * the media store are driven through Robolectric shadows, the main looper and a small in-memory
 * content provider.
 */
package com.solladex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PlayerFragmentTest extends AppTestBase {

    /**
     * Set by startOnPlayer; newer is listed at position 0 and older at position 1.
     */
    private File older, newer;

    private void startOnPlayer() throws Exception {
        // The double underscore is shown as a space ("old take.mp4"), the reverse of the escaping
        // that rename applies.
        older = audioFile("old__take.mp4", 3000);
        // 1,000,000,000 ms against 2,000,000,000 ms for newer; the later modification time is
        // listed first.
        older.setLastModified(1_000_000_000L);
        newer = audioFile("new.mp4", 5000);
        newer.setLastModified(2_000_000_000L);
        start();
        showPlayerTab();
    }

    private RecyclerView list() {
        return view(R.id.recyclerview_recordings);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    private PlayerFragment playerFragment() {
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private android.media.MediaPlayer player() {
        // mediaPlayer is private, so it is read by reflection.
        return ReflectionHelpers.getField(playerFragment(), "mediaPlayer");
    }

    private ActionMode actionMode() {
        return playerFragment().getActionMode();
    }

    private void action(int id) {
        // Runs the item as if tapped; idle() then lets dialogs and fragment commits run.
        actionMode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void listShowsSavedRecordingsNewestFirstWithoutWorkingFile() throws Exception {
        // The working file and the .txt file are both left out, so only the two recordings make
        // rows.
        audioFile("CurrentRecording.mp4", 1000);
        new File(storage.getRoot(), "notes.txt").createNewFile();
        startOnPlayer();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("new.mp4", name(0));
        assertEquals("old take.mp4", name(1));
        // 5000 ms shows as "0:05"; 2500 bytes show as "2.5kB", so a kilobyte here is 1000 bytes
        // (2500 / 1024 would give about 2.44).
        assertEquals("0:05", ((TextView) row(0).findViewById(R.id.duration)).getText().toString());
        assertEquals("2.5kB", ((TextView) row(0).findViewById(R.id.size)).getText().toString());

        audioFile("newest.3gp", 1000).setLastModified(3_000_000_000L);
        SwipeRefreshLayout refresh = view(R.id.swipeContainer);
        // Calls the refresh listener held in the private mListener field, as a swipe gesture
        // would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        idle();
        assertEquals(3, list().getAdapter().getItemCount());
        // Its modification time of 3,000,000,000 ms puts it above both others.
        assertEquals("newest.3gp", name(0));
    }

    @Test
    public void emptyFolderShowsNoRecordings() {
        start();
        showPlayerTab();
        // The no-recordings message is the first child of the fragment's root.
        TextView empty = (TextView) ((android.view.ViewGroup) view(R.id.fragment_player)).getChildAt(0);
        assertEquals(activity.getString(R.string.no_recordings), empty.getText().toString());
    }

    @Test
    public void selectOneRowPlaysItAndPauseStops() throws Exception {
        startOnPlayer();
        // Long-pressing row 1 selects older (3000 ms), and the mode title counts the selected
        // rows.
        row(1).performLongClick();
        idle();
        assertEquals("1", actionMode().getTitle());
        assertEquals(View.VISIBLE, view(R.id.playBarLayout).getVisibility());
        // 3000 ms of the selected file shows as "0:03".
        assertEquals("0:03", ((TextView) view(R.id.stop_time)).getText().toString());

        View play = view(R.id.buttonPlay);
        play.performClick();
        // Tag 3 marks playing, 2 paused or stopped.
        assertEquals(3, play.getTag());
        android.media.MediaPlayer player = player();
        assertEquals(DataSource.toDataSource(older.getPath()), shadowOf(player).getDataSource());

        // With one row selected, pausing the activity only pauses playback: the tag becomes 2 and
        // the player is not released, unlike with two rows.
        controller.pause();
        assertEquals(2, play.getTag());
        assertFalse(player.isPlaying());
    }

    private android.media.MediaPlayer playRow1ThenSelectRow0Too() throws Exception {
        startOnPlayer();
        row(1).performLongClick();
        view(R.id.buttonPlay).performClick();
        // While the action mode is open, a plain click adds row 0 to the selection.
        row(0).performClick();
        return player();
    }

    private void tickUntilStopped() {
        View play = view(R.id.buttonPlay);
        // Polls up to 50 queued tasks for the stop, since idle() cannot be used with the progress
        // task reposting itself.
        runTasksUntilTag(play, 2, 50);
        assertEquals(2, play.getTag());
    }

    @Test
    public void selectingSecondRowStopsPlayback() throws Exception {
        android.media.MediaPlayer player = playRow1ThenSelectRow0Too();
        tickUntilStopped();
        // END is the state of a released MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pauseWithTwoRowsSelectedStopsPlayback() throws Exception {
        android.media.MediaPlayer player = playRow1ThenSelectRow0Too();
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void completedPlaybackReleasesPlayer() throws Exception {
        startOnPlayer();
        row(1).performLongClick();
        view(R.id.buttonPlay).performClick();
        android.media.MediaPlayer player = player();
        // Advancing the clock by the file's 3000 ms lets the shadow player reach completion.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        tickUntilStopped();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void severalRowsHideSingleActionsAndDeselectingKeepsRemainingRow() throws Exception {
        startOnPlayer();
        row(0).performLongClick();
        row(1).performClick();
        idle();
        assertEquals("2", actionMode().getTitle());
        // Share is a one-file action and is hidden with two rows selected; the play bar is hidden
        // as well.
        assertFalse(actionMode().getMenu().findItem(R.id.action_share).isVisible());
        assertEquals(View.GONE, view(R.id.playBarLayout).getVisibility());

        // Clicking a selected row deselects it; with only row 0 (newer) left, the one-file actions
        // return and play uses that file.
        row(1).performClick();
        idle();
        assertTrue(actionMode().getMenu().findItem(R.id.action_share).isVisible());
        view(R.id.buttonPlay).performClick();
        android.media.MediaPlayer player = player();
        assertEquals(DataSource.toDataSource(newer.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void shareSendsSelectedFile() throws Exception {
        startOnPlayer();
        row(0).performLongClick();
        action(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The action mode ends after sharing.
        assertNull(actionMode());
    }

    private EditText openRename(int position) {
        row(position).performLongClick();
        action(R.id.action_edit);
        // The rename dialog's view is the EditText itself.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void renameEscapesNameAndRefreshesList() throws Exception {
        startOnPlayer();
        EditText input = openRename(1);
        // Prefilled with the shown name minus its extension, the double underscore already turned
        // into a space.
        assertEquals("old take", input.getText().toString());
        input.setText("best take");
        confirm();

        // The space is stored as a double underscore and the old extension is kept.
        assertTrue(new File(storage.getRoot(), "best__take.mp4").exists());
        assertFalse(older.exists());
        assertEquals("best take.mp4", name(1));
    }

    @Test
    public void renameKeepsDotsBeforeExtension() throws Exception {
        // Its modification time of 3,000,000,000 ms puts this file at position 0; only the text
        // after the last dot is treated as the extension.
        audioFile("v1.2.mp4", 1000).setLastModified(3_000_000_000L);
        startOnPlayer();
        openRename(0).setText("v1.3");
        confirm();
        assertTrue(new File(storage.getRoot(), "v1.3.mp4").exists());
    }

    @Test
    public void renameOverExistingNameAsksFirst() throws Exception {
        startOnPlayer();
        // "new" would become new.mp4, which exists, so the first confirm opens a warning and
        // renames nothing.
        openRename(1).setText("new");
        confirm();
        assertTrue(older.exists());

        // Confirming the warning overwrites new.mp4, leaving one file and so one row.
        confirm();
        assertFalse(older.exists());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void deleteRemovesRowsAndFilesGoWhenSnackbarTimesOut() throws Exception {
        startOnPlayer();
        row(0).performLongClick();
        row(1).performClick();
        // Rows disappear at once, but the files stay until the snackbar times out.
        action(R.id.action_delete_multiple);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals("2 " + activity.getString(R.string.deleted), ((TextView) view(
                android.support.design.R.id.snackbar_text)).getText().toString());
        assertTrue(older.exists());

        // Five seconds runs past the snackbar's display time; its dismissal is what deletes the
        // files.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(older.exists());
        assertFalse(newer.exists());
    }

    @Test
    public void undoBringsRowsBackAndKeepsFiles() throws Exception {
        startOnPlayer();
        row(0).performLongClick();
        action(R.id.action_delete_multiple);
        // Undo brings the row back, and after the timeout the file is still there.
        view(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(newer.exists());
    }

    /** The device's media store as the app uses it: each inserted row keeps its MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row n of this list has id n + 1, the id insert appends to the uri.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Finds the row by subtracting 1 from the id in the uri, the reverse of insert.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Queries return null and update and delete change nothing; only insert and getType
            // keep state.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsNotificationInsertsMediaStoreRowAndSetsDefault() throws Exception {
        // Registered under the media store authority before start, so the app's inserts land in
        // this provider.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        startOnPlayer();
        row(0).performLongClick();
        action(R.id.action_set_as);
        // Item 1 sets the notification sound; item 0 is the ringtone, as the last test uses it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        ContentValues row = mediaStore.rows.get(0);
        assertEquals(newer.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("new", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // Id 1 comes from the first insert, appended to the internal audio content uri.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1",
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals(activity.getString(R.string.notification) + " " + activity.getString(R.string.set),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneRefusedWithoutPhoneRadio() throws Exception {
        startOnPlayer();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        action(R.id.action_set_as);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(activity.getString(R.string.no_ringtone), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}
