package net.tw111.typevoice

import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.time.Duration
import net.tw111.typevoice.DeviceAsr.Companion.LangState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DeviceAsrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val finals = mutableListOf<String>()
    private val errors = mutableListOf<Int>()
    private lateinit var asr: DeviceAsr
    private lateinit var rec: ShadowSpeechRecognizer

    @Before
    fun listen() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        asr = DeviceAsr(app)
        asr.start("en-US", object : DeviceAsr.Callback {
            override fun onFinal(text: String) { finals += text }
            override fun onError(code: Int, message: String) { errors += code }
        })
        rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnReadyForSpeech(Bundle())
    }

    @After
    fun end() = asr.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun segment(text: String) {
        rec.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
        idle()
    }

    @Test
    fun segmentsJoinWithASpaceOnlyBetweenAsciiWordsAndAStopWhileIdleDeliversAtOnce() {
        listOf("hello", "world", "2", "你好", "世界", "ok").forEach { rec.triggerOnReadyForSpeech(Bundle()); segment(it) }
        asr.stopListening()
        assertEquals(listOf("hello world 2你好世界ok"), finals)
        assertTrue(rec.isDestroyed)
    }

    @Test
    fun aStopAfterTheEndOfSpeechWaitsForTheLastSegment() {
        segment("hello")
        rec.triggerOnReadyForSpeech(Bundle())
        rec.triggerOnEndOfSpeech()
        asr.stopListening()
        assertEquals(emptyList<String>(), finals)
        segment("world")
        assertEquals(listOf("hello world"), finals)
        assertTrue(rec.isDestroyed)
    }

    @Test
    fun silenceRestartsAndABusyRecognizerEndsOnTheSixthBusyError() {
        rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        rec.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        idle()
        repeat(5) { rec.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); idle() }
        assertEquals(emptyList<Int>(), errors)
        assertFalse(rec.isDestroyed)
        rec.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertEquals(listOf(SpeechRecognizer.ERROR_RECOGNIZER_BUSY), errors)
        assertTrue(rec.isDestroyed)
    }

    @Test
    fun anErrorAfterSomeTextDeliversThatText() {
        segment("hello")
        rec.triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        assertEquals(listOf("hello"), finals)
        assertEquals(emptyList<Int>(), errors)
    }

    @Test
    fun checkSupportJudgesTheChosenTag() {
        fun check(support: RecognitionSupport.Builder): Pair<LangState, String> {
            var answer: Pair<LangState, String>? = null
            DeviceAsr.checkSupport(app, listOf("cmn-Hant-TW", "zh-TW")) { state, _, tag -> answer = state to tag }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(support.build())
            awaitMainLooper { answer != null }
            return answer!!
        }
        assertEquals(LangState.READY to "zh-TW", check(RecognitionSupport.Builder()
            .setInstalledOnDeviceLanguages(listOf("zh-tw")).setSupportedOnDeviceLanguages(listOf("cmn-Hant-TW"))))
        assertEquals(LangState.DOWNLOADING to "zh-TW",
            check(RecognitionSupport.Builder().setSupportedOnDeviceLanguages(listOf("zh-TW"))))
        val download = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).latestModelDownloadIntent
        assertEquals("zh-TW", download!!.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(LangState.NOT_SUPPORTED to "cmn-Hant-TW", check(RecognitionSupport.Builder()))
    }

    @Test
    fun pickSupportedPrefersInstalledThenInstallableThenTheFirstCandidate() {
        val tags = listOf("a-A", "b-B", "c-C")
        assertEquals("c-C", DeviceAsr.pickSupported(tags, listOf("C-c"), listOf("a-A")))
        assertEquals("b-B", DeviceAsr.pickSupported(tags, emptyList(), listOf("c-C", "b-b")))
        assertEquals("a-A", DeviceAsr.pickSupported(tags, emptyList(), emptyList()))
    }

    @Test
    fun diagnosisAndMessagesNameTheRecognizerAndTheLanguage() {
        assertTrue(DeviceAsr.isAvailable(app))
        assertTrue(DeviceAsr.diagnose(app).contains("裝置端可用=true"))
        assertEquals("這個語言", DeviceAsr.langNameForTag("en-US"))
        assertEquals("這台裝置沒有這個語言的離線語音包", DeviceAsr.errorText(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED))
        assertEquals("日文的離線語音包尚未下載", DeviceAsr.errorText(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "日文"))
        assertEquals("辨識失敗(代碼 99)", DeviceAsr.errorText(99))
    }
}
