package com.selradex.app.ui

// Maps a list index to the key of the item at that index.
class DashboardScreenLiveFeedDialogInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x12x11x10x9x2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(p1: Int) = key.invoke(items[p1]) }
