// Stand-in for PictureSelector v2's PictureConfig.
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** selectionMode: up to maxSelectNum images. */
    public static final int MULTIPLE = 2;

    /** Result extra: an ArrayList of LocalMedia. */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    private PictureConfig() {
    }
}
