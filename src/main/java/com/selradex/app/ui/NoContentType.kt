package com.selradex.app.ui

// Default content type for the live feed items: always null.
object NoContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?) = null }
