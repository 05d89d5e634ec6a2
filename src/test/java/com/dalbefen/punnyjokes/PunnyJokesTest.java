/*
 * Robolectric tests that drive the app's screens end to end, starting a local jokes server on the
 * port of jokes_server_url when a test needs server data. Server answers arrive through the main
 * looper, so waitFor polls a condition while idling it. settle runs work posted up to a second
 * ahead after each click or open. findText finds views by the start of their text, and the click,
 * card and dialog checks build on it. Tests reach each activity's helper through its private field
 * fetchJokes, and goOffline removes the active network for the rest of a test.
 */
package com.dalbefen.punnyjokes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jokesserver.JokesServer;

// The app's jobs, with the jokes server from stubs/; a tall screen lays out every card of a batch.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PunnyJokesTest {

    /**
     * Card views: the title and joke text sit in the title and text1 views the card provider
     * fills; LIKES and SHARE are the card's two buttons.
     */
    static final int TITLE = android.R.id.title, JOKE = android.R.id.text1, LIKES = R.id.likeUnlikeBtn, SHARE = R.id.left_text_button;

    JokesServer server;

    // Joke i is "Setup i<br> Punchline i" by "Author i" with i % 20 likes.
    void startServer(int jokes, int jokeAdFrequency) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < jokes; i++) {
            // One tab-separated line per joke: likes, author, text; i = 23 gives 3, Author 23,
            // Setup 23<br> Punchline 23.
            lines.append(i % 20 + "\tAuthor " + i + "\tSetup " + i + "<br> Punchline " + i + "\n");
        }
        // The first argument is the joke-screen ad frequency that getAdFrequency reads back.
        server = new JokesServer(jokeAdFrequency, 5);
        server.load(Files.writeString(Files.createTempFile("jokes", ".txt"), lines));
        // Listens on the port of the app's own server URL, so the app's requests reach it.
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.jokes_server_url)).getPort());
    }

    @After
    public void stopServer() {
        // Tests that never call startServer leave it null.
        if (server != null) {
            server.stop();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; idling the main looper each round runs
        // the answers request posts with runOnUiThread. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void settle() {
        // Runs everything posted to the main looper within the next second, such as layout passes
        // and short delays.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static JokesDatabaseHelper jokes(Activity activity) {
        // Both activities must keep their helper in a field named fetchJokes.
        return ReflectionHelpers.getField(activity, "fetchJokes");
    }

    static void goOffline() {
        // A null active network makes isNetworkAvailable return false.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static TextView findText(View view, String prefix) {
        // Depth-first in child order: the first view whose text starts with prefix wins, and null
        // comes back when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        TextView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findText(((ViewGroup) view).getChildAt(i), prefix);
        }
        return found;
    }

    static void click(Activity activity, String text) {
        // Settling before lets pending layout finish, and settling after lets the click's effects
        // run; a missing text throws NullPointerException.
        settle();
        findText(activity.getWindow().getDecorView(), text).performClick();
        settle();
    }

    static void assertStarted(Class<?> screen, Activity activity) {
        // Consumes the next started intent, so successive calls check starts in the order they
        // happened.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static Bitmap sharedImage(Activity activity) throws Exception {
        // The started intent is a chooser wrapping the ACTION_SEND intent; its image is read back
        // through the content Uri.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(Intent.ACTION_SEND.equals(send.getAction()) && "image/png".equals(send.getType()));
        return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    // The README's start command: starts the app from the MAIN/LAUNCHER intent and saves its screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherScreenOpensTheJokeAndLikedJokesScreens() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Resolves the launcher activity from the manifest instead of naming it.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        settle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(activity, "Jokes");
        assertStarted(jokeActivity.class, activity);
        click(activity, "Liked Jokes");
        // peek leaves the intent in place for assertStarted, which consumes it.
        assertTrue(shadowOf(activity).peekNextStartedActivity().getBooleanExtra("viewLikedJokes", false));
        assertStarted(CommmunitySection.class, activity);
    }

    static jokeActivity openJokes() {
        return Robolectric.buildActivity(jokeActivity.class).setup().get();
    }

    static String shownJoke(jokeActivity activity) {
        return ((TextView) activity.findViewById(R.id.jokeTv)).getText().toString();
    }

    static boolean hintShown(jokeActivity activity) {
        return findText(activity.getWindow().getDecorView(), "Community Section!") != null;
    }

    static int shake(jokeActivity activity) {
        // The repeat count tells the long shake from the short one.
        return activity.findViewById(R.id.communityBtn).getAnimation().getRepeatCount();
    }

    @Test
    public void jokeScreenOpensWithThePromptInGenericaTheShakeAndTheHint() {
        // create only: the prompt is shown before any joke is chosen.
        jokeActivity activity = Robolectric.buildActivity(jokeActivity.class).create().get();
        assertEquals(activity.getString(R.string.joke_prompt), shownJoke(activity));
        ShadowLegacyTypeface font = Shadow.extract(((TextView) activity.findViewById(R.id.jokeTv)).getTypeface());
        assertEquals("fonts/Generica.otf", font.getFontDescription().getFamilyName());
        assertEquals(AnimationUtils.loadAnimation(activity, R.anim.milkshake).getRepeatCount(), shake(activity));
        assertTrue(hintShown(activity));

        // Once this flag is stored, a new joke screen uses the short shake and shows no hint.
        new TinyDB(activity).putBoolean("CommunitySectionLaunched", true);
        jokeActivity again = Robolectric.buildActivity(jokeActivity.class).create().get();
        assertEquals(AnimationUtils.loadAnimation(activity, R.anim.milkshake_short).getRepeatCount(), shake(again));
        assertFalse(hintShown(again));
    }

    @Test
    public void nextJokeIsAResourceJokeWhileTheServerHoldsAHundredAndHintsAfterTheSeventh() throws Exception {
        startServer(100, 10);
        jokeActivity activity = openJokes();
        // Waiting until the server list is loaded shows that resource jokes are chosen with 100
        // server jokes present, not because the list is still empty.
        waitFor(() -> jokes(activity).useDatabaseJokes);
        for (int viewed = 0; viewed <= 8; viewed++) {
            click(activity, "Next Joke");
            assertFalse(shownJoke(activity).startsWith("Setup"));
            // viewed == 7 is the eighth click: the hint shows only after it and is gone again
            // after the ninth.
            assertEquals(viewed == 7, hintShown(activity));
        }
    }

    @Test
    public void communityButtonOpensTheCommunitySectionOnlyOnlineAndBackTheStartingPoint() {
        jokeActivity online = openJokes();
        online.findViewById(R.id.communityBtn).performClick();
        // The button stores CommunitySectionLaunched, the flag that shortens the shake.
        assertTrue(new TinyDB(online).getBoolean("CommunitySectionLaunched"));
        assertStarted(CommmunitySection.class, online);

        // The back key on the joke screen starts the starting point.
        online.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertStarted(StartingPoint.class, online);

        goOffline();
        jokeActivity offline = openJokes();
        offline.findViewById(R.id.communityBtn).performClick();
        // Offline, a Check Internet dialog appears and nothing is started.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Check Internet"));
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    static CommmunitySection openCommunity(boolean likedJokes) {
        // setup runs create, start and resume, so the list gets laid out.
        return Robolectric.buildActivity(CommmunitySection.class, new Intent().putExtra("viewLikedJokes", likedJokes)).setup().get();
    }

    static RecyclerView cards(Activity activity) {
        settle();
        return activity.findViewById(R.id.material_listview);
    }

    static View card(Activity activity, int position) {
        // The h2000dp qualifier keeps every card of a batch laid out; otherwise this holder could
        // be null.
        return cards(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static void tap(View card, int id) {
        card.findViewById(id).performClick();
        settle();
    }

    @Test
    public void communityOpensWithWelcomeThreeJokesAndLoadMoreAndGoesBack() {
        CommmunitySection activity = openCommunity(false);
        // Welcome card, three jokes and the Load More card.
        assertEquals(5, cards(activity).getAdapter().getItemCount());
        assertEquals("User-Submitted Jokes!", text(card(activity, 0), TITLE));
        assertEquals("Submit Joke", text(card(activity, 0), R.id.submitJokeBtn));
        for (int position = 1; position <= 3; position++) {
            View joke = card(activity, position);
            // The likes button reads "N Likes"; with no server running, the shown counts lie from
            // 11 to 60.
            int likes = Integer.parseInt(text(joke, LIKES).replace(" Likes", ""));
            assertTrue(likes >= 11 && likes <= 60 && !text(joke, TITLE).isEmpty() && !text(joke, JOKE).isEmpty());
            assertEquals("Share", text(joke, SHARE));
        }
        assertNotNull(findText(card(activity, 4), "Load More"));

        // Both the Back card button and the back key lead to the joke screen.
        click(activity, "Back");
        assertStarted(jokeActivity.class, activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertStarted(jokeActivity.class, activity);
    }

    @Test
    public void loadMoreShowsTheReviewCardOnTheFourthClickUntilReviewed() {
        CommmunitySection activity = openCommunity(false);
        for (int clicks = 1; clicks <= 8; clicks++) {
            click(activity, "Load More");
            // Only the fourth click puts the review card at position 3; after it is tapped, clicks
            // 5 to 8 never bring it back.
            assertEquals(clicks == 4, findText(card(activity, 3), "Review") != null);
            if (clicks == 4) {
                tap(card(activity, 3), R.id.review_app_btn);
                // The tap opens the store page of this package and stores reviewedApp.
                Intent store = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=com.dalbefen.punnyjokes", store.getDataString());
                assertTrue(new TinyDB(activity).getBoolean("reviewedApp"));
            }
        }
    }

    @Test
    public void serverJokesAboveAHundredShowOnBothScreensWithTheAdTurnAndTakeALikeOnline() throws Exception {
        // 101 jokes and ad frequency 7; both fields are awaited because the two answers arrive
        // separately.
        startServer(101, 7);
        jokeActivity jokeScreen = openJokes();
        waitFor(() -> jokes(jokeScreen).useDatabaseJokes && jokes(jokeScreen).jokeActivityAdFrequency == 7);
        for (int viewed = 0; viewed <= 7; viewed++) {
            click(jokeScreen, "Next Joke");
            // Above a hundred the screen shows server jokes, with <br> turned into a blank line,
            // and no hint appears even on the eighth click.
            assertTrue(shownJoke(jokeScreen), shownJoke(jokeScreen).matches("Setup (\\d+)\n\nPunchline \\1"));
            assertFalse(hintShown(jokeScreen));
        }

        CommmunitySection activity = openCommunity(false);
        waitFor(() -> jokes(activity).useDatabaseJokes);
        click(activity, "Load More");
        View joke = card(activity, 1);
        // raw turns the shown text back into the server's form, which is the key likesOf looks up.
        String shown = text(joke, JOKE), raw = shown.replace("\n\n", "<br> ");
        assertTrue(shown, shown.matches("Setup (\\d+)\n\nPunchline \\1"));
        // substring(6) skips "Setup ". Shown likes are at least 10: number 23 has 3 server likes
        // and shows 10 Likes, while number 57 shows 17.
        int number = Integer.parseInt(shown.substring(6, shown.indexOf('\n'))), likes = Math.max(10, number % 20);
        assertEquals("Author " + number, text(joke, TITLE));
        assertEquals(likes + " Likes", text(joke, LIKES));

        // A like adds one to the shown count, saves the joke and adds one on the server; the
        // second tap removes it from the saved list and the server count drops back.
        tap(joke, LIKES);
        assertEquals(likes + 1 + " Likes", text(joke, LIKES));
        assertTrue(jokes(activity).jokeInSavedJokes(shown));
        waitFor(() -> server.likesOf(raw) == number % 20 + 1);
        tap(joke, LIKES);
        assertFalse(jokes(activity).jokeInSavedJokes(shown));
        waitFor(() -> server.likesOf(raw) == number % 20);

        // Offline, a tap shows the error toast, yet the joke still goes into the saved list.
        goOffline();
        tap(joke, LIKES);
        assertEquals("Error Connecting to Internet.", ShadowToast.getTextOfLatestToast());
        assertTrue(jokes(activity).jokeInSavedJokes(shown));
    }

    static void submit(Activity activity, String joke, String name) {
        click(activity, "Submit Joke");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds the form from submitFormFxn, with the joke field first
        // and the name second.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(joke);
        ((EditText) fields.getChildAt(1)).setText(name);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void submittedJokeReachesTheServerUnlessEmptyOrOffline() throws Exception {
        startServer(3, 10);
        CommmunitySection activity = openCommunity(false);
        // An empty joke stops with a toast before any request. A real submit's toast comes only
        // after the server answers, hence waitFor, and the new joke starts with 0 likes.
        submit(activity, "", "Nobody");
        assertEquals("The joke is empty, so it was not sent.", ShadowToast.getTextOfLatestToast());
        submit(activity, "A new pun", "Pat");
        waitFor(() -> "Joke submitted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, (int) server.likesOf("A new pun"));

        goOffline();
        // Offline, Submit Joke opens the Check Internet dialog instead of the form.
        click(activity, "Submit Joke");
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Check Internet"));
    }

    @Test
    public void likedJokesAreListedInOrderSwipedAwayAndLeftByTheGoBackCard() {
        // Stored before opening, since the helper reads the list in its constructor.
        new TinyDB(RuntimeEnvironment.getApplication()).putListString("savedJokes", Arrays.asList("First", "Second"));
        CommmunitySection liked = openCommunity(true);
        assertNotNull(findText(card(liked, 0), "See New Jokes"));
        // Liked cards are numbered from 1 in saved order.
        assertEquals(Arrays.asList("1", "First", "2", "Second"), Arrays.asList(text(card(liked, 1), TITLE), text(card(liked, 1), JOKE),
                text(card(liked, 2), TITLE), text(card(liked, 2), JOKE)));
        RecyclerView list = cards(liked);
        // A drag across the whole list width at card 1's height, in 20 px steps, then a lift: a
        // swipe that dismisses the First card.
        float y = card(liked, 1).getY() + 10;
        for (int x = 0; x <= list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, x, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Two items remain, and the reopened screen reads only Second from storage, so the swipe
        // also removed First from the saved list.
        assertEquals(2, cards(liked).getAdapter().getItemCount());
        assertEquals("Joke Removed", ShadowToast.getTextOfLatestToast());

        CommmunitySection again = openCommunity(true);
        assertEquals(Arrays.asList("Second"), jokes(again).getSavedJokes());
        click(again, "See New Jokes");
        // Online, See New Jokes opens the community section without viewLikedJokes; offline, it
        // opens the joke screen.
        assertFalse(shadowOf(again).peekNextStartedActivity().hasExtra("viewLikedJokes"));
        assertStarted(CommmunitySection.class, again);
        goOffline();
        CommmunitySection offline = openCommunity(true);
        click(offline, "See New Jokes");
        assertStarted(jokeActivity.class, offline);
    }

    // The one test that shares: FileProvider keeps the first cache directory that it saw.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsAPictureOfTheJokeOnceWritingIsGranted() throws Exception {
        jokeActivity jokeScreen = openJokes();
        click(jokeScreen, "Share");
        // Share first asks for WRITE_EXTERNAL_STORAGE, and the request itself is recorded as a
        // started activity.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(jokeScreen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(jokeScreen).getNextStartedActivity(); // the permission request
        // Request code 1. -1 is PERMISSION_DENIED, which gives a toast and no share; 0 is
        // PERMISSION_GRANTED, which starts the share.
        jokeScreen.onRequestPermissionsResult(1, new String[0], new int[] {-1});
        assertEquals("Write permissions were not granted. Cannot screenshot.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jokeScreen).getNextStartedActivity());
        jokeScreen.onRequestPermissionsResult(1, new String[0], new int[] {0});
        Bitmap picture = sharedImage(jokeScreen);
        // The middle row must hold more than one colour, which shows the text was drawn over the
        // background.
        int[] row = new int[picture.getWidth()];
        picture.getPixels(row, 0, row.length, 0, picture.getHeight() / 2, row.length, 1);
        assertTrue(Arrays.stream(row).anyMatch(pixel -> pixel != row[0]));
        // No results at all count as not granted.
        assertFalse(PermissionUtil.verifyPermissions(new int[0]));

        CommmunitySection community = openCommunity(false);
        View joke = card(community, 1);
        tap(joke, SHARE);
        shadowOf(community).getNextStartedActivity();
        // Tapping Share keeps the card's joke in jokeToShare until the permission result arrives.
        assertEquals(text(joke, JOKE), ReflectionHelpers.getField(community, "jokeToShare"));
        community.onRequestPermissionsResult(1, new String[0], new int[] {0});
        assertNotNull(sharedImage(community));

        new TinyDB(community).putListString("savedJokes", Arrays.asList("Liked"));
        // With the permission already granted, Share on a liked card sends the image without any
        // permission result call.
        shadowOf(community.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommmunitySection liked = openCommunity(true);
        tap(card(liked, 1), SHARE);
        assertNotNull(sharedImage(liked));
    }
}
