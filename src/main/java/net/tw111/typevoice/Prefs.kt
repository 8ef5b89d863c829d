package net.tw111.typevoice

import android.content.Context
import java.text.Normalizer

/** Preferences: API key, account email, dictionary, ASR engine, polishing. */
object Prefs {
    const val ENGINE_CLOUD = "cloud"
    const val ENGINE_DEVICE = "device"
    private const val FILE = "typevoice_prefs"
    private const val K_API_KEY = "api_key"
    private const val K_EMAIL = "account_email"
    private const val K_LAST_CHECK = "last_auth_check"
    private const val K_DICTIONARY = "dictionary"
    private const val K_ENGINE = "asr_engine"
    private const val K_POLISH = "polish"
    private const val K_PUNCT_MODE = "punct_mode"
    const val K_API_HOST = "api_host"
    const val K_DEV_LANG = "device_lang_tag"
    private const val K_LANGUAGES = "languages"
    /** Supported language codes. */
    val LANG_CODES = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    val LANG_LABELS = listOf("", "", "", "", "", "",
        "", "", "", "", "", "")
    /** Short language tags. */
    val LANG_SHORT = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    private const val K_BUBBLE_X = "bubble_x"
    private const val K_BUBBLE_Y = "bubble_y"

    private val DEFAULT_TERMS = emptyList<String>()

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun dictionaryTerms(ctx: Context): List<String> {
        val raw = sp(ctx).getString(K_DICTIONARY, null)
        if (raw == null) {
            saveDictionary(ctx, DEFAULT_TERMS)
            return DEFAULT_TERMS
        }
        return raw.split("|").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Key under which two words count as the same entry: compatibility-normalized
     * (full-width / half-width unified), whitespace and invisible format characters
     * dropped, and lower-cased.
     */
    fun dictKey(term: String): String {
        val stripped = Normalizer.normalize(term, Normalizer.Form.NFKC)
            .filterNot { it.isWhitespace() || it.category == CharCategory.FORMAT }
        return stripped.lowercase()
    }

    fun saveDictionary(ctx: Context, terms: List<String>) {
        val seen = HashSet<String>()
        val clean = terms.map { it.trim().replace("|", "") }
            .filter { it.isNotEmpty() && seen.add(dictKey(it)) }
        sp(ctx).edit().putString(K_DICTIONARY, clean.joinToString("|")).apply()
    }

    /** Append one term; no-op (returns false) if an equivalent term already exists. */
    fun addTerm(ctx: Context, term: String): Boolean {
        val t = term.trim().replace("|", "")
        if (t.isEmpty()) return false
        val current = dictionaryTerms(ctx)
        if (current.any { dictKey(it) == dictKey(t) }) return false
        saveDictionary(ctx, current + t)
        return true
    }

    fun removeTerm(ctx: Context, term: String) {
        saveDictionary(ctx, dictionaryTerms(ctx).filterNot { it == term })
    }

    fun resetDictionary(ctx: Context) {
        saveDictionary(ctx, DEFAULT_TERMS)
    }

    /** The effective vocabulary as "|"-joined terms. */
    fun dictionaryParam(ctx: Context): String {
        return dictionaryTerms(ctx).joinToString("|")
    }

    fun apiKey(ctx: Context): String = sp(ctx).getString(K_API_KEY, "") ?: ""
    fun setApiKey(ctx: Context, k: String) { sp(ctx).edit().putString(K_API_KEY, k).apply() }
    fun accountEmail(ctx: Context): String = sp(ctx).getString(K_EMAIL, "") ?: ""
    fun setAccountEmail(ctx: Context, e: String) { sp(ctx).edit().putString(K_EMAIL, e).apply() }
    fun isBound(ctx: Context): Boolean = apiKey(ctx).isNotEmpty()

    /** Time of the last auth check (0 = never). */
    fun lastCheck(ctx: Context): Long = sp(ctx).getLong(K_LAST_CHECK, 0)
    fun setLastCheck(ctx: Context, t: Long) { sp(ctx).edit().putLong(K_LAST_CHECK, t).apply() }

    /** Current ASR engine; "cloud" by default. */
    fun engine(ctx: Context): String = sp(ctx).getString(K_ENGINE, "cloud") ?: "cloud"

    /** Custom API host, trimmed; "" when unset. */
    fun apiHost(ctx: Context): String = sp(ctx).getString(K_API_HOST, "")?.trim() ?: ""
    fun setApiHost(ctx: Context, v: String) { sp(ctx).edit().putString(K_API_HOST, v.trim()).apply() }

    /** Last device-engine language tag. */
    fun deviceLangTag(ctx: Context): String = sp(ctx).getString(K_DEV_LANG, "") ?: ""
    fun setDeviceLangTag(ctx: Context, v: String) { sp(ctx).edit().putString(K_DEV_LANG, v).apply() }

    fun setEngine(ctx: Context, v: String) { sp(ctx).edit().putString(K_ENGINE, v).apply() }

    /** Whether polishing is enabled. */
    fun polish(ctx: Context): Boolean = sp(ctx).getBoolean(K_POLISH, false)
    fun setPolish(ctx: Context, on: Boolean) { sp(ctx).edit().putBoolean(K_POLISH, on).apply() }

    /** Punctuation mode; "auto" by default. */
    fun punctMode(ctx: Context): String = sp(ctx).getString(K_PUNCT_MODE, "auto") ?: "auto"

    /** Language set for slot-switching: "|"-joined codes ("" = the three built-in defaults). */
    fun languages(ctx: Context): String = sp(ctx).getString(K_LANGUAGES, "") ?: ""

    fun languageCodes(ctx: Context): List<String> {
        val raw = languages(ctx).split("|").map { it.trim() }
        val picked = LANG_CODES.filter { it in raw }
        return picked.ifEmpty { listOf("", "", "") }
    }

    /** Saves the slot set; an empty selection means "use the defaults". */
    fun setLanguages(ctx: Context, codes: List<String>) {
        val value = LANG_CODES.filter { it in codes }.joinToString("|").ifEmpty { "" }
        sp(ctx).edit().putString(K_LANGUAGES, value).remove(K_DEV_LANG).apply()
    }

    fun bubblePos(ctx: Context): Pair<Int, Int> =
        Pair(sp(ctx).getInt(K_BUBBLE_X, -1), sp(ctx).getInt(K_BUBBLE_Y, -1))
    fun saveBubblePos(ctx: Context, x: Int, y: Int) =
        sp(ctx).edit().putInt(K_BUBBLE_X, x).putInt(K_BUBBLE_Y, y).apply()
}
