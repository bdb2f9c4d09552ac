/*
 * Checks the five-entry high-score table in Board and the player's saved record, both through the
 * full finish-and-submit path and directly through insertScore and Board's save and reload. Each
 * test builds its own Phone, two of them with the file record store so the table is read back by a
 * second Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Jobs 13 and 16: the high-score table and the player's record, and the record store behind them. */
public class ScoreTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** From the finish of a race to the submit notice, where * is Yes and # is No. */
    void finishAndSubmit() throws Exception {
        // FIRE on the finish ranking gives the score screen, state 25, and FIRE on Submit Score
        // gives the notice, state 29.
        phone.finishRace(1);
        phone.pressAndWait(Phone.FIRE, 25);
        phone.pressAndWait(Phone.FIRE, 29);
    }

    @Test
    public void submitThenNoPutsABeatingScoreIntoTheSavedTable() throws Exception {
        phone = new Phone();
        Board board = phone.game.board;
        // The test expects the race score to fall between 5000 and 4000, so it goes in second and
        // 100 drops off the end.
        board.scores = new int[] {5000, 4000, 300, 200, 100};
        finishAndSubmit();
        phone.pressAndWait(Phone.POUND, 2);
        int score = phone.game.raceCanvas.score;
        int[] table = {5000, score, 4000, 300, 200};
        assertArrayEquals(table, board.scores);
        // A new Board reads the table back from the record store, showing the insert was saved.
        assertArrayEquals(table, new Board(phone.game).scores);
    }

    @Test
    public void theTableIsThereAtTheNextStart() throws Exception {
        phone = new Phone("--rms", "file");
        Board board = phone.game.board;
        // An all-zero saved table lets any positive score take the first place.
        board.scores = new int[5];
        board.save();
        finishAndSubmit();
        phone.pressAndWait(Phone.POUND, 2);
        int score = phone.game.raceCanvas.score;
        phone.stop();
        // The second Phone uses the same file store, so its Board loads what the first one saved.
        phone = new Phone("--rms", "file");
        assertEquals(score, phone.game.board.scores[0]);
    }

    @Test
    public void insertKeepsTheTableInOrderAheadOfEqualScores() throws Exception {
        phone = new Phone();
        Board board = phone.game.board;
        board.scores = new int[] {50, 40, 30, 20, 10};
        board.names = new String[] {"a", "b", "c", "d", "e"};
        phone.game.scoreForm.playerName = "new";
        phone.game.raceCanvas.score = 45;
        phone.game.scoreForm.insertScore();
        assertArrayEquals(new int[] {50, 45, 40, 30, 20}, board.scores);
        assertArrayEquals(new String[] {"a", "new", "b", "c", "d"}, board.names);
        phone.game.raceCanvas.score = 40;
        // A score equal to one in the table goes after it: the new 40 lands behind b's 40.
        phone.game.scoreForm.insertScore();
        assertArrayEquals(new int[] {50, 45, 40, 40, 30}, board.scores);
        assertArrayEquals(new String[] {"a", "new", "b", "new", "c"}, board.names);
        phone.game.raceCanvas.score = 30;
        // A score equal to the last entry of a full table does not get in, so the table is
        // unchanged.
        phone.game.scoreForm.insertScore();
        assertArrayEquals(new int[] {50, 45, 40, 40, 30}, board.scores);
    }

    @Test
    public void savedRecordComesBackAndFillsTheForm() throws Exception {
        phone = new Phone();
        FormulaFirestorm game = phone.game;
        // With no record saved the form has no player name.
        assertNull(new ScoreForm(game).playerName);
        game.board.save();
        assertNull("no record saved stays no record", new Board(game).recordData);
        game.board.names[0] = "Ann Lee";
        // The record holds its fields separated by "::", and a new ScoreForm takes its name and
        // email from the first two.
        game.board.recordData = "Ann Lee::ann@example.com::Hong Kong::";
        game.board.save();
        game.board = new Board(game);
        assertEquals("Ann Lee", game.board.names[0]);
        assertEquals("Ann Lee::ann@example.com::Hong Kong::", game.board.recordData);
        ScoreForm form = new ScoreForm(game);
        assertEquals("Ann Lee", form.playerName);
        assertEquals("ann@example.com", form.email);
    }
}
