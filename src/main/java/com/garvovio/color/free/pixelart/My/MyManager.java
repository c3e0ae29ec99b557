/*
 * Extends the libGDX AssetManager with a localized text bundle, FreeType fonts generated per
 * language, sound playback with a shared volume and atlas region lookup. The constructor picks the
 * language from preferences or the device. loadText must run before loadFonts, because the fonts
 * are chosen by the locale the bundle resolved to. changeLanguage unloads the bundle, disposes the
 * fonts and reloads both in that order.
 */
package com.garvovio.color.free.pixelart.My;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.I18NBundleLoader;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Json;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;

import java.util.Locale;

public class MyManager extends AssetManager {
    /**
     * One language entry of fonts/fonts.txt: extra characters for that language and optional font
     * names with sizes matched by index.
     */
    public static class JsonLang {
        public String name, chars;

        public String[] nameFont;
        public int[] sizeFont;
    }

    public static class JsonFonts {
        public String[] langList;
        public String defaultChars;
        public String[] defaultFonts;
        public int[] defaultSize;
        public Array<JsonLang> langsArray = new Array<JsonLang>();
    }

    public static class MyFont {

        public MyFont(BitmapFont font, int size) {
            this.font = font;
            this.size = size;
        }

        public BitmapFont font;
        public int size;
    }

    /**
     * Shared by every instance and read by loadText to build the bundle locale.
     */
    public static String language;

    private void log(String s) {
        if (MainClass.debug || MainClass.debugAndroid) Gdx.app.log("GDX_Core_MyManager", s);
    }

    private final Array<MyFont> fonts = new Array<MyFont>();

    /**
     * Fonts are indexed in the order they were generated, which follows the default or
     * per-language font list.
     */
    public BitmapFont getFont(int iFonts) {
        return fonts.get(iFonts).font;
    }

    public static String[] langList;

    private I18NBundle text;

    public void loadText() {
        L.Log("Загрузка текста: " + language);
        I18NBundleLoader.I18NBundleParameter parameter = new I18NBundleLoader.I18NBundleParameter(new Locale(language));
        this.load("text/Text", I18NBundle.class, parameter);
        // Blocks until every queued asset is loaded, not only the bundle.
        this.finishLoading();
        text = this.get("text/Text", I18NBundle.class);
        L.Log("parameter.locale=" + parameter.locale + " text.getLocale()=" + text.getLocale());
    }

    public void loadFonts() {
        if (!Gdx.files.internal("fonts/fonts.txt").exists())
            L.ERROR("Нету файла шрифта fonts.txt");
        JsonFonts json = new Json().fromJson(JsonFonts.class, Gdx.files.internal("fonts/fonts.txt").readString());

        langList = json.langList;
        int i;
        boolean foundActiveFont = false;
        for (JsonLang jsonLang : new Array.ArrayIterable<JsonLang>(json.langsArray)) {
            // Matches by the bundle's resolved locale, which may differ from language when no
            // bundle exists for it.
            if (jsonLang.name.equals(this.text.getLocale().getLanguage())) {
                L.Log("Создаем шрифт: " + this.text.getLocale().getLanguage());
                foundActiveFont = true;
                // An entry with no fonts of its own uses the default fonts and sizes but still
                // adds its extra characters.
                if (jsonLang.nameFont.length == 0) {
                    for (i = 0; i < json.defaultFonts.length; i++)
                        this.generateFont(json.defaultFonts[i],
                                json.defaultSize[i],
                                json.defaultChars + jsonLang.chars);
                } else {
                    for (i = 0; i < jsonLang.nameFont.length; i++)
                        this.generateFont(jsonLang.nameFont[i],
                                jsonLang.sizeFont.length <= i ? json.defaultSize[i] : jsonLang.sizeFont[i],
                                json.defaultChars + jsonLang.chars);
                }
                break;
            }
        }
        if (!foundActiveFont) {
            L.Log("Создаем дефолтный шрифт. Язык=" + this.text.getLocale().getLanguage() + " не найден в fonts.txt");
            for (i = 0; i < json.defaultFonts.length; i++)
                this.generateFont(json.defaultFonts[i],
                        json.defaultSize[i],
                        json.defaultChars);
        }
    }

    /**
     * Generates one bitmap font from fonts/<name>.ttf, rasterizing only the given characters.
     * Linear filtering smooths scaled text, and the generator is disposed at once while the font
     * stays in the list until disposeFonts.
     */
    public void generateFont(String name, int size, String chars) {
        L.Log("generateFonts: " + name + " " + size + " " + chars);
        // Генерируем шрифт
        FreeTypeFontGenerator.FreeTypeFontParameter parameters = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameters.size = size;
        parameters.characters = chars;
        parameters.magFilter = Texture.TextureFilter.Linear;
        parameters.minFilter = Texture.TextureFilter.Linear;
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/" + name + ".ttf"));
        fonts.add(new MyFont(generator.generateFont(parameters), parameters.size));
        generator.dispose();
    }

    /**
     * Returns null when the atlas lacks the region and logs this in debug builds; the atlas itself
     * must already be loaded.
     */
    public TextureRegion getRegion(String file, String name) {
        if (this.get(file, TextureAtlas.class).findRegion(name) == null) {
            if (MainClass.debug)
                Gdx.app.error("MyManager", "Don't find region. Name:" + name + " Path:" + file);
        } else return this.get(file, TextureAtlas.class).findRegion(name);
        return null;
    }

    /**
     * Falls back to the key itself when the bundle has no entry for it, so missing strings show
     * their keys.
     */
    public String getText(String s) {
        try {
            return text.get(s);
        } catch (Exception e) {
            if (MainClass.debug) Gdx.app.error("MyManager", "Don't find text. Key=" + s);
        }
        return s;
    }

    @Override
    public synchronized void unload(String fileName) {
        log("unloadAssets=" + fileName);
        super.unload(fileName);
    }

    /**
     * Only the two-argument form is logged; the call with a parameter in loadText goes straight to
     * AssetManager.
     */
    @Override
    public synchronized <T> void load(String fileName, Class<T> type) {
        log("loadAssets=" + fileName);
        super.load(fileName, type);
    }

    public void changeLanguage(String lang) {
        language = lang;

        unload("text/Text");
        disposeFonts();
        loadText();
        loadFonts();

    }

    @Override
    public void dispose() {
        // Generated fonts are not tracked by AssetManager, so they are disposed here separately.
        disposeFonts();
        super.dispose();
    }

    public void disposeFonts() {
        for (int i = 0; i < fonts.size; i++)
            fonts.get(i).font.dispose();
        fonts.clear();
    }

    public void playSound(String s) {
        log("playSound:" + s + " volume:" + soundVolume);
        // Volume 0 skips playback; otherwise 0-100 maps to 0-1, so 50 plays at 0.5. A sound that
        // is not loaded is caught and logged.
        if (soundVolume == 0) return;
        try {
            this.get("sound/" + s + ".ogg", Sound.class).play(1f * soundVolume / 100);
            log("Play sound=" + s);
        } catch (Exception e) {
            log("Error playSound:" + s + " e=" + e.getMessage());
        }
    }

    public static int soundVolume = 100;

    public MyManager(Preferences prefs) {
        String localeDevice = Locale.getDefault().getLanguage();
        String localePref = prefs.getString("Language", null);
        // A saved Language preference takes precedence over the device language.
        language = localePref == null ? localeDevice : localePref;
        L.Log("localeDevice=" + localeDevice + " localePref=" + localePref);
    }
}
