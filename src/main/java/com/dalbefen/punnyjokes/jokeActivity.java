/*
 * Shows one random joke per tap and routes the user to sharing, the community section or back to
 * the starting screen. onCreate calls getJokes and getAdFrequency on JokesDatabaseHelper, reads
 * launch flags from TinyDB and decides whether to play a TourGuide hint on the community button.
 * nextJokeClick counts jokes viewed, and that counter decides when an interstitial ad or a repeat
 * of the hint appears. Sharing first checks write-storage permission, and the permission callback
 * resumes the same share path.
 */
package com.dalbefen.punnyjokes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.appodeal.ads.Appodeal;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class jokeActivity extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    Button communityBtn;
    TextView jokeTv;
    private Typeface tf;

    private JokesDatabaseHelper fetchJokes;

    /**
     * Counts taps on the next-joke button; while it is 0 the prompt is still showing, so
     * nextJokeClick skips the ad and hint checks.
     */
    int jokesViewed = 0;
    boolean firstLaunch;
    boolean launchedCommunitySection;
    TourGuide mTourGuideHandler;
    /**
     * Tracks whether the hint is on screen, so nextJokeClick calls cleanUp only when there is an
     * overlay to remove.
     */
    boolean tourGuideOverlay = false;
    boolean cantLaunchCommunity;
    TinyDB tinydbLaunchCheck;

    private static final int REQUEST_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up
        setContentView(R.layout.joke_layout);

        fetchJokes = new JokesDatabaseHelper(this, false);
        fetchJokes.getJokes(); // Load jokes
        fetchJokes.getAdFrequency();

        // Firebase analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Set up views
        jokeTv = findViewById(R.id.jokeTv);
        communityBtn = findViewById(R.id.communityBtn);

        // Get custom font
        tf = Typeface.createFromAsset(getAssets(), "fonts/Generica.otf");

        // Check if launched before
        tinydbLaunchCheck = new TinyDB(this);
        // The stored key records that a launch has happened, so its value is negated to mean
        // "first launch".
        firstLaunch = !tinydbLaunchCheck.getBoolean("firstLaunch");
        launchedCommunitySection = tinydbLaunchCheck.getBoolean("CommunitySectionLaunched");
        cantLaunchCommunity = tinydbLaunchCheck.getBoolean("cantLaunchCommunitySection");

        // Set up views/display
        jokeTv.setText(R.string.joke_prompt);
        jokeTv.setTypeface(tf);
        jokeTv.setMovementMethod(new ScrollingMovementMethod());

        // TourGuide hint
        if ((firstLaunch || !launchedCommunitySection) && fetchJokes.isNetworkAvailable() && !cantLaunchCommunity) {
            // Writing the flag before showing the hint makes firstLaunch false next time, but the
            // hint still returns on later launches until the community section has been opened.
            tinydbLaunchCheck.putBoolean("firstLaunch", true);
            tourguideOverlay();
        }

        // Animate button
        if (launchedCommunitySection || cantLaunchCommunity) {
            // Once the community section has been opened, or is marked as unavailable, the button
            // gets the short shake instead of the full one.
            try {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.milkshake_short);
                communityBtn.startAnimation(shake);
            } catch (Exception e) {
                // An animation failure is reported as an analytics event and the screen carries on
                // without the shake.
                sendAnalyticsHit("Error", "Animations Error - jokeActivity", "Exception");
            }

        } else {
            try {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.milkshake);
                communityBtn.startAnimation(shake);
            } catch (Exception e) {
                sendAnalyticsHit("Error", "Animations Error - jokeActivity", "Exception");
            }
        }
    }

    // Firebase analytics
    private void sendAnalyticsHit(String action, String name, String event){
        // The action goes into the item category, the name into the item name, and event becomes
        // the logged event name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, action);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    private void tourguideOverlay() {
        tourGuideOverlay = true;
        // The handler is kept in a field so nextJokeClick can call cleanUp on it later; overlay
        // clicks are left enabled.
        mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
                .setPointer(new Pointer())
                .setToolTip(new ToolTip()
                        .setTitle("Community Section!")
                        .setDescription("Look through a TON of user-submitted jokes, and submit your own!"))
                .setOverlay(new Overlay()
                        .disableClick(false))
                .playOn(communityBtn);
    }

    public void nextJokeClick(View v) {
        Random r = new Random();

        // If TourGuide is visible, dismiss it
        if (tourGuideOverlay) {
            // Removes the old overlay before any new one can be played below.
            mTourGuideHandler.cleanUp();
            tourGuideOverlay = false;
        }

        // Interstitial ad displays at the configured joke frequency
        if (jokesViewed != 0) {
            // With a frequency of 5, the ad check fires when jokesViewed is 5, 10, 15, and so on,
            // before the next joke is chosen; the ad shows only if Appodeal already has one
            // loaded.
            if (jokesViewed % fetchJokes.jokeActivityAdFrequency == 0) {

                if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    Appodeal.show(this, Appodeal.INTERSTITIAL);
                }
                // Prompt community section launch every 7th joke (and no prior community section launch)
            } else if (fetchJokes.isNetworkAvailable() && (jokesViewed % 7 == 0) && !(launchedCommunitySection || cantLaunchCommunity)){
                tourguideOverlay();
            }
        }

        int lowerbound = 0;
        String joke = "";

        // Get joke
        if (fetchJokes.useDatabaseJokes && (fetchJokes.jokesList.size() > 100)) {

            // Reuses the jokeUpperbound field to hold the last index of the database list.
            jokeUpperbound = fetchJokes.jokesList.size() - 1;

            // With lowerbound 0 this reduces to nextInt(size), so a list of 150 gives an index
            // from 0 to 149.
            int randomIndex = r.nextInt((jokeUpperbound - lowerbound) + 1) + lowerbound;
            joke = fetchJokes.jokesList.get(randomIndex);

            // Database jokes mark line breaks with "<br> ", which become blank lines for the
            // TextView.
            if (joke.contains("<br> ")) {
                joke = joke.replace("<br> ", "\n\n");
            }

        } else {
            // No database jokes, use jokes from resources
            String jokeID = "joke" + (r.nextInt((jokeUpperbound - 1) + 1) + 1);
            // The name is joke1 to jokeN, because nextInt(jokeUpperbound) + 1 ranges from 1 to
            // jokeUpperbound; with 211 that is joke1 to joke211. Once the database branch has run,
            // the field holds that list's last index instead.
            joke = getResources().getString(getStringResourcePath(getApplicationContext(), jokeID));
        }

        // Set up/display
        sendAnalyticsHit("Action", "Next Joke Click - jokeActivity", FirebaseAnalytics.Event.SELECT_CONTENT);
        jokeTv.setText(joke);
        jokeTv.setTypeface(tf);
        jokesViewed += 1;
    }

    /**
     * Starts at the number of joke strings in the resources and is shared by both branches of
     * nextJokeClick.
     */
    int jokeUpperbound = 211;

    public int getStringResourcePath(Context context, String variableName) {
        // getIdentifier looks the name up among the string resources of the given package and
        // returns 0 when no resource has that name.
        return context.getResources().getIdentifier(variableName, "string", "com.dalbefen.punnyjokes");
    }

    public void shareClick(View v) {
        // If (access to write external storage is not granted)
        // Request permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The share does not happen here; if the user grants access,
            // onRequestPermissionsResult calls shareClickFxn.
            requestWritePermission();
        } else {
            // Access to external storage has already been granted
            shareClickFxn();
        }
    }

    private void shareClickFxn() {
        // Firebase analytics
        sendAnalyticsHit("Action", "Share", FirebaseAnalytics.Event.SHARE);

        // The image is built from whatever jokeTv currently shows, so sharing before the first tap
        // shares the prompt text.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // Generate the share image
        Uri screenshotUri = ShareJokeUtils.generateCustomShareGraphicUri(getApplicationContext(), this, jokeTv.getText().toString());

        // Attach image to intent
        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // The MIME type tells the chooser to list only apps that accept a PNG stream.
        shareIntent.setType("image/png");
        startActivity(Intent.createChooser(shareIntent, "Share joke using..."));
    }

    // Requests the write permission
    private void requestWritePermission() {
        // REQUEST_WRITE lets onRequestPermissionsResult recognise the answer to this request.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
    }

    // When the permission is granted or denied, this method is called:
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only REQUEST_WRITE is handled here; any other request code falls to the default branch.
        switch (requestCode) {
            case REQUEST_WRITE:
                // If write (screenshot) permission is granted, share the joke
                if (PermissionUtil.verifyPermissions(grantResults)) shareClickFxn();
                else Toast.makeText(this, "Write permissions were not granted. Cannot screenshot.", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Other request codes: return to parent implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void communityClick(View v) {

        if (fetchJokes.isNetworkAvailable()) { // There is a connection, continue

            // Storing the flag before leaving stops the hint and the full-length shake on later
            // visits to this screen.
            tinydbLaunchCheck.putBoolean("CommunitySectionLaunched", true);

            // Go
            Intent communityIntent = new Intent(jokeActivity.this, CommmunitySection.class);
            startActivity(communityIntent);
            // Finishing removes this screen from the back stack, so leaving the community section
            // does not return to it.
            finish();

        } else { // No connection, display alert

            // Build the dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Check Internet");
            builder.setMessage("Please ensure that you are connected to the the internet. A stable internet connection is required in order to fetch user-submitted jokes from the database.");
            // A null listener makes OK simply dismiss the dialog.
            builder.setPositiveButton("OK", null);

            // Show it
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only the first back press, with a repeat count of 0, is sent to onBackPressed; repeats
        // from a held key fall through to the default handling.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //OnBackPressed Method
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");

        // Analytics
        sendAnalyticsHit("Action", "Back Click - jokeActivity", "go_back");

        // Go
        Intent startingPointIntent = new Intent(jokeActivity.this, StartingPoint.class);
        // Opens StartingPoint explicitly and finishes this screen instead of relying on the
        // default back behaviour.
        startActivity(startingPointIntent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs APP_OPEN on every resume, including the first display right after onCreate.
        sendAnalyticsHit("View", "Resume - Joke Screen", FirebaseAnalytics.Event.APP_OPEN);
    }
}
