package com.torlatec.webrtcclient;

import android.app.Activity;

/** Base of the app's screens. */
public class CCIBaseActivity extends Activity {
}
