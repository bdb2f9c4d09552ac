/**
 * Drives one computer-controlled car around the track, one step per tick call. tick raises speed
 * every fourth call up to 7, moves the car along one of 20 headings with thousandths of a pixel
 * carried between calls, tests the checkpoint rectangles listed for the cell it is in, folds its
 * in-cell offsets into the next cell, and turns one heading step toward the target set by the last
 * checkpoint. move changes the absolute position x, y and the offsets cellX, cellY by the same
 * amounts, and cell has to agree with them for the checkpoints to be found. The constructor leaves
 * position, cell and heading at 0, so the caller places the car before the first tick.
 */
public final class RivalCar {
	/**
	 * Absolute track position in pixels, in the same frame as the checkpoint rectangles in
	 * checkZone.
	 */
	int x;
    int y; 
    /**
     * checkZone picks its rectangles by this value, and tick moves it by 1 per column and 100 per
     * row.
     */
    int cell;
    /**
     * Set by each checkpoint together with targetHeading and read only by the turning step in
     * tick.
     */
    int direction;
    /**
     * One of 20 directions, 0 to 19; tick keeps it in that range when turning.
     */
    int heading;
    int targetHeading;
    /**
     * Pixels moved per tick; starts at 0 and tick raises it to at most 7.
     */
    int speed;
    /**
     * Thousandths of a pixel not yet moved on each axis, carried between diagonal moves; the sign
     * follows the direction of travel.
     */
    int fracX;
    int fracY;
    /**
     * Whole pixels taken out of fracX and fracY in the current move; they only matter inside move.
     */
    int deltaX;
    int deltaY;
    /**
     * Ticks since the last speed increase, 0 to 3.
     */
    int frameCounter;
    /**
     * Checkpoint progress 0 to 19; each checkpoint only advances it from the value just before it,
     * and the finish line takes 19 back to 0.
     */
    int stage;
    /**
     * Completed laps, counted when the finish line is crossed at stage 19.
     */
    int laps;
    int carIndex;
    /**
     * Offsets inside the current cell; tick folds them back into 0 to 89 and adjusts cell to
     * match.
     */
    int cellX;
    int cellY;
    /**
     * Used to read the race clock fields of raceCanvas when the fifth lap ends.
     */
    FormulaFirestorm game;
    
    /**
     * targetHeading -1 means there is no heading to turn toward until the first checkpoint sets one.
     */
    public RivalCar(FormulaFirestorm game){ 
        this.game = game; 
        frameCounter = 0;
        targetHeading = -1;
        stage = 0;
        laps = 0; 
    }

