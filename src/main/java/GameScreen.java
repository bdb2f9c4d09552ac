/*
 * Runs the front-end screens of a racing game on a MIDP Canvas. A single integer, state, picks
 * what paint draws, and keyPressed and handleFire change it. Some states draw nothing and only
 * switch to another state, which shows on the next paint. States 61 and 62 release this screen's
 * images and hand the display to the race canvas. update moves the team-selection slide animation,
 * starts the intro music and asks for a repaint. Global scores are downloaded and scores submitted
 * over HTTP on background threads, and the downloaded names are shown in state 28.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * All menu progress lives in fields that paint, keyPressed, handleFire and update share, so each
 * handler acts on whatever the previous one left behind.
 */
public final class GameScreen extends Canvas
{
	/**
	 * Supplies the screen size and centre, the Display, the race canvas, the score board and the
	 * score form that the states read and change.
	 */
	FormulaFirestorm midlet;

	// Current screen state
	int state;	
	/**
	 * Width in pixels of the black part of the splash bar; paint adds 5 to it on each pass.
	 */
	int splashProgress;

	/**
	 * Selected row of whichever list is showing; the main, pause and submit menus share it, so
	 * transitions reset it to 0.
	 */
	int menuIndex;
	/**
	 * Toggled between 0 and 1 by state 12; in this class it only changes the menu label.
	 */
	int soundOff;

	/**
	 * First row of scoreNames shown in state 28; the up and down keys keep it between 0 and 5.
	 */
	int scoreScroll;
	/**
	 * Entry count announced by the server reply; it sizes scoreNames.
	 */
	int scoreCount;
	/**
	 * Row chosen on the mode screen; the keys only move it between 0 and 1.
	 */
	int modeIndex;
	/**
	 * Chosen car, 0 to 3, in the order blue, green, red, yellow, which every car-image switch
	 * uses.
	 */
	int carIndex;
	/**
	 * Slide position from 0 to 480. The car is drawn at -230+slideX, so 0 is off-screen left, 240
	 * puts it at rest at x=10, and 480 is off to the right.
	 */
	int slideX;
	/**
	 * Vertical offset of 0 or 1 that makes the resting car bob.
	 */
	int wobbleY;
	/**
	 * Counts update calls up to 3 between bobs.
	 */
	int wobbleCounter;
	/**
	 * Global score lines parsed from the server reply, shown five at a time.
	 */
	String[] scoreNames;
	/**
	 * Raw reply text. parseGlobalScores consumes it by cutting off each entry it reads.
	 */
	private String responseBuffer;
	/**
	 * Direction of the current slide: 1 moves to the next car, 2 to the previous one.
	 */
	int slideDirection;

	// Player for the intro song
	Player player;

	//Game Assets
	Image[] digitImages;
	/**
	 * Fields from here down are filled by loadImages and cleared by releaseImages.
	 */
	Image teamBackground;
	Image introImage;
	Image menuBackground;
	Image logoImage;
	Image pressImage;
	Image buttonImage;
	Image carBlueImage;
	Image carGreenImage;
	Image carRedImage;
	Image carYellowImage;
	Image modeImage;
	Image rankCarBlueImage;
	Image rankCarGreenImage;
	Image rankCarRedImage;
	Image rankCarYellowImage;
	Image scoreImage;

