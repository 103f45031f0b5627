package uts.sdk.modules.recordliveWidget

fun <T> firstReadablePoster(paths: List<String>, decode: (String) -> T?): T? {
	// Blank and repeated paths are skipped; the first non-null decode wins, in list order.
	for (path in paths.filter { it.isNotBlank() }.distinct()) {
		val decoded = decode(path)
		if (decoded != null) {
			return decoded
		}
	}
	return null
}

// Without a previously rendered view, a failed render falls back to the refresh view.
fun recoverWidgetUpdate(
	hasPreviousView: Boolean,
	render: () -> Unit,
	succeeded: () -> Unit,
	failed: (Exception) -> Unit,
	showRefresh: () -> Unit
) {
	try {
		render()
		succeeded()
	} catch (error: Exception) {
		failed(error)
		if (!hasPreviousView) {
			// Refresh failures are reported, not rethrown.
			try {
				showRefresh()
			} catch (refreshError: Exception) {
				failed(refreshError)
			}
		}
	}
}
