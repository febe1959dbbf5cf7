package com.selradex.app.ui

// Default content type for the live feed items: always null.
object DashboardScreenLiveFeedDialogInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x12x11x10x9x1 : Function1<Any?, Nothing?> { override fun invoke(p1: Any?) = null }
