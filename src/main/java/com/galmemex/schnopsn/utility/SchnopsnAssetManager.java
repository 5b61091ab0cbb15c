/*
 * Creates and caches the images, fonts and sounds the UI asks for by name, and builds ready-styled
 * scene2d actors (images, nine-patches, buttons, labels, text fields) from them. Textures and
 * sounds load the first time they are asked for and stay in maps keyed by name. Fonts are all made
 * in the constructor. dispose frees the cached textures, fonts and sounds. The image builders go
 * through getRegion or getDrawable, so they all share the SCALE sizing and the white-image
 * fallback for missing files.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.actors.ui.ExtendedSchnopsnTextfield;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SchnopsnTextButton;
import com.galmemex.schnopsn.actors.ui.SchnopsnTextButtonStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds images, fonts and sounds by the names the code passes. An image name is a path without
 * extension ("png/ui/exit_up"), read from the internal file name + ".png" (the files sit on the
 * class path, src/main/resources). Images are drawn SCALE times their pixel size. Fonts are
 * libGDX's built-in BitmapFont, scaled per font key.
 */
public class SchnopsnAssetManager {

    /**
     * Drawn size per source pixel: a 16 px wide image gets a minimum width of 64 world units.
     */
    public static final float SCALE = 4f;
    public static final String BUTTON_SOUND = "sounds/button_press.mp3";

    private final Map<String, TextureRegion> regions = new HashMap<>();
    private final Map<String, BitmapFont> fonts = new HashMap<>();
    private final Map<String, Sound> sounds = new HashMap<>();
    /**
     * getCustomCardBacks returns this map itself rather than a copy, so every caller sees and
     * changes the same entries.
     */
    private final Map<String, TextureRegionDrawable> customCardBacks = new HashMap<>();

    /**
     * All six font keys are made up front. F_SMALL and F_SMALL_SHADOW get separate font objects of
     * the same scale, so changing one leaves the other as it is.
     */
    public SchnopsnAssetManager() {
        fonts.put(Globals.F_VERY_SMALL_SHADOW, font(2.0f));
        fonts.put(Globals.F_SMALL, font(2.4f));
        fonts.put(Globals.F_SMALL_SHADOW, font(2.4f));
        fonts.put(Globals.F_MEDIUM, font(3f));
        fonts.put(Globals.F_BIG_BUTTON, font(3.4f));
        fonts.put(Globals.F_BIG, font(3.8f));
    }

    /**
     * Linear filtering and non-integer positions let the enlarged built-in glyphs sit smoothly at
     * fractional world coordinates.
     */
    private static BitmapFont font(float scale) {
        BitmapFont font = new BitmapFont();
        font.getData().setScale(scale);
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        font.setUseIntegerPositions(false);
        return font;
    }

    /**
     * An unknown key falls back to the medium font instead of returning null.
     */
    public BitmapFont getFont(String key) {
        BitmapFont font = fonts.get(key);
        return font != null ? font : fonts.get(Globals.F_MEDIUM);
    }

    /**
     * Each name is loaded once. A missing file logs an error and caches the white image under the
     * requested name, so later calls for that name neither retry nor log again.
     */
    public TextureRegion getRegion(String name) {
        TextureRegion region = regions.get(name);
        if (region == null) {
            FileHandle file = Gdx.files.internal(name + ".png");
            if (!file.exists()) {
                Gdx.app.error("SchnopsnAssetManager", "no image " + name);
                file = Gdx.files.internal("png/ui/white.png");
            }
            Texture texture = new Texture(file);
            // Nearest filtering keeps pixel edges sharp when the image is drawn at SCALE times its
            // size.
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            region = new TextureRegion(texture);
            regions.put(name, region);
        }
        return region;
    }

    /**
     * Each call gives a new drawable over the shared cached region. Its minimum size is the pixel
     * size times SCALE, so a 20 x 10 px image gives 80 x 40.
     */
    public Drawable getDrawable(String name) {
        TextureRegion region = getRegion(name);
        TextureRegionDrawable drawable = new TextureRegionDrawable(region);
        drawable.setMinSize(region.getRegionWidth() * SCALE, region.getRegionHeight() * SCALE);
        return drawable;
    }

    public Image getImage(String name) {
        return new Image(getDrawable(name));
    }

    /**
     * Tinting the white image gives a filled rectangle, and the given size overrides the
     * drawable's minimum size.
     */
    public Image getBoxRect(float width, float height, Color color) {
        Image image = getImage("png/ui/white");
        image.setSize(width, height);
        image.setColor(color);
        return image;
    }

    /**
     * The splits are given in drawn units; they are kept inside the small placeholder image.
     */
    public Image getNinePatchImage(String name, float width, float height, int left, int right, int top, int bottom) {
        TextureRegion region = getRegion(name);
        // Splits are divided by SCALE to get source pixels, then capped at half the image less one
        // on each side so a middle part remains. For example, a 4 x 4 image has maxX 1, so a left
        // split of 40 becomes 10 pixels and is cut to 1.
        int maxX = region.getRegionWidth() / 2 - 1, maxY = region.getRegionHeight() / 2 - 1;
        NinePatch patch = new NinePatch(region, Math.min(maxX, (int) (left / SCALE)), Math.min(maxX, (int) (right / SCALE)),
                Math.min(maxY, (int) (top / SCALE)), Math.min(maxY, (int) (bottom / SCALE)));
        // Scaling the patch draws its borders at SCALE times their pixel size again, matching the
        // divided splits.
        patch.scale(SCALE, SCALE);
        Image image = new Image(new NinePatchDrawable(patch));
        image.setSize(width, height);
        return image;
    }

