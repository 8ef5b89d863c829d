/*
 * Talks to the account server over HTTP to bind this device to a member account, and then uses the
 * stored device key for plan checks, unbinding, dictionary sync and referral data. Binding can go
 * three ways: email and password, a Google ID token, or web pairing, where linkStart gets a code
 * and secret that linkPoll then sends until the server gives a status. A successful bind writes
 * the key, account email and last-check time through Prefs. Each keyed call reads the key back
 * from Prefs and returns its failure value without any request when the key is empty. Every
 * request uses one shared OkHttp client and blocks the calling thread until it gets a response or
 * a timeout.
 */
package net.tw111.typevoice

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AccountClient {
    // 裝置綁定端點（bind/check/unbind、字典與推薦皆走此處）
    private const val BIND_PATH = "/api/device/bind.php"

    /**
     * Connect timeout is 10 s and read timeout is 30 s. A call that exceeds either throws, and
     * each method's catch block turns that into its own failure value.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * One shape for every account action's reply. Fields the server leaves out keep these
     * defaults, so a missing field looks the same as zero, false or empty. daysLeft is the
     * exception, because it uses NO_DAYS. linkPoll fills only the first six fields.
     */
    data class Result(
        val ok: Boolean,
        val error: String = "",
        val message: String = "",
        val apiKey: String = "",
        val seatsUsed: Int = 0,
        val seatsTotal: Int = 0,
        val valid: Boolean = false,
        val planStatus: String = "",
        val paidUntil: String = "",
        val memberEmail: String = "",
        val expiresAt: String = "",
        // 伺服器未提供 days_left 時為 NO_DAYS
        val daysLeft: Int = NO_DAYS,
        val extraCalls: Int = 0,
        val extraCallsUsable: Boolean = false,
    )

    /**
     * Check daysLeft against this constant, not against 0, because 0 is a day count the server can
     * really send.
     */
    const val NO_DAYS = Int.MIN_VALUE

    /**
     * Google 登入綁定：idToken 交給伺服器驗證後換取裝置金鑰。
     * oauth web client id。
     */
    const val GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com"
    /**
     * Unlike the bind endpoint, the request body for this path carries no action field.
     */
    private const val GOOGLE_PATH = "/api/device/google.php"

    /**
     * Posts without an X-API-Key header. On success it stores the returned key and last-check
     * time. It stores the email only when the server sends member_email, so otherwise the
     * previously saved email is left as it was.
     */
    fun googleBind(ctx: Context, idToken: String): Result {
        return post(FormBody.Builder()
            .add("id_token", idToken)
            .add("device_id", DeviceId.get(ctx))
            .add("device_label", DeviceId.label())
            .add("device_model", DeviceId.model())
            .add("os_version", DeviceId.osVersion())
            .add("platform", "android")
            .add("app_version", BuildConfig.VERSION_NAME)
            .build(), path = GOOGLE_PATH).also { r ->
            if (r.ok && r.apiKey.isNotEmpty()) {
                // Both conditions are needed: ok with an empty api_key leaves all preferences
                // untouched.
                Prefs.setApiKey(ctx, r.apiKey)
                if (r.memberEmail.isNotEmpty()) Prefs.setAccountEmail(ctx, r.memberEmail)
                Prefs.setLastCheck(ctx, System.currentTimeMillis())
            }
        }
    }

    /** 綁定：用帳號密碼換取裝置金鑰。 */
    fun bind(ctx: Context, email: String, password: String): Result {
        // post gets no key argument here, so the request goes to BIND_PATH with no X-API-Key
        // header.
        return post(FormBody.Builder()
            .add("action", "bind")
            .add("email", email)
            .add("password", password)
            .add("device_id", DeviceId.get(ctx))
            .add("device_label", DeviceId.label())
            .add("device_model", DeviceId.model())
            .add("os_version", DeviceId.osVersion())
            .add("platform", "android")
            .add("app_version", BuildConfig.VERSION_NAME)
            .build()).also { r ->
            if (r.ok && r.apiKey.isNotEmpty()) {
                Prefs.setApiKey(ctx, r.apiKey)
                // Saves the email exactly as the user typed it, not the server's member_email.
                Prefs.setAccountEmail(ctx, email)
                Prefs.setLastCheck(ctx, System.currentTimeMillis())
            }
        }
    }

    private const val LINK_PATH = "/api/device/link.php"

    // 裝置網頁配對。start 與 poll 皆不帶 X-API-Key。
    data class LinkStart(
        val ok: Boolean, val code: String = "", val secret: String = "",
        val url: String = "", val intervalSec: Int = 3, val ttlSec: Int = 600, val message: String = "",
    )
    /**
     * status comes from the server's reply, or from the fallback rules in linkPoll.
     */
    data class LinkPoll(val status: String, val result: Result)  // 連線失敗時 status 為 pending

    /**
     * Starts web pairing without any key. linkPoll needs only the code and secret from the reply.
     * Any exception, including an unparseable body, gives ok=false with a fixed message.
     */
    fun linkStart(ctx: Context): LinkStart {
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + LINK_PATH)
                .post(FormBody.Builder()
                    .add("action", "start")
                    .add("device_id", DeviceId.get(ctx))
                    .add("device_label", DeviceId.label())
                    .add("device_model", DeviceId.model())
                    .add("os_version", DeviceId.osVersion())
                    .add("platform", "android")
                    .add("app_version", BuildConfig.VERSION_NAME)
                    .build())
                .build()
            // use closes the response. A missing body parses as "{}", which gives ok=false with
            // every default.
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                // intervalSec is clamped to 2..30: for example, 1 becomes 2, 60 becomes 30, and a
                // missing value stays 3. ttlSec is used as sent.
                LinkStart(
                    ok = j.optBoolean("ok", false),
                    code = j.optString("code", ""),
                    secret = j.optString("secret", ""),
                    url = j.optString("url", ""),
                    intervalSec = j.optInt("interval", 3).coerceIn(2, 30),
                    ttlSec = j.optInt("expires_in", 600),
                    message = j.optString("message", ""))
            }
        } catch (_: Exception) { LinkStart(false, message = "連不上伺服器") }
    }

    /**
     * Sends only the code and secret, with no device fields and no key. When the status is
     * approved and a key is present, it stores the key exactly as a bind would.
     */
    fun linkPoll(ctx: Context, code: String, secret: String): LinkPoll {
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + LINK_PATH)
                .post(FormBody.Builder()
                    .add("action", "poll")
                    .add("code", code)
                    .add("secret", secret)
                    .build())
                .build()
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                val res = Result(
                    ok = j.optBoolean("ok", false),
                    error = j.optString("error", ""),
                    message = j.optString("message", ""),
                    apiKey = j.optString("api_key", ""),
                    seatsUsed = j.optInt("seats_used", 0),
                    seatsTotal = j.optInt("seats_total", 0),
                )
                // A status sent by the server always wins. Without one, ok=true means "approved"
                // and anything else means "error".
                val status = j.optString("status", if (res.ok) "approved" else "error")
                // The saved email is member_email, or an empty string when the server omits it,
                // and that empty string replaces any earlier email.
                if (status == "approved" && res.apiKey.isNotEmpty()) {
                    Prefs.setApiKey(ctx, res.apiKey)
                    Prefs.setAccountEmail(ctx, j.optString("member_email", ""))
                    Prefs.setLastCheck(ctx, System.currentTimeMillis())
                }
                LinkPoll(status, res)
            }
        } catch (_: Exception) {
            // A network failure is reported as "pending", so a dropped connection looks like a
            // pairing not yet approved, not a final result. error="network" still lets a caller
            // tell the two apart.
            LinkPoll("pending", Result(false, error = "network"))
        }
    }

    /** 檢查：用已存的裝置金鑰查方案狀態。 */
    fun check(ctx: Context): Result {
        val key = Prefs.apiKey(ctx)
        // No key means the server is never contacted, and the caller gets error "no_key".
        if (key.isEmpty()) return Result(false, error = "no_key", message = "尚未綁定裝置")
        return post(FormBody.Builder().add("action", "check").build(), key).also {
            // Only a successful check updates the timestamp. A failed one leaves the earlier time
            // in place.
            if (it.ok) Prefs.setLastCheck(ctx, System.currentTimeMillis())
        }
    }

    /** 解除綁定：成功後清除本機金鑰與帳號信箱。 */
    fun unbind(ctx: Context): Result {
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) return Result(false, error = "no_key", message = "尚未綁定")
        // The local key is cleared only after the server confirms. If the request fails, the key
        // stays, so unbind can be called again.
        return post(FormBody.Builder().add("action", "unbind").build(), key).also {
            if (it.ok) {
                Prefs.setApiKey(ctx, "")
                Prefs.setAccountEmail(ctx, "")
            }
        }
    }

    // POST 到帳號端點（有金鑰時帶 X-API-Key），解析回應為 Result。
    private fun post(body: FormBody, apiKey: String? = null, path: String = BIND_PATH): Result {
        // Shared by bind, googleBind, check and unbind. The path defaults to BIND_PATH.
        return try {
            val b = Request.Builder().url(ApiClient.accountHost() + path)
            // An empty key is treated like null, so the header is left off and never sent blank.
            if (!apiKey.isNullOrEmpty()) b.header("X-API-Key", apiKey)
            val req = b.post(body).build()
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                // The HTTP status code is not checked: a JSON body on an error response is parsed
                // the same way. A body that is not JSON throws here and ends up as the "network"
                // result.
                Result(
                    ok = j.optBoolean("ok", false),
                    error = j.optString("error", ""),
                    message = j.optString("message", ""),
                    apiKey = j.optString("api_key", ""),
                    seatsUsed = j.optInt("seats_used", 0),
                    seatsTotal = j.optInt("seats_total", 0),
                    valid = j.optBoolean("valid", false),
                    planStatus = j.optString("plan_status", ""),
                    paidUntil = if (j.isNull("paid_until")) "" else j.optString("paid_until", ""),
                    memberEmail = j.optString("member_email", ""),
                    expiresAt = if (j.isNull("expires_at")) "" else j.optString("expires_at", ""),
                    // absent/null → NO_DAYS
                    daysLeft = if (j.isNull("days_left")) NO_DAYS else j.optInt("days_left", NO_DAYS),
                    extraCalls = j.optInt("extra_calls", 0),
                    extraCallsUsable = j.optBoolean("extra_calls_usable", false),
                )
            }
        } catch (e: Exception) {
            // 失敗一律回 network 錯誤，讓 UI 顯示連線問題
            Result(false, error = "network", message = e.message ?: "連線失敗")
        }
    }

    // ===== 字典庫（X-API-Key 金鑰，走 /api/device/bind.php 的 dict_get/dict_set）=====

    /** 取伺服器字典；未綁定或失敗回 null。 */
    fun dictGet(ctx: Context): List<String>? {
        // Returns null both when there is no key and on any failure, so null never means an empty
        // dictionary.
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) return null
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + BIND_PATH)
                .header("X-API-Key", key)
                .post(FormBody.Builder().add("action", "dict_get").build())
                .build()
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                // This return leaves dictGet itself. Because use is inline, the response is still
                // closed.
                if (!j.optBoolean("ok", false)) return null
                // ok with no terms array gives an empty list, not null. Blank entries are dropped,
                // so ["a", "", " "] becomes ["a"].
                val arr = j.optJSONArray("terms") ?: return emptyList()
                (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
            }
        } catch (_: Exception) { null }
    }

    /** 整份上傳字典；回傳伺服器是否回報成功。 */
    fun dictSet(ctx: Context, terms: List<String>): Boolean {
        // Uploads the whole list as a replacement, one term per line: ["a", "b"] is sent as
        // "a\nb", and an empty list as "".
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) return false
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + BIND_PATH)
                .header("X-API-Key", key)
                .post(FormBody.Builder()
                    .add("action", "dict_set")
                    .add("terms", terms.joinToString("\n"))
                    .build())
                .build()
            // Only the server's ok flag counts. An HTTP error status with ok=true in the body
            // still returns true.
            client.newCall(req).execute().use { resp ->
                JSONObject(resp.body?.string() ?: "{}").optBoolean("ok", false)
            }
        } catch (_: Exception) { false }
    }

    // ===== 推薦 =====
    // 金額以 cents 由伺服器給，客端只格式化。

    data class Referral(
        val code: String,
        val link: String,
        val dealerUrl: String,
        val eligible: Boolean,
        val planStatus: String,
        val clicks: Int,
        val signups: Int,
        val qualified: Int,
        val lockedCents: Int,
        val availableCents: Int,
        val monthCents: Int,
        val totalCents: Int,
        val rateBp: Int,               // 佣金比率（基點，1/100 %）
        val perReferralCents: Int,
        val monthlyFeeCents: Int,
        val lockDays: Int,
        val monthsPerReferee: Int,
        val payoutMinCents: Int,
        val canPayout: Boolean,
    ) {
        /** 佣金比率百分比字串；整數時不帶小數。 */
        fun ratePct(): String {
            // Basis points divided by 100 give a percentage. For example, 3000 gives 30.0 and
            // prints as "30", while 1250 gives 12.5 and prints as "12.5".
            val d = rateBp / 100.0
            val i = d.toInt()
            return if (d == i.toDouble()) i.toString() else d.toString()
        }

        /** 抵銷月費所需的推薦人數（無條件進位）；無每人金額時為 0。 */
        fun breakEvenCount(): Int = if (perReferralCents <= 0) 0
            else (monthlyFeeCents + perReferralCents - 1) / perReferralCents
    }

    /** 取本人推薦代碼＋連結與佣金累積；未綁定或失敗回 null。 */
    fun referral(ctx: Context): Referral? {
        // Returns null when there is no key, when ok is false, or on any exception.
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) return null
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + BIND_PATH)
                .header("X-API-Key", key)
                .post(FormBody.Builder().add("action", "referral").build())
                .build()
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                if (!j.optBoolean("ok", false)) return null
                // If the server leaves these out, rate_bp defaults to 3000 (30%) and lock_days to
                // 30. Every other field defaults to 0, false or empty.
                Referral(
                    code = j.optString("code", ""),
                    link = j.optString("link", ""),
                    dealerUrl = j.optString("dealer_url", ""),
                    eligible = j.optBoolean("eligible", false),
                    planStatus = j.optString("plan_status", ""),
                    clicks = j.optInt("clicks", 0),
                    signups = j.optInt("signups", 0),
                    qualified = j.optInt("qualified", 0),
                    lockedCents = j.optInt("locked_cents", 0),
                    availableCents = j.optInt("available_cents", 0),
                    monthCents = j.optInt("month_cents", 0),
                    totalCents = j.optInt("total_cents", 0),
                    rateBp = j.optInt("rate_bp", 3000),
                    perReferralCents = j.optInt("per_referral_cents", 0),
                    monthlyFeeCents = j.optInt("monthly_fee_cents", 0),
                    lockDays = j.optInt("lock_days", 30),
                    monthsPerReferee = j.optInt("months_per_referee", 0),
                    payoutMinCents = j.optInt("payout_min_cents", 0),
                    canPayout = j.optBoolean("can_payout", false),
                )
            }
        } catch (_: Exception) { null }
    }

    // 被推薦人列表
    data class Referee(
        val email: String,
        val status: String,
        val planStatus: String,
        val joinedAt: String,
        val qualifiedAt: String,
        val earnedCents: Int,
    ) {
        /**
         * Maps plan status to a display label. Any other value, including an empty one, gets the
         * registered-only label.
         */
        fun label(): String = when (planStatus) {
            "active" -> "付費中"
            "trial" -> "試用中"
            "past_due" -> "待補款"
            "expired" -> "已到期"
            else -> "已註冊"
        }
        /**
         * Only "active" counts as earning. Trial and past_due referees do not.
         */
        fun earning(): Boolean = planStatus == "active"
    }

    /**
     * total can be larger than items.size, because the list is fetched one page at a time.
     */
    data class RefereeList(
        val ok: Boolean,
        val total: Int,
        val items: List<Referee>,
        val footnote: String,
    )

    /**
     * limit and offset are sent as given, with no check on the client side. Every failure returns
     * ok=false, total 0, no items and an empty footnote.
     */
    fun referralList(ctx: Context, limit: Int = 100, offset: Int = 0): RefereeList {
        val key = Prefs.apiKey(ctx)
        if (key.isEmpty()) return RefereeList(false, 0, emptyList(), "")
        return try {
            val req = Request.Builder()
                .url(ApiClient.accountHost() + BIND_PATH)
                .header("X-API-Key", key)
                .post(FormBody.Builder()
                    .add("action", "referral_list")
                    .add("limit", limit.toString())
                    .add("offset", offset.toString())
                    .build())
                .build()
            client.newCall(req).execute().use { resp ->
                val j = JSONObject(resp.body?.string() ?: "{}")
                // Non-local return, the same as in dictGet. The response is still closed.
                if (!j.optBoolean("ok", false)) return RefereeList(false, 0, emptyList(), "")
                val arr = j.optJSONArray("items")
                val items = ArrayList<Referee>()
                // A missing items array means no iterations at all. Entries that are not objects
                // are skipped, so items can be shorter than the server's array.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr?.optJSONObject(i) ?: continue
                    items.add(Referee(
                        email = o.optString("email", ""),
                        status = o.optString("status", ""),
                        planStatus = o.optString("plan_status", ""),
                        joinedAt = o.optString("joined_at", ""),
                        qualifiedAt = o.optString("qualified_at", ""),
                        earnedCents = o.optInt("earned_cents", 0),
                    ))
                }
                // If the server sends no total, the size of this page is used. A fixed footnote is
                // used when the server sends none.
                RefereeList(true, j.optInt("total", items.size), items,
                    j.optString("footnote", "包含尚未付費的試用會員"))
            }
        } catch (_: Exception) { RefereeList(false, 0, emptyList(), "") }
    }

}
