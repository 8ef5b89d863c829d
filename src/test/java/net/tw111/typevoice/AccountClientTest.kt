package net.tw111.typevoice

import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        server.start()
        Prefs.setApiHost(app, "http://127.0.0.1:${server.port}")
    }

    @After
    fun stopServer() = server.shutdown()

    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    private fun form(r: RecordedRequest): Map<String, String> = r.body.readUtf8().split("&").associate {
        val (k, v) = it.split("=", limit = 2)
        java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
    }

    private fun bound(key: String = "k1") {
        Prefs.setApiKey(app, key)
        Prefs.setAccountEmail(app, "me@example.com")
    }

    @Test
    fun bindSendsTheDeviceAndKeepsTheKeyAndEmail() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        answer("""{"ok":true,"api_key":"k1","seats_used":1,"seats_total":3}""")
        val r = AccountClient.bind(app, "me@example.com", "pw")
        assertTrue(r.ok)
        assertEquals(1 to 3, r.seatsUsed to r.seatsTotal)
        val sent = server.takeRequest()
        assertEquals("/api/device/bind.php", sent.path)
        assertNull(sent.getHeader("X-API-Key"))
        val f = form(sent)
        assertEquals(listOf("bind", "me@example.com", "pw", "dev-1", "android"),
            listOf(f["action"], f["email"], f["password"], f["device_id"], f["platform"]))
        assertTrue(f.keys.containsAll(listOf("device_label", "device_model", "os_version", "app_version")))
        assertEquals("k1", Prefs.apiKey(app))
        assertEquals("me@example.com", Prefs.accountEmail(app))

        answer("""{"ok":true,"valid":true,"plan_status":"unpaid","paid_until":null,"days_left":null}""")
        val plan = AccountClient.check(app)
        assertEquals("unpaid", plan.planStatus)
        assertEquals("", plan.paidUntil)
        assertEquals(AccountClient.NO_DAYS, plan.daysLeft)
        assertEquals("k1", server.takeRequest().getHeader("X-API-Key"))
        assertTrue(Prefs.lastCheck(app) > 0)
    }

    @Test
    fun withoutAKeyCheckAndUnbindSendNothingAndUnbindClearsOnlyOnOk() {
        assertEquals("no_key", AccountClient.check(app).error)
        assertEquals("no_key", AccountClient.unbind(app).error)
        assertEquals(0, server.requestCount)
        bound()
        answer("""{"ok":false,"error":"server"}""")
        assertFalse(AccountClient.unbind(app).ok)
        assertEquals("k1", Prefs.apiKey(app))
        answer("""{"ok":true}""")
        assertTrue(AccountClient.unbind(app).ok)
        assertEquals("", Prefs.apiKey(app))
        assertEquals("", Prefs.accountEmail(app))
    }

    @Test
    fun googleBindKeepsTheStoredEmailWhenTheServerSendsNone() {
        bound("old")
        answer("""{"ok":true,"api_key":"g1","member_email":""}""")
        assertTrue(AccountClient.googleBind(app, "token").ok)
        assertEquals("/api/device/google.php", server.takeRequest().path)
        assertEquals("g1", Prefs.apiKey(app))
        assertEquals("me@example.com", Prefs.accountEmail(app))
    }

    @Test
    fun linkPairingSavesTheKeyWhenApprovedAndStaysPendingOffline() {
        answer("""{"ok":true,"code":"ABCD","secret":"s","interval":1,"expires_in":300}""")
        val start = AccountClient.linkStart(app)
        assertEquals(listOf("ABCD", "s"), listOf(start.code, start.secret))
        assertEquals(2 to 300, start.intervalSec to start.ttlSec)
        answer("""{"ok":true,"status":"pending"}""")
        assertEquals("pending", AccountClient.linkPoll(app, "ABCD", "s").status)
        assertEquals("", Prefs.apiKey(app))
        answer("""{"ok":true,"status":"approved","api_key":"w1","member_email":"web@example.com"}""")
        assertEquals("approved", AccountClient.linkPoll(app, "ABCD", "s").status)
        assertEquals("w1", Prefs.apiKey(app))
        assertEquals("web@example.com", Prefs.accountEmail(app))
        server.shutdown()
        val offline = AccountClient.linkPoll(app, "ABCD", "s")
        assertEquals("pending" to "network", offline.status to offline.result.error)
    }

    @Test
    fun dictionarySyncSendsLinesAndReadsTerms() {
        bound()
        answer("""{"ok":true}""")
        assertTrue(AccountClient.dictSet(app, listOf("alpha", "beta")))
        val set = server.takeRequest()
        assertEquals("k1", set.getHeader("X-API-Key"))
        assertEquals("alpha\nbeta", form(set)["terms"])
        answer("""{"ok":true,"terms":["alpha"," ","beta"]}""")
        assertEquals(listOf("alpha", "beta"), AccountClient.dictGet(app))
        answer("""{"ok":true}""")
        assertEquals(emptyList<String>(), AccountClient.dictGet(app))
        answer("""{"ok":false}""")
        assertNull(AccountClient.dictGet(app))
    }

    @Test
    fun referralFiguresAndRefereeList() {
        bound()
        answer("""{"ok":true,"code":"R1","link":"https://x/r/R1","rate_bp":1250,
            "per_referral_cents":300,"monthly_fee_cents":1000,"qualified":2}""")
        val ref = AccountClient.referral(app)!!
        assertEquals(listOf("R1", "https://x/r/R1"), listOf(ref.code, ref.link))
        assertEquals(2, ref.qualified)
        assertEquals("12.5", ref.ratePct())
        assertEquals("30", ref.copy(rateBp = 3000).ratePct())
        assertEquals(4, ref.breakEvenCount())
        assertEquals(0, ref.copy(perReferralCents = 0).breakEvenCount())

        answer("""{"ok":true,"items":[{"email":"a@x","plan_status":"active"},7,{"email":"b@x","plan_status":"trial"}]}""")
        val list = AccountClient.referralList(app)
        assertEquals(2, list.total)
        assertEquals(listOf("付費中" to true, "試用中" to false), list.items.map { it.label() to it.earning() })
        assertEquals("已註冊", list.items[0].copy(planStatus = "").label())
        server.takeRequest()
        val sent = form(server.takeRequest())
        assertEquals(listOf("referral_list", "100", "0"), listOf(sent["action"], sent["limit"], sent["offset"]))
    }

    @Test
    fun aBodyThatIsNotJsonIsANetworkError() {
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
        assertEquals("network", AccountClient.bind(app, "me@example.com", "pw").error)
    }
}
