package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The texts shown to the user, read from the class path files /translations/strings_&lt;language&gt;.properties
 * (UTF-8). German is the default; English is the other language. The language is the
 * "settingsLanguage" preference when set, else the phone's. Placeholders are %@ or %1$@ (and %ld as
 * in SchnopsnLog.formatResource); a key missing from a language falls back to German, then to the
 * key itself.
 */
public class TranslationManager {

    private static final String DEFAULT_LANGUAGE = "de";
    private static final TranslationManager INSTANCE = new TranslationManager();
    private static final Map<String, Properties> STRINGS = new HashMap<>();

    public static TranslationManager getInstance() {
        return INSTANCE;
    }

    /** The language the texts are shown in: "de" or "en". */
    public static String getLanguage() {
        String language = Gdx.app == null ? null : Gdx.app.getPreferences("SchnopsnPreferences").getString("settingsLanguage", null);
        if (language == null || language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        return strings(language).isEmpty() ? DEFAULT_LANGUAGE : language;
    }

    public static String translate(String key, Object... args) {
        String text = strings(getLanguage()).getProperty(key, strings(DEFAULT_LANGUAGE).getProperty(key, key));
        if (args.length == 0) {
            return text;
        }
        return String.format(text.replace("%@", "%s").replace("$@", "$s").replace("%ld", "%d").replace("$ld", "$d"), args);
    }

    private static synchronized Properties strings(String language) {
        Properties strings = STRINGS.get(language);
        if (strings == null) {
            strings = new Properties();
            try (InputStream in = TranslationManager.class.getResourceAsStream("/translations/strings_" + language + ".properties")) {
                if (in != null) {
                    strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the strings of " + language, e);
            }
            STRINGS.put(language, strings);
        }
        return strings;
    }
}
