package com.selradex.app.data

import android.content.Context

/** Names the app that owns a uid, for the query log. */
class AppResolver(private val context: Context) {

    class App(val label: String, val packageName: String?)

    // The reader thread resolves every query: each uid is looked up once.
    private val cache = HashMap<Int, App>()

    /** -1 (owner unknown) and a uid that no package owns get a plain label and no package. */
    fun resolve(uid: Int): App = cache.getOrPut(uid) {
        val pm = context.packageManager
        val pkg = if (uid < 0) null else pm.getPackagesForUid(uid)?.firstOrNull()
        when {
            pkg != null -> App(runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg), pkg)
            uid < 0 -> App("Unknown app", null)
            else -> App("uid $uid", null)
        }
    }
}
