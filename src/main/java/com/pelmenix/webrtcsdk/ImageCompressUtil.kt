/*
 * Grabs the current frame of a GLSurfaceView as a Bitmap and saves bitmaps to disk as JPEG.
 * captureView runs glReadPixels on the view's GL thread and blocks the caller on a latch until the
 * read is done. It then swaps the red and blue bytes and flips the rows, because GL rows start at
 * the bottom. saveBitmap replaces any existing file of the same name.
 */
package com.pelmenix.webrtcsdk

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import java.io.File
import java.io.FileOutputStream
import java.nio.IntBuffer
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

object ImageCompressUtil {
    private val TAG = "ImageCompressUtil"

    /**
     * 获取view的bitmap
     */
    @JvmStatic
    fun captureView(view: GLSurfaceView): Bitmap? {
        var bmp: Bitmap? = null
        // If the view is not attached to a window, null is returned.
        if (view.windowToken != null) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)

            //定义位图输出的大小
            val width = view.width
            val height = view.height
            val left = 0
            val top = 0
            val w = width
            val h = height
            val allpixels = IntArray(w * h)
            val submit = IntArray(w * h)

            val ib: IntBuffer = IntBuffer.wrap(allpixels)
            ib.position(0)
            //在OpenGL线程中执行
            val countDownLatch = CountDownLatch(1)
            // The read must run on the renderer thread, where the GL context is current. Calling
            // captureView from that thread would wait forever.
            view.queueEvent {
                val egl: EGL10 = EGLContext.getEGL() as EGL10
                egl.eglWaitGL()
                val gl: GL10 = egl.eglGetCurrentContext().gl as GL10
                gl.glFinish()
                gl.glReadPixels(left, top, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib)
                countDownLatch.countDown()
            }

            //等待GL线程渲染完毕
            try {
                countDownLatch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            //交换R、B通道并上下翻转
            for (i in 0 until h) {
                for (j in 0 until w) {
                    val pix = allpixels[i * w + j]
                    // Example: pix 0xFF0000FF gives pb 0x00, pr 0x00FF0000 and pa 0xFF000000, so
                    // opaque red 0xFFFF0000. Row i goes to row h-i-1, so with h=100 row 0 becomes
                    // row 99.
                    val pb = pix shr 16 and 0xff
                    val pr = pix shl 16 and 0x00ff0000
                    val pa = pix and 0xff00ff00.toInt()
                    submit[(h - i - 1) * w + j] = pr or pb or pa
                }
            }

            //创建bitmap对象。
            bmp = Bitmap.createBitmap(submit, w, h, Bitmap.Config.RGB_565)
        }
        return bmp
    }

    /**
     * 保存截屏图片
     */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, path: String, fileName: String) {
        val dir = File(path)
        dir.mkdirs()
        val file = File(dir, fileName)
        if (file.exists()) {
            file.delete()
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
        } catch (e: java.lang.Exception) {
            // Failures are only printed, and the caller is not told.
            e.printStackTrace()
        }
    }
}
