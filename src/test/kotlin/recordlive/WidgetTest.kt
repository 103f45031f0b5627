/*
 * Covers the launcher widget module. setUp installs and binds one shadow AppWidgetManager provider
 * per kind that WidgetProviderRegistry reports, with ids from 1 upward, and writes a poster PNG
 * that snapshot items reference. Each test publishes a JSON state (an entitlement tier plus
 * per-kind snapshots) through publishStateByJs. It then waits on widgetWorker before inflating
 * RemoteViews with getViewFor and reading them. Later tests cover refused publications, pin
 * answers, the tap relay that stores a launch request, and the configure activity's result codes.
 */
package recordlive

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.dcloud.uts.HostActivity
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.recordliveWidget.R
import uts.sdk.modules.recordliveWidget.RecordLiveWidgetConfigureActivity
import uts.sdk.modules.recordliveWidget.RecordLiveWidgetLaunchActivity
import uts.sdk.modules.recordliveWidget.WidgetProviderRegistry
import uts.sdk.modules.recordliveWidget.consumeLaunchRequestByJs
import uts.sdk.modules.recordliveWidget.publishStateByJs
import uts.sdk.modules.recordliveWidget.requestPinByJs
import uts.sdk.modules.recordliveWidget.widgetWorker

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
	private val context: Context get() = RuntimeEnvironment.getApplication()
	private val manager get() = AppWidgetManager.getInstance(context)
	/**
	 * Maps each kind to its layout. getValue in setUp throws if the registry reports a kind that
	 * is not listed here. The free-tier test iterates these keys.
	 */
	private val layouts = mapOf(
		"next-performance" to R.layout.recordlive_next_performance_widget,
		"next-performance-compact" to R.layout.recordlive_next_performance_compact_widget,
		"next-performance-cover" to R.layout.recordlive_next_performance_cover_widget,
		"next-performance-small-cover" to R.layout.recordlive_next_performance_small_cover_widget,
		"want-see-medium" to R.layout.recordlive_want_see_medium_widget,
		"month-calendar" to R.layout.recordlive_month_calendar_widget,
		"week-calendar" to R.layout.recordlive_week_calendar_widget,
	)
	private val ids = mutableMapOf<String, Int>()
	/**
	 * Bumped by each default state(), so every publication carries a newer generatedAtMs than the
	 * one before.
	 */
	private var clock = System.currentTimeMillis()
	private val zone = ZoneId.systemDefault()
	/**
	 * Three days past construction time, which keeps the next-performance item upcoming.
	 */
	private val inThreeDays = System.currentTimeMillis() + 3 * 86_400_000L
	private lateinit var poster: String

	@Before
	fun setUp() {
		startHost()
		WidgetProviderRegistry.getWidgetKinds().forEachIndexed { index, kind ->
			val info = AppWidgetProviderInfo().apply {
				// A kind for which providerClass returns null fails setUp here through !!.
				provider = ComponentName(context, WidgetProviderRegistry.providerClass(kind)!!)
				initialLayout = layouts.getValue(kind)
			}
			shadowOf(manager).addInstalledProvider(info)
			// Ids follow the registry's order starting at 1 and are stored in ids for later view
			// lookups.
			shadowOf(manager).bindAppWidgetId(index + 1, info.provider)
			ids[kind] = index + 1
		}
		val image = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 60)) }
		poster = File(context.filesDir, "poster.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
	}

	/**
	 * The default generatedAtMs pre-increments clock, so clock 1000 yields 1001. Passing a smaller
	 * stamp produces an older publication.
	 */
	private fun state(tier: String, snapshots: String = "{}", generatedAtMs: Long = ++clock) =
		"""{"schemaVersion":1,"entitlement":{"schemaVersion":1,"feature":"launcher-widgets","effectiveTier":"$tier",""" +
			""""generatedAtMs":$generatedAtMs,"expiresAtMs":null},"snapshots":$snapshots}"""

	private fun item(id: String, startedAtMs: Long) =
		"""{"id":"$id","name":"演出$id","startedAtMs":$startedAtMs,"lifecycle":"upcoming","city":"上海","venue":"梅赛德斯","posterRelativePath":"$poster"}"""

	/** One snapshot per kind; with no items, hasMore picks the refresh state over the empty one. */
	private fun snapshots(withItems: Boolean, hasMore: Boolean = false): String {
		// Monday of the current week. dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a
		// Thursday (4) steps back 3 days.
		val monday = LocalDate.now(zone).let { it.minusDays(it.dayOfWeek.value - 1L) }
		// Noon on day 1 of the current month in the system zone, so the month item lands on the
		// first day of the grid's month.
		val firstOfMonth = YearMonth.now(zone).atDay(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
		val future = if (withItems) item("1", inThreeDays) else ""
		val month = if (withItems) item("m", firstOfMonth) else ""
		val week = if (withItems) item("w", monday.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()) else ""
		val count = if (withItems) 1 else 0
		fun list(kind: String, version: Int, items: String, extra: String = "") =
			""""$kind":{"widgetKind":"$kind","schemaVersion":$version,"generatedAtMs":$clock,"hasMore":$hasMore,"performances":[$items]$extra}"""
		return "{" + listOf(
			list("next-performance", 2, future),
			list("next-performance-compact", 1, future),
			list("next-performance-cover", 1, future),
			list("next-performance-small-cover", 1, future),
			list("want-see-medium", 1, future, ""","total":$count"""),
			list("month-calendar", 1, month, ""","yearMonth":"${YearMonth.now(zone)}","total":$count,"alwaysShowDate":false"""),
			list("week-calendar", 1, week, ""","weekStartDate":"$monday","total":$count,"alwaysShowDate":true,"showPerformanceTime":true"""),
		).joinToString(",") + "}"
	}

	private fun publish(json: String) {
		publishStateByJs(json)
		// Waits on an empty task submitted to widgetWorker after publishing. The tests rely on
		// this wait to see rendered views.
		widgetWorker.submit {}.get()
	}

	/**
	 * Inflates whatever RemoteViews were last applied to that kind's bound widget id.
	 */
	private fun view(kind: String): View = shadowOf(manager).getViewFor(ids.getValue(kind))
	private fun text(kind: String, id: Int) = view(kind).findViewById<TextView>(id).text.toString()
	private fun shown(kind: String, id: Int) = view(kind).findViewById<View>(id).visibility == View.VISIBLE

	@Test
	fun freeTierShowsLockedWidgetsAndKeepsPinningBehindPro() {
		publish(state("free"))
		for (kind in layouts.keys) {
			// The compact layout has its own locked root id, and every other kind shares the same
			// one.
			val root = if (kind == "next-performance-compact") R.id.recordlive_compact_pro_root else R.id.recordlive_widget_pro_root
			assertNotNull(kind, view(kind).findViewById(root))
		}
		assertEquals("pro-required", requestPinByJs("next-performance"))
	}

	@Test
	fun proWidgetsRenderTheirContent() {
		publish(state("pro", snapshots(withItems = true)))
		assertEquals("演出1", text("next-performance", R.id.recordlive_widget_name))
		assertEquals("上海 · 梅赛德斯", text("next-performance", R.id.recordlive_widget_location))
		assertTrue(text("next-performance", R.id.recordlive_widget_chip).endsWith("天后"))
		assertEquals("演出1", text("next-performance-compact", R.id.recordlive_compact_name))
		assertTrue(text("next-performance-compact", R.id.recordlive_compact_time).startsWith("Next: "))
		assertEquals("演出1", text("next-performance-cover", R.id.recordlive_cover_name))
		val cover = view("next-performance-cover").findViewById<ImageView>(R.id.recordlive_cover_poster).drawable as BitmapDrawable
		// The cover poster is expected to be scaled to 252 pixels wide from the 600x800 source.
		assertEquals(252, cover.bitmap.width)
		val small = view("next-performance-small-cover").findViewById<ImageView>(R.id.recordlive_small_cover_poster).drawable as BitmapDrawable
		// Reading pixel (216, 216) requires the small cover bitmap to be at least 217 pixels in
		// each direction, and that pixel must carry the poster colour.
		assertEquals(Color.rgb(200, 40, 60), small.bitmap.getPixel(216, 216))
		assertEquals("演出1", text("want-see-medium", R.id.recordlive_medium_name_1))
		assertEquals("1", text("want-see-medium", R.id.recordlive_medium_total))
		assertTrue(text("month-calendar", R.id.recordlive_month_calendar_title).startsWith("${YearMonth.now(zone)} "))
		// Relies on the six row ids being consecutive resource ids.
		val monthRows = (1..6).map { view("month-calendar").findViewById<ViewGroup>(R.id.recordlive_month_calendar_row_1 + it - 1) }
		// 42 cells across six rows is a full 6 by 7 month grid.
		assertEquals(42, monthRows.sumOf { it.childCount })
		val week = view("week-calendar")
		assertEquals("本周演出 ✘ 1", text("week-calendar", R.id.recordlive_week_calendar_title))
		// The week row has one child per weekday.
		assertEquals(7, week.findViewById<ViewGroup>(R.id.recordlive_week_calendar_row).childCount)
		assertEquals("本周共1场演出", week.findViewById<View>(R.id.recordlive_week_calendar_root).contentDescription)
	}

	@Test
	fun proWidgetsShowEmptyAndRefreshStates() {
		// With no items and hasMore false, each kind shows its empty text. The cover view reuses
		// the want-see empty string.
		publish(state("pro", snapshots(withItems = false)))
		assertTrue(shown("next-performance", R.id.recordlive_widget_empty))
		assertEquals(context.getString(R.string.recordlive_widget_empty_title), text("next-performance", R.id.recordlive_widget_empty_title))
		assertEquals(context.getString(R.string.recordlive_compact_widget_empty_title), text("next-performance-compact", R.id.recordlive_compact_time))
		assertEquals(context.getString(R.string.recordlive_want_see_medium_empty), text("next-performance-cover", R.id.recordlive_cover_empty_text))
		assertEquals(context.getString(R.string.recordlive_widget_empty_title), text("next-performance-small-cover", R.id.recordlive_widget_empty_title))
		assertTrue(shown("want-see-medium", R.id.recordlive_medium_empty))

		// The same empty snapshots with hasMore true switch every kind to the shared refresh
		// title.
		publish(state("pro", snapshots(withItems = false, hasMore = true)))
		val refresh = context.getString(R.string.recordlive_widget_refresh_title)
		assertEquals(refresh, text("next-performance", R.id.recordlive_widget_empty_title))
		assertEquals(refresh, text("next-performance-compact", R.id.recordlive_compact_time))
		assertEquals(refresh, text("next-performance-cover", R.id.recordlive_cover_empty_text))
		assertEquals(refresh, text("next-performance-small-cover", R.id.recordlive_widget_empty_title))
		assertEquals(refresh, text("want-see-medium", R.id.recordlive_medium_empty_text))
	}

	@Test
	fun malformedOrOlderPublicationsChangeNothing() {
		publish(state("pro", snapshots(withItems = true)))
		val stamp = clock
		// A free-tier state stamped 10 ms before the last pro publication must be ignored.
		publish(state("free", generatedAtMs = stamp - 10))
		// A snapshot without its fields makes publishStateByJs throw on the calling thread.
		assertThrows(Exception::class.java) { publishStateByJs(state("pro", """{"next-performance":{}}""")) }
		// Drains the worker anyway, so any render triggered by the refused states would show
		// before the check.
		widgetWorker.submit {}.get()
		assertEquals("演出1", text("next-performance", R.id.recordlive_widget_name))
		// poster-wall is not a kind in layouts, so the registry cannot report it, and pinning it
		// answers unavailable.
		assertEquals("unavailable", requestPinByJs("poster-wall"))
	}

	@Test
	fun pinRequestsFollowTheLauncher() {
		publish(state("pro", snapshots(withItems = true)))
		// With pro state already published, the answer follows only the shadow launcher's
		// pin-support flag.
		shadowOf(manager).setRequestPinAppWidgetSupported(false)
		assertEquals("unsupported", requestPinByJs("week-calendar"))
		shadowOf(manager).setRequestPinAppWidgetSupported(true)
		assertEquals("requested", requestPinByJs("week-calendar"))
	}

	@Test
	fun widgetTapStoresALaunchRequestThatTheAppConsumesOnce() {
		publish(state("pro", snapshots(withItems = true)))
		// Clicking the widget root fires its pending intent, which is expected to start the relay
		// activity.
		view("next-performance").findViewById<View>(R.id.recordlive_widget_root).performClick()
		val tap = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
		assertEquals(RecordLiveWidgetLaunchActivity::class.java.name, tap.component!!.className)
		// Creating the relay with that intent is expected to start HostActivity, finish the relay,
		// and leave one launch request for the script side.
		val relay = Robolectric.buildActivity(RecordLiveWidgetLaunchActivity::class.java, tap).create().get()
		assertEquals(HostActivity::class.java.name, shadowOf(relay).nextStartedActivity.component!!.className)
		assertTrue(relay.isFinishing)
		val request = JSONObject(consumeLaunchRequestByJs()!!)
		assertEquals("next-performance", request.getString("widgetKind"))
		assertEquals("1", request.getString("targetId"))
		assertEquals("content", request.getString("destination"))
		// A second consume returns null, so each request is delivered only once.
		assertNull(consumeLaunchRequestByJs())
	}

	/**
	 * Only EXTRA_APPWIDGET_ID is supplied. create() runs onCreate, where the pro case is expected
	 * to finish with RESULT_OK without user input.
	 */
	private fun configure(kind: String) = Robolectric.buildActivity(
		RecordLiveWidgetConfigureActivity::class.java,
		Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.getValue(kind)),
	).create().get()

	@Test
	fun configureScreenPlacesProWidgetsAndOffersUpgradeOtherwise() {
		publish(state("pro", snapshots(withItems = true)))
		val pro = configure("month-calendar")
		assertTrue(pro.isFinishing)
		assertEquals(Activity.RESULT_OK, shadowOf(pro).resultCode)

		publish(state("free"))
		// On the free tier the configure screen stays open until a button is pressed, and cancel
		// answers RESULT_CANCELED.
		val cancelled = configure("month-calendar")
		cancelled.findViewById<View>(R.id.recordlive_widget_configure_cancel).performClick()
		assertTrue(cancelled.isFinishing)
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)

		val upgrade = configure("week-calendar")
		// Upgrade also cancels the placement, but it queues a launch request whose destination is
		// membership.
		upgrade.findViewById<View>(R.id.recordlive_widget_configure_upgrade).performClick()
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).resultCode)
		assertEquals("membership", JSONObject(consumeLaunchRequestByJs()!!).getString("destination"))
	}
}
