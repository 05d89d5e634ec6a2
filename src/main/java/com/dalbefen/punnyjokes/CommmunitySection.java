/*
 * Shows community jokes as a list of cards: either a page of random jokes or the user's liked
 * jokes, chosen by the "viewLikedJokes" extra. onCreate loads jokes through JokesDatabaseHelper,
 * then fillArray clears the list and builds each card through getRandomCard or getLikedJokeCard. A
 * random page has five cards: a submit-joke header, three jokes (the last of which may become a
 * review request), and a load-more card. The load-more card counts pages, may show an interstitial
 * ad and refills the list. Sharing renders the joke as an image after a storage permission check,
 * with jokeToShare carrying the joke across the asynchronous request; Back always leads to
 * jokeActivity and finishes this screen.
 */
package com.dalbefen.punnyjokes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.appodeal.ads.Appodeal;
import com.dexafree.materialList.card.Card;
import com.dexafree.materialList.card.CardProvider;
import com.dexafree.materialList.card.OnActionClickListener;
import com.dexafree.materialList.card.action.TextViewAction;
import com.dexafree.materialList.listeners.OnDismissCallback;
import com.dexafree.materialList.view.MaterialListView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;

public class CommmunitySection extends AppCompatActivity {
    private MaterialListView mListView;
    private Context mContext;
    /**
     * Holds the joke whose Share tap triggered a permission request, so onRequestPermissionsResult
     * can share it once the user answers.
     */
    private  String jokeToShare;

    /**
     * jokeIndex is the last random position picked in getRandomCard; loadMoreClicks counts
     * load-more taps and drives ad and review timing; likedJokeIndex walks the saved list and
     * doubles as the card number, advanced inside getLikedJokeCard.
     */
    private int jokeIndex = 0, loadMoreClicks = 0, likedJokeIndex = 0;
    /**
     * Set when the header card is built and cleared when the load-more card is built, so the first
     * slot of the next page builds the header again.
     */
    private boolean welcomeShown = false;
    private boolean likedJokesView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by fillArray just before the slot that should become a review card, and reset by
     * getRandomCard when it builds that card.
     */
    private boolean reviewCardRequest = false;
    /**
     * Makes sure getAdFrequency is requested at most once per activity instance.
     */
    private boolean receivedAdFrequency = false;

    //Analytics-Related Strings
    private String currentScreen = "Community Section";
    /**
     * Passed as-is to submitFormFxn on each submit tap.
     */
    private String[] submitJokeInfo = new  String[2];
    private JokesDatabaseHelper fetchJokes;
    TinyDB tinydb;

    /**
     * Request code that lets onRequestPermissionsResult tell the storage request for sharing apart
     * from other requests.
     */
    private static final int REQUEST_WRITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags are applied before setContentView, because
        // requestWindowFeature must come before the content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.community_layout);

        // The helper is created and asked for jokes before any card is built, since getRandomCard
        // reads its lists and its useDatabaseJokes flag.
        fetchJokes = new JokesDatabaseHelper(this,true);
        fetchJokes.getJokes();
        mContext = this;

