/*
 * Plays Base Gunner end to end inside MicroEmulator's headless device and checks the canvas's
 * fields, the title form, the score alert and the record store. Every test shares the static
 * MIDlet, display, title form and canvas, so the name order matters: test01Launch captures the
 * title form that toTitle later waits for, and each start() replaces the canvas. Keys and commands
 * go to the display, and onPhone or sync then waits until the event thread has handled them before
 * anything is asserted. Every wait is a poll through waitStep, so a stuck game fails the test
 * instead of hanging it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/**
 * Base Gunner as the phone runs it: MicroEmulator's headless phone starts the MIDlet once,
 * and the tests, in the order of their names, send commands and keys through its display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseGunnerTest {
    // this phone's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49;

    static Base_Gunner midlet;
    static DisplayAccess phone;
    /**
     * Set only by test01Launch; toTitle compares against it, so later tests need that test to run
     * first.
     */
    static Form title;
    /**
     * Replaced by each start(); the helpers and tests read and write its fields directly.
     */
    static BGAnimationCanvas c;

    @BeforeClass
    public static void startPhone() {
        Headless.main(new String[] {"--usesystemclassloader", "Base_Gunner"});
        // The cast and the direct field access below only work if the MIDlet's classes come from
        // the same class loader as this test's.
        midlet = (Base_Gunner) MIDletBridge.getCurrentMIDlet();
        phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** One step of a bounded poll: fails once 10 seconds have gone. */
    static void waitStep(int i, String what) throws InterruptedException {
        // The step count starts at 0, so the assertion fails at the 400th step, after 400 sleeps
        // of 25 ms.
        assertTrue("waited in vain for " + what, i < 400);
        Thread.sleep(25);
    }

    /** Runs r on the phone's event thread, after the events sent so far, and waits for it. */
    static void onPhone(final Runnable r) throws InterruptedException {
        // A one-element array because the anonymous class may only capture final locals, while the
        // event thread must still set the flag.
        final boolean[] ran = {false};
        // callSerially queues r behind the events already posted, so once it has run, earlier key
        // presses and commands have been handled.
        phone.getDisplay().callSerially(new Runnable() {
            public void run() { r.run(); ran[0] = true; }
        });
        for (int i = 0; !ran[0]; i++) waitStep(i, "the phone's events");
    }

    static void sync() throws InterruptedException {
        // An empty task: returning from it only proves that the event queue has drained up to this
        // point.
        onPhone(new Runnable() { public void run() { } });
    }

    static void release(int key) throws InterruptedException {
        phone.keyReleased(key);
        // Waiting here lets callers assert right after a tap without racing the event thread.
        sync();
    }

    static void tap(int key) throws InterruptedException {
        phone.keyPressed(key);
        release(key);
    }

    /** Changes on every frame that the canvas paints. */
    static String clock() {
        return c.delayAmmoCrate + ":" + c.ammoCrateY;
    }

    /**
     * Each pass waits for clock() to change once, so ticks(2) waits through two painted frames and
     * then drains the queue.
     */
    static void ticks(int n) throws InterruptedException {
        for (int k = 0; k < n; k++) {
            String t = clock();
            for (int i = 0; clock().equals(t); i++) waitStep(i, "a frame");
        }
        sync();
    }

    static Command find(String label) {
        Vector v = phone.getCurrentUI().getCommandsUI();
        for (int i = 0; i < v.size(); i++) {
            Command cmd = ((CommandUI) v.elementAt(i)).getCommand();
            // Labels are compared exactly and the first match wins; a missing label gives null,
            // which command() turns into a failure.
            if (cmd.getLabel().equals(label)) return cmd;
        }
        return null;
    }

    static void command(String label) {
        Command cmd = find(label);
        assertNotNull("no command " + label, cmd);
        // Sent to the current displayable, as if the user had picked the command there.
        phone.commandAction(cmd, phone.getCurrent());
    }

    /** From the game to the title form, through Close and the score alert. */
    static void toTitle() throws InterruptedException {
        // Each step is conditional, so this works from the game, from the score alert, or on the
        // title form itself.
        if (phone.getCurrent() == c) command("Close");
        if (phone.getCurrent() instanceof Alert) phone.commandAction(Alert.DISMISS_COMMAND, phone.getCurrent());
        for (int i = 0; phone.getCurrent() != title; i++) waitStep(i, "the title form");
    }

    static void start() throws InterruptedException {
        command("Start");
        for (int i = 0; !(phone.getCurrent() instanceof BGAnimationCanvas); i++) waitStep(i, "the game");
        c = (BGAnimationCanvas) phone.getCurrent();
        // The poll ends once the first frame has cleared resetEnemy1, so tests never act on a
        // canvas that hasn't started.
        for (int i = 0; c.resetEnemy1; i++) waitStep(i, "the first frame");
        sync();
    }

    static void newGame() throws InterruptedException {
        toTitle();
        start();
    }

    static int[] scores() throws Exception {
        // Opened without create, so this fails if the game never made the store.
        RecordStore rs = RecordStore.openRecordStore(Base_Gunner.REC_STORE, false);
        int[] s = new int[rs.getNumRecords()];
        for (int i = 0; i < s.length; i++) {
            // Record IDs start at 1, hence i + 1; only the first int of each record is read.
            s[i] = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1))).readInt();
        }
        rs.closeRecordStore();
        return s;
    }

    /** Puts enemy one just above the aim, where a shot meets it. */
    static void enemyUnderAim() throws InterruptedException {
        onPhone(new Runnable() {
            public void run() {
                c.enemy1X = c.aimX;
                c.enemy1Y = c.aimY - 8;
                c.countDownEnemy1 = false;
                // Clearing the count-down and raising the display flag makes the enemy appear at
                // once, with no wait.
                c.displayEnemy1 = true;
            }
        });
    }

    @Test
    public void test01Launch() throws Exception {
        for (int i = 0; !(phone.getCurrent() instanceof Form); i++) waitStep(i, "the title form");
        title = (Form) phone.getCurrent();
        assertEquals("Base Gunner", title.getTitle());
        assertEquals(2, title.size());
        assertNotNull(((ImageItem) title.get(0)).getImage());
        // Greater than 0, not at least 0: the marker has to follow some text.
        assertTrue(((StringItem) title.get(1)).getText().indexOf("**Instructions**") > 0);
        assertEquals(2, phone.getCurrentUI().getCommandsUI().size());
        assertNotNull(find("Start"));
        assertNotNull(find("Exit"));
    }

    @Test
    public void test02Start() throws Exception {
        start();
        // After the first start the store holds three records, each 1.
        assertArrayEquals(new int[] {1, 1, 1}, scores());
        // Starting the game reduced the title form to a single text item.
        assertEquals(1, title.size());
        assertTrue(((StringItem) title.get(0)).getText().indexOf("presents Base Gunner") >= 0);
    }

    @Test
    public void test03Animation() throws Exception {
        newGame();
        for (int i = 0; !c.countDownEnemy1; i++) waitStep(i, "an enemy's count-down");
        int delay = c.enemyDelay1;
        for (int i = 0; c.enemyDelay1 >= delay; i++) waitStep(i, "the delay to count down");
        // The delay is cut to 2 so the enemy appears within a few frames.
        onPhone(new Runnable() { public void run() { c.enemyDelay1 = 2; } });
        for (int i = 0; !c.displayEnemy1; i++) waitStep(i, "the enemy to show");
        int y = c.enemy1Y;
        for (int i = 0; c.enemy1Y < y + 2; i++) waitStep(i, "the enemy to fall");
        // Two pixels above the escape line, so it lands on one of the next frames.
        onPhone(new Runnable() { public void run() { c.enemy1Y = c.enemyEscapeY - 2; } });
        for (int i = 0; c.displayEnemy1; i++) waitStep(i, "the enemy to land");
        sync();
        // A new game begins with 3 (see test08Restart), so one landing leaves 2.
        assertEquals(2, c.enemyEscaped);
    }

    @Test
    public void test04AimAndFire() throws Exception {
        newGame();
        int x = c.aimX, y = c.aimY;
        tap(LEFT);
        // Each tap moves the aim 5 pixels: left gives x - 5 and right brings it back to x.
        assertEquals(x - 5, c.aimX);
        tap(RIGHT);
        assertEquals(x, c.aimX);
        tap(UP);
        assertEquals(y - 5, c.aimY);
        tap(DOWN);
        assertEquals(y, c.aimY);

        phone.keyPressed(FIRE);
        // Holding FIRE keeps spending rounds; from 30, the poll ends at 27 or fewer.
        for (int i = 0; c.ammoInt > 27; i++) waitStep(i, "rounds to be spent");
        release(FIRE);
        int rounds = c.ammoInt;
        ticks(2);
        // Once FIRE is up, two frames spend no more rounds.
        assertEquals(rounds, c.ammoInt);

        enemyUnderAim();
        phone.keyPressed(FIRE);
        for (int i = 0; c.enemyShot == 0; i++) waitStep(i, "the enemy to be shot");
        release(FIRE);
        // Shooting one enemy scores 20.
        assertEquals(20, c.theScore);
        assertFalse(c.displayEnemy1);

        onPhone(new Runnable() {
            public void run() {
                c.magazineInt = 1;
                c.ammoCrateX = c.aimX;
                c.ammoCrateY = c.aimY - 10;
                c.countDownAmmoCrate = false;
                c.displayAmmoCrate = true;
            }
        });
        phone.keyPressed(FIRE);
        for (int i = 0; c.displayAmmoCrate; i++) waitStep(i, "the crate to be shot");
        release(FIRE);
        // The crate raises the score from 20 to 60, so it is worth 40, and refills the magazines
        // from 1 to 4.
        assertEquals(60, c.theScore);
        assertEquals(4, c.magazineInt);

        onPhone(new Runnable() { public void run() { c.ammoInt = 0; } });
        tap(FIRE);
        // With no rounds, FIRE brings up the reload prompt and fires nothing.
        assertTrue(c.displayReload);
        assertFalse(c.userFire);
    }

    @Test
    public void test05Reload() throws Exception {
        newGame();
        onPhone(new Runnable() { public void run() { c.ammoInt = 10; } });
        tap(GAME_A);
        assertTrue(c.reload);
        for (int i = 0; c.reload; i++) waitStep(i, "the reload frames");
        sync();
        // Reloading from 10 rounds fills to 30 and uses one magazine, 4 to 3.
        assertEquals(30, c.ammoInt);
        assertEquals(3, c.magazineInt);
        tap(GAME_A);
        // With a full 30 rounds, GAME_A starts no reload.
        assertFalse(c.reload);
    }

    @Test
    public void test06Waves() throws Exception {
        newGame();
        onPhone(new Runnable() {
            // One more kill makes enemyShot 15, which ends the wave, as test11LevelTable shows.
            public void run() { c.level = 2; c.enemyShot = 14; c.enemyEscaped = 1; }
        });
        enemyUnderAim();
        phone.keyPressed(FIRE);
        for (int i = 0; c.level == 2; i++) waitStep(i, "the next wave");
        release(FIRE);
        assertEquals(3, c.level);
        assertTrue(c.newWave);
        // The new wave sets escapes back to 3, from 1.
        assertEquals(3, c.enemyEscaped);
        ticks(2);
        // The non-short-circuit & evaluates every flag; each frame of the wave pause keeps both
        // enemies in reset.
        assertTrue(c.resetEnemy1 & c.resetEnemy2 & !c.countDownEnemy1 & !c.displayEnemy2);
        // Skips the pause before the new wave's enemies.
        onPhone(new Runnable() { public void run() { c.newWaveDelay = 0; } });
        for (int i = 0; c.resetEnemy1; i++) waitStep(i, "the enemies of the new wave");
        sync();
        // Level 3's values, the same as index 3 of the table in test11LevelTable.
        assertEquals(80, c.enemyTimerDelay);
        assertEquals(30, c.direcDelay1);
    }

    @Test
    public void test07GameOver() throws Exception {
        newGame();
        onPhone(new Runnable() {
            public void run() {
                c.enemyEscaped = 1;
                // Already on the escape line with one escape left, so the next frame ends the
                // game.
                c.enemy1Y = c.enemyEscapeY;
                c.countDownEnemy1 = false;
                c.displayEnemy1 = true;
            }
        });
        for (int i = 0; !c.gameOver; i++) waitStep(i, "game over");
        sync();
        String t = clock();
        Thread.sleep(500);
        // The clock is unchanged after half a second, so no frame was painted after game over.
        assertEquals("the timer runs on", t, clock());

        final Image screen = Image.createImage(c.getWidth(), c.getHeight());
        // Paints into an off-screen image on the event thread, so the pixel can be read back.
        onPhone(new Runnable() { public void run() { c.paint(screen.getGraphics()); } });
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, c.gameOverX, c.gameOverY, 1, 1);
        // The mask drops alpha; the game-over image puts a black pixel at its own origin.
        assertEquals("game-over image", 0, pixel[0] & 0xffffff);
    }

    @Test
    public void test08Restart() throws Exception {
        newGame();
        onPhone(new Runnable() {
            public void run() { c.theScore = 80; c.ammoInt = 3; c.magazineInt = 1; c.level = 5; c.enemyEscaped = 2; }
        });
        // hidden by another screen and shown again, the game goes on where it was
        phone.getDisplay().setCurrent(new Form("Call"));
        for (int i = 0; phone.getCurrent() == c; i++) waitStep(i, "the other screen");
        phone.getDisplay().setCurrent(c);
        for (int i = 0; phone.getCurrent() != c; i++) waitStep(i, "the game again");
        sync();
        assertEquals(80, c.theScore);
        assertEquals(3, c.ammoInt);
        assertEquals(1, c.magazineInt);
        assertEquals(5, c.level);
        assertEquals(2, c.enemyEscaped);
        // With no escapes left the game ends, and the next start must reset every value set above.
        onPhone(new Runnable() { public void run() { c.enemyEscaped = 0; } });
        for (int i = 0; !c.gameOver; i++) waitStep(i, "game over");
        newGame();
        assertEquals(0, c.theScore);
        assertEquals(3, c.enemyEscaped);
        assertEquals(30, c.ammoInt);
        assertEquals(4, c.magazineInt);
        assertEquals(1, c.level);
        assertFalse(c.gameOver);
        ticks(2);
    }

    @Test
    public void test09CloseAndScores() throws Exception {
        newGame();
        int[] before = scores();
        onPhone(new Runnable() { public void run() { c.theScore = 900; } });
        command("Close");
        Alert alert = (Alert) phone.getCurrent();
        assertEquals("Score", alert.getTitle());
        sync();
        // The alert shows the new score, the second record from before this close as the last
        // score, and the best score.
        assertEquals("\nScore:\n900\nLast Score:\n" + before[1] + "\nBest Score\n900", alert.getString());
        // Both the first and second records now hold the latest score, and the third holds the
        // best.
        assertArrayEquals(new int[] {900, 900, 900}, scores());
        String t = clock();
        Thread.sleep(300);
        assertEquals("the timer runs on", t, clock());

        newGame();
        onPhone(new Runnable() { public void run() { c.theScore = 40; } });
        command("Close");
        alert = (Alert) phone.getCurrent();
        assertEquals("\nScore:\n40\nLast Score:\n900\nBest Score\n900", alert.getString());
        // 40 replaces the first two records; the best, 900, stays.
        assertArrayEquals(new int[] {40, 40, 900}, scores());
    }

    @Test
    public void test10HeldKeys() throws Exception {
        newGame();
        int x = c.aimX;
        phone.keyPressed(LEFT);
        // A held key repeats: the poll ends once the aim has moved at least 15 pixels, three steps
        // of 5.
        for (int i = 0; c.aimX > x - 15; i++) waitStep(i, "the held key to repeat");
        release(LEFT);
        x = c.aimX;
        ticks(2);
        // Two frames after release the aim hasn't moved, so the repeat stopped.
        assertEquals(x, c.aimX);
    }

    @Test
    public void test11LevelTable() throws Exception {
        // Indexed by level; entries 0 and 1 aren't checked, since the loop starts at level 2.
        int[] delay = {0, 100, 100, 80, 80, 60, 60, 40, 40, 20, 20, 10, 10};
        int[] drift = {0, 35, 35, 30, 30, 25, 25, 20, 20, 15, 15, 10, 10};
        newGame();
        for (int level = 2; level < delay.length; level++) {
            // Reaching 15 kills ends the wave, so each pass of the loop moves up one level.
            onPhone(new Runnable() { public void run() { c.enemyShot = 15; } });
            for (int i = 0; !c.newWave; i++) waitStep(i, "wave " + level);
            onPhone(new Runnable() { public void run() { c.newWaveDelay = 0; } });
            // Waits until the wave has fully started, with both enemies out of reset.
            for (int i = 0; c.newWave || c.resetEnemy1 || c.resetEnemy2; i++) waitStep(i, "its enemies");
            sync();
            assertEquals(level, c.level);
            assertEquals("delay at level " + level, delay[level], c.enemyTimerDelay);
            assertEquals("drift at level " + level, drift[level], c.direcDelay1);
            assertEquals("drift at level " + level, drift[level], c.direcDelay2);
        }
    }

    @Test
    public void test12AimLimits() throws Exception {
        newGame();
        assertTrue(c.aimMinX < c.aimX & c.aimX < c.aimMaxX & c.aimMinY < c.aimY & c.aimY < c.aimMaxY);
        onPhone(new Runnable() { public void run() { c.aimX = c.aimMinX; c.aimY = c.aimMinY; } });
        tap(LEFT);
        tap(UP);
        // At the minimum, left and up leave the aim where it is.
        assertEquals(c.aimMinX, c.aimX);
        assertEquals(c.aimMinY, c.aimY);
        onPhone(new Runnable() { public void run() { c.aimX = c.aimMaxX; c.aimY = c.aimMaxY; } });
        tap(RIGHT);
        tap(DOWN);
        // At the maximum, right and down are clamped the same way.
        assertEquals(c.aimMaxX, c.aimX);
        assertEquals(c.aimMaxY, c.aimY);
    }

    @Test
    public void test13Exit() throws Exception {
        toTitle();
        command("Exit");
        // Exit ends the MIDlet, so the bridge's current MIDlet stops being this one.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == midlet; i++) waitStep(i, "the launcher");
    }
}
