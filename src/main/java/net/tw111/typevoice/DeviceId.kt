package net.tw111.typevoice

import android.content.Context
import android.os.Build
import android.provider.Settings

/** This device as the account server knows it: its stable id, label, model and OS version. */
object DeviceId {
    fun get(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun label(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun model(): String = Build.MODEL

    fun osVersion(): String = Build.VERSION.RELEASE
}
