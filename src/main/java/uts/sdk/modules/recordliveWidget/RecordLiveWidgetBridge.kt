/*
 * Validates JSON publications of launcher widget state and persists them to the private
 * SharedPreferences file "recordlive_widgets". It also answers widget pin requests and passes a
 * one-shot launch request from writer to reader. publishState parses an envelope and checks its
 * entitlement. It drops the publication if the stored entitlement is newer, then writes or removes
 * a snapshot for every kind WidgetProviderRegistry lists. It commits synchronously before calling
 * enqueuePublicationRefresh. Per-kind validators check version constants, timestamps, item counts
 * and calendar day bounds, and each failure throws before the editor commits, so a rejected
 * publication stores nothing. storeLaunchRequest and consumeLaunchRequest share the
 * "launch_request" key: one writes a JSON request, the other reads and clears it.
 */
package uts.sdk.modules.recordliveWidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields; all shared state lives in SharedPreferences, so every method reopens the same
 * preferences file by name.
 */
object RecordLiveWidgetBridge {

    /**
     * Throws IllegalArgumentException or JSONException on any invalid input, and in that case none
     * of its edits are committed and no refresh is enqueued. JvmStatic lets Java callers invoke it
     * as a static method.
     */
    @JvmStatic
    fun publishState(context: Context, stateJson: String) {
        val envelope = JSONObject(stateJson)
        // The envelope version is checked apart from the entitlement version and each snapshot's
        // own version constant.
        if (envelope.getInt("schemaVersion") != 1) {
            throw IllegalArgumentException("Unsupported widget publication version")
        }

        val entitlement = envelope.getJSONObject("entitlement")
        validateEntitlement(entitlement)
        // This one timestamp serves both the staleness check against the stored entitlement and
        // the expiry test for Pro.
        val generatedAtMs = entitlement.getLong("generatedAtMs")
        val preferences = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
        // Reads the generatedAtMs of the last stored entitlement. If the stored text cannot be
        // parsed, the value is null and the publication is treated as the first one.
        val previousGeneratedAt = preferences
            .getString("entitlement.launcher-widgets", null)
            ?.let { runCatching { JSONObject(it).getLong("generatedAtMs") }.getOrNull() }
        // An older publication never overwrites a newer one.
        if (previousGeneratedAt != null && previousGeneratedAt > generatedAtMs) {
            // The test is strict, so an equal timestamp is accepted and overwrites. For example,
            // stored 2000 with incoming 1500 returns silently without error or refresh, while
            // incoming 2000 proceeds.
            return
        }

        val snapshots = envelope.getJSONObject("snapshots")
        // Expiry is compared with the publication's own generatedAtMs, not the device clock. With
        // generatedAtMs 1000, expiresAtMs 1000 is not Pro but 1001 is. isNull is also true when
        // the key is absent, so a missing expiry means no expiry.
        val proActive = entitlement.getString("effectiveTier") == "pro" &&
            (entitlement.isNull("expiresAtMs") || entitlement.getLong("expiresAtMs") > generatedAtMs)

        // The entitlement is stored for the free tier too, so it becomes the baseline for the next
        // staleness check.
        val editor = preferences.edit().putString("entitlement.launcher-widgets", entitlement.toString())
        // Loops over the registry's kinds, not the keys of snapshots, so extra snapshot entries
        // are ignored.
        for (widgetKind in WidgetProviderRegistry.getWidgetKinds()) {
            if (proActive) {
                if (!snapshots.has(widgetKind)) {
                    // One missing kind aborts the whole publication, including the entitlement
                    // write queued above.
                    throw IllegalArgumentException("Missing Pro widget snapshot")
                }
                // Re-serialises the nested object so the validated text is exactly the text that
                // is stored.
                val snapshot = snapshots.getJSONObject(widgetKind).toString()
                validateSnapshot(widgetKind, snapshot)
                editor.putString("snapshot." + widgetKind, snapshot)
            } else {
                // Without an active Pro entitlement, every stored snapshot is removed even if the
                // envelope carried snapshots.
                editor.remove("snapshot." + widgetKind)
            }
        }
        // commit writes synchronously and reports failure, so the refresh below only runs once the
        // data is on disk.
        if (!editor.commit()) {
            throw IllegalArgumentException("Unable to persist widget publication")
        }
        Log.d("RecordLiveWidget", "publication persisted timestamp=$generatedAtMs")
        enqueuePublicationRefresh(context)
    }

