/*
 * Describes one multipart part by content type, form field name, file name and a source. The
 * source is either a bitmap, always sent under the field "file", or a file path with a
 * caller-given field name. getData builds the bytes on every call: it compresses the bitmap again
 * or rereads the file.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** One image part of a multipart upload, from a bitmap (an avatar, field "file") or a file. */
public class UploadImage {

    private String contentType;
    private String name;
    private String fileName;
    private Bitmap bitmap;
    private String path;

    /** Encoded as PNG for "image/png", WEBP for "image/webp", else JPEG. */
    public UploadImage(String contentType, String fileName, Bitmap bitmap) {
        this.contentType = contentType;
        this.name = "file";
        this.fileName = fileName;
        this.bitmap = bitmap;
    }

    public UploadImage(String contentType, String name, String fileName, String path) {
        this.contentType = contentType;
        this.name = name;
        this.fileName = fileName;
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    /** For a file, as much as could be read. */
    public byte[] getData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap != null) {
            // JPEG is the fallback for any other type, including a null contentType, since
            // equalsIgnoreCase returns false for null.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if ("image/png".equalsIgnoreCase(contentType)) {
                format = Bitmap.CompressFormat.PNG;
            } else if ("image/webp".equalsIgnoreCase(contentType)) {
                format = Bitmap.CompressFormat.WEBP;
            }
            // Quality 100; PNG is lossless and ignores the quality value.
            bitmap.compress(format, 100, out);
        } else {
            byte[] buffer = new byte[8192];
            try (FileInputStream in = new FileInputStream(new File(path))) {
                int count;
                // read returns -1 at end of stream, which ends the loop. An IOException, including
                // a missing file, leaves the bytes copied so far, or an empty array if the file
                // never opened.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out.toByteArray();
    }
}
