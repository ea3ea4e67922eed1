// Stand-in for the host engine's module base class, built by the host with the page's web view.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The Activity the web view is in. */
    public Context context() {
        return webView.getContext();
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** Called by the host when the page closes. */
    protected void onClean() {
    }
}
