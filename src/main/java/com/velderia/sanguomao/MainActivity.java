/*
 * Hosts one full-screen WebView that loads a fixed remote page and keeps its cookies across
 * launches. onCreate runs its steps in a set order: the storage path is saved to preferences and
 * then read back by setupWebView, the client that ends the splash screen is installed, and cookies
 * are restored before the first load. Cookies for the base URL are kept as one semicolon-joined
 * string. That string is saved when a page finishes, on pause and on destroy, and it is split back
 * into separate setCookie calls on create and on resume. The splash screen stays until the first
 * page starts or two seconds pass, whichever comes first.
 */
package com.velderia.sanguomao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.splashscreen.SplashScreen;

/**
 * 主Activity - 全屏WebView容器
 * 功能包括：
 * - 全屏WebView
 * - Cookie持久化和恢复
 * - WebView数据库路径管理
 * - 启动页面控制
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Preferences file that holds the joined cookie string under "cookies" and its save time in
     * milliseconds under "last_saved".
     */
    private static final String COOKIE_PREFS = "webview_cookies";
    /**
     * The same URL is used for the first load and for every cookie read and write, so only cookies
     * visible to this URL are saved and restored.
     */
    private static final String REMOTE_BASE_URL = "http://203.0.113.10:66/";
    
    private WebView webView;
    private Handler mainHandler = new Handler();
    /**
     * Polled by the splash screen's keep-on-screen condition; once set to true it is never
     * cleared.
     */
    private boolean splashScreenDismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化启动页面（使用SplashScreen API）
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        
        // 设置应用主题
        setTheme(R.style.AppTheme_NoActionBar);
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 隐藏屏幕底部导航栏
        hideNavigationBar();

        // 初始化WebView
        webView = findViewById(R.id.webview);

        // 确保WebView数据库路径正确设置
        initWebViewStorage();

        // 配置WebView设置
        setupWebView();

        // 设置启动页面退出（页面开始加载时或超时后）
        setupSplashScreenExit(splashScreen);

        // 恢复Cookie（如果有）
        restoreCookies();

        // 加载远程页面
        webView.loadUrl(REMOTE_BASE_URL);
        
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 初始化WebView存储设置
     */
    private void initWebViewStorage() {
        // 获取WebView数据库路径
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        // 保存到SharedPreferences以便在setupWebView中使用
        SharedPreferences prefs = getSharedPreferences("webview_storage", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value is visible at once, so
        // setupWebView reads this path right after in onCreate.
        prefs.edit()
                .putString("database_path", databasePath)
                .apply();
    }

    /**
     * 设置启动页面退出
     */
    private void setupSplashScreenExit(SplashScreen splashScreen) {
        // 标记退出前保持启动页面
        splashScreen.setKeepOnScreenCondition(() -> !splashScreenDismissed);

        // 设置WebViewClient来监听页面加载状态
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page start, redirects included, releases the splash screen; later starts
                // find the flag already set and change nothing.
                super.onPageStarted(view, url, favicon);
                // 页面开始加载时标记启动页面已退出
                dismissSplashScreen(splashScreen);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Saving after every finished page keeps a fresh login on record even if the
                // process dies before onPause.
                super.onPageFinished(view, url);
                // 页面加载完成后保存Cookie
                saveCookies();
            }
        });

        // 设置最大延迟时间
        mainHandler.postDelayed(() -> {
            // Fallback so that a slow or failing load still releases the splash after 2000 ms;
            // onDestroy removes this callback if the activity ends first.
            dismissSplashScreen(splashScreen);
        }, 2000); // 2秒后无论如何都标记启动页面已退出
    }

    /**
     * 标记启动页面已退出
     */
    private void dismissSplashScreen(SplashScreen splashScreen) {
        // Both the page-start callback and the timeout call this, and only the first call changes
        // the flag.
        if (!splashScreenDismissed) {
            splashScreenDismissed = true;
        }
    }

    /**
     * 配置WebView设置
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // 启用JavaScript
        settings.setJavaScriptEnabled(true);

        // 启用DOM存储
        settings.setDomStorageEnabled(true);

        // 启用数据库存储
        settings.setDatabaseEnabled(true);

        // 设置WebView数据库路径
        SharedPreferences prefs = getSharedPreferences("webview_storage", Context.MODE_PRIVATE);
        // An empty string means no path was stored, so setDatabasePath is skipped and WebView
        // keeps its default location.
        String databasePath = prefs.getString("database_path", "");
        if (!databasePath.isEmpty()) {
            settings.setDatabasePath(databasePath);
        }

        // 启用缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 启用密码保存
        settings.setSavePassword(true);

        // 启用表单数据保存
        settings.setSaveFormData(true);

        // 全屏设置
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 禁用缩放
        settings.setSupportZoom(false);

        // 设置文本编码
        settings.setDefaultTextEncodingName("utf-8");

        // 固定文本缩放比例
        settings.setTextZoom(100);

        // 允许文件访问
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // WebView背景
        webView.setBackgroundColor(Color.WHITE);

        // 设置Cookie管理器允许接受Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // 确保Cookie保存到磁盘
        cookieManager.flush();

        webView.setWebChromeClient(new WebChromeClient());

        // 启用硬件加速
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * 保存Cookie到SharedPreferences
     */
    private void saveCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // getCookie returns only name=value pairs joined by "; ", with no expiry, path or
            // domain attributes, so cookies restored from this string carry none of those
            // attributes.
            String cookies = cookieManager.getCookie(REMOTE_BASE_URL);

            // A null or empty result leaves the earlier saved string in place, so a page without
            // cookies does not erase a stored session.
            if (cookies != null && !cookies.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
                prefs.edit()
                        .putString("cookies", cookies)
                        .putLong("last_saved", System.currentTimeMillis())
                        .apply();

                // 调试日志
                Log.d(TAG, "Cookie已保存: " + cookies.length() + " 字符");
            }

            // 强制同步Cookie到磁盘
            cookieManager.flush();

        } catch (Exception e) {
            // 记录错误但不崩溃
            Log.e(TAG, "保存Cookie失败: " + e.getMessage());
        }
    }

    /**
     * 从SharedPreferences恢复Cookie
     */
    private void restoreCookies() {
        // Runs on both create and resume, so it may set cookies the WebView already holds; setting
        // the same name again replaces the earlier value.
        try {
            SharedPreferences prefs = getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
            String cookies = prefs.getString("cookies", "");

            if (!cookies.isEmpty()) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Example: a saved "a=1; b=2" splits into "a=1" and " b=2"; trimming makes the
                // second one "b=2", and each is set on its own for the base URL.
                for (String cookie : cookies.split(";")) {
                    cookieManager.setCookie(REMOTE_BASE_URL, cookie.trim());
                }

                // 调试日志
                Log.d(TAG, "Cookie已恢复: " + cookies.length() + " 字符");
                // Integer division drops the remainder, so a save made 90500 ms ago is logged as
                // 90 seconds.
                Log.d(TAG, "上次保存时间: " + (System.currentTimeMillis() - prefs.getLong("last_saved", 0)) / 1000 + " 秒前");
            }
        } catch (Exception e) {
            Log.e(TAG, "恢复Cookie失败: " + e.getMessage());
        }
    }

    /**
     * 隐藏屏幕底部导航栏
     */
    private void hideNavigationBar() {
        // 隐藏系统UI（沉浸式粘性模式）
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN      // 全屏状态下隐藏状态栏
        );
    }

    /**
     * 当窗口获得焦点时，重新隐藏系统UI
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a gain of focus re-applies the flags, because the system can clear them while the
        // window is unfocused.
        if (hasFocus) {
            hideNavigationBar();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // 重新隐藏屏幕底部导航栏
        hideNavigationBar();

        // 重新应用屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (webView != null) {
            webView.onResume();
            // resumeTimers undoes pauseTimers from onPause; both act on every WebView in the
            // process, not just this one.
            webView.resumeTimers();
            
            // 恢复Cookie
            restoreCookies();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // 清除屏幕常亮标志
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Cookies are saved before the WebView pauses, so the latest session is on disk even if
        // the process is killed in the background.
        if (webView != null) {
            // 保存Cookie
            saveCookies();
            
            webView.onPause();
            webView.pauseTimers();
        }
    }
    
    /**
     * The order matters here: cookies are saved first, then the pending two-second splash callback
     * is dropped, and the WebView is destroyed before the superclass call.
     */
    @Override
    protected void onDestroy() {
        // 保存Cookie
        saveCookies();

        // 清理消息队列
        mainHandler.removeCallbacksAndMessages(null);
        
        // 清理WebView
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
