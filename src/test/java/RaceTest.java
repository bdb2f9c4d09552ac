/*
 * Drives a windowless FormulaFirestorm through Phone and checks how a race runs: the menus into
 * it, steering and the HUD, gates and laps, leaving the road and hitting walls, rivals and rank,
 * pausing and resuming, and the finish screens and score. Each test gets a new Phone from start
 * and cancels its timer in stop. Most tests call holdFrames right after startRace, so the race
 * moves only through ticks or driveUntil and positions can be checked exactly; the rest wait on
 * the running timer. Fields such as lap, checkpoint, finished and the time are written directly to
 * jump to the case under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 7 to 12, and the rules of the race they rest on. */
public class RaceTest {
    Phone phone;
    GameScreen screen;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        // The game's menu canvas, whose state number the tests wait on.
        screen = phone.game.gameCanvas;
    }

    @After
    public void stop() {
        // Cancelling the game's timer ends its frame task when the test is over.
        phone.stop();
    }

    /** Ticks by hand until the condition holds, at most 200 ticks. */
    void driveUntil(String what, BooleanSupplier condition) {
        // The loop stops as soon as the condition holds, so no more ticks run than needed; the
        // assert then fails if 200 ticks were not enough.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            phone.ticks(1);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Puts the car in a map cell at an offset, as restartAtCheckpoint does: the camera keeps it at (88, 118). */
    static void place(RaceCanvas race, int cell, int trackX, int trackY, int heading) {
        // The cells form a 4 by 4 window whose index 9 is the car's cell: for cell 506 the window
        // starts at 305, and index 9 is 305 + 2 * 100 + 1 = 506.
        race.tileIds = new int[16];
        for (int i = 0; i < 16; i++) {
            race.tileIds[i] = cell - 201 + (i / 4) * 100 + i % 4;
        }
        race.trackX = trackX;
        race.trackY = trackY;
        // The hundreds of a cell id give its row and the units its column, each cell 90 wide: cell
        // 506 at offset (45, 45) puts the car at (585, 495).
        race.carX = 90 * (cell % 100) + trackX;
        race.carY = 90 * (cell / 100) + trackY;
        race.cameraX = race.carX - 88;
        race.cameraY = race.carY - 118;
        race.frameIndex = heading;
        race.playerSprite.setFrame(heading);
        // 9 is the speed carSpeedsUp waits on as top speed, so each tick starts from a car at full
        // speed.
        race.speed = 9;
    }

    @Test
    public void newRaceTakesModeAndTeamThenCountsDown() throws Exception {
        phone.toMenu();
        phone.pressAndWait(Phone.FIRE, 30);
        // DOWN moves the mode choice to 1 and UP puts it back on 0 before FIRE.
        phone.press(Phone.DOWN);
        assertEquals(1, screen.modeIndex);
        phone.press(Phone.UP);
        phone.pressAndWait(Phone.FIRE, 31);
        Phone.waitFor("the first car", () -> screen.slideX == 240);
        // LEFT from the first car wraps to the last, index 3, and RIGHT wraps back to 0; each wait
        // also needs slideX back at 240, so the new car has finished sliding in.
        phone.press(Phone.LEFT);
        Phone.waitFor("the last car", () -> screen.carIndex == 3 && screen.slideX == 240);
        phone.press(Phone.RIGHT);
        Phone.waitFor("the first car again", () -> screen.carIndex == 0 && screen.slideX == 240);
        phone.press(Phone.RIGHT);
        Phone.waitFor("the second car", () -> screen.carIndex == 1 && screen.slideX == 240);
        phone.press(Phone.FIRE);
        RaceCanvas race = phone.game.raceCanvas;
        // Waiting for countdownTick above 0 makes sure the countdown has begun, so the checks
        // below see it running with the car still at speed 0.
        Phone.waitFor("the countdown", () -> phone.game.display.getCurrent() == race && race.countdownTick > 0);
        assertEquals(1, phone.game.frameTask.mode);
        assertFalse(race.countdownDone);
        assertEquals(0, race.speed);
        Phone.waitFor("the end of the countdown", () -> race.countdownDone);
    }

    @Test
    public void carSpeedsUpTurnsWithKey6AndTheHudShowsIt() throws Exception {
        RaceCanvas race = phone.startRace(0);
        Phone.waitFor("top speed", () -> race.speed == 9);
        race.keyPressed(Phone.KEY_6);
        Phone.waitFor("a turn to the right", () -> race.frameIndex == 6);
        race.keyReleased(Phone.KEY_6);
        assertEquals(0, race.steerDir);
        race.keyPressed(Phone.KEY_4);
        Phone.waitFor("a turn to the left", () -> race.frameIndex == 5);
        race.keyReleased(Phone.KEY_4);
        phone.holdFrames();
        // The HUD paints the time as two-digit pairs, a speed from 220 to 249, KMH and the lap as
        // 1/5.
        assertTrue(phone.screen().matches("\\d\\d:\\d\\d:\\d\\d\\|2[2-4]\\d\\|KMH\\|1/5\\|"));
    }

    @Test
    public void gatesCountOnlyInOrderAndTheFinishGateCountsLaps() throws Exception {
        RaceCanvas race = phone.startRace(0);
        phone.holdFrames();
        driveUntil("the first gate", () -> race.checkpoint == 1);
        // The first gate reached from the grid sets checkpoint 1 but leaves lap at 0.
        assertEquals("rolling over the line from the grid is no lap", 0, race.lap);

        race.resetRace();
        phone.ticks(46);
        // With checkpoint forced to 5, the next gate the car meets is out of order; the test
        // expects no count but a restart, seen as a change of heading, at (515, 84) with
        // checkpoint still 5.
        race.checkpoint = 5;
        driveUntil("the restart", () -> race.frameIndex != 5);
        assertEquals(515, race.carX);
        assertEquals(84, race.carY);
        assertEquals(5, race.checkpoint);

        race.resetRace();
        phone.ticks(46);
        // Checkpoint 19 makes the finish gate the next one in order: crossing it raises lap to 1,
        // sets checkpoint back to 0 and does not finish the race.
        race.checkpoint = 19;
        driveUntil("the lap", () -> race.lap == 1);
        assertEquals(0, race.checkpoint);
        assertFalse(race.finished);
    }

    @Test
    public void offTheRoadTheCarMovesAtAThirdAndIsPutBackAfter30Ticks() throws Exception {
        RaceCanvas race = phone.startRace(0);
        phone.holdFrames();
        // Cell 506 is off the road: from x = 585 each tick moves the car 3, a third of its speed
        // 9, so one tick gives 588 and 29 ticks give 672.
        place(race, 506, 45, 45, 5);
        // Zeroing the counter makes the put-back fall on the 30th tick counted here.
        race.stuckCounter = 0;
        phone.ticks(1);
        assertEquals(90 * 6 + 45 + 3, race.carX);
        phone.ticks(28);
        assertEquals(90 * 6 + 45 + 29 * 3, race.carX);
        phone.ticks(1);
        // On the 30th tick the car is put back at (287, 374), which is cell 403 at offset (17,
        // 14), and the window is rebuilt around that cell.
        assertEquals(287, race.carX);
        assertEquals(374, race.carY);
        assertEquals(403, race.tileIds[9]);
    }

    @Test
    public void wallsAndObstaclesStopTheCar() throws Exception {
        RaceCanvas race = phone.startRace(0);
        phone.holdFrames();
        // Heading 10 moves the car 9 down per tick: at offset x 40 in cell 404 it goes from 380 to
        // 389, while at x 5 it stays at 380.
        place(race, 404, 40, 20, 10);
        phone.ticks(1);
        assertEquals("beside the wall the car drives on", 360 + 29, race.carY);
        place(race, 404, 5, 20, 10);
        phone.ticks(1);
        assertEquals("the wall stops it", 360 + 20, race.carY);

        // Heading 0 moves it 9 up: at x 20 in cell 305 from 285 to 276, while at x 5 the obstacle
        // holds it at 285.
        place(race, 305, 20, 15, 0);
        phone.ticks(1);
        assertEquals("beside the obstacle the car drives on", 270 + 6, race.carY);
        place(race, 305, 5, 15, 0);
        phone.ticks(1);
        assertEquals("the obstacle stops it", 270 + 15, race.carY);
    }

    @Test
    public void rivalsInTheOtherColoursDriveTheCourse() throws Exception {
        RaceCanvas race = phone.startRace(1);
        // startRace fires on the first car, index 0, and the rivals take indexes 1, 2 and 3 in
        // some order.
        int[] colours = {race.rivalState1.carIndex, race.rivalState2.carIndex, race.rivalState3.carIndex};
        Arrays.sort(colours);
        assertEquals("[1, 2, 3]", Arrays.toString(colours));
        int x = race.rivalState1.x;
        Phone.waitFor("the rivals to move", () -> race.rivalState1.x != x && race.rivalState3.speed > 0);
    }

    @Test
    public void rankFollowsThePlayersPlaceAndABumpCutsSpeed() throws Exception {
        RaceCanvas race = phone.startRace(1);
        phone.holdFrames();
        RivalCar[] rivals = {race.rivalState1, race.rivalState2, race.rivalState3};
        for (int i = 0; i < 3; i++) {
            // Each tick works out rank from the laps written here and the player's own lap and
            // checkpoint.
            rivals[i].laps = 1;
        }
        race.lap = 1;
        race.checkpoint = 19;
        phone.ticks(1);
        assertEquals(0, race.rank);
        race.rivalState1.laps = 2;
        phone.ticks(1);
        assertEquals(1, race.rank);
        race.rivalState3.laps = 2;
        phone.ticks(1);
        assertEquals(3, race.rank);

        place(race, 403, 40, 40, 5);
        // The bump is checked on the sprites, so rival 2's sprite is put 9 pixels right of the
        // player's, which place keeps at (88, 118) on screen.
        race.rivalState2.x = race.carX + 9;
        race.rivalState2.y = race.carY;
        race.rivalSprite2.setPosition(88 + 9, 118);
        phone.ticks(1);
        // The bump cuts the speed from 9 to 6.
        assertEquals(6, race.speed);
        race.rivalSprite2.setPosition(88, 118);
        phone.ticks(1);
        // The sprites still overlap on this tick, yet the speed must not be cut again.
        assertTrue("no second cut while the bump lasts", race.speed >= 6);
    }

    @Test
    public void poundAndTheRightSoftKeyShowAndHidePause() throws Exception {
        RaceCanvas race = phone.startRace(0);
        phone.press(Phone.POUND);
        assertTrue(race.paused);
        phone.holdFrames();
        // While paused the canvas paints nothing but PAUSE.
        assertEquals("PAUSE|", phone.screen());
        int time = race.seconds * 100 + race.centiseconds;
        // The race time is kept as seconds * 100 + centiseconds; ticks during the pause must leave
        // it unchanged.
        phone.ticks(5);
        assertEquals(time, race.seconds * 100 + race.centiseconds);
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(race.paused);
        phone.ticks(1);
        assertNotEquals(time, race.seconds * 100 + race.centiseconds);
    }

    @Test
    public void starOpensThePauseMenuWhoseItemsResumeOrRestart() throws Exception {
        RaceCanvas race = phone.startRace(0);
        // Letting the car pass x 330 first means a later rise in carX shows the same race driving
        // on.
        Phone.waitFor("some driving", () -> race.carX > 330);
        phone.pressAndWait(Phone.STAR, 3);
        assertEquals("Continue Game|New Game|Main menu|Exit|", phone.screen());
        int x = race.carX;
        phone.press(Phone.FIRE);
        Phone.waitFor("the same race", () -> phone.game.display.getCurrent() == race && race.carX > x);

        // SOFT_LEFT opens the same pause menu; two DOWNs reach Main menu, whose first item then
        // reads Continue Game while a race can go on.
        phone.pressAndWait(Phone.SOFT_LEFT, 3);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.pressAndWait(Phone.FIRE, 2);
        assertEquals("Continue Game", screen.mainMenuItems[0]);
        int y = race.carX;
        phone.press(Phone.FIRE);
        Phone.waitFor("the same race again", () -> phone.game.display.getCurrent() == race && race.carX > y);

        phone.pressAndWait(Phone.STAR, 3);
        // New Game, the second item, goes to mode selection, state 30.
        phone.press(Phone.DOWN);
        phone.pressAndWait(Phone.FIRE, 30);
    }

    @Test
    public void theRaceGoesOnWhenThePhoneResumesTheGame() throws Exception {
        RaceCanvas race = phone.startRace(0);
        Phone.waitFor("some driving", () -> race.carX > 330);
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.game);
        int x = race.carX;
        // pauseApp then startApp is the host's own suspend and resume; the assert inside the wait
        // fails at once if the car is ever behind x, and the wait ends after 30 more units of
        // driving.
        host.pauseApp();
        host.startApp();
        Phone.waitFor("the same race", () -> {
            assertTrue("the race starts again", race.carX >= x);
            return race.carX > x + 30;
        });
    }

    @Test
    public void practiseFinishShowsTheTimeAndFireGoesToTheMenu() throws Exception {
        phone.finishRace(0);
        RaceCanvas race = phone.game.raceCanvas;
        // The time prints minutes after a leading 0 and seconds and centiseconds as plain numbers,
        // followed by Enter.
        assertEquals("0" + race.minutes + ":" + race.seconds + ":" + race.centiseconds + "|Enter|", phone.screen());
        // After a practise finish the menu's first item is Start Game again.
        assertEquals("Start Game", screen.mainMenuItems[0]);
        phone.pressAndWait(Phone.FIRE, 2);
    }

    @Test
    public void raceFinishRanksTheRivalsThenScoresTheTime() throws Exception {
        phone.finishRace(1);
        RaceCanvas race = phone.game.raceCanvas;
        String time = "0" + race.minutes + ":" + race.seconds + ":" + race.centiseconds;
        // The player's time comes first, then the rivals' times in the ranking.
        assertTrue(phone.screen().startsWith(time + "|01:43:5|"));
        phone.pressAndWait(Phone.FIRE, 25);
        // The score is 4500 less minutes * 600, seconds * 10 and centiseconds.
        assertEquals(4500 - race.minutes * 600 - race.seconds * 10 - race.centiseconds, race.score);
        assertEquals("Submit Score|Play again|", phone.screen());
        phone.press(Phone.DOWN);
        // DOWN selects Play again, which goes to mode selection.
        phone.pressAndWait(Phone.FIRE, 30);
    }

    @Test
    public void rankingPlacesThePlayerAmongTheRivalsTimes() throws Exception {
        phone.finishRace(1);
        RaceCanvas race = phone.game.raceCanvas;
        race.minutes = 1;
        race.seconds = 56;
        race.centiseconds = 50;
        // The player's time goes among the rivals' times by value: 01:56:50 lands before 01:56:91,
        // and at 01:56:95 it moves after it.
        assertEquals("01:43:5|01:56:46 |01:56:50|01:56:91|Next|", phone.screen());
        race.centiseconds = 95;
        assertEquals("01:43:5|01:56:46 |01:56:91|01:56:95|Next|", phone.screen());
    }

    @Test
    public void scoreIs4500LessTheTimeAndNeverBelowZero() throws Exception {
        RaceCanvas race = phone.startRace(1);
        phone.holdFrames();
        // Setting finished makes the next tick score the time and show state 24.
        race.finished = true;
        race.minutes = 3;
        race.seconds = 20;
        race.centiseconds = 50;
        phone.ticks(1);
        // 3:20:50 gives 4500 - 1800 - 200 - 50 = 2450.
        assertEquals(2450, race.score);
        assertEquals(24, screen.state);
        race.minutes = 7;
        race.seconds = 30;
        race.centiseconds = 1;
        phone.ticks(1);
        // 7:30:01 gives 4500 - 4200 - 300 - 1 = -1, which is held at 0.
        assertEquals(0, race.score);
    }
}