    /**
     * Returns a status string: "pro-required", "unavailable", "unsupported" or "requested". Checks
     * run in that order, so an account without Pro gets "pro-required" even for an unknown kind.
     */
    @JvmStatic
    fun requestPin(context: Context, widgetKind: String): String {
        if (!WidgetEntitlementStore.isPro(context)) {
            return "pro-required"
        }
        // An unknown widget kind has no provider class and maps to "unavailable".
        val providerClass = WidgetProviderRegistry.providerClass(widgetKind)
            ?: return "unavailable"
        val component = ComponentName(context, providerClass)
        // Counts a receiver as installed even when it is disabled, because the lookup passes
        // GET_DISABLED_COMPONENTS.
        if (!isComponentInstalled(context, component)) {
            return "unavailable"
        }
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) {
            return "unsupported"
        }
        // Any exception from the pin request is mapped to "unsupported". "requested" means only
        // that the launcher accepted the request, not that the user pinned the widget.
        return runCatching {
            // Passes no configuration extras and no success callback, so this code is never told
            // whether pinning finished.
            if (manager.requestPinAppWidget(component, null, null)) {
                "requested"
            } else {
                "unsupported"
            }
        }.getOrElse { "unsupported" }
    }

    /**
     * Read-and-clear: returns the JSON written by storeLaunchRequest, or null if none is pending.
     * Since the key is removed, a second call returns null until another request is stored.
     */
    @JvmStatic
    fun consumeLaunchRequest(context: Context): String? {
        val preferences = context.getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
        val request = preferences.getString("launch_request", null)
        if (request != null) {
            // The commit result is ignored, so a failed removal could let the same request be
            // returned again.
            preferences.edit().remove("launch_request").commit()
        }
        return request
    }

    /**
     * Replaces any pending request, so only the latest launch survives until consumeLaunchRequest
     * runs. A null targetId is stored as JSON null, so the key is always present.
     */
    internal fun storeLaunchRequest(
        context: Context,
        widgetKind: String,
        targetId: String?,
        destination: String = "content",
    ) {
        val request = JSONObject()
            .put("widgetKind", widgetKind)
            .put("targetId", targetId ?: JSONObject.NULL)
            .put("destination", destination)
            .toString()
        // Written synchronously with commit, so a reader running right after sees it; the commit
        // result is not checked.
        context
            .getSharedPreferences("recordlive_widgets", Context.MODE_PRIVATE)
            .edit()
            .putString("launch_request", request)
            .commit()
    }

    /**
     * getReceiverInfo throws NameNotFoundException when the component is not declared in the
     * package; this method turns that into false.
     */
    private fun isComponentInstalled(context: Context, component: ComponentName): Boolean {
        return try {
            context.packageManager.getReceiverInfo(
                component,
                PackageManager.GET_DISABLED_COMPONENTS,
            )
            true
        } catch (error: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Public so callers can check a single snapshot. It rejects kinds without a provider class and
     * a widgetKind field that differs from the key, then runs the kind's validator. A registered
     * kind not named in the when passes after these two checks alone.
     */
    @Throws(JSONException::class)
    fun validateSnapshot(widgetKind: String, snapshotJson: String) {
        if (WidgetProviderRegistry.providerClass(widgetKind) == null) {
            throw IllegalArgumentException("Unknown widget kind")
        }
        val decoded = JSONObject(snapshotJson)
        // Stops a snapshot built for one kind from being stored under another kind's key.
        if (decoded.getString("widgetKind") != widgetKind) {
            throw IllegalArgumentException("Widget kind mismatch")
        }
        when (widgetKind) {
            "next-performance" -> {
                validateNextPerformanceSnapshot(decoded)
            }
            "next-performance-compact" -> {
                validateNextPerformanceCompactSnapshot(decoded)
            }
            "next-performance-cover" -> {
                validateNextPerformanceCoverSnapshot(decoded)
            }
            "next-performance-small-cover" -> {
                validateNextPerformanceSmallCoverSnapshot(decoded)
            }
            "want-see-medium" -> {
                validateWantSeeMediumSnapshot(decoded)
            }
            "month-calendar" -> {
                validateMonthCalendarSnapshot(decoded)
            }
            "week-calendar" -> {
                validateWeekCalendarSnapshot(decoded)
            }
            else -> Unit
        }
    }

    /**
     * Accepts generatedAtMs of zero or more. When expiresAtMs is present and not null it must be
     * positive, but it may be earlier than generatedAtMs, in which case publishState simply treats
     * the tier as not Pro.
     */
    @Throws(JSONException::class)
    private fun validateEntitlement(entitlement: JSONObject) {
        if (entitlement.getInt("schemaVersion") != 1) {
            throw IllegalArgumentException("Unsupported widget entitlement version")
        }
        if (entitlement.getString("feature") != "launcher-widgets") {
            throw IllegalArgumentException("Invalid widget entitlement feature")
        }
        if (!setOf("free", "pro").contains(entitlement.getString("effectiveTier"))) {
            throw IllegalArgumentException("Invalid widget entitlement tier")
        }
        if (entitlement.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid entitlement timestamp")
        }
        if (
            !entitlement.isNull("expiresAtMs") &&
            entitlement.getLong("expiresAtMs") <= 0
        ) {
            throw IllegalArgumentException("Invalid entitlement expiry")
        }
    }

    @Throws(JSONException::class)
    private fun validateNextPerformanceSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != NEXT_PERFORMANCE_VERSION) {
            throw IllegalArgumentException("Unsupported next-performance widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        val performances = envelope.getJSONArray("performances")
        // get throws if the key is missing. The type test rejects a string "true" or the number 1,
        // so only a JSON boolean passes.
        if (envelope.get("hasMore") !is Boolean) {
            throw IllegalArgumentException("Invalid widget continuation flag")
        }
        // An empty array passes, and every check in the loop below is then skipped.
        if (performances.length() > NEXT_PERFORMANCE_MAX_ITEMS) {
            throw IllegalArgumentException("Too many widget items")
        }
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            // Zero and negative start times are rejected, though generatedAtMs of zero is allowed.
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            if (!setOf("upcoming", "pending-sale").contains(item.getString("lifecycle"))) {
                throw IllegalArgumentException("Invalid widget performance lifecycle")
            }
        }
    }

    @Throws(JSONException::class)
    private fun validateNextPerformanceCompactSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != NEXT_PERFORMANCE_COMPACT_VERSION) {
            throw IllegalArgumentException("Unsupported next-performance-compact widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        if (envelope.get("hasMore") !is Boolean) {
            throw IllegalArgumentException("Invalid widget continuation flag")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > NEXT_PERFORMANCE_COMPACT_MAX_ITEMS) {
            throw IllegalArgumentException("Too many widget items")
        }
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
        }
    }

    @Throws(JSONException::class)
    private fun validateWantSeeMediumSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != WANT_SEE_MEDIUM_VERSION) {
            throw IllegalArgumentException("Unsupported want-see-medium widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        if (envelope.getInt("total") < 0) {
            throw IllegalArgumentException("Invalid widget total")
        }
        if (envelope.get("hasMore") !is Boolean) {
            throw IllegalArgumentException("Invalid widget continuation flag")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > WANT_SEE_MEDIUM_MAX_ITEMS) {
            throw IllegalArgumentException("Too many widget items")
        }
        // The total may exceed the listed items but never be lower. For example, total 3 with 5
        // items is rejected, while total 12 with 5 items passes.
        if (envelope.getInt("total") < performances.length()) {
            throw IllegalArgumentException("Widget total is too small")
        }
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            if (item.getString("lifecycle") != "upcoming") {
                throw IllegalArgumentException("Invalid want-see-medium performance lifecycle")
            }
        }
    }

    @Throws(JSONException::class)
    private fun validateNextPerformanceCoverSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != NEXT_PERFORMANCE_COVER_VERSION) {
            throw IllegalArgumentException("Unsupported next-performance-cover widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        if (envelope.get("hasMore") !is Boolean) {
            throw IllegalArgumentException("Invalid widget continuation flag")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > NEXT_PERFORMANCE_COVER_MAX_ITEMS) {
            throw IllegalArgumentException("Too many widget items")
        }
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            if (item.getString("lifecycle") != "upcoming") {
                throw IllegalArgumentException("Invalid next-performance-cover lifecycle")
            }
        }
    }

    @Throws(JSONException::class)
    private fun validateNextPerformanceSmallCoverSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != NEXT_PERFORMANCE_SMALL_COVER_VERSION) {
            throw IllegalArgumentException("Unsupported next-performance-small-cover widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        if (envelope.get("hasMore") !is Boolean) {
            throw IllegalArgumentException("Invalid widget continuation flag")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > NEXT_PERFORMANCE_SMALL_COVER_MAX_ITEMS) {
            throw IllegalArgumentException("Too many widget items")
        }
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            if (item.getString("lifecycle") != "upcoming") {
                throw IllegalArgumentException("Invalid next-performance-small-cover lifecycle")
            }
        }
    }

    @Throws(JSONException::class)
    private fun validateMonthCalendarSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != MONTH_CALENDAR_VERSION) {
            throw IllegalArgumentException("Unsupported month-calendar widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        // runCatching also catches the JSONException from a missing key, so an absent or malformed
        // yearMonth such as "2024-13" both become "Invalid widget month".
        val yearMonth = runCatching {
            YearMonth.parse(envelope.getString("yearMonth"))
        }.getOrNull() ?: throw IllegalArgumentException("Invalid widget month")
        if (envelope.getInt("total") < 0) {
            throw IllegalArgumentException("Invalid widget total")
        }
        if (envelope.get("alwaysShowDate") !is Boolean) {
            throw IllegalArgumentException("Invalid calendar display preference")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > MONTH_CALENDAR_MAX_ITEMS) {
            throw IllegalArgumentException("Too many calendar items")
        }
        if (envelope.getInt("total") < performances.length()) {
            throw IllegalArgumentException("Widget total is too small")
        }
        val countsByDay = mutableMapOf<Int, Int>()
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            // Uses the device's default zone, so one snapshot can pass on one device and fail on
            // another: an instant just after midnight UTC falls on the previous day in a zone west
            // of UTC.
            val performanceDate = Instant
                .ofEpochMilli(item.getLong("startedAtMs"))
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            if (YearMonth.from(performanceDate) != yearMonth) {
                throw IllegalArgumentException("Calendar performance is outside the snapshot month")
            }
            // Counts are keyed by day of month. The fifth item dated on the 12th makes count 5 and
            // throws, while four items on the 12th pass.
            val count = (countsByDay[performanceDate.dayOfMonth] ?: 0) + 1
            if (count > 4) {
                throw IllegalArgumentException("Too many calendar items for one day")
            }
            countsByDay[performanceDate.dayOfMonth] = count
        }
    }

    @Throws(JSONException::class)
    private fun validateWeekCalendarSnapshot(envelope: JSONObject) {
        if (envelope.getInt("schemaVersion") != WEEK_CALENDAR_VERSION) {
            throw IllegalArgumentException("Unsupported week-calendar widget snapshot version")
        }
        if (envelope.getLong("generatedAtMs") < 0) {
            throw IllegalArgumentException("Invalid widget timestamp")
        }
        // A missing or unparsable weekStartDate becomes null here instead of throwing a
        // JSONException.
        val weekStartDate = runCatching {
            LocalDate.parse(envelope.getString("weekStartDate"))
        }.getOrNull()
        // The week must start on a Monday.
        if (weekStartDate == null || weekStartDate.dayOfWeek != DayOfWeek.MONDAY) {
            throw IllegalArgumentException("Invalid widget week")
        }
        if (envelope.getInt("total") < 0) {
            throw IllegalArgumentException("Invalid widget total")
        }
        if (envelope.get("alwaysShowDate") !is Boolean) {
            throw IllegalArgumentException("Invalid calendar display preference")
        }
        if (envelope.get("showPerformanceTime") !is Boolean) {
            throw IllegalArgumentException("Invalid calendar time preference")
        }
        val performances = envelope.getJSONArray("performances")
        if (performances.length() > WEEK_CALENDAR_MAX_ITEMS) {
            throw IllegalArgumentException("Too many weekly items")
        }
        if (envelope.getInt("total") < performances.length()) {
            throw IllegalArgumentException("Widget total is too small")
        }
        val countsByDay = mutableMapOf<Int, Int>()
        for (index in 0 until performances.length()) {
            val item = performances.getJSONObject(index)
            if (item.getString("id").isBlank()) {
                throw IllegalArgumentException("Widget performance id cannot be empty")
            }
            if (item.getString("name").isBlank()) {
                throw IllegalArgumentException("Widget performance name cannot be empty")
            }
            if (item.getLong("startedAtMs") <= 0) {
                throw IllegalArgumentException("Invalid performance timestamp")
            }
            val performanceDate = Instant
                .ofEpochMilli(item.getLong("startedAtMs"))
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            // Counts whole days from the Monday to the item's local date. Monday gives 0, Sunday
            // gives 6, the next Monday gives 7 and the Sunday before gives -1, and both of those
            // are rejected.
            val dayOffset = ChronoUnit.DAYS
                .between(weekStartDate, performanceDate)
                .toInt()
            if (dayOffset !in 0..6) {
                throw IllegalArgumentException("Weekly performance is outside the snapshot week")
            }
            // Counts are keyed by day offset 0 to 6, and as in the month calendar a fifth item on
            // the same day throws.
            val count = (countsByDay[dayOffset] ?: 0) + 1
            if (count > 4) {
                throw IllegalArgumentException("Too many weekly items for one day")
            }
            countsByDay[dayOffset] = count
        }
    }

}
