/*
 * Checks that TranslationManager takes its language from the default Locale. German and English
 * are used as they are, other languages fall back to German, and a missing key comes back as
 * itself. Arguments are filled into the texts. Both properties files must hold the same keys.
 */
package com.galmemex.schnopsn.utility;

import org.junit.After;
import org.junit.Test;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import static org.junit.Assert.assertEquals;

public class TranslationManagerTest {

    /**
     * JUnit builds a new instance for each test, so this holds the locale from before the test,
     * and restoreLocale puts it back after each one.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void translatesWithArgumentsInThePhoneLanguage() {
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", TranslationManager.getLanguage());
        assertEquals("Verbinde mit Max ...", TranslationManager.translate("connectingWithUser", "Max"));
        assertEquals("Max möchte den Einsatz von 100 auf 200 Credits verdoppeln. Einverstanden?",
                TranslationManager.translate("txtDoubleStakeOpponentRequestText", "Max", 100, 200));
        assertEquals("Das Passwort braucht mindestens 5 Zeichen.", TranslationManager.translate("txtPasswordMinimumLength", 5));

        Locale.setDefault(Locale.ENGLISH);
        assertEquals("en", TranslationManager.getLanguage());
        // This key gets two arguments here, both "50".
        assertEquals("Watch a video and get 50 credits.", TranslationManager.translate("notEnoughCreditsVideoText", "50", "50"));
    }

    @Test
    public void otherLanguagesFallBackToGermanAndMissingKeysToTheKey() {
        Locale.setDefault(new Locale("hu"));
        assertEquals("de", TranslationManager.getLanguage());
        assertEquals("Abbrechen", TranslationManager.getInstance().translate("btnCancel"));
        assertEquals("noSuchKey", TranslationManager.translate("noSuchKey"));
        // An empty key comes back as the empty string.
        assertEquals("", TranslationManager.translate(""));
    }

    @Test
    public void bothLanguagesHaveTheSameKeys() throws Exception {
        Properties de = new Properties();
        Properties en = new Properties();
        // Both files are read as UTF-8 through a Reader, because Properties.load on an InputStream
        // decodes ISO-8859-1 and would garble letters such as ö.
        de.load(new InputStreamReader(getClass().getResourceAsStream("/translations/strings_de.properties"), StandardCharsets.UTF_8));
        en.load(new InputStreamReader(getClass().getResourceAsStream("/translations/strings_en.properties"), StandardCharsets.UTF_8));
        // Set equality fails on a key missing from either file.
        assertEquals(de.keySet(), en.keySet());
    }
}
