/*
 * Hosts a page loaded from the bundled assets in a WebView and exposes a JavaScript bridge named
 * A, through which the page plays, caches and manages verse audio. A play request first looks for
 * a cached file in the app's private audio folder, then for a bundled asset, and otherwise
 * downloads the file on a background thread before playing it. Each outcome is reported to the
 * page as an event passed to window.APP.onAudio. The MediaPlayer is created, replaced and released
 * only inside runOnUiThread blocks. The shared cancelled flag and the plays counter stop a
 * finished download from starting once stop or a newer play has come. A separate worker thread
 * fills the cache from a list of verses, and the page's state is kept in shared preferences.
 */
package com.selridor.quran;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {

    private WebView web;
    private MediaPlayer mp;
    /**
     * loopsTotal is how many times the current verse plays back to back, and play sets it to at
     * least 1; loopsDone counts finished passes and is zeroed by reset().
     */
    private int loopsTotal = 1, loopsDone = 0;
    /**
     * Set by stop and cancelInstall and cleared by play and install; download loops read it
     * between URLs and between verses, and volatile makes a change visible across those threads.
     */
    private volatile boolean cancelled = false;
    // Counts plays and stops, so a download starts its verse only while no later one has come.
    private volatile int plays = 0;
    private final Object lock = new Object();

    // ===== خريطة المُقرئين: مُعرّف داخلي → مُعرّف في everyayah.com / cdn.islamic.network =====
    private static final Map<String, String> EDITION = new HashMap<>();
    static {
        EDITION.put("Husary_128kbps", "ar.husary");
        EDITION.put("Husary_Muallim_128kbps", "");            // مفيش نسخة جاهزة → everyayah هو الأساس
        EDITION.put("Minshawy_Murattal_128kbps", "ar.minshawi");
        EDITION.put("Minshawy_Mujawwad_192kbps", "ar.minshawimujawwad");
        EDITION.put("Minshawy_Teacher_128kbps", "");
        EDITION.put("Abdul_Basit_Murattal_192kbps", "ar.abdulbasitmurattal");
        EDITION.put("Abdurrahmaan_As-Sudais_192kbps", "ar.abdurrahmaansudais");
        EDITION.put("Abu_Bakr_Ash-Shaatree_128kbps", "ar.shaatree");
    }

    /**
     * Zero-pads both numbers to three digits, so name(2, 255) gives "002255"; a value of 1000 or
     * more makes its part wider.
     */
    private static String name(int s, int a) { return String.format(Locale.ROOT, "%03d%03d", s, a); }

    /**
     * Rejects any reciter whose canonical path does not lie strictly inside the audio folder, for
     * example "../x", and creates the folder if it is missing.
     */
    private File cacheDirFor(String reciter) {
        File base = new File(getFilesDir(), "audio");
        File d = new File(getFilesDir(), "audio/" + reciter);
        try {
            // The trailing separator matters: without it, a sibling folder such as audio2 would
            // pass the prefix test.
            if (!d.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
                throw new IllegalArgumentException("reciter");
        } catch (IOException e) {
            throw new IllegalArgumentException("reciter");
        }
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Prefers .mp3 over .m4a, and treats a file of 2000 bytes or less as absent, the same
     * threshold fetchTo uses to reject a download.
     */
    private File cachedFile(String reciter, int s, int a) {
        String b = name(s, a);
        File f = new File(cacheDirFor(reciter), b + ".mp3");
        if (f.exists() && f.length() > 2000) return f;
        File g = new File(cacheDirFor(reciter), b + ".m4a");
        if (g.exists() && g.length() > 2000) return g;
        return null;
    }

    // لو مُدمج في الأصول
    private AssetFileDescriptor bundled(String reciter, int s, int a) {
        try {
            return getAssets().openFd("audio/" + reciter + "/" + name(s, a) + ".m4a");
        } catch (Exception e) { return null; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before the page loads, because the bridge's saveState and loadState
        // use it.
        prefs = getSharedPreferences("quran", MODE_PRIVATE);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setTextZoom(100);
        web.setBackgroundColor(0xFF0B0F14);
        web.setWebViewClient(new WebViewClient() {
            // Returning true blocks every navigation the page attempts, so the WebView stays on
            // the bundled page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return true; }
        });
        // Methods annotated with @JavascriptInterface run on a WebView background thread, which is
        // why player and window work is posted with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "A");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    // تنفيذ كود في الصفحة
    private void emit(final String js) {
        // evaluateJavascript must be called on the UI thread, so the script is posted there.
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.evaluateJavascript(js, null);
        }});
    }

    // إرسال حدث للصفحة: window.APP.onAudio({...})
    private void ev(String type, String extra) {
        // extra must already be JSON member text, and type is inserted unescaped. For example,
        // ev("loop", "\"i\":1,\"loops\":3") emits
        // window.APP&&window.APP.onAudio({"type":"loop","i":1,"loops":3}); the && guard skips the
        // call until the page defines window.APP.
        String js = "window.APP&&window.APP.onAudio({\"type\":\"" + type + "\"" +
                (extra == null ? "" : "," + extra) + "});";
        emit(js);
    }

    /**
     * Keeps the screen on while audio plays; it is cleared on end, error and stop.
     */
    private void keepAwake(final boolean on) {
        runOnUiThread(new Runnable() { public void run() {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
    }

    private void stopPlayer() {
        // Runs on the UI thread like playFile and playAsset, so releasing mp cannot interleave
        // with a new player being built.
        runOnUiThread(new Runnable() { public void run() {
            if (mp != null) {
                try { mp.stop(); } catch (Exception ignored) {}
                try { mp.release(); } catch (Exception ignored) {}
                mp = null;
            }
            keepAwake(false);
        }});
    }

    private void playFile(final File f, final float speed) {
        runOnUiThread(new Runnable() { public void run() {
            try {
                reset();
                mp.setDataSource(f.getAbsolutePath());
                finishPrepare(speed);
            } catch (Exception e) {
                ev("error", "\"msg\":\"" + esc("ملف الصوت تالف — هنزّله تاني") + "\"");
                try { f.delete(); } catch (Exception ignored) {}
            }
        }});
    }

    private void playAsset(final AssetFileDescriptor afd, final float speed) {
        runOnUiThread(new Runnable() { public void run() {
            try {
                reset();
                // A bundled asset sits inside the package, so the player reads it through the
                // descriptor with its offset and length; the descriptor is closed in finally
                // whether or not playback started.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                finishPrepare(speed);
            } catch (Exception e) {
                ev("error", "\"msg\":\"" + esc("مشكلة في تشغيل الصوت المضمّن") + "\"");
            } finally {
                try { afd.close(); } catch (Exception ignored) {}
            }
        }});
    }

    /**
     * Tears down any previous player and builds a new one with listeners; loopsDone is zeroed
     * here, while loopsTotal was already set by play.
     */
    private void reset() throws IOException {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        loopsDone = 0;
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer p) {
                loopsDone++;
                // With loopsTotal 3, the first completion makes loopsDone 1 and emits loop i=1,
                // then seeks to the start and plays again; the second emits i=2; the third reaches
                // 3, clears keep-awake and emits ended.
                if (loopsDone < loopsTotal) {
                    ev("loop", "\"i\":" + loopsDone + ",\"loops\":" + loopsTotal);
                    try { p.seekTo(0); p.start(); }
                    catch (Exception e) { ev("ended", null); }
                } else {
                    keepAwake(false);
                    ev("ended", null);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer p, int what, int extra) {
                ev("error", "\"msg\":\"" + esc("الصوت مش بيتشغّل") + "\"");
                keepAwake(false);
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            }
        });
    }

    private void finishPrepare(float speed) throws IOException {
        // prepare() blocks the UI thread until the data source is ready; the speed is applied
        // after it, and if that throws, playback still starts at the default speed.
        mp.prepare();
        try {
            PlaybackParams pp = new PlaybackParams();
            pp.setSpeed(speed);
            mp.setPlaybackParams(pp);
        } catch (Exception ignored) {}
        mp.start();
        keepAwake(true);
        ev("playing", "\"loops\":" + loopsTotal + ",\"speed\":" + speed);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Prepares text for a JSON string inside the emitted script: backslashes are doubled,
        // double quotes become single quotes, newlines are escaped and carriage returns are
        // dropped.
        return s.replace("\\", "\\\\").replace("\"", "'").replace("\n", "\\n").replace("\r", "");
    }

    // ========== تنزيل ذكي ==========
    private String lastError = "";

    /**
     * Returns true only if the whole body arrived, exceeded 2000 bytes and the rename to dest
     * succeeded; the thread id in the temporary name keeps concurrent threads fetching the same
     * verse from writing into one partial file.
     */
    private boolean fetchTo(String url, File dest) {
        // نزّل لملف مؤقت الأول ثم سمّيه — عشان ملف ناقص مايبقاش في الكاش
        File tmp = new File(dest.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(40000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            // A 206 partial response is also accepted; any other status records its code and gives
            // up on this URL.
            if (code != 200 && code != 206) { lastError = "HTTP " + code; return false; }
            in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16384];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
            out.close();
            in.close();
            if (total <= 2000) { lastError = "ملف فاضي"; tmp.delete(); return false; }
            return tmp.renameTo(dest);
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (tmp.exists()) tmp.delete();
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // يجرّب مصادر متعددة لنفس الآية — يرجع true لو الملف بقى جاهز في الكاش
    private boolean downloadVerse(String reciter, int s, int a, int gNum) {
        // The result is always stored as .mp3 whichever host served it, which is what cachedFile
        // and play's download branch look for.
        File dest = new File(cacheDirFor(reciter), name(s, a) + ".mp3");
        if (dest.exists() && dest.length() > 2000) return true;
        lastError = "";
        for (String url : urlsFor(reciter, s, a, gNum)) {
            if (url == null) continue;
            // Cancellation is checked only between URLs, so a transfer already under way runs to
            // completion.
            if (cancelled) return false;
            if (fetchTo(url, dest)) return true;
        }
        return false;
    }

    /**
     * Order is the edition host's 64 path by gNum, then the reciter-folder URL by name(s, a), then
     * the edition host's 128 path; gNum is used only by edition URLs. Without an edition this
     * returns the folder URL and a null, which callers skip.
     */
    private static String[] urlsFor(String reciter, int s, int a, int gNum) {
        String ed = EDITION.get(reciter);
        boolean hasEd = ed != null && ed.length() > 0;
        String b = name(s, a);
        String u1 = hasEd ? ("https://cdn.islamic.network/quran/audio/64/" + ed + "/" + gNum + ".mp3") : null;
        String u2 = "https://everyayah.com/data/" + reciter + "/" + b + ".mp3";
        String u3 = hasEd ? ("https://cdn.islamic.network/quran/audio/128/" + ed + "/" + gNum + ".mp3") : null;
        if (u1 == null) return new String[]{u2, u3};
        return new String[]{u1, u2, u3};
    }

    // زر الرجوع في الأندرويد — بنسأل الصفحة، ولو رجّعت exit نقفل
    @Override
    public void onBackPressed() {
        // The callback receives the JSON-encoded result, so contains("exit") matches the quoted
        // "exit" both when window.APP is undefined and when APP.back() returns it; any other value
        // keeps the activity open.
        web.evaluateJavascript("window.APP?APP.back():'exit'", new ValueCallback<String>() {
            public void onReceiveValue(String v) {
                if (v == null || !v.contains("exit")) return;
                stopPlayer();
                finish();
            }
        });
    }

    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    @Override protected void onDestroy() {
        stopPlayer();
        // The interface is removed before destroy; stopPlayer's release is posted to the UI thread
        // and runs after this method returns.
        if (web != null) { web.removeJavascriptInterface("A"); web.destroy(); }
        super.onDestroy();
    }

    // ========== الجسر بين الصفحة والأندرويد ==========
    public class Bridge {

        /**
         * cancelled is cleared and plays is bumped before anything else, so this request's token
         * mine identifies it. Cached and bundled files start at once, while a download is checked
         * against the token when it ends.
         */
        @JavascriptInterface
        public void play(final String reciter, final int s, final int a, final int gNum,
                         final int loops, final float speed) {
            cancelled = false;
            // For example, if this play gets mine 4 and a stop or another play raises plays to 5
            // during the download, the thread returns without playing.
            final int mine = ++plays;
            // A loops value of 0 or less becomes 1.
            loopsTotal = Math.max(1, loops);

            // أولوية: كاش كامل أول (mp3/m4a)
            File cf = cachedFile(reciter, s, a);
            if (cf != null) { playFile(cf, speed); return; }

            // لو مُدمج في الأصول
            AssetFileDescriptor af = bundled(reciter, s, a);
            if (af != null) { playAsset(af, speed); return; }

            // تنزيل من الإنترنت وتخزينه ثم التشغيل
            ev("downloading", "\"key\":\"" + s + ":" + a + "\"");
            // These download threads are not tracked, so several can run at once for successive
            // plays.
            new Thread(new Runnable() { public void run() {
                boolean ok = downloadVerse(reciter, s, a, gNum);
                // After stop or a later play, a finished download stays cached but does not start
                // playing.
                if (cancelled || mine != plays) return;
                if (ok) {
                    playFile(new File(cacheDirFor(reciter), name(s, a) + ".mp3"), speed);
                } else {
                    ev("error", "\"msg\":\"" + esc("مش قادر ينزّل الصوت ("+lastError+")") + "\"");
                }
            }}).start();
        }

        @JavascriptInterface
        public void stop() { cancelled = true; plays++; stopPlayer(); }

        @JavascriptInterface
        public boolean offline(String reciter, int s, int a) {
            if (cachedFile(reciter, s, a) != null) return true;
            AssetFileDescriptor af = bundled(reciter, s, a);
            if (af != null) { try { af.close(); } catch (Exception ignored) {} return true; }
            return false;
        }

        @JavascriptInterface
        public int cachedCount(String reciter) {
            File d = cacheDirFor(reciter);
            File[] fs = d.listFiles();
            if (fs == null) return 0;
            int c = 0;
            for (File f : fs) if (f.length() > 2000) c++;
            return c;
        }

        // تنزيل قائمة آيات لكاش المُقرئ
        @JavascriptInterface
        public void install(final String reciter, final String list) {
            // Only one worker runs at a time. List entries look like "1:1:1;1:2:2"; an entry with
            // fewer than three fields or a non-integer field is skipped and not counted in done,
            // though it is still in total, so "1:1:1;1:2:2;bad" ends with installDone reporting
            // done 2 of total 3.
            if (worker != null && worker.isAlive()) { ev("installBusy", null); return; }
            cacheDirFor(reciter);
            // Clearing the flag here also clears a stop the page issued earlier.
            cancelled = false;
            worker = new Thread(new Runnable() { public void run() {
                String[] parts = list.split(";");
                int total = parts.length, done = 0, fail = 0;
                for (String p : parts) {
                    // Checked before each entry, so the verse in progress finishes first.
                    if (cancelled) { ev("installStopped", "\"done\":"+done+",\"total\":"+total); return; }
                    String[] q = p.split(":");
                    if (q.length < 3) continue;
                    int s = 0, a = 0, gNum = 0;
                    try { s = Integer.parseInt(q[0].trim()); a = Integer.parseInt(q[1].trim()); gNum = Integer.parseInt(q[2].trim()); }
                    catch (Exception e) { continue; }
                    if (cachedFile(reciter, s, a) == null) {
                        AssetFileDescriptor af = bundled(reciter, s, a);
                        boolean inAssets = af != null;
                        if (inAssets) { try { af.close(); } catch (Exception ignored) {} }
                        // A verse already cached or bundled counts as done without a download;
                        // fail counts only failed downloads.
                        if (!inAssets && !downloadVerse(reciter, s, a, gNum)) fail++;
                    }
                    done++;
                    // Progress is reported on every fifth verse and on the last one, which limits
                    // script calls.
                    if (done % 5 == 0 || done == total)
                        ev("install", "\"done\":"+done+",\"total\":"+total+",\"fail\":"+fail);
                }
                ev("installDone", "\"done\":"+done+",\"total\":"+total+",\"fail\":"+fail);
            }});
            worker.start();
        }

        @JavascriptInterface
        public void cancelInstall() { cancelled = true; }

        @JavascriptInterface
        public void clearCache(String reciter) {
            // Deletes only the files in the cache folder, leaving the folder and the bundled
            // assets in place.
            File d = cacheDirFor(reciter);
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            ev("cacheCleared", "\"reciter\":\"" + esc(reciter) + "\"");
        }

        // حفظ/تحميل حالة الصفحة
        @JavascriptInterface
        public void saveState(String json) {
            // Stores the page's string unchanged under one key; apply() writes it in the
            // background, and loadState returns "" until something is saved.
            prefs.edit().putString("state", json).apply();
        }
        @JavascriptInterface
        public String loadState() {
            return prefs.getString("state", "");
        }
        @JavascriptInterface
        public void toast(final String msg) {
            // Posted to the UI thread because bridge calls arrive on a background thread.
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }});
        }
        @JavascriptInterface
        public String version() { return "1.1"; }

        // تشخيص: يجرّب يتصل بالسرفرات ويقول الحالة الحقيقية
        @JavascriptInterface
        public void test(final String reciter) {
            // Probes every URL that urlsFor gives for two fixed keys, asking only for the first
            // bytes through a Range header, so a 206 counts as working; nothing is saved.
            new Thread(new Runnable() { public void run() {
                StringBuilder sb = new StringBuilder();
                int[][] keys = {{78,21,5693},{1,1,1}};
                for (int i = 0; i < keys.length; i++) {
                    int s = keys[i][0], a = keys[i][1], g = keys[i][2];
                    for (String url : urlsFor(reciter, s, a, g)) {
                        if (url == null) continue;
                        // The host label is chosen by substring, so any URL without that text is
                        // labelled as the folder host.
                        String host = url.contains("islamic.network") ? "islamic.network" : "everyayah.com";
                        String status;
                        HttpURLConnection c = null;
                        try {
                            c = (HttpURLConnection) new URL(url).openConnection();
                            c.setConnectTimeout(12000); c.setReadTimeout(12000);
                            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
                            c.setRequestProperty("Range", "bytes=0-500");
                            int code = c.getResponseCode();
                            status = (code == 200 || code == 206) ? "شغال" : ("خطأ " + code);
                        } catch (Exception e) {
                            status = "فشل: " + e.getClass().getSimpleName();
                        } finally { if (c != null) c.disconnect(); }
                        sb.append(host).append(" ").append(s).append(":").append(a)
                          .append(" = ").append(status).append("\n");
                    }
                }
                // All result lines go out in one event, with their newlines escaped by esc.
                ev("testResult", "\"text\":\"" + esc(sb.toString()) + "\"");
            }}).start();
        }
    }

    // خيط التنزيل الجماعي
    private Thread worker;
    // مخزن حالة الصفحة
    private SharedPreferences prefs;
}
