/*
 * Holds one shared KSYTextureView in a lazily made instance. Creating a new view first releases
 * any earlier one, and releasing clears the field, so getTextureView returns null before creation
 * or after release.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;

import com.ksyun.media.player.KSYTextureView;

public class KSYPlayerHolder {

    private static KSYPlayerHolder instance;
    private KSYTextureView textureView;

    public static KSYPlayerHolder getInstance() {
        if (instance == null) {
            synchronized (KSYPlayerHolder.class) {
                if (instance == null) {
                    instance = new KSYPlayerHolder();
                }
            }
        }
        return instance;
    }

    public void createTextureView(Context context) {
        if (this.textureView != null) {
            this.textureView.release();
            this.textureView = null;
        }
        // The new view is bound to the given context, which lives as long as this holder keeps it.
        this.textureView = new KSYTextureView(context);
    }


    public KSYTextureView getTextureView() {
        return this.textureView;
    }

    public void releaseTextureView(){
        if (this.textureView != null){
            this.textureView.release();
        }
        this.textureView = null;
    }
}