    /**
     * The background is stretched over the whole extended world, whatever its pixel size.
     */
    public Actor getBackgroundTexture(String key) {
        Image image = getImage("png/bg/" + key);
        image.setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        return image;
    }

    public Button getButton(String up, String down) {
        return new Button(getDrawable(up), getDrawable(down));
    }

    public Button getButton(String up, String down, String checked) {
        return new Button(getDrawable(up), getDrawable(down), getDrawable(checked));
    }

    public SchnopsnTextButton getSmallTextButton(String text, String up, String down) {
        return getTextButton(text, up, down, Globals.F_SMALL);
    }

    public SchnopsnTextButton getBigTextButton(String text, String up, String down) {
        return getTextButton(text, up, down, Globals.F_BIG_BUTTON);
    }

    /**
     * Each button gets its own new white label in the given font.
     */
    private SchnopsnTextButton getTextButton(String text, String up, String down, String font) {
        SchnopsnTextButtonStyle style = new SchnopsnTextButtonStyle(getDrawable(up), getDrawable(down));
        return new SchnopsnTextButton(text, style, getLabel(font, Color.WHITE));
    }

    /**
     * Labels start with empty text, which the caller fills in afterwards, as getAlignLabel does.
     */
    public SchnopsnLabel getLabel(String font, Color color) {
        return new SchnopsnLabel("", new Label.LabelStyle(getFont(font), color));
    }

    public SchnopsnLabel getVerySmallLabel(Color color) {
        return getLabel(Globals.F_VERY_SMALL_SHADOW, color);
    }

    public SchnopsnLabel getSmallLabel(Color color) {
        return getLabel(Globals.F_SMALL, color);
    }

    public SchnopsnLabel getMediumLabel(Color color) {
        return getLabel(Globals.F_MEDIUM, color);
    }

    public SchnopsnLabel getBigLabel(Color color) {
        return getLabel(Globals.F_BIG, color);
    }

    public SchnopsnLabel getVerySmallLabelWhite() {
        return getVerySmallLabel(Color.WHITE);
    }

    public SchnopsnLabel getSmallLabelWhite() {
        return getSmallLabel(Color.WHITE);
    }

    public SchnopsnLabel getBigLabelWhite() {
        return getBigLabel(Color.WHITE);
    }

    public SchnopsnLabel getAlignLabel(String text, int align, String font) {
        return getAlignLabel(text, align, font, Color.WHITE);
    }

    public SchnopsnLabel getAlignLabel(String text, int align, String font, Color color) {
        SchnopsnLabel label = getLabel(font, color);
        label.setText(text);
        label.setAlignment(align);
        return label;
    }

    public SchnopsnLabel getVerySmallAlignLabel(String text, int align) {
        return getAlignLabel(text, align, Globals.F_VERY_SMALL_SHADOW);
    }

    /**
     * The android and iOS input interfaces belong to the platforms' native keyboards; this field
     * uses libGDX's own input and does not need them.
     */
    public ExtendedSchnopsnTextfield getTextField(String font, int cursorWidth, Color background, Object androidInput, Object iosInput) {
        CalTextField.TextFieldStyle style = new CalTextField.TextFieldStyle();
        style.font = getFont(font);
        style.fontColor = Color.BLACK;
        style.messageFont = style.font;
        style.messageFontColor = Color.GRAY;
        // Background, cursor and selection are tints of the white image. tint returns a new
        // drawable, so each part keeps its own colour.
        style.background = ((TextureRegionDrawable) getDrawable("png/ui/white")).tint(background);
        Drawable cursor = ((TextureRegionDrawable) getDrawable("png/ui/white")).tint(Color.BLACK);
        // The cursor width is given in pixels of the scaled art, so a width of 1 becomes 4 world
        // units.
        cursor.setMinWidth(cursorWidth * SCALE);
        style.cursor = cursor;
        style.selection = ((TextureRegionDrawable) getDrawable("png/ui/white")).tint(new Color(0.5f, 0.7f, 1f, 0.6f));
        ExtendedSchnopsnTextfield field = new ExtendedSchnopsnTextfield("", style);
        field.setAlignment(Align.left);
        return field;
    }

    public Map<String, TextureRegionDrawable> getCustomCardBacks() {
        return customCardBacks;
    }

    /**
     * A sound is created from its internal file on first use and cached by path.
     */
    private Sound getSound(String path) {
        Sound sound = sounds.get(path);
        if (sound == null) {
            sound = Gdx.audio.newSound(Gdx.files.internal(path));
            sounds.put(path, sound);
        }
        return sound;
    }

    /**
     * A looped sound is music and plays only with music on; the others only with sounds on.
     */
    public void playSound(String path, float volume, boolean loop) {
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        // Returning here also skips loading, so a muted sound is never created.
        if (loop ? !settings.isMusicOn() : !settings.isSoundsOn()) {
            return;
        }
        Sound sound = getSound(path);
        if (loop) {
            // Stopping first keeps looped music from playing twice over when it is started again.
            sound.stop();
            sound.loop(volume);
        } else {
            sound.play(volume);
        }
    }

    /**
     * Only an already loaded sound is stopped; an unknown path is ignored rather than loaded.
     */
    public void stopSound(String path) {
        Sound sound = sounds.get(path);
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Textures are freed through their regions. Actors built from these textures and fonts cannot
     * be drawn afterwards.
     */
    public void dispose() {
        for (TextureRegion region : regions.values()) {
            region.getTexture().dispose();
        }
        for (BitmapFont font : fonts.values()) {
            font.dispose();
        }
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
    }

    /**
     * Each call gives a new listener that plays the button sound on every click, subject to the
     * sound setting.
     */
    public EventListener getButtonSoundClickListener() {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playSound(BUTTON_SOUND, 1f, false);
            }
        };
    }
}