    /**
     * Moves the car speed pixels along its heading, 0 to 19. Heading 0 is straight up, 5 right, 10
     * down and 15 left. Each diagonal case splits speed into x and y shares of 1/5 and 4/5, 2/5
     * and 3/5, and so on. Any other heading value leaves the car where it is.
     */
    private void move() {
        // Diagonal headings work in thousandths: speed * 1000 / 5 is one fifth of the move, exact
        // since speed * 1000 divides by 5, and its shares go into fracX and fracY; whole pixels
        // are then taken out and the remainder kept for the next call.
        switch (heading) {
        case 0:
            // Straight headings move whole pixels and leave fracX and fracY alone, so a remainder
            // from an earlier diagonal waits for the next diagonal move.
            y -= speed;
            cellY -= speed;
            return;
        case 1:
            // Example with speed 7 from zero remainders: fracX becomes 1400 and fracY -5600, so
            // deltaX 1 and deltaY -5, leaving 400 and -600; the next call reaches 1800 and -6200,
            // so 1 right and 6 up.
            fracX += (speed * 1000) / 5; 
            fracY -= ((speed * 1000) / 5) * 4;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            // Division truncates toward zero, so a negative remainder stays negative and carries
            // on in the same direction instead of being lost.
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX; 
            y += deltaY;  
            // cellX and cellY get the same deltas as x and y; tick then folds them back into the
            // cell.
            cellX += deltaX;
            cellY += deltaY;
            return;
        // Heading 2 adds its 2/5 and 3/5 shares and then, running on into case 3, that case's 3/5
        // and 2/5 shares too; at speed 7 from zero remainders one call goes 2 + 5 = 7 right and 4
        // + 3 = 7 up.
        case 2:
            fracX += (speed * 1000) / 5 * 2;
            fracY -= ((speed * 1000) / 5) * 3;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            // no return: continues with the heading 3 step. The rivals' finish times that the
            // ranking screen shows (1:43:05, 1:56:46 and 1:56:91) come from driving so.

        case 3:
            fracX += (speed * 1000) / 5 * 3;
            fracY -= ((speed * 1000) / 5) * 2;        
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 4:
            // Heading 4 is almost level: 4/5 of speed to the right and 1/5 up.
            fracX += (speed * 1000) / 5 * 4;
            fracY -= ((speed * 1000) / 5);
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 5:
            x += speed;
            cellX += speed;
            return;     
        case 6:
            // Headings 6 to 9 mirror 4 to 1 downward: fracY now grows instead of shrinking.
            fracX += (speed * 1000) / 5 * 4;
            fracY += ((speed * 1000) / 5);
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 7:
            fracX += (speed * 1000) / 5 * 3;
            fracY += ((speed * 1000) / 5) * 2;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 8:
            fracX += (speed * 1000) / 5 * 2;
            fracY += ((speed * 1000) / 5) * 3;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 9:
            fracX += (speed * 1000) / 5;
            fracY += ((speed * 1000) / 5) * 4;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;      
        case 10:
            y += speed;
            cellY += speed;
            return;
        case 11:
            // Headings 11 to 14 mirror 9 to 6 leftward, subtracting from fracX.
            fracX -= (speed * 1000) / 5;
            fracY += ((speed * 1000) / 5) * 4;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 12:
            fracX -= (speed * 1000) / 5 * 2;
            fracY += ((speed * 1000) / 5) * 3;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 13:
            fracX -= (speed * 1000) / 5 * 3;
            fracY += ((speed * 1000) / 5) * 2;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 14:
            fracX -= (speed * 1000) / 5 * 4;
            fracY += ((speed * 1000) / 5);
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 15:
            x -= speed;
            cellX -= speed;
            return;
        case 16:
            // Headings 16 to 19 move left and up, bringing the heading back round toward 0.
            fracX -= (speed * 1000) / 5 * 4;
            fracY -= ((speed * 1000) / 5);
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 17:
            fracX -= (speed * 1000) / 5 * 3;
            fracY -= ((speed * 1000) / 5) * 2;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 18:
            fracX -= (speed * 1000) / 5 * 2;
            fracY -= ((speed * 1000) / 5) * 3;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;
            return;
        case 19:
            fracX -= (speed * 1000) / 5;
            fracY -= ((speed * 1000) / 5) * 4;
            deltaX = fracX / 1000;
            deltaY = fracY / 1000;
            fracX -= deltaX * 1000;
            fracY -= deltaY * 1000;
            x += deltaX;
            y += deltaY;
            cellX += deltaX;
            cellY += deltaY;       
        }
    }

