/*
 * Shows the saved recordings in a list and plays the one that is selected. Tapping or
 * long-pressing a row goes through ItemListener into updateSelection, which opens a contextual
 * action mode, tracks the adapter's active position and shows the bottom play bar only while
 * exactly one row is selected. The play button keeps its state in its tag, 2 for play and 3 for
 * stop, and other code stops playback by setting tag 3 and calling performClick, so stop paths
 * share the same branch. While a MediaPlayer exists, progressUpdater re-posts itself on the
 * handler to move the seek bar and the elapsed time. Deleted rows leave the adapter at once but
 * are handed to a background task only when the snackbar closes without its undo action.
 */
package com.solladex.voicerecorder;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.voicerecorder.adapter.RecordingListAdapter;
import com.solladex.voicerecorder.adapter.RecordingListAdapter.RecordingViewHolder.ItemClickListener;
import com.solladex.voicerecorder.recording.RecordingFile;
import com.solladex.voicerecorder.recording.RecordingHelper;
import com.solladex.voicerecorder.recording.RecordingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Player Fragment
 */
public class PlayerFragment extends Fragment {

    /**
     * Shared by all instances because it is static; onCreateView replaces it with a fresh load,
     * while reloadRecordings refills the same object in place.
     */
    private static ArrayList<RecordingFile> recordings;

    /**
     * Keeps the play bar and the elapsed time in step with the player
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private final ItemClickListener itemListener = new ItemListener();
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, and progressUpdater is posted to it.
     */
    private final Handler handler = new Handler();
    /**
     * Adapter position that playback started from; -1 before the first progress tick and again
     * after each stop.
     */
    private int startPlayingPosition = -1;
    private RecordingListAdapter adapter;
    private ActionMode actionMode;
    private boolean selectionMode = false;
    private RelativeLayout playBarLayout;
    private ImageButton startPlaybackButton;
    private SeekBar playBar;
    private TextView startTime;
    private TextView stopTime;
    /**
     * Mirrors playBarLayout's visibility so callers can skip replaying the same slide animation.
     */
    private boolean playBarVisible = false;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null whenever nothing is playing; startPlayback creates it, and stopPlayback or a failed
     * prepare releases and nulls it.
     */
    private MediaPlayer mediaPlayer = null;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * Builds a new list from RecordingManager.listRecordings, leaving out any file whose name
     * contains CurrentRecording, and sorts it by RecordingFile's natural ordering, so list
     * positions follow that order.
     */
    private static ArrayList<RecordingFile> loadRecordings() {
        ArrayList<RecordingFile> recordingFiles = new ArrayList<>();
        File[] files = RecordingManager.listRecordings();
        for (File file : files) {
            if (!file.getName().contains("CurrentRecording")) {
                recordingFiles.add(new RecordingFile(file));
            }
        }

        Collections.sort(recordingFiles);

        return recordingFiles;
    }

    /**
     * Refills the list object the adapter was built with in onCreateView instead of assigning a
     * new one, then notifies the adapter so the rows redraw; used by swipe-to-refresh and by the
     * delete undo.
     */
    private void reloadRecordings() {
        recordings.clear();
        recordings.addAll(loadRecordings());
        adapter.notifyDataSetChanged();
    }

    /**
     * Called once from the play branch and then on each handler pass.
     */
    private void updateProgress() {
        if (mediaPlayer != null) {
            // getCurrentPosition is in milliseconds, the same unit as the max set from getDuration
            // in the play branch, so progress and max line up.
            playBar.setProgress(mediaPlayer.getCurrentPosition());
            // Re-posting with no delay keeps this running on every pass of the handler's queue
            // until the stop branch removes the callback; once mediaPlayer is null the method does
            // nothing and posts no more.
            handler.postDelayed(progressUpdater, 0);
            startTime.setText(RecordingHelper.formatDuration(mediaPlayer.getCurrentPosition()));

            // The value -1 means no item is recorded yet. The first tick records the single
            // selected item. If the adapter's active position later differs from it, the tag is set
            // to 3 and the click is fired, which stops playback.
            if (startPlayingPosition == -1 || startPlayingPosition == adapter.getActivePosition()) {
                startPlayingPosition = adapter.getActivePosition();
            } else {
                startPlaybackButton.setTag(3);
                startPlaybackButton.performClick();
            }
        }
    }

    /**
     * Calls stop only while playing, then releases and nulls the player so the next startPlayback
     * creates a new one; with no player it does nothing.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Acts only when the adapter exists and has no items; it then removes every child of the
     * fragment_player layout and puts a centered no-recordings message in their place.
     */
    private void showEmptyView() {
        if (adapter != null && adapter.getItemCount() < 1) {
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.fragment_player);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            TextView textView = new TextView(getContext());
            textView.setText(getResources().getString(R.string.no_recordings));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);

