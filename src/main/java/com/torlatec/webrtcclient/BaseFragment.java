package com.torlatec.webrtcclient;

import android.support.v4.app.Fragment;

/**
 * The common base of the main screen's tab fragments. They use only the support Fragment through
 * it.
 */
public class BaseFragment extends Fragment {
}
