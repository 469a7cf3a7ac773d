package ru.melredor.shadowlantern;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the app opened from the launcher on a 1280×720 TV, its screen printed as text
 * and drawn to target/home.png. Not a test (run it by name); -Dlantern.server=http://127.0.0.1:PORT
 * first stores the home server (LAN mode) at that address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w1280dp-h720dp-land-television-mdpi",
        shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.register();
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("lantern.server", "");
        if (!server.isEmpty())
            NetworkAccess.save(app, NetworkAccess.Profile.of(NetworkAccess.Mode.LAN, server, "", "", ""));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LanternActivity home = Robolectric.buildActivity(LanternActivity.class, launcher).setup().get();
        // The host lets the app's start requests (news, update check) end before it looks.
        Screens.waitFor(() -> !AppUpdates.get(app).busy() && !ProjectNews.get(app).busy());
        View window = home.getWindow().getDecorView();
        if (window.getWidth() == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1280, 720);
        }
        print(window);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