            layout.removeAllViews();
            layout.addView(textView);
        }
    }

    /**
     * Returns true once the file is prepared and started, false when setDataSource or prepare
     * throws IOException. A name such as a.3gp plays from RecordingManager.getStorageDir() plus
     * /a.3gp; a null name plays RecordingManager.getCurrentFilePath() instead. An existing player
     * is reused rather than replaced, and the play branch reaches this only after the stop branch
     * has nulled it.
     */
    private boolean startPlayback(String fileName) {

        boolean result = true;

        Log.d("yoyo", "mplayer with fileName: " + fileName);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        if (mediaPlayer != null) {
            try {
                if (fileName != null) {
                    mediaPlayer.setDataSource(RecordingManager.getStorageDir() + "/" + fileName);
                } else {
                    mediaPlayer.setDataSource(RecordingManager.getCurrentFilePath());
                }
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Log.e("yoyo", " play prepare() failed");
                Log.e("yoyo", e.getMessage());
                // a player left in the error state cannot take a new data source
                mediaPlayer.release();
                mediaPlayer = null;
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Toggles the row, then sets everything from the new selected count. Example: with rows 0 and
     * 4 selected, tapping 4 leaves a count of 1, so row 0 becomes active, the times show 0:00 and
     * row 0's length, the play bar slides up and menu entries 1 to 3 appear. Tapping 0 next leaves
     * a count of 0 and finishes the action mode.
     */
    private void updateSelection(int position) {
        adapter.toggleSelection(position, selectionMode);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            // Finishing runs onDestroyActionMode, which clears the selection and sets actionMode
            // to null, so the next tap starts a new action mode.
            actionMode.finish();
            if (playBarVisible) {
                setPlayBarVisible(View.GONE);
            }

            selectionMode = false;
        } else {
            actionMode.setTitle(String.valueOf(count));
            if (count == 1) {
                // The one row left selected, which is not the tapped one after a deselection.
                position = adapter.getSelectedPositions().get(0);
                adapter.setActivePosition(position);
                startTime.setText("0:00");
                stopTime.setText(RecordingHelper.formatFileDuration(getContext(), recordings.get(position).getFile()));

                if (!playBarVisible) {
                    setPlayBarVisible(View.VISIBLE);
                }

                actionMode.getMenu().getItem(1).setVisible(true);
                actionMode.getMenu().getItem(2).setVisible(true);
                actionMode.getMenu().getItem(3).setVisible(true);

            } else {
                // With several rows selected there is no active row; if something is playing, the
                // next progress tick sees the active position differ from startPlayingPosition and
                // stops it.
                adapter.setActivePosition(-1);
                if (playBarVisible) {
                    setPlayBarVisible(View.GONE);
                }

                actionMode.getMenu().getItem(1).setVisible(false);
                actionMode.getMenu().getItem(2).setVisible(false);
                actionMode.getMenu().getItem(3).setVisible(false);
            }
            actionMode.invalidate();
        }
    }

    /**
     * Any value other than GONE counts as visible and plays bottom_up; the flag is updated before
     * the animation starts.
     */
    private void setPlayBarVisible(int visibility) {
        Animation animation;
        if (visibility == View.GONE) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            playBarVisible = false;
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            playBarVisible = true;
        }

        playBarLayout.setVisibility(visibility);
        playBarLayout.startAnimation(animation);

    }

    /**
     * Looks up the views, loads the recordings into a new adapter and wires up refresh, the play
     * button, the seek bar and the banner ad. playBar is assigned after the button listener is
     * set, which works because the listener reads it only on a click.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_recordings);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        playBarLayout = (RelativeLayout) rootView.findViewById(R.id.playBarLayout);
        startTime = (TextView) rootView.findViewById(R.id.start_time);
        stopTime = (TextView) rootView.findViewById(R.id.stop_time);

        recordings = loadRecordings();
        adapter = new RecordingListAdapter(recordings, itemListener);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRecordings();
                // The spinner stops at once because the reload runs synchronously on the UI
                // thread.
                refreshLayout.setRefreshing(false);
            }
        });

        recyclerView.setAdapter(adapter);

        startPlaybackButton = (ImageButton) rootView.findViewById(R.id.buttonPlay);
        // Tag 2 means the next click plays and tag 3 that it stops; the icon is always changed
        // together with the tag.
        startPlaybackButton.setTag(2);
        startPlaybackButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
        startPlaybackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play clicks do nothing unless exactly one item is selected, since updateSelection
                // sets the active position to -1 otherwise. A stop click always acts.
                if (adapter.getActivePosition() > -1 || (int) startPlaybackButton.getTag() == 3) {
                    switch ((int) startPlaybackButton.getTag()) {
                        case 2: {

                            // When maybeShowInterstitial returns true this click starts nothing,
                            // and play has to be pressed again.
                            if (!MainActivity.maybeShowInterstitial()) {

                                boolean playingResult = startPlayback(recordings.get(adapter.getActivePosition()).getFile().getName());
                                if (playingResult) {
                                    startPlaybackButton.setBackgroundResource(R.drawable.ic_stop_custom_48dp);
                                    startPlaybackButton.setTag(3);

                                    // At the end of the file the stop branch runs through a
                                    // synthetic click, resetting the icon, tag, seek bar and
                                    // player.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            startPlaybackButton.setTag(3);
                                            startPlaybackButton.performClick();
                                        }
                                    });

                                    playBar.setMax(mediaPlayer.getDuration());
                                    updateProgress();

                                } else {
                                    RecordingHelper.showToastOnUiThread(getActivity(), getResources().getString(R.string.playing_error));
                                }
                            }
                            break;
                        }
                        case 3: {
                            stopPlayback();

                            startPlaybackButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
                            startPlaybackButton.setTag(2);

                            handler.removeCallbacks(progressUpdater);
                            playBar.setProgress(0);
                            // Resetting to -1 lets the next playback record its own starting row.
                            startPlayingPosition = -1;
                            mediaPlayer = null;

                        }
                    }
                }
            }
        });

        playBar = (SeekBar) rootView.findViewById(R.id.playBar);
        playBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls from updateProgress arrive with
                // fromUser false and are ignored here. With no player the thumb snaps back to 0.
                if (fromUser) {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AdView mAdView = (AdView) rootView.findViewById(R.id.adMobView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("D9865BCC51E554456E1471C8FB84640C")
                .addTestDevice("60F7C7D05C7864FA86A40E80A1DBDECB")
                .addTestDevice("EC45630F5DBB8348205025AACB5E2492")
                .addTestDevice("22C33CD23A0AA9B6FD6F42DAC46BAD1B")
                .build();
        // Each call to onCreateView sends a new banner request.
        mAdView.loadAd(adRequest);

        // Checked once after loading; the delete flow calls it again when a deletion is committed.
        showEmptyView();
        return rootView;
    }

    /**
     * Null whenever no selection is active, since onDestroyActionMode clears it.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fires the stop branch, whatever is selected.
        startPlaybackButton.setTag(3);
        startPlaybackButton.performClick();
    }

    /**
     * Handles the contextual bar opened by ItemListener. onPrepareActionMode returns false, and
     * the entries' visibility is changed directly in updateSelection instead.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_player, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                // Share, edit and set-as act on the active position, which updateSelection points
                // at a row only when exactly one is selected.
                case R.id.action_share: {
                    RecordingHelper.shareAudioFile(getContext(),
                            adapter.getItem(adapter.getActivePosition()).getFile());
                    mode.finish();
                    break;
                }
                case R.id.action_edit: {
                    RecordingHelper.showRenameDialog(getContext(), adapter.getItem(adapter.getActivePosition()).getFile().getName());
                    mode.finish();
                    break;
                }
                case R.id.action_delete_multiple: {
                    // Rows leave the adapter now but no file is deleted yet, so the undo action
                    // only has to reload from storage to bring them back.
                    adapter.removeItems(adapter.getSelectedPositions());
                    Snackbar snackbar = Snackbar
                            .make(getView(), adapter.getSelectedCount() + " " +
                                    getResources().getString(R.string.deleted), Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSecond));
                    snackbar.setActionTextColor(Color.WHITE);
                    snackbar.setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reloadRecordings();
                        }
                    }).show();

                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Any dismissal other than the undo action, such as a timeout or a
                            // swipe, commits the delete: the empty message is shown if no rows
                            // remain, and the adapter's remaining list goes to DeleteTask.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                showEmptyView();
                                new DeleteTask().execute(adapter.getRecordings());
                            }
                        }
                    });
                    mode.finish();
                    break;
                }
                case R.id.action_set_as: {
                    RecordingHelper.showSetAsDialog(getContext(), adapter.getItem(adapter.getActivePosition()).getFile());
                    mode.finish();
                    break;
                }
                default:
                    result = false;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, including the finish calls from the actions and from
            // updateSelection at zero count, and resets selection state and the play bar.
            selectionMode = false;
            adapter.clearSelection();
            actionMode = null;

            if (playBarVisible) {
                setPlayBarVisible(View.GONE);
            }
        }
    }

    /**
     * Both kinds of click start the action mode if none is open, so a plain tap also opens it; a
     * long click first turns selectionMode on, and that flag is passed to the adapter's
     * toggleSelection.
     */
    private class ItemListener implements ItemClickListener {

        @Override
        public void onItemClick(int position) {
            toggleSelection(position);
        }

        @Override
        public boolean onItemLongClick(int position) {
            selectionMode = true;
            toggleSelection(position);
            return true;
        }

        void toggleSelection(int position) {
            if (actionMode == null) {
                actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            updateSelection(position);
        }
    }

    /**
     * Runs RecordingManager.deleteUnusedRecordings off the UI thread with the first list given to
     * execute, which is the adapter's list of surviving recordings.
     */
    private class DeleteTask extends AsyncTask<List<RecordingFile>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(List<RecordingFile>... params) {
            RecordingManager.deleteUnusedRecordings(params[0]);
            return null;
        }
    }
}