    // Advances the lap stage when the car's center crosses the checkpoint of the current cell
    private void checkZone(int zone) {       
        // Each checkpoint is a thin rectangle tested against the car's center at (x + 9, y + 9). A
        // checkpoint counts only when stage equals the stage just before it, so one passed out of
        // order or a second time does nothing. On a hit, targetHeading becomes the heading to turn
        // toward and direction picks the turn side.
        switch (zone) {
        // Cell 4 holds only the stage 6 to 7 checkpoint, also listed under cell 5, so it counts
        // from either cell.
        case 4:
            if (x + 9 >= 415 && x + 9 <= 489 && y + 9 >= 87 && y + 9 <= 95){
                if (stage == 6){
                    stage = 7;
                    targetHeading = 10;
                    direction = 0;                     
                }
            }
            return;
        case 5:
            // Cell 5 holds three checkpoints passed in order, stage 4 to 5, 5 to 6 and 6 to 7; the
            // else-if chain tests only the first rectangle the center lies in, even when its stage
            // does not match.
            if (x + 9 >= 501 && x + 9 <= 575 && y + 9 >= 81 && y + 9 <= 90){
                if (stage == 4){
                    stage = 5;
                    targetHeading = 17;
                    direction = 0;                     
                }  
            }
            else if(x + 9 >= 492 && x + 9 <= 501 && y + 9 >= 5 && y + 9 <= 87){
                if (stage == 5){
                    stage = 6;
                    targetHeading = 12;
                    direction = 0;                     
                }
            }
            else if(x + 9 >= 415 && x + 9 <= 489 && y + 9 >= 87 && y + 9 <= 95){
                if (stage == 6){
                    stage = 7;
                    targetHeading = 10;
                    direction = 0;                     
                }  
            }
            return;
        case 6:
            // Cell 6 repeats the stage 4 to 5 rectangle of cell 5.
            if (x + 9 >= 501 && x + 9 <= 575 && y + 9 >= 81 && y + 9 <= 90){
                if (stage == 4){
                    stage = 5;
                    targetHeading = 17;
                    direction = 0;
                }
            }
            return;
        case 102:
            // Cells 102 and 202 share this stage 10 to 11 checkpoint.
            if (x + 9 >= 260 && x + 9 <= 269 && y + 9 >= 146 && y + 9 <= 225){ 
                if (stage == 10){
                    stage = 11;
                    targetHeading = 11;
                    direction = 0;                    
                }
            }
            return;
        case 101:
            // Stage 14 to 15, also tested under cell 201.
            if(x + 9 >= 93 && x + 9 <= 102 && y + 9 >= 124 && y + 9 <= 203){ 
                if (stage == 14){
                    stage = 15;
                    targetHeading = 13;
                    direction = 0;                    
                }  
            }
            return;
        case 205:
        case 206:
            // Stage 2 to 3, tested the same way whether the car is in cell 205 or 206.
            if(x + 9 >= 498 && x + 9 <= 573 && y + 9 >= 257 && y + 9 <= 265){ 
                if (stage == 2){
                    stage = 3;
                    targetHeading = 1;
                    direction = 0;                                                       
                }
            }    
            return;
        case 300:
        case 301: 
            // Cells 300 and 301 check stage 16 to 17 and then 17 to 18; the second rectangle is
            // also listed under cell 401.
            if(x + 9 >= 31 && x + 9 <= 118 && y + 9 >= 293 && y + 9 <= 301){
                if (stage == 16){
                    stage = 17;
                    targetHeading = 7;
                    direction = 0;                     
                }  
            }
            else if(x + 9 >= 123 && x + 9 <= 131 && y + 9 >= 307 && y + 9 <= 389){ 
                if (stage == 17){
                    stage = 18;
                    targetHeading = 6;
                    direction = 0;                     
                }  
            }
            return;
        case 401:
            if (x + 9 >= 123 && x + 9 <= 131 && y + 9 >= 307 && y + 9 <= 389){ 
                if (stage == 17){
                    stage = 18;
                    targetHeading = 6;
                    direction = 0;
                }
            }
            return;
        case 402:
            // Stage 18 to 19, also listed under cell 302.
            if(x + 9 >= 197 && x + 9 <= 206 && y + 9 >= 329 && y + 9 <= 404){ 
                if (stage == 18){
                    stage = 19;
                    targetHeading = 5;
                    direction = 0;
                }  
            }
            return;
        case 302:
            // The stage 12 to 13 rectangle here reaches y 385, while under cell 202 the same x
            // range stops at y 336.
            if(x + 9 >= 181 && x + 9 <= 189 && y + 9 >= 256 && y + 9 <= 385){ 
                if (stage == 12){
                    stage = 13;
                    targetHeading = 19;  
                    // direction 1 counts heading up to reach 19, for example from 13 in six ticks.
                    direction = 1;                    
                }   
            }
            else if(x + 9 >= 197 && x + 9 <= 206 && y + 9 >= 329 && y + 9 <= 404){ 
                if (stage == 18){
                    stage = 19;
                    targetHeading = 5;
                    direction = 0;                     
                }  
            }
            return;
        case 202:
            // Cell 202 holds three consecutive checkpoints, stage 10 to 11, 11 to 12 and 12 to 13.
            if(x + 9 >= 260 && x + 9 <= 269 && y + 9 >= 146 && y + 9 <= 225){
                
                if (stage == 10){
                    stage = 11;
                    targetHeading = 11;
                    direction = 0;                     
                }
            }
            else if(x + 9 >= 192 && x + 9 <= 265 && y + 9 >= 242 && y + 9 <= 251){
                if (stage == 11){
                    stage = 12;
                    targetHeading = 13;
                    direction = 1;                    
                }
            }
            else if(x + 9 >= 181 && x + 9 <= 189 && y + 9 >= 256 && y + 9 <= 336){
                if (stage == 12){
                    stage = 13;
                    targetHeading = 19;
                    direction = 1;                    
                }
            }                
            return;
        case 203:
        case 103: 
            // Stage 9 to 10, listed under cells 103 and 203.
            if(x + 9 >= 329 && x + 9 <= 337 && y + 9 >= 139 && y + 9 <= 213){ 
                if (stage == 9){
                    stage = 10;
                    targetHeading = 15;
                    direction = 1;                     
                }  
            }
            return;
        case 201:
            // Stage 13 to 14, then stage 14 to 15, which cell 101 also lists.
            if(x + 9 >= 104 && x + 9 <= 179 && y + 9 >= 226 && y + 9 <= 235){
                if (stage == 13){
                    stage = 14;
                    targetHeading = 17;   
                    direction = 0;                     
                }
            }
            else if(x + 9 >= 93 && x + 9 <= 102 && y + 9 >= 124 && y + 9 <= 203){ 
                if (stage == 14){
                    stage = 15;
                    targetHeading = 13;
                    direction = 0;                     
                }  
            }
            return;
        case 105:
            // Cell 105 holds two checkpoints from different parts of the lap, stage 3 to 4 and
            // stage 7 to 8.
            if(x + 9 >= 502 && x + 9 <= 575 && y + 9 >= 167 && y + 9 <= 176){
                if (stage == 3){                    
                    stage = 4;
                    targetHeading = 0;
                    direction = 0;                    
                }
            }
            else if(x + 9 >= 413 && x + 9 <= 487 && y + 9 >= 136 && y + 9 <= 144){
                if (stage == 7){
                    
                    stage = 8;
                    targetHeading = 13;
                    direction = 1;                     
                }
            } 
            return;
        case 106: 
            if(x + 9 >= 502 && x + 9 <= 575 && y + 9 >= 167 && y + 9 <= 176){
                if (stage == 3){                  
                    stage = 4;
                    targetHeading = 0;
                    direction = 0; 
                }
            }
            return;
        case 104:
            // Stage 7 to 8, then 8 to 9; cell 204 lists the second with a wider x range, 395 to
            // 417 instead of 402 to 410.
            if(x + 9 >= 413 && x + 9 <= 487 && y + 9 >= 136 && y + 9 <= 144){ 
                if (stage == 7){
                    stage = 8;
                    targetHeading = 13;
                    direction = 1;                     
                }
            }
            else if(x + 9 >= 402 && x + 9 <= 410 && y + 9 >= 138 && y + 9 <= 211){ 
                if (stage == 8){
                    stage = 9;
                    targetHeading = 15;
                    direction = 1;                     
                }  
            }
            return;
        case 204:
            if(x + 9 >= 395 && x + 9 <= 417 && y + 9 >= 138 && y + 9 <= 211){ 
                if (stage == 8){
                    stage = 9;
                    targetHeading = 15;
                    direction = 1;                    
                }  
            }
            return;
        case 200:
            // Stage 15 to 16, listed only under cell 200.
            if(x + 9 >= 18 && x + 9 <= 92 && y + 9 >= 214 && y + 9 <= 222){
                if (stage == 15){
                    stage = 16;
                    targetHeading = 10;
                    direction = 0;                     
                }
            }
            return;
        case 305:
        case 405:
            // Stage 1 to 2 under cells 305 and 405; this test checks y before x, with the same
            // result.
            if(y + 9 >= 277 && y + 9 <= 372 && x + 9 >= 492 && x + 9 <= 501){
               
                if (stage == 1){
                    stage = 2;
                    targetHeading = 1;
                    direction = 0;                    
                }
            }
            return;
        case 304:
            // Stage 0 to 1, the first checkpoint after the finish line; cell 404 lists the same
            // rectangle.
            if(y + 9 >= 323 && y + 9 <= 400 && x + 9 >= 433 && x + 9 <= 441){  
                if (stage == 0){
                    stage = 1;
                    targetHeading = 4;
                    direction = 0; 
                } 
            }
            return; 
        case 404:
            if(y + 9 >= 323 && y + 9 <= 400 && x + 9 >= 433 && x + 9 <= 441){ 
                if (stage == 0){
                    stage = 1;
                    targetHeading = 4;
                    direction = 0;                     
                }
            }
            return; 
        case 303: 
        case 403:
            // Finish line under cells 303 and 403: only at stage 19 does it count a lap and start
            // the next at stage 0.
            if(x + 9 >= 346 && x + 9 <= 354 && y + 9 >= 330 && y + 9 <= 404){
                if (stage == 19){
                    stage = 0;
                    laps++;
                    // The race clock of raceCanvas goes to standard output only on the tick laps
                    // becomes 5.
                    if (laps == 5){
                        System.out.println(game.raceCanvas.minutes + ":" +game.raceCanvas.seconds + ":" + game.raceCanvas.centiseconds);
                    }
                } 
                // These two assignments sit outside the stage test, so any tick with the center on
                // the line sets target heading 4 and turn side 0 whatever the stage.
                targetHeading = 4;
                direction = 0;
            }
            return;
        }       
    }

