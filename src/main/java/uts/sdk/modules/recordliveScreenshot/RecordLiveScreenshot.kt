/*
 * Composes screenshot segments into one PNG file. The first segment's pixel width divided by
 * cssWidth sets the scale, which turns contentHeight and each segment's scrollOffset into output
 * pixels. Each segment is then drawn at its offset onto a transparent canvas. The result is
 * rejected if widths differ, a segment or the result looks blank, coverage falls short, or the
 * pixel limit is exceeded. Decoded bitmaps are recycled in finally blocks.
 */
package uts.sdk.modules.recordliveScreenshot

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RecordLiveScreenshot {
  @JvmStatic
  @Throws(IOException::class, JSONException::class)
  fun stitchSegments(
    segmentsJson: String,
    contentHeight: Double,
    cssWidth: Double,
    outputPath: String,
    maximumPixelCount: Double
  ) {
    if (!(contentHeight > 0.0 && cssWidth > 0.0)) {
      throw IllegalArgumentException("截图尺寸无效")
    }

    val segments = JSONArray(segmentsJson)
    if (segments.length() <= 0) {
      throw IllegalArgumentException("没有可拼接的截图分片")
    }

    val firstBitmap = decode(segments.getJSONObject(0).getString("path"))
    // For example, a 1080-pixel-wide first segment with cssWidth 360 gives scale 3.0, so
    // contentHeight 2000 makes a 1080x6000 output.
    val scale = firstBitmap.width.toDouble() / cssWidth
    val outputWidth = firstBitmap.width
    val outputHeight = (contentHeight * scale).roundToInt().coerceAtLeast(1)
    firstBitmap.recycle()

    if (outputWidth <= 0 || outputHeight <= 0) {
      throw IllegalArgumentException("截图尺寸无效")
    }
    // A limit of zero or less turns the check off; otherwise width times height must not exceed
    // it. The check runs before the large bitmap is allocated.
    if (!(maximumPixelCount <= 0.0) && !(outputWidth.toDouble() * outputHeight.toDouble() <= maximumPixelCount)) {
      throw IllegalArgumentException("截图失败或内容过长，请减少内容后重试")
    }

    val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
    try {
      output.eraseColor(Color.TRANSPARENT)
      val canvas = Canvas(output)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      var coveredHeight = 0

      for (index in 0 until segments.length()) {
        val segment: JSONObject = segments.getJSONObject(index)
        val bitmap = decode(segment.getString("path"))
        try {
          if (bitmap.width != outputWidth) {
            throw IllegalArgumentException("截图分片宽度不一致")
          }
          if (!hasVisibleVariation(bitmap)) {
            throw IllegalArgumentException("第 ${index + 1} 张截图分片为空白")
          }

          // Where segments overlap, later ones are drawn over earlier ones. coveredHeight tracks
          // only the lowest drawn row and does not detect gaps between segments.
          val top = (segment.getDouble("scrollOffset") * scale).roundToInt()
          canvas.drawBitmap(bitmap, 0f, top.toFloat(), paint)
          coveredHeight = maxOf(coveredHeight, top + bitmap.height)
        } finally {
          bitmap.recycle()
        }
      }

      // A shortfall of at most two rows passes; for example, outputHeight 6000 accepts a
      // coveredHeight of 5998.
      if (coveredHeight < outputHeight - 2) {
        throw IllegalArgumentException("截图分片未覆盖完整页面（已覆盖 $coveredHeight / $outputHeight）")
      }
      if (!hasVisibleVariation(output)) {
        throw IllegalArgumentException("合成后的长截图为空白")
      }

      val file = File(outputPath)
      file.parentFile?.mkdirs()
      FileOutputStream(file).use { stream ->
        if (!output.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
          throw IllegalStateException("PNG 图片编码失败")
        }
        stream.flush()
      }
      // An absent or empty file after writing is still reported as a failure.
      if (!file.isFile || file.length() <= 0L) {
        throw IllegalArgumentException("长截图文件写入失败")
      }
    } finally {
      output.recycle()
    }
  }

  private fun decode(path: String): Bitmap {
    return BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("无法读取截图分片")
  }

  // 在 12x12 网格上取样，要求既有可见像素，又不是单一颜色。
  private fun hasVisibleVariation(bitmap: Bitmap): Boolean {
    val samplesX = 12
    val samplesY = 12
    var firstColor: Int? = null
    var hasVisiblePixel = false
    var hasVariation = false

    for (yIndex in 0 until samplesY) {
      // Each sample is taken at a grid cell's center; for example, row 0 of a 6000-pixel-tall
      // bitmap is y=250. Colors are compared as full ARGB ints, so a difference in alpha alone
      // counts as variation.
      val y = ((yIndex + 0.5) * bitmap.height / samplesY).toInt().coerceIn(0, bitmap.height - 1)
      for (xIndex in 0 until samplesX) {
        val x = ((xIndex + 0.5) * bitmap.width / samplesX).toInt().coerceIn(0, bitmap.width - 1)
        val color = bitmap.getPixel(x, y)
        if (Color.alpha(color) > 8) {
          hasVisiblePixel = true
        }
        if (firstColor == null) {
          firstColor = color
        } else if (color != firstColor) {
          hasVariation = true
        }
      }
    }

    return hasVisiblePixel && hasVariation
  }
}
