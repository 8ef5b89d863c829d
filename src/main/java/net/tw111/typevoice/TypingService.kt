package net.tw111.typevoice

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** 無障礙服務:把辨識結果打進目前有焦點的文字欄位。 */
class TypingService : AccessibilityService() {
    companion object {
        /** The running service; null while the system has not bound it. */
        var instance: TypingService? = null
            private set

        /** Whether the user has turned this service on in the accessibility settings. */
        fun isEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, TypingService::class.java)
            val enabled = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Appends text to the focused editable field; false when no such field has focus. */
    fun type(text: String): Boolean {
        val field = focusedField(rootInActiveWindow) ?: return false
        val before = if (field.isShowingHintText) "" else field.text ?: ""
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "$before$text")
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    private fun focusedField(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null || node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) focusedField(node.getChild(i))?.let { return it }
        return null
    }
}
