// Stand-in for the uni-app x runtime's UTSCallback: a script function handed to native code.
package io.dcloud.uts

open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
	/** The native wrapper that a module caches for this script function. */
	open var fnJS: Any? = null

	open operator fun invoke(vararg args: Any?): Any? = function(args)
}
