package com.galmemex.schnopsn;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts libGDX's headless backend once per test run, with a GL20 that does nothing (shaders
 * "compile", objects get ids) and a 1920x1080 screen, so stages, textures and fonts work in tests;
 * and drives the actors on it as the tests need.
 */
public final class HeadlessGdx {
    private static boolean started;
    private static volatile Thread gdxThread;

    /** A step that may throw, run on the libGDX thread. */
    public interface Step {
        void run() throws Exception;
    }

    private HeadlessGdx() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 30;
        config.preferencesDirectory = Files.createTempDirectory("prefs").toString() + "/";
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);
        Gdx.gl = Gdx.gl20 = noOpGl();
        Gdx.graphics = new MockGraphics() {
            @Override
            public int getWidth() {
                return 1920;
            }

            @Override
            public int getHeight() {
                return 1080;
            }

            @Override
            public int getBackBufferWidth() {
                return 1920;
            }

            @Override
            public int getBackBufferHeight() {
                return 1080;
            }
        };
        started = true;
    }

    /** Starts the backend and gives a game whose asset manager is made at once (its create() is not run). */
    public static GameDelegate gameWithAssets(GameListener listener) throws Exception {
        start();
        SchnopsnAssetManager assets = onGdx(SchnopsnAssetManager::new);
        return new GameDelegate(listener) {
            @Override
            public SchnopsnAssetManager getAssetManager() {
                return assets;
            }
        };
    }

    public static Stage newStage() {
        Stage stage = new Stage(new FitViewport(1920, 1080));
        stage.getViewport().update(1920, 1080, true);
        return stage;
    }

    /**
     * A touch down and up on the centre of the actor, as a finger would give.
     */
    public static void click(Stage stage, Actor actor) {
        Vector2 point = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        stage.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
    }

    /** A tap: the actor's click listeners, as the stage hands a touch to them. */
    public static void press(Actor actor) throws Exception {
        run(() -> {
            for (EventListener listener : actor.getListeners()) {
                if (listener instanceof ClickListener) ((ClickListener) listener).clicked(new InputEvent(), 1, 1);
            }
        });
    }

    /** Runs on the libGDX thread, which also handles the server's replies and the screens. */
    public static <T> T onGdx(Callable<T> step) throws Exception {
        if (Thread.currentThread() == gdxThread) return step.call();
        FutureTask<T> task = new FutureTask<>(() -> {
            gdxThread = Thread.currentThread();
            return step.call();
        });
        Gdx.app.postRunnable(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void run(Step step) throws Exception {
        onGdx(() -> {
            step.run();
            return null;
        });
    }

    /** A private field's value, declared in the owner's class or above. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The actors of this type inside the group, depth first. */
    public static <T> List<T> all(Group group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Actor actor : group.getChildren()) {
            if (type.isInstance(actor)) found.add(type.cast(actor));
            if (actor instanceof Group) found.addAll(all((Group) actor, type));
        }
        return found;
    }

    public static <T extends Actor> T find(Group group, Class<T> type) {
        List<T> found = all(group, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first label inside the group whose text contains this, or null. */
    public static Label label(Group group, String text) throws Exception {
        return onGdx(() -> all(group, Label.class).stream().filter(l -> l.getText().toString().contains(text)).findFirst().orElse(null));
    }

    public static boolean visible(Actor actor) {
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) return false;
        }
        return true;
    }

    /** The actors of this type shown on the stage, breadth first. */
    public static <T extends Actor> List<T> onStage(Stage stage, Class<T> type) throws Exception {
        return onGdx(() -> {
            List<T> found = new ArrayList<>();
            List<Actor> open = new ArrayList<>(List.of(stage.getRoot()));
            while (!open.isEmpty()) {
                Actor actor = open.remove(0);
                if (type.isInstance(actor) && visible(actor)) found.add(type.cast(actor));
                if (actor instanceof Group) open.addAll(List.of(((Group) actor).getChildren().toArray()));
            }
            return found;
        });
    }

    static GL20 noOpGl() {
        AtomicInteger ids = new AtomicInteger(1);
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> type = method.getReturnType();
            if ((name.startsWith("glGen") || name.startsWith("glCreate")) && type == int.class) return ids.getAndIncrement();
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer) {
                int param = (Integer) args[1];
                ((IntBuffer) args[2]).put(0, param == GL20.GL_COMPILE_STATUS || param == GL20.GL_LINK_STATUS ? 1 : 0);
                return null;
            }
            if (name.equals("glGetShaderInfoLog") || name.equals("glGetProgramInfoLog") || name.equals("glGetString")) return "";
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            return name.equals("toString") ? "NoOpGL20" : null;
        });
    }
}
