/*
 * Runs one frame per timer tick, picking by mode which canvas to update: 0 updates gameCanvas, 1
 * raceCanvas, anything else nothing.
 */
import java.util.TimerTask;

public final class FrameTask extends TimerTask {
    FormulaFirestorm game;
    int mode;

    public FrameTask(FormulaFirestorm game) {
        this.game = game;
    }

    public final void run() {
        switch (mode) {
        case 0:
            game.gameCanvas.update();
            return;
        case 1:
            game.raceCanvas.update();
        default:
        }
    }
}