        // A true viewLikedJokes extra switches the screen to the saved-jokes list; a missing
        // bundle or a false value leaves the random community feed.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            if (bundle.getBoolean("viewLikedJokes")){
                likedJokesView = true;
                currentScreen = "Liked Jokes";
            }
        }

        mListView = findViewById(R.id.material_listview);
        mListView.setItemAnimator(new SlideInLeftAnimator());
        // The durations are set only if the animator was attached, which avoids a null
        // dereference.
        if (null != mListView.getItemAnimator()) {
            mListView.getItemAnimator().setAddDuration(300);
            mListView.getItemAnimator().setRemoveDuration(300);
        }
        tinydb = new TinyDB(this);
        tinydb.putBoolean("CommunitySectionLaunched",true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // fillArray runs only after mListView, tinydb and the helper exist, because it uses all
        // three.
        fillArray();
        changeNavBar();
        // Only liked-joke cards are dismissible, and each carries its joke text as its tag, so
        // swiping one away toggles that joke out of the saved list.
        mListView.setOnDismissCallback(new OnDismissCallback() {
            @Override
            public void onDismiss(Card card, int i) {
                fetchJokes.addOrRemoveFromSavedJokes( (String) card.getTag());
                Toast.makeText(mContext, "Joke Removed", Toast.LENGTH_SHORT).show();
            }
        });

    }
    //Changes navigation bar to solid black
    public void changeNavBar() {
        // setNavigationBarColor exists only from Lollipop on, so older devices keep their default
        // bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        }
    }
    /**
     * Logs eventName to Firebase, with the category and name as item_category and item_name
     * parameters; every tap, back press and resume on this screen is reported through here.
     */
    private void sendAnalyticsHit(String itemCat, String itemName, String eventName){
        Bundle params = new Bundle();
        params.putString("item_category",itemCat);
        params.putString("item_name", itemName);
        mFirebaseAnalytics.logEvent(eventName, params);
    }
    private void communityBackFxn(){
        // Finishing after starting jokeActivity drops this screen from the back stack, so Back
        // from there does not return here.
        Intent intent = new Intent(mContext, jokeActivity.class);
        startActivity(intent);
        finish();
    }
    public void communityBackClick(View v){
        sendAnalyticsHit("Action", "CommunityBackBtn - CommunitySection", "go_back");
        communityBackFxn();
    }
    //Fills array with shuffled jokes
    private void fillArray() {
        List<Card> newCards = new ArrayList<>();
        //Removes existing cards
        mListView.getAdapter().clearAll();

        //If user has wanted to view only the Jokes they liked (separate screen)
        if (!likedJokesView) {

            //Incrementally adds joke-cards to newCards array
            for (int i = 0; i < 5; i++) {
                // The slots are fixed: 0 is the header, 1 to 3 are jokes and 4 is load-more. Slot
                // 3 becomes a review request when loadMoreClicks is above 2 and divisible by 4 (on
                // clicks 4, 8, 12 and so on) unless reviewedApp is set; getRandomCard picks the
                // flag up from there.
                if (i == 0) {
                    //Adds "Welcome" card
                    newCards.add(getRandomCard(true,false));
                }
                else if (i == 3 && loadMoreClicks > 2 && loadMoreClicks % 4 == 0) {
                    if (!tinydb.getBoolean("reviewedApp"))
                        reviewCardRequest = true;
                    newCards.add(getRandomCard(false,false));
                }
                else if (i == 4) {
                    newCards.add(getRandomCard(false,true)); //Adds option to view more jokes
                } else {
                    newCards.add(getRandomCard(false,false));
                }
            }
        }
        else {
            ArrayList<String> likedJokes = fetchJokes.getSavedJokes();
            // One extra iteration holds the Go Back card at index 0; with no saved jokes, only
            // that card is shown.
            int numJokes = likedJokes.size() + 1;
            // For i of 1 or more, the joke is read at likedJokeIndex before getLikedJokeCard
            // pre-increments it for the title. Card 1 shows get(0) titled "1" and card 2 shows
            // get(1) titled "2", which relies on likedJokeIndex starting at 0.
            for (int i=0; i < numJokes; i++) {
                //First card is the "Go Back" card and needs no joke
                newCards.add(getLikedJokeCard(i == 0 ? null : likedJokes.get(likedJokeIndex), i == 0));
            }
        }
        mListView.getAdapter().addAll(newCards);
    }
    public void loadMoreClick(View v){
        sendAnalyticsHit("Action", "Load More Clicked - CommunitySection", "select_content");
        // The counter is incremented before the modulo checks, so the first tap counts as click 1.
        loadMoreClicks++;
        // The ad frequency is requested only when database jokes are in use; otherwise
        // communityActivityAdFrequency keeps whatever value the helper already holds.
        if (!receivedAdFrequency && fetchJokes.useDatabaseJokes) {
            fetchJokes.getAdFrequency();
            receivedAdFrequency = true;
        }
        // An ad is shown on every Nth load-more click, where N is communityActivityAdFrequency,
        // and only if Appodeal has an interstitial loaded.
        if (loadMoreClicks!=0 && loadMoreClicks%fetchJokes.communityActivityAdFrequency == 0 && Appodeal.isLoaded(Appodeal.INTERSTITIAL)){
            // With a frequency of 3, for example, clicks 3, 6 and 9 pass the modulo test.
            Appodeal.show(this, Appodeal.INTERSTITIAL);
        }
        // The page is rebuilt whether or not an ad was shown.
        fillArray();
    }
    //Creates a basic card and sets text to a random joke from the database or the string resources

    private Card getRandomCard(boolean isTopCard, boolean isLoadMoreCard){
        Resources res = getResources();
        String authorName = null;
        String jokeRaw;

        Random random = new Random();
        int numJokes;
        int likes=0;
        boolean joke_DB = false;

        // Database jokes are used only when the helper has them enabled and more than 100 are
        // loaded. The joke, author and likes lists are read at the same index, so they must stay
        // aligned. A joke is drawn even when the card will be a header, load-more or review card,
        // which ignore it.
        if (fetchJokes.useDatabaseJokes && fetchJokes.jokesList.size()>100) {
            numJokes = fetchJokes.jokesList.size();
            jokeIndex = random.nextInt(numJokes);
            jokeRaw = fetchJokes.jokesList.get(jokeIndex);
            authorName = fetchJokes.authorList.get(jokeIndex);
            likes = fetchJokes.likesList.get(jokeIndex);
            if (likes < 10)
                likes = 10; //Starts off at least 10 likes
            if (!isTopCard && !isLoadMoreCard && !reviewCardRequest) {
                jokeIndex =  random.nextInt(numJokes - 1 + 1) + 1;
            }
            joke_DB = true;
        }
        else {
            // Picks one of the string resources joke0 to joke165 by name. Likes are a random 11 to
            // 60, and the author comes from getRandName.
            String jokeNum = "joke" + random.nextInt(166);
            int id = res.getIdentifier(jokeNum, "string", this.getPackageName());
            jokeRaw = res.getString(id);
            likes = new Random().nextInt(50) + 11;
            authorName = fetchJokes.getRandName();
        }
        String newJokeString;

        // Each "<br> " becomes a blank line for display, so "Q?<br> A!" shows as Q?, then a blank
        // line, then A!.
        if (jokeRaw.contains("<br> "))
            newJokeString = jokeRaw.replace("<br> ", "\n\n");
        else
            newJokeString = jokeRaw;
        // An effectively final copy so that the like listener below can capture it.
        boolean isDBJoke = joke_DB;

        // The header is built only for the top slot and only while welcomeShown is false; a top
        // request made after the header is already shown falls through to the other branches.
        if (isTopCard && !welcomeShown) {
            welcomeShown = true;
            CardProvider motivatingCard = new Card.Builder(this)
                    .setTag("Top_Card")
                    .withProvider(new CardProvider<>())
                    .setLayout(R.layout.custom_top_card)
                    .setTitle("User-Submitted Jokes!")
                    .setTitleColor(Color.WHITE)
                    .setDescriptionColor(Color.WHITE)
                    .setDescription("Submit your own jokes and they'll be displayed below!")
                    .setDividerVisible(true)
                    .addAction(R.id.submitJokeBtn, new TextViewAction(this)
                            .setText("Submit Joke")
                            .setTextColor(Color.WHITE)
                            .setListener(new OnActionClickListener() {
                                @Override
                                public void onActionClicked(View view, Card card) {
                                    submitClick();
                                }
                            }));

            motivatingCard.setBackgroundResourceColor(R.color.primary);
            return motivatingCard.endConfig().build();
        } else if (isLoadMoreCard) {
            // Clearing welcomeShown here, at the last slot, lets the first slot of the next page
            // build the header again.
            welcomeShown = false;
            CardProvider loadMoreCard = new Card.Builder(this).setTag("Load More Card")
                    .withProvider(new CardProvider<>());
            loadMoreCard.setLayout(R.layout.load_more_card);
            loadMoreCard.setBackgroundResourceColor(R.color.primary);
            return loadMoreCard.endConfig().build();

        } else if (reviewCardRequest){
            // The request is consumed here, so only this one slot becomes a review card.
            reviewCardRequest = false;
            CardProvider reviewCard = new Card.Builder(this).setTag("Review Request Card")
                    .withProvider(new CardProvider<>());
            reviewCard.setLayout(R.layout.review_request_card);
            reviewCard.setTitle("Got 10 seconds?")
                    .setSubtitle("Hey! If you like PunnyJokes, it'd be really helpful if you reviewed it on Google Play! :)")
                    .setSubtitleColor(Color.BLACK)
                    .setTitleColor(Color.GRAY)
                    .setDividerVisible(true);
            reviewCard.addAction(R.id.review_app_btn, new TextViewAction(this)
                    .setText("Review")
                    .setTextResourceColor(R.color.black)
                    .setListener(new OnActionClickListener() {
                            @Override
                            public void onActionClicked(View view, Card card) {
                                sendAnalyticsHit("Action", "Review Click - CommunitySection", "review_app");
                                // Marks the app as reviewed on tap, so fillArray stops requesting
                                // review cards from then on.
                                tinydb.putBoolean("reviewedApp", true);
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dalbefen.punnyjokes");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                    }));

            reviewCard.setBackgroundResourceColor(R.color.primary);
            return reviewCard.endConfig().build();
        } else {
            return new Card.Builder(this)
                    .withProvider(new CardProvider<>())
                    .setLayout(R.layout.custom_basic_card_liked)
                    .setDividerVisible(true)
                    .setTitle(authorName)
                    .setTitleColor(Color.GRAY)
                    .setSubtitle(newJokeString)
                    .setSubtitleColor(Color.BLACK)
                    .addAction(R.id.left_text_button, new TextViewAction(this)
                            .setText("Share")
                            .setTextResourceColor(R.color.black)
                            .setListener(new OnActionClickListener() {
                                @Override
                                public void onActionClicked(View view, Card card) {
                                    // Without storage write permission, the joke is parked in
                                    // jokeToShare and sharing resumes in
                                    // onRequestPermissionsResult; with the permission, the share
                                    // image is built at once.
                                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        jokeToShare = newJokeString;
                                        requestWritePermission();
                                    } else
                                        shareClickFxn(newJokeString);
                                }
                            }))
                    .addAction(R.id.likeUnlikeBtn, new TextViewAction(this)
                            .setText(likes + " Likes")
                            .setTextResourceColor(R.color.black)
                            .setListener((view, likedCard) -> {
                                boolean inSaved;
                                TextView likeBtnTV = (TextView) view;

                                // " Likes" is six characters long, so cutting six off the end
                                // leaves the number: "42 Likes" gives substring(0, 2), which is
                                // "42".
                                int subLen = likeBtnTV.getText().toString().length() - 6;

                                // The saved state is read before the toggle, so inSaved tells
                                // whether this tap is a like (false) or an unlike (true). The
                                // toggle happens before the network check and regardless of it;
                                // only the shown count, the database update and the analytics
                                // depend on a connection.
                                inSaved = fetchJokes.jokeInSavedJokes(newJokeString);
                                fetchJokes.addOrRemoveFromSavedJokes(newJokeString);
                                if (!inSaved) {
                                    if (fetchJokes.isNetworkAvailable()) {
                                        int currentLikes = Integer.parseInt(likeBtnTV.getText().toString().substring(0, subLen));
                                        likeBtnTV.setText(currentLikes + 1 + " Likes");

                                        sendAnalyticsHit("Action", "Joke Liked - CommunitySection", "like_joke");
                                        // The database is updated with jokeRaw, the text before
                                        // the "<br> " replacement, while the saved list is keyed
                                        // on newJokeString.
                                        if (isDBJoke) {
                                            fetchJokes.likeOrUnlikeJokeDB(jokeRaw, true);
                                        }
                                    } else
                                        Toast.makeText(mContext, "Error Connecting to Internet.", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (fetchJokes.isNetworkAvailable()) {
                                        int currentLikes = Integer.parseInt(likeBtnTV.getText().toString().substring(0, subLen));
                                        likeBtnTV.setText(currentLikes - 1 + " Likes");

                                        if (isDBJoke) {
                                            fetchJokes.likeOrUnlikeJokeDB(jokeRaw, false);
                                        }
                                        sendAnalyticsHit("Action", "Joke Unliked - CommunitySection", "unlike_joke");
                                    } else
                                        Toast.makeText(mContext, "Error Connecting to Internet.", Toast.LENGTH_SHORT).show();
                                }

                            }))
                    .endConfig()
                    .build();
        }
    }
    /**
     * Builds either the Go Back card, where givenJoke is unused and may be null, or a dismissible
     * saved-joke card. That card's tag is the joke text read by the dismiss callback in onCreate,
     * and its title is its 1-based position.
     */
    private Card getLikedJokeCard(String givenJoke, boolean isGoBack) {
        if (isGoBack) {
            CardProvider goBackCard = new Card.Builder(this).setTag("Go Back Card")
                    .withProvider(new CardProvider<>());
            goBackCard.setLayout(R.layout.see_new_jokes);
            goBackCard.setBackgroundResourceColor(R.color.primary);
            return goBackCard.endConfig().build();
        } else {
            return new Card.Builder(this)
                    .setDismissible()
                    .setTag(givenJoke)
                    .withProvider(new CardProvider<>())
                    .setLayout(R.layout.custom_basic_card_share_only)
                    .setDividerVisible(true)
                    .setTitle(Integer.toString(++likedJokeIndex))
                    .setTitleColor(Color.GRAY)
                    .setSubtitle(givenJoke)
                    .setSubtitleColor(Color.BLACK)
                    .addAction(R.id.left_text_button, new TextViewAction(this)
                            .setText("Share")
                            .setTextResourceColor(R.color.black)
                            .setListener(new OnActionClickListener() {
                                @Override
                                public void onActionClicked(View view, Card card) {
                                    // Uses the same permission-gated share flow as the community
                                    // joke cards.
                                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        jokeToShare = givenJoke;
                                        requestWritePermission();
                                    } else
                                        shareClickFxn(givenJoke);
                                }
                            }))

                    .endConfig()
                    .build();
        }
    }
    public void seeNewClick(View v) {

        // With a connection, the activity relaunches itself without extras, which opens the random
        // community feed rather than liked jokes; offline it returns to jokeActivity. Either way,
        // this instance finishes.
        if (fetchJokes.isNetworkAvailable()) {
            Intent intent = new Intent(this, CommmunitySection.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, jokeActivity.class);
            startActivity(intent);
            finish();
        }
    }
    private void submitClick(){
        sendAnalyticsHit("Action", "Submit Joke Click - CommunitySection", "submit_content");
        // The submit form is opened only when isNetworkAvailable reports a connection; otherwise a
        // dialog is shown whose single OK button just dismisses it.
        if (fetchJokes.isNetworkAvailable())
            fetchJokes.submitFormFxn(submitJokeInfo, this);
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Check Internet");
            builder.setMessage("Please ensure that you are connected to the the internet.");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }
    private void shareClickFxn(String givenJoke){

        sendAnalyticsHit("Action", "Community Joke Shared - CommunitySection", "share");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // ShareJokeUtils renders the joke into an image, and the returned Uri is sent as a PNG
        // stream through the system chooser rather than as plain text.
        Uri imageUri = ShareJokeUtils.generateCustomShareGraphicUri(getApplicationContext(), this, givenJoke);

        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/png");
        startActivity(Intent.createChooser(intent, "Share joke using..."));

    }
    /**
     * The answer arrives asynchronously in onRequestPermissionsResult under REQUEST_WRITE.
     */
    private void requestWritePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE) {
            // On a grant, the joke stored in jokeToShare by the Share listener is shared; a denial
            // only shows a toast. Other request codes are passed to the superclass.
            if (PermissionUtil.verifyPermissions(grantResults))
                shareClickFxn(jokeToShare);
            else {
                Toast.makeText(this, "Write permissions were not granted. Cannot screenshot.", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of Back, not an auto-repeat, is sent to onBackPressed.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            // Returning true consumes the key, so the default Back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // Both Back paths, the key handler above and the system callback, end here and go to
        // jokeActivity instead of the default behaviour.
        Log.d("CDA", "onBackPressed Called");
        sendAnalyticsHit("Action", "Physical Back - CommunitySection", "go_back");
        communityBackFxn();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Logs an APP_OPEN event on every resume, including the first one after onCreate.
        sendAnalyticsHit("View", "Resume - Community Section Screen", FirebaseAnalytics.Event.APP_OPEN);
    }
}
