package com.PeldeVel.ChickenCoup;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and presses what a screen shows, as a user would. */
final class Screen {

    private Screen() {
    }

    /** The texts that the activity's content shows, in order, blanks left out. */
    static List<String> texts(Activity activity) {
        return texts(activity.findViewById(android.R.id.content));
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView textView : textViews(view)) {
            // Text is trimmed, and blank views are left out, so empty TextViews don't count.
            if (!text(textView).isEmpty()) {
                texts.add(text(textView));
            }
        }
        return texts;
    }

    static void press(Activity activity, String text) {
        for (TextView textView : textViews(activity.findViewById(android.R.id.content))) {
            // The first match in depth-first order is pressed; later views with the same text are
            // not.
            if (text(textView).equals(text)) {
                textView.performClick();
                return;
            }
        }
        // The failure lists what the screen does show.
        throw new AssertionError("No \"" + text + "\" on " + texts(activity));
    }

    private static String text(TextView textView) {
        return textView.getText().toString().trim();
    }

    /** The text views under view, buttons among them, in order. */
    private static List<TextView> textViews(View view) {
        List<TextView> textViews = new ArrayList<>();
        if (view instanceof TextView) {
            textViews.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews.addAll(textViews(group.getChildAt(i)));
            }
        }
        return textViews;
    }

    /** Runs the main looper, where the download thread posts, until done or ten seconds have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms sleep make about ten seconds. On timeout it returns quietly, and
        // the caller's assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the activity shows text, and returns what it shows. */
    static List<String> waitFor(Activity activity, String text) throws InterruptedException {
        // Returns the texts even if text never appeared, so the caller's assertEquals shows what
        // was there.
        idleUntil(() -> texts(activity).contains(text));
        return texts(activity);
    }
}
