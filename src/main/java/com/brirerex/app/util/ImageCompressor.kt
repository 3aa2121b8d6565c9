package com.brirerex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max

/**
 * 图片压缩（上限约 800KB）：
 *  1. 合规直发 —— 体积 ≤ 上限且不是 JPEG 时，复制为带原扩展名的缓存文件、保持原格式，
 *     不进入任何重编码环节。
 *  2. 强制转码 —— JPEG 或体积超限：解码 + 再编码为 JPEG，
 *     最长边按 [EDGE_STEPS] 分级降尺寸，直到压到上限内，并应用 EXIF 旋转。
 * 使用 inSampleSize 降采样解码，避免 OOM；失败返回 null。
 */
object ImageCompressor {

    const val MAX_BYTES = 800 * 1024   // 最终目标上限（字节）
    const val MAX_BYTES_LABEL = "800KB" // 用于提示文案

    private const val MAX_EDGE = 1600     // 首选最长边
    private const val QUALITY = 85        // 初始质量
    private const val MIN_QUALITY = 60    // 质量下限（不够再降尺寸，不无限降质量）

    /** 不能压缩到上限以内时按从高到低的档位降最长边 */
    private val EDGE_STEPS = intArrayOf(MAX_EDGE, 1200, 900, 700)

    /**
     * 压缩结果。
     *  - 直发（合规直发 / 无法解码但未超限）：file 为复制出的缓存文件、mime 即原 MIME、bytes = file.length()。
     *  - 强转 JPEG：file 为新建 jpg、mime = "image/jpeg"、bytes = 压缩后体积。
     */
    data class Prepared(val file: File, val mime: String, val bytes: Long)

    /**
     * 把用户选的图片 [uri] 处理好。失败返回 null。
     * @param prefix 缓存文件名前缀
     */
    fun prepare(ctx: Context, uri: Uri, prefix: String = "up"): Prepared? {
        // Named before the try, so the finally below removes it whichever way prepare ends.
        val raw = File(ctx.cacheDir, "raw_${prefix}_${System.currentTimeMillis()}_${(0..99999).random()}.tmp")
        return try {
            val cr = ctx.contentResolver
            // An unknown MIME counts as JPEG, so such files always go through decode and
            // re-encode.
            val mime = cr.getType(uri) ?: "image/jpeg"

            // 1) 落到缓存 raw（流式拷贝，不全量进内存）
            // If the resolver gives no stream, the lambda never runs, so no raw file is created
            // and there is nothing to delete.
            cr.openInputStream(uri)?.use { input -> raw.outputStream().use { input.copyTo(it) } } ?: return null
            val size = raw.length()
            // An empty source is rejected, and its temp file is removed first.
            if (size <= 0L) { raw.delete(); return null }

            // 2) 合规直发：体积 ≤ 上限 且 不是 JPEG → 复制为带原扩展名的文件，不进入任何重编码。
            if (size <= MAX_BYTES && mime != "image/jpeg") {
                // Non-JPEG files within MAX_BYTES (819200 bytes) are kept byte for byte under an
                // extension taken from the MIME.
                val kept = File(ctx.cacheDir, "${prefix}_keep_${System.currentTimeMillis()}_${(0..9999).random()}.${extOf(mime)}")
                raw.copyTo(kept, overwrite = true)
                raw.delete()
                return Prepared(kept, mime, kept.length())
            }

            // 3) 需要强转：解码把关 + 旋转朝向 + 分级降最长边，压到上限内。
            val rotation = rotationOf(raw)
            // 探测原尺寸，确认是可解码的图片
            val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode fills outWidth/outHeight without allocating pixels; a zero or
            // negative value means the file cannot be decoded.
            BitmapFactory.decodeFile(raw.absolutePath, boundsOpts)
            val ow = boundsOpts.outWidth
            val oh = boundsOpts.outHeight
            if (ow <= 0 || oh <= 0) {
                // 解码失败（可能是超大图/不支持格式）：若原字节已 ≤ 上限，
                // 直发原图（绕开解码）；否则视为不可用，返回 null（禁止传超大原图）。
                return if (size <= MAX_BYTES) {
                    val kept = File(ctx.cacheDir, "${prefix}_raw_${System.currentTimeMillis()}_${(0..9999).random()}.${extOf(mime)}")
                    raw.copyTo(kept, overwrite = true)
                    raw.delete()
                    Prepared(kept, mime, kept.length())
                } else {
                    raw.delete()
                    null
                }
            }

            // 分级降最长边，直到输出 ≤ 上限；最后一档仍超则放弃（返回 null）
            var lastOut: File? = null
            // Each step re-decodes from raw, not from the previous output, so quality loss does
            // not stack across steps.
            for (i in EDGE_STEPS.indices) {
                val out = encodeJpeg(ctx, raw, rotation, EDGE_STEPS[i], prefix) ?: break
                // 删掉上一档的中间产物，避免堆积多余文件
                runCatching { lastOut?.delete() }
                lastOut = out
                // The first step that fits wins, and lastOut is the returned file.
                if (out.length() <= MAX_BYTES) break
                // 未达上限：若还有下一档则继续，否则已到最小档，丢弃并返回 null
                if (i == EDGE_STEPS.lastIndex) {
                    // Even the 700px step is over MAX_BYTES, so the output is dropped and the
                    // result is null.
                    runCatching { out.delete() }; lastOut = null
                }
            }
            raw.delete()
            lastOut?.let { Prepared(it, "image/jpeg", it.length()) }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            null
        } catch (e: Exception) {
            null
        } finally {
            raw.delete()
        }
    }

