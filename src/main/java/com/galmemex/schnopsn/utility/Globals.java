package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Layout sizes (in world units of a 1920 wide landscape world), colours, font keys, box styles,
 * screen ids and the few static helpers shared by the whole program.
 */
public class Globals {

    /** Screen size in pixels (HEIGHT/WIDTH is the screen's aspect ratio); the launcher may set the real size. */
    public static float WIDTH = 1920f;
    public static float HEIGHT = 1080f;

    public static final float WORLD_WIDTH = 1920f;
    /** The world height after extending it to the screen's aspect ratio (1080 at 16:9). */
    public static float WORLD_EXTENDED_HEIGHT = 1080f;

    public static final float BAR_HEIGHT = 100f;
    public static final float BOTTOM_BAR_HEIGHT = 150f;
    public static final float ELEMENT_HEIGHT = 150f;
    public static final float EXIT_PAD_X = 60f;
    public static final float EXIT_PAD_Y = 40f;
    public static final float EXIT_HEIGHT_PLUS = 150f;
    public static final float PAD_Y = 0f;

    /** The animation step in seconds; set from the game speed, rewritten by the replay. */
    public static float DT = 0.65f;
    /** MCTS iterations per AI move; set from the AI difficulty. */
    public static int AI_ITERATIONS = 3000;

    /** Saved game states with a lower "version" are dropped. */
    public static final int GAMESTATE_VERSION = 1;

    public static final int TRAINING_SCREEN = 1;
    public static final int ONLINE_SCREEN = 2;
    public static final int PLAY_SCREEN = 3;
    public static final int TOURNAMENT_SCREEN = 4;
    public static final int SETTINGS_SCREEN = 5;

    public static final int BOX_ROUND = 0;
    public static final int BOX_CORNER = 1;
    public static final int BOX_WOOD = 2;

    public static final String F_SMALL = "small";
    public static final String F_MEDIUM = "medium";
    public static final String F_BIG = "big";
    public static final String F_BIG_BUTTON = "big_button";
    public static final String F_SMALL_SHADOW = "small_shadow";
    public static final String F_VERY_SMALL_SHADOW = "very_small_shadow";

    public static final Color C_WHITE = new Color(1f, 1f, 1f, 1f);
    public static final Color C_BLACK = new Color(0f, 0f, 0f, 1f);
    public static final Color C_VERY_LIGHT = new Color(0.92f, 0.9f, 0.85f, 1f);
    public static final Color C_DARK = new Color(0.3f, 0.25f, 0.2f, 1f);
    public static final Color C_VERY_DARK = new Color(0.15f, 0.12f, 0.1f, 1f);
    public static final Color C_BROWN = new Color(0.5f, 0.32f, 0.15f, 1f);
    public static final Color C_YELLOW = new Color(1f, 0.85f, 0.2f, 1f);
    public static final Color C_GREEN = new Color(0.15f, 0.6f, 0.2f, 1f);
    public static final Color C_GREEN_LIGHT = new Color(0.55f, 0.9f, 0.4f, 1f);
    public static final Color C_RED = new Color(0.8f, 0.15f, 0.15f, 1f);
    public static final Color C_TRANSPARENT_LIGHT = new Color(0f, 0f, 0f, 0.2f);
    public static final Color C_TRANSPARENT_MEDIUM = new Color(0f, 0f, 0f, 0.4f);
    public static final Color C_TRANSPARENT_WHITE = new Color(1f, 1f, 1f, 0.3f);

    public static final String DATE_LONG = "dd.MM.yyyy HH:mm";

    /** Game speed 1 (slow) .. 7 (fast); the default 4 gives 0.65 s. */
    public static void initGameSpeed(int gameSpeed) {
        DT = 1.25f - 0.15f * gameSpeed;
    }

    /** Difficulty 0 easy, 1 medium, 2 hard (SchnopsnSettingsData.AI_EASY..AI_HARD). */
    public static void initAiIterations(int aiDifficulty) {
        AI_ITERATIONS = aiDifficulty == 0 ? 300 : aiDifficulty == 1 ? 3000 : 10000;
    }

    /** A layout with little height (a wide screen), where boxes and game actors move closer. */
    public static boolean isSmall() {
        return WORLD_EXTENDED_HEIGHT < 1200f;
    }

    public static boolean isAndroid() {
        return Gdx.app.getType() == Application.ApplicationType.Android;
    }

    public static boolean isIOS() {
        return Gdx.app.getType() == Application.ApplicationType.iOS;
    }

    public static boolean isEmailValid(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** A number with more than maxDigits digits is shown in thousands with a "K", e.g. 123456 -> "123K". */
    public static String getSuffixNum(double num, int maxDigits) {
        long n = (long) num;
        return String.valueOf(n).length() > maxDigits ? n / 1000 + "K" : String.valueOf(n);
    }

    /** A change with its sign, e.g. "+12", "-5", "0". */
    public static String getPlusMinusNum(long num) {
        return (num > 0 ? "+" : "") + num;
    }

    public static String getTimeString(long timestamp, String format) {
        return new SimpleDateFormat(format).format(new Date(timestamp));
    }
}
