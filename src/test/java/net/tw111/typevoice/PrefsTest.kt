package net.tw111.typevoice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun dictionaryAddsRemovesResetsAndJoinsWithPipes() {
        assertTrue(Prefs.addTerm(app, "alpha"))
        assertTrue(Prefs.addTerm(app, "beta"))
        assertEquals(listOf("alpha", "beta"), Prefs.dictionaryTerms(app))
        Prefs.removeTerm(app, "alpha")
        assertEquals(listOf("beta"), Prefs.dictionaryTerms(app))
        assertTrue(Prefs.addTerm(app, "gamma"))
        assertEquals(listOf("beta", "gamma"), Prefs.dictionaryTerms(app))
        assertEquals("beta|gamma", Prefs.dictionaryParam(app))
        Prefs.resetDictionary(app)
        assertEquals(emptyList<String>(), Prefs.dictionaryTerms(app))
    }

    @Test
    fun addTermRefusesWhatDictKeyMakesEqualAndBlanksAndDropsPipes() {
        assertTrue(Prefs.addTerm(app, "Kotlin 2"))
        assertFalse(Prefs.addTerm(app, "ＫＯＴＬＩＮ２"))
        assertFalse(Prefs.addTerm(app, "kot\u200Blin2"))
        assertFalse(Prefs.addTerm(app, " | "))
        assertTrue(Prefs.addTerm(app, "a|b"))
        assertEquals(listOf("Kotlin 2", "ab"), Prefs.dictionaryTerms(app))
    }

    @Test
    fun settingsAreKeptAndANewLanguageSetDropsTheDeviceTag() {
        assertEquals(Prefs.ENGINE_CLOUD, Prefs.engine(app))
        assertEquals("auto", Prefs.punctMode(app))
        assertEquals(-1 to -1, Prefs.bubblePos(app))
        Prefs.setEngine(app, Prefs.ENGINE_DEVICE)
        Prefs.setPolish(app, true)
        Prefs.setApiHost(app, " http://127.0.0.1:8787 ")
        Prefs.saveBubblePos(app, 12, 34)
        Prefs.setDeviceLangTag(app, "zh-TW")
        assertEquals(Prefs.ENGINE_DEVICE, Prefs.engine(app))
        assertTrue(Prefs.polish(app))
        assertEquals("http://127.0.0.1:8787", Prefs.apiHost(app))
        assertEquals(12 to 34, Prefs.bubblePos(app))
        assertEquals("zh-TW", Prefs.deviceLangTag(app))
        Prefs.setLanguages(app, listOf("en"))
        assertEquals("", Prefs.deviceLangTag(app))
    }
}
