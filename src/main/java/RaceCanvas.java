/*
 * Runs one race on a map of 90-pixel cells. update() plays a start countdown, then turns the car
 * through 20 headings and builds up its speed. It moves the car with pixel collision tests against
 * wall and obstacle images, counts checkpoint gates and laps, and, with modeIndex 1, ranks the
 * player against three RivalCar objects. paint() draws from the same fields: a 4x4 window of cell
 * ids around the car at world positions minus the camera, then a HUD with clock, speed, lap and
 * minimap. loadImages() must run before resetRace() or createSprites(), which cut sprites from the
 * colour images; unloadImages() drops everything when control returns to gameCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceCanvas extends Canvas {

    /**
     * Shared game object. Its gameCanvas supplies carIndex and modeIndex and takes back control on
     * exit or finish; frameTask, display, centerX and the screen size are also read from it.
     */
    FormulaFirestorm game;

    /**
     * One generator serves both random uses here: the rival colour order drawn in resetRace() and
     * the jitter added to the speed figure in paint().
     */
    Random random;
    /**
     * Counts updates spent off the road. update() clears it only when it reaches 30, at the same
     * moment it restarts the car at its checkpoint, so driving on the road in between does not
     * clear the count.
     */
    int stuckCounter;
    /**
     * While true, update() changes no race state and only calls repaint(), and paint() shows just
     * the PAUSE box. The pound key or -7 toggles it, and leaving for the menu forces it on.
     */
    boolean paused;
    /**
     * Set when the fifth lap closes. The next update() scores the race and hands the display back
     * to gameCanvas, and paint() draws no race scene while it is true. Only resetRace() sets it
     * back to false.
     */
    boolean finished;
    /**
     * Set true when the exit key leaves for the menu, and set false when a finished race returns
     * there.
     */
    boolean exiting;
    /**
     * Race clock, advanced only by update() once the countdown is over. Each update adds 9
     * centiseconds, so 100 updates show 9 seconds on the HUD.
     */
    int minutes;
    /**
     * Carried into minutes on reaching 60, so it stays within 0..59.
     */
    int seconds;
    /**
     * Kept within 0..99: update() carries into seconds as soon as the sum reaches 100, for example
     * 95 + 9 = 104, stored as 4.
     */
    int centiseconds;
    /**
     * Completed laps, counted from 0. The finish gate raises it when crossed at checkpoint 19, the
     * value 5 ends the race, and paint() shows lap + 1 out of 5.
     */
    int lap;
    /**
     * Last gate passed in the current lap, 0..19. advanceCheckpoint() raises it by exactly one per
     * correct gate and returns it to 0 at the finish line; restartAtCheckpoint() uses it to choose
     * where to put the car back.
     */
    int checkpoint;
    /**
     * Copy of speed taken each update for the HUD only. paint() shows 0 for a stopped car,
     * otherwise speedKmh * 25 plus up to 19 of random jitter.
     */
    int speedKmh;
    /**
     * World coordinates of the car sprite's top-left corner. With 18x18 frames, (carX + 9, carY +
     * 9) is the centre tested against checkpoint gates.
     */
    int carX;
    int carY;
    /**
     * Heading and sprite frame, 0..19: 0 moves up, 5 right, 10 down and 15 left, so each step
     * turns clockwise and five steps make a quarter turn.
     */
    int frameIndex;
    /**
     * Car offset inside the cell tileIds[9], equal to carX minus 90 times that cell's column.
     * update() shifts the window when it reaches 90 or drops to 0, which keeps it within 0..90.
     * Example: start car (287, 374) in cell 403, corner (270, 360), gives 17 and 14.
     */
    int trackX;
    int trackY;
    /**
     * World point drawn at the screen's top-left; every image position on screen is its world
     * position minus these. drive() moves them by exactly the car's step, so the car keeps its
     * screen spot while driving.
     */
    int cameraX;
    int cameraY;
    /**
     * Pixels moved per update along the heading, 0..9 before the off-road divisor. A bump with a
     * rival cuts it to two thirds, rounded down.
     */
    int speed;
    /**
     * Carry of fractional diagonal movement in thousandths of a pixel. Only diagonal headings
     * touch it. Whole pixels are moved out each step, and the carry keeps the sign of its sum,
     * because Java integer division truncates toward zero.
     */
    int subX;
    int subY;
    /**
     * Whole-pixel part of the last diagonal step, taken before the off-road divisor. The trial
     * move also writes it, even when the move ends up blocked.
     */
    int deltaX;
    int deltaY;
    /**
     * Counts updates toward the next speed increase; it wraps at 4.
     */
    int speedTimer;
    /**
     * Steps down by 5 on every update from 340 and jumps back to 340 on reaching -240, a cycle of
     * 116 updates. The exact equality test only works because the 580-pixel span is a multiple of
     * the 5 step.
     */
    int animOffset;
    /**
     * Updates since the race began, stopping at 46 when countdownDone is set. paint() chooses the
     * countdown image from its value.
     */
    int countdownTick;
    /**
     * False during the start countdown. Until it is true, steering keys are ignored and update()
     * neither moves the car nor runs the clock or the rivals.
     */
    boolean countdownDone;
    /**
     * Background image repeated under the cell window in a 4x4 grid that scrolls with trackX and
     * trackY.
     */
    Image bgImage;
    /**
     * Colour images cut into 18x18 frames, one frame per heading. The player and rival sprites are
     * built from these, so they must be loaded first.
     */
    Image blueImage;
    Image greenImage;
    Image redImage;
    Image yellowImage;
    /**
     * Loaded by resetRace() rather than loadImages(), and shown one after another while
     * countdownTick runs.
     */
    Image countdown1;
    Image countdown2;
    Image countdown3;
    Image countdown4;
    /**
     * Drawn at the screen origin over the map on every paint, under the countdown, minimap and HUD
     * text.
     */
    Image panelBackground;
    /**
     * Minimap backdrop at (100, 151). The checkpoint markers and the car dot are placed on it by
     * scaled world coordinates.
     */
    Image mapPanelImage;
    /**
     * Image drawn at world (350, 337) after the cells, so it lies over the road near the finish
     * gate.
     */
    Image startImage;
    /**
     * Car dot on the minimap, placed at world coordinates scaled by 1/7 in x and 1/8 in y.
     */
    Image positionPanel;
    /**
     * Rank icons 0 to 3 for races with rivals; paint() picks one by rank and places it beside the
     * car dot.
     */
    Image positionLevel0;
    Image positionLevel1;
    Image positionLevel2;
    Image positionLevel3;
    /**
     * Marker for a checkpoint not yet reached in this lap; positionLit marks those already passed.
     */
    Image positionDim;
    /**
     * 1 while right is held, 2 while left is held, 0 otherwise. Only keyPressed() and
     * keyReleased() set it, and update() turns the heading by one frame for every two updates in
     * state 1 or 2.
     */
    int steerDir;
    /**
     * Counts updates toward the next turn step. Resetting it on each press and release makes the
     * first turn come on the second update after the key goes down.
     */
    int steerTimer;
    /**
     * True for the 5 updates after a bump with a rival. During that time no new bump can cut the
     * speed again.
     */
    boolean hit;
    /**
     * Counts those updates. hit clears on the fifth, so the earliest new bump can come on the
     * sixth update after the last one.
     */
    int hitTimer;
    Image positionLit;
    /**
     * Player's place shown on the minimap, 0 to 3. advanceCheckpoint() recomputes it on every
     * update when rivals are present, and resetRace() starts it at 2.
     */
    int rank;
    /**
     * Set once when a race with rivals ends: 4500 minus 600 per minute, 10 per second and 1 per
     * centisecond, floored at 0.
     */
    int score;
    /**
     * Road images 0..29 at the cells given in drawTile() and touchesTile(). The array sizes here
     * must match the load loops in loadImages().
     */
    Image[] trackTiles = new Image[30];
    /**
     * Wall images. Indices 0, 1, 2, 5, 6 and 7 block the car; 3, 4, 8 and 9 are only drawn over
     * the cars.
     */
    Image[] sideTiles = new Image[10];
    /**
     * Obstacle images 0..16, each bound to one cell id in drawTile() and touchesObstacle().
     */
    Image[] obstacleTiles = new Image[17];
    // Map cell ids (row * 100 + column) of the 4x4 tiles around the camera; entry 9 is the car's cell.
    int[] tileIds = new int[]{202, 203, 204, 205, 302, 303, 304, 305, 402, 403, 404, 405, 502, 503, 504, 505};
    /**
     * Player car, also used as the collision probe. The touch helpers move it to trial screen
     * positions and put it back, and paint() resets it to the car's spot each frame.
     */
    Sprite playerSprite;
    /**
     * Rival cars. paint() copies the heading and world position of the matching RivalCar into
     * them, and update() tests the player against them for bumps.
     */
    Sprite rivalSprite1;
    Sprite rivalSprite2;
    Sprite rivalSprite3;
    /**
     * carIndex is the colour on the scale of GameScreen.carIndex: 0 blue, 1 green, 2 red, 3 yellow.
     * These objects exist only in mode 1, after resetRace().
     */
    RivalCar rivalState1;
    /**
     * Other two rivals, built in resetRace() like rivalState1. advanceCheckpoint() compares their
     * laps and stage fields with the player's lap and checkpoint to set the rank.
     */
    RivalCar rivalState2;
    RivalCar rivalState3;

    /**
     * Only stores the game and a fresh Random. Images, sprites and race state come later from
     * loadImages() and resetRace().
     */
    public RaceCanvas(FormulaFirestorm game) {
        this.game = game;
        random = new Random();
    }

    /**
     * Loads every tile and car image into the fields, with the file number equal to the array
     * index. An exception from any createImage ends the whole block, so the failing image and
     * every one after it keep their previous values.
     */
    final void loadImages() {
        try {

            // Road tiles 0..29; drawTile() and touchesTile() map cell ids to these indices.
            for (int i = 0; i < 30; i++) {
                trackTiles[i] = Image.createImage("/map1/map" + i + ".png");
            }

            // Wall tiles 0..9, used by drawTile(), the overlay pass in paint() and
            // touchesSideTile().
            for (int i = 0; i < 10; i++) {
                sideTiles[i] = Image.createImage("/map3/" + i + ".png");
            }

            // Obstacle tiles 0..16, used by drawTile() and touchesObstacle().
            for (int i = 0; i < 17; i++) {
                obstacleTiles[i] = Image.createImage("/map4/" + i + ".png");
            }

            // HUD, minimap and car images follow. Countdown images are not loaded here;
            // resetRace() loads them.
            bgImage = Image.createImage("/bg.png");
            blueImage = Image.createImage("/blue.png");
            greenImage = Image.createImage("/green.png");
            redImage = Image.createImage("/red.png");
            yellowImage = Image.createImage("/yellow.png");
            mapPanelImage = Image.createImage("/panel/sMap.png");
            panelBackground = Image.createImage("/panel/pbg.png");
            startImage = Image.createImage("/start.png");
            positionPanel = Image.createImage("/panel/imgposition.png");
            positionLevel0 = Image.createImage("/panel/imgposition0.png");
            positionLevel1 = Image.createImage("/panel/imgposition1.png");
            positionLevel2 = Image.createImage("/panel/imgposition2.png");
            positionLevel3 = Image.createImage("/panel/imgposition3.png");
            positionDim = Image.createImage("/panel/imgposition4.png");
            positionLit = Image.createImage("/panel/imgposition5.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops references to every image and sprite, including the countdown images loaded by
     * resetRace(), so their memory can be reclaimed while the menu runs. Positions, clock, laps
     * and checkpoint stay as they were.
     */
    private void unloadImages() {
        try {
            // Clearing array slots rather than the arrays keeps the arrays at their sizes, so
            // loadImages() can refill them in place.
            for (int i = 0; i < 30; i++) {
                trackTiles[i] = null;
            }
            for (int i = 0; i < 10; i++) {
                sideTiles[i] = null;
            }
            for (int i = 0; i < 17; i++) {
                obstacleTiles[i] = null;
            }

            bgImage = null;
            blueImage = null;
            greenImage = null;
            redImage = null;
            yellowImage = null;
            mapPanelImage = null;
            countdown1 = null;
            countdown2 = null;
            countdown3 = null;
            countdown4 = null;
            panelBackground = null;
            startImage = null;
            positionPanel = null;
            positionLevel0 = null;
            positionLevel1 = null;
            positionLevel2 = null;
            positionLevel3 = null;
            positionDim = null;
            positionLit = null;
            // paint(), update() and the touch helpers all use these sprites, so they must be
            // rebuilt with createSprites() or resetRace() after loadImages() before the race runs
            // again.
            rivalSprite1 = null;
            rivalSprite2 = null;
            rivalSprite3 = null;
            playerSprite = null;
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the player sprite at the current heading and, in mode 1, the rival sprites from
     * their stored colours. Needs images loaded and, in mode 1, the rival objects from
     * resetRace(). Rival frames are left to paint(), which sets them from heading.
     */
    final void createSprites() {
        // Colour index 0..3 picks the image. Any other value builds no sprite and leaves
        // playerSprite as it was.
        switch (game.gameCanvas.carIndex) {
            case 0:
                playerSprite = new Sprite(blueImage, 18, 18);
                // The current heading, not start frame 5, so a rebuilt sprite faces where the car
                // was going.
                playerSprite.setFrame(this.frameIndex);
                break;
            case 1:
                playerSprite = new Sprite(greenImage, 18, 18);
                playerSprite.setFrame(this.frameIndex);
                break;
            case 2:
                playerSprite = new Sprite(redImage, 18, 18);
                playerSprite.setFrame(this.frameIndex);
                break;
            case 3:
                playerSprite = new Sprite(yellowImage, 18, 18);
                playerSprite.setFrame(this.frameIndex);
                break;
        }
        // The stored rival carIndex values are reused rather than drawn again, so rebuilt rivals
        // keep the colours chosen in resetRace().
        if (game.gameCanvas.modeIndex == 1) {
            switch (rivalState1.carIndex) {
                case 0:
                    rivalSprite1 = new Sprite(blueImage, 18, 18);
                    break;
                case 1:
                    rivalSprite1 = new Sprite(greenImage, 18, 18);
                    break;
                case 2:
                    rivalSprite1 = new Sprite(redImage, 18, 18);
                    break;
                case 3:
                    rivalSprite1 = new Sprite(yellowImage, 18, 18);
                    break;
            }
            switch (rivalState2.carIndex) {
                case 0:
                    rivalSprite2 = new Sprite(blueImage, 18, 18);
                    break;
                case 1:
                    rivalSprite2 = new Sprite(greenImage, 18, 18);
                    break;
                case 2:
                    rivalSprite2 = new Sprite(redImage, 18, 18);
                    break;
                case 3:
                    rivalSprite2 = new Sprite(yellowImage, 18, 18);
                    break;
            }
            switch (rivalState3.carIndex) {
                case 0:
                    rivalSprite3 = new Sprite(blueImage, 18, 18);
                    break;
                case 1:
                    rivalSprite3 = new Sprite(greenImage, 18, 18);
                    break;
                case 2:
                    rivalSprite3 = new Sprite(redImage, 18, 18);
                    break;
                case 3:
                    rivalSprite3 = new Sprite(yellowImage, 18, 18);
                    break;
            }
        }
    }

    /**
     * Must follow loadImages(), since it builds sprites from the colour images. Car, camera and
     * tile window match restartAtCheckpoint(0).
     */
    public final void resetRace() {
        try {
            // A failure here is swallowed and leaves the remaining countdown images as they were;
            // paint() draws them while countdownDone is false.
            countdown1 = Image.createImage("/s1.png");
            countdown2 = Image.createImage("/s2.png");
            countdown3 = Image.createImage("/s3.png");
            countdown4 = Image.createImage("/s4.png");
        } catch (Exception e) {
        }

        // update() shifts tileIds in place as the car crosses cells, so a restart needs a fresh
        // array; this one puts cell 403, the start cell, at index 9.
        tileIds = new int[]{202, 203, 204, 205, 302, 303, 304, 305, 402, 403, 404, 405, 502, 503, 504, 505};
        // Starting rank for races with rivals; the first update() recomputes it from lap and
        // checkpoint progress.
        rank = 2;
        lap = 0;
        // The camera is 88 pixels left of and 118 above the car, which places the car at (88, 118)
        // on screen.
        cameraX = 199;
        cameraY = 256;
        carX = 287;
        carY = 374;
        minutes = 0;
        seconds = 0;
        centiseconds = 0;
        // Derived from the car position: 287 - 270 = 17 and 374 - 360 = 14 inside cell 403, whose
        // corner is (270, 360).
        trackX = 17;
        trackY = 14;
        finished = false;
        // Top of the animOffset cycle, which runs down to -240 and wraps.
        animOffset = 340;
        hit = false;
        hitTimer = 0;
        // The car starts at rest, and speedKmh copies that so the HUD shows exactly 0.
        speed = 0;
        speedKmh = speed;
        subX = 0;
        subY = 0;
        deltaX = 0;
        deltaY = 0;
        speedTimer = 0;
        // Frame 5 faces right. The car centre starts at (296, 383), left of the finish gate at x
        // 346..354, so the car crosses that gate first while checkpoint is still 0, which
        // advanceCheckpoint() ignores.
        frameIndex = 5;
        checkpoint = 0;
        countdownTick = 0;
        paused = false;
        // Holds steering, movement, clock and rivals until the countdown reaches 46 ticks.
        countdownDone = false;
        // Rivals exist only in mode 1. Every rival-related path checks modeIndex == 1 first, and
        // the rival objects are rebuilt each race.
        if (game.gameCanvas.modeIndex == 1) {
            // Fresh rivals every race. Each gets a world position, cell data, heading 5 like the
            // player, and a starting speed of 8, 4 or 0.
            rivalState1 = new RivalCar(game);
            rivalState2 = new RivalCar(game);
            rivalState3 = new RivalCar(game);
            // cellX and cellY equal the offsets of x and y inside the given cell: 305 - 270 = 35
            // and 347 - 270 = 77 in cell 303, the same scheme as trackX and trackY.
            rivalState1.x = 305;
            rivalState1.y = 347;
            rivalState1.cellX = 35;
            rivalState1.cellY = 77;
            rivalState1.cell = 303;
            rivalState1.heading = 5;
            rivalState1.speed = 8;
            // 322 - 270 = 52 and 371 - 360 = 11 place this rival inside cell 403, the player's
            // start cell.
            rivalState2.x = 322;
            rivalState2.y = 371;
            rivalState2.cellX = 52;
            rivalState2.cellY = 11;
            rivalState2.cell = 403;
            rivalState2.speed = 4;
            rivalState2.heading = 5;
            // 273 - 270 = 3 and 347 - 270 = 77 place this rival in cell 303, directly left of
            // rivalState1.
            rivalState3.x = 273;
            rivalState3.y = 347;
            rivalState3.cellX = 3;
            rivalState3.cellY = 77;
            rivalState3.cell = 303;
            rivalState3.speed = 0;
            rivalState3.heading = 5;

            // Rivals get the three colours the player did not pick, in random order.
            switch (game.gameCanvas.carIndex) {
                case 0:
                    // Blue player. Start frame 5 is set on the sprite here to agree with
                    // frameIndex set above.
                    playerSprite = new Sprite(blueImage, 18, 18);
                    playerSprite.setFrame(5);
                    // Math.abs folds a negative remainder, so the first rival's colour choice is
                    // always 1..3. Example: nextInt() = -7 gives -7 % 3 = -1, then 1 + 1 = 2.
                    switch (Math.abs(random.nextInt() % 3) + 1) {
                        case 1:
                            rivalState1.carIndex = 1;
                            rivalSprite1 = new Sprite(greenImage, 18, 18);
                            // A negative odd value leaves remainder -1, not 0, so even values take
                            // this branch and odd ones the other, about half each. Either way the
                            // two colours left over go to rivals 2 and 3.
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            }
                            break;
                        case 2:
                            rivalState1.carIndex = 2;
                            rivalSprite1 = new Sprite(redImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                            break;
                        case 3:
                            rivalState1.carIndex = 3;
                            rivalSprite1 = new Sprite(yellowImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                            break;
                    }
                    break;
                case 1:
                    playerSprite = new Sprite(greenImage, 18, 18);
                    playerSprite.setFrame(5);
                    switch (Math.abs(random.nextInt() % 3) + 1) {
                        case 1:
                            rivalState1.carIndex = 0;
                            rivalSprite1 = new Sprite(blueImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            }
                            break;
                        case 2:
                            rivalState1.carIndex = 2;
                            rivalSprite1 = new Sprite(redImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            }
                            break;
                        case 3:
                            rivalState1.carIndex = 3;
                            rivalSprite1 = new Sprite(yellowImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            }
                            break;
                    }
                    break;
                case 2:
                    playerSprite = new Sprite(redImage, 18, 18);
                    playerSprite.setFrame(5);
                    switch (Math.abs(random.nextInt() % 3) + 1) {
                        case 1:
                            rivalState1.carIndex = 1;
                            rivalSprite1 = new Sprite(greenImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            }
                            break;
                        case 2:
                            rivalState1.carIndex = 0;
                            rivalSprite1 = new Sprite(blueImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 3;
                                rivalSprite3 = new Sprite(yellowImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 3;
                                rivalSprite2 = new Sprite(yellowImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                            break;
                        case 3:
                            rivalState1.carIndex = 3;
                            rivalSprite1 = new Sprite(yellowImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                            break;
                    }
                    break;
                case 3:
                    playerSprite = new Sprite(yellowImage, 18, 18);
                    playerSprite.setFrame(5);
                    switch (Math.abs(random.nextInt() % 3) + 1) {
                        case 1:
                            rivalState1.carIndex = 1;
                            rivalSprite1 = new Sprite(greenImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            }
                            break;
                        case 2:
                            rivalState1.carIndex = 2;
                            rivalSprite1 = new Sprite(redImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 0;
                                rivalSprite3 = new Sprite(blueImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 0;
                                rivalSprite2 = new Sprite(blueImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                            break;
                        case 3:
                            rivalState1.carIndex = 0;
                            rivalSprite1 = new Sprite(blueImage, 18, 18);
                            if (random.nextInt() % 2 == 0) {
                                rivalState2.carIndex = 1;
                                rivalSprite2 = new Sprite(greenImage, 18, 18);
                                rivalState3.carIndex = 2;
                                rivalSprite3 = new Sprite(redImage, 18, 18);
                            } else {
                                rivalState2.carIndex = 2;
                                rivalSprite2 = new Sprite(redImage, 18, 18);
                                rivalState3.carIndex = 1;
                                rivalSprite3 = new Sprite(greenImage, 18, 18);
                            }
                    }
                    break;
            }
        } else {
            // Without rivals only the player sprite is built, at frame 5; the rival fields keep
            // whatever they held.
            switch (game.gameCanvas.carIndex) {
                case 0:
                    playerSprite = new Sprite(blueImage, 18, 18);
                    playerSprite.setFrame(5);
                    break;
                case 1:
                    playerSprite = new Sprite(greenImage, 18, 18);
                    playerSprite.setFrame(5);
                    break;
                case 2:
                    playerSprite = new Sprite(redImage, 18, 18);
                    playerSprite.setFrame(5);
                    break;
                case 3:
                    playerSprite = new Sprite(yellowImage, 18, 18);
                    playerSprite.setFrame(5);
                    break;
            }
        }
    }

    /**
     * Draws what belongs to one cell id: obstacle, road and wall images at fixed world
     * coordinates, minus the camera. Ids with no case, such as cells off the map, draw nothing, so
     * only the background shows there. The touch helpers repeat the same coordinates, and both
     * must change together.
     */
    private void drawTile(Graphics g, int trackId) {
        switch (trackId) {
            case 0:
                // Anchor 20 is TOP|LEFT. Most cells start at (90 * column, 90 * row), for example
                // cell 403 at (270, 360); some images are shifted inside their cell.
                g.drawImage(this.obstacleTiles[0], 61 - this.cameraX, 0 - this.cameraY, 20);
                break;
            case 1:
                g.drawImage(this.obstacleTiles[1], 90 - this.cameraX, 0 - this.cameraY, 20);
                break;
            case 2:
                g.drawImage(this.obstacleTiles[2], 180 - this.cameraX, 0 - this.cameraY, 20);
                break;
            case 3:
                g.drawImage(this.obstacleTiles[3], 270 - this.cameraX, 0 - this.cameraY, 20);
                break;
            case 4:
                // Cell 4 uses obstacle image 16, the last in the array, and touchesObstacle() uses
                // the same pairing.
                g.drawImage(this.obstacleTiles[16], 360 - this.cameraX, 85 - this.cameraY, 20);
                g.drawImage(this.trackTiles[0], 423 - this.cameraX, 29 - this.cameraY, 20);
                break;
            case 5:
                g.drawImage(this.trackTiles[1], 450 - this.cameraX, 12 - this.cameraY, 20);
                break;
            case 6:
                g.drawImage(this.trackTiles[2], 540 - this.cameraX, 25 - this.cameraY, 20);
                g.drawImage(this.sideTiles[0], 571 - this.cameraX, 75 - this.cameraY, 20);
                break;
            case 100:
                g.drawImage(this.trackTiles[3], 29 - this.cameraX, 130 - this.cameraY, 20);
                break;
            case 101:
                g.drawImage(this.trackTiles[4], 90 - this.cameraX, 130 - this.cameraY, 20);
                break;
            case 102:
                // Where a cell has two images, the first one drawn lies underneath, so swapping
                // the calls changes which image covers the other.
                g.drawImage(this.obstacleTiles[4], 203 - this.cameraX, 90 - this.cameraY, 20);
                g.drawImage(this.trackTiles[5], 220 - this.cameraX, 151 - this.cameraY, 20);
                break;
            case 103:
                g.drawImage(this.obstacleTiles[5], 270 - this.cameraX, 90 - this.cameraY, 20);
                g.drawImage(this.trackTiles[6], 270 - this.cameraX, 139 - this.cameraY, 20);
                break;
            case 104:
                g.drawImage(this.obstacleTiles[6], 360 - this.cameraX, 90 - this.cameraY, 20);
                g.drawImage(this.trackTiles[7], 360 - this.cameraX, 90 - this.cameraY, 20);
                break;
            case 105:
                g.drawImage(this.trackTiles[8], 450 - this.cameraX, 90 - this.cameraY, 20);
                break;
            case 106:
                g.drawImage(this.trackTiles[9], 540 - this.cameraX, 90 - this.cameraY, 20);
                g.drawImage(this.sideTiles[1], 571 - this.cameraX, 90 - this.cameraY, 20);
                break;
            case 200:
                g.drawImage(this.trackTiles[10], 24 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 201:
                g.drawImage(this.trackTiles[11], 90 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 202:
                g.drawImage(this.trackTiles[12], 180 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 203:
                g.drawImage(this.obstacleTiles[7], 293 - this.cameraX, 206 - this.cameraY, 20);
                g.drawImage(this.trackTiles[13], 270 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 204:
                g.drawImage(this.obstacleTiles[8], 360 - this.cameraX, 202 - this.cameraY, 20);
                g.drawImage(this.trackTiles[14], 360 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 205:
                g.drawImage(this.obstacleTiles[9], 450 - this.cameraX, 212 - this.cameraY, 20);
                g.drawImage(this.trackTiles[15], 450 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 206:
                g.drawImage(this.trackTiles[16], 540 - this.cameraX, 180 - this.cameraY, 20);
                g.drawImage(this.sideTiles[2], 572 - this.cameraX, 180 - this.cameraY, 20);
                break;
            case 300:
                g.drawImage(this.trackTiles[17], 28 - this.cameraX, 270 - this.cameraY, 20);
                break;
            case 301:
                g.drawImage(this.trackTiles[18], 90 - this.cameraX, 270 - this.cameraY, 20);
                break;
            case 302:
                g.drawImage(this.trackTiles[19], 180 - this.cameraX, 270 - this.cameraY, 20);
                break;
            case 303:
                // The obstacle sits to the right of the start cell's road image and is also tested
                // by touchesObstacle() for cell 303.
                g.drawImage(this.obstacleTiles[10], 343 - this.cameraX, 270 - this.cameraY, 20);
                g.drawImage(this.trackTiles[20], 270 - this.cameraX, 337 - this.cameraY, 20);
                break;
            case 304:
                g.drawImage(this.obstacleTiles[11], 360 - this.cameraX, 270 - this.cameraY, 20);
                g.drawImage(this.trackTiles[21], 360 - this.cameraX, 319 - this.cameraY, 20);
                break;
            case 305:
                g.drawImage(this.obstacleTiles[12], 450 - this.cameraX, 270 - this.cameraY, 20);
                g.drawImage(this.trackTiles[22], 450 - this.cameraX, 270 - this.cameraY, 20);
                break;
            case 306:
                g.drawImage(this.obstacleTiles[13], 540 - this.cameraX, 302 - this.cameraY, 20);
                g.drawImage(this.trackTiles[23], 540 - this.cameraX, 270 - this.cameraY, 20);
                break;
            case 400:
                g.drawImage(this.trackTiles[24], 86 - this.cameraX, 360 - this.cameraY, 20);
                break;
            case 401:
                g.drawImage(this.trackTiles[25], 90 - this.cameraX, 360 - this.cameraY, 20);
                break;
            case 402:
                g.drawImage(this.trackTiles[26], 180 - this.cameraX, 360 - this.cameraY, 20);
                // This wall lies over the lower edge of the road and blocks through
                // touchesSideTile(); paint() draws sideTiles[8] over the cars for the same cell.
                g.drawImage(this.sideTiles[5], 217 - this.cameraX, 396 - this.cameraY, 20);
                break;
            case 403:
                g.drawImage(this.trackTiles[27], 270 - this.cameraX, 360 - this.cameraY, 20);
                g.drawImage(this.sideTiles[6], 270 - this.cameraX, 396 - this.cameraY, 20);
                break;
            case 404:
                g.drawImage(this.trackTiles[28], 360 - this.cameraX, 360 - this.cameraY, 20);
                g.drawImage(this.sideTiles[7], 360 - this.cameraX, 397 - this.cameraY, 20);
                break;
            case 405:
                g.drawImage(this.obstacleTiles[14], 490 - this.cameraX, 360 - this.cameraY, 20);
                g.drawImage(this.trackTiles[29], 450 - this.cameraX, 360 - this.cameraY, 20);
                break;
            case 406:
                g.drawImage(this.obstacleTiles[15], 540 - this.cameraX, 360 - this.cameraY, 20);
        }
    }

    /**
     * Paused frames show only the PAUSE box, and finished frames show nothing of the race.
     * Otherwise the frame is drawn back to front: background, cells, start image, cars, overlays,
     * countdown, minimap and HUD. The only state it changes is sprite frames and positions.
     */
    public final void paint(Graphics g) {
        // Drawn over whatever the last frame left, since nothing else is cleared first.
        if (paused) {
            g.setColor(158, 158, 158);
            g.fillRect(5, 100, 166, 30);
            TextRenderer.drawString(g, "PAUSE", game.centerX, 105, 20, TextRenderer.titleStyle);
        } else {
            if (!finished) {
                for (int i = 0; i < tileIds.length; i++) {
                    // Example: entry 9 is column 1, row 2, drawn at (-trackX, 121 - trackY); the
                    // grid moves with the car and snaps back by 90 each time the window shifts.
                    g.drawImage(bgImage, -90 + 90 * (i % 4) - trackX, -59 + 90 * (i / 4) - trackY, 20);
                }
                for (int i = 0; i < tileIds.length; i++) {
                    // Cells are drawn in window order, row by row from the top-left, so a later
                    // cell's images can cover an earlier one's.
                    drawTile(g, tileIds[i]);
                }
                g.drawImage(startImage, 350 - cameraX, 337 - cameraY, 20);

                // setFrame copies the RivalCar heading and setPosition turns its world position
                // into screen space. update() reads these sprite positions when it tests for
                // bumps.
                if (game.gameCanvas.modeIndex == 1) {
                    rivalSprite1.setFrame(rivalState1.heading);
                    rivalSprite1.paint(g);
                    rivalSprite1.setPosition(rivalState1.x - cameraX, rivalState1.y - cameraY);
                    rivalSprite2.setFrame(rivalState2.heading);
                    rivalSprite2.paint(g);
                    rivalSprite2.setPosition(rivalState2.x - cameraX, rivalState2.y - cameraY);
                    rivalSprite3.setFrame(rivalState3.heading);
                    rivalSprite3.paint(g);
                    rivalSprite3.setPosition(rivalState3.x - cameraX, rivalState3.y - cameraY);
                }
                // The player is drawn after the rivals, so it appears on top where they overlap.
                playerSprite.paint(g);
                // Resets the probe sprite to the car's screen spot. touchesTile() relies on this,
                // since it tests the sprite wherever it currently sits.
                playerSprite.setPosition(carX - cameraX, carY - cameraY);

                // Overlay pass after the cars. The wall images for cells 302, 304, 402 and 404
                // cover the cars, so cars pass under them, and none of these four images is used
                // in any collision test.
                for (int i = 0; i < tileIds.length; i++) {
                    switch (tileIds[i]) {
                        case 302:
                            g.drawImage(sideTiles[3], 222 - cameraX, 338 - cameraY, 20);
                            // panelBackground is drawn at (0, 0) on every pass of the loop, so it
                            // always ends on top of the overlays, whatever ids the window holds.
                            g.drawImage(panelBackground, 0, 0, 20);
                            break;
                        case 304:
                            g.drawImage(sideTiles[4], 383 - cameraX, 338 - cameraY, 20);
                            g.drawImage(panelBackground, 0, 0, 20);
                            break;
                        case 402:
                            g.drawImage(sideTiles[8], 222 - cameraX, 360 - cameraY, 20);
                            g.drawImage(panelBackground, 0, 0, 20);
                            break;
                        case 404:
                            g.drawImage(sideTiles[9], 383 - cameraX, 360 - cameraY, 20);
                            g.drawImage(panelBackground, 0, 0, 20);
                            break;
                        default:
                            g.drawImage(panelBackground, 0, 0, 20);
                    }
                }
                // Anchor 17 is TOP|HCENTER around game.centerX. The images show at ticks 0..9,
                // 13..21, 25..33 and 37..45, with 3-tick blank gaps between them.
                if (!countdownDone) {
                    if (countdownTick < 10) {
                        g.drawImage(countdown1, game.centerX, 90, 17);
                    } else if (countdownTick > 12 && countdownTick < 22) {
                        g.drawImage(countdown2, game.centerX, 90, 17);
                    } else if (countdownTick > 24 && countdownTick < 34) {
                        g.drawImage(countdown3, game.centerX, 90, 17);
                    } else if (countdownTick > 36 && countdownTick < 46) {
                        g.drawImage(countdown4, game.centerX, 90, 17);
                    }
                }
                // The minimap is drawn last among the images, over the map and countdown.
                g.drawImage(mapPanelImage, 100, 151, 20);
                // Twenty markers trace the lap, one per checkpoint value. Marker k from 1 to 19
                // lights once checkpoint reaches k, while the first marker lights at every value
                // except 19. Example: checkpoint 7 lights markers 0 to 7 and dims 8 to 19.
                if (checkpoint != 19) {
                    g.drawImage(positionLit, 140, 200, 20);
                } else {
                    g.drawImage(positionDim, 140, 200, 20);
                }
                if (checkpoint >= 1) {
                    g.drawImage(positionLit, 154, 200, 20);
                } else {
                    g.drawImage(positionDim, 154, 200, 20);
                }
                if (checkpoint >= 2) {
                    g.drawImage(positionLit, 165, 193, 20);
                } else {
                    g.drawImage(positionDim, 165, 193, 20);
                }
                if (checkpoint >= 3) {
                    g.drawImage(positionLit, 171, 180, 20);
                } else {
                    g.drawImage(positionDim, 171, 180, 20);
                }
                if (checkpoint >= 4) {
                    g.drawImage(positionLit, 171, 168, 20);
                } else {
                    g.drawImage(positionDim, 171, 168, 20);
                }
                if (checkpoint >= 5) {
                    g.drawImage(positionLit, 171, 156, 20);
                } else {
                    g.drawImage(positionDim, 171, 156, 20);
                }
                if (checkpoint >= 6) {
                    g.drawImage(positionLit, 160, 145, 20);
                } else {
                    g.drawImage(positionDim, 160, 145, 20);
                }
                if (checkpoint >= 7) {
                    g.drawImage(positionLit, 149, 151, 20);
                } else {
                    g.drawImage(positionDim, 149, 151, 20);
                }
                if (checkpoint >= 8) {
                    g.drawImage(positionLit, 148, 160, 20);
                } else {
                    g.drawImage(positionDim, 148, 160, 20);
                }
                if (checkpoint >= 9) {
                    g.drawImage(positionLit, 148, 174, 20);
                } else {
                    g.drawImage(positionDim, 148, 174, 20);
                }
                if (checkpoint >= 10) {
                    g.drawImage(positionLit, 141, 174, 20);
                } else {
                    g.drawImage(positionDim, 141, 174, 20);
                }
                if (checkpoint >= 11) {
                    g.drawImage(positionLit, 133, 174, 20);
                } else {
                    g.drawImage(positionDim, 133, 174, 20);
                }
                if (checkpoint >= 12) {
                    g.drawImage(positionLit, 129, 182, 20);
                } else {
                    g.drawImage(positionDim, 129, 182, 20);
                }
                if (checkpoint >= 13) {
                    g.drawImage(positionLit, 117, 178, 20);
                } else {
                    g.drawImage(positionDim, 117, 178, 20);
                }
                if (checkpoint >= 14) {
                    g.drawImage(positionLit, 116, 167, 20);
                } else {
                    g.drawImage(positionDim, 116, 167, 20);
                }
                if (checkpoint >= 15) {
                    g.drawImage(positionLit, 105, 161, 20);
                } else {
                    g.drawImage(positionDim, 105, 161, 20);
                }
                if (checkpoint >= 16) {
                    g.drawImage(positionLit, 94, 174, 20);
                } else {
                    g.drawImage(positionDim, 94, 174, 20);
                }
                if (checkpoint >= 17) {
                    g.drawImage(positionLit, 94, 184, 20);
                } else {
                    g.drawImage(positionDim, 94, 184, 20);
                }
                if (checkpoint >= 18) {
                    g.drawImage(positionLit, 100, 194, 20);
                } else {
                    g.drawImage(positionDim, 100, 194, 20);
                }
                if (checkpoint >= 19) {
                    g.drawImage(positionLit, 118, 200, 20);
                } else {
                    g.drawImage(positionDim, 118, 200, 20);
                }
                // Example: the start position (287, 374) gives (92 + 41, 150 + 46) = (133, 196);
                // integer division drops the remainders.
                g.drawImage(positionPanel, 92 + carX / 7, 150 + carY / 8, 20);
                // With rivals, the rank icon sits 2 pixels right of and 3 above the car dot. A
                // rank outside 0..3 draws no icon.
                if (game.gameCanvas.modeIndex == 1) {
                    switch (rank) {
                        case 0:
                            g.drawImage(positionLevel0, 94 + carX / 7, 147 + carY / 8, 20);
                            break;
                        case 1:
                            g.drawImage(positionLevel1, 94 + carX / 7, 147 + carY / 8, 20);
                            break;
                        case 2:
                            g.drawImage(positionLevel2, 94 + carX / 7, 147 + carY / 8, 20);
                            break;
                        case 3:
                            g.drawImage(positionLevel3, 94 + carX / 7, 147 + carY / 8, 20);
                            break;
                    }
                }
                // Builds mm:ss:cc, padding each part below 10 with a leading zero; 1 minute, 5
                // seconds and 7 centiseconds give 01:05:07. Minutes of 100 or more print all their
                // digits.
                String minString;
                String secString;
                String csString;
                if (minutes < 10) {
                    minString = "0" + minutes;
                } else {
                    minString = "" + minutes;
                }
                if (seconds < 10) {
                    secString = minString + ":0" + seconds;
                } else {
                    secString = minString + ":" + seconds;
                }
                if (centiseconds < 10) {
                    csString = secString + ":0" + centiseconds;
                } else {
                    csString = secString + ":" + centiseconds;
                }
                TextRenderer.drawString(g, csString, 10, 4, 0, TextRenderer.hudStyle);

                if (speedKmh == 0) {
                    TextRenderer.drawString(g, "" + speedKmh, 80, 4, 0, TextRenderer.hudStyle);
                } else {
                    // Jitter of 0..19, since Math.abs folds negative remainders. Speed 9 shows 225
                    // to 244 and changes from frame to frame even at a steady speed.
                    int displaySpeed = speedKmh * 25 + Math.abs(random.nextInt() % 20);
                    TextRenderer.drawString(g, "" + displaySpeed, 80, 4, 0, TextRenderer.hudStyle);
                }
                TextRenderer.drawString(g, "KMH", 100, 4, 0, TextRenderer.hudStyle);
                // lap counts from 0, so the first lap shows 1/5 and the last 5/5.
                TextRenderer.drawString(g, "" + (lap + 1) + "/5", 145, 4, 0, TextRenderer.hudStyle);
            }
        }
        // Blacks out a 100-pixel strip below game.screenHeight on every paint, paused, finished or
        // racing.
        g.setColor(0, 0, 0);
        g.fillRect(0, game.screenHeight, game.screenWidth, 100);
    }

    // Moves the car along one of 20 headings; diagonal steps keep sub-pixel remainders scaled by 1000.
    // The step is divided by factor (3 when the car is off the track).
    private void drive(int heading, int factor) {
        // Trial values. nextX and nextY are tested before anything is committed, and rx and ry
        // copy the carries, so a blocked step leaves subX and subY unchanged.
        int nextX = carX;
        int nextY = carY;
        int rx = subX;
        int ry = subY;
        switch (heading) {
            case 0:
                // Straight headings 0, 5, 10 and 15 move speed / factor and use no carry. At speed
                // 9 off the road that is 9 / 3 = 3 pixels, while speed 2 gives 0, so a slow car
                // off the road does not move on these headings.
                nextY = nextY - speed / factor;
                // Obstacles are tested first, then walls. A hit on either cancels the whole step
                // in both axes, so the car does not slide along the surface.
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    // Car position, cell offset and camera all change by the same amount, keeping
                    // the screen position and trackY in step with carY.
                    carY -= speed / factor;
                    trackY -= speed / factor;
                    cameraY -= speed / factor;
                    return;
                }
                return;
            case 1:
                // Diagonals split speed into fifths: heading 1 moves one fifth across and four
                // fifths up, heading 2 two and three fifths, and so on. Before rounding, |dx| +
                // |dy| equals speed on every heading.
                rx = rx + (speed * 1000 / 5);
                ry = ry - (speed * 1000 / 5 * 4);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    // The commit repeats the trial sums, so the position committed is the one just
                    // tested. At speed 9, subX 0 + 1800 gives 1 pixel with 800 left, and subY 0 -
                    // 7200 gives -7 with -200 left. The next step yields 2 and -7, leaving 600 and
                    // -400.
                    subX += speed * 1000 / 5;
                    subY -= speed * 1000 / 5 * 4;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    // The divisor applies after the carry, so off the road the carry still builds
                    // at full speed while only a third of the whole pixels, rounded down, is
                    // moved.
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 2:
                rx = rx + (speed * 1000 / 5 * 2);
                ry = ry - (speed * 1000 / 5 * 3);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 2;
                    subY -= speed * 1000 / 5 * 3;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 3:
                rx = rx + (speed * 1000 / 5 * 3);
                ry = ry - (speed * 1000 / 5 * 2);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 3;
                    subY -= speed * 1000 / 5 * 2;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 4:
                rx = rx + (speed * 1000 / 5 * 4);
                ry = ry - (speed * 1000 / 5);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 4;
                    subY -= speed * 1000 / 5;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 5:
                // Heading 5, the start direction, moves right along x only.
                nextX += speed / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    carX += speed / factor;
                    trackX += speed / factor;
                    cameraX += speed / factor;
                    return;
                }
                return;
            case 6:
                rx = rx + (speed * 1000 / 5 * 4);
                ry = ry + (speed * 1000 / 5);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 4;
                    subY += speed * 1000 / 5;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 7:
                rx = rx + (speed * 1000 / 5 * 3);
                ry = ry + (speed * 1000 / 5 * 2);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 3;
                    subY += speed * 1000 / 5 * 2;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 8:
                rx = rx + (speed * 1000 / 5 * 2);
                ry = ry + (speed * 1000 / 5 * 3);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5 * 2;
                    subY += speed * 1000 / 5 * 3;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 9:
                rx = rx + (speed * 1000 / 5);
                ry = ry + (speed * 1000 / 5 * 4);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX += speed * 1000 / 5;
                    subY += speed * 1000 / 5 * 4;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 10:
                // Heading 10 moves straight down along y.
                nextY += speed / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    cameraY += speed / factor;
                    carY += speed / factor;
                    trackY += speed / factor;
                    return;
                }
                return;
            case 11:
                rx = rx - (speed * 1000 / 5);
                ry = ry + (speed * 1000 / 5 * 4);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    // Negative sums also divide toward zero. From a carry of 0, -1800 gives -1
                    // pixel and leaves -800, so the carry keeps the sign of the motion.
                    subX -= speed * 1000 / 5;
                    subY += speed * 1000 / 5 * 4;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 12:
                rx = rx - (speed * 1000 / 5 * 2);
                ry = ry + (speed * 1000 / 5 * 3);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 2;
                    subY += speed * 1000 / 5 * 3;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 13:
                rx = rx - (speed * 1000 / 5 * 3);
                ry = ry + (speed * 1000 / 5 * 2);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 3;
                    subY += speed * 1000 / 5 * 2;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 14:
                rx = rx - (speed * 1000 / 5 * 4);
                ry = ry + (speed * 1000 / 5);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 4;
                    subY += speed * 1000 / 5;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 15:
                // Heading 15 moves straight left along x.
                nextX -= speed / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    cameraX -= speed / factor;
                    carX -= speed / factor;
                    trackX -= speed / factor;
                    return;
                }
                return;
            case 16:
                rx = rx - (speed * 1000 / 5 * 4);
                ry = ry - (speed * 1000 / 5);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 4;
                    subY -= speed * 1000 / 5;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 17:
                rx = rx - (speed * 1000 / 5 * 3);
                ry = ry - (speed * 1000 / 5 * 2);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 3;
                    subY -= speed * 1000 / 5 * 2;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 18:
                rx = rx - (speed * 1000 / 5 * 2);
                ry = ry - (speed * 1000 / 5 * 3);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5 * 2;
                    subY -= speed * 1000 / 5 * 3;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            case 19:
                rx = rx - (speed * 1000 / 5);
                ry = ry - (speed * 1000 / 5 * 4);
                deltaX = rx / 1000;
                deltaY = ry / 1000;
                nextX += deltaX / factor;
                nextY += deltaY / factor;
                if (!(hitsObstacle(nextX, nextY) || hitsWall(nextX, nextY))) {
                    subX -= speed * 1000 / 5;
                    subY -= speed * 1000 / 5 * 4;
                    deltaX = subX / 1000;
                    deltaY = subY / 1000;
                    subX -= deltaX * 1000;
                    subY -= deltaY * 1000;
                    cameraX += deltaX / factor;
                    carX += deltaX / factor;
                    cameraY += deltaY / factor;
                    carY += deltaY / factor;
                    trackX += deltaX / factor;
                    trackY += deltaY / factor;
                    return;
                }
                return;
            // Headings outside 0..19 move nothing; update() keeps frameIndex inside that range.
            default:
                return;
        }
    }

    /**
     * getGameAction() returns 0 for keys without a game action, so those fall back to their raw
     * code. The number keys 2, 4, 6 and 8 match here either way.
     */
    public final void keyPressed(int key) {
        switch (getGameAction(key) != 0 ? getGameAction(key) : key) {
            // Up and down are accepted but do nothing.
            case UP:
            case KEY_NUM2:
                return;
            case LEFT:
            case KEY_NUM4:
                // Steering is ignored until countdownDone.
                if (countdownDone) {
                    steerDir = 2;
                    steerTimer = 0;
                    return;
                }
                return;
            case RIGHT:
            case KEY_NUM6:
                if (countdownDone) {
                    steerDir = 1;
                    steerTimer = 0;
                    return;
                }
                return;
            case DOWN:
            case KEY_NUM8:
                return;
        }
        // Only keys not handled above reach these raw-code checks: -6 or star leaves for the menu,
        // and -7 or pound toggles pause.
        if (key == -6 || key == KEY_STAR) {
            // paused stays set, so update() leaves this race frozen while the menu shows. Race
            // fields survive, but the sprites must be rebuilt after loadImages() before this
            // canvas paints a race again.
            exiting = true;
            paused = true;
            // Race images are released and a collection requested before the menu images load, so
            // both sets need not be held at once.
            unloadImages();
            System.gc();
            game.gameCanvas.loadImages();
            // The first menu entry is relabelled here; update() sets it back to "Start Game" when
            // a race finishes.
            game.gameCanvas.mainMenuItems[0] = "Continue Game";
            game.gameCanvas.menuIndex = 0;
            game.gameCanvas.state = 3;
            game.frameTask.mode = 0;
            game.display.setCurrent(game.gameCanvas);
        } else if (key == -7 || key == KEY_POUND) {
            // Toggles with each press, so the same key both pauses and resumes.
            paused = !paused;
        }
    }

    /**
     * Only releasing left or right matters. Up and every other key return at once, whatever their
     * order in the switch.
     */
    public final void keyReleased(int key) {
        switch (getGameAction(key) != 0 ? getGameAction(key) : key) {
            case UP:
            default:
                return;
            case LEFT:
            case KEY_NUM4:
                // Releasing either steering key stops turning, even if the other one is still
                // held, and resets steerTimer for the next press.
                steerDir = 0;
                steerTimer = 0;
                return;
            case RIGHT:
            case KEY_NUM6:
                steerDir = 0;
                steerTimer = 0;
                return;
        }
    }

    /**
     * Tests the trial position against the wall images of the car's cell and of the neighbours it
     * is close to. With trackX below 15 it adds the cell to the left, above 75 the cell to the
     * right; trackY does the same with the cells above and below. Example: trackX 80, trackY 10 in
     * cell 403 checks 403, 404 and 303.
     */
    private boolean hitsWall(int nextX, int nextY) {
        boolean hit = false;
        // The choice of neighbour uses the current offset, not the trial one, and a car in the
        // middle 15..75 band checks its own cell alone.
        if (trackX < 15) {
            if (touchesSideTile(tileIds[9], nextX, nextY) || touchesSideTile(tileIds[9] - 1, nextX, nextY)) {
                hit = true;
            }
        } else if (trackX > 75) {
            if (touchesSideTile(tileIds[9], nextX, nextY) || touchesSideTile(tileIds[9] + 1, nextX, nextY)) {
                hit = true;
            }
        } else if (touchesSideTile(tileIds[9], nextX, nextY)) {
            hit = true;
        }
        // The vertical pass runs only when the horizontal pass found no hit, since each branch
        // requires !hit.
        if (trackY < 15 && !hit) {
            if (touchesSideTile(tileIds[9], nextX, nextY) || touchesSideTile(tileIds[9] - 100, nextX, nextY)) {
                hit = true;
            }
        } else if (trackY > 75 && !hit) {
            if (touchesSideTile(tileIds[9], nextX, nextY) || touchesSideTile(tileIds[9] + 100, nextX, nextY)) {
                hit = true;
            }
        } else if (!hit && touchesSideTile(tileIds[9], nextX, nextY)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Picks the same cells as hitsWall() but tests obstacle images; drive() calls it first.
     */
    private boolean hitsObstacle(int nextX, int nextY) {
        boolean hit = false;
        if (trackX < 15) {
            if (touchesObstacle(tileIds[9], nextX, nextY) || touchesObstacle(tileIds[9] - 1, nextX, nextY)) {
                hit = true;
            }
        } else if (trackX > 75) {
            if (touchesObstacle(tileIds[9], nextX, nextY) || touchesObstacle(tileIds[9] + 1, nextX, nextY)) {
                hit = true;
            }
        } else if (touchesObstacle(tileIds[9], nextX, nextY)) {
            hit = true;
        }
        if (trackY < 15 && !hit) {
            if (touchesObstacle(tileIds[9], nextX, nextY) || touchesObstacle(tileIds[9] - 100, nextX, nextY)) {
                hit = true;
            }
        } else if (trackY > 75 && !hit) {
            if (touchesObstacle(tileIds[9], nextX, nextY) || touchesObstacle(tileIds[9] + 100, nextX, nextY)) {
                hit = true;
            }
        } else if (!hit && touchesObstacle(tileIds[9], nextX, nextY)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Maps a cell id to its wall image and world corner, as drawTile() places them. Only ids 6,
     * 106, 206, 402, 403 and 404 have an entry, so walls in any other cell never block.
     */
    private boolean touchesSideTile(int trackId, int nextX, int nextY) {
        int sideIndex = -1;
        int imgX = 0;
        int imgY = 0;
        switch (trackId) {
            case 6:
                sideIndex = 0;
                imgX = 571;
                imgY = 75;
                break;
            case 106:
                sideIndex = 1;
                imgX = 571;
                imgY = 90;
                break;
            case 206:
                sideIndex = 2;
                imgX = 572;
                imgY = 180;
                break;
            case 402:
                sideIndex = 5;
                imgX = 217;
                imgY = 396;
                break;
            case 403:
                sideIndex = 6;
                imgX = 270;
                imgY = 396;
                break;
            case 404:
                sideIndex = 7;
                imgX = 360;
                imgY = 397;
                break;
        }
        // Ids without a wall keep index -1 and return false without moving the sprite.
        if (sideIndex != -1) {
            // The sprite is moved to the trial position in screen space and tested pixel by pixel
            // with collidesWith(..., true). On both outcomes it is put back at the car's current
            // spot, because touchesTile() and the bump test read its position later.
            playerSprite.setPosition(nextX - cameraX, nextY - cameraY);
            if (playerSprite.collidesWith(sideTiles[sideIndex], imgX - cameraX, imgY - cameraY, true)) {
                playerSprite.setPosition(carX - cameraX, carY - cameraY);
                return true;
            }
            playerSprite.setPosition(carX - cameraX, carY - cameraY);
        }
        return false;
    }

    /**
     * Same scheme as touchesSideTile(), with each of the 17 obstacle images bound to one cell id.
     * The coordinates must equal those in drawTile(), or the car would collide with something
     * drawn elsewhere.
     */
    private boolean touchesObstacle(int trackId, int nextX, int nextY) {
        int obstacleIndex = -1;
        int imgX = 0;
        int imgY = 0;
        switch (trackId) {
            case 0:
                obstacleIndex = 0;
                imgX = 61;
                imgY = 0;
                break;
            case 1:
                obstacleIndex = 1;
                imgX = 90;
                imgY = 0;
                break;
            case 2:
                obstacleIndex = 2;
                imgX = 180;
                imgY = 0;
                break;
            case 3:
                obstacleIndex = 3;
                imgX = 270;
                imgY = 0;
                break;
            case 4:
                obstacleIndex = 16;
                imgX = 360;
                imgY = 85;
                break;
            case 102:
                obstacleIndex = 4;
                imgX = 203;
                imgY = 90;
                break;
            case 103:
                obstacleIndex = 5;
                imgX = 270;
                imgY = 90;
                break;
            case 104:
                obstacleIndex = 6;
                imgX = 360;
                imgY = 90;
                break;
            case 203:
                obstacleIndex = 7;
                imgX = 293;
                imgY = 206;
                break;
            case 204:
                obstacleIndex = 8;
                imgX = 360;
                imgY = 202;
                break;
            case 205:
                obstacleIndex = 9;
                imgX = 450;
                imgY = 212;
                break;
            case 303:
                obstacleIndex = 10;
                imgX = 343;
                imgY = 270;
                break;
            case 304:
                obstacleIndex = 11;
                imgX = 360;
                imgY = 270;
                break;
            case 305:
                obstacleIndex = 12;
                imgX = 450;
                imgY = 270;
                break;
            case 306:
                obstacleIndex = 13;
                imgX = 540;
                imgY = 302;
                break;
            case 405:
                obstacleIndex = 14;
                imgX = 490;
                imgY = 360;
                break;
            case 406:
                obstacleIndex = 15;
                imgX = 540;
                imgY = 360;
                break;
        }
        // Cells that are only road, or are off the map, keep -1 and never block.
        if (obstacleIndex != -1) {
            playerSprite.setPosition(nextX - cameraX, nextY - cameraY);
            if (playerSprite.collidesWith(obstacleTiles[obstacleIndex], imgX - cameraX, imgY - cameraY, true)) {
                playerSprite.setPosition(carX - cameraX, carY - cameraY);
                return true;
            }
            playerSprite.setPosition(carX - cameraX, carY - cameraY);
        }
        return false;
    }

    /**
     * Decides whether the car is on the road, picking cells as hitsWall() does, and returns true
     * when the sprite overlaps a road image pixel. Unlike the blocking tests, it checks the car's
     * current position rather than a trial one.
     */
    private boolean touchesTrack() {
        boolean touching = false;
        if (trackX < 15) {
            if (touchesTile(tileIds[9]) || touchesTile(tileIds[9] - 1)) {
                touching = true;
            }
        } else if (trackX > 75) {
            if (touchesTile(tileIds[9]) || touchesTile(tileIds[9] + 1)) {
                touching = true;
            }
        } else if (touchesTile(tileIds[9])) {
            touching = true;
        }
        if (trackY < 15 && !touching) {
            if (touchesTile(tileIds[9]) || touchesTile(tileIds[9] - 100)) {
                touching = true;
            }
        } else if (trackY > 75 && !touching) {
            if (touchesTile(tileIds[9]) || touchesTile(tileIds[9] + 100)) {
                touching = true;
            }
        } else if (!touching && touchesTile(tileIds[9])) {
            touching = true;
        }
        return touching;
    }

    /**
     * Road image for a cell id, at the coordinates drawTile() uses. Cells 4 to 405 that have road
     * map to trackTiles 0..29 in order, and ids with no road, such as 0..3, 406 or negative ids,
     * count as off the road.
     */
    private boolean touchesTile(int trackId) {
        int tileIndex = -1;
        int tileX = 0;
        int tileY = 0;
        switch (trackId) {
            case 4:
                tileIndex = 0;
                tileX = 423;
                tileY = 29;
                break;
            case 5:
                tileIndex = 1;
                tileX = 450;
                tileY = 12;
                break;
            case 6:
                tileIndex = 2;
                tileX = 540;
                tileY = 25;
                break;
            case 100:
                tileIndex = 3;
                tileX = 29;
                tileY = 130;
                break;
            case 101:
                tileIndex = 4;
                tileX = 90;
                tileY = 130;
                break;
            case 102:
                tileIndex = 5;
                tileX = 220;
                tileY = 151;
                break;
            case 103:
                tileIndex = 6;
                tileX = 270;
                tileY = 139;
                break;
            case 104:
                tileIndex = 7;
                tileX = 360;
                tileY = 90;
                break;
            case 105:
                tileIndex = 8;
                tileX = 450;
                tileY = 90;
                break;
            case 106:
                tileIndex = 9;
                tileX = 540;
                tileY = 90;
                break;
            case 200:
                tileIndex = 10;
                tileX = 24;
                tileY = 180;
                break;
            case 201:
                tileIndex = 11;
                tileX = 90;
                tileY = 180;
                break;
            case 202:
                tileIndex = 12;
                tileX = 180;
                tileY = 180;
                break;
            case 203:
                tileIndex = 13;
                tileX = 270;
                tileY = 180;
                break;
            case 204:
                tileIndex = 14;
                tileX = 360;
                tileY = 180;
                break;
            case 205:
                tileIndex = 15;
                tileX = 450;
                tileY = 180;
                break;
            case 206:
                tileIndex = 16;
                tileX = 540;
                tileY = 180;
                break;
            case 300:
                tileIndex = 17;
                tileX = 28;
                tileY = 270;
                break;
            case 301:
                tileIndex = 18;
                tileX = 90;
                tileY = 270;
                break;
            case 302:
                tileIndex = 19;
                tileX = 180;
                tileY = 270;
                break;
            case 303:
                tileIndex = 20;
                tileX = 270;
                tileY = 337;
                break;
            case 304:
                tileIndex = 21;
                tileX = 360;
                tileY = 319;
                break;
            case 305:
                tileIndex = 22;
                tileX = 450;
                tileY = 270;
                break;
            case 306:
                tileIndex = 23;
                tileX = 540;
                tileY = 270;
                break;
            case 400:
                tileIndex = 24;
                tileX = 86;
                tileY = 360;
                break;
            case 401:
                tileIndex = 25;
                tileX = 90;
                tileY = 360;
                break;
            case 402:
                tileIndex = 26;
                tileX = 180;
                tileY = 360;
                break;
            case 403:
                tileIndex = 27;
                tileX = 270;
                tileY = 360;
                break;
            case 404:
                tileIndex = 28;
                tileX = 360;
                tileY = 360;
                break;
            case 405:
                tileIndex = 29;
                tileX = 450;
                tileY = 360;
                break;
        }
        // The sprite is not moved here: the test uses wherever paint() or the last touch helper
        // left it, which is the car's current screen spot.
        if (tileIndex != -1) {
            return playerSprite.collidesWith(trackTiles[tileIndex], tileX - cameraX, tileY - cameraY, true);
        }
        return false;
    }

    // Passing the next checkpoint gate advances it; reaching a later gate out of order resets the car.
    private void advanceCheckpoint(int trackId) {
        // Gates are thin boxes tested against the car centre (carX + 9, carY + 9). Only the car's
        // own cell is passed in, so some gates appear under two cell ids, such as the gate from 6
        // to 7 under cells 4 and 5. A gate advances checkpoint from the value one below it, sends
        // the car back when checkpoint is lower, and is ignored when it is higher.
        switch (trackId) {
            case 4:
                // Example: at checkpoint 2, touching this gate, which expects 6, restarts the car
                // at checkpoint 2; at checkpoint 8 it is ignored.
                if (carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87 && carY + 9 <= 95) {
                    if (checkpoint == 6) {
                        checkpoint = 7;
                        break;
                    } else if (checkpoint < 6) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 5:
                // Cell 5 holds three gates, for 4 to 5, 5 to 6 and 6 to 7; the else-if chain acts
                // on at most one per update.
                if (carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81 && carY + 9 <= 90) {
                    if (checkpoint == 4) {
                        checkpoint = 5;
                    } else if (checkpoint < 4) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 492 && carX + 9 <= 501 && carY + 9 >= 13 && carY + 9 <= 80) {
                    if (checkpoint == 5) {
                        checkpoint = 6;
                    } else if (checkpoint < 5) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 422 && carX + 9 <= 482 && carY + 9 >= 87 && carY + 9 <= 95) {
                    if (checkpoint == 6) {
                        checkpoint = 7;
                    } else if (checkpoint < 6) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 6:
                if (carX + 9 >= 508 && carX + 9 <= 568 && carY + 9 >= 81 && carY + 9 <= 90) {
                    if (checkpoint == 4) {
                        checkpoint = 5;
                    } else if (checkpoint < 4) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 106:
                if (carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167 && carY + 9 <= 176) {
                    if (checkpoint == 3) {
                        checkpoint = 4;
                    } else if (checkpoint < 3) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 101:
                if (carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131 && carY + 9 <= 196) {
                    if (checkpoint == 14) {
                        checkpoint = 15;
                    } else if (checkpoint < 14) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 102:
                if (carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153 && carY + 9 <= 218) {
                    if (checkpoint == 10) {
                        checkpoint = 11;
                    } else if (checkpoint < 10) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 103:
            case 203:
                if (carX + 9 >= 329 && carX + 9 <= 337 && carY + 9 >= 146 && carY + 9 <= 206) {
                    if (checkpoint == 9) {
                        checkpoint = 10;
                    } else if (checkpoint < 9) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 104:
                if (carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136 && carY + 9 <= 144) {
                    if (checkpoint == 7) {
                        checkpoint = 8;
                    } else if (checkpoint < 7) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145 && carY + 9 <= 204) {
                    if (checkpoint == 8) {
                        checkpoint = 9;
                    } else if (checkpoint < 8) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 105:
                if (carX + 9 >= 509 && carX + 9 <= 568 && carY + 9 >= 167 && carY + 9 <= 176) {
                    if (checkpoint == 3) {
                        checkpoint = 4;
                    } else if (checkpoint < 3) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 420 && carX + 9 <= 480 && carY + 9 >= 136 && carY + 9 <= 144) {
                    if (checkpoint == 7) {
                        checkpoint = 8;
                    } else if (checkpoint < 7) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 200:
                if (carX + 9 >= 25 && carX + 9 <= 85 && carY + 9 >= 214 && carY + 9 <= 222) {
                    if (checkpoint == 15) {
                        checkpoint = 16;
                    } else if (checkpoint < 15) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 201:
                if (carX + 9 >= 111 && carX + 9 <= 172 && carY + 9 >= 226 && carY + 9 <= 235) {
                    if (checkpoint == 13) {
                        checkpoint = 14;
                    } else if (checkpoint < 13) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 93 && carX + 9 <= 102 && carY + 9 >= 131 && carY + 9 <= 196) {
                    if (checkpoint == 14) {
                        checkpoint = 15;
                    } else if (checkpoint < 14) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 202:
                if (carX + 9 >= 260 && carX + 9 <= 269 && carY + 9 >= 153 && carY + 9 <= 218) {
                    if (checkpoint == 10) {
                        checkpoint = 11;
                    } else if (checkpoint < 10) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 199 && carX + 9 <= 258 && carY + 9 >= 242 && carY + 9 <= 251) {
                    if (checkpoint == 11) {
                        checkpoint = 12;
                    } else if (checkpoint < 11) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263 && carY + 9 <= 329) {
                    if (checkpoint == 12) {
                        checkpoint = 13;
                    } else if (checkpoint < 12) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 204:
                if (carX + 9 >= 402 && carX + 9 <= 410 && carY + 9 >= 145 && carY + 9 <= 204) {
                    if (checkpoint == 8) {
                        checkpoint = 9;
                    } else if (checkpoint < 8) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 205:
            case 206:
                if (carX + 9 >= 505 && carX + 9 <= 566 && carY + 9 >= 257 && carY + 9 <= 265) {
                    if (checkpoint == 2) {
                        checkpoint = 3;
                    } else if (checkpoint < 2) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 300:
            case 301:
                if (carX + 9 >= 38 && carX + 9 <= 111 && carY + 9 >= 293 && carY + 9 <= 301) {
                    if (checkpoint == 16) {
                        checkpoint = 17;
                    } else if (checkpoint < 16) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314 && carY + 9 <= 382) {
                    if (checkpoint == 17) {
                        checkpoint = 18;
                    } else if (checkpoint < 17) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 302:
                if (carX + 9 >= 181 && carX + 9 <= 189 && carY + 9 >= 263 && carY + 9 <= 376) {
                    if (checkpoint == 12) {
                        checkpoint = 13;
                    } else if (checkpoint < 12) {
                        restartAtCheckpoint(checkpoint);
                    }
                } else if (carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336 && carY + 9 <= 397) {
                    if (checkpoint == 18) {
                        checkpoint = 19;
                    } else if (checkpoint < 18) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 303:
            case 403:
                // Finish line. The car centre starts left of it and crosses it at checkpoint 0,
                // which changes nothing, just as a car still on the line right after closing a lap
                // changes nothing.
                if (carX + 9 >= 346 && carX + 9 <= 354 && carY + 9 >= 337 && carY + 9 <= 396) {
                    // Closing a lap puts checkpoint back to 0 and adds one to lap. The fifth close
                    // sets finished, and update() acts on that on its next call.
                    if (checkpoint == 19) {
                        checkpoint = 0;
                        lap++;
                        if (lap == 5) {
                            finished = true;
                        }
                    } else if (checkpoint > 0 && checkpoint < 19) {
                        // Any checkpoint from 1 to 18 on this line sends the car back to its
                        // current checkpoint.
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 304:
            case 404:
                // First gate of the lap, right of the finish line at x 433..441. It only advances
                // from 0 and never restarts the car.
                if (carY + 9 >= 330 && carY + 9 <= 393 && carX + 9 >= 433 && carX + 9 <= 441) {
                    if (checkpoint == 0) {
                        checkpoint = 1;
                    }
                }
                break;
            case 305:
            case 405:
                // Gate from 1 to 2. Only checkpoint 0 is lower, so touching it straight from the
                // start sends the car back to the start position.
                if (carY + 9 >= 284 && carY + 9 <= 365 && carX + 9 >= 492 && carX + 9 <= 501) {
                    if (checkpoint == 1) {
                        checkpoint = 2;
                    } else if (checkpoint < 1) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 401:
                if (carX + 9 >= 123 && carX + 9 <= 131 && carY + 9 >= 314 && carY + 9 <= 382) {
                    if (checkpoint == 17) {
                        checkpoint = 18;
                    } else if (checkpoint < 17) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
            case 402:
                if (carX + 9 >= 197 && carX + 9 <= 206 && carY + 9 >= 336 && carY + 9 <= 397) {
                    if (checkpoint == 18) {
                        checkpoint = 19;
                    } else if (checkpoint < 18) {
                        restartAtCheckpoint(checkpoint);
                    }
                }
                break;
        }
        // Ahead of a rival means a later lap, or the same lap with a checkpoint above that rival's
        // stage; ties count as not ahead. Rank is 3 unless the player is ahead of rivalState3, 2
        // unless also ahead of rivalState2, and 1 unless also ahead of rivalState1, which gives 0.
        if (game.gameCanvas.modeIndex == 1) {
            // Example: lap 1, checkpoint 5 against rivalState3 at laps 1, stage 5 is a tie, so
            // rank becomes 3 whatever the other rivals hold.
            if ((lap == rivalState3.laps && checkpoint > rivalState3.stage) || lap > rivalState3.laps) {
                if ((lap == rivalState2.laps && checkpoint > rivalState2.stage) || lap > rivalState2.laps) {
                    if ((lap == rivalState1.laps && checkpoint > rivalState1.stage) || lap > rivalState1.laps) {
                        rank = 0;
                    } else {
                        rank = 1;
                    }
                } else {
                    rank = 2;
                }
            } else {
                rank = 3;
            }
        }
    }

    // Puts the car back at the start of the given checkpoint section.
    private void restartAtCheckpoint(int checkpointIndex) {
        // Each case is a fixed snapshot of window, car, camera, cell offsets and heading. trackX
        // and trackY must equal the car's offset inside tileIds[9]'s cell, or the collision and
        // gate tests look at the wrong cells. Speed, carries and the clock are not touched.
        switch (checkpointIndex) {
            case 0:
                tileIds = new int[]{202, 203, 204, 205, 302, 303, 304, 305, 402, 403, 404, 405, 502, 503, 504, 505};
                // Camera values keep the car at (88, 118) on screen, as resetRace() does; the
                // other cases put it at (68, 118).
                cameraX = 199;
                cameraY = 256;
                carX = 287;
                carY = 374;
                trackX = 17;
                trackY = 14;
                frameIndex = 5;
                // frameIndex and the sprite frame must agree. update() steps frameIndex and copies
                // it to the sprite, and drive() reads it as the heading.
                playerSprite.setFrame(5);
                break;
            case 1:
                // Example: cell 404 at index 9 has its corner at (360, 360), so carX 406 and carY
                // 364 give trackX 46 and trackY 4.
                tileIds = new int[]{203, 204, 205, 206, 303, 304, 305, 306, 403, 404, 405, 406, 503, 504, 505, 506};
                cameraX = 338;
                cameraY = 246;
                // Values here and in the other cases must move together: changing carX alone
                // breaks the trackX offset and the car's screen position.
                carX = 406;
                carY = 364;
                trackX = 46;
                trackY = 4;
                frameIndex = 4;
                playerSprite.setFrame(4);
                break;
            case 2:
                tileIds = new int[]{104, 105, 106, 107, 204, 205, 206, 207, 304, 305, 306, 307, 404, 405, 406, 407};
                cameraX = 394;
                cameraY = 204;
                carX = 462;
                carY = 322;
                trackX = 12;
                trackY = 52;
                frameIndex = 2;
                playerSprite.setFrame(2);
                break;
            case 3:
                tileIds = new int[]{4, 5, 6, 7, 104, 105, 106, 107, 204, 205, 206, 207, 304, 305, 306, 307};
                cameraX = 443;
                cameraY = 145;
                carX = 511;
                carY = 263;
                trackX = 61;
                trackY = 83;
                frameIndex = 1;
                playerSprite.setFrame(1);
                break;
            case 4:
                // Negative ids are cells above row 0; -96 is row -1, column 4. They have no case
                // in drawTile() or the touch tests, so they draw only background and count as off
                // the road.
                tileIds = new int[]{-96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 106, 107, 204, 205, 206, 207};
                cameraX = 447;
                cameraY = 57;
                carX = 515;
                carY = 175;
                trackX = 65;
                trackY = 85;
                frameIndex = 0;
                playerSprite.setFrame(0);
                break;
            case 5:
                tileIds = new int[]{-196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 106, 107};
                cameraX = 447;
                cameraY = -34;
                carX = 515;
                carY = 84;
                trackX = 65;
                trackY = 84;
                frameIndex = 17;
                playerSprite.setFrame(17);
                break;
            case 6:
                tileIds = new int[]{-196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 106, 107};
                cameraX = 429;
                cameraY = -69;
                carX = 497;
                carY = 49;
                trackX = 47;
                trackY = 49;
                frameIndex = 14;
                playerSprite.setFrame(14);
                break;
            case 7:
                tileIds = new int[]{-196, -195, -194, -193, -96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 106, 107};
                cameraX = 394;
                cameraY = -56;
                carX = 462;
                carY = 62;
                trackX = 12;
                trackY = 62;
                frameIndex = 11;
                playerSprite.setFrame(11);
                break;
            case 8:
                tileIds = new int[]{-96, -95, -94, -93, 4, 5, 6, 7, 104, 105, 106, 107, 204, 205, 206, 207};
                cameraX = 387;
                cameraY = -2;
                carX = 455;
                carY = 116;
                trackX = 5;
                trackY = 26;
                frameIndex = 13;
                playerSprite.setFrame(13);
                break;
            case 9:
                tileIds = new int[]{-97, -96, -95, -94, 3, 4, 5, 6, 103, 104, 105, 106, 203, 204, 205, 206};
                cameraX = 342;
                cameraY = 43;
                carX = 410;
                carY = 161;
                trackX = 50;
                trackY = 71;
                frameIndex = 14;
                playerSprite.setFrame(14);
                break;
            case 10:
                tileIds = new int[]{-98, -97, -96, -95, 2, 3, 4, 5, 102, 103, 104, 105, 202, 203, 204, 205};
                cameraX = 268;
                cameraY = 50;
                carX = 336;
                carY = 168;
                trackX = 66;
                trackY = 78;
                frameIndex = 14;
                playerSprite.setFrame(14);
                break;
            case 11:
                tileIds = new int[]{1, 2, 3, 4, 101, 102, 103, 104, 201, 202, 203, 204, 301, 302, 303, 304};
                cameraX = 198;
                cameraY = 64;
                carX = 266;
                carY = 182;
                trackX = 86;
                trackY = 2;
                frameIndex = 13;
                playerSprite.setFrame(13);
                break;
            case 12:
                tileIds = new int[]{1, 2, 3, 4, 101, 102, 103, 104, 201, 202, 203, 204, 301, 302, 303, 304};
                cameraX = 156;
                cameraY = 99;
                carX = 224;
                carY = 217;
                trackX = 44;
                trackY = 37;
                frameIndex = 11;
                playerSprite.setFrame(11);
                break;
            case 13:
                tileIds = new int[]{101, 102, 103, 104, 201, 202, 203, 204, 301, 302, 303, 304, 401, 402, 403, 404};
                cameraX = 120;
                cameraY = 161;
                carX = 188;
                carY = 279;
                trackX = 8;
                trackY = 9;
                frameIndex = 16;
                playerSprite.setFrame(16);
                break;
            case 14:
                tileIds = new int[]{0, 1, 2, 3, 100, 101, 102, 103, 200, 201, 202, 203, 300, 301, 302, 303};
                cameraX = 65;
                cameraY = 114;
                carX = 133;
                carY = 232;
                trackX = 43;
                trackY = 52;
                frameIndex = 19;
                playerSprite.setFrame(19);
                break;
            case 15:
                tileIds = new int[]{-100, -99, -98, -97, 0, 1, 2, 3, 100, 101, 102, 103, 200, 201, 202, 203};
                cameraX = 34;
                cameraY = 42;
                carX = 102;
                carY = 160;
                trackX = 12;
                trackY = 70;
                frameIndex = 13;
                playerSprite.setFrame(13);
                break;
            case 16:
                // Ids -1, 99, 199 and 299 are column -1, left of the map, and cameraX -8 shows a
                // strip left of world x 0.
                tileIds = new int[]{-1, 0, 1, 2, 99, 100, 101, 102, 199, 200, 201, 202, 299, 300, 301, 302};
                cameraX = -8;
                cameraY = 75;
                carX = 60;
                carY = 193;
                trackX = 60;
                trackY = 13;
                frameIndex = 10;
                playerSprite.setFrame(10);
                break;
            case 17:
                tileIds = new int[]{99, 100, 101, 102, 199, 200, 201, 202, 299, 300, 301, 302, 399, 400, 401, 402};
                cameraX = -8;
                cameraY = 159;
                carX = 60;
                carY = 277;
                trackX = 60;
                trackY = 7;
                frameIndex = 7;
                playerSprite.setFrame(7);
                break;
            case 18:
                tileIds = new int[]{100, 101, 102, 103, 200, 201, 202, 203, 300, 301, 302, 303, 400, 401, 402, 403};
                cameraX = 30;
                cameraY = 204;
                carX = 98;
                carY = 322;
                trackX = 8;
                trackY = 52;
                frameIndex = 6;
                playerSprite.setFrame(6);
                break;
            case 19:
                tileIds = new int[]{201, 202, 203, 204, 301, 302, 303, 304, 401, 402, 403, 404, 501, 502, 503, 504};
                cameraX = 114;
                cameraY = 243;
                carX = 182;
                carY = 361;
                trackX = 2;
                trackY = 1;
                frameIndex = 6;
                playerSprite.setFrame(6);
            // Values outside 0..19 leave the car where it is.
            default:
        }
    }

    /**
     * Only repaints while paused. A finished race is closed on the first call after the fifth lap,
     * and during the countdown only the tick and animOffset advance. After that it steers,
     * accelerates, runs the clock, moves the car, checks gates, shifts the cell window and, with
     * rivals, handles bumps and rival moves, in that order.
     */
    public final void update() {
        if (!paused) {
            // finished is tested before anything else, so the last lap's step is not followed by
            // another move.
            if (finished) {
                if (game.gameCanvas.modeIndex == 1) {
                    // Example: 2:30:50 gives 4500 - 1200 - 300 - 50 = 2950, and 7:30:00 reaches 0.
                    score = 4500 - minutes * 600 - seconds * 10 - centiseconds;
                    if (score < 0) {
                        score = 0;
                    }
                    // Races with and without rivals hand gameCanvas different state values; only
                    // rival races set score.
                    game.gameCanvas.state = 24;
                } else {
                    game.gameCanvas.state = 26;
                }
                // The race images go before the menu images load. finished stays true until the
                // next resetRace().
                unloadImages();
                game.gameCanvas.loadImages();
                exiting = false;
                game.gameCanvas.menuIndex = 0;
                // Restores the first menu label that leaving mid-race had changed to "Continue
                // Game".
                game.gameCanvas.mainMenuItems[0] = "Start Game";
                game.frameTask.mode = 0;
                game.display.setCurrent(game.gameCanvas);
            } else if (!countdownDone) {
                // The 46th call sets countdownDone; paint() shows the last countdown image through
                // tick 45.
                countdownTick++;
                if (countdownTick == 46) {
                    countdownDone = true;
                }
                // animOffset keeps cycling during the countdown as well as the race.
                animOffset -= 5;
                if (animOffset == -240) {
                    animOffset = 340;
                }
            } else {
                animOffset -= 5;
                if (animOffset == -240) {
                    animOffset = 340;
                }
                // While a key is held the heading changes on every second update, so a full turn
                // takes 40 updates.
                switch (steerDir) {
                    case 1:
                        steerTimer++;
                        // Right steering counts frameIndex up, which turns clockwise in drive()'s
                        // heading layout.
                        if (steerTimer == 2) {
                            frameIndex++;
                            // The wrap keeps frameIndex within 0..19, the range drive() and the 20
                            // sprite frames use.
                            if (frameIndex == 20) {
                                frameIndex = 0;
                            }
                            playerSprite.setFrame(frameIndex);
                            steerTimer = 0;
                            break;
                        }
                        break;
                    case 2:
                        steerTimer++;
                        if (steerTimer == 2) {
                            // Left steering counts down and wraps from -1 to 19.
                            frameIndex--;
                            if (frameIndex == -1) {
                                frameIndex = 19;
                            }
                            playerSprite.setFrame(frameIndex);
                            steerTimer = 0;
                            break;
                        }
                        break;
                }
                // Speed rises by one every 4 updates, from 0 to 9 in 36 updates. This also happens
                // off the road, and restarts through restartAtCheckpoint() do not lower it.
                if (speed < 9) {
                    speedTimer++;
                    if (speedTimer == 4) {
                        speedTimer = 0;
                        speed++;
                    }
                }
                // Each update adds 0.09 s, so the clock runs only after the countdown and stops
                // while paused.
                centiseconds += 9;
                if (centiseconds >= 100) {
                    centiseconds -= 100;
                    seconds++;
                    if (seconds == 60) {
                        seconds = 0;
                        minutes++;
                    }
                }
                // The road test uses the position before this step, so the step that leaves the
                // road still runs at full speed and the divisor of 3 applies from the next update.
                if (touchesTrack()) {
                    speedKmh = speed;
                    drive(frameIndex, 1);
                    // tileIds[9] is read before the window shift below, so just after crossing a
                    // cell border the gate test uses the previous cell for one update.
                    advanceCheckpoint(tileIds[9]);
                } else {
                    speedKmh = speed;
                    // Off the road each step moves a third of its pixels, rounded down, with the
                    // same blocking tests.
                    drive(frameIndex, 3);
                    advanceCheckpoint(tileIds[9]);
                    // Every 30th off-road update sends the car back to the start of its current
                    // checkpoint, whatever it was doing at that moment.
                    stuckCounter++;
                    if (stuckCounter == 30) {
                        stuckCounter = 0;
                        restartAtCheckpoint(checkpoint);
                    }
                }
                // Crossing into the next column adds 1 to every id and takes 90 from trackX. Steps
                // never exceed 9 pixels, so one shift per axis per update is enough. Example:
                // trackX 88 + 3 = 91 becomes 1, and index 9 moves from 403 to 404.
                if (trackX >= 90) {
                    trackX -= 90;
                    for (int i = 0; i < tileIds.length; i++) {
                        tileIds[i] = tileIds[i] + 1;
                    }
                } else {
                    // Moving left past 0 subtracts 1 from every id and adds 90, so 0 itself
                    // becomes 90 and a car at -2 becomes 88.
                    if (trackX <= 0) {
                        trackX += 90;
                        for (int i = 0; i < tileIds.length; i++) {
                            tileIds[i] = tileIds[i] - 1;
                        }
                    }
                }
                // Vertical shifts step ids by 100, one map row, and trackY by 90.
                if (trackY >= 90) {
                    trackY -= 90;
                    for (int i = 0; i < tileIds.length; i++) {
                        tileIds[i] = tileIds[i] + 100;
                    }
                } else {
                    if (trackY <= 0) {
                        trackY += 90;
                        for (int i = 0; i < tileIds.length; i++) {
                            tileIds[i] = tileIds[i] - 100;
                        }
                    }
                }
                // Bumps are tested pixel by pixel against all three rival sprites at the positions
                // the last paint() gave them.
                if (game.gameCanvas.modeIndex == 1) {
                    if (!hit) {
                        if (playerSprite.collidesWith(rivalSprite1, true) || playerSprite.collidesWith(rivalSprite2, true) || playerSprite.collidesWith(rivalSprite3, true)) {
                            // Integer arithmetic divides first: 9 becomes 6, 4 becomes 2, and 1
                            // becomes 0.
                            speed = speed / 3 * 2;
                            speedKmh = speed;
                            hit = true;
                            hitTimer = 0;
                        }
                    } else {
                        // Counts the updates since the bump; on the fifth, bumps are tested again
                        // from the next update.
                        hitTimer++;
                        if (hitTimer == 5) {
                            hit = false;
                            hitTimer = 0;
                        }
                    }
                    // Rivals move after the player on every update, but only once the countdown is
                    // over and never while paused.
                    rivalState1.tick();
                    rivalState2.tick();
                    rivalState3.tick();
                }
            }
        }
        // Repaint is requested on every call, paused, finished or racing, so the PAUSE box and the
        // black strip keep being drawn.
        repaint();
    }
}