	//Game Labels
	String[] mainMenuItems = {"Start Game", "Instructions","Sound ON","Top Score","Global Scorecard", "About Brightplay","Exit"};
	/**
	 * handleFire turns a row index into a state number, so order matters: main-menu rows map to
	 * 10+i, and these map to 20+i (Continue 20, New Game 21, Main menu 22, Exit 23).
	 */
	String[] pauseMenuItems = {"Continue Game","New Game","Main menu","Exit"};
	String[] modeItems = {"Practise","Race"};
	/**
	 * Row 0 leads to the submit notice (state 29), row 1 to mode selection (state 30).
	 */
	String[] submitItems = {"Submit Score","Play again"};
	String[] globalInfoLines = {"Retrieval of Global","Scorecard will depend","on carrier networks","and handset compatibility"};
	String[] submitInfoLines = {"Submit your score to","compete with gamers","all round the globe.","(This feature will","depend on carrier ","networks and handset","compatibility.)"};
	String[] aboutLines = {"Did you know that Fugu","is a fatal delicacy?","Now experience the same","heart pounding but yet","deliciously prepared","menu of games @","www.brightplay.example.","What r u waiting for?","Get Hooked!"};
	String[] instructionLines = {"Use 4&6 to control your","car. Acceleration is","automatic and you need","to complete 3 laps in","the shortest time to","set a high score."};
	/**
	 * Indexed by countryIndex (0 to 25) to label the letter strip on the country screen.
	 */
	String[] alphabet = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};

	//Country Labels
	String countryItems[][];  

	//Country Labels Index
	int countryIndex;
	/**
	 * Row within countryItems[countryIndex]; reset to 0 whenever the letter changes.
	 */
	int countryItemIndex;
	
	/**
	 * Loads the splash and intro images, then the menu image set, then prepares the intro MIDI
	 * player. An image that fails to load leaves its field null.
	 */
	public GameScreen(FormulaFirestorm midlet)
	{
		// Get a reference to the MIDlet 
		this.midlet = midlet;
		
		// Logo and intro images
		try
		{	      
			// Loaded only here and not in loadImages, so once releaseImages clears them they stay
			// null.
			logoImage = Image.createImage("/fuguLogo.png");
			introImage = Image.createImage("/intro.png");
		}
		catch(Exception e)
		{
		}
		
		// The array must exist before loadImages stores the digit images into it.
		digitImages = new Image[10];
		loadImages();

		try
		{
			// prefetch already moves the player through the realized state, so the realize call
			// after it returns at once. Playback starts in update while state is 1.
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound/intro.mid"),"audio/midi"); 
			player.prefetch();
			player.realize();
		} 
		catch (IOException ioe) 
		{
			System.out.println(""+ioe);
		}
		catch (MediaException me)
		{
			me.printStackTrace();
		}		
	}
	
	/**
	 * Every image load is inside one try, so an exception on any file stops the loads after it and
	 * leaves those fields null.
	 */
	final void loadImages()
	{
		try
		{
			// File number d becomes digitImages[d], which is how the score screen turns a digit
			// into an image.
			for ( int i = 0 ; i < 10 ; i++ )
				digitImages[i] = Image.createImage("/sbg/"+i+".png");
			
			menuBackground = Image.createImage("/menubg.png");
			pressImage = Image.createImage("/pess.png");
			buttonImage = Image.createImage("/btn2.png");
			carBlueImage = Image.createImage("/carB.png");
			carGreenImage = Image.createImage("/carG.png");
			carRedImage = Image.createImage("/carR.png");
			carYellowImage = Image.createImage("/carY.png");
			modeImage = Image.createImage("/chooseMode.png");
			rankCarBlueImage = Image.createImage("/ranking/carB.png");
			rankCarGreenImage = Image.createImage("/ranking/carG.png");
			rankCarRedImage = Image.createImage("/ranking/carR.png");
			rankCarYellowImage = Image.createImage("/ranking/carY.png");
			scoreImage = Image.createImage("/score.png");
			teamBackground = Image.createImage("/teambg.png");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Drops every image reference so that the System.gc call in states 61 and 62 can reclaim
	 * memory before the race canvas loads its own images.
	 */
	private void releaseImages()
	{
		for ( int i = 0 ; i < 10 ; i++ )
			digitImages[i] = null;

		logoImage = null;
		introImage = null;
		menuBackground = null;
		pressImage = null;
		buttonImage = null;
		carBlueImage = null;
		carGreenImage = null;
		carRedImage = null;
		carYellowImage = null;
		modeImage = null;
		rankCarBlueImage = null;
		rankCarGreenImage = null;
		rankCarRedImage = null;
		rankCarYellowImage = null;
		scoreImage = null;
		teamBackground = null;
	}
	
	/**
	 * Draws each line at x and at y+i*spacing, all in SELECTED style. For example, the
	 * instructions start at 80 with spacing 14, so the sixth line sits at 150.
	 */
	private void drawSpacedMenu(Graphics g, String[] items, int x, int y, int spacing)
	{
		for ( int i = 0; i < items.length; i++ )
			TextRenderer.draw(g, items[i],x,y+(i*spacing),Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  				
	}
	
	/**
	 * Each row is an 18-pixel bar, one every 20 pixels from yoffset, with its text 4 pixels lower.
	 * The selected row gets a lighter grey bar and SELECTED text. With yoffset 60, the seventh
	 * main-menu row ("Exit") covers y 180 to 198.
	 */
	private void drawMenu(Graphics g, String[] items, int index, int yoffset)
	{
		for ( int i = 0; i < items.length; i++ )
		{
			if ( i == index )
			{
				g.setColor(154,154,154);
				g.fillRect(20,yoffset+(i*20),136,18);
				TextRenderer.draw(g,items[i],midlet.centerX,yoffset+4+(i*20),Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED); 
			}
			else
			{
				g.setColor(86,86,86);
				g.fillRect(20,yoffset+(i*20),136,18);				
				TextRenderer.draw(g, items[i],midlet.centerX,yoffset+4+(i*20),Graphics.TOP|Graphics.LEFT, TextRenderer.UNSELECTED);  
			}
		}  		
	}

	/**
	 * State numbers: 0 splash, 1 intro, 2 and 3 main and pause menus, 10 to 16 main-menu picks, 20
	 * to 23 pause picks, 24 to 31 results and race setup, 60 country choice, 61 and 62 hand-over.
	 */
	public final void paint(Graphics g)
	{
		switch(state)
		{
		case 0: // splash screen

			g.setColor(255,255,255);
			g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);
			// Starting from 0 in steps of 5, twenty paints reach exactly 100, which the equality
			// check below relies on.
			splashProgress += 5;
			g.drawImage(logoImage,midlet.centerX,midlet.centerY,Graphics.HCENTER|Graphics.VCENTER);

			g.setColor(255,0,0);
			g.fillRect(35,185,100,8);
			g.setColor(0,0,0);
			g.fillRect(35,185,splashProgress,8);
			
			if ( splashProgress == 100 )
			{
				state = 1;
				splashProgress = 0;
			}

			break;

		case 1: // intro screen

			// The intro stays up until FIRE is pressed; the music is started by update.
			g.drawImage(introImage,0,0,Graphics.TOP|Graphics.LEFT);	
			
			break;

		case 2: // main menu

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawMenu(g,mainMenuItems,menuIndex,60);
			
			break;

		case 3: // pause menu

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawMenu(g,pauseMenuItems,menuIndex,60);

			break;

		// Start Game: if the race canvas is flagged as exiting, the existing race is resumed
		// through state 61; otherwise play goes on to mode selection.
		case 10:

			if(midlet.raceCanvas.exiting)
				this.state = 61;
			else
				this.state = 30;

			break;

		case 11: // instructions

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawSpacedMenu(g,instructionLines,midlet.centerX,80,14);  
			
			break;

		// Flips the flag and the menu label, then returns to the main menu. The repaint is needed
		// because this pass draws nothing.
		case 12:

			if(soundOff == 0)
			{
				soundOff = 1;
				mainMenuItems[2] = "Sound OFF";
				
				state = 2;
				repaint();
				
				break;
			}
			else
			{
				soundOff = 0;
				mainMenuItems[2] = "Sound ON";
				
				state = 2;
				repaint();

				break;
			}

		// Top-five table from board.scores: a header row plus places 1 to 5, 20 pixels apart, with
		// a red rule under each row at 95+i*20.
		case 13:

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);

			String positions[] = {"Top5","1","2","3","4","5"};
			String score[] = {"Score", midlet.board.scores[0]+"",midlet.board.scores[1]+"",midlet.board.scores[2]+"",midlet.board.scores[3]+"",midlet.board.scores[4]+""};
			for(int i=0;i<positions.length; i++)
			{
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setColor(255,255,255);
				g.drawString(positions[i],50,80+(i*20),Graphics.TOP | Graphics.HCENTER);
				g.drawString(score[i],120,80+(i*20),Graphics.TOP | Graphics.HCENTER);
				g.setColor(255,0,0);
				g.drawLine( 10, 95+(i*20), 165, 95+(i*20));
			}
			
			break;

		// Notice shown before the global download. Star or -6 starts the fetch; pound or -7 goes
		// back (see keyPressed).
		case 14:

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawSpacedMenu(g,globalInfoLines,midlet.centerX,80,14);  
			TextRenderer.draw(g, "(#)Back",140,190,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);
			TextRenderer.draw(g, "Continue(*)",40,190,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);

			break;

		case 15: // about

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawSpacedMenu(g,aboutLines,midlet.centerX,70,14);  

			break;

		// Exit from the main menu: destroyApp runs before notifyDestroyed.
		case 16: // exit

			midlet.destroyApp(false);
			midlet.notifyDestroyed();

			break;

		// Continue sends play to state 10, which routes on the exiting flag.
		case 20:

			this.state = 10;

			break;

		// New Game clears exiting so that state 10 leads to mode selection and not to resuming.
		case 21:

			this.midlet.raceCanvas.exiting = false;
			this.state = 10;
			menuIndex = 0;

			break;

		case 22:

			menuIndex = 0;
			this.state = 2;

			break;

		case 23:

			this.state = 16;

			break;

		// Race ranking: four slots 40 pixels apart. The player's time is placed among three fixed
		// rival times, and row is the player's place, from 0 to 3.
		case 24:

			g.setColor(0,0,0);
			g.fillRect(0,0,midlet.screenWidth,midlet.screenHeight);

			g.setColor(154,154,154);
			g.fillRect(51,40,72,18);
			g.fillRect(51,80,72,18);
			g.fillRect(51,120,72,18);
			g.fillRect(51,160,72,18);

			g.setColor(53,53,53);
			g.drawRect(51,40,72,18);
			g.drawRect(51,80,72,18);
			g.drawRect(51,120,72,18);
			g.drawRect(51,160,72,18);

			int row;
			int playerY,rival2y,rival3y,rival4y;

			// Traces: 2:05 gives row 3; 1:43:05 gives row 0 (centiseconds not above 5); 1:50 gives
			// row 1; 1:56:50 gives row 2 (above 46, at most 91); 1:56:95 and 1:57 give row 3;
			// anything under 1:43 gives row 0.
			if(midlet.raceCanvas.minutes >= 2)
			{
				row = 3;
				
			}
			else if(midlet.raceCanvas.minutes == 1 && midlet.raceCanvas.seconds >= 43)
			{
				if(midlet.raceCanvas.seconds == 43)
				{
					if(midlet.raceCanvas.centiseconds > 5)
					{
						row = 1;
					}
					else
					{
						row = 0;
					}
				}
				else if(midlet.raceCanvas.seconds < 56)
				{
					row = 1;
				}
				else if(midlet.raceCanvas.seconds == 56 && midlet.raceCanvas.centiseconds <= 91)
				{
					if(midlet.raceCanvas.centiseconds <= 46)
					{
						row = 1;
					}
					else
					{
						row = 2;
					}
				}
				else if(midlet.raceCanvas.seconds < 56)
				{
					row = 2;
				}
				else if(midlet.raceCanvas.seconds == 56)
				{
					if(midlet.raceCanvas.centiseconds <= 91)
					{
						row = 2;
					}
					else
					{
						row = 3;
					}
				}
				else
				{
					row = 3;
				}
			}
			else
			{
				row = 0;
			}

			// Cars are drawn at the slot's y, and the slot's time text sits 25 pixels lower, at
			// 45, 85, 125 and 165.
			if(row==0)
			{
				playerY = 20;
				rival2y = 60;
				rival3y = 100;
				rival4y = 140;
				
				// The fields are joined without padding, so 1 minute, 5 seconds and 7 centiseconds
				// show as 01:5:7.
				TextRenderer.draw(g, "0" + midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,45,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

				TextRenderer.draw(g, "01:43:5",midlet.centerX,85,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:46",midlet.centerX,125,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:91",midlet.centerX,165,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
			}
			else if(row==1)
			{
				rival2y = 20;
				playerY = 60;
				rival3y = 100;
				rival4y = 140;

				TextRenderer.draw(g, "01:43:5",midlet.centerX,45,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

				TextRenderer.draw(g, "0" + midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,85,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

				TextRenderer.draw(g, "01:56:46 ",midlet.centerX,125, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:91",midlet.centerX,165, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
			}
			else if(row==2)
			{
				rival2y = 20;
				rival3y = 60;
				playerY = 100;
				rival4y = 140;

				TextRenderer.draw(g, "01:43:5",midlet.centerX,45, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:46 ",midlet.centerX,85, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  

				TextRenderer.draw(g, "0" + midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,125,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

				TextRenderer.draw(g, "01:56:91",midlet.centerX,165, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
			}
			else
			{
				rival2y = 20;
				rival3y = 60;
				rival4y = 100;
				playerY = 140;

				TextRenderer.draw(g, "01:43:5",midlet.centerX,45, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:46 ",midlet.centerX,85, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  
				TextRenderer.draw(g, "01:56:91",midlet.centerX,125, Graphics.TOP | Graphics.LEFT, TextRenderer.SELECTED);  

				// In last place minutes can reach 10 or more, and then the leading 0 is dropped.
				if(midlet.raceCanvas.minutes < 10)
				{
					TextRenderer.draw(g, "0" + midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,165,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
				}
				else
				{
					TextRenderer.draw(g, midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,165,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
				}
			}

			// Car images follow carIndex order: 0 blue, 1 green, 2 red, 3 yellow.
			switch(carIndex)
			{
			case 0:
				g.drawImage(rankCarBlueImage, midlet.centerX,playerY,Graphics.TOP|Graphics.HCENTER);
				break;

			case 1:
				g.drawImage(rankCarGreenImage, midlet.centerX,playerY,Graphics.TOP|Graphics.HCENTER);
				break;

			case 2:
				g.drawImage(rankCarRedImage, midlet.centerX,playerY,Graphics.TOP|Graphics.HCENTER);
				break;

			case 3:
				g.drawImage(rankCarYellowImage, midlet.centerX,playerY,Graphics.TOP|Graphics.HCENTER);
				break;
			}

			// The rival slots take their cars from rivalState1, rivalState3 and rivalState2, in
			// that order.
			switch(midlet.raceCanvas.rivalState1.carIndex)
			{
			case 0:
				g.drawImage(rankCarBlueImage, midlet.centerX,rival2y, Graphics.TOP | Graphics.HCENTER);
				break;

			case 1:
				g.drawImage(rankCarGreenImage, midlet.centerX,rival2y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 2:
				g.drawImage(rankCarRedImage, midlet.centerX,rival2y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 3:
				g.drawImage(rankCarYellowImage, midlet.centerX,rival2y,Graphics.TOP|Graphics.HCENTER);
				break;
			}

			switch(midlet.raceCanvas.rivalState3.carIndex)
			{
			case 0:
				g.drawImage(rankCarBlueImage, midlet.centerX,rival3y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 1:
				g.drawImage(rankCarGreenImage, midlet.centerX,rival3y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 2:
				g.drawImage(rankCarRedImage, midlet.centerX,rival3y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 3:
				g.drawImage(rankCarYellowImage, midlet.centerX,rival3y,Graphics.TOP|Graphics.HCENTER);
				break;
			}

			switch(midlet.raceCanvas.rivalState2.carIndex)
			{
			case 0:
				g.drawImage(rankCarBlueImage, midlet.centerX,rival4y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 1:
				g.drawImage(rankCarGreenImage, midlet.centerX,rival4y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 2:
				g.drawImage(rankCarRedImage, midlet.centerX,rival4y,Graphics.TOP|Graphics.HCENTER);
				break;

			case 3:
				g.drawImage(rankCarYellowImage, midlet.centerX,rival4y,Graphics.TOP|Graphics.HCENTER);
				break;
			}

			g.drawImage(buttonImage,midlet.centerX,180,Graphics.TOP|Graphics.HCENTER);
			TextRenderer.draw(g, "Next",midlet.centerX,184,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);  

			break;

		// The score is drawn as four digit images at x 46, 67, 88 and 109, padded with leading
		// zeros. For example, 257 becomes "257", drawn as 0, 2, 5, 7. Scores of 10000 or more draw
		// no digits.
		case 25:

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			g.drawImage(scoreImage,midlet.centerX,70,Graphics.TOP|Graphics.HCENTER);

			if ( midlet.raceCanvas.score < 10 )
			{
				g.drawImage(digitImages[0],46,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[0],67,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[0],88,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[midlet.raceCanvas.score],109,100,Graphics.TOP|Graphics.LEFT);
			}
			else if ( midlet.raceCanvas.score >= 10 && midlet.raceCanvas.score < 100 )
			{
				String tempStr = ""+midlet.raceCanvas.score;
				g.drawImage(digitImages[0],46,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[0],67,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(0,1))],88,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(1))],109,100,Graphics.TOP|Graphics.LEFT);
			}
			else if ( midlet.raceCanvas.score >= 100 && midlet.raceCanvas.score < 1000 )
			{
				String tempStr = ""+midlet.raceCanvas.score;
				g.drawImage(digitImages[0],46,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(0,1))],67,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(1,2))],88,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(2))],109,100,Graphics.TOP|Graphics.LEFT);
			}
			else if ( midlet.raceCanvas.score >= 1000 && midlet.raceCanvas.score < 10000 )
			{
				String tempStr = ""+midlet.raceCanvas.score;
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(0,1))],46,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(1,2))],67,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(2,3))],88,100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(digitImages[Integer.parseInt(tempStr.substring(3))],109,100,Graphics.TOP|Graphics.LEFT);
			}

			// FIRE on row 0 opens the submit notice (29); row 1 goes to mode selection.
			drawMenu(g, submitItems, menuIndex, 150);

			break;

		// Shows the player's time and car; FIRE returns to the main menu.
		case 26:

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);

			g.setColor(0,0,0);
			g.fillRect(51,135,72,18);
			g.setColor(53,53,53);
			g.drawRect(51,135,72,18);

			TextRenderer.draw(g,"0" + midlet.raceCanvas.minutes + ":" + midlet.raceCanvas.seconds + ":" + midlet.raceCanvas.centiseconds,midlet.centerX,141,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

			switch(carIndex)
			{
			case 0:
				g.drawImage(rankCarBlueImage, midlet.centerX,109,Graphics.TOP|Graphics.HCENTER);
				break;

			case 1:
				g.drawImage(rankCarGreenImage, midlet.centerX,109,Graphics.TOP|Graphics.HCENTER);
				break;

			case 2:
				g.drawImage(rankCarRedImage, midlet.centerX,109,Graphics.TOP|Graphics.HCENTER);
				break;

			case 3:
				g.drawImage(rankCarYellowImage, midlet.centerX,109,Graphics.TOP|Graphics.HCENTER);
				break;
			}

			g.drawImage(buttonImage,midlet.centerX,298, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.draw(g, "Enter", midlet.centerX,302,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);  

			break;

		// Shows scoreNames[scoreScroll] through scoreNames[scoreScroll+4]. Slots past the array or
		// holding null stay blank. The arrows appear only when the key handlers would still allow
		// a scroll in that direction.
		case 28:

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);

			TextRenderer.draw(g,"GLOBAL SCORECARD",midlet.centerX,60,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  

			for(int i = 0; i< 5 ; i++)
			{
				g.setColor(255,0,0);
				g.drawLine( 10, 95+(i*20), 165, 95+(i*20));
				int entry = i+scoreScroll;
				if(entry < scoreNames.length && scoreNames[entry] != null)
					TextRenderer.draw(g, scoreNames[entry],midlet.centerX,82+(i*20),Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
			}

			if(scoreScroll>0)
				TextRenderer.draw(g, "{",midlet.centerX,190,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  
			if(scoreScroll<5)
				TextRenderer.draw(g, "}",midlet.centerX,184,Graphics.TOP|Graphics.LEFT, TextRenderer.SELECTED);  				

			break;

		// Offers online submission. Star or -6 opens the score form with submitted set; pound or
		// -7 may store the score locally (see keyPressed).
		case 29:
			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			drawSpacedMenu(g, submitInfoLines, midlet.centerX,70,14);
			TextRenderer.draw(g, "(#)No",140,190,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);  
			TextRenderer.draw(g,"Yes(*)",40,190,Graphics.TOP|Graphics.LEFT,TextRenderer.SELECTED);  

			break;

		// Mode choice; FIRE goes to team selection whichever row is chosen.
		case 30: // choose mode

			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			g.drawImage(modeImage,midlet.centerX,45,Graphics.TOP|Graphics.HCENTER);
			drawMenu(g,modeItems,modeIndex,158);

			break;

		// The team label and car image follow carIndex. slideX and wobbleY are moved by update.
		case 31: // team selection

			g.drawImage(teamBackground,0,0,Graphics.TOP|Graphics.LEFT);

			switch(carIndex)
			{
			case 0:
				g.drawImage(carBlueImage,-230+slideX,105+wobbleY,Graphics.TOP|Graphics.LEFT);
				TextRenderer.draw(g, "Dare Devil Racing", midlet.centerX,185, Graphics.TOP | Graphics.LEFT, TextRenderer.UNSELECTED);  
				break;

			case 1:
				g.drawImage(carGreenImage,-230+slideX,105+wobbleY,Graphics.TOP|Graphics.LEFT);
				TextRenderer.draw(g, "Rock Star Racing", midlet.centerX,185, Graphics.TOP | Graphics.LEFT, TextRenderer.UNSELECTED);  
				break;

			case 2:
				g.drawImage(carRedImage,-230+slideX,105+wobbleY,Graphics.TOP|Graphics.LEFT);
				TextRenderer.draw(g, "Sumo Racing", midlet.centerX,185,Graphics.TOP|Graphics.LEFT, TextRenderer.UNSELECTED);  
				break;

			case 3:
				g.drawImage(carYellowImage,-230+slideX,105+wobbleY,Graphics.TOP|Graphics.LEFT);
				TextRenderer.draw(g, "Speed Demon Racing", midlet.centerX,185, Graphics.TOP | Graphics.LEFT, TextRenderer.UNSELECTED);  
				break;				
			}

			break;

		// Resume. This screen's images are released and collected before the race canvas loads its
		// own, so both sets are not held at once. The race canvas then builds sprites, its exiting
		// and paused flags are cleared, frameTask mode is set to 1, and the display switches.
		case 61: // hand over to the race canvas

			releaseImages();
			System.gc();

			midlet.raceCanvas.loadImages();
			midlet.raceCanvas.createSprites();
			midlet.raceCanvas.exiting = false;
			midlet.raceCanvas.paused = false;
			midlet.frameTask.mode = 1;
			midlet.display.setCurrent(midlet.raceCanvas);

			break;

		// Same hand-over as 61, but resetRace starts a fresh race in place of createSprites, and
		// the paused flag is left alone.
		case 62: // hand over to the race canvas with a fresh race

			releaseImages();
			System.gc();

			midlet.raceCanvas.loadImages();
			midlet.raceCanvas.resetRace();
			midlet.frameTask.mode = 1;
			midlet.raceCanvas.exiting = false;
			midlet.display.setCurrent(midlet.raceCanvas);

			break;
			
		// The letter strip shows 15 of the 26 letters. Past index 14 the window scrolls so the
		// chosen letter stays in slot 14: with countryIndex 20, slot i shows alphabet[i+6], and
		// slot 14 shows alphabet[20]. The names for that letter are listed 10 pixels apart below
		// it.
		case 60: // country selection
			
			g.setColor(233,233,233);
			g.fillRect(0,0,240,320);
			TextRenderer.drawStyled(g,"select your country",midlet.centerX,10,Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN); 
			
			TextRenderer.drawStyled(g,"{",10,30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN); 
			TextRenderer.drawStyled(g,"}",167,30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN);
			
			for(int i = 0; i<15; i++)
			{
				if(countryIndex<15)
				{
					if(i == countryIndex)
						TextRenderer.drawStyled(g,alphabet[i],18+(i*10),30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.HIGHLIGHT);					
					else	
					    TextRenderer.drawStyled(g,alphabet[i],18+(i*10),30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN); 
				}
				else
				{
					if(i==14)
						TextRenderer.drawStyled(g,alphabet[i+(countryIndex-14)],18+(i*10),30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.HIGHLIGHT);
					else
						TextRenderer.drawStyled(g,alphabet[i+(countryIndex-14)],18+(i*10),30,Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN); 
				}
			}
			
			// Reads countryItems at the chosen letter, so a row must exist there while this state
			// is showing.
			for ( int i = 0; i <countryItems[countryIndex].length; i++ )
			{
				if ( i == countryItemIndex )
					TextRenderer.drawStyled(g,countryItems[countryIndex][i],midlet.centerX,50+(i*10),Graphics.TOP|Graphics.LEFT,0,TextRenderer.HIGHLIGHT);				
				else
					TextRenderer.drawStyled(g,countryItems[countryIndex][i],midlet.centerX,50+(i*10),Graphics.TOP|Graphics.LEFT,0,TextRenderer.PLAIN); 
			}
			
			g.drawImage(pressImage,midlet.centerX,190,Graphics.TOP|Graphics.HCENTER);
			
			break;

		}

		// Runs after every state and fills a 100-pixel black strip starting at screenHeight.
		g.setColor(0,0,0);
		g.fillRect(0,midlet.screenHeight,midlet.screenWidth,100);
	}
	
	/**
	 * Any exception thrown while a key is handled is caught and ignored, leaving state as it was
	 * at that point.
	 */
	public final void keyPressed(int key)
	{
		try
		{

			// The game action is used when the key has one. Otherwise the raw key code is switched
			// on, which is how star, pound, -6 and -7 reach the default branch.
			switch (getGameAction(key) != 0 ? getGameAction(key) : key)
			{					
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				if(state == 2)
				{
					// The main and pause menus wrap: pressing up on row 0 moves to the last row.
					menuIndex = menuIndex <= 0?  mainMenuItems.length-1 : menuIndex-1;
					break;
				}
				if(state == 3)
				{
					menuIndex = menuIndex <= 0?  pauseMenuItems.length-1 : menuIndex-1;
					break;
				}
				// Two-row lists such as mode and submit move only when there is a row to move to,
				// with no wrap.
				if(state == 30 && modeIndex == 1)
				{
					modeIndex--;
					break;
				}
				if(state == 25 && menuIndex == 1)
				{
					menuIndex--;
					break;
				}
				if(state == 28)
				{
					if(scoreScroll > 0)
						scoreScroll--;
					break;
				}
				// The country name list wraps within the current letter's row.
				if ( state == 60 )
				{
					countryItemIndex = countryItemIndex <= 0?  countryItems[countryIndex].length-1 : countryItemIndex-1;
					break;
				}
				break;

			case Canvas.DOWN: 
			case Canvas.KEY_NUM8: 
				if(state == 2)
				{
					menuIndex = menuIndex >= mainMenuItems.length-1?  0 : menuIndex+1;
					break;
				}
				if(state == 3)
				{
					menuIndex = menuIndex >= pauseMenuItems.length-1?  0 : menuIndex+1;
					break;
				}
				if(state == 30 && modeIndex == 0)
				{
					modeIndex++;
					break;
				}
				if(state == 25 && menuIndex == 0)
				{
					menuIndex++;
					break;
				}
				if(state == 28)
				{
					if(scoreScroll< 5)
						scoreScroll++;
					break;
				}				
				if ( state == 60 )
				{
					countryItemIndex = countryItemIndex >= countryItems[countryIndex].length-1?  0 : countryItemIndex+1;
					break;
				}
				break;

			case Canvas.LEFT:
			case Canvas.KEY_NUM4: 
				// Accepted only while the car is at rest (slideX 240). Setting it to 250 moves
				// update into its slide-out branch, and direction 2 chooses the previous car when
				// the slide ends.
				if(state == 31 && slideX == 240)
				{
					slideX += 10;
					slideDirection = 2;
					break;
				}
				if ( state == 60 )
				{
					// Wraps from the first letter (0) to the last (25).
					countryIndex = countryIndex <= 0?  countryIndex+25 : countryIndex-1;
					countryItemIndex = 0;
					break;
				}
				break;

			case Canvas.RIGHT:
			case Canvas.KEY_NUM6: 
				// Same as the left key, but direction 1 chooses the next car.
				if(state == 31 && slideX == 240)
				{
					slideX += 10;
					slideDirection = 1;
					break;					
				}
				if ( state == 60 )
				{
					// Wraps from the last letter (25) back to 0.
					countryIndex = countryIndex >= 25?  0 : countryIndex+1;
					countryItemIndex = 0;
					break;
				}
				break;
				
			case Canvas.FIRE: 
			case Canvas.KEY_NUM5:

				handleFire();

				break;

			default:

				// Continue on the global notice. The download runs on a new thread, and state
				// stays 14 until parsing succeeds or the fetch fails.
				if ( ((key == -6)&&(state == 14)) || ((key == KEY_STAR)&&(state == 14)) )
				{
					// The download waits for the network on its own thread, so the keys stay free.
					new Thread()
					{
						public void run()
						{
							fetchGlobalScores();
						}
					}.start();
					break;
				}
				if ( ((key == -7)&&(state == 14)) || ((key == KEY_POUND)&&(state == 14)) )
				{
					state = 2;
					break;
				}
				// Marks that the score should be sent and shows the score form.
				if ( ((key == -6)&&(state == 29)) || ((key == KEY_STAR)&&(state == 29)) )
				{
					midlet.scoreForm.submitted = true;
					midlet.display.setCurrent(midlet.scoreForm);
					break;
				}
				if ( ((key == -7)&&(state == 29)) || ((key == KEY_POUND)&&(state == 29)) )
				{
					// Stores the score locally only if it beats at least one of the five saved
					// scores. For example, with saved 50, 40, 30, 20, 10 and a race score of 15,
					// scores[4]=10 is lower, so the score is inserted and the board saved.
					if(midlet.board.scores[0]>=midlet.raceCanvas.score && midlet.board.scores[1]>=midlet.raceCanvas.score && midlet.board.scores[2]>=midlet.raceCanvas.score && midlet.board.scores[3]>=midlet.raceCanvas.score && midlet.board.scores[4]>=midlet.raceCanvas.score)
					{
						state = 2;						
					}
					else
					{
						midlet.scoreForm.insertScore();
						midlet.board.save();
						state = 2;
					}						
					break;
				}
				// On other screens, star or -6 acts like FIRE.
				if ( (key == -6)||(key == KEY_STAR) )
				{
					handleFire();
					break;
				}
			}

		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Synchronized, so fetches started by repeated key presses run one after another and not into
	 * the same buffer at once. The URL carries the game name, the player's name with spaces turned
	 * into underscores, and the email. Any failure returns to the main menu.
	 */
	private synchronized void fetchGlobalScores()
	{
		try
		{
			responseBuffer = "";

			//connect to http
			StringBuffer urlBuffer = new StringBuffer();

			//Append all parameters	
			urlBuffer.append("http://www.brightplay.example/backend/globalhighscore1.asp").append("?game=").append(midlet.appName).append("&name=").append(midlet.scoreForm.playerName.replace(' ','_')).append("&email=").append(midlet.scoreForm.email);			

			String url = urlBuffer.toString();

			HttpConnection c = null;
			InputStream is = null;

			c = (HttpConnection)Connector.open(url);
			is = c.openInputStream();

			int ch;
			c.getLength();
			c.getResponseCode();

			// Each byte becomes one char, so the reply is read as single-byte text.
			while ((ch = is.read()) != -1) 
			{				
				responseBuffer += (char)ch;
			}
			is.close();
			c.close();

			parseGlobalScores();		
		}
		catch (Exception e)
		{
			state = 2;
			e.printStackTrace();			
		}
	}

	/**
	 * Expects entries each ended by "~~", with a count after the first '{'. For example, "ann
	 * 50~~bob 40~~{2" gives scoreCount 2 and entryCount 2, and fills scoreNames with "ann 50" and
	 * "bob 40". If there is no '{', parseInt reads the whole text and throws, and the exception is
	 * caught.
	 */
	private void parseGlobalScores()
	{
		try
		{
			scoreCount = Integer.parseInt(responseBuffer.substring(responseBuffer.indexOf('{')+1,responseBuffer.length()));

			int entryCount = 0;
			for(int pos = responseBuffer.indexOf("~~"); pos != -1; pos = responseBuffer.indexOf("~~", pos+2))
				entryCount++;

			// A count of zero or less, or one above the number of markers, leaves scoreNames and
			// state unchanged, so the screen stays on the notice. Because scoreCount never exceeds
			// entryCount, the array writes below stay in range.
			if(scoreCount <= 0 || scoreCount > entryCount)
				return;

			scoreNames = new String[scoreCount];

			int counter= 0;

			while(responseBuffer.indexOf("~~") != -1)
			{
				scoreNames[counter] = responseBuffer.substring(0,responseBuffer.indexOf("~~"));
				responseBuffer = responseBuffer.substring(responseBuffer.indexOf("~~")+2);

				// counter stops at scoreCount-1. Once it gets there, state 28 is set and the
				// display is switched to the midlet's gameCanvas; any further entries are written
				// into the last slot.
				if(counter < scoreCount-1)
					counter++;
				if(counter == scoreCount-1)
				{
					state = 28;		
					midlet.display.setCurrent(midlet.gameCanvas);
				}
			}
		}	
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles FIRE for the current state; states without a case ignore it.
	 */
	private void handleFire()
	{
		switch(state)
		{
		case 60:
			
			// Finishing the country choice stores the country, inserts the score, saves the record
			// as name::email::country:: and then drops the country lists.
			midlet.scoreForm.country = countryItems[countryIndex][countryItemIndex];
			midlet.scoreForm.insertScore();
			midlet.board.recordData = midlet.scoreForm.playerName + "::" + midlet.scoreForm.email + "::" + midlet.scoreForm.country + "::";
			midlet.board.save();
			
			countryItems = null;
		
			// When submission was requested, the score is sent on its own thread with name and
			// country spaces turned into underscores. The response code is read and the connection
			// closed, and errors are ignored.
			if ( midlet.scoreForm.submitted )
			{
				// The score goes out on its own thread, so the keys stay free while it waits.
				new Thread()
				{
					public void run()
					{
						HttpConnection hConnection;
						try
						{				
							//Append all parameters
							String url = "http://www.brightplay.example/backend/scoresubmission.asp" + "?game=" + midlet.appName + "&name=" + midlet.scoreForm.playerName.replace(' ','_')+ "&score=" + midlet.scoreForm.score + "&series=" + midlet.recordKey + "&email=" + midlet.scoreForm.email + "&country=" + midlet.scoreForm.country.replace(' ','_');

							hConnection	= (HttpConnection) Connector.open(url);

							hConnection.getResponseCode();				
							hConnection.close();
						}
						catch (Exception ex)
						{ 									
						}
					}
				}.start();
				midlet.gameCanvas.state = 2;				
			}
			else
				state = 2;
			
			break;

		// Stops and closes the intro music. State then becomes 2, so update's start call, which
		// runs only in state 1, is not reached with the null player.
		case 1:
			
			try
			{
				player.stop();
				player.close();
			}
			catch(Exception e)
			{
			}
			
			player = null;
			state = 2;

			break;

		case 2:

			// Main-menu row i leads to state 10+i: start 10, instructions 11, sound 12, top score
			// 13, global 14, about 15, exit 16. Starting resets menuIndex so later menus open on
			// their first row.
			state = menuIndex+10;

			if(state == 10)
				menuIndex = 0;

			break;
			
		case 3:
			
			// Pause-menu row i leads to state 20+i.
			state = menuIndex+20;
			
			break;
			
		case 11:
			
			state = 2;
			
			break;
			
		case 13:
			
			state = 2;
			
			break;
			
		case 15:
			
			state = 2;
			
			break;

		case 24:

			// Goes from the ranking screen to the score screen with its first row selected.
			state = 25;
			menuIndex = 0;
			break;

		case 25:

			// Row 0 opens the submit notice; otherwise play goes on to mode selection with the
			// menu reset.
			if(menuIndex == 0)
			{
				state = 29;
				break;
			}
			state = 30;
			menuIndex = 0;
			break;

		case 26:

			state = 2;
			break;

		case 28:
			
			state = 2;

			break;

		case 30:

			// Restarts team selection at the blue car, with slideX 0 so it slides in from the
			// left.
			state = 31;
			carIndex = 0;
			slideX = 0;
			wobbleY = 0;
			wobbleCounter = 0;
			break;

		case 31:

			// FIRE is accepted only while the car is at rest, and then a fresh race starts through
			// state 62.
			if(slideX == 240)
			{
				state = 62;
			}

			break;
		}
	}
	
	/**
	 * Does one animation step per call, then asks for a repaint; the timing depends on how often
	 * the caller runs it.
	 */
	public final void update()
	{
		if(state == 31)
		{
			// Slide-in: 24 calls of 10 pixels take slideX from 0 to 240, where the car rests.
			if(slideX >= 0 && slideX < 240)
			{
				slideX += 10;
			}
			else if(slideX > 240 && slideX < 480)
			{
				// Slide-out, started by a left or right key setting 250: 23 more steps reach 480.
				// There the position wraps to 0 and carIndex moves by slideDirection (3 wraps to 0
				// and 0 to 3), so the new car slides in.
				slideX += 10;
				if(slideX == 480)
				{
					slideX = 0;
					wobbleY = 0;
					wobbleCounter = 0;

					if(slideDirection == 1)
					{
						if(this.carIndex < 3)
							this.carIndex++;
						else
							this.carIndex = 0;
					}
					else if(slideDirection == 2)
					{
						if(this.carIndex > 0)
							this.carIndex--;
						else
							this.carIndex = 3;
					}
				}
			}
			else if(slideX == 240)
			{
				// While resting, wobbleY toggles between 0 and 1 on every third call.
				wobbleCounter++;
				if(wobbleCounter == 3)
				{
					if(wobbleY == 0)
						wobbleY++;
					else
						wobbleY--;

					wobbleCounter = 0;
				}
			}
		}

		if(state == 1)
		{
			try
			{
				// start is called on every update while the intro shows; exceptions from it are
				// ignored.
				player.start();
			}
			catch(Exception e)
			{
			}
		}

		repaint();
	}	
	
}
