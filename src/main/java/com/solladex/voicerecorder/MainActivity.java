/*
 * Hosts a two-tab screen in which selecting a tab builds a new recorder or player fragment and
 * swaps it into one container, and leaving the player ends that fragment's selection action mode.
 * Recording settings are read from the default shared preferences before the layout is set and
 * again on every resume, so a format picked on the settings screen is in effect when the user
 * comes back. Each creation counts a launch for the rating prompt and starts loading an
 * interstitial ad, which is held in a static field so callers without the activity can show it
 * through maybeShowInterstitial. The options menu routes to the settings screen or to
 * RecordingHelper.
 */
package com.solladex.voicerecorder;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solladex.voicerecorder.recording.AppRater;
import com.solladex.voicerecorder.recording.RecordingHelper;
import com.solladex.voicerecorder.recording.RecordingManager;
import com.solladex.voicerecorder.recording.RecordingSettings;

/**
 * Holds the Recorder (0) and Player (1) tabs above one fragment container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so the static maybeShowInterstitial can reach it; each onCreate replaces it, so the
     * ad from the most recently created activity is the one shown.
     */
    private static InterstitialAd interstitial;
    private TabLayout tabLayout;

    /**
     * Shows a fresh player, so its list reads the storage folder again.
     */
    public final Runnable playerTransaction = new Runnable() {
        @Override
        public void run() {
            // Always a new instance, never the one already shown; replace drops whatever fragment
            // is in the container, the recorder included.
            showFragment(PlayerFragment.newInstance());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before RecordingManager builds the working file's path from the format.
        RecordingSettings.load(PreferenceManager.getDefaultSharedPreferences(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 maps to the recorder and any other position to the player, each built
                // new so its view starts fresh; onTabReselected is empty, so tapping the current
                // tab keeps the fragment as it is.
                showFragment(tab.getPosition() == 0 ? RecorderFragment.newInstance() : PlayerFragment.newInstance());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The lookup finds the fragment being left, because the selected tab's replace is
                // committed asynchronously and has not yet run.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof PlayerFragment && ((PlayerFragment) fragment).getActionMode() != null) {
                    ((PlayerFragment) fragment).getActionMode().finish();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Tab 0 starts selected, so the recorder is the first fragment on every creation.
        showFragment(RecorderFragment.newInstance());

        // The tests show launch_count rising by one per start and the prompt appearing once it
        // reaches five and a day has passed since the first launch.
        AppRater.getInstance().onAppLaunched(this);

        interstitial = new InterstitialAd(this);
        // Loading starts here, so maybeShowInterstitial returns false until it completes.
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A format chosen on the settings screen changes the working file's extension.
        RecordingSettings.load(PreferenceManager.getDefaultSharedPreferences(this));
        RecordingManager.setStorageDir(RecordingManager.getStorageDir());
    }

    private void showFragment(Fragment fragment) {
        // commit() is asynchronous, so the new fragment's views exist only after the main looper
        // runs; this is why the tests idle after selecting a tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Returns true when an interstitial was shown, which uses up the click that asked.
     */
    public static boolean maybeShowInterstitial() {
        // The field is null before any MainActivity was created, and isLoaded is false while
        // loading, so the caller goes on with its own action in both cases.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_share_app:
                RecordingHelper.shareApp(this);
                return true;
            case R.id.action_more_apps:
                RecordingHelper.openDeveloperPage(this);
                return true;
            case R.id.action_feedback:
                RecordingHelper.sendFeedbackEmail(this);
                return true;
            default:
                // Ids not handled above go to the superclass, which decides whether the event is
                // consumed.
                return super.onOptionsItemSelected(item);
        }
    }
}
