package com.selridor.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import audiohosts.AudioHosts;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The shadows entry makes Robolectric use RecordingWebView for every WebView, which is why
 * Shadow.extract(web) can be cast to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, on both ends of the stand-in of the audio hosts
public class MainActivityTest {
    /** Keeps every script that the app evaluates, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The app can evaluate scripts while the test thread reads this list, so every access
         * locks on the list itself.
         */
        final List<String> scripts = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            // Calling super keeps ShadowWebView's last script and callback, which
            // backStopsAndFinishesOnlyOnExit reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Reciter names serve both as the cache folder name and as the everyayah path segment.
     */
    static final String HUSARY = "Husary_128kbps", MUALLIM = "Husary_Muallim_128kbps";
    static final String CDN64 = "cdn.islamic.network/quran/audio/64/ar.husary/";
    static final String CDN128 = "cdn.islamic.network/quran/audio/128/ar.husary/";
    static final String EVERYAYAH = "everyayah.com/data/";
    /**
     * These are shared by all tests: the server starts once per class and its root is emptied
     * before each test.
     */
    static File root;
    static AudioHosts hosts;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;
    ShadowMediaPlayer player;

    @BeforeClass public static void startHosts() throws Exception {
        root = Files.createTempDirectory("hosts").toFile();
        hosts = AudioHosts.start(root);
    }

    @AfterClass public static void stopHosts() { hosts.stop(); }

    @Before public void start() throws Exception {
        // Removing the whole root, leftover pipes included, means every verse is a 404 until the
        // test serves it; write() recreates parent folders with mkdirs.
        new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
        // Every data source reports a 100 ms duration and no preparation delay, so each pass of a
        // loop ends after 100 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(100, 0));
        // This keeps the shadow of the latest player; it stays null when the app creates no
        // player, which stopDuringADownloadKeepsTheFileButDoesNotPlay checks.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // setup() takes the activity through create, start and resume, so the page and bridge
        // exist before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
        bridge = (MainActivity.Bridge) recorder().getJavascriptInterface("A");
    }

