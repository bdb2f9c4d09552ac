import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FormulaFirestorm in MicroEmulator without a window, as the host does, and presses keys
 * on the canvas it shows.
 */
class Phone {
    // The host's key codes: the joystick and its centre, the soft keys, * and #.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;

    final FormulaFirestorm game;

    Phone(String... hostArgs) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--appclassloader";
        args[hostArgs.length + 1] = "system";
        args[hostArgs.length + 2] = "FormulaFirestorm";
        Headless.main(args);
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before);
        game = (FormulaFirestorm) MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> game.display.getCurrent() == game.gameCanvas);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void press(int key) {
        Displayable shown = game.display.getCurrent();
        if (shown instanceof RaceCanvas) {
            ((RaceCanvas) shown).keyPressed(key);
            ((RaceCanvas) shown).keyReleased(key);
        } else {
            ((GameScreen) shown).keyPressed(key);
        }
    }

    void pressAndWait(int key, int state) throws InterruptedException {
        press(key);
        waitForScreen(state);
    }

    /** Waits until the game's canvas is shown in the state. */
    void waitForScreen(int state) throws InterruptedException {
        waitFor("state " + state, () -> game.gameCanvas.state == state && game.display.getCurrent() == game.gameCanvas);
    }

    /** From the start to the main menu. */
    void toMenu() throws InterruptedException {
        waitFor("the intro", () -> game.gameCanvas.state == 1);
        pressAndWait(FIRE, 2);
    }

    /** Main menu, Start Game, the mode, FIRE on the first team; returns once the countdown is over. */
    RaceCanvas startRace(int mode) throws InterruptedException {
        toMenu();
        pressAndWait(FIRE, 30);
        if (mode == 1) {
            press(DOWN);
        }
        pressAndWait(FIRE, 31);
        waitFor("the car to slide in", () -> game.gameCanvas.slideX == 240);
        press(FIRE);
        waitFor("the race", () -> game.display.getCurrent() == game.raceCanvas);
        waitFor("the countdown", () -> game.raceCanvas.countdownDone);
        return game.raceCanvas;
    }

    /** Stops the timer's frames (FrameTask does nothing in mode 2) so a test can tick by hand. */
    void holdFrames() throws InterruptedException {
        game.frameTask.mode = 2;
        CountDownLatch done = new CountDownLatch(1);
        game.timer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 0);
        done.await();
    }

    /** Starts a race and lets the ticks run it over the finish gate on its fifth lap. */
    void finishRace(int mode) throws InterruptedException {
        RaceCanvas race = startRace(mode);
        holdFrames();
        race.lap = 4;
        race.checkpoint = 19;
        game.frameTask.mode = 1;
        waitForScreen(mode == 1 ? 24 : 26);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.raceCanvas.update();
        }
    }

    void stop() {
        game.timer.cancel();
    }

    /** The text the shown canvas paints, each string followed by '|'. */
    String screen() {
        Screen screen = new Screen();
        Displayable shown = game.display.getCurrent();
        if (shown instanceof RaceCanvas) {
            ((RaceCanvas) shown).paint(screen);
        } else {
            ((GameScreen) shown).paint(screen);
        }
        return screen.text.toString();
    }

    /** Graphics that keeps the strings drawn and draws nothing else. */
    static final class Screen extends Graphics {
        final StringBuffer text = new StringBuffer();

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('|');
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
        }
    }
}
