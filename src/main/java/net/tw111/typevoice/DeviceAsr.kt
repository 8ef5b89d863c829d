/*
 * Runs continuous dictation on Android's on-device SpeechRecognizer. A segment that ends with a
 * result, a no-match or a speech timeout makes the recognizer start listening again on the main
 * thread after a short delay, and each finished segment is added to one text buffer. The companion
 * helpers map language codes to device tags, check whether a model is installed (starting a
 * download when one can be installed), build a diagnostic string and turn error codes into
 * messages. start first calls stop, which tears down any earlier session. stopListening lets the
 * current segment finish so its text is kept, while stop cancels at once and sends no callback.
 * The finished, userStopped and listening flags are shared by the listener callbacks, the posted
 * restarts and the stop methods, and each path sets finished before it delivers onFinal or
 * onError.
 */
package net.tw111.typevoice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.concurrent.Executors

/**
 * 裝置端語音辨識:用系統 SpeechRecognizer 的裝置端模式,每段辨識結束後重啟接力聽。
 */
class DeviceAsr(private val ctx: Context) {
    companion object {
        const val TAG = "LindaASR"

        // 有裝置端辨識支線的語言代碼
        private val DEVICE_CAPABLE =
            listOf("zh", "en", "ja", "ko", "yue", "es", "fr", "de", "vi", "th", "id")

        // checkSupport 的回呼共用這一條執行緒
        private val supportExecutor = Executors.newSingleThreadExecutor()

        /** 該語系在裝置端支線的 language tag(依優先序) */
        fun deviceTagFor(code: String): List<String> = when (code) {
            "en" -> listOf("en-US", "en-GB")
            "zh" -> listOf("cmn-Hant-TW", "zh-TW", "zh-Hant-TW", "cmn-Hans-CN", "zh-CN")
            "yue" -> listOf("yue-Hant-HK", "zh-HK")
            "ja" -> listOf("ja-JP")
            "ko" -> listOf("ko-KR")
            "es" -> listOf("es-ES", "es-US")
            "fr" -> listOf("fr-FR")
            "de" -> listOf("de-DE")
            "vi" -> listOf("vi-VN")
            "th" -> listOf("th-TH")
            "id" -> listOf("id-ID")
            else -> listOf("cmn-Hant-TW", "zh-TW")
        }

        /**
         * Goes through the caller's list in its own order, not DEVICE_CAPABLE's order:
         * ["xx","ja","en"] gives "ja". It returns "" when no code qualifies.
         */
        fun primaryDeviceCode(codes: List<String>) =
            codes.firstOrNull { it in DEVICE_CAPABLE } ?: ""

        /**
         * Picks the first candidate that is installed, then the first one that can be installed,
         * and otherwise the first candidate even if it is unsupported. Matching ignores case:
         * candidates [cmn-Hant-TW, zh-TW] with installed [zh-tw] gives "zh-TW". candidates must
         * not be empty, because first() throws on an empty list.
         */
        fun pickSupported(candidates: List<String>, installed: List<String>, installable: List<String>): String {
            return candidates.firstOrNull { c -> installed.any { it.equals(c, true) } }
                ?: candidates.firstOrNull { c -> installable.any { it.equals(c, true) } }
                ?: candidates.first()
        }

        /**
         * The API-level check runs first, so isOnDeviceRecognitionAvailable is never called below
         * Android 12 (S), where it does not exist.
         */
        fun isAvailable(ctx: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)

        /**
         * UNKNOWN means the state could not be learned: the Android version is too old, the
         * recognizer could not be created, or the query failed.
         */
        enum class LangState { READY, DOWNLOADING, NOT_SUPPORTED, UNKNOWN }

        /** 查裝置端模型:候選任一已裝 → READY;候選可裝 → 觸發背景下載 → DOWNLOADING */
        fun checkSupport(
            ctx: Context,
            candidates: List<String>,
            onResult: (LangState, String, String) -> Unit
        ) {
            // checkRecognitionSupport needs Android 13. Each early return calls onResult on the
            // caller's thread and falls back to the first candidate, so the caller gets exactly
            // one answer on every path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onResult(LangState.UNKNOWN, "Android 13 以下無法查詢語言模型狀態", candidates.first())
                return
            }
            if (!isAvailable(ctx)) {
                onResult(LangState.NOT_SUPPORTED, "這台裝置沒有裝置端辨識器", candidates.first())
                return
            }
            // This recognizer exists only for this one query and is destroyed in whichever support
            // callback arrives.
            val recognizer = try {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
            } catch (e: Throwable) {
                onResult(LangState.UNKNOWN, "建立辨識器失敗: ${e.message}", candidates.first())
                return
            }
            // Only the first candidate goes into the intent. The support result lists languages
            // across the device, and pickSupported then chooses among all the candidates.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, candidates.first())
            }
            recognizer.checkRecognitionSupport(
                intent, supportExecutor,
                object : RecognitionSupportCallback {
                    override fun onSupportResult(s: RecognitionSupport) {
                        val installed = s.installedOnDeviceLanguages
                        val available = s.supportedOnDeviceLanguages
                        val pending = s.pendingOnDeviceLanguages
                        val chosen = pickSupported(candidates, installed, available)
                        Log.i(TAG, "語言查詢 候選=$candidates 選中=$chosen " +
                                "已裝=$installed 下載中=$pending")
                        // Installed wins over pending, and pending wins over installable. If the
                        // model can be installed but is not yet present, a download is started and
                        // DOWNLOADING is reported, even when the trigger throws.
                        val state = when {
                            installed.any { it.equals(chosen, true) } -> LangState.READY
                            pending.any { it.equals(chosen, true) } -> LangState.DOWNLOADING
                            available.any { it.equals(chosen, true) } -> {
                                Log.i(TAG, "觸發 $chosen 模型下載")
                                try {
                                    recognizer.triggerModelDownload(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, chosen)
                                    })
                                } catch (e: Throwable) { Log.w(TAG, "觸發下載失敗: ${e.message}") }
                                LangState.DOWNLOADING
                            }
                            else -> LangState.NOT_SUPPORTED
                        }
                        // The support callback runs on supportExecutor, so destroy and onResult
                        // are posted to the main thread.
                        Handler(ctx.mainLooper).post {
                            recognizer.destroy(); onResult(state, "已裝:${installed.joinToString()}", chosen)
                        }
                    }
                    override fun onError(error: Int) {
                        Log.w(TAG, "語言查詢失敗 code=$error")
                        Handler(ctx.mainLooper).post {
                            recognizer.destroy()
                            onResult(LangState.UNKNOWN, "查詢失敗(代碼 $error)", candidates.first())
                        }
                    }
                })
        }

        /** 診斷:回傳狀態字串(廠牌/版本/裝置端可用性/系統辨識服務) */
        fun diagnose(ctx: Context): String {
            val sb = StringBuilder()
            sb.append("SDK=${Build.VERSION.SDK_INT} 廠牌=${Build.MANUFACTURER}/${Build.MODEL}")
            sb.append(" SDK>=31=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.S}")
            // Each probe is wrapped in its own try, so a failing call records a note or false and
            // the rest of the report is still built.
            val availability = try {
                SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
            } catch (e: Throwable) {
                sb.append(" [查詢例外:${e.message}]"); false
            }
            sb.append(" 裝置端可用=$availability")
            sb.append(" 一般辨識器可用=${
                try { SpeechRecognizer.isRecognitionAvailable(ctx) } catch (e: Throwable) { false }
            }")
            val svc = try {
                // This reads the system's selected recognition service. When it cannot be read the
                // value is null, and the report shows "(讀不到)".
                Settings.Secure.getString(ctx.contentResolver, "voice_recognition_service")
            } catch (e: Throwable) { null }
            sb.append(" 系統辨識服務=${svc ?: "(讀不到)"}")
            Log.i(TAG, sb.toString())
            return sb.toString()
        }

        /**
         * langName appears only in the two messages about language packs. A code not listed here
         * gets a generic message that includes the numeric code.
         */
        fun errorText(code: Int, langName: String = "這個語言"): String = when (code) {
            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                "網路錯誤(裝置端不該出現)"
            SpeechRecognizer.ERROR_AUDIO -> "錄音出錯"
            SpeechRecognizer.ERROR_SERVER -> "辨識服務錯誤"
            SpeechRecognizer.ERROR_CLIENT -> "辨識器內部錯誤"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "沒有偵測到說話"
            SpeechRecognizer.ERROR_NO_MATCH -> "沒有聽清楚,請再說一次"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "辨識器忙碌中"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "沒有麥克風權限"
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "這台裝置沒有${langName}的離線語音包"
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "${langName}的離線語音包尚未下載"
            else -> "辨識失敗(代碼 $code)"
        }

        /**
         * Returns the LANG_SHORT entry at the index of the first LANG_CODES entry whose device
         * tags contain the tag, ignoring case. If none matches it returns the generic name.
         */
        fun langNameForTag(tag: String) = Prefs.LANG_CODES
            .indexOfFirst { code -> deviceTagFor(code).any { it.equals(tag, true) } }
            .let { if (it >= 0) Prefs.LANG_SHORT[it] else "這個語言" }
    }

    /**
     * onRms and onPartial have empty defaults. For a session that start set up, onFinal or onError
     * is delivered at most once.
     */
    interface Callback {
        fun onRms(level: Float) {}
        /** 相對於本次開始聽寫的累計分段文字 */
        fun onPartial(text: String) {}
        fun onFinal(text: String)
        fun onError(code: Int, message: String)
    }

    /**
     * Restarts are posted to this handler, so removeCallbacksAndMessages(null) in stop and release
     * also drops any pending restart.
     */
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var intent: Intent? = null
    private var cb: Callback? = null
    private val done = StringBuilder()   // 已結束的分段(本次開始後累積)
    private var finished = false
    private var userStopped = false  // 使用者按停止:不再自動重啟
    private var listening = false    // onReadyForSpeech~onError/onResults 之間為 true(說完到結果送達也算)
    /**
     * Counts only consecutive busy errors. It is reset by start and by every onResults.
     */
    private var consecutiveErrors = 0
    private var langName = "這個語言"

    /**
     * stop sets finished and userStopped, so they have to be cleared after it runs. When on-device
     * recognition is unavailable, onError(-1) is sent and no recognizer is created.
     */
    fun start(languageTag: String, callback: Callback) {
        stop()
        cb = callback
        finished = false
        userStopped = false
        listening = false
        consecutiveErrors = 0
        done.setLength(0)
        langName = langNameForTag(languageTag)
        if (!isAvailable(ctx)) {
            callback.onError(-1, "這台裝置沒有可用的離線辨識")
            return
        }
        val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { listening = true }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                // Maps roughly -2..10 dB onto 0..1: rmsdB 4 gives (4+2)/12 = 0.5. Values outside
                // the range are clamped.
                cb?.onRms(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onError(error: Int) {
                // Ignores callbacks that arrive after the session has already delivered its final
                // result or error.
                if (finished) return
                listening = false
                Log.w(TAG, "裝置端辨識段落結束 code=$error (${errorText(error, langName)})")
                // Silence and no-match are treated as a normal end of a segment, so listening
                // restarts after the base 80 ms and consecutiveErrors is not counted.
                val retryable = error == SpeechRecognizer.ERROR_NO_MATCH ||
                    error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                if (!userStopped && retryable) {
                    restart(0); return
                }
                // 忙碌:每次重啟前多等一點
                if (!userStopped && error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    // Each busy error waits a fixed 80+300 ms before restarting. Up to five busy
                    // errors in a row are retried, and the sixth ends the session.
                    consecutiveErrors++
                    if (consecutiveErrors <= 5) { restart(300); return }
                }
                // Any other error, or any error after the user pressed stop, ends the session. If
                // text was already collected it is delivered as final and the error is dropped.
                finished = true
                if (done.isNotEmpty()) cb?.onFinal(done.toString())
                else cb?.onError(error, errorText(error, langName))
                release()
            }
            override fun onResults(results: Bundle?) {
                if (finished) return
                listening = false
                consecutiveErrors = 0
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // append ignores a null or blank result, so an empty segment leaves the buffer
                // unchanged.
                append(text)
                // 使用者還沒按停止 → 重啟接力聽
                if (!userStopped) { restart(0); return }
                finished = true
                cb?.onFinal(done.toString())
                release()
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                // The partial text is everything collected so far joined with the current segment,
                // so the caller can replace its display with it directly.
                if (!text.isNullOrEmpty()) cb?.onPartial(join(done.toString(), text))
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // 靜音判定時間拉長到 1 分鐘
        intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 60000L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 60000L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000L)
        }
        // listening stays false until onReadyForSpeech arrives. A stopListening call before that
        // point finalizes without waiting.
        r.startListening(intent)
    }

    /** 重啟接力聽(延遲 80ms 再加上 extraDelayMs) */
    private fun restart(extraDelayMs: Long) {
        // finished and userStopped are checked again because a stop may have come during the
        // delay. If startListening throws, the session ends with the collected text, or with error
        // -1 when nothing was collected.
        main.postDelayed({
            if (finished || userStopped) return@postDelayed
            try {
                recognizer?.startListening(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "接力重開失敗: ${e.message}")
                finished = true
                if (done.isNotEmpty()) cb?.onFinal(done.toString())
                else cb?.onError(-1, "辨識中斷")
                release()
            }
        }, 80 + extraDelayMs)
    }

    /**
     * done is rebuilt from the joined string, because join works on plain strings.
     */
    private fun append(seg: String?) {
        if (seg.isNullOrBlank()) return
        val merged = join(done.toString(), seg)
        done.setLength(0); done.append(merged)
    }

    /**
     * A space goes in only when both boundary characters are ASCII letters or digits:
     * "hello"+"world" gives "hello world", "你好"+"world" gives "你好world", and "abc"+",x" gives
     * "abc,x".
     */
    private fun join(a: String, b: String): String {
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        val sep = if (a.last().isLetterOrDigit() && a.last().code < 128
            && b.first().isLetterOrDigit() && b.first().code < 128) " " else ""
        return a + sep + b
    }

    /** 使用者要結束聽寫 */
    fun stopListening() {
        // userStopped is set before anything else, so a later onResults or error finalizes instead
        // of restarting.
        userStopped = true
        if (finished) return
        if (listening) {
            try {
                // 辨識器正在聽 → 通知收尾,結果由 onResults 送出
                recognizer?.stopListening()
            } catch (e: Exception) { }
        } else {
            // 辨識器不在聽 → 不會有結束事件,直接送出目前累積的分段
            finished = true
            // This can deliver an empty string when no segment has finished. release also drops a
            // restart that is waiting in the delay.
            cb?.onFinal(done.toString())
            release()
        }
    }

    /**
     * Ends the session without calling onFinal or onError. Text collected in done is discarded.
     */
    fun stop() {
        userStopped = true
        finished = true
        main.removeCallbacksAndMessages(null)
        try { recognizer?.cancel() } catch (e: Exception) { }
        release()
    }

    /**
     * Safe to call more than once: the recognizer is set to null after destroy, and later calls do
     * nothing.
     */
    private fun release() {
        main.removeCallbacksAndMessages(null)
        try { recognizer?.destroy() } catch (e: Exception) { }
        recognizer = null
        listening = false
    }
}