    /**
     * The WebView is taken as the first child of the content view.
     */
    static WebView webOf(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    RecordingWebView recorder() { return Shadow.extract(web); }

    /**
     * Fills size bytes with the fill value and returns them, so tests can compare what was served
     * with what was cached.
     */
    static byte[] write(File f, int size, int fill) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) fill);
        Files.write(f.toPath(), b);
        return b;
    }

    /** Serves bytes at host/path from the stand-in of the audio hosts. */
    static byte[] serve(String path, int size, int fill) throws Exception { return write(new File(root, path), size, fill); }

    /** A named pipe at host/path: the stand-in's answer waits until the test writes and closes it. */
    static File pipe(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
        return f;
    }

    /**
     * This mirrors the app's cache layout, filesDir/audio/reciter/file; an empty file name gives
     * the reciter's folder.
     */
    File cached(String reciter, String file) { return new File(activity.getFilesDir(), "audio/" + reciter + "/" + file); }

    /**
     * Cached files are zero-filled; only their size matters to the app's checks.
     */
    File cache(String reciter, String file, int size) throws Exception {
        write(cached(reciter, file), size, 0);
        return cached(reciter, file);
    }

    List<String> events() {
        // Copying under the lock keeps iteration clear of concurrent adds.
        synchronized (recorder().scripts) { return new ArrayList<>(recorder().scripts); }
    }

    /** The last event of this type that the page has been sent, or null. */
    String event(String type) {
        String last = null;
        // The closing quote in the match keeps "install" from matching "installDone" or
        // "installBusy".
        for (String s : events()) if (s.contains("{\"type\":\"" + type + "\"")) last = s;
        return last;
    }

    /** Runs the main looper until the page has been sent an event of this type. */
    String await(String type) throws Exception {
        // This polls at most 1000 times at 10 ms, about 10 seconds, and idles the main looper each
        // time so posted work and evaluations run.
        for (int i = 0; i < 1000 && event(type) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure the message lists every event sent, to show what arrived instead.
        assertNotNull(type + " in " + events(), event(type));
        return event(type);
    }

    /** Waits until verse 1:1 is cached and its download thread has ended, then runs the main looper. */
    void awaitDownloadOf11() throws Exception {
        // The verse counts as offline once its file is stored. The further 200 ms gives the
        // download thread time to end before the looper runs what it posted.
        for (int i = 0; i < 500 && !bridge.offline(HUSARY, 1, 1); i++) Thread.sleep(10);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean screenKeptOn() {
        // A playing verse sets FLAG_KEEP_SCREEN_ON on the window, and stopping or ending clears
        // it.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void startLoadsThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", recorder().getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getAllowFileAccess());
        // The colour is opaque, since the top byte is FF.
        assertEquals(0xFF0B0F14, recorder().getBackgroundColor());
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8");
        // The page must define window.APP, because the back handling tested below asks APP.back().
        assertTrue(page.contains("window.APP"));
    }

    /**
     * With loops 2 and a 100 ms duration, idling 150 ms passes one completion and sends loop i:1.
     * A further 150 ms, 300 ms in all, passes the second completion, which sends ended and clears
     * the keep-screen-on flag.
     */
    @Test public void playDownloadsThenLoopsAndEnds() throws Exception {
        byte[] audio = serve(CDN64 + "1.mp3", 3000, 1);
        bridge.play(HUSARY, 1, 1, 1, 2, 1.5f);
        assertTrue(await("downloading").contains("\"key\":\"1:1\""));
        assertTrue(await("playing").contains("\"loops\":2,\"speed\":1.5"));
        assertArrayEquals(audio, Files.readAllBytes(cached(HUSARY, "001001.mp3").toPath()));
        assertEquals(DataSource.toDataSource(cached(HUSARY, "001001.mp3").getAbsolutePath()), player.getDataSource());
        assertTrue(screenKeptOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(event("loop").contains("\"i\":1,\"loops\":2"));
        assertNull(event("ended"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotNull(event("ended"));
        assertFalse(screenKeptOn());
    }

    /**
     * A cached play sets the data source at once, with no await. An m4a plays when it is the only
     * file, an mp3 wins once both exist, and a 2000-byte file counts as absent, so 1:2 downloads.
     */
    @Test public void playTakesTheCacheFirstMp3BeforeM4a() throws Exception {
        cache(HUSARY, "001001.m4a", 3000);
        bridge.play(HUSARY, 1, 1, 1, 0, 1f);
        await("playing");
        assertEquals(DataSource.toDataSource(cached(HUSARY, "001001.m4a").getAbsolutePath()), player.getDataSource());
        cache(HUSARY, "001001.mp3", 3000);
        bridge.play(HUSARY, 1, 1, 1, 0, 1f);
        assertEquals(DataSource.toDataSource(cached(HUSARY, "001001.mp3").getAbsolutePath()), player.getDataSource());
        cache(HUSARY, "001002.mp3", 2000);
        bridge.play(HUSARY, 1, 2, 2, 0, 1f);
        assertNotNull(event("downloading"));
    }

    /**
     * For Husary, CDN64 wins for 1:1, everyayah fills 1:2, and only CDN128 holds 1:3. Each install
     * entry is surah:verse:number, and the number names the CDN file. For Muallim the everyayah
     * file is cached even though CDN64 serves 1.mp3, so the CDN is not used for that reciter.
     */
    @Test public void sourcesAreTriedInOrder() throws Exception {
        byte[] first = serve(CDN64 + "1.mp3", 3000, 1);
        serve(EVERYAYAH + HUSARY + "/001001.mp3", 3000, 2);
        byte[] second = serve(EVERYAYAH + HUSARY + "/001002.mp3", 3000, 2);
        serve(CDN128 + "2.mp3", 3000, 3);
        byte[] third = serve(CDN128 + "3.mp3", 3000, 3);
        byte[] noEdition = serve(EVERYAYAH + MUALLIM + "/001001.mp3", 3000, 4);
        bridge.install(HUSARY, "1:1:1;1:2:2;1:3:3");
        assertTrue(await("installDone").contains("\"fail\":0"));
        assertArrayEquals(first, Files.readAllBytes(cached(HUSARY, "001001.mp3").toPath()));
        assertArrayEquals(second, Files.readAllBytes(cached(HUSARY, "001002.mp3").toPath()));
        assertArrayEquals(third, Files.readAllBytes(cached(HUSARY, "001003.mp3").toPath()));
        bridge.play(MUALLIM, 1, 1, 1, 1, 1f);
        await("playing");
        assertArrayEquals(noEdition, Files.readAllBytes(cached(MUALLIM, "001001.mp3").toPath()));
    }

    @Test public void aMissingVerseSendsErrorAndCachesNothing() throws Exception {
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        assertTrue(await("error").contains("HTTP 404"));
        // list() returning an empty array shows the folder exists but holds no partial file.
        assertEquals(0, cached(HUSARY, "").list().length);
    }

    /**
     * A body needs more than 2000 bytes to be kept: 1500 and 2000 both fail, so fail is 2 and
     * nothing is stored.
     */
    @Test public void aBodyOfAtMost2000BytesIsNotCached() throws Exception {
        serve(CDN64 + "1.mp3", 1500, 1);
        serve(CDN64 + "2.mp3", 2000, 1);
        bridge.install(HUSARY, "1:1:1;1:2:2");
        assertTrue(await("installDone").contains("\"fail\":2"));
        assertEquals(0, cached(HUSARY, "").list().length);
        assertFalse(bridge.offline(HUSARY, 1, 2));
    }

    @Test public void anUnplayableCachedFileSendsErrorAndIsDeleted() throws Exception {
        File f = cache(HUSARY, "001001.mp3", 3000);
        // The exception makes the player's data-source step throw for that path, so playback never
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new java.io.IOException("bad"));
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        assertNotNull(await("error"));
        assertFalse(f.exists());
        assertNull(event("playing"));
    }

    @Test public void stopReleasesThePlayer() throws Exception {
        cache(HUSARY, "001001.mp3", 3000);
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        assertTrue(screenKeptOn());
        bridge.stop();
        // END is the shadow state after release().
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(screenKeptOn());
    }

    @Test public void stopDuringADownloadKeepsTheFileButDoesNotPlay() throws Exception {
        // The pipe holds the 1:1 download open while stop() runs; writing 3000 bytes and closing
        // then lets it finish.
        File answer = pipe(CDN64 + "1.mp3");
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        try (FileOutputStream out = new FileOutputStream(answer)) { // opens once the host reads it
            bridge.stop();
            out.write(new byte[3000]);
        }
        awaitDownloadOf11();
        assertTrue(bridge.offline(HUSARY, 1, 1));
        assertNull(event("playing"));
        // No player was ever created, so the completed download did not start playback.
        assertNull(player);
    }

    @Test public void aDownloadThatEndsAfterALaterPlayDoesNotPlay() throws Exception {
        // The cached 1:2 plays at once, and the 1:1 download landing afterwards must not replace
        // its data source.
        File answer = pipe(CDN64 + "1.mp3");
        File later = cache(HUSARY, "001002.mp3", 3000);
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        try (FileOutputStream out = new FileOutputStream(answer)) { // opens once the host reads it
            bridge.play(HUSARY, 1, 2, 2, 1, 1f);
            out.write(new byte[3000]);
        }
        awaitDownloadOf11();
        assertEquals(DataSource.toDataSource(later.getAbsolutePath()), player.getDataSource());
    }

    /**
     * 2001 bytes counts and exactly 2000 does not, for m4a as well as mp3, so Husary's count is 2.
     */
    @Test public void offlineAndCachedCountSeeOnlyFilesOver2000Bytes() throws Exception {
        cache(HUSARY, "001001.mp3", 3000);
        cache(HUSARY, "001002.m4a", 2001);
        cache(HUSARY, "001003.mp3", 2000);
        assertTrue(bridge.offline(HUSARY, 1, 1));
        assertTrue(bridge.offline(HUSARY, 1, 2));
        assertFalse(bridge.offline(HUSARY, 1, 3));
        assertEquals(2, bridge.cachedCount(HUSARY));
        assertEquals(0, bridge.cachedCount(MUALLIM));
    }

    @Test public void installReportsProgressAndSkipsMalformedEntries() throws Exception {
        for (int g = 1; g <= 6; g++) serve(CDN64 + g + ".mp3", 3000, g);
        // Valid entries: 1:1, 1:2, 1:3, 1:4, 1:6 and 1:7, which no source holds.
        bridge.install(HUSARY, "1:1:1;1:2:2;bad;1:3:3;1:4:4;1:5;1:x:5;1:6:6;1:7:7");
        assertTrue(await("installDone").contains("\"done\":6,\"total\":9,\"fail\":1"));
        assertTrue(event("install").contains("\"done\":5,\"total\":9,\"fail\":0"));
        assertEquals(5, bridge.cachedCount(HUSARY));
        // Clearing the recorded scripts makes event() see only the second run. That run counts the
        // already cached 1:1 as done and 1:7 as failed.
        synchronized (recorder().scripts) { recorder().scripts.clear(); }
        bridge.install(HUSARY, "1:1:1;1:7:7");
        await("installDone");
        assertTrue(event("install").contains("\"done\":2,\"total\":2,\"fail\":1"));
    }

    @Test public void installIsBusyWhileRunningAndStopsOnCancel() throws Exception {
        // The first install blocks on 1:1. Its second entry is never fetched after the cancel, so
        // the final report is done 1 of 2.
        File answer = pipe(CDN64 + "1.mp3");
        bridge.install(HUSARY, "1:1:1;1:2:2");
        try (FileOutputStream out = new FileOutputStream(answer)) { // opens once the host reads it
            bridge.install(HUSARY, "1:2:2");
            assertNotNull(await("installBusy"));
            bridge.cancelInstall();
            out.write(new byte[3000]);
        }
        assertTrue(await("installStopped").contains("\"done\":1,\"total\":2"));
        assertNull(event("installDone"));
        assertTrue(bridge.offline(HUSARY, 1, 1));
    }

    /**
     * Only the named reciter's folder is emptied; Muallim's file still counts.
     */
    @Test public void clearCacheDeletesTheReciterFiles() throws Exception {
        cache(HUSARY, "001001.mp3", 3000);
        cache(MUALLIM, "001001.mp3", 3000);
        bridge.clearCache(HUSARY);
        assertTrue(event("cacheCleared").contains("\"reciter\":\"" + HUSARY + "\""));
        assertEquals(0, cached(HUSARY, "").list().length);
        assertEquals(1, bridge.cachedCount(MUALLIM));
    }

    @Test public void stateOutlivesARestart() {
        bridge.saveState("{\"s\":2}");
        // The state must survive the activity's full teardown and be read by a new activity's
        // bridge.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge b = (MainActivity.Bridge) ((ShadowWebView) Shadow.extract(webOf(again))).getJavascriptInterface("A");
        assertEquals("{\"s\":2}", b.loadState());
    }

    @Test public void toastAndVersion() {
        bridge.toast("سلام");
        // The toast is posted to the main thread, so the looper has to run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("سلام", ShadowToast.getTextOfLatestToast());
        assertEquals("1.1", bridge.version());
    }

    @Test public void diagnosticProbesTheSameVerseOnEveryHost() throws Exception {
        // Both verses are served on CDN64 and everyayah but not CDN128, so the third probe line of
        // each verse reports 404. CDN64 names 78:21 by 5693.
        serve(CDN64 + "5693.mp3", 3000, 1);
        serve(EVERYAYAH + HUSARY + "/078021.mp3", 3000, 1);
        serve(CDN64 + "1.mp3", 3000, 1);
        serve(EVERYAYAH + HUSARY + "/001001.mp3", 3000, 1);
        bridge.test(HUSARY);
        String text = await("testResult");
        assertTrue(text, text.contains("\"text\":\"islamic.network 78:21 = شغال\\neveryayah.com 78:21 = شغال\\n"
                + "islamic.network 78:21 = خطأ 404\\nislamic.network 1:1 = شغال\\neveryayah.com 1:1 = شغال\\n"
                + "islamic.network 1:1 = خطأ 404\\n\""));
    }

    @Test public void backStopsAndFinishesOnlyOnExit() throws Exception {
        cache(HUSARY, "001001.mp3", 3000);
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        activity.onBackPressed();
        // Back asks the page first, and without window.APP the script yields 'exit'. The callback
        // gets JSON-quoted strings.
        assertEquals("window.APP?APP.back():'exit'", recorder().getLastEvaluatedJavascript());
        ValueCallback<String> answer = recorder().getLastEvaluatedJavascriptCallback();
        // An answer of "page" means the page handled back, so the activity stays open and playback
        // continues.
        answer.onReceiveValue("\"page\"");
        assertFalse(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        answer.onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test public void lifeCyclePassesToTheWebViewAndDestroyStopsThePlayer() throws Exception {
        cache(HUSARY, "001001.mp3", 3000);
        bridge.play(HUSARY, 1, 1, 1, 1, 1f);
        controller.pause();
        assertTrue(recorder().wasOnPauseCalled());
        controller.resume();
        assertTrue(recorder().wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(recorder().wasDestroyCalled());
        // Destroying removes the "A" interface and releases the player.
        assertNull(recorder().getJavascriptInterface("A"));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test public void aReciterOutsideTheAudioFolderIsRefused() {
        // A name with ".." would resolve outside audio/, as "../x" would to filesDir/x, which the
        // last line checks was not created.
        assertThrows(IllegalArgumentException.class, () -> bridge.clearCache("../x"));
        assertThrows(IllegalArgumentException.class, () -> bridge.cachedCount(".."));
        assertFalse(new File(activity.getFilesDir(), "x").exists());
    }
}
