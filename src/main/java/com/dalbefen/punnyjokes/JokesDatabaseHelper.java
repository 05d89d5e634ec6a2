/*
 * Talks to the jokes server and keeps the user's saved jokes. Every server call (getJokes,
 * getAdFrequency, likeOrUnlikeJokeDB and the submit dialog) goes through request. request runs the
 * HTTP call on a new thread and hands the answer to a handler on the UI thread, so the public
 * lists and ad frequencies only change on the main thread. Nothing tells the caller when an answer
 * arrives; useDatabaseJokes turning true is the only sign that the joke lists are filled. The
 * saved jokes are read from TinyDB once, and the whole list is written back after each toggle.
 */
package com.dalbefen.punnyjokes;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

// The jokes server at R.string.jokes_server_url, off the main thread, and the saved (liked) jokes.
public class JokesDatabaseHelper {

    private static final String TAG = "JokesDatabaseHelper";
    private static final String SAVED_JOKES = "savedJokes";
    private static final String[] AUTHOR_NAMES = {"Sam", "Alex", "Riley", "Casey", "Morgan", "Jamie"};

    private final Activity activity;
    private final String serverUrl;
    private final TinyDB tinydb;
    /**
     * In-memory copy of the stored list; every toggle writes all of it back under SAVED_JOKES.
     */
    private final ArrayList<String> savedJokes;
    private final Random random = new Random();

    // True once the server's jokes are loaded. The three lists stay index-aligned.
    public boolean useDatabaseJokes = false;
    public ArrayList<String> jokesList = new ArrayList<>();
    public ArrayList<String> authorList = new ArrayList<>();
    public ArrayList<Integer> likesList = new ArrayList<>();
    // Both activities divide by these, so they keep nonzero defaults until the server answers.
    public int jokeActivityAdFrequency = 10;
    public int communityActivityAdFrequency = 5;

    /**
     * Handlers may throw JSONException so they can parse directly; request catches it and logs it,
     * and the handler's remaining steps are skipped.
     */
    private interface ResponseHandler {
        void onResponse(String response) throws JSONException;
    }

    // loadSavedJokes: the community section (true) reads the saved jokes; the joke screen (false)
    // never uses them.
    public JokesDatabaseHelper(Activity activity, boolean loadSavedJokes) {
        this.activity = activity;
        serverUrl = activity.getString(R.string.jokes_server_url);
        tinydb = new TinyDB(activity);
        // With false the stored list is never read, so a later addOrRemoveFromSavedJokes writes a
        // list holding only that one joke over it.
        savedJokes = loadSavedJokes ? tinydb.getListString(SAVED_JOKES) : new ArrayList<>();
    }

    /**
     * The answer must be a JSON array of objects with joke, author and likes. Entries are appended
     * without clearing, so a second call adds the batch again. A bad entry throws mid-loop:
     * earlier entries stay in the three lists and useDatabaseJokes stays false.
     */
    public void getJokes() {
        request("jokes", null, response -> {
            JSONArray jokes = new JSONArray(response);
            for (int i = 0; i < jokes.length(); i++) {
                JSONObject joke = jokes.getJSONObject(i);
                jokesList.add(joke.getString("joke"));
                authorList.add(joke.getString("author"));
                likesList.add(joke.getInt("likes"));
            }
            useDatabaseJokes = true;
        });
    }

    /**
     * Both values are taken as sent, zero included; if jokeActivity parses but communityActivity
     * is missing, only the first field changes.
     */
    public void getAdFrequency() {
        request("adfrequency", null, response -> {
            JSONObject frequency = new JSONObject(response);
            jokeActivityAdFrequency = frequency.getInt("jokeActivity");
            communityActivityAdFrequency = frequency.getInt("communityActivity");
        });
    }

    /**
     * Posts a form body such as joke=a%20b for the joke "a b"; the answer is ignored, and a
     * failure is only logged.
     */
    public void likeOrUnlikeJokeDB(String rawJoke, boolean like) {
        Uri.Builder form = new Uri.Builder().appendQueryParameter("joke", rawJoke);
        request(like ? "like" : "unlike", form.build().getEncodedQuery(), response -> { });
    }

    // A form for the joke and the author's name; an empty joke is not sent.
    public void submitFormFxn(String[] submitJokeInfo, Activity activity) {
        EditText jokeInput = new EditText(activity);
        jokeInput.setHint("Your joke");
        EditText nameInput = new EditText(activity);
        nameInput.setHint("Your name");
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(jokeInput);
        form.addView(nameInput);

        new AlertDialog.Builder(activity)
                .setTitle("Submit a Joke")
                .setView(form)
                .setPositiveButton("Submit", (dialog, which) -> {
                    // Both fields go into the caller's array, which needs at least two slots,
                    // before the empty check, so the caller sees them even when nothing is sent.
                    submitJokeInfo[0] = jokeInput.getText().toString().trim();
                    submitJokeInfo[1] = nameInput.getText().toString().trim();
                    if (submitJokeInfo[0].isEmpty()) {
                        Toast.makeText(activity, "The joke is empty, so it was not sent.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri.Builder joke = new Uri.Builder().appendQueryParameter("joke", submitJokeInfo[0]).appendQueryParameter("author", submitJokeInfo[1]);
                    // Same path as getJokes: the non-null body makes request send a POST instead
                    // of a GET. The toast waits for the server's answer.
                    request("jokes", joke.build().getEncodedQuery(),
                            response -> Toast.makeText(activity, "Joke submitted!", Toast.LENGTH_SHORT).show());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public boolean isNetworkAvailable() {
        // No active network gives null, which counts as offline.
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public String getRandName() {
        return AUTHOR_NAMES[random.nextInt(AUTHOR_NAMES.length)];
    }

    // The saved (liked) jokes, in the order saved.
    public ArrayList<String> getSavedJokes() {
        return savedJokes;
    }

    public boolean jokeInSavedJokes(String joke) {
        return savedJokes.contains(joke);
    }

    public void addOrRemoveFromSavedJokes(String joke) {
        // A toggle: remove deletes the first equal entry and reports whether it found one;
        // otherwise the joke goes to the end. Example: [A, B] with A gives [B], then C gives [B,
        // C].
        if (!savedJokes.remove(joke)) {
            savedJokes.add(joke);
        }
        tinydb.putListString(SAVED_JOKES, savedJokes);
    }

    // A GET, or a POST of the body; the answer goes to the handler on the main thread.
    private void request(String path, String body, ResponseHandler handler) {
        // Each call gets its own thread, so nothing orders two requests: a like and a quick unlike
        // may reach the server in either order.
        new Thread(() -> {
            try {
                // path is appended to serverUrl as is, so the URL resource must supply the
                // separator.
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                if (body != null) {
                    // setDoOutput(true) switches HttpURLConnection from GET to POST.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(body.getBytes("UTF-8"));
                }
                // The \A delimiter reads the whole body as one token. An error status makes
                // getInputStream throw IOException, so the handler is not called.
                String response = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                activity.runOnUiThread(() -> {
                    try {
                        handler.onResponse(response);
                    } catch (JSONException e) {
                        Log.w(TAG, "Unreadable answer from the jokes server: " + path, e);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "Jokes server not reached: " + path, e);
            }
        }).start();
    }
}
