// Stand-in for PictureSelector v2's LocalMedia.
package com.luck.picture.lib.entity;

import java.io.Serializable;

/**
 * Serializable in this stub; PictureSelector's own LocalMedia is Parcelable.
 */
public class LocalMedia implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String compressPath;
    private boolean compressed;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
