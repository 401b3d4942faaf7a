// Stand-in for PictureSelector v2's constants (com.luck.picture.lib.config.PictureConfig).
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** selectionMode: several images may be ticked, up to maxSelectNum. */
    public static final int MULTIPLE = 2;

    /** Result Intent extra holding the picked images as an ArrayList of LocalMedia. */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    private PictureConfig() {
    }
}
