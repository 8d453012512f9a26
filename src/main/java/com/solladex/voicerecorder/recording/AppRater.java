/*
 * Asks the user to rate the app once it has been launched at least five times and a day has passed
 * since the first launch. Launch count, first-launch time and a stop flag live in the private
 * "apprater" preferences. onAppLaunched updates them on each launch and hands its editor to the
 * dialog, so button handlers write to the same pending edits. Every answer except "later" sets the
 * stop flag, after which onAppLaunched returns at once; "later" resets the count so five more
 * launches are needed.
 */
package com.solladex.voicerecorder.recording;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solladex.voicerecorder.R;

public class AppRater {
	private static AppRater instance = null;
	/**
	 * Lazily creates one shared instance; it holds no fields of its own, since all state is in
	 * preferences.
	 */
	public static AppRater getInstance() {
		if (instance == null) {
			instance = new AppRater();
		}
		return instance;
	}
	
	private void showRateDialog(final Context context, final SharedPreferences.Editor editor){
		final String packageName = context.getPackageName();
		final Dialog dialog = new Dialog(context);

		// Window features must be requested before setContentView, so this comes first.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		dialog.setContentView(R.layout.rate_layout);
		dialog.setTitle(context.getString(context.getApplicationInfo().labelRes));
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				context.getApplicationInfo().icon);
		
		ImageButton sad = (ImageButton)dialog.findViewById(R.id.button_sad);
		sad.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				RecordingHelper.sendFeedbackEmail(context);
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.feedback_string),
						Toast.LENGTH_LONG).show();

			}
		});
		
		ImageButton neutral = (ImageButton)dialog.findViewById(R.id.button_neutral);
		neutral.setOnClickListener(new OnClickListener() {

			

			@Override
			public void onClick(View v) {
				RecordingHelper.sendFeedbackEmail(context);
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.feedback_string),
						Toast.LENGTH_LONG).show();


			}
		});
		
		ImageButton happy = (ImageButton)dialog.findViewById(R.id.button_happy);
		happy.setOnClickListener(new OnClickListener() {

			

			@Override
			public void onClick(View v) {
				
				// Opens this package's store listing through the market: scheme.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				Toast.makeText(context, context.getResources().getString(R.string.rate_question),
						Toast.LENGTH_LONG).show();

			}
		});
		
		Button later = (Button)dialog.findViewById(R.id.button_later);
		later.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// Only the count is reset; the first-launch time stays, so the dialog returns
					// after five more launches.
					editor.putLong("launch_count", 0);
					editor.commit();
				}
				dialog.dismiss();

			}
		});
		
		Button never = (Button)dialog.findViewById(R.id.button_never);
		never.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	public void onAppLaunched(Context context) {
		SharedPreferences prefs = 	context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch was stored yet, so the current time is recorded.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least 5 times
		if (launch_count >= 5) {
			// Wait at least 24 hours
			if (System.currentTimeMillis() >= date_firstLaunch + 
					DateUtils.DAY_IN_MILLIS) {
				// The dialog appears on every qualifying launch until the flag is set.
				showRateDialog(context, editor);
			}
		}

		// dialog.show returns at once, so this saves the increased count and first-launch time
		// before any button is pressed. A button's commit later adds its own change on top.
		editor.apply();
	}



	

}
