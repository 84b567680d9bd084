package com.aldenor.app.ui.home

object DefaultContentType : Function1<Any?, Any?> {
	/**
	 * Always returns null, ignoring the value passed in.
	 */
	override fun invoke(it: Any?): Any? = null
}
