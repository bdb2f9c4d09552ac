/*
 * Drives the game through a Phone object and checks the splash, the intro, main menu movement and
 * each menu page. Checks use the canvas fields and phone.screen(), which the assertions compare as
 * the drawn strings each followed by "|". Each test gets a new Phone in start() and stops it in
 * stop(), so nothing carries over between tests. The later tests reach the menu with toMenu()
 * before pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: the start, the main menu and its items. */
public class MenuTest {
    Phone phone;
    GameScreen screen;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        screen = phone.game.gameCanvas;
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void splashFillsThenIntroAndKey5OpensTheMenu() throws Exception {
        // State 0 with splashProgress above zero shows the bar has started filling; the intro is
        // state 1.
        Phone.waitFor("the progress bar", () -> screen.state == 0 && screen.splashProgress > 0);
        Phone.waitFor("the intro", () -> screen.state == 1);
        phone.pressAndWait(Phone.KEY_5, 2);
        assertTrue(phone.screen().startsWith("Start Game|Instructions|Sound ON|Top Score|"));
    }

    @Test
    public void menuWrapsBothWaysAndFireOpensTheItem() throws Exception {
        // From index 0, UP wraps to the last item, 6, and DOWN wraps back to 0; the next DOWN
        // selects item 1, Instructions.
        phone.toMenu();
        phone.press(Phone.UP);
        assertEquals(6, screen.menuIndex);
        phone.press(Phone.DOWN);
        assertEquals(0, screen.menuIndex);
        phone.press(Phone.DOWN);
        phone.pressAndWait(Phone.FIRE, 11);
    }

    @Test
    public void instructionsAndAboutShowTheirPagesAndFireGoesBack() throws Exception {
        phone.toMenu();
        phone.press(Phone.DOWN);
        phone.pressAndWait(Phone.FIRE, 11);
        assertTrue(phone.screen().startsWith("Use 4&6 to control your|"));
        phone.pressAndWait(Phone.FIRE, 2);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.pressAndWait(Phone.FIRE, 15);
        assertTrue(phone.screen().endsWith("Get Hooked!|"));
        phone.pressAndWait(Phone.FIRE, 2);
    }

    @Test
    public void soundItemFlipsBetweenOnAndOff() throws Exception {
        phone.toMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // DOWN twice reaches item 2; FIRE changes its label in place and the canvas stays in state
        // 2.
        Phone.waitFor("Sound OFF", () -> screen.state == 2 && screen.mainMenuItems[2].equals("Sound OFF"));
        assertTrue(phone.screen().contains("|Sound OFF|"));
        phone.press(Phone.FIRE);
        Phone.waitFor("Sound ON", () -> screen.state == 2 && screen.mainMenuItems[2].equals("Sound ON"));
    }

    @Test
    public void topScoreShowsTheFiveSavedScores() throws Exception {
        // Set before the menu is reached, so the page draws these values; four UPs from index 0
        // give 6, 5, 4 and 3, the Top Score item.
        phone.game.board.scores = new int[] {900, 700, 500, 300, 100};
        phone.toMenu();
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.pressAndWait(Phone.FIRE, 13);
        assertEquals("Top5|Score|1|900|2|700|3|500|4|300|5|100|", phone.screen());
        phone.pressAndWait(Phone.FIRE, 2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.toMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Item 6, one UP from index 0, ends the MIDlet, seen as the bridge no longer reporting
        // this game as current.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.game);
    }
}
