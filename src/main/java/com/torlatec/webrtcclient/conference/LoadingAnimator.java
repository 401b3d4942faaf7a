/*
 * Shows and hides one loading view at a time through static state; bind must run first, because
 * show and hide use the bound view and its animation.
 */
package com.torlatec.webrtcclient.conference;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

public class LoadingAnimator  {
   private static View view;
   private static AnimationDrawable animation;

    public static void show() {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
        if (!animation.isRunning())
            animation.start();
    }

    public static void bind(View view) {
        LoadingAnimator.view = view;
        // The view's background must be an AnimationDrawable, or this cast throws.
        animation = (AnimationDrawable) LoadingAnimator.view.getBackground();
    }

    public static void hide() {
        if (animation.isRunning()) {
            animation.stop();
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }




}
