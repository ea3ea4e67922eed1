// Stand-in for the host engine's entrance activity: the page's window, which holds the web view.
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
