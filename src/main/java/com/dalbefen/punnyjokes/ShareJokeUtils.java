/*
 * Draws a joke as wrapped white text on the app's primary colour, saves it as a PNG in the cache
 * directory and returns a FileProvider Uri for that file.
 */
package com.dalbefen.punnyjokes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareJokeUtils {

    private static final int WIDTH = 1080;
    private static final int PADDING = 80;

    // The joke drawn in the app's colours as a PNG, with a content:// Uri that another app can read.
    public static Uri generateCustomShareGraphicUri(Context context, Activity activity, String jokeText) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        // Text wraps at 1080 − 2·80 = 920 px; the bitmap is the text height plus 160 px tall.
        StaticLayout layout = StaticLayout.Builder.obtain(jokeText, 0, jokeText.length(), paint, WIDTH - 2 * PADDING).build();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, layout.getHeight() + 2 * PADDING, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(activity.getResources().getColor(R.color.primary));
        canvas.translate(PADDING, PADDING);
        layout.draw(canvas);

        // A fixed name, so each call overwrites the previous image.
        File image = new File(context.getCacheDir(), "shared/joke.png");
        // Creates the shared folder the first time.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("ShareJokeUtils", "Could not write the share image", e);
        }
        // The authority must match the provider declared for this package; the Uri is returned
        // even when writing failed.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
    }
}
