// Stand-in for the KSY player's KSYTextureView: renders nothing, only keeps the playback state.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class KSYTextureView extends TextureView implements IMediaPlayer {

    private static final String TAG = "KSYTextureView";
    /** onError "what" when the local file can't be read at prepare time. */
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Matrix transform = new Matrix();
    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            finishPrepare();
        }
    };
    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private String dataSource;
    private boolean autoPlay = true;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    /** Position in ms at startedAt (while playing) or now (while not). */
    private long position;
    private long startedAt;
    private long duration;
    private int videoWidth;
    private int videoHeight;
    private float videoScaleRatio = 1f;

    public KSYTextureView(Context context) {
        super(context);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** A URL, or a local path (plain or file://) that must name an existing file. */
    public void setDataSource(String path) throws IOException {
        if (released) {
            throw new IllegalStateException("player released");
        }
        File file = localFile(path);
        if (file != null && !file.isFile()) {
            throw new FileNotFoundException(path);
        }
        dataSource = path;
    }

    public void shouldAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void prepareAsync() {
        if (dataSource == null) {
            throw new IllegalStateException("no data source");
        }
        handler.removeCallbacks(prepareTask);
        handler.post(prepareTask);
    }

    private void finishPrepare() {
        File file = localFile(dataSource);
        if (file != null && !file.canRead()) {
            if (onErrorListener != null) {
                onErrorListener.onError(this, MEDIA_ERROR_IO, 0);
            }
            return;
        }
        // A URL is never opened in this stub, so its duration stays 0 and playback never
        // completes, unlike the KSY player, which reads the stream.
        if (file != null) {
            readMetadata(file);
        }
        prepared = true;
        if (duration > 0 && position > duration) {
            position = duration;
        }
        if (autoPlay) {
            start();
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    private void readMetadata(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            duration = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            Log.w(TAG, "no media metadata in " + file, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "retriever release failed", e);
            }
        }
    }

    private static long number(String value) {
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    /** After the end, from the start. Ignored until prepared. */
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (duration > 0 && position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completionTask);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Kept within the duration when that is known. */
    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** In ms; 0 when unknown. */
    public long getDuration() {
        return duration;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completionTask);
        if (duration > 0) {
            handler.postDelayed(completionTask, duration - position);
        }
    }

    private void complete() {
        position = duration;
        playing = false;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    /** Back to the state of a new player; listeners stay. */
    public void reset() {
        handler.removeCallbacks(prepareTask);
        handler.removeCallbacks(completionTask);
        dataSource = null;
        prepared = false;
        playing = false;
        position = 0;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
    }

    /** For good: no callbacks follow and setDataSource is refused. */
    public void release() {
        reset();
        released = true;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Does nothing in this stub, unlike the KSY player, which applies the scaling mode to the
     * video.
     */
    public void setVideoScalingMode(int mode) {
    }

    /**
     * Does nothing in this stub, unlike the KSY player, which sets the playback volume.
     */
    public void setVolume(float left, float right) {
    }

    public void moveVideo(float dx, float dy) {
        transform.postTranslate(dx, dy);
        setTransform(transform);
    }

    public float getVideoScaleRatio() {
        return videoScaleRatio;
    }

    /** ratio 1 = fitted size, around the view point (x, y). */
    public void setVideoScaleRatio(float ratio, float x, float y) {
        if (ratio <= 0) {
            return;
        }
        float step = ratio / videoScaleRatio;
        transform.postScale(step, step, x, y);
        videoScaleRatio = ratio;
        setTransform(transform);
    }

    private static File localFile(String path) {
        if (path.startsWith("file://")) {
            return new File(Uri.parse(path).getPath());
        }
        return path.startsWith("/") ? new File(path) : null;
    }
}
