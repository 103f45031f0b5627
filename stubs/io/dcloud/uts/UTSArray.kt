// Stand-in for the uni-app x runtime's UTSArray, _uA and the object base classes.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	fun <R> map(transform: (E) -> R): UTSArray<R> {
		val result = UTSArray<R>()
		forEach { result.add(transform(it)) }
		return result
	}
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().also { it.addAll(items) }

open class UTSObject

open class UTSJSONObject : UTSObject()

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
