package net.tw111.typevoice

import android.content.Context

/** Where the TypeVoice servers are. */
object ApiClient {
    /** The built-in account server, used while no custom host is set. */
    const val DEFAULT_ACCOUNT_HOST = "https://tw111.net"

    private lateinit var app: Context

    /** Called by the app's start, so that the host can be read without a Context. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** The account server's base URL: the custom host from Prefs when set, else the default. */
    fun accountHost(): String = Prefs.apiHost(app).ifEmpty { DEFAULT_ACCOUNT_HOST }
}
