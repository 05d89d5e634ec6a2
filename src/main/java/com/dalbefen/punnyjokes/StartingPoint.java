/*
 * Launcher menu: one handler opens the joke screen, the other opens the community section with
 * viewLikedJokes set to true so it lists the saved jokes.
 */
package com.dalbefen.punnyjokes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class StartingPoint extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting_point);
    }

    public void jokesClick(View v) {
        startActivity(new Intent(StartingPoint.this, jokeActivity.class));
    }

    public void likedJokesClick(View v) {
        Intent likedIntent = new Intent(StartingPoint.this, CommmunitySection.class);
        likedIntent.putExtra("viewLikedJokes", true);
        startActivity(likedIntent);
    }
}
