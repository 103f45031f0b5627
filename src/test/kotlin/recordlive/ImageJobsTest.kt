/*
 * Builds PNGs with a known two-colour split and runs the poster palette and screenshot stitching
 * modules on them. It checks the exact colour string and specific pixel rows of the output. png
 * writes into filesDir so both modules read real files. stitch always writes the same long.png
 * with the same two fixed numeric arguments.
 */
package recordlive

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.recordlivePosterPalette.extractDominantColorByJs
import uts.sdk.modules.recordliveScreenshot.ScreenshotSegmentJSONObject
import uts.sdk.modules.recordliveScreenshot.stitchScreenshotByJs

/** Poster palette and screenshot stitching, on real images made here. */
@RunWith(RobolectricTestRunner::class)
class ImageJobsTest {
	private val context: Context get() = RuntimeEnvironment.getApplication()

	@Before
	fun setUp() {
		startHost()
	}

	/** A width x height PNG: the top half in one colour, the bottom half in another. */
	private fun png(name: String, width: Int, height: Int, top: Int, bottom: Int): String {
		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(top) }
		// Paints rows height/2 through the bottom, so for 400 rows the bottom colour starts at row
		// 200.
		Canvas(bitmap).drawRect(0f, height / 2f, width.toFloat(), height.toFloat(), Paint().apply { color = bottom })
		return File(context.filesDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
	}

	@Test
	fun posterGivesItsDominantColour() {
		val poster = png("poster.png", 240, 320, Color.rgb(200, 40, 60), Color.rgb(200, 40, 60))
		val outcome = Outcome()
		extractDominantColorByJs(poster, outcome.success, outcome.fail)
		// rgb(200, 40, 60) is C8, 28, 3C in hex, so a single-colour poster must yield exactly that
		// string.
		assertEquals("#C8283C", outcome.await().value)
		val missing = Outcome()
		extractDominantColorByJs(File(context.filesDir, "absent.png").path, missing.success, missing.fail)
		assertEquals("fail", missing.await().name)
	}

	private fun segment(path: String, offset: Number) = ScreenshotSegmentJSONObject().apply { this.path = path; scrollOffset = offset }

	private fun stitch(vararg segments: ScreenshotSegmentJSONObject, pixels: Number = 0): Outcome {
		val outcome = Outcome()
		stitchScreenshotByJs(_uA(*segments), 400, 100, File(context.filesDir, "long.png").path, outcome.success, outcome.fail, pixels)
		return outcome.await()
	}

	@Test
	fun segmentsBecomeOnePngWithRowsFromTheRightSegments() {
		val colours = listOf(Color.RED, Color.GREEN, Color.BLUE)
		// Three 300x400 segments at offsets 0, 133.33 and 266.66. The stitched image is expected
		// to be 1200 rows, which is all three stacked in full.
		val segments = colours.mapIndexed { index, colour -> segment(png("s$index.png", 300, 400, colour, Color.WHITE), index * 133.33) }
		assertEquals("success", stitch(*segments.toTypedArray()).name)
		val stitched = BitmapFactory.decodeFile(File(context.filesDir, "long.png").path)
		assertEquals(300 to 1200, stitched.width to stitched.height)
		// Rows 100, 500 and 900 lie in the top half of the first, second and third 400-row band.
		// Row 1100 lies in the white bottom half of the last band.
		assertEquals(colours, listOf(100, 500, 900).map { stitched.getPixel(150, it) })
		assertEquals(Color.WHITE, stitched.getPixel(150, 1100))

		val first = segments[0]
		val narrow = segment(png("narrow.png", 200, 400, Color.RED, Color.WHITE), 133.33)
		val blank = segment(png("blank.png", 300, 400, Color.BLACK, Color.BLACK), 133.33)
		// A narrower segment, an all-black segment and a pixels argument of 1000 are each expected
		// to be refused.
		for (refused in listOf(stitch(first, narrow), stitch(first, blank), stitch(*segments.toTypedArray(), pixels = 1000))) {
			assertEquals("fail", refused.name)
		}
	}
}
