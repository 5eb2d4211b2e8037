package com.PeldeVel.ChickenCoup;

import static com.PeldeVel.ChickenCoup.Screen.idleUntil;
import static com.PeldeVel.ChickenCoup.Screen.press;
import static com.PeldeVel.ChickenCoup.Screen.texts;
import static com.PeldeVel.ChickenCoup.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.LibraryServer;

@RunWith(RobolectricTestRunner.class)
public class MobirooActivityTest {

    private static final String NO_CONNECTION = "Could not connect to remote location, please check your connection and try again later.";
    private static final String WRITE_ERROR = "Could not save required data to device.";
    private static final String PACKAGE = "com.PeldeVel.ChickenCoup";
    /** The store library stand-in, as the build packs it. */
    private static final Path LIBRARY = Paths.get("target/MobirooLibraries.jar");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LibraryServer server;

    /** Each launch begins as a new process, with no library loaded and no connection. */
    @Before
    public void newProcessWithNoConnection() throws Exception {
        // LIB_CLASS is static, so a library loaded in one test would still be there in the next;
        // setting it to null makes each launch download or load the file again.
        Field libClass = MobirooActivity.class.getDeclaredField("LIB_CLASS");
        libClass.setAccessible(true);
        libClass.set(null, null);
        // Tests start with no connection; serve replaces it with a running server.
        LibraryServer.useNoConnection();
    }

    @After
    public void stopServer() {
        // server is set only by tests that called serve.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(Path file) throws IOException {
        server = new LibraryServer(file);
        server.useAsProxy();
    }

