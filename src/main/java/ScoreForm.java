/*
 * Shows a form asking for the player's name and email, prefilled from the record string held by
 * game.board, and writes race results into the board's score table. The constructor reads
 * board.recordData, so board has to exist first, as it does in the MIDlet's constructor.
 * insertScore places raceCanvas.score and playerName into board.scores and board.names. On OK with
 * a non-empty name, commandAction copies the score, name and email, resets the country picker of
 * gameCanvas, sets its state to 60, points FrameTask back at gameCanvas and shows it; Cancel sets
 * state 2 and shows gameCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScoreForm extends Form implements CommandListener {
    /**
     * Rest of recordData still to split; each loop pass cuts off one value and its separator.
     */
    private String savedData;
    int score;
    /**
     * Values taken from the form on OK; playerName is also the name insertScore writes.
     */
    String playerName, email, country;
    private Command okCommand; 
    private Command cancelCommand;
    private TextField nameField;
    private TextField emailField;
    boolean submitted;
    /**
     * Values split from recordData: slot 0 the name, slot 1 the email.
     */
    private String[] savedValues;   
    FormulaFirestorm game;
    
    ScoreForm(FormulaFirestorm game) {
        super("Submit your score"); 
        savedValues = new String[4];
        this.game = game;
        okCommand = new Command("OK", Command.SCREEN, 1); 
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        nameField = new TextField("Your name:", "", 15, TextField.ANY);
        emailField = new TextField("Email:", "", 30, TextField.ANY);    

        // Prefill from the saved record, whose values are separated by "::"
        if(game.board.recordData != null && game.board.recordData != ""){                  
            savedData = game.board.recordData;                               

            int y = 0;

            while(savedData.indexOf("::") != -1){
                savedValues[y] = savedData.substring(0, savedData.indexOf("::"));
                savedData = savedData.substring(savedData.indexOf("::") + 2);
                y++;
            }
            nameField.setString(savedValues[0]); 
            emailField.setString(savedValues[1]);
            email = savedValues[1];   
        }

        addCommand(okCommand);
        addCommand(cancelCommand);
        append(nameField);
        append(emailField);
        setCommandListener(this); 
        // Without a record savedValues holds nulls, so playerName and email start null; with one
        // they start as the saved name and email.
        playerName = savedValues[0]; 
        email = savedValues[1];
    }

    /**
     * Puts raceCanvas.score into the descending table at the first place holding a lower score, so
     * equal scores stay ahead of the new one. The inner loop uses slot x as swap space to push
     * each entry from x down one place, and the last entry drops off. Example: 50,40,30,20 with 45
     * gives 50,45,40,30. If no entry is lower, the table is unchanged.
     */
    final void insertScore() { 
        
        for (int x = 0; x < game.board.scores.length; x++) {
            if (game.board.scores[x] < game.raceCanvas.score) {
                	
                for (int y = x; y < game.board.scores.length - 1; y++) {
                    int nextScore = game.board.scores[y + 1];
                    String nextName = game.board.names[y + 1];
                    game.board.scores[y + 1] = game.board.scores[x];
                    game.board.names[y + 1] = game.board.names[x];
                    game.board.scores[x] = nextScore;
                    game.board.names[x] = nextName;
                    
                }
                
                game.board.scores[x] = game.raceCanvas.score;
                // The name written is the current playerName: the prefilled saved one until OK
                // stores the typed name.
                game.board.names[x] = playerName;
                

                return;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {   
        if (c == okCommand) {
            // An empty name makes OK do nothing, leaving the form shown.
            if(nameField.getString().length() != 0){
                // score keeps a copy of raceCanvas.score as it is when OK is pressed.
                score = game.raceCanvas.score;             
                playerName = nameField.getString();
                email = emailField.getString();                   
                // Each OK builds a fresh picker list and puts the selection back at index 0.
                game.gameCanvas.countryIndex = 0;
                game.gameCanvas.state = 60;
                // 26 rows, one per initial letter A to Z; every row ends with other, and the W and
                // X rows hold only other.
                game.gameCanvas.countryItems = new String[][] {
                        new String[] {"Algeria", "Argentina", "Armenia", "Australia", "Austria",
                                "Azerbaijan", "other"},
                        new String[] {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia",
                                "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
                        new String[] {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia",
                                "Cuba", "Cyprus", "Czech Republic", "other"},
                        new String[] {"Denmark", "other"},
                        new String[] {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
                        new String[] {"Finland", "France", "other"},
                        new String[] {"Germany", "Ghana", "Greece", "other"},
                        new String[] {"Hong Kong", "Hungary", "other"},                
                        new String[] {"India", "Indonesia", "Iran", "Ireland", "Israel",
                                "Italy", "other"},
                        new String[] {"Jamaica", "Japan", "Jordan", "other"},
                        new String[] {"Kazakhstan", "Kenya", "Kuwait", "other"},
                        new String[] {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
                        new String[] {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico",
                                "Morocco", "other"},
                        new String[] {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria",
                                "Norway", "other"},
                        new String[] {"Oman", "other"},
                        new String[] {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland",
                                "Portugal", "other"},
                        new String[] {"Qatar", "other"},
                        new String[] {"Romania", "Russia", "other"},
                        new String[] {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia",
                                "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
                        new String[] {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
                        new String[] {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom",
                                "United States", "Uruguay", "other"},
                        new String[] {"Venezuela", "Vietnam", "other"},
                        new String[] {"other"},
                        new String[] {"other"},
                        new String[] {"Yemen", "other"},
                        new String[] {"Zambia", "Zimbabwe", "other"}};    
    
                // mode 0 makes the timer's FrameTask update gameCanvas from its next run instead
                // of raceCanvas.
                game.frameTask.mode = 0;                 
                game.display.setCurrent(game.gameCanvas);

            }         
        }else if (c == cancelCommand) {       
            // Cancel changes only gameCanvas.state and leaves frameTask.mode as it was.
            game.gameCanvas.state = 2;
            game.display.setCurrent(game.gameCanvas);
        }
    }
}
