package net.tw111.typevoice

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import kotlin.math.hypot

/** 懸浮麥克風泡泡:點一下開始聽寫、再點一下結束;拖曳可移動並記住位置。 */
class BubbleService : Service(), DeviceAsr.Callback {
    private enum class State(val color: Int) {
        IDLE(R.color.idle_gray), LISTENING(R.color.rec_red), PROCESSING(R.color.proc_amber)
    }

    private lateinit var wm: WindowManager
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var bubble: TextView
    private lateinit var asr: DeviceAsr
    private var state = State.IDLE
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragged = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        asr = DeviceAsr(this)
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val size = (64 * resources.displayMetrics.density).toInt()
        // (-1, -1):還沒拖過,放在左側預設位置
        val (x, y) = Prefs.bubblePos(this).takeIf { it != Pair(-1, -1) } ?: Pair(0, size * 3)
        lp = WindowManager.LayoutParams(size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = x
            this.y = y
        }
        bubble = TextView(this).apply {
            text = "說"
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.text_primary))
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            setOnTouchListener(::onTouch)
        }
        paint(State.IDLE)
        wm.addView(bubble, lp)
    }

    override fun onDestroy() {
        asr.stop()
        wm.removeView(bubble)
        super.onDestroy()
    }

    private fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; dragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                if (dragged || hypot(dx, dy) > ViewConfiguration.get(this).scaledTouchSlop) {
                    dragged = true
                    lp.x = startX + dx.toInt()
                    lp.y = startY + dy.toInt()
                    wm.updateViewLayout(v, lp)
                }
            }
            MotionEvent.ACTION_UP -> if (dragged) Prefs.saveBubblePos(this, lp.x, lp.y) else toggle()
        }
        return true
    }

    private fun toggle() {
        when (state) {
            State.IDLE -> listen()
            State.LISTENING -> { paint(State.PROCESSING); asr.stopListening() }
            State.PROCESSING -> {}
        }
    }

    /** 用記住的語言;還沒有就查裝置端模型,已裝才記住 */
    private fun listen() {
        val saved = Prefs.deviceLangTag(this)
        if (saved.isNotEmpty()) return start(saved)
        val candidates = DeviceAsr.deviceTagFor(DeviceAsr.primaryDeviceCode(Prefs.languageCodes(this)))
        DeviceAsr.checkSupport(this, candidates) { langState, message, tag ->
            when (langState) {
                DeviceAsr.Companion.LangState.READY -> { Prefs.setDeviceLangTag(this, tag); start(tag) }
                DeviceAsr.Companion.LangState.UNKNOWN -> start(tag)
                else -> toast(message)
            }
        }
    }

    private fun start(tag: String) {
        paint(State.LISTENING)
        asr.start(tag, this)
    }

    override fun onFinal(text: String) {
        paint(State.IDLE)
        val typer = TypingService.instance
        if (typer == null) toast("請先開啟 TypeVoice 的無障礙服務")
        else if (!typer.type(text)) toast("沒有可輸入的文字欄位")
    }

    override fun onError(code: Int, message: String) {
        paint(State.IDLE)
        toast(message)
    }

    private fun paint(s: State) {
        state = s
        (bubble.background as GradientDrawable).setColor(getColor(s.color))
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
