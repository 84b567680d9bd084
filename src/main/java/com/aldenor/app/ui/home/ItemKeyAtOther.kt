package com.aldenor.app.ui.home

class ItemKeyAtOther(private val key: Function1<Any?, Any?>?, private val items: List<Any?>) : Function1<Int, Any?> {
	/**
	 * Throws if key is null or index is outside items.
	 */
	override fun invoke(index: Int): Any? = key!!.invoke(this.items[index])
}
