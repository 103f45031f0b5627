// Stand-in for the uni-app x runtime's JSON, Date.now() and Number.toString(radix): JSON hands on
// to Gson.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JSON {
	val gson = Gson()

	fun stringify(value: Any?): String = gson.toJson(value)

	inline fun <reified T> parse(text: String): T? = gson.fromJson<T>(text, object : TypeToken<T>() {}.type)
}

object Date {
	fun now(): Number = System.currentTimeMillis().toDouble()
}

fun Number.toString(radix: Int): String = java.lang.Long.toString(toLong(), radix)
