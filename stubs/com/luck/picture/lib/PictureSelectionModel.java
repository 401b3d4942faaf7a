// Stand-in for PictureSelector v2's PictureSelectionModel: the options the picker uses go as Intent extras.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

public class PictureSelectionModel {

    static final String MAX_SELECT_NUM = "maxSelectNum";
    static final String SELECTION_MODE = "selectionMode";
    static final String GIF = "isGif";
    static final String COMPRESS = "compress";
    static final String CROP_COMPRESS_QUALITY = "cropCompressQuality";
    static final String MINIMUM_COMPRESS_SIZE = "minimumCompressSize";

    private final Activity activity;
    private final Intent request;

    PictureSelectionModel(Activity activity) {
        this.activity = activity;
        this.request = new Intent(activity, PictureSelectorActivity.class);
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        request.putExtra(MAX_SELECT_NUM, maxSelectNum);
        return this;
    }

    /**
     * Options that put no extra (span count, preview, camera tile, format, zoom, size, camera
     * path, crop, eggs, sync) are ignored here, unlike PictureSelector, which applies them.
     */
    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        request.putExtra(SELECTION_MODE, selectionMode);
        return this;
    }

    public PictureSelectionModel previewImage(boolean previewImage) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean isCamera) {
        return this;
    }

    public PictureSelectionModel imageFormat(String imageFormat) {
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean isZoomAnim) {
        return this;
    }

    public PictureSelectionModel sizeMultiplier(float sizeMultiplier) {
        return this;
    }

    public PictureSelectionModel setOutputCameraPath(String outputCameraPath) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        request.putExtra(COMPRESS, compress);
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        request.putExtra(GIF, isGif);
        return this;
    }

    public PictureSelectionModel previewEggs(boolean previewEggs) {
        return this;
    }

    public PictureSelectionModel cropCompressQuality(int cropCompressQuality) {
        request.putExtra(CROP_COMPRESS_QUALITY, cropCompressQuality);
        return this;
    }

    /** In KB. */
    public PictureSelectionModel minimumCompressSize(int minimumCompressSize) {
        request.putExtra(MINIMUM_COMPRESS_SIZE, minimumCompressSize);
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean synOrAsy) {
        return this;
    }

    public void forResult(int requestCode) {
        activity.startActivityForResult(request, requestCode);
    }
}
