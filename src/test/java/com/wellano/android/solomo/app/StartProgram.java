/*
 * Drives the app the way a device would: it starts the backend, opens the launcher activity, then
 * keeps launching whatever activity the app asked to start. It ends by rendering the screen it
 * stopped on to a PNG and printing the visible texts on it. The Host calls must run in order
 * (prepare, startBackend, then launches), because each launch reads the activity that the previous
 * one requested.
 */
package com.wellano.android.solomo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start runner (README's start command), not a test: starts the backend stand-in, then the app from its
 * launcher under Robolectric, launching each activity that the app starts in turn as a device would; saves a
 * PNG of the screen it ends on (target/screen.png) and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Host.prepare();
        Host.startBackend();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.app(), IntroActivity.class.getName());
        Activity screen = Host.launch(launcher);
        // At most ten follow-on launches are made; the loop ends early as soon as no started
        // activity is pending, so an endless chain of activities stops after ten.
        for (int round = 0; round < 10; round++) {
            // The condition is never met, so only the 300 limit ends this wait, which gives work
            // posted by the screen time to run.
            Host.await(() -> false, 300);
            Intent next = Host.nextActivity();
            if (next == null) {
                break;
            }
            // A null result means the started activity was not run here; screen keeps the last
            // activity that was run, and the PNG shows that one.
            Activity started = Host.launch(next);
            System.out.println("app started: " + next + (started == null ? " (the device's part: not run)" : ""));
            if (started != null) {
                screen = started;
            }
        }
        Host.await(() -> false, 500);
        View root = screen.getWindow().getDecorView();
        // The decor view needs a nonzero width and height, because Bitmap.createBitmap throws
        // IllegalArgumentException for a size of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screen.file system property overrides the output path; without it the path is
        // relative to the working directory.
        File png = new File(System.getProperty("screen.file", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getName() + " saved as " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, so children of a hidden or off-screen group are
        // never printed, even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
