package com.aldenor.app.ui.home

class ItemContentTypeAtOther(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
	/**
	 * Throws if index is outside items. The result may be null.
	 */
	override fun invoke(index: Int): Any? = contentType.invoke(this.items[index])
}
