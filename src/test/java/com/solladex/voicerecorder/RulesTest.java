/*
 * Unit tests that fix the recorder's rules as expectations. They cover name escaping and duration
 * and size text, how the stored format choice picks a file extension and encoder, newest-first
 * ordering of recordings, list removal and selection in the adapter, cleanup of unlisted files,
 * and releasing the media player used to read a file's length. Files come from the inherited
 * audioFile helper and storage root.
 */
package com.solladex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.solladex.voicerecorder.adapter.RecordingListAdapter;
import com.solladex.voicerecorder.recording.RecordingFile;
import com.solladex.voicerecorder.recording.RecordingHelper;
import com.solladex.voicerecorder.recording.RecordingManager;
import com.solladex.voicerecorder.recording.RecordingSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RulesTest extends AppTestBase {

    @Test
    public void namesAndFormats() {
        assertEquals("my__note", RecordingHelper.escapeName("my note"));
        assertEquals("my note.mp4", RecordingHelper.unescapeName("my__note.mp4"));
        // 125000 ms is 125 s, so 2 minutes 5 seconds gives "2:05". 3700000 ms is 61 minutes 40
        // seconds, and minutes are not folded into hours.
        assertEquals("2:05", RecordingHelper.formatDuration(125000));
        assertEquals("61:40", RecordingHelper.formatDuration(3700000));
        // 12.34 is cut to one decimal place, with the unit appended without a space.
        assertEquals("12.3kB", RecordingHelper.formatSizeKb(12.34));
    }

    @Test
    public void formatGroupsGiveExtensionAndEncoder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each row holds an output format, the encoder expected for it, and a flag where 1 expects
        // ".3gp" and 0 expects ".mp4". Both 3GPP and AMR_NB output are expected to record with
        // AMR_NB.
        int[][] cases = {
                {MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB, 1},
                {MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.AudioEncoder.AMR_NB, 1},
                {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 0}};
        for (int[] c : cases) {
            // The format is stored as a string, and commit writes it synchronously so the load on
            // the next line sees the new value.
            prefs.edit().putString("recording_format", String.valueOf(c[0])).commit();
            RecordingSettings.load(prefs);
            assertEquals(c[2] == 1 ? ".3gp" : ".mp4", RecordingSettings.getFileExtension());
            assertEquals(c[1], RecordingSettings.getEncoder());
        }
    }

    @Test
    public void recordingFilesSortNewestFirst() throws Exception {
        File a = audioFile("a.mp4", 1000), b = audioFile("b.mp4", 1000), c = audioFile("c.mp4", 1000);
        // With distinct timestamps and b the newest, sorting must give b, a, c.
        a.setLastModified(2_000_000_000L);
        b.setLastModified(3_000_000_000L);
        c.setLastModified(1_000_000_000L);
        List<RecordingFile> files = new ArrayList<>();
        for (File f : new File[]{a, b, c}) files.add(new RecordingFile(f));
        Collections.sort(files);
        assertEquals(Arrays.asList(b, a, c), Arrays.asList(files.get(0).getFile(), files.get(1).getFile(), files.get(2).getFile()));
    }

    private static RecordingListAdapter adapterOf(int size) {
        List<RecordingFile> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(new RecordingFile(new File("f" + i)));
        // The second constructor argument is null because these tests only exercise list and
        // selection state.
        return new RecordingListAdapter(items, null);
    }

    @Test
    public void removeItemsTakesRunsAndSinglePositions() {
        RecordingListAdapter adapter = adapterOf(9);
        // Positions are unordered and mix the run 5 to 8 with the single positions 2 and 0.
        // Removing 0, 2, 5, 6, 7 and 8 from f0 to f8 leaves f1, f3 and f4, and the passed list is
        // expected to be emptied.
        List<Integer> positions = new ArrayList<>(Arrays.asList(2, 5, 8, 7, 6, 0));
        adapter.removeItems(positions);
        assertTrue(positions.isEmpty());
        List<String> left = new ArrayList<>();
        for (RecordingFile f : adapter.getRecordings()) left.add(f.getFile().getName());
        assertEquals(Arrays.asList("f1", "f3", "f4"), left);
    }

    @Test
    public void toggleSelectionSingleClearsOthersMultiKeepsThem() {
        RecordingListAdapter adapter = adapterOf(4);
        // In single mode, selecting 2 drops 1, and toggling 2 again leaves nothing selected. Multi
        // mode keeps earlier picks.
        adapter.toggleSelection(1, false);
        adapter.toggleSelection(2, false);
        assertEquals(Collections.singletonList(2), adapter.getSelectedPositions());
        adapter.toggleSelection(2, false);
        assertEquals(0, adapter.getSelectedCount());

        adapter.toggleSelection(1, true);
        adapter.toggleSelection(3, true);
        assertEquals(Arrays.asList(1, 3), adapter.getSelectedPositions());
        adapter.toggleSelection(1, true);
        assertEquals(Collections.singletonList(3), adapter.getSelectedPositions());
    }

    @Test
    public void deleteUnusedRecordingsKeepsListedAndWorkingFile() throws Exception {
        File kept = audioFile("kept.mp4", 1000), gone = audioFile("gone.mp4", 1000);
        // The working file is not in the kept list but must survive cleanup anyway.
        File working = audioFile("CurrentRecording.mp4", 1000);
        RecordingManager.deleteUnusedRecordings(Collections.singletonList(new RecordingFile(kept)));
        assertTrue(kept.exists());
        assertTrue(working.exists());
        assertFalse(gone.exists());

        // With the storage folder removed, cleanup on an empty list must still complete without
        // throwing.
        for (File file : storage.getRoot().listFiles()) file.delete();
        storage.getRoot().delete();
        RecordingManager.deleteUnusedRecordings(Collections.<RecordingFile>emptyList());
    }

    @Test
    public void fileDurationReleasesItsPlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each created player's shadow is captured, so the test can check that the one used for
        // the duration ended in the released END state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals("0:01", RecordingHelper.formatFileDuration(RuntimeEnvironment.getApplication(), audioFile("a.mp4", 1000)));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
