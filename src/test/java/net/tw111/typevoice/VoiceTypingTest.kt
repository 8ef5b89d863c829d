package net.tw111.typevoice

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The bubble that btnStart starts, DeviceAsr and the accessibility service, as the app joins them. */
@Suppress("DEPRECATION") // ShadowAccessibilityNodeInfo tracks the nodes that obtain() makes
@RunWith(RobolectricTestRunner::class)
class VoiceTypingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val field = AccessibilityNodeInfo.obtain()
    private val typer = Robolectric.setupService(TypingService::class.java)

    @Before
    fun grantSteps() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        ShadowSettings.setCanDrawOverlays(true)
        field.isEditable = true
        field.isFocused = true
        field.text = "Note: "
        val root = AccessibilityNodeInfo.obtain()
        Shadow.extract<ShadowAccessibilityNodeInfo>(root).addChild(field)
        shadowOf(typer).setRootInActiveWindow(root)
    }

    private fun startBubble(): View {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnStart)!!.performClick()
        val service = Robolectric.buildService(BubbleService::class.java, shadowOf(app).nextStartedService).create().get()
        val wm = service.getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.last()
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun tap(v: View) {
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_UP, 10f, 10f)
    }

    private fun dictate(bubble: View, text: String) {
        tap(bubble)
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnReadyForSpeech(Bundle())
        tap(bubble)
        rec.triggerOnResults(said(text))
    }

    private fun said(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun tapSpeakTapTypesIntoTheFocusedField() {
        Prefs.setDeviceLangTag(app, "en-US")
        val bubble = startBubble()
        tap(bubble)
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        rec.triggerOnReadyForSpeech(Bundle())
        rec.triggerOnResults(said("hello"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        rec.triggerOnReadyForSpeech(Bundle())
        tap(bubble)
        rec.triggerOnResults(said("world"))
        val typed = Shadow.extract<ShadowAccessibilityNodeInfo>(field).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, typed.first)
        assertEquals("Note: hello world",
            typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertEquals(app.getColor(R.color.idle_gray), color(bubble))

        tap(bubble)
        assertEquals(app.getColor(R.color.rec_red), color(bubble))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        assertEquals("錄音出錯", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getColor(R.color.idle_gray), color(bubble))
    }

    @Test
    fun firstTapPicksTheInstalledModelAndRemembersIt() {
        tap(startBubble())
        val check = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        check.triggerSupportResult(RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(listOf("zh-TW")).build())
        awaitMainLooper { Prefs.deviceLangTag(app).isNotEmpty() }
        assertEquals("zh-TW", Prefs.deviceLangTag(app))
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("zh-TW", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun aDragMovesAndSavesTheBubbleAndTypingWithoutAFieldOrServiceSaysSo() {
        Prefs.setDeviceLangTag(app, "en-US")
        Prefs.saveBubblePos(app, 5, 6)
        val bubble = startBubble()
        touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(bubble, MotionEvent.ACTION_MOVE, 110f, 210f)
        touch(bubble, MotionEvent.ACTION_UP, 110f, 210f)
        assertEquals(105 to 206, Prefs.bubblePos(app))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        field.isFocused = false
        dictate(bubble, "hi")
        assertEquals("沒有可輸入的文字欄位", ShadowToast.getTextOfLatestToast())
        typer.onDestroy()
        dictate(bubble, "hi")
        assertEquals("請先開啟 TypeVoice 的無障礙服務", ShadowToast.getTextOfLatestToast())
    }

    private fun color(bubble: View) =
        ((bubble as TextView).background as android.graphics.drawable.GradientDrawable).color!!.defaultColor
}

/** Runs the main looper until checkSupport's executor thread has posted its answer and done holds. */
fun awaitMainLooper(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < until) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
