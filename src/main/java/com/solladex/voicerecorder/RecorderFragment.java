/*
 * Drives the record screen as a four-state cycle kept in the record button's tag: 0 ready to
 * record, 1 recording, 2 recording kept and ready to play, 3 playing. Each click on that button
 * runs the branch for the current tag, calls the shared RecordingManager to start or stop
 * recording or playback, and moves the tag on. showRecordState and showPlayState reset the views
 * to tag 0 or 2. Handler loops refresh the timer, level icon, free-space label and seek bar while
 * a state runs, and are removed when it ends. Save and delete act on the current recording file,
 * and whether that file exists on create and on resume decides which state is shown.
 */
package com.solladex.voicerecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.voicerecorder.recording.RecordingHelper;
import com.solladex.voicerecorder.recording.RecordingManager;
import com.solladex.voicerecorder.recording.RecordingSettings;

import java.io.File;
import java.util.Locale;

public class RecorderFragment extends Fragment {

    private RelativeLayout playBarLayout;
    private TextView timerText, startTime, stopTime, infoLabel, availableLabel;
    private ImageButton recordButton, saveButton, recycleButton;
    private SeekBar playBar;
    /**
     * Static, so every instance shares one manager; each onCreateView replaces it with a new one,
     * and the listeners and tasks below all reach it through this field.
     */
    private static RecordingManager recorder;

    /**
     * recordStartTime is the uptime when the current recording or playback began, elapsedMillis
     * the time since then as last computed by timerTask, and accumulatedMillis is added on top of
     * it; both start branches reset accumulatedMillis to 0.
     */
    private long recordStartTime = 0, elapsedMillis, accumulatedMillis;
    /**
     * Runs timerTask, amplitudeTask and availableTask; removing them from this handler is the only
     * thing that stops each loop.
     */
    private final Handler handler = new Handler();

    public static RecorderFragment newInstance() {
        return new RecorderFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_recorder, container, false);

        timerText = (TextView) rootView.findViewById(R.id.timerValue);

        infoLabel = (TextView) rootView.findViewById(R.id.info_label);
        availableLabel = (TextView) rootView.findViewById(R.id.available_label);
        playBarLayout = (RelativeLayout) rootView.findViewById(R.id.play_bar_layout);
        startTime = (TextView) rootView.findViewById(R.id.start_time);
        stopTime = (TextView) rootView.findViewById(R.id.stop_time);

        //show available space
        updateAvailableLabel();

