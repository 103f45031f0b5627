@file:JvmName("OnlineSearchBridgeKt")

package uts.sdk.modules.recordliveOnlineSearch

import java.net.URL

const val SEARCH_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

val searchHosts: Set<String> = setOf("www.motianlun.cn")

val imageHosts: Set<String> = setOf("img0.tking.cn", "img1.tking.cn", "img2.tking.cn", "img3.tking.cn")

fun allowedUrl(value: String, hosts: Set<String>): Boolean {
	return try {
		val url = URL(value)
		// Only https to an exact listed host on the default port, with no user info, is accepted.
		url.protocol == "https" && hosts.contains(url.host) && url.userInfo == null && (url.port == -1 || url.port == 443)
	} catch (_: Exception) {
		false
	}
}
