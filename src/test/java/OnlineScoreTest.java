/*
 * Runs the server script under stubs as a child JVM on a free port and routes this JVM's HTTP
 * through it as a proxy. It then checks submission from the score form, the global scorecard, and
 * what happens when the server stays silent. A reader thread collects the server's output lines
 * into serverLog, which tests wait on or assert against. Each test makes its own Phone after any
 * direct submissions, and stop() ends both the phone and the server process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 14 and 15, against the score server's stand-in on this machine, reached as the JVM's proxy. */
public class OnlineScoreTest {
    Phone phone;
    Process server;
    final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Port 0 lets the system pick an unused port; the socket is closed before the number is
     * returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        int port = freePort();
        // Output and errors are merged so one reader thread sees both; the server prints
        // "listening on" and its port when ready, which the wait below looks for.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BrightplayServer.java",
                "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    serverLog.add(line);
                }
            } catch (Exception e) {
            }
        }).start();
        Phone.waitFor("the score server", () -> serverLog.contains("listening on " + port));
        // Set only once the server is up, so any http URL opened in this JVM, whatever its host,
        // goes to that port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @After
    public void stop() {
        phone.stop();
        server.destroy();
    }

    /**
     * The name goes into the query unencoded, so callers pass underscores instead of spaces.
     */
    void submit(String name, int score) throws Exception {
        new URL("http://www.brightplay.example/backend/scoresubmission.asp?game=FormulaFirestorm&name=" + name
                + "&score=" + score + "&series=S4&email=x@example.com&country=Spain").openStream().close();
    }

    /** Finishes a race, Submit Score, Yes: the Name/Email form. */
    ScoreForm toTheForm() throws Exception {
        // finishRace(1) and two FIREs reach state 29, where STAR puts scoreForm on the display in
        // place of the canvas.
        phone = new Phone();
        phone.finishRace(1);
        phone.pressAndWait(Phone.FIRE, 25);
        phone.pressAndWait(Phone.FIRE, 29);
        phone.press(Phone.STAR);
        Phone.waitFor("the form", () -> phone.game.display.getCurrent() == phone.game.scoreForm);
        return phone.game.scoreForm;
    }

    void choose(ScoreForm form, String command) throws Exception {
        // The commands are read by reflection from ScoreForm's fields and passed to commandAction
        // as if the user had picked them; a wrong field name makes getDeclaredField throw.
        Field field = ScoreForm.class.getDeclaredField(command);
        field.setAccessible(true);
        form.commandAction((Command) field.get(form), form);
    }

    /** Main menu, Global Scorecard, the notice. */
    void toTheNotice() throws Exception {
        phone.toMenu();
        // Four DOWNs from index 0 select item 4, Global Scorecard, whose notice is state 14.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.pressAndWait(Phone.FIRE, 14);
    }

    @Test
    public void submissionFromTheCountryPickerReachesTheServerAndIsSaved() throws Exception {
        ScoreForm form = toTheForm();
        ((TextField) form.get(0)).setString("Ann Lee");
        ((TextField) form.get(1)).setString("ann@example.com");
        choose(form, "okCommand");
        phone.waitForScreen(60);
        // Twenty RIGHTs and three DOWNs bring the picker to the "u" group with United Kingdom
        // listed; FIRE then picks it, as the saved record shows.
        for (int i = 0; i < 20; i++) {
            phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        assertTrue(phone.screen().contains("|u|Uganda|Ukraine|United Arab Emirates|United Kingdom|"));
        phone.pressAndWait(Phone.FIRE, 2);
        // A new Board rereads the store, so the check proves the record was written and not only
        // held in memory.
        int score = phone.game.raceCanvas.score;
        assertEquals(score, phone.game.board.scores[0]);
        assertEquals("Ann Lee::ann@example.com::United Kingdom::", new Board(phone.game).recordData);
        // The logged line has underscores where the entered text had spaces.
        Phone.waitFor("the server to record it", () -> serverLog.contains(
                "recorded FormulaFirestorm Ann_Lee " + score + " ann@example.com United_Kingdom"));
    }

    @Test
    public void anEmptyNameKeepsTheFormAndCancelGoesToTheMenu() throws Exception {
        ScoreForm form = toTheForm();
        ((TextField) form.get(0)).setString("");
        // With an empty name, OK leaves the form shown and the state at 29; cancel then returns to
        // state 2.
        choose(form, "okCommand");
        assertEquals(29, phone.game.gameCanvas.state);
        assertEquals(form, phone.game.display.getCurrent());
        choose(form, "cancelCommand");
        phone.waitForScreen(2);
    }

    @Test
    public void scorecardShowsASingleEntryAndPoundLeavesTheNotice() throws Exception {
        submit("Ann_Lee", 4400);
        phone = new Phone();
        // Set directly, so the scorecard is requested for this player without going through the
        // form.
        phone.game.scoreForm.playerName = "Ann Lee";
        phone.game.scoreForm.email = "ann@example.com";
        toTheNotice();
        // POUND on the notice returns to state 2; FIRE reopens the notice and STAR moves on to the
        // scorecard, state 28.
        phone.pressAndWait(Phone.POUND, 2);
        phone.pressAndWait(Phone.FIRE, 14);
        phone.pressAndWait(Phone.STAR, 28);
        assertEquals("GLOBAL SCORECARD|Ann_Lee 4400|}|", phone.screen());
        phone.pressAndWait(Phone.FIRE, 2);
    }

    @Test
    public void scorecardShowsTheBestTenHighestFirstAndScrolls() throws Exception {
        for (int score = 100; score <= 1200; score += 100) {
            submit("p" + score, score);
        }
        phone = new Phone();
        phone.game.scoreForm.playerName = "p100";
        phone.game.scoreForm.email = "x@example.com";
        toTheNotice();
        phone.pressAndWait(Phone.STAR, 28);
        // Twelve scores are on the server but the page starts with the highest five; six DOWNs
        // reach 700 to 300, and one UP moves back by a single row.
        assertEquals("GLOBAL SCORECARD|p1200 1200|p1100 1100|p1000 1000|p900 900|p800 800|}|", phone.screen());
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals("GLOBAL SCORECARD|p700 700|p600 600|p500 500|p400 400|p300 300|{|", phone.screen());
        phone.press(Phone.UP);
        assertEquals("GLOBAL SCORECARD|p800 800|p700 700|p600 600|p500 500|p400 400|{|}|", phone.screen());
    }

    /** Presses the key on a thread of its own: it must come back while the server stays silent. */
    void pressWhileTheServerWaits(int key) throws Exception {
        // join waits at most two seconds; a thread still alive then means press() is blocked on
        // the network.
        Thread press = new Thread(() -> phone.press(key));
        press.start();
        press.join(2000);
        assertFalse("the key waits for the network", press.isAlive());
    }

    @Test
    public void aSilentServerHoldsNoKeyAndItsFailureGoesBackToTheMenu() throws Exception {
        // This socket accepts connections but never answers, so requests connect and then wait; it
        // closes when the try block ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            ScoreForm form = toTheForm();
            ((TextField) form.get(0)).setString("Ann Lee");
            choose(form, "okCommand");
            phone.waitForScreen(60);
            pressWhileTheServerWaits(Phone.FIRE);
            phone.waitForScreen(2);
            for (int i = 0; i < 4; i++) {
                phone.press(Phone.DOWN);
            }
            phone.pressAndWait(Phone.FIRE, 14);
            pressWhileTheServerWaits(Phone.STAR);
            // STAR at the notice must return at once and leave the state at 14 while the request
            // hangs; once the socket closes, the failure leads back to state 2.
            assertEquals(14, phone.game.gameCanvas.state);
        }
        phone.waitForScreen(2);
    }
}