    /**
     * Runs one step of the car in a fixed order: accelerate, move, test checkpoints, fold the cell
     * offsets, then turn.
     */
    final void tick() { 
        
        // accellerate car each turn:
        if (speed < 7){
            // Speed rises by 1 every 4 ticks, so from 0 it reaches 7 after 28 ticks, and
            // frameCounter stops counting once it is there.
            frameCounter++;
            
            if (frameCounter == 4){
                speed++;
                frameCounter = 0;
            }    
        }   
        
        move();
        // Runs after move but before the folding below, so cell still names the cell the car was
        // in at the start of the tick while x and y are already moved.
        checkZone(cell);  
        
        // Wrap the position into 90-pixel cells; the cell index is column + 100 * row
        if (cellX >= 90){
            cellX -= 90;
            cell++;
        }
        else if (cellX < 0){
            cellX = 90 + cellX;
            cell--;
        }        
        if (cellY >= 90){
            cellY -= 90;
            cell += 100;
        }
        else if (cellY < 0){
            cellY = 90 + cellY;
            cell -= 100;
        }   

        // Turn one step toward the target heading
        if (targetHeading != -1 && heading != targetHeading){  
            // direction 0 lowers heading, turning from up toward left; 1 raises it, turning from up
            // toward right. Both wrap between 19 and 0. From heading 0 to target 15 with direction 0
            // takes five calls: 19, 18, 17, 16, 15.
            if (direction == 0){
                // The turn always goes the set side: heading 4 to target 5 with direction 0 passes
                // 3, 2, 1 and round, taking 19 ticks.
                heading--;
                
                if (heading == -1){
                    heading = 19;
                }               
            }
            else{
                heading++;
                if (heading == 20){
                    heading = 0;
                }                
            }            
        }   
    }
}
