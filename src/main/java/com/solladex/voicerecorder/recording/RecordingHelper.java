/*
 * Static helpers for the recorder's screens. They format timestamps, sizes, dates and durations as
 * display strings, and swap each space in a file name for a double underscore and back again. They
 * also start share, store, email, rename and set-as actions. Stored recording names are escaped,
 * so the rename dialog and the media-store title unescape a name and cut its extension before
 * showing it, and the dialog escapes the edited text again before renaming. In the set-as dialog,
 * the clicked row's position becomes the which argument of setAsSystemSound, so row 0 means
 * ringtone and row 1 means notification.
 */
package com.solladex.voicerecorder.recording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solladex.voicerecorder.MainActivity;
import com.solladex.voicerecorder.R;
import com.solladex.voicerecorder.adapter.RecordingItemAdapter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state: every member is static and the class has no fields, so callers pass a Context or
 * Activity into each helper that needs one.
 */
public class RecordingHelper
{

    public static String createTimestamp()
    {
        // The pattern uses only underscores as separators, so the result has no spaces and
        // escapeName leaves it unchanged. The month abbreviation follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss", Locale.getDefault());
        return sdf.format(Calendar.getInstance().getTime());
    }


    public static String formatSizeKb(double size)
    {
        // The size is taken as already in kilobytes and is not divided here. The pattern always
        // prints one decimal and drops a leading zero, so 12.34 gives "12.3kB" and 0.5 gives
        // ".5kB".
        return new DecimalFormat("#.0").format(size) + "kB";
    }


    public static String formatDate(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The time is epoch milliseconds, and the pattern puts two spaces between the date and the
        // clock time.
        return new SimpleDateFormat("dd-MMM-yyyy  HH:mm", Locale.getDefault()).format(calendar.getTime());
    }


    public static String formatDuration(long time)
    {
        // Seconds are the total seconds minus whole minutes' worth, so 125000 ms gives 2 minutes
        // and 125 - 120 = 5 seconds, "2:05". Minutes are not wrapped into hours: 3700000 ms gives
        // "61:40".
        return String.format(Locale.getDefault(), "%d:%02d",
                             TimeUnit.MILLISECONDS.toMinutes(time),
                             TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
    }


    public static String formatFileDuration(Context context, File file)
    {
        // MediaPlayer.create returns null when the file cannot be opened. The duration then stays
        // 0 and the result is "0:00".
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
        int duration = 0;
        if (mp != null)
        {
            duration = mp.getDuration();
            // The player is only opened to read the length, so it is released at once and holds no
            // decoder.
            mp.release();
        }
        // This uses the same minutes-and-remaining-seconds split as formatDuration, applied to the
        // player's millisecond duration.
        return String.format(Locale.getDefault(), "%d:%02d",
                             TimeUnit.MILLISECONDS.toMinutes(duration),
                             TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }


    public static void shareAudioFile(Context context, File file)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }


    public static String unescapeName(String name)
    {
        // This reverses escapeName: "a__b" becomes "a b". Any double underscore already in a name
        // also becomes a space.
        return name.replaceAll("__", " ");
    }


    public static String escapeName(String name)
    {
        // Each single space becomes two underscores, so "my note.3gp" becomes "my__note.3gp". The
        // patterns hold no regex metacharacters, so replaceAll acts as a plain replace here.
        return name.replaceAll(" ", "__");
    }


    /**
     * Safe to call from a worker thread: the toast is built and shown inside a Runnable posted to
     * the activity's UI thread. Both parameters are final so that the anonymous class can read
     * them.
     */
    public static void showToastOnUiThread(final Activity activity, final String text)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }


    public static void openDeveloperPage(Context context)
    {
        // Opens the store's publisher search through the market: scheme, using the package segment
        // that getAppNameFromPackage returns.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getAppNameFromPackage(context))));
    }

    /**
     * Returns the segment after the first "com." up to the next dot, e.g.
     * "com.solladex.voicerecorder" gives "solladex". A dot must follow that segment, or substring
     * throws.
     */
    private static String getAppNameFromPackage(Context context)
    {
        String packageName = context.getPackageName();
        int com = packageName.indexOf("com.");
        String temp = packageName.substring(com + 4);
        int dot = temp.indexOf(".");
        return temp.substring(0, dot);
    }


