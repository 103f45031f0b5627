/*
 * Runs when a widget is being placed. The result defaults to cancelled, so any early exit cancels
 * the placement. Pro users get a publication refresh queued and an immediate OK with no screen
 * shown. Everyone else sees an upgrade prompt.
 */
package uts.sdk.modules.recordliveWidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View

class RecordLiveWidgetConfigureActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
		val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
		setResult(Activity.RESULT_CANCELED, result)
		// Placement stops here for a missing id or for a provider the registry does not recognise.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish()
			return
		}
		val manager = AppWidgetManager.getInstance(this)
		val providerName = manager.getAppWidgetInfo(appWidgetId)?.provider?.className
		val widgetKind = WidgetProviderRegistry.widgetKind(providerName)
		if (widgetKind == null) {
			finish()
			return
		}
		if (WidgetEntitlementStore.isPro(this)) {
			enqueuePublicationRefresh(applicationContext)
			setResult(Activity.RESULT_OK, result)
			finish()
			return
		}
		setContentView(R.layout.recordlive_widget_pro_configure)
		findViewById<View>(R.id.recordlive_widget_configure_upgrade).setOnClickListener {
			// Both buttons leave the result cancelled, so the widget is not placed even after the
			// upgrade request.
			RecordLiveWidgetBridge.storeLaunchRequest(this, widgetKind, null, "membership")
			launchRecordLiveApp(this)
			finish()
		}
		findViewById<View>(R.id.recordlive_widget_configure_cancel).setOnClickListener {
			finish()
		}
	}
}
