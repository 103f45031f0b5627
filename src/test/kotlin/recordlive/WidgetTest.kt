package recordlive

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.recordliveWidget.publishStateByJs
import uts.sdk.modules.recordliveWidget.requestPinByJs

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
	private fun state(tier: String, generatedAtMs: Long = System.currentTimeMillis(), snapshots: String = "{}") =
		"""{"schemaVersion":1,"entitlement":{"schemaVersion":1,"feature":"launcher-widgets","effectiveTier":"$tier",""" +
			""""generatedAtMs":$generatedAtMs,"expiresAtMs":null},"snapshots":$snapshots}"""

	@Test
	fun freeTierPublicationKeepsPinningBehindPro() {
		startHost()
		publishStateByJs(state("free"))
		assertEquals("pro-required", requestPinByJs("next-performance"))
	}
}
