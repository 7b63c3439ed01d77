package com.dravotra.djtiktoketham.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app: launches each of the four player screens as the launcher does, runs the services
 * that it starts, prints the track titles that its grid shows and writes a screenshot of it to
 * target/. Left out of the plain test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AndroidHost host = new AndroidHost();
        for (Class<? extends Activity> screen : new Class[] {AudioPlayer.class, AudioplayerActivity.class,
                Audioplayer_1598373400_61138d75ee.class, Audioplayer_1598371963_68ec1cdb19.class}) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            host.runUntil(() -> grid.getChildCount() > 0);

            System.out.println(activity.getTitle() + ":");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
            View window = activity.getWindow().getDecorView();
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            String file = "target/" + screen.getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }
}
