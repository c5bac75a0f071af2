import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet Jalsa in MicroEmulator's headless device, as Headless.main does, and plays it
 * through the emulator's own key path. Each test class runs in a JVM of its own, so each starts one
 * phone.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            DELETE = -8;

    /**
     * The default device, which also keeps the last vibration asked of it.
     */
    public static final class Device extends J2SEDevice {
        static volatile int vibrated;

        public boolean vibrate(int duration) {
            vibrated = duration;
            return true;
        }
    }

    /**
     * Where the ledges of stage 3 end, from Enemy.setLevelLayout.
     */
    private static final int[] ledgeEnds = {1104, 1424, 1744, 2896};

    final Jalsa midlet;
    final GameScreen game;
    private final Set<Integer> held = new HashSet<Integer>();

    /**
     * Starts the MIDlet on a phone whose record store already holds the given records, as a
     * returning player's phone holds them; a null store starts a new phone.
     */
    Phone(String store, byte[]... records) throws Exception {
        Common common = (Common) get(new Headless(), "emulator");
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "Jalsa")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false), Device.class);
        if (store != null) {
            RecordStore recordStore = RecordStore.openRecordStore(store, true);
            for (byte[] record : records) {
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        }
        common.initMIDlet(true);
        midlet = (Jalsa) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
    }

    Phone() throws Exception {
        this(null);
    }

    /**
     * A saved game: the 5-byte record that saveProgress writes, with sound MEDIUM and vibration on.
     */
    static byte[] save(int stage, int score) {
        return new byte[]{6, (byte) stage, (byte) score, (byte) (score >> 8), (byte) (score >> 16)};
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /**
     * A short press, over before the game's next look at the keys.
     */
    void tap(int key) {
        press(key);
        release(key);
    }

    /**
     * Holds the key down over a few frames, as the text pages need.
     */
    void hold(int key) throws InterruptedException {
        press(key);
        Thread.sleep(150);
        release(key);
    }

    /**
     * Holds FIRE until the game reaches the state, then lets go at once.
     */
    void fireUntil(int state) throws InterruptedException {
        press(FIRE);
        long end = System.currentTimeMillis() + 2000;
        while (game.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        release(FIRE);
        awaitState(state, 0);
    }

    private void down(int key) {
        if (held.add(key)) {
            press(key);
        }
    }

    private void up(int key) {
        if (held.remove(key)) {
            release(key);
        }
    }

    private void letGo() {
        for (Integer key : new ArrayList<Integer>(held)) {
            up(key);
        }
    }

    Enemy player() {
        return (Enemy) get(game, "player");
    }

    Enemy[] enemies() {
        return (Enemy[]) get(game, "enemies");
    }

    /**
     * Plays as a player would until the condition holds, looked at every 10 ms. In play it walks
     * right, kicks what it touches (a low kick ahead, a back kick behind), takes a health pickup
     * when hurt, jumps where a wall stops it or a ledge of stage 3 ends, and in the boss stage
     * guards by the right-hand pickup until the boss is down. FIRE moves the dialogue on.
     */
    void play(String what, BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long still = 0;
        int lastX = -1;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) {
                letGo();
                throw new AssertionError("timed out playing until " + what);
            }
            Thread.sleep(10);
            if (game.state != 13) {
                letGo();
                if (game.state == 12) {
                    tap(FIRE);
                    Thread.sleep(300);
                }
                continue;
            }
            Enemy player = player();
            Enemy[] enemies = enemies();
            int x = player.getX();
            int contact = 0;
            for (Enemy enemy : enemies) {
                if (enemy.health > 0 && enemy.state != 5 && player.overlaps(enemy.getX(), enemy.getY(),
                        enemy.getX() + enemy.getWidth(), enemy.getY() + enemy.getHeight())) {
                    contact = x + 27 <= enemy.getX() ? 1 : -1;
                }
            }
            if (contact != 0) {
                still = now;
                if (player.state != 6) {
                    up(RIGHT);
                    int key = contact > 0 ? DOWN : LEFT;
                    down(key);
                    down(FIRE);
                    Thread.sleep(60);
                    up(FIRE);
                    up(key);
                }
            } else if (player.health < 45 && onPickup(player)) {
                up(RIGHT);
                down(DOWN);
                Thread.sleep(120);
                up(DOWN);
            } else if (GameScreen.stage == 4 && enemies[0].health > 0 && x >= 360) {
                up(RIGHT);
                down(DOWN);
            } else {
                up(DOWN);
                down(RIGHT);
                if (x != lastX) {
                    lastX = x;
                    still = now;
                }
                if (now - still > 300 || GameScreen.stage == 3 && player.getY() + 71 == 176 && atLedgeEnd(x)) {
                    tap(UP);
                    Thread.sleep(700);
                    still = System.currentTimeMillis();
                }
            }
        }
        letGo();
    }

    private boolean onPickup(Enemy player) {
        int[][] pickups = (int[][]) get(game, "pickupPositions");
        boolean[] active = (boolean[]) get(game, "pickupActive");
        for (int i = 0; pickups != null && i < pickups.length; i++) {
            if (active[i] && player.overlaps(pickups[i][0], pickups[i][1], pickups[i][0] + 22, pickups[i][1] + 19)) {
                return true;
            }
        }
        return false;
    }

    private static boolean atLedgeEnd(int x) {
        for (int end : ledgeEnds) {
            if (x >= end - 14 && x < end) {
                return true;
            }
        }
        return false;
    }

    void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    void awaitState(int state, long millis) throws InterruptedException {
        await("state " + state + ", was " + game.state, () -> game.state == state, millis);
    }

    /**
     * Waits out the splash screens until the main menu shows.
     */
    Phone atMenu() throws InterruptedException {
        awaitState(1, 15000);
        return this;
    }

    /**
     * Waits for the framed text page to open.
     */
    void awaitPage() throws InterruptedException {
        await("the page to open", () -> (Integer) get(game, "irisRadius") >= 160, 3000);
    }

    /**
     * From the main menu, starts the game with the given entry of the game menu and leaves its
     * chapter page with FIRE.
     */
    void startGame(String entry) throws InterruptedException {
        choose("START");
        choose(entry);
        awaitState(4, 2000);
        awaitPage();
        hold(FIRE);
    }

    /**
     * The lines of the text on screen.
     */
    String[] lines() {
        return (String[]) get(game, "wrappedLines");
    }

    String item() {
        String[] items = (String[]) get(game, "menuItems");
        return items[(Integer) get(game, "menuCursor")];
    }

    /**
     * Picks a menu entry: taps DOWN until the cursor is on it, then FIRE; the menu looks at the
     * keys every 500 ms, so each tap waits for its answer.
     */
    void choose(String entry) throws InterruptedException {
        for (int i = 0; i < 8 && !entry.equals(item()); i++) {
            Object before = get(game, "menuCursor");
            tap(DOWN);
            await("the cursor to move", () -> !before.equals(get(game, "menuCursor")), 2000);
        }
        Object before = get(game, "menuItems");
        int state = game.state;
        tap(FIRE);
        await(entry + " to open", () -> before != get(game, "menuItems") || game.state != state, 2000);
    }

    /**
     * The game's screen, screenWidth pixels a row, read in one go while the game's loop sleeps
     * between frames, so that no frame is half drawn.
     */
    int[] screen() throws InterruptedException {
        Thread loop = (Thread) get(game, "thread");
        Image buffer = (Image) get(game, GameCanvas.class, "offscreenBuffer");
        int[] rgb = new int[GameScreen.screenWidth * GameScreen.screenHeight];
        await("a whole frame", () -> loop.getState() == Thread.State.TIMED_WAITING, 2000);
        buffer.getRGB(rgb, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        return rgb;
    }

    /**
     * The screen's colour at x, y, as 0xRRGGBB.
     */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(game, GameCanvas.class, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return recordStore.getRecord(id);
        } finally {
            recordStore.closeRecordStore();
        }
    }

    static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Calls one of the game's private methods, for the tests of its rules.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