        playBar = (SeekBar) rootView.findViewById(R.id.play_bar);
        playBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by updatePlayProgress also fires this
                // callback with fromUser false and is ignored. With no player the thumb snaps back
                // to 0.
                if (fromUser) {
                    if (recorder.player != null)
                        recorder.player.seekTo(progress);
                    else
                        seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //record button
        recordButton = (ImageButton) rootView.findViewById(R.id.button_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before every state, so even stopping or playing is refused while
                // external storage is unmounted.
                if (!RecordingManager.isStorageMounted()) {
                    Toast.makeText(inflater.getContext(), "External storage not available!", Toast.LENGTH_LONG).show();
                    return;
                }

                updateAvailableLabel();

                // The tag holds the state as an Integer; showRecordState or showPlayState in
                // onCreateView sets it before any click can arrive.
                switch ((int) recordButton.getTag()) {
                    case 0:     //ready state
                        // On failure the tag stays 0 and no loop is posted, so a later click
                        // simply tries again.
                        boolean start = recorder.startRecording();
                        if (!start) {
                            RecordingHelper.showToastOnUiThread(getActivity(), getResources().getString(R.string.recording_error));
                            break;
                        }

                        timerText.setText(getResources().getString(R.string.timer_val));
                        recordStartTime = SystemClock.uptimeMillis();
                        accumulatedMillis = 0;
                        // The three loops start with zero delay and each reposts itself, so they
                        // run until the removeCallbacks calls in the state 1 branch.
                        handler.postDelayed(timerTask, 0);
                        handler.postDelayed(amplitudeTask, 0);
                        handler.postDelayed(availableTask, 0);

                        recordButton.setBackgroundResource(R.drawable.stop_after_record);
                        recordButton.setTag(1);
                        infoLabel.setText(getResources().getString(R.string.press_stop));
                        setButtonsEnabled(false);
                        break;

                    case 1:     //record state
                        // Folds the last elapsed time in before the timer loop is removed; the
                        // timer text keeps its final value, and showPlayState then moves the tag
                        // to 2 and enables save and delete.
                        accumulatedMillis += elapsedMillis;
                        handler.removeCallbacks(timerTask);
                        handler.removeCallbacks(amplitudeTask);
                        handler.removeCallbacks(availableTask);
                        recorder.stopRecording();
                        showPlayState();
                        break;

                    case 2:     //play state
                        // When this returns true the click ends with the tag still 2, so playback
                        // needs another click.
                        if (MainActivity.maybeShowInterstitial()) return;

                        start = recorder.startPlayback(null);
                        if (!start) {
                            RecordingHelper.showToastOnUiThread(getActivity(), getResources().getString(R.string.playing_error));
                            break;
                        }

                        // The completion listener ends playback through the state 3 branch when
                        // the clip finishes.
                        if (recorder.player != null)
                            setCompletionListener();

                        timerText.setText(getResources().getString(R.string.timer_val));
                        timerText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        recordStartTime = SystemClock.uptimeMillis();
                        accumulatedMillis = 0;
                        handler.postDelayed(timerTask, 0);

                        recordButton.setBackgroundResource(R.drawable.stop_after_play);
                        recordButton.setTag(3); //assign to play state case
                        // Duration and current position are both in milliseconds, so progress
                        // values map directly onto seekTo in the seek bar listener.
                        playBar.setMax(recorder.player.getDuration());
                        updatePlayProgress();

                        setButtonsEnabled(false);
                        break;

                    case 3:     //play state
                        // Reached from the user's click, from onPause, and from the completion
                        // listener, which sets the tag to 3 first.
                        accumulatedMillis += elapsedMillis;
                        handler.removeCallbacks(timerTask);

                        recordButton.setBackgroundResource(R.drawable.play);
                        recordButton.setTag(2); //assign to play state case

                        // Also after the clip completes, so the finished player is released.
                        recorder.stopPlayback();

                        // Stops the progress loop so it no longer reposts; the bar and start label
                        // then return to zero.
                        playHandler.removeCallbacks(progressTask);
                        playBar.setProgress(0);
                        startTime.setText("0:00");

                        setButtonsEnabled(true);
                        break;

                    default:
                        break;
                }
            }
        });

        //save button
        saveButton = (ImageButton) rootView.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder alert = new AlertDialog.Builder(inflater.getContext());
                alert.setTitle(getResources().getString(R.string.save_recording));
                alert.setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_save_custom_24dp));

                final EditText input = new EditText(inflater.getContext());
                // The field is prefilled with a timestamp, and whatever the user leaves there is
                // escaped before checking for or saving a file of that name.
                String fileName = RecordingHelper.createTimestamp();
                input.setText(fileName);
                alert.setView(input);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        final String finalName = RecordingHelper.escapeName(value.toString());

                        // An existing name needs a second confirmation. Both branches hand the
                        // escaped name to SaveTask, so saving runs off the UI thread. The warning
                        // shows the raw typed text with the extension, not the escaped name.
                        if (RecordingManager.recordingExists(finalName)) {
                            AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(inflater.getContext());
                            overwriteDialog.setTitle(inflater.getContext().getResources().getString(R.string.save_recording));
                            overwriteDialog.setMessage(value.toString() + RecordingSettings.getFileExtension() + " "
                                    + inflater.getContext().getResources().getString(R.string.warning_file_exists));

                            overwriteDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new SaveTask().execute(finalName);
                                }
                            });
                            overwriteDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                            overwriteDialog.show();
                        } else {
                            new SaveTask().execute(finalName);
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //nothing
                    }
                });
                alert.show();
            }
        });

        //recycle button
        recycleButton = (ImageButton) rootView.findViewById(R.id.button_recycle);
        recycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder recyleAlert = new AlertDialog.Builder(inflater.getContext());
                recyleAlert.setIcon(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_delete_custom_24dp));
                recyleAlert.setTitle(getResources().getString(R.string.delete_recording) + "?");
                recyleAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        //delete recording file and show record state
                        RecordingManager.deleteRecording(null);
                        // Returns to tag 0 and refreshes the free-space figure now that the file
                        // is gone.
                        showRecordState();
                        updateAvailableLabel();
                    }
                });
                recyleAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //nothing
                    }
                });
                recyleAlert.show();
            }
        });


        //set inactive by default
        setButtonsEnabled(false);

        //show play state if a recording file exists, record state otherwise
        recorder = new RecordingManager();
        // onResume makes the same choice again, so the shown state follows the file's existence
        // each time the fragment returns.
        if (new File(RecordingManager.getCurrentFilePath()).exists()) {
            showPlayState();
        } else {
            showRecordState();
        }

        //show ad banner
        AdView mAdView = (AdView) rootView.findViewById(R.id.adMobView);
        // Devices listed here receive test ads from the ads library instead of regular ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
                .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
                .addTestDevice("ECF4CCF9327D9D32426812679A85F330")
                .addTestDevice("22621B0837A68220FFDAACA38039B7DF")
                .build();
        mAdView.loadAd(adRequest);

        return rootView;
    }

    public void updateAvailableLabel() {
        // Called from loops and dialogs that may fire after the view is gone or the fragment is
        // detached; in those cases it does nothing.
        if (availableLabel == null || !isAdded()) return;
        availableLabel.setText(RecordingHelper.getStorageUsageText(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAvailableLabel();

        if (new File(RecordingManager.getCurrentFilePath()).exists())
            showPlayState();
        else
            showRecordState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-recording or mid-playback runs the stop branch through the
        // button, so the manager is stopped exactly as a user stop would stop it.
        int state = (int) recordButton.getTag();

        //press button if recording or playing
        if (state == 3 || state == 1)
            recordButton.performClick();
    }

    /**
     * Resets to tag 0 and hides the play bar; save and delete stay disabled since there is no
     * recording to act on.
     */
    private void showRecordState() {
        recordButton.setBackgroundResource(R.drawable.record);
        recordButton.setTag(0);
        timerText.setText(getResources().getString(R.string.timer_val));
        timerText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorRecord));
        infoLabel.setText(getResources().getString(R.string.press_record));
        infoLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorRecord));
        playBarLayout.setVisibility(View.GONE);
        setButtonsEnabled(false);
    }

    private void showPlayState() {
        // Clears the foreground image so only the play background shows; the stop label then gets
        // the current file's duration.
        recordButton.setImageResource(android.R.color.transparent);
        recordButton.setBackgroundResource(R.drawable.play);
        recordButton.setTag(2);

        timerText.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        infoLabel.setText(getResources().getString(R.string.press_play));
        infoLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        playBarLayout.setVisibility(View.VISIBLE);
        startTime.setText("0:00");
        stopTime.setText(RecordingHelper.formatFileDuration(getActivity(), new File(RecordingManager.getCurrentFilePath())));
        setButtonsEnabled(true);
    }

    /**
     * Saving and deleting run on a worker thread, and views are touched only in onPostExecute or
     * through showToastOnUiThread.
     */
    private class SaveTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // On success the current recording is deleted, so a later onResume finds no file and
            // shows the record state.
            boolean saved = RecordingManager.saveRecording(params[0]);
            if (!saved) {
                RecordingHelper.showToastOnUiThread(getActivity(), getResources().getString(R.string.saving_error));
            } else {
                RecordingManager.deleteRecording(null);
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            if (saved) {
                MainActivity activity = (MainActivity) getActivity();
                // The fragment may be detached by the time the save finishes. In that case the
                // state change and the tab switch are skipped; onResume picks the state again.
                if (activity != null) {
                    showRecordState();
                    // After a successful save, runs the activity's playerTransaction and selects
                    // the tab at index 1.
                    activity.runOnUiThread(activity.playerTransaction);
                    activity.getTabLayout().getTabAt(1).select();
                }
            }
        }
    }

    /**
     * Disabling changes only the background colour; the icons set when enabling stay in place.
     */
    private void setButtonsEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        recycleButton.setEnabled(enabled);

        if (enabled) {
            saveButton.setImageResource(R.drawable.ic_save_white);
            recycleButton.setImageResource(R.drawable.ic_delete_white);
            saveButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
            recycleButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        } else {
            saveButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.selected));
            recycleButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.selected));
        }
    }

    private void setCompletionListener() {
        // Setting the tag to 3 before clicking makes the click run the stop-playback branch, which
        // stops the player and resets the bar.
        recorder.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                recordButton.setTag(3);
                recordButton.performClick();
            }
        });
    }

    /**
     * Example: 3,723,456 ms in total gives 3723 s, 62 min and 1 h; after the remainders the text
     * reads 1:02:03:456. Hours are neither padded nor wrapped.
     */
    private final Runnable timerTask = new Runnable() {
        public void run() {
            elapsedMillis = SystemClock.uptimeMillis() - recordStartTime;
            long elapsedMillisTotal = accumulatedMillis + elapsedMillis;

            int seconds = (int) (elapsedMillisTotal / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            seconds = seconds % 60;
            int miliseconds = (int) (elapsedMillisTotal % 1000);

            timerText.setText(hours + ":" + String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", seconds) + ":" + String.format(Locale.getDefault(), "%03d", miliseconds));
            // Zero delay reposts it right after this run, so the display updates as often as the
            // queue allows until it is removed.
            handler.postDelayed(this, 0);
        }
    };

    /**
     * Thresholds on the manager's reported level: up to 1 keeps the plain stop icon, each further
     * unit up to 5 picks the next icon, and above 5 picks the last. For example, 2.5 picks
     * stop_after_record_2.
     */
    private final Runnable amplitudeTask = new Runnable() {
        public void run() {
            //change record icon depending on reported level
            double amplitude = recorder.getAmplitude();
            if (amplitude <= 1) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record);
            } else if (amplitude > 1 && amplitude <= 2) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record_1);
            } else if (amplitude > 2 && amplitude <= 3) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record_2);
            } else if (amplitude > 3 && amplitude <= 4) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record_3);
            } else if (amplitude > 4 && amplitude <= 5) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record_4);
            } else if (amplitude > 5) {
                recordButton.setBackgroundResource(R.drawable.stop_after_record_5);
            }
            handler.postDelayed(this, 0);
        }
    };

    /**
     * Keeps the free-space label current while recording, since the file grows.
     */
    private final Runnable availableTask = new Runnable() {
        @Override
        public void run() {
            updateAvailableLabel();
            handler.postDelayed(this, 0);
        }
    };

    /**
     * A separate handler for the progress loop, whose task is removed in the state 3 branch.
     */
    private final Handler playHandler = new Handler();
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updatePlayProgress();
        }
    };

    /**
     * Reposts itself only while a player exists, so the loop also ends by itself once the manager
     * holds no player.
     */
    private void updatePlayProgress() {
        if (recorder.player != null) {
            startTime.setText(RecordingHelper.formatDuration(recorder.player.getCurrentPosition()));
            playBar.setProgress(recorder.player.getCurrentPosition());
            playHandler.postDelayed(progressTask, 0);
        }
    }
}
