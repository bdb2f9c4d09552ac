import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FormulaFirestorm extends MIDlet {
    String appName;
    String recordKey; 
    GameScreen gameCanvas;
    RaceCanvas raceCanvas; 
    Display display;
    FrameTask frameTask;
    TextRenderer textRenderer;
    int screenHeight;
    int centerY;
    int screenWidth;
    int centerX;
    ScoreForm scoreForm;
    Timer timer;
    Board board;
    

    public FormulaFirestorm() {
        
        appName = "FormulaFirestorm";
        recordKey = "S4";
        screenHeight = 208;    
        centerY = 104;
        screenWidth = 176;
        centerX = 88;
        
        display = Display.getDisplay(this);
        timer = new Timer(); 
        
        frameTask = new FrameTask(this); 
        gameCanvas = new GameScreen(this);
        gameCanvas.setFullScreenMode(true);
        raceCanvas = new RaceCanvas(this);
        raceCanvas.setFullScreenMode(true);
        textRenderer = new TextRenderer();
        TextRenderer.init(); 
        board = new Board(this);
        // ScoreForm's constructor reads board.recordData, so board must be built before it.
        scoreForm = new ScoreForm(this); 
    }

    public void startApp() {
         
        // The phone calls startApp again when it resumes the paused game; the frames run on and
        // the screen shown stays. At the first start, frames start at once and repeat every 60
        // ms. frameTask.mode starts at 0, so gameCanvas is the one updated.
        if (display.getCurrent() == null) {
            timer.schedule(frameTask, 0, 60);
            display.setCurrent(gameCanvas);   
        }
    }

    public void pauseApp() {
    }

     
    public void destroyApp(boolean unconditional) {
        timer.cancel();
    }
}
