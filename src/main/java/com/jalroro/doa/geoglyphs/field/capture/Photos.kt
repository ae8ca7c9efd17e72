package com.jalroro.doa.geoglyphs.field.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

/** Photo files: a smaller JPEG for storage and upload, and small bitmaps for thumbnails. */
object Photos {
    /** Copies the picture at [uri] into [out] as a JPEG whose longer side is at most [maxSide] pixels. */
    fun shrink(ctx: Context, uri: Uri, out: File, maxSide: Int = 1600) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample(bounds.outWidth, bounds.outHeight, maxSide) }
        val bmp = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("Not a picture")
        // Sampling halves only while the longer side stays at or above maxSide; scale the rest of the way.
        val scale = maxSide.toFloat() / maxOf(bmp.width, bmp.height)
        val fit = if (scale < 1) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt(), true) else bmp
        out.outputStream().use { fit.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }

    /** A bitmap of the photo at [path] whose longer side is about [size] pixels; null when unreadable. */
    fun thumbnail(path: String, size: Int = 160): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample(bounds.outWidth, bounds.outHeight, size) })
    }

    /** The largest power of two that keeps the longer side at or above [max]. */
    private fun sample(w: Int, h: Int, max: Int): Int {
        var n = 1
        while (maxOf(w, h) / (n * 2) >= max) n *= 2
        return n
    }
}
