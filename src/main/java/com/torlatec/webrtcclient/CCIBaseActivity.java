package com.torlatec.webrtcclient;

import android.app.Activity;

/**
 * The common base of the app's screens. The screens use only the platform Activity through it.
 */
public class CCIBaseActivity extends Activity {
}
