package com.selradex.app.ui

// Maps a list index to the content type of the item at that index.
class DashboardScreenLiveFeedDialogInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x12x11x10x9x3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(p1: Int) = contentType.invoke(items[p1]) }
