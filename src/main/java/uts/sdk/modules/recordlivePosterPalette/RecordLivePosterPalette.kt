/*
 * Decodes an image file, shrinks it to a 24x32 sample and picks a representative color as an
 * uppercase "#RRGGBB" string. Visible, non-grey pixels are grouped into 512 RGB buckets weighted
 * by alpha and saturation, and the heaviest bucket's weighted mean color wins. When no pixel
 * qualifies for a bucket, an alpha-weighted average of all visible pixels is used instead. Both
 * bitmaps are recycled before the method returns or throws.
 */
package uts.sdk.modules.recordlivePosterPalette

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import kotlin.math.roundToInt

object RecordLivePosterPalette {
  /** 缩略图仅保留少量像素。 */
  private const val SAMPLE_WIDTH = 24
  private const val SAMPLE_HEIGHT = 32
  /** 每个颜色通道被量化到 8 个桶，一共形成 8*8*8=512 组候选颜色。 */
  private const val BUCKET_COUNT = 512

  @JvmStatic
  fun extractDominantColor(path: String): String {
    val rawBitmap = BitmapFactory.decodeFile(path)
      ?: throw IllegalArgumentException("无法读取海报图片")

    // 统一转成低分辨率采样。
    val sampledBitmap = try {
      Bitmap.createScaledBitmap(
        rawBitmap,
        SAMPLE_WIDTH,
        SAMPLE_HEIGHT,
        true
      )
    } finally {
      // createScaledBitmap returns the source itself when it already has the requested size, so
      // the source is recycled only when the sizes differ.
      if (rawBitmap.width != SAMPLE_WIDTH || rawBitmap.height != SAMPLE_HEIGHT) {
        rawBitmap.recycle()
      }
    }

    try {
      val bucketWeightTotals = DoubleArray(BUCKET_COUNT)
      val bucketRedTotals = DoubleArray(BUCKET_COUNT)
      val bucketGreenTotals = DoubleArray(BUCKET_COUNT)
      val bucketBlueTotals = DoubleArray(BUCKET_COUNT)

      var fallbackWeight = 0.0
      var fallbackRedTotal = 0.0
      var fallbackGreenTotal = 0.0
      var fallbackBlueTotal = 0.0

      for (y in 0 until SAMPLE_HEIGHT) {
        for (x in 0 until SAMPLE_WIDTH) {
          val pixel = sampledBitmap.getPixel(x, y)
          val alpha = Color.alpha(pixel) / 255.0

          // Nearly transparent pixels, with alpha at most 0.08, count toward neither the buckets
          // nor the fallback average.
          if (alpha <= 0.08) {
            continue
          }

          val red = Color.red(pixel) / 255.0
          val green = Color.green(pixel) / 255.0
          val blue = Color.blue(pixel) / 255.0

          val maxChannel = maxOf(red, green, blue)
          val minChannel = minOf(red, green, blue)
          // Saturation uses the HSV form (max-min)/max, and pure black gives 0 rather than
          // dividing by zero.
          val saturation = if (maxChannel == 0.0) 0.0 else (maxChannel - minChannel) / maxChannel
          val luma = 0.299 * red + 0.587 * green + 0.114 * blue

          fallbackWeight += alpha
          fallbackRedTotal += red * alpha
          fallbackGreenTotal += green * alpha
          fallbackBlueTotal += blue * alpha

          // 过白、过黑、灰度色不参与主色分桶。
          if (luma <= 0.035 || luma >= 0.96 || saturation <= 0.06) {
            continue
          }

          // Each channel maps to 0..7, and the clamp keeps a value of exactly 1.0 in bucket 7
          // instead of 8. For example, red 0.5, green 0.2 and blue 1.0 give buckets 4, 1 and 7, so
          // the index is 4*64+1*8+7=263.
          val redBucket = minOf((red * 8.0).toInt(), 7)
          val greenBucket = minOf((green * 8.0).toInt(), 7)
          val blueBucket = minOf((blue * 8.0).toInt(), 7)
          val bucketIndex = (redBucket shl 6) or (greenBucket shl 3) or blueBucket
          // Saturation scales the weight from 0.35 up to 2.0 at full alpha, so vivid colors
          // outweigh muted ones. For example, saturation 0.5 at full alpha scores 1.175.
          val weightedScore = alpha * (0.35 + saturation * 1.65)

          bucketWeightTotals[bucketIndex] += weightedScore
          bucketRedTotals[bucketIndex] += red * weightedScore
          bucketGreenTotals[bucketIndex] += green * weightedScore
          bucketBlueTotals[bucketIndex] += blue * weightedScore
        }
      }

      var bestBucketIndex = -1
      var bestBucketScore = 0.0
      for (index in 0 until BUCKET_COUNT) {
        val score = bucketWeightTotals[index]
        // The strict greater-than keeps the lowest index when two buckets tie.
        if (score > bestBucketScore) {
          bestBucketIndex = index
          bestBucketScore = score
        }
      }

      val dominantRed: Double
      val dominantGreen: Double
      val dominantBlue: Double

      if (bestBucketIndex >= 0 && bestBucketScore > 0.0) {
        dominantRed = bucketRedTotals[bestBucketIndex] / bestBucketScore
        dominantGreen = bucketGreenTotals[bestBucketIndex] / bestBucketScore
        dominantBlue = bucketBlueTotals[bestBucketIndex] / bestBucketScore
      } else if (fallbackWeight > 0.0) {
        // 如果整张海报都偏灰或偏白，就退回到全图平均色。
        dominantRed = fallbackRedTotal / fallbackWeight
        dominantGreen = fallbackGreenTotal / fallbackWeight
        dominantBlue = fallbackBlueTotal / fallbackWeight
      } else {
        throw IllegalArgumentException("海报图片没有可用颜色")
      }

      val redInt = (dominantRed * 255.0).roundToInt().coerceIn(0, 255)
      val greenInt = (dominantGreen * 255.0).roundToInt().coerceIn(0, 255)
      val blueInt = (dominantBlue * 255.0).roundToInt().coerceIn(0, 255)

      return String.format("#%02X%02X%02X", redInt, greenInt, blueInt)
    } finally {
      sampledBitmap.recycle()
    }
  }
}
