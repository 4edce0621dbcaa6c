/*
 * The README's start command: Robolectric plays the Android host and starts MainActivity the way
 * a launcher would, then prints what the WebView was told to load and saves a picture of the
 * screen. portal.example is not served here, so the WebView loads nothing.
 */
package com.dratenex.pxn;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static String picture = "target/pxn-start.png";

    public static void main(String[] args) {
        if (args.length > 0) picture = args[0];
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) find(activity.getWindow().getDecorView(), v -> v instanceof WebView);
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + picture);
    }

    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
