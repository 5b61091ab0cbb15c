/*
 * Checks the asset names written in the game's code against the asset files. namesInCode scans
 * every Java source under src/main/java for whole quoted names that match a pattern. Each png name
 * must have its .png file, and each mp3 name must decode a first frame with JLayer's Bitstream.
 * The shown image's width must be its region width times SCALE.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.HeadlessGdx;
import javazoom.jl.decoder.Bitstream;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SchnopsnAssetManagerTest {
    private static SchnopsnAssetManager assets;

    @BeforeClass
    public static void setUp() throws Exception {
        HeadlessGdx.start();
        assets = new SchnopsnAssetManager();
    }

    /** Every whole image or sound name written in the code (names built at run time are left out). */
    private static Set<String> namesInCode(String pattern) throws IOException {
        // Group 2 captures a "+" after the literal. For example, "png/ui/" + x is a prefix and is
        // left out, while "png/ui/exit_up" is kept.
        Pattern literal = Pattern.compile("\"(" + pattern + ")\"\\s*([+]?)");
        Set<String> names = new TreeSet<>();
        // The path is relative, so the run's working directory must be the module holding
        // src/main/java; try-with-resources closes the walk.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Casting the method reference to Iterable lets a for-each loop run over the stream.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = literal.matcher(new String(Files.readAllBytes(file)));
                while (m.find()) {
                    if (m.group(2).isEmpty() && !m.group(1).endsWith("/")) names.add(m.group(1));
                }
            }
        }
        return names;
    }

    @Test
    public void everyImageNameInTheCodeHasAPlaceholder() throws IOException {
        List<String> missing = new ArrayList<>();
        for (String name : namesInCode("png/[A-Za-z0-9_/-]+")) {
            if (!Gdx.files.internal(name + ".png").exists()) missing.add(name);
        }
        // Comparing with an empty list prints every name without a file in the failure message.
        assertEquals(new ArrayList<String>(), missing);
        // This check shows that the scan found names at all, so an empty result cannot pass
        // unnoticed.
        assertTrue(namesInCode("png/[A-Za-z0-9_/-]+").contains("png/ui/exit_up"));

        Image exit = assets.getImage("png/ui/exit_up");
        assertEquals(assets.getRegion("png/ui/exit_up").getRegionWidth() * SchnopsnAssetManager.SCALE, exit.getWidth(), 0);
        assertTrue(exit.getWidth() > 0);
        assertNotNull(assets.getImage("card/cards/QS"));
    }

    @Test
    public void everySoundTheCodePlaysIsAnMp3() throws Exception {
        Set<String> sounds = namesInCode("sounds/[a-z_]+\\.mp3");
        assertTrue(sounds.contains("sounds/theme.mp3"));
        for (String sound : sounds) {
            Bitstream stream = new Bitstream(Gdx.files.internal(sound).read());
            // readFrame gives null when no frame can be read; the name of the sound is the
            // assertion's message.
            assertNotNull(sound, stream.readFrame());
            stream.close();
        }
    }
}
