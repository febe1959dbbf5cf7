package com.selradex.app.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(index: Int) = contentType.invoke(items[index]) }