    public static void shareApp(Context context)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String appName = context.getString(context.getApplicationInfo().labelRes);
        String playStoreUrl = "market://details?id=" + context.getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, appName + ": " + playStoreUrl);
        context.startActivity(Intent.createChooser(intent, ""));
    }


    public static void sendFeedbackEmail(Context context)
    {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        String appName = context.getResources().getString(R.string.app_name);
        String packageName = context.getPackageName();
        // The subject names the app and its package, e.g. "Voice Recorder
        // (com.solladex.voicerecorder)".
        String subject = appName + " (" + packageName + ")";
        // Opened with ACTION_VIEW on a mailto: URI, with a prefilled subject and an empty body, so
        // a mail app handles it.
        emailIntent.setData(Uri.parse("mailto:info@app.example?subject=" + subject + "&body="));
        context.startActivity(emailIntent);
    }


    public static void showRenameDialog(final Context context, final String name)
    {
        final Resources resources = context.getResources();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_create_custom_24dp, null));
        dialog.setTitle(resources.getString(R.string.rename));

        final EditText input = new EditText(context);
        // Together with setSelectAllOnFocus, the whole name is selected when the box takes focus,
        // so typing replaces it.
        input.requestFocus();
        input.setSelectAllOnFocus(true);
        String temp = unescapeName(name);
        // The shown text is the unescaped name up to its last dot. The name must contain a dot, or
        // substring gets an end index of -1.
        temp = temp.substring(0, temp.lastIndexOf("."));
        input.setText(temp);
        dialog.setView(input);

        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The context must be a MainActivity, because the cast here fails for any other
                // Activity.
                final MainActivity activity = (MainActivity) context;

                final String input_name = input.getText().toString();
                String escaped_name = escapeName(input_name);
                // The kept extension runs from the last dot of the old name, where the edit box
                // cut it off.
                final String newName = escaped_name + name.substring(name.lastIndexOf("."));

                // If a file of the same name exists, ask for confirmation to overwrite
                if (RecordingManager.recordingExists(escaped_name))
                {
                    // The warning shows the full new name with its extension. Only OK renames;
                    // Cancel leaves the file as it was.
                    AlertDialog.Builder confrimDialog = new AlertDialog.Builder(context);
                    confrimDialog.setTitle(resources.getString(R.string.save_recording));
                    confrimDialog.setMessage(newName + " " + resources.getString(R.string.warning_file_exists));

                    confrimDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            RecordingManager.renameRecording(newName, name);
                            // After renaming, MainActivity's playerTransaction Runnable is posted
                            // to the UI thread. The no-conflict branch below does the same.
                            activity.runOnUiThread(activity.playerTransaction);
                        }
                    });

                    confrimDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do Nothing
                        }
                    });

                    confrimDialog.show();

                }
                else
                {
                    RecordingManager.renameRecording(newName, name);
                    activity.runOnUiThread(activity.playerTransaction);
                }
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Do Nothing
            }
        });

        dialog.show();
    }


    private static void setAsSystemSound(Context context, File file, int which)
    {
        // Row 0 (ringtone) is refused with a toast when the device has no phone radio.
        // Notifications are allowed on any device.
        if (which == 0 && !hasTelephony(context))
        {
            Toast.makeText(context, context.getResources().getString(R.string.no_ringtone), Toast.LENGTH_LONG).show();
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

            String tempName = unescapeName(file.getName());
            // The media-store title is the readable name without its extension, for example
            // "my__note.3gp" becomes "my note".
            tempName = tempName.substring(0, tempName.lastIndexOf("."));
            values.put(MediaStore.MediaColumns.TITLE, tempName);

            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, context.getResources().getString(R.string.app_name));

            // Ringtone is the default, so a which value other than 0 or 1 still sets a ringtone
            // type, but it marks neither flag.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (which)
            {
                case 0:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                case 1:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    break;
            }

            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // The content URI is picked from the file's path, so the row goes to the internal or
            // external audio table that holds the file.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

            // Delete the existing entry and add a new one
            ContentResolver contentResolver = context.getContentResolver();
            // Any earlier row for the same path is removed first, so repeated set-as calls on one
            // file do not leave duplicate entries.
            contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri newUri = contentResolver.insert(uri, values);

            // The fresh row's URI becomes the system default for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newUri);

            // Stays empty for a which value other than 0 or 1, so the toast then shows only the
            // "set" word.
            String setAsString = "";
            switch (which)
            {
                case 0:
                    setAsString = context.getResources().getString(R.string.ringtone);
                    break;
                case 1:
                    setAsString = context.getResources().getString(R.string.notification);
                    break;
            }

            String setString = context.getResources().getString(R.string.set);
            Toast.makeText(context, setAsString + " " + setString, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Check if the device has the capability to send and receive calls
     *
     * @param context The context in which to run
     * @return true if the device has a phone radio
     */
    private static boolean hasTelephony(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no voice radio, for example on a Wi-Fi-only tablet.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    public static String getStorageUsageText(Context context)
    {
        DecimalFormat format = new DecimalFormat("#.##");
        // Megabytes are divided by 1000, so the figures are decimal gigabytes.
        double available = StorageStats.getAvailableMb(true) / 1000.0;
        double total = StorageStats.getTotalMb(true) / 1000.0;

        String unavailable = context.getResources().getString(R.string.unavailable);
        total = (total < 1.0) ? 1.0 : total;    // Avoid / by 0

        // For example, 12500 MB free of 32000 MB gives 12.5 and 32 GB, and 12.5 * 100 / 32 =
        // 39.06, which is cut to 39%. The text reads "12.5GB of 32GB (39%)" after the available
        // label. When total is under 1 GB it counts as 1, so 0.4 GB free shows 40%.
        int percentage = (int) (available * 100 / total);

        String text = context.getResources().getString(R.string.available) + " " +
                format.format(available) + "GB of " +
                format.format(total) + "GB (" +
                percentage + "%)";

        return text;
    }


    public static void showSetAsDialog(final Context context, final File file)
    {
        ArrayList<RecordingItem> set_as_items = new ArrayList<>();

        Resources resources = context.getResources();

        // List order sets the which index passed to setAsSystemSound: ringtone is 0 and
        // notification is 1, so these two lines and the switches there must stay in step.
        set_as_items.add(new RecordingItem(R.drawable.ic_ring_volume_custom_24dp, resources.getString(R.string.ringtone)));
        set_as_items.add(new RecordingItem(R.drawable.ic_notifications_custom_24dp, resources.getString(R.string.notification)));

        RecordingItemAdapter adapter = new RecordingItemAdapter(context, R.layout.more_dialog, set_as_items);

        DialogInterface.OnClickListener setAsListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setAsSystemSound(context, file, which);
            }
        };

        AlertDialog.Builder setAs = new AlertDialog.Builder(context);
        setAs.setTitle(resources.getString(R.string.set_as));
        setAs.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_library_music_custom_24dp, null));
        // With setAdapter, tapping a row calls the listener with that row's position and closes
        // the dialog.
        setAs.setAdapter(adapter, setAsListener);
        setAs.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Do Nothing
            }
        });

        AlertDialog setAsDialog = setAs.create();
        setAsDialog.show();
    }
}
