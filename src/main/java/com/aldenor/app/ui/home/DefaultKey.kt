package com.aldenor.app.ui.home

object DefaultKey : Function1<Any?, Any?> {
	/**
	 * Returns null for every item, whatever value is passed in.
	 */
	override fun invoke(it: Any?): Any? = null
}
