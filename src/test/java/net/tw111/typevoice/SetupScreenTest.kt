package net.tw111.typevoice

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachStepShowsItsStateAndItsButtonAsksForIt() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        val status = { id: Int -> a.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("1. 麥克風權限:未允許", status(R.id.step1Status))
        assertEquals("2. 顯示在其他應用程式上層:未允許", status(R.id.step2Status))
        assertEquals("3. 無障礙服務:未開啟", status(R.id.step3Status))

        a.findViewById<TextView>(R.id.btnMic)!!.performClick()
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("1. 麥克風權限:已允許", status(R.id.step1Status))

        a.findViewById<TextView>(R.id.btnOverlay)!!.performClick()
        val overlay = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:net.tw111.typevoice", overlay.dataString)
        a.findViewById<TextView>(R.id.btnAccessibility)!!.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        enableServices("com.other/.Reader")
        screen.pause().resume()
        assertEquals("2. 顯示在其他應用程式上層:已允許", status(R.id.step2Status))
        assertEquals("3. 無障礙服務:未開啟", status(R.id.step3Status))
        enableServices("com.other/.Reader:net.tw111.typevoice/.TypingService")
        screen.pause().resume()
        assertEquals("3. 無障礙服務:已開啟", status(R.id.step3Status))
    }

    @Test
    fun startNeedsStepTwoAndStopEndsTheBubble() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.btnStart)!!.performClick()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("請先完成第 2 步:允許顯示在其他應用程式上層", ShadowToast.getTextOfLatestToast())

        ShadowSettings.setCanDrawOverlays(true)
        a.findViewById<TextView>(R.id.btnStart)!!.performClick()
        val bubble = ComponentName(app, BubbleService::class.java)
        assertEquals(bubble, shadowOf(app).nextStartedService.component)
        a.findViewById<TextView>(R.id.btnStop)!!.performClick()
        assertEquals(bubble, shadowOf(app).nextStoppedService.component)
    }

    private fun enableServices(value: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)
}
