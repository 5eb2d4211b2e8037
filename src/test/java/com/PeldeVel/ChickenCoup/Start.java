package com.PeldeVel.ChickenCoup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.LibraryServer;

/**
 * Starts the app in its host: Robolectric launches MobirooActivity as the launcher does (ACTION_MAIN),
 * against the library server stand-in serving target/MobirooLibraries.jar, or with no connection
 * (-Doffline=true). It prints each screen, then presses the buttons named in -Dpress, comma-separated.
 * Run by: mvn test -Dtest=Start [-Doffline=true] [-Dpress=Play]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        LibraryServer server = null;
        // True only when the property is "true", in any case.
        if (Boolean.getBoolean("offline")) {
            LibraryServer.useNoConnection();
        } else {
            server = new LibraryServer(Paths.get("target/MobirooLibraries.jar"));
            server.useAsProxy();
        }
        MobirooActivity app = Robolectric.buildActivity(MobirooActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Null when no dialog was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("[dialog] " + Screen.texts(dialog.getWindow().getDecorView()));
            // Waits up to ten seconds for the loading dialog to close.
            Screen.idleUntil(() -> !dialog.isShowing());
        }
        System.out.println("[screen] " + Screen.texts(app));
        // The empty default splits to one empty string, which is skipped; "Play,Exit" presses both
        // in order.
        for (String button : System.getProperty("press", "").split(",")) {
            if (!button.isEmpty()) {
                Screen.press(app, button);
                // getNextStartedActivity takes the intent off the queue, so each press reports
                // only what it started.
                Intent started = shadowOf(app).getNextStartedActivity();
                System.out.println("[pressed " + button + "] result code " + shadowOf(app).getResultCode()
                        + (started != null ? ", started " + started : "") + (app.isFinishing() ? ", finishing" : "")
                        + ", screen " + Screen.texts(app));
            }
        }
        // server is null when offline.
        if (server != null) {
            server.stop();
        }
    }
}
