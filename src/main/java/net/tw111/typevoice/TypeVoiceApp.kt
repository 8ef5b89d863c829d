package net.tw111.typevoice

import android.app.Application

/** The app's start: hands ApiClient the context that its hosts are read from. */
class TypeVoiceApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
    }
}
