/*
 * Walks the app from its launcher activity through each activity it asks for next, building every
 * one to resumed. For each one not finishing, it prints the visible texts and draws its decor view
 * to a PNG. The loop ends when the app has queued no further activity.
 */
package com.ralvinia.smartcircle.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app in its host as the phone would: the Application from the manifest at API 22,
 * then the launcher activity, then every screen the app opens in turn. Each screen's texts are
 * printed and the screen is drawn to target/screens/NAME.png. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartExample {

    @Test
    public void start() throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        // The launcher intent from the manifest; if it is null the loop never runs.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            // The class is resolved from the intent's component, so an intent naming only an
            // action would fail here.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            // An activity that finished during setup is neither printed nor drawn, but what it
            // started is still followed.
            if (!screen.isFinishing()) {
                show(screen);
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("=== " + name);
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Sizes are raised to at least 1 because Bitmap.createBitmap refuses a zero width or
        // height, such as an unmeasured view reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to " + png);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
