/*
 * Robolectric tests drive MainActivity through create, pause, resume, focus and destroy, then read
 * back the WebView setup, the splash screen hold, the system bar flags and saved cookies. Each
 * test builds a fresh activity with setup() and inspects it through Robolectric shadows. Saved
 * state is read from the same private preferences files the activity writes, "webview_storage" and
 * "webview_cookies". The CookieManager singleton outlives every activity, so tests empty it with
 * removeAllCookies before checking that a restore put cookies back.
 */
package com.velderia.sanguomao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Assertions compare exact strings against this value, so the loaded URL and the cookie URL
     * must match it character for character.
     */
    private static final String URL = "http://203.0.113.10:66/";

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static SharedPreferences prefs(MainActivity activity, String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The app starts without an action bar and loads the game page. */
    @Test
    public void startLoadsGamePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.getActionBar());
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    /** The WebView is set up as the game page needs it. */
    @Test
    public void webViewSetUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        String path = activity.getDir("database", Context.MODE_PRIVATE).getPath();
        // The database directory must be both stored under "database_path" and passed to the
        // settings, and both must equal the path getDir returns.
        assertEquals(path, prefs(activity, "webview_storage").getString("database_path", null));
        assertEquals(path, settings.getDatabasePath());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertFalse(settings.supportZoom());
        assertEquals("utf-8", settings.getDefaultTextEncodingName());
        assertEquals(100, settings.getTextZoom());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(webView).getWebChromeClient());
    }

    /** Cookies saved when a page finishes come back, each of them, at the next start. */
    @Test
    public void cookiesKeptAcrossRuns() {
        CookieManager cookieManager = CookieManager.getInstance();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        SharedPreferences saved = prefs(activity, "webview_cookies");
        // With no cookies set, a finished page writes nothing, so the file stays empty before any
        // cookie exists.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertTrue(saved.getAll().isEmpty());

        cookieManager.setCookie(URL, "sid=abc123");
        cookieManager.setCookie(URL, "lvl=7");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        // CookieManager joins the cookies for one URL with "; " in the order they were set, and
        // the activity must store that joined string under "cookies" as it is.
        assertEquals("sid=abc123; lvl=7", saved.getString("cookies", null));
        // Only a positive value is checked, showing that a save stamped this key.
        assertTrue(saved.getLong("last_saved", 0) > 0);

        // Emptying the store and building a second activity shows that start restores the saved
        // string: both cookies must come back and join to "sid=abc123; lvl=7" again.
        cookieManager.removeAllCookies(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("sid=abc123; lvl=7", cookieManager.getCookie(URL));
    }

    /** A link the page follows is loaded in the same WebView. */
    @Test
    public void linksStayInApp() {
        WebView webView = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        String link = URL + "battle.html";
        // Calling the client directly stands for the page following a link; the link becoming the
        // last loaded URL shows that the client loads it in this same WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    /** The splash screen stays until the page starts loading, or 2 seconds have passed. */
    @Test
    public void splashScreenExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true while a listener cancels the draw, so the content is held
        // behind the splash screen.
        assertTrue(observer.dispatchOnPreDraw());
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        // After onPageStarted, the listener no longer cancels drawing.
        assertFalse(observer.dispatchOnPreDraw());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        assertTrue(observer.dispatchOnPreDraw());
        // This activity never sees a page start, so only advancing the main looper by two seconds
        // can release the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(observer.dispatchOnPreDraw());
    }

    /** Bars hidden at start, on resume and on focus; the screen kept on until pause. */
    @Test
    public void fullScreenAndScreenKeptOn() {
        // The masks below check only these three bits, so other visibility flags the activity sets
        // don't affect the result.
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertTrue(keepScreenOn(controller.get()));

        controller.pause();
        assertFalse(keepScreenOn(controller.get()));
        // The flags are cleared before resume, so the check after it proves that resume sets them
        // again rather than that they stayed set.
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertTrue(keepScreenOn(controller.get()));
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);

        decor.setSystemUiVisibility(0);
        // The flags are cleared again so that regaining window focus alone must restore them.
        controller.windowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    /**
     * Pause must clear FLAG_KEEP_SCREEN_ON, and resume must add it back.
     */
    private static boolean keepScreenOn(MainActivity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Pause, resume and destroy save and restore cookies and reach the WebView. */
    @Test
    public void pauseResumeDestroy() {
        CookieManager cookieManager = CookieManager.getInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf(webView(controller.get()));
        SharedPreferences saved = prefs(controller.get(), "webview_cookies");
        cookieManager.setCookie(URL, "sid=abc123");

        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        // Pause saves cookies without any page having finished.
        assertEquals("sid=abc123", saved.getString("cookies", null));

        cookieManager.removeAllCookies(null);
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());
        // Resume refills the emptied store from the saved string.
        assertEquals("sid=abc123", cookieManager.getCookie(URL));

        controller.pause();
        // This cookie is set after the last pause, so it can reach the saved string only if stop
        // or destroy saves again.
        cookieManager.setCookie(URL, "lvl=7");
        controller.stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        assertEquals("sid=abc123; lvl=7", saved.getString("cookies", null));
        // After the queue is drained, no task is scheduled, so destroy must leave no delayed
        // callback, such as the two-second splash timeout, on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
