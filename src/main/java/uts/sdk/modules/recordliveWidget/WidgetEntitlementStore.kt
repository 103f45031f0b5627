package uts.sdk.modules.recordliveWidget

import android.content.Context
import org.json.JSONObject

internal object WidgetEntitlementStore {
    // Pro only when the stored entitlement envelope has the expected schema, feature and tier and has not
    // expired; a missing or unparsable envelope counts as not Pro.
    fun isPro(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Any parse error or missing field throws, and the throw yields false.
        return runCatching {
            val payload = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ENTITLEMENT_KEY, null) ?: return false
            val envelope = JSONObject(payload)
            envelope.getInt("schemaVersion") == ENTITLEMENT_VERSION &&
                envelope.getString("feature") == "launcher-widgets" &&
                envelope.getString("effectiveTier") == "pro" &&
                (envelope.isNull("expiresAtMs") ||
                    envelope.getLong("expiresAtMs") > nowMs)
        }.getOrDefault(false)
    }
}
