/*
 * Trampoline activity that widget taps open. It checks the kind, destination and target extras
 * against known values and entitlement, then stores a launch request through the bridge. It then
 * starts the app's launcher activity and finishes.
 */
package uts.sdk.modules.recordliveWidget

import android.app.Activity
import android.os.Bundle

class RecordLiveWidgetLaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only known widget kinds are recorded. Without Pro the destination is always membership; a target id
        // is kept only for the content destination.
        val widgetKind = intent.getStringExtra(EXTRA_WIDGET_KIND)
            ?.takeIf { WidgetProviderRegistry.providerClass(it) != null }
        if (widgetKind != null) {
            val isPro = WidgetEntitlementStore.isPro(this)
            val destination = if (isPro) {
                intent.getStringExtra(EXTRA_DESTINATION)
                    ?.takeIf { it == DESTINATION_CONTENT || it == DESTINATION_MEMBERSHIP || it == DESTINATION_IMPRINTS }
                    ?: DESTINATION_CONTENT
            } else {
                DESTINATION_MEMBERSHIP
            }
            RecordLiveWidgetBridge.storeLaunchRequest(
                this,
                widgetKind,
                intent.getStringExtra(EXTRA_TARGET_ID)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && destination == DESTINATION_CONTENT },
                destination,
            )
        }
        // Runs even when the kind is unknown, so a tap always opens the app, just without a stored
        // request.
        launchRecordLiveApp(this)
        // Ends the trampoline so it does not stay in the back stack.
        finish()
    }
}