    private static ActivityController<MobirooActivity> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen exists when it
        // returns.
        return Robolectric.buildActivity(MobirooActivity.class, intent).setup();
    }

    private static MobirooActivity launchFromLauncher() {
        // The launcher category decides whether Play starts the game or only returns a result.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static Path keptLibrary(Activity activity) {
        // The file is kept under an .apk name, though the server sends a jar.
        return activity.getFilesDir().toPath().resolve("MobirooLibraries.apk");
    }

    /** The library's calls that the library stand-in logged: MobirooOnOpen, MobirooOnClose. */
    private static List<String> libraryCalls() {
        return ShadowLog.getLogsForTag("Mobiroo").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** How often MobirooActivity logged msg. */
    private static long appLogged(String msg) {
        return ShadowLog.getLogsForTag("MobirooActivity").stream().filter(log -> log.msg.equals(msg)).count();
    }

    @Test
    public void firstLaunchWithNoConnectionShowsInitializationError() throws Exception {
        MobirooActivity activity = launchFromLauncher();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The loading dialog is up while the download runs.
        assertTrue(texts(loading.getWindow().getDecorView()).contains("Loading..."));

        assertEquals(List.of("Initialization Error", NO_CONNECTION, "Send Error Details", "Exit"),
                waitFor(activity, "Initialization Error"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void errorScreenMailsTheDetailsAndExits() throws Exception {
        MobirooActivity activity = launchFromLauncher();
        waitFor(activity, "Initialization Error");

        press(activity, "Send Error Details");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"apperror@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Initialization Error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the shown message, a newline, then the cause's own message.
        assertEquals(NO_CONNECTION + "\nConnection refused", mail.getStringExtra(Intent.EXTRA_TEXT));

        press(activity, "Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchDownloadsStoresAndLoadsTheLibrary() throws Exception {
        serve(LIBRARY);
        MobirooActivity activity = launchFromLauncher();

        assertEquals(List.of("Play"), waitFor(activity, "Play"));
        // With no kept library, the request sends md5=0.
        assertEquals(List.of("md5=0&p=" + PACKAGE), server.queries);
        byte[] kept = Files.readAllBytes(keptLibrary(activity));
        assertArrayEquals(Files.readAllBytes(LIBRARY), kept);
        // The stored hash is over the file with its first byte replaced by the download time
        SharedPreferences prefs = activity.getSharedPreferences("MobiLibHash", Activity.MODE_PRIVATE);
        long time = prefs.getLong("MobiLibHashTime", 0);
        // Only the low byte of the time goes in: 1000 ms gives 0xE8, a byte of -24.
        kept[0] = (byte) time;
        assertEquals(LibraryServer.md5(kept), prefs.getString("MobiLibHash", null));
        assertEquals(List.of("MobirooOnOpen " + PACKAGE), libraryCalls());
    }

    @Test
    public void splashButtonStartsTheGameOnlyFromTheLauncher() throws Exception {
        serve(LIBRARY);
        MobirooActivity launched = launchFromLauncher();
        waitFor(launched, "Play");
        press(launched, "Play");
        assertEquals(Activity.RESULT_OK, shadowOf(launched).getResultCode());
        // From the launcher, Play starts the game and leaves this activity open.
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(launched).getNextStartedActivity().getComponent().getClassName());
        assertFalse(launched.isFinishing());

        // A plain intent, as when another activity starts this one. LIB_CLASS is still loaded, so
        // the splash shows at once, and Play only returns RESULT_OK and finishes.
        MobirooActivity called = launch(new Intent()).get();
        press(called, "Play");
        assertEquals(Activity.RESULT_OK, shadowOf(called).getResultCode());
        assertNull(shadowOf(called).getNextStartedActivity());
        assertTrue(called.isFinishing());
    }

    @Test
    public void launchWithinTheWeekLoadsTheKeptLibraryWithNoDownload() throws Exception {
        serve(LIBRARY);
        waitFor(launchFromLauncher(), "Play");

        MobirooActivity again = launchFromLauncher();
        // Read at once, with no idling: a kept library within the week shows the splash as soon as
        // setup returns.
        assertEquals(List.of("Play"), texts(again));
        // Only the first launch's request reached the server.
        assertEquals(1, server.queries.size());
    }

    @Test
    public void launchAfterAWeekChecksTheKeptLibrary() throws Exception {
        serve(LIBRARY);
        MobirooActivity first = launchFromLauncher();
        waitFor(first, "Play");
        String md5 = LibraryServer.md5(Files.readAllBytes(keptLibrary(first)));
        // Eight days passes the week, so the next launch asks the server about the kept file.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));

        assertEquals(List.of("Play"), waitFor(launchFromLauncher(), "Play"));
        // This check sends the file's plain MD5, not the stored hash that mixes in the time.
        assertEquals("md5=" + md5 + "&p=" + PACKAGE, server.queries.get(1));

        // A status code other than the two keeps the library and loads it, as no connection does
        server.status = "0000";
        assertEquals(List.of("Play"), waitFor(launchFromLauncher(), "Play"));
        server.stop();
        LibraryServer.useNoConnection();
        assertEquals(List.of("Play"), waitFor(launchFromLauncher(), "Play"));
        // Two: once for the 0000 answer and once for the closed port.
        assertEquals(2, appLogged("Library Connection Error"));
    }

    @Test
    public void libraryChangedOnDiskIsDownloadedAgain() throws Exception {
        serve(LIBRARY);
        MobirooActivity first = launchFromLauncher();
        waitFor(first, "Play");
        byte[] changed = Files.readAllBytes(keptLibrary(first));
        // Flipping the low bit of the last byte breaks the stored hash. The next launch, still
        // within the week, asks again and receives the whole file.
        changed[changed.length - 1] ^= 1;
        Files.write(keptLibrary(first), changed);

        assertEquals(List.of("Play"), waitFor(launchFromLauncher(), "Play"));
        assertEquals("md5=" + LibraryServer.md5(changed) + "&p=" + PACKAGE, server.queries.get(1));
        assertArrayEquals(Files.readAllBytes(LIBRARY), Files.readAllBytes(keptLibrary(first)));

        // An empty file, as a full disk leaves it
        Files.write(keptLibrary(first), new byte[0]);
        assertEquals(List.of("Play"), waitFor(launchFromLauncher(), "Play"));
    }

    @Test
    public void downloadThatHoldsNoLibraryIsAnError() throws Exception {
        Path notALibrary = folder.newFile("plain.txt").toPath();
        Files.write(notALibrary, "no classes here".getBytes());
        serve(notALibrary);

        // A download with no library class ends in the write-error message, not the connection
        // one.
        assertEquals(List.of("Initialization Error", WRITE_ERROR, "Send Error Details", "Exit"),
                waitFor(launchFromLauncher(), "Initialization Error"));
    }

    @Test
    public void bannerWrapsTheAdViewOnceTheLibraryIsLoaded() throws Exception {
        MobirooActivity activity = launchFromLauncher();
        View ad = new View(activity);
        // Before any library is loaded, the ad view comes back as it is.
        assertSame(ad, MobirooActivity.getBanner(activity, ad));

        serve(LIBRARY);
        // This later launch loads LIB_CLASS, and the first activity sees it too because the field
        // is static.
        waitFor(launchFromLauncher(), "Play");
        View banner = MobirooActivity.getBanner(activity, ad);
        assertSame(banner, ad.getParent());
        assertEquals(List.of("Store"), texts(banner));
    }

    @Test
    public void libraryHearsOfOpenAndCloseUntilTheGameStarts() throws Exception {
        serve(LIBRARY);
        // This is ACTION_MAIN without the launcher category.
        ActivityController<MobirooActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        waitFor(controller.get(), "Play");
        ShadowLog.clear();
        // Leaving gives Close, coming back gives Open and the second pause another Close; destroy
        // adds nothing.
        controller.userLeaving().pause().stop().restart().start().resume().pause().stop().destroy();
        assertEquals(List.of("MobirooOnClose " + PACKAGE, "MobirooOnOpen " + PACKAGE, "MobirooOnClose " + PACKAGE),
                libraryCalls());

        // The library is already loaded, so Play shows without waiting.
        ActivityController<MobirooActivity> game = launch(new Intent(Intent.ACTION_MAIN));
        ShadowLog.clear();
        press(game.get(), "Play");
        // Once Play is pressed, the library hears of no further open or close.
        game.userLeaving().pause().stop().restart();
        assertTrue(game.get().isFinishing());
        game.destroy();
        assertEquals(List.of(), libraryCalls());
    }

    @Test
    public void exitLeavesTheDownloadAndTheStartScreens() throws Exception {
        // A library whose splash can't be read: its class holds none of the methods
        ClassWriter mobiroo = new ClassWriter(0);
        // ClassWriter(0) and no visitMethod: the class loads, but it has none of the four methods
        // and not even a constructor.
        mobiroo.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/mobiroo/Mobiroo", null, "java/lang/Object", null);
        Path noSplash = folder.newFile("NoSplash.jar").toPath();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(noSplash.toFile()))) {
            jar.putNextEntry(new JarEntry("com/mobiroo/Mobiroo.class"));
            jar.write(mobiroo.toByteArray());
        }
        serve(noSplash);

        MobirooActivity downloading = launchFromLauncher();
        // The error is only logged; the download screen then shows just Exit.
        idleUntil(() -> appLogged("Error Reading MobirooLibraries") > 0);
        assertEquals(List.of("Exit"), texts(downloading));
        press(downloading, "Exit");
        assertTrue(downloading.isFinishing());

        // The same class is kept on disk and loaded again within the week, with no second request.
        MobirooActivity started = launchFromLauncher();
        assertEquals(List.of("Exit"), texts(started));
        press(started, "Exit");
        // Exit cancels the result, unlike Play.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(started).getResultCode());
        assertTrue(started.isFinishing());
        assertEquals(1, server.queries.size());
    }
}