    /**
     * 解码 src → 缩放到最长边 ≤ targetEdge → 应用旋转 → 编码 JPEG。
     * 成功返回新文件，失败 null。
     */
    private fun encodeJpeg(ctx: Context, src: File, rotation: Float, targetEdge: Int, prefix: String): File? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(src.absolutePath, bounds)
            val ow = bounds.outWidth
            val oh = bounds.outHeight
            if (ow <= 0 || oh <= 0) return null

            val opts = BitmapFactory.Options().apply {
                // Example: 4000x3000 at targetEdge 1600 gives sample 2, decoding to 2000x1500.
                inSampleSize = sampleSize(ow, oh, targetEdge)
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.RGB_565   // ARGB_8888 的一半内存，截屏也够用且省内存
            }
            val sampled = BitmapFactory.decodeFile(src.absolutePath, opts) ?: return null

            val maxEdge = max(sampled.width, sampled.height)
            // Power-of-two sampling can leave the longest edge up to twice targetEdge; this exact
            // scale brings 2000x1500 down to 1600x1200.
            val scaled = if (maxEdge > targetEdge) {
                val ratio = targetEdge.toFloat() / maxEdge
                // Very thin images could round to 0 (10000x3 at 1600 gives 0.48), and a zero size
                // is invalid for createScaledBitmap.
                val w = (sampled.width * ratio).toInt().coerceAtLeast(1)
                val h = (sampled.height * ratio).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(sampled, w, h, true)
            } else sampled

            // Rotating after scaling works on the smaller bitmap; 90/270 swap width and height but
            // keep the longest edge.
            val final = if (rotation != 0f) {
                val m = Matrix().apply { postRotate(rotation) }
                Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, m, true)
            } else scaled

            // 文件名带 prefix、档位、时间戳与随机数，多次 encodeJpeg 调用之间每次唯一
            val out = File(ctx.cacheDir, "${prefix}_c_${targetEdge}_${System.currentTimeMillis()}_${(0..9999).random()}.jpg")
            // 压到 MIN_QUALITY 仍超上限由外层换更小 targetEdge；这里用 QUALITY 起步，整体优先小文件
            var quality = QUALITY
            while (true) {
                // Each attempt truncates and rewrites the same file, so only the last encoding
                // remains.
                out.outputStream().use { os ->
                    final.compress(Bitmap.CompressFormat.JPEG, quality, os)
                    os.flush()
                }
                // Qualities tried are 85, 75, 65 and 60; the loop stops after 60 because it is ≤
                // MIN_QUALITY.
                if (out.length() <= MAX_BYTES || quality <= MIN_QUALITY) break
                quality = maxOf(quality - 10, MIN_QUALITY)
            }
            // Only distinct intermediate bitmaps are recycled, so a bitmap is never recycled
            // twice.
            if (final != scaled) final.recycle()
            if (scaled != sampled) scaled.recycle()
            sampled.recycle()
            out
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Matching is by substring; any other type, including HEIC, gets "jpg".
     */
    private fun extOf(mime: String): String = when {
        mime.contains("png") -> "png"
        mime.contains("webp") -> "webp"
        mime.contains("gif") -> "gif"
        else -> "jpg"
    }

    /** 计算 2 的幂次 inSampleSize，使解码后最长边 ≤ 2 * targetEdge（留余量，再被 scaled 精确缩到 targetEdge） */
    private fun sampleSize(w: Int, h: Int, targetEdge: Int): Int {
        val maxEdge = max(w, h)
        var s = 1
        // Example: maxEdge 4000, targetEdge 1600: 4000/2 ≥ 1600 gives s = 2, and 4000/4 < 1600
        // stops.
        while (maxEdge / (s * 2) >= targetEdge) s *= 2
        return s.coerceAtLeast(1)
    }

    private fun rotationOf(file: File): Float {
        return try {
            val exif = ExifInterface(file)
            when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                // Mirrored orientations fall to else and get no rotation.
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) {
            0f
        }
    }
}
