// Stand-in for the host engine's web view: only the Context it is shown in.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
