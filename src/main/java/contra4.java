/*
 * Runs a shooting game as a MIDlet whose inner canvas does all the work. A thread calls repaint
 * and serviceRepaints every frameDelay milliseconds, and paint is the frame loop: it dispatches on
 * screenState to the loading, title, game, stage intro, game-over, pause and options screens, plus
 * one screen that scrolls an image. Key callbacks only set bit masks and flags, which paint reads
 * on the next frame. During play, updateStageEvents spawns enemies into a 60-slot linked object
 * pool, updateStage moves and fires the player's 15 bullet slots, and drawObject and updateObject
 * handle each object by its type. Game logic uses 240-unit coordinates, which are halved when
 * drawn into a 120x120 area centred on the screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the Display and a single GameCanvas. The canvas is built in the constructor. startApp shows
 * it and starts its frame thread only on the first call, because that call clears started.
 */
public class contra4 extends MIDlet {
    private Display display;
    private GameCanvas canvas;
    private boolean started = true;

    /**
     * Full-screen canvas that is also the Runnable for the frame thread. All game state lives in
     * fields here. These fields are shared by paint, the key callbacks, hideNotify and the
     * MIDlet's pauseApp; the others write flags such as pauseRequested, and paint reads them on
     * its next frame.
     */
    private class GameCanvas extends FullCanvas implements Runnable {

        /**
         * Graphics taken from the first paint call and reused by drawSprite and the other drawing
         * code, so nothing may draw before paint has run once.
         */
        public Graphics g;
        public boolean needsInit = true;
        /**
         * Image slots by range: 0-3 title art, 4-22 the shared sheet from resource c (slot 4 holds
         * the digit strip), 23-29 the game sprite sheets, 30-156 background tiles, 157-159 the
         * loading animation. The title screen frees 23 to 159, so tiles and sprite sheets take
         * memory only during play.
         */
        public Image img[] = new Image[160];
        public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        public Random random;
        /**
         * Millisecond timestamps used by run: last marks the start of the previous frame, and now
         * is polled while waiting.
         */
        public long now, last;
        public long randomSeed;
        /**
         * State 3, which the list leaves out, shows img[2] scrolled by up and down. frameCounter
         * wraps at 24 during play and at 8 on the title and game-over screens. The loading screen
         * counts it without a bound.
         */
        public int screenState,frameCounter; //0=load 1=title 2=game 4=stage intro 5=game over 6=pause 7=options
        /**
         * bossDefeated stops player input and makes the player untouchable. bossPhase then steps
         * through the exit sequence in paint: 1 to 9 count frames, 10 walks the player left, and
         * 11 lifts the player off the top.
         */
        public boolean bossDefeated=false;
        public int bossPhase=0;
        /**
         * Screen pixel offsets that centre the 120x120 play area; zero on any axis where the
         * screen is smaller than 120.
         */
        public int offsetX,offsetY;

        public int score;
        /**
         * Shown best score. It starts at the saved value or 20000, whichever is higher, and
         * follows score upward during play.
         */
        public int highScore;

        /**
         * When true, the next loseLife keeps the current weapon. A cleared stage sets it, so the
         * loseLife run by the next game-state setup does not strip the weapon. loseLife clears it
         * again, so it lasts for one call.
         */
        public boolean keepWeapon=false;

        private final contra4 midlet;

        /**
         * Puts the player back in play at x 120, y 126 and charges one life. It also runs in the
         * game-state setup, so entering play spends a life: the title's 3 becomes 2 spares, and
         * the third death takes lives below zero and switches to game over. A cleared stage raises
         * lives by one first, so that setup leaves the count unchanged.
         */
        public void loseLife() {
            playerX=120;
            playerY=126;
            playerState=3;
            facing=0;
            // State 3 with timer 8 skips the rising part of a jump, which needs a timer below 6.
            // The player therefore falls straight from y 126, 8 units a frame, and lands on the
            // corridor floor at 190 after 8 frames.
            playerTimer=4*2;
            // spawnTimer counts back up to 30, and hitTimer is left full at 150. Shots hurt the
            // player and enemies fire only when both are full, so this gives 30 frames of blinking
            // safety.
            spawnTimer=0;
            hitTimer=50*3;
            // Drops the weapon to plain kind 0 unless a stage was just cleared.
            if(!keepWeapon) weapon=0;
            keepWeapon=false;
            lives--;
            redrawNeeded=true;
            // Game over once the count goes negative. stateChanged makes state 5 run its one-time
            // setup on the next frame.
            if(lives<0) {
              screenState=5;
              stateChanged=true;
            }
        }

        /**
         * Sixteen samples of a sine wave scaled by 256, one every sixteenth of a turn: index 4 is
         * the peak 256 and index 12 the trough -256. Directions everywhere in the code are indices
         * into this table.
         */
        public short[] sinTable={0,98,181,237,256,237,181,98,0,-98,-181,-237,-256,-237,-181,-98};

        /**
         * Reads (b true) or writes (b false) one 16-bit value in the record store called name. The
         * value is kept in two bytes, low byte first, so only 0 to 65535 round-trips. On any
         * failure the exception is dropped and the val passed in is returned unchanged. This
         * includes a missing record, whose null array throws on access.
         */
        public int storeInt(boolean b,String name,int val) {
          try {
            if(b) {
              byte[] bb=loadRecord(name);
              // Reassembles the low-byte-first pair. Masking both bytes undoes Java's sign
              // extension: stored bytes -6 and 0 give 0xFA, which is 250.
              val=(bb[0]&0x00ff)|((bb[1]<<8)&0xff00);
            }else{
              byte[] bb=new byte[2];
              bb[0]=(byte)(val&0x00ff);
              bb[1]=(byte)((val>>8)&0x00ff);
              // saveRecord overwrites record 1, so each store name holds a single value.
              saveRecord(name,bb,bb.length);
            }
          }catch(Exception e) {

          }
          return val;
        }

        /**
         * Draws a w by h window of image n whose top-left is at (offsetX, offsetY) inside the
         * image, and places it at (x, y) in play-area pixels. The parameters shadow the centring
         * fields, which are reached through this. The call does nothing when x or y is at or past
         * the screen size, or when the window is empty. Callers pass game coordinates already
         * halved.
         */
        public void drawSprite(int n,int x,int y,int offsetX,int offsetY,int w,int h) {
            if(x<screenWidth && y<screenHeight && w>0 && h>0) {
              // The clip keeps only the wanted cell of the sheet. The whole image is drawn shifted
              // left and up by the cell's offset, so only that cell falls inside the clip.
              g.setClip(x+this.offsetX,y+this.offsetY,w,h);
              g.drawImage(img[n],this.offsetX+x-offsetX,this.offsetY+y-offsetY,Graphics.TOP|Graphics.LEFT);
              // Restores the clip to the whole screen so that later draws which set no clip are
              // not cut.
              g.setClip(0,0,screenWidth,screenHeight);
            }
        }

        /**
         * Writes a string using the 7x7 digit cells of img[4], where digit d sits at x 7*d. Every
         * character, digit or not, advances 8 pixels, so padding spaces leave blank cells:
         * padLeft("500",6) draws three gaps and then 5, 0, 0.
         */
        public void drawDigits(String str,int x,int y) {
            int xo=0;
            char[] cs=str.toCharArray();

            for(int c=0;c<cs.length;c++) {
              if(cs[c]>='0' && cs[c]<='9') {
                drawSprite(4,x+xo,y,(cs[c]-'0')*7,0,7,7);
                xo+=8;
              }else{
                xo+=8;
              }
            }
        }

        /**
         * Adds spaces in front up to length n and returns strings already that long unchanged.
         * padLeft("42",6) gives four spaces and then 42.
         */
        public String padLeft(String s,int n) {
            int len=s.length();
            if(n<=len) return s;
            for(int c=0;c<n-len;c++) {
              s=" "+s;
            }
            return s;
        }

        /**
         * When set, the next game frame paints all 30x30 background tiles; otherwise only the
         * middle block is repainted. It also makes paint clear the screen to black first. In
         * corridor rooms the full paint clears it again. In the side-view room it stays set, so
         * the full paint repeats every frame.
         */
        public boolean redrawNeeded;
        /**
         * Selects the stage set, 2 or 4. It names the map and script resources and chooses the
         * rule branches throughout. Corridor rooms, where the view looks into the screen, are
         * stageIndex below 5 for type 2 and below 8 for type 4; the room after them is viewed from
         * the side.
         */
        public int stageType=4;
        /**
         * Number of targets, copied into targetsLeft, for each room of stage type 4, indexed by
         * stageIndex 0 to 8.
         */
        private short[] stageEnemyCounts={1,4,2,2,2,1,1,1,3};
        /**
         * For each corridor room of stage type 4, whether finishing the wave script sets
         * bossActive. bossActive lets the room's fixed targets start shooting.
         */
        private boolean[] waveEndsBoss={true,false,true,false,true,true,true,true};

        /**
         * For each room, the cycle of spawn patterns that updateStageEvents uses for stage type 4.
         * The pattern number picks a formation of type-17 soldiers. Each interval takes the entry
         * at waveStep modulo the row length: room 0 at waveStep 8 takes entry 2, which is pattern
         * 9.
         */
        private short[][] waveScripts={
          {7,8,9,10,11,12},
          {0,4,13,7,8,9,13},
          {8,12,9,12},
          {9,0},

          {8,7,0},
          {0,2,9,0},

          {7,11,9,8,10,9},
          {10,9,12,11,7}
        };

        /**
         * Field 3 holds the weapon value at firing time: its ones digit is the shot kind 0 to 4,
         * and a tens digit of 1 marks the faster upgraded shot. In the side view field 4 is the
         * direction 0 to 15. In corridors it is a depth counter, and for kind 4 its hundreds digit
         * is the lane 0 to 4.
         */
        public short[] bulletData=new short[5*15]; //0:on/off,1:px,2:py,3:type,4:depth
        /**
         * Number of live slots. Every place that sets or clears field 0 adjusts it, and the draw
         * loops do nothing when it is zero.
         */
        public int bulletCount;

        /**
         * Draws, moves and fires the player's bullets in one of two geometries. In corridor rooms
         * bullets start at the player and travel into the screen over a fixed number of depth
         * steps, ending in a spark. In the side-view room they fly in straight lines along a
         * sinTable direction. Each branch then fires on its own when frameCounter reaches the
         * interval; no key is read here.
         */
        public void updateStage() {
          int c;
          int n=0;

          if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) {
            // bullets fly into the screen on the corridor stages
            for(c=0;c<15 && n<bulletCount;c++) {
              if(bulletData[c*5+0]==1) {
                int sy,sx;
                // ma is the number of steps from the player to the back wall: 8 normally, 10 for
                // the circling kind 3, and 2 fewer for upgraded shots. An upgraded kind 0
                // therefore arrives in 6 frames.
                int ma=8;
                if(bulletData[c*5+3]%10==3) ma+=2;
                if(bulletData[c*5+3]>=10) ma-=2;

                // Perspective path: x moves from its start x0 toward 75 + 3*x0/8 as depth goes
                // from 0 to ma, while y rises 40. A shot fired from x0 200 ends at x 150 and one
                // from x0 40 at x 90, so the player's floor from 40 to 200 narrows onto the back
                // wall from 90 to 150.
                sx=bulletData[c*5+1]+(75-bulletData[c*5+1]*5/8)*bulletData[c*5+4]/ma;
                sy=bulletData[c*5+2]-40*bulletData[c*5+4]/ma;
                if(bulletData[c*5+3]%10==3) {
                  // Kind 3 circles: its start point is moved 16 units in x and 8 in y along a
                  // sinTable phase driven by frameCounter and the slot index, then projected the
                  // same way. Shots in neighbouring slots therefore circle out of step.
                  sx=bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256+(75-(bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256)*5/8)*bulletData[c*5+4]/ma;
                  sy=bulletData[c*5+2]+8*sinTable[(8+(24-frameCounter+c)*4)%16]/256-40*bulletData[c*5+4]/ma;
                }else if(bulletData[c*5+3]%10==4) {
                  // Spread shots: the hundreds digit of field 4 is the lane and the rest is the
                  // depth. The lane moves the end point by 6*(lane-2), so lanes 0 to 4 land at
                  // -12, -6, 0, 6 and 12 units from the plain end point.
                  sx=bulletData[c*5+1]+(75+6*(bulletData[c*5+4]/100-2)-bulletData[c*5+1]*5/8)*(bulletData[c*5+4]%100)/ma;
                  sy=bulletData[c*5+2]-40*(bulletData[c*5+4]%100)/ma;
                }

                // Depth advances only while unpaused; the shot is still drawn at its current
                // depth.
                if(!paused) bulletData[c*5+4]++;
                // Past the back wall the slot is freed and a type-12 spark marks the end. Depth
                // was already incremented, so the spark's y uses depth minus one, the last drawn
                // position.
                if(bulletData[c*5+4]%100>ma) {
                  bulletData[c*5+0]=0;
                  bulletCount--;
                  addObject(12,sx,bulletData[c*5+2]-40*((bulletData[c*5+4]-1)%100)/ma,0,0,0);
                }else{
                  // Sprite cell by shot kind; kinds 1 and 4 share a cell. Taking 8 off before
                  // halving centres the 8-pixel cell on the shot's point.
                  switch(bulletData[c*5+3]%10) {
                    case 0:
                      drawSprite(25,(sx-8)/2,(sy-8)/2,16,16,8,8);
                    break;
                    case 1:
                    case 4:
                      drawSprite(25,(sx-8)/2,(sy-8)/2,24,16,8,8);
                    break;
                    case 2:
                      // Kind 2 picks one of three cells from the shot's starting x: below 100,
                      // below 140, or up to 200.
                      if(bulletData[c*5+1]<100) drawSprite(25,(sx-4)/2,(sy-8)/2,76,16,4,8);
                      else if(bulletData[c*5+1]<140) drawSprite(25,(sx-8)/2,(sy-8)/2,56,16,8,8);
                      else if(bulletData[c*5+1]<=200) drawSprite(25,(sx-4)/2,(sy-8)/2,72,16,4,8);
                    break;
                    case 3:
                      drawSprite(25,(sx-8)/2,(sy-8)/2,32,16,8,8);
                    break;
                    default:
                    break;
                  }
                }
              }
            }
            if(!paused) {
              // rr is the fire interval in frames: every 2nd frame, or every 6th for the spread
              // kind 4.
              int rr=2;
              if(weapon%10==3) rr=2;
              else if(weapon%10==4) rr=6;
              if(frameCounter%rr==0) {
                // Here ma caps the bullets in flight: 4, or 6 for kind 1, 1 for kind 2 (so it
                // fires only into an empty field) and 3 for kind 3. Kind 4 counts volleys of five
                // through bulletCount/5. With 15 slots its cap of 4 is never reached, so free
                // slots are the only limit.
                int ma=4;

                if(weapon%10==1) ma=6;
                else if(weapon%10==2) ma=1;
                else if(weapon%10==3) ma=3;
                n=bulletCount;
                if(weapon%10==4) n=bulletCount/5;
                // No shots while the player is in state 5 or above (hit, dead, state 8 or walking
                // forward), after the boss falls, or once the room's targets are gone (stagePhase
                // 2 and up).
                if(n>=ma || playerState>=5 || bossDefeated || stagePhase>=2) return;
                int sx,sy;
                int dd=weapon%10;

                // Muzzle point: 46 units above the feet when standing, 12 when jumping, 34 when
                // crouching.
                sx=playerX;
                sy=playerY-46;
                if(playerState==3) {//jump
                  sy=playerY-12;
                }else
                if(playerState==1) {//crouch
                  sy=playerY-34;
                }
                // Kinds 0 and 1 launch one shot at depth 0.
                if(dd==0 || dd==1) {
                  spawnBullet(sx,sy,0,weapon);
                }else
                if(dd==4) {
                  spawnBullet(sx,sy,200,weapon);
                  if(bulletCount<14) {
                    spawnBullet(sx,sy,100,weapon);
                    spawnBullet(sx,sy,300,weapon);
                  }
                  if(bulletCount<14) {
                    spawnBullet(sx,sy,0,weapon);
                    spawnBullet(sx,sy,400,weapon);
                  }
                }else
                if(dd==2) {
                  // Kind 2 fires three shots with starting depths 1, 0 and -1, so they follow the
                  // same path one step apart.
                  spawnBullet(sx,sy,1,weapon);
                  spawnBullet(sx,sy,0,weapon);
                  spawnBullet(sx,sy,-1,weapon);
                }else
                if(dd==3) {
                  // Kind 3 starts two depth steps in.
                  spawnBullet(sx,sy,2,weapon);
                }
              }

            }
            return;
          }

          // Side-view pass: x is a world coordinate made relative to the view by scrollX, and y is
          // used as it is.
          for(c=0;c<15 && n<bulletCount;c++) {
            if(bulletData[c*5+0]==1) {
              int sy,sx;
              sx=bulletData[c*5+1]-scrollX;
              sy=bulletData[c*5+2];
              // Kind 3 circles its moving centre by 16 units along a phase tied to frameCounter
              // and the slot index.
              if(bulletData[c*5+3]%10==3) {
                sx+=16*sinTable[(4+(24-frameCounter+c)*4)%16]/256;
                sy+=16*sinTable[(8+(24-frameCounter+c)*4)%16]/256;
              }
              switch(bulletData[c*5+3]%10) {
                case 0:
                  drawSprite(25,(sx-8)/2,(sy-8)/2,16,16,8,8);
                break;
                case 1:
                case 4:
                  drawSprite(25,(sx-8)/2,(sy-8)/2,24,16,8,8);
                break;
                case 2:
                  // Kind 2 takes one of four cells chosen by its direction divided by 2.
                  drawSprite(25,(sx-8)/2,(sy-8)/2,16*(5+bulletData[c*5+4]/2%4)/2,16,8,8);
                break;
                case 3:
                  drawSprite(25,(sx-8)/2,(sy-8)/2,16*2,16,8,8);
                break;
                default:
                break;
              }

              // Speed in units per frame: 12, or 16 when upgraded, and 4 less for the circling
              // kind.
              int ma=12;
              if(bulletData[c*5+3]>=10) ma+=4;
              if(bulletData[c*5+3]%10==3) ma-=4;
              if(!paused) {
                // sinTable holds a 16-step sine scaled by 256. Index+4 gives the cosine for x, and
                // index+8 points along y. Direction 0 moves right, 4 moves up, and 12 moves down.
                bulletData[c*5+1]+=ma*sinTable[(4+bulletData[c*5+4])%16]/256;
                bulletData[c*5+2]+=ma*sinTable[(8+bulletData[c*5+4])%16]/256;

                int xx=bulletData[c*5+1]-scrollX;
                // Freed once it leaves the range -10 to 249, horizontally relative to the view or
                // vertically.
                if(xx<-10 || xx>=250 || bulletData[c*5+2]<-10 || bulletData[c*5+2]>=250) {
                  bulletData[c*5+0]=0;
                  bulletCount--;
                }
              }
            }
          }
          if(!paused) {
            // Every 3rd frame in the side view. The cap ma below works as in the corridor branch.
            int rr=3;
            if(weapon%10==3) rr=3;
            if(frameCounter%rr==0) {
              int ma=4;

              if(weapon%10==1) ma=6;
              else if(weapon%10==2) ma=1;
              else if(weapon%10==3) ma=3;
              n=bulletCount;
              if(weapon%10==4) n=bulletCount/5;
              // Unlike the corridor branch, firing goes on after the room's targets are gone.
              if(n>=ma || playerState>=5 || bossDefeated) return;
              int sx,sy;
              int dd=weapon%10;

              sx=playerX;
              sy=playerY-22;
              // stationary is true when no sideways key is held this frame. A moving player on the
              // ground fires from a gun held out to the side (17 units) or raised at a diagonal
              // (18 across, 38 up), chosen by aimDir.
              if(!stationary) {
                if(playerState==0) {
                  if(aimDir==4) {
                    sx=playerX-17;
                    sy=playerY-22;
                  }else if(aimDir==0) {
                    sx=playerX+17;
                    sy=playerY-22;
                  }else if(aimDir==1) {
                    sx=playerX+18;
                    sy=playerY-38;
                  }else if(aimDir==3) {
                    sx=playerX-18;
                    sy=playerY-38;
                  }
                }else
                if(playerState==3) {//jump
                  // A jumping shot leaves 16 units above the feet whatever the aim.
                  sy=playerY-16;
                }
              }else{
                // Standing still, the player aims straight up (aimDir 2), so the shot starts 48
                // units above the feet.
                sy=playerY-48;
                if(playerState==3) {//jump
                  sy=playerY-16;
                }
              }
              // aimDir 0 to 4 is doubled into sinTable steps: right 0, up-right 2, up 4, up-left
              // 6, left 8.
              if(dd==0 || dd==1) {
                spawnBullet(sx,sy,aimDir*2,weapon);
              }else
              if(dd==4) {
                // Spread fans out one and two table steps (22.5 and 45 degrees) on each side of
                // the aim.
                spawnBullet(sx,sy,aimDir*2,weapon);
                if(bulletCount<14) {
                  spawnBullet(sx,sy,(aimDir*2+1)%16,weapon);
                  spawnBullet(sx,sy,(aimDir*2+15)%16,weapon);
                }
                if(bulletCount<14) {
                  spawnBullet(sx,sy,(aimDir*2+2)%16,weapon);
                  spawnBullet(sx,sy,(aimDir*2+14)%16,weapon);
                }
              }else
              if(dd==2) {
                // Kind 2 places three shots 8 units apart along the line of the aim, so they
                // travel as a short stream.
                spawnBullet(sx+8*sinTable[(4+aimDir*2)%16]/256,sy+8*sinTable[(8+aimDir*2)%16]/256,aimDir*2,weapon);
                spawnBullet(sx,sy,aimDir*2,weapon);
                spawnBullet(sx-8*sinTable[(4+aimDir*2)%16]/256,sy-8*sinTable[(8+aimDir*2)%16]/256,aimDir*2,weapon);
              }else
              if(dd==3) {
                spawnBullet(sx,sy,aimDir*2,weapon);
              }
            }
          }
        }

        /**
         * Takes the first free slot and records position, direction or depth, and weapon value,
         * each cut to a short. When all 15 slots are live the shot is dropped without notice.
         */
        public void spawnBullet(int sx,int sy,int aimDir,int n) {
          if(bulletCount>=15) return;
          for(int c=0;c<15;c++) {
            if(bulletData[c*5+0]==0) {
              bulletData[c*5+0]=1;
              bulletData[c*5+1]=(short)sx;
              bulletData[c*5+2]=(short)sy;
              bulletData[c*5+4]=(short)aimDir;
              bulletData[c*5+3]=(short)n;
              bulletCount++;
              return;
            }
          }
        }

        /**
         * Background map for the stage: 6*30*30 bytes, six screens of 30 columns by 30 rows,
         * stored column by column. A screen starts at mapScroll/8*30, so mapScroll 240 skips the
         * 30 columns (900 bytes) of the first screen.
         */
        public byte[] mapData;
        /**
         * Object placement script: four-byte records of room, x/8, y/8 and type, read in order.
         * scriptPos is kept across rooms, so the records must be sorted by room.
         */
        public byte[] scriptData;
        public int scriptPos;
        public int scriptAux;

        /**
         * Adds the objects scripted for the current room and stops at the first record of a later
         * room, leaving scriptPos there for the next call. Records of earlier rooms are skipped. A
         * record 3,10,12,21 read in room 3 adds a type-21 object at x 80, y 96.
         */
        public void runScript() {
          while(scriptPos<(scriptData.length/4) && scriptData[scriptPos*4]<=stageIndex) {
            if(scriptData[scriptPos*4]==stageIndex) {
              addObject(scriptData[scriptPos*4+3],scriptData[scriptPos*4+1]*8,scriptData[scriptPos*4+2]*8,0,0,0);
            }
            scriptPos++;
          }
        }

        /**
         * Player position in game units. y is the feet; the corridor floor is at 190.
         */
        public int playerX,playerY;
        /**
         * State 8 lasts 10 frames and is entered by pressing up before the room is cleared; the
         * player can still be hit in it. State 9 is the 12-frame walk to the next corridor screen.
         * States 5 and up stop firing.
         */
        public int playerState; //0=ground 1=crouch 3=jump 6=hit 7=dead
        /**
         * facing: 0 right, 1 left; it picks the running sprite row. aimDir: 0 right, 1 up-right, 2
         * up, 3 up-left, 4 left. aimDir is reset to 2 every game frame before input is read.
         */
        public int facing,aimDir;
        public int playerTimer;
        /**
         * Ones digit is the shot kind 0 to 4, and tens digit 1 means upgraded. Copied into each
         * new bullet.
         */
        public int weapon;
        /**
         * Counts up to 30 after a respawn. While it is below 30 the player blinks, enemies hold
         * fire and shots do not hurt.
         */
        public int spawnTimer;
        /**
         * Counts up to 150. Weapon item 5 sets it to 0, which gives 150 frames of the same
         * protection from shots.
         */
        public int hitTimer;
        public int lives;
        /**
         * World x of the view's left edge. It is subtracted from object and bullet x before
         * drawing and before hit tests against the player. The game-state setup sets it to 0.
         */
        public int scrollX;

        /**
         * Offset of the shown map screen in game units, a multiple of 240 chosen from stagePhase
         * each frame.
         */
        public int mapScroll;
        /**
         * 1 plays sounds and 0 mutes them. It also picks the on/off image img[10+musicOn] on the
         * options screen.
         */
        public int musicOn;

        /**
         * Stores a new object in the first free slot (prev field -1), links it at the tail and
         * returns the slot. Returns -1 when all 60 slots are taken or when anything throws. The
         * pool must first be reset by the game-state setup, since new array slots hold 0 in the
         * prev field and so look taken. List ends are marked with -2, because -1 means free.
         */
        public int addObject(int n,int x,int y,int ext,int ext2,int ext3) {
          try{
          int c,d=0;
          boolean found=false;
          for(c=0;c<60;c++) {
            if(objectData[c*8+6]==-1) {
              d=c;
              found=true;
              break;
            }
          }
          if(!found) return -1;
          objectData[d*8+0]=n;
          objectData[d*8+1]=x;
          objectData[d*8+2]=y;
          objectData[d*8+3]=ext;
          objectData[d*8+4]=ext2;
          objectData[d*8+5]=ext3;
          // An empty list makes the new slot both head and tail, with no neighbours.
          if(objectCount==0) {
            objectHead=d;
            objectTail=d;
            objectData[d*8+6]=-2;
            objectData[d*8+7]=-2;
          }else{
            objectData[objectTail*8+7]=d;
            objectData[d*8+6]=objectTail;
            objectData[d*8+7]=-2;
            objectTail=d;
          }
          objectCount++;
          return d;

          }catch(Exception e) {
          }
          return -1;
        }

        public int lastRemovedPrev,lastRemovedNext;

        /**
         * Unlinks slot n and marks it free, ignoring slots that are already free, so a second
         * removal does nothing. The old neighbours are kept in lastRemovedPrev and
         * lastRemovedNext, so a loop standing on this slot can still find the next object. Fields
         * 0 to 5 are left untouched, so callers may still read them afterwards.
         */
        public void removeObject(int n) {
          try{
          int d=n;
          if(objectData[d*8+6]==-1) return;
          // Head or tail moves to the neighbour, which is -2 when the list becomes empty.
          // addObject rebuilds both when objectCount is 0.
          if(objectHead==d) {
            objectHead=objectData[d*8+7];
          }
          if(objectTail==d) {
            objectTail=objectData[d*8+6];
          }
          if(objectData[d*8+6]>=0) objectData[objectData[d*8+6]*8+7]=objectData[d*8+7];
          if(objectData[d*8+7]>=0) objectData[objectData[d*8+7]*8+6]=objectData[d*8+6];
          lastRemovedPrev=objectData[d*8+6];
          lastRemovedNext=objectData[d*8+7];
          objectData[d*8+6]=-1;
          objectData[d*8+7]=-1;
          objectCount--;
          }catch(Exception e) {
          }
        }

        /**
         * Number of live objects; each list walk takes this many steps.
         */
        public int objectCount;
        /**
         * Slot indices of the first and last live objects.
         */
        public int objectHead,objectTail;
        public int objectData[]=new int[60*8]; //0:type,1:px,2:py,3:ext,4:ext2,5:ext3,6:prev,7:next

        /**
         * Draws every object in list order and updates it unless paused; used in the side-view
         * room. The step count is fixed on entry, so objects added during the pass are reached
         * only when earlier ones were removed in it.
         */
        public void updateObjects() {
            int c,o;
            o=objectHead;
            int n=objectCount;
            for(c=0;c<n;c++) {
              drawObject(o);
              if(!paused) updateObject(o);
              // a removed object has no link left, continue from the last removed one's successor
              o=objectData[8*o+7];
              if(o==-1) o=lastRemovedNext;
            }
        }

        /**
         * Corridor rooms draw in two passes. This pass draws everything except enemy shots (type
         * 15), and drawShotsAndUpdateObjects draws the shots after the player so they appear on
         * top.
         */
        public void drawObjectsBehindPlayer() {
            int c,o;
            o=objectHead;
            int n=objectCount;
            for(c=0;c<n;c++) {
              if(objectData[o*8+0]!=15) drawObject(o);
              o=objectData[8*o+7];
              if(o==-1) o=lastRemovedNext;
            }
        }

        /**
         * Second corridor pass: draws only the enemy shots, now over the player, and updates every
         * object unless paused.
         */
        public void drawShotsAndUpdateObjects() {
            int c,o;
            o=objectHead;
            int n=objectCount;
            for(c=0;c<n;c++) {
              if(objectData[o*8+0]==15) drawObject(o);
              if(!paused) updateObject(o);
              o=objectData[8*o+7];
              if(o==-1) o=lastRemovedNext;
            }
        }

        /**
         * Corridor hit test. Only bullets exactly at their last depth step (depth modulo 100 equal
         * to ma, the back wall) are tested against the box, using the same projection as
         * updateStage. Each hit frees the bullet and, when b is set, leaves a spark. Returns the
         * number of hits minus one, so -1 means no hit and callers test for 0 or more.
         */
        public int hitBullets(int x,int y,int w,int h,boolean b) {
            int c;
            int ret=-1;

            for(c=0;c<15;c++) {
              if(bulletData[c*5+0]==1) {
                int sx=bulletData[c*5+1],sy=bulletData[c*5+2];
                int ma=8;
                if(bulletData[c*5+3]%10==3) ma+=2;
                if(bulletData[c*5+3]>=10) ma-=2;
                // A bullet is tested on one frame only, because updateStage frees it on the step
                // after it reaches ma.
                if(bulletData[c*5+4]%100==ma) {
                // This x uses all of field 4; for kinds 3 and 4 the lines that follow replace it
                // with their own forms.
                sx=bulletData[c*5+1]+(75-bulletData[c*5+1]*5/8)*bulletData[c*5+4]/ma;
                sy=bulletData[c*5+2]-40*(bulletData[c*5+4]%100)/ma;
                if(bulletData[c*5+3]%10==3) sx=bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256+(75-(bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256)*5/8)*bulletData[c*5+4]/ma;
                else
                if(bulletData[c*5+3]%10==4) sx=bulletData[c*5+1]+(75+6*(bulletData[c*5+4]/100-2)-bulletData[c*5+1]*5/8)*(bulletData[c*5+4]%100)/ma;
                // Inclusive box test on the single projected point.
                if(sx>=x && sx<=x+w && sy>=y && sy<=y+h) {
                  if(b) {
                    addObject(12,sx,sy,0,0,0);
                  }
                  killBullet(c);
                  ret++;
                }
                }
              }
            }
            return ret;
        }

        /**
         * Tests only bullets that started at y 156 or below. A standing shot, 46 above feet at
         * 190, starts at 144 and is skipped; a crouching shot starts at 156 and is tested. Unlike
         * hitBullets, these are tested at every depth. A spark is always added whatever b says,
         * and the return value is as in hitBullets.
         */
        public int hitBulletsBelow(int x,int y,int w,int h,boolean b) {
            int c;
            int ret=-1;

            for(c=0;c<15;c++) {
              if(bulletData[c*5+0]==1) {
                if(bulletData[c*5+2]<156) continue;

                int ma=8;
                if(bulletData[c*5+3]%10==3) ma+=2;
                if(bulletData[c*5+3]>=10) ma-=2;

                int sx,sy;
                sy=bulletData[c*5+2]-40*(bulletData[c*5+4]%100)/ma;
                sx=bulletData[c*5+1]+(75-bulletData[c*5+1]*5/8)*bulletData[c*5+4]/ma;
                if(bulletData[c*5+3]%10==3) sx=bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256+(75-(bulletData[c*5+1]+16*sinTable[(4+(24-frameCounter+c)*4)%16]/256)*5/8)*bulletData[c*5+4]/ma;
                else
                if(bulletData[c*5+3]%10==4) sx=bulletData[c*5+1]+(75+6*(bulletData[c*5+4]/100-2)-bulletData[c*5+1]*5/8)*(bulletData[c*5+4]%100)/ma;
                if(sx>=x && sx<=x+w && sy>=y && sy<=y+h) {
                    addObject(12,sx,sy,0,0,0);
                    killBullet(c);
                    ret++;
                }
              }
            }
            return ret;
        }

        /**
         * Tests side-view bullets. For a circling bullet, type 3, the box grows by one pixel on
         * each side.
         */
        public int hitBulletsSide(int x,int y,int w,int h,boolean b) {
            int i;
            int ret=-1;

            for(i=0;i<15;i++) {
              if(bulletData[i*5+0]==1) {
                // Circling shots are tested at their drawn position, with the same offset that
                // updateStage applies.
                int sx=bulletData[i*5+1],sy=bulletData[i*5+2],e=0;
                if(bulletData[i*5+3]%10==3) {
                  sx+=16*sinTable[(4+(24-frameCounter+i)*4)%16]/256;
                  sy+=16*sinTable[(8+(24-frameCounter+i)*4)%16]/256;
                  e=1;
                }

                if(sx>=x-e && sx<=x+w+e && sy>=y-e && sy<=y+h+e) {
                  if(b) {
                    addObject(12,sx,sy,0,0,0);
                  }
                  killBullet(i);
                  ret++;
                }
              }
            }
            return ret;
        }

        /**
         * Frees bullet slot n. The caller must pass a live slot, since bulletCount drops on every
         * call.
         */
        public void killBullet(int n) {
            bulletData[n*5+0]=0;
            bulletCount--;
        }

        /**
         * Contact test with no side effect, used for pickups and for touch damage that its callers
         * apply themselves.
         */
        public boolean hitPlayer(int x,int y,int w,int h) {
            return hitPlayerRect(x,y,w,h,false);
        }

        /**
         * Tests a rectangle against the player's 16 by 16 box, whose top is 28 above the feet when
         * standing or in state 8 and 20 above when jumping. For shots (bullet true) a crouching
         * player has no box, so shots pass over. The player is also immune in states 5 and up
         * except 8, while spawnTimer or hitTimer is still counting, and after the boss falls. A
         * shot that lands switches the player to the hit state 6.
         */
        public boolean hitPlayerRect(int x,int y,int w,int h,boolean bullet) {
          int xs=16,ys=0,xo=playerX-8,yo=playerY;
          if(playerState==0 || playerState==8) {
            ys=16;yo=playerY-28;
          }else if(playerState==3) {
            ys=16;yo=playerY-20;
          }else if(playerState==1 && !bullet) {
            ys=16;yo=playerY-28;
          }
          if(playerState>=5 && playerState!=8 || ys<=0 || ((spawnTimer!=10*3 || hitTimer!=50*3)&&bullet) || bossDefeated) return false;

          boolean b=false;
          int c=0;

          // rectsOverlap tests only the second rectangle's edges against the first, so the wider
          // one goes first. A 2-wide shot is thus tested by checking whether its edges fall inside
          // the player's box.
          if(w>=xs) {
            b=rectsOverlap(x,y,w,h,xo,yo,xs,ys);
          }else {
            b=rectsOverlap(xo,yo,xs,ys,x,y,w,h);
          }

          if(b && bullet) {
            playerState=6;
            playerTimer=1;
          }

          return b;
        }

        /**
         * True when a vertical edge of the second rectangle lies within the first's x span and
         * either a horizontal edge lies within its y span or the second spans it from top to
         * bottom. Only the second rectangle's edges are checked, so hitPlayerRect passes the wider
         * rectangle first.
         */
        public boolean rectsOverlap(int x,int y,int w,int h,int x2,int y2,int w2,int h2) {
          if((x2>=x && x2<=x+w || x2+w2>=x && x2+w2<=x+w) && (y2>=y && y2<=y+h || y2+h2>=y && y2+h2<=y+h)) {
            return true;
          }
          if((x2>=x && x2<=x+w || x2+w2>=x && x2+w2<=x+w) && y2<=y && y2+h2>=y+h) {
            return true;
          }
          return false;
        }

        /**
         * Angle, in angleBetween's 64-step units, from (x, y) to a point 24 above the player's
         * feet.
         */
        public int angleIndex(int x,int y) {
            return angleBetween(x,y,playerX,playerY-24);
        }

        /**
         * Returns an angle from 0 to 63, with 64 steps to the full turn. 0 points along +y, 16
         * along +x, 32 along -y and 48 along -x. The deltas are halved until both lie within
         * -7..7, so the 8x8 angleTable can be indexed directly.
         */
        public int angleBetween(int x,int y,int x2,int y2) {
            int dx,dy;
            dx=x2-x;dy=y2-y;
            // Halving keeps the ratio roughly. For dx 40 and dy -20, this loop gives 10 and -5;
            // the loop below halves again to 5 and -2. The result is 32 minus row 2, column 5,
            // which is 12, so 20, a little above straight right.
            while(!(8>dy && -8<dy)) {
              dx/=2;
              dy/=2;
            }
            if(0<=dx) {
              while(8<=dx) {
                dx/=2;
                dy/=2;
              }
              // The table row is |dy| and the column |dx|. The four quadrants mirror it:
              // below-right as it is, above-right counted back from 32, below-left back from 64,
              // above-left on from 32. dx and dy both 0 give 0, straight down.
              if(0<=dy) return angleTable[dx+dy*8];
              return 32-angleTable[dx-dy*8];
            }else{
              while(-8>=dx) {
                dx/=2;
                dy/=2;
              }
              if(0<=dy) return 64-angleTable[-dx+dy*8];
              return 32+angleTable[-dx-dy*8];
            }
        }

        /**
         * Rows are dy 0 to 7 and columns dx 0 to 7. Each entry is the angle from +y toward +x in
         * 64ths of a turn: 16 along the x axis and 8 on the diagonal, so row 3, column 3 is 8.
         */
        public int angleTable[]={
          0,16,16,16,16,16,16,16,
          0,8,11,12,13,13,14,14,
          0,4,8,10,11,12,12,13,
          0,3,5,8,9,10,11,11,
          0,2,4,6,8,9,10,10,
          0,2,3,5,6,8,8,9,
          0,1,3,4,5,7,8,8,
          0,1,2,4,5,6,7,8,
        };

        /**
         * Runs when a room's targets are gone and when the boss falls. Weapon items, sparks and
         * explosions (types 11 to 14) stay, and so does type 22, which removes itself once
         * stagePhase reaches 5. Type 8 gets fields 3 and 5 set to 2 and 0. Soldiers (17, 18)
         * become type-13 blasts, types 5, 9, 20 and 30 become type-14 explosions, and everything
         * else is removed.
         */
        public void clearRoomObjects() {
            int n,o;
            int c;

            o=objectHead;
            n=objectCount;

            activeSpecials=0;

            for(c=0;c<n;c++) {
              int sy=objectData[o*8+2];
              int sx2=objectData[o*8+1];
              if(objectData[o*8+0]==12 || objectData[o*8+0]==13 || objectData[o*8+0]==14 || objectData[o*8+0]==11) {
              }else
              if(objectData[o*8+0]==8) {
                objectData[o*8+3]=2;
                objectData[o*8+5]=0;
              }else
              if(objectData[o*8+0]==5) {
                addObject(14,sx2+16,sy+16,0,0,0);
                removeObject(o);
              }else
              if(objectData[o*8+0]==9) {
                addObject(14,sx2+8,sy+4,0,0,0);
                removeObject(o);
              }else
              if(objectData[o*8+0]==20) {
                addObject(14,sx2,sy,0,0,0);
                removeObject(o);
              }else
              if(objectData[o*8+0]==30) {
                addObject(14,sx2,sy,0,0,0);
                removeObject(o);
              }else
              if(objectData[o*8+0]==22) {
              }else
              if(objectData[o*8+0]==17 || objectData[o*8+0]==18) {
                addObject(13,sx2,sy,0,0,0);
                removeObject(o);
              }else
                removeObject(o);
              o=objectData[8*o+7];
              if(o==-1) o=lastRemovedNext;
            }
        }

        /**
         * Removes uncollected weapon items (type 11) when the player first walks out of a cleared
         * room, and zeroes activeSpecials.
         */
        public void clearWeaponItems() {
            int n,o;
            int c;

            o=objectHead;
            n=objectCount;

            activeSpecials=0;

            for(c=0;c<n;c++) {
              if(objectData[o*8+0]==11) {
                removeObject(o);
              }
              o=objectData[8*o+7];
              if(o==-1) o=lastRemovedNext;
            }
        }

        /**
         * stagePhase drives one room: 0 runs the script, 1 is the fight, and the last target
         * raises it to 2, which clears the room. Phases 3 to 8 advance one per frame, with phase 5
         * adding four explosions at fixed points, and 9 waits for the player. Each walk forward
         * adds one, and mapScroll shows a new corridor screen at 10, 11 and 12. A walk that ends
         * at 13 enters the next room.
         */
        public int stagePhase, stageIndex;

        /**
         * Spawns enemies once every spawnInterval frames (when spawnCounter is 0) during phase 1
         * while spawning is on. In the final room of stage type 4 it also runs the side guns every
         * frame. For stage type 4, set (room, waveStep) pairs bring a single type-18 carrier whose
         * field 3 becomes the kind of weapon it drops. Other steps take a pattern from
         * waveScripts. After the 35th step spawning stops, and waveEndsBoss decides whether
         * bossActive is set.
         */
        public void updateStageEvents() {
            if(spawnCounter==0) {
            short n=0;

            if(stagePhase==1 && spawning) {
              // Stage type 2 derives the pattern from waveStep directly. Room 0 alternates
              // patterns 0 and 1 with a carrier at step 2 and ends after 14 steps. Room 1 repeats
              // every 4 steps and ends after 28, room 3 every 3 and ends after 21, and room 4
              // every 5 and ends after 35. Room 2 has no carrier and never sets bossActive.
              if(stageType==2) {
                  if(stageIndex==0) {
                    if(waveStep%2==0) n=0;
                    else n=1;
                    // The carrier step returns before any pattern is placed, so that interval
                    // spawns only the carrier.
                    if(waveStep==2) {
                      waveStep++;
                      addObject(18,164,108,1,1,0);
                      return;
                    }else{
                      waveStep++;
                      if(waveStep/2==7) {
                        spawning=false;
                        bossActive=true;
                      }
                    }
                  }else
                  if(stageIndex==1) {
                    if(waveStep%4==0) n=0;
                    else if(waveStep%4==1) n=2;
                    else n=1;
                    if(waveStep==4) {
                      waveStep++;
                      addObject(18,164,108,0,1,0);
                      return;
                    }else{
                      waveStep++;
                      if(waveStep/4==7) {
                        spawning=false;
                        bossActive=true;
                      }
                    }
                  }else
                  if(stageIndex==2) {
                    if(waveStep%2==0) n=3;
                    else n=4;
                    waveStep++;
                    if(waveStep/2==7) {
                      spawning=false;
                    }
                  }else
                  if(stageIndex==3) {
                    if(waveStep%3==0) n=0;
                    else if(waveStep%3==1) n=2;
                    else {n=4;}
                    if(waveStep==6) {
                      waveStep++;
                      addObject(18,164,108,0,1,0);
                      return;
                    }else{
                      waveStep++;
                      if(waveStep/3==7) {
                        spawning=false;
                        bossActive=true;
                      }
                    }
                  }else
                  if(stageIndex==4) {
                    if(waveStep%5==0) n=0;
                    else if(waveStep%5==1) n=2;
                    else if(waveStep%5==2) { n=5;}
                    else if(waveStep%5==3) { n=5;}
                    else {n=6;}
                    if(waveStep==5) {
                      waveStep++;
                      addObject(18,164,108,3,1,0);
                      return;
                    }else{
                      waveStep++;
                      if(waveStep/5==7) {
                        spawning=false;
                        bossActive=true;
                      }
                    }
                  }
              }else if(stageType==4) {
                  if(stageIndex==1 && waveStep==7) {
                    waveStep++;
                    addObject(18,164,108,3,1,0);
                    return;
                  }else
                  if(stageIndex==2 && waveStep==6) {
                    waveStep++;
                    addObject(18,76,108,2,0,0);
                    return;
                  }else
                  if(stageIndex==3 && waveStep==5) {
                    waveStep++;
                    addObject(18,164,108,5,1,0);
                    return;
                  }else
                  if(stageIndex==4 && waveStep==2) {
                    waveStep++;
                    addObject(18,164,108,1,1,0);
                    return;
                  }else
                  if(stageIndex==5 && waveStep==4) {
                    waveStep++;
                    addObject(18,164,108,4,1,0);
                    return;
                  }else
                  if(stageIndex==6 && waveStep==5) {
                    waveStep++;
                    addObject(18,76,108,3,0,0);
                    return;
                  }else
                  if(stageIndex==7 && waveStep==6) {
                    waveStep++;
                    addObject(18,76,108,0,0,0);
                    return;
                  }else if(stageIndex<8) {
                    // Room 1's script is 0,4,13,7,8,9,13. At waveStep 9 it takes entry 9 % 7 = 2,
                    // which is pattern 13.
                    n=waveScripts[stageIndex][waveStep%waveScripts[stageIndex].length];
                    waveStep++;
                    if(waveStep==5*7) {
                      spawning=false;
                      if(waveEndsBoss[stageIndex]) bossActive=true;
                    }
                  }
                }

                // Pattern table: type-17 soldiers, with field 3 the behaviour mode and field 4 the
                // direction or squad index, entering at x 76 (left) or 164 (right) and y 108.
                // Patterns 4 and 13 send one mode-3 soldier and turn spawning off. Its death turns
                // spawning back on, so the waves wait until it falls.
                if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) {
                if(n==0) {
                  addObject(17,164,108,1,1,0);
                }
                else if(n==1) {
                  addObject(17,76,108,0,0,0);
                  addObject(17,164,108,0,1,0);
                }
                else if(n==2) {
                  // Pattern 2 is a squad of four, 6 units apart, with indices 0 to 3. Pattern 12
                  // mirrors it from the right with indices 4 to 7.
                  addObject(17,76,108,2,0,0);
                  addObject(17,70,108,2,1,0);
                  addObject(17,64,108,2,2,0);
                  addObject(17,58,108,2,3,0);
                }
                else if(n==3) {
                  addObject(17,164,108,0,1,0);
                }else
                if(n==4) {
                  addObject(17,76,108,3,0,0);
                  spawning=false;
                }else
                if(n==5) {
                  addObject(17,76,108,4,0,0);
                  addObject(17,164,108,4,1,0);
                }else
                if(n==6) {
                  addObject(17,76,108,1,0,0);
                  addObject(17,164,108,1,1,0);
                }else
                if(n==7) {
                  addObject(17,164,108,5,1,0);
                }else
                if(n==8) {
                  addObject(17,76,108,5,0,0);
                }else
                if(n==9) {
                  addObject(17,76,108,1,0,0);
                }else
                if(n==10) {
                  addObject(17,164,108,4,1,0);
                }else
                if(n==11) {
                  addObject(17,76,108,4,0,0);
                }else
                if(n==12) {
                  addObject(17,164,108,2,4,0);
                  addObject(17,170,108,2,5,0);
                  addObject(17,176,108,2,6,0);
                  addObject(17,182,108,2,7,0);
                }else
                if(n==13) {
                  addObject(17,164,108,3,1,0);
                  spawning=false;
                }
              }
            }
            }

            // final stage: guns come in from both sides
            if(stageType==4 && stageIndex==8 && targetsLeft>0) {
              // Each counter runs up while below 100. At 30 it spawns a pair of type-34 guns and
              // jumps to 230; each gun that leaves or dies takes off 100, so the end of the pair
              // brings it back to 30 and counting resumes. At 60 a type-35 pair spawns and the
              // counter is set to 200, which that pair's end returns to 0. The two kinds thus
              // alternate with 30-frame gaps.
              if(upperGunCount<100) {
                upperGunCount++;
                if(upperGunCount==30) {
                  upperGunCount+=200;
                  addObject(34,0,100,0,0,0);
                  addObject(34,240,100,1,0,0);
                }else
                if(upperGunCount==60) {
                  upperGunCount=200;
                  addObject(35,0,100,0,0,0);
                  addObject(35,240,100,1,0,0);
                }
              }

              if(lowerGunCount<100) {
                lowerGunCount++;
                if(lowerGunCount==30) {
                  lowerGunCount+=200;
                  addObject(34,0,156,0,1,0);
                  addObject(34,240,156,1,1,0);
                }else
                if(lowerGunCount==60) {
                  lowerGunCount=200;
                  addObject(35,0,156,0,1,0);
                  addObject(35,240,156,1,1,0);
                }
              }
            }
        }

        /**
         * Loads idln images into img[id] onward from one resource. The resource starts with idln+1
         * big-endian 16-bit offsets, and image c is the next offset[c+1] - offset[c] bytes, read
         * in sequence. Offsets 10, 250, 400 describe two images of 240 and 150 bytes. Slots
         * already filled are skipped in the stream, so a repeat call loads only what was freed.
         * Read and decode failures are printed and the loop goes on.
         */
        public void loadImages(String s,int id,int idln) {
            try {
              InputStream is=getClass().getResourceAsStream(s);
              System.out.println("CI"+idln+","+id);
              int pos,posNext;
              byte[] bb=new byte[(idln+1)*2];
              is.read(bb);
              int c;
              for(c=0;c<idln;c++) {
                  pos=((bb[c*2]<<8)&0xff00)|(bb[c*2+1]&0xff);
                  posNext=((bb[c*2+2]<<8)&0xff00)|(bb[c*2+3]&0xff);
                  int zz=posNext-pos;
                  if(img[id+c]==null) {
                    byte[] b=new byte[zz];
                    try{
                      is.read(b);
                    }catch(Throwable e) {
                      System.out.println("Load Data Eror3");
                    }
                    try{
                      img[id+c]=Image.createImage(b,0,zz);
                    }catch(Throwable e) {
                      System.out.println("Load Data Eror2"+e.toString());
                    }
                  }else{
                    is.skip(posNext-pos);
                  }
              }
              is.close();
              is=null;
           } catch(Exception e) {
             System.out.println("A"+e.toString());
           }
        }

        /**
         * Draws object o by type at its position relative to the view, halving coordinates and
         * centring the cell on the object's point. Animation frames come from frameCounter or from
         * the object's own timers. Types without a case draw nothing.
         */
        public void drawObject(int o) {
            int sx=objectData[o*8+1]-scrollX;
            int sy=objectData[o*8+2];
            int s2;
            switch(objectData[o*8+0]) {
              default:
              break;
              case 11: //weapon item
                // Weapon item: field 4 is its kind 0 to 5, laid out three to a row in the sheet.
                drawSprite(25,(sx-12)/2,(sy-8)/2,(160+objectData[o*8+4]%3*24)/2,(16+(objectData[o*8+4]/3)*16)/2,12,8);
              break;
              case 12:
                drawSprite(25,(sx-8)/2,(sy-8)/2,80,0,8,8);
              break;
              case 13:
                // A type-13 blast shows frames 0 to 2 as field 3 counts to 6; type-14 explosions
                // use frames 3 and 4 over their 4 frames.
                drawSprite(25,(sx-16)/2,(sy-16)/2,(32*(objectData[o*8+3]/2))/2,0,16,16);
              break;
              case 14:
                drawSprite(25,(sx-16)/2,(sy-16)/2,(32*(3+objectData[o*8+3]/2))/2,0,16,16);
              break;
              case 15:
                drawSprite(25,(sx-8)/2,(sy-8)/2,16*0,16,8,8);
              break;
              case 17:
              case 18:
                // Soldier frame mo is a 3-frame walk cycle offset by 4 times field 4. Carriers and
                // mode 1 show frame 8 minus field 4 while field 5 is below 5, and frame 9
                // otherwise. Modes 2 and 3 pick a walking direction row, or frame 3 while stopped,
                // matching their timing in updateObject.
                int mo=frameCounter/2%3+(4*objectData[o*8+4]);
                if(objectData[o*8+3]==1 || objectData[o*8+0]==18) { if(objectData[o*8+5]<5) mo=8-objectData[o*8+4]; else mo=8+1; }
                else if(objectData[o*8+3]==0 || objectData[o*8+3]==4 || objectData[o*8+3]==5) {
                }else
                if(objectData[o*8+3]==2) {
                  if(objectData[o*8+5]<14) {
                    if(objectData[o*8+4]<4) mo=frameCounter/2%3; else mo=4+frameCounter/2%3;
                  }else
                  if(objectData[o*8+5]<18) {
                    mo=3;
                  }else
                  if(objectData[o*8+5]<22) {
                    if(objectData[o*8+4]<2 || objectData[o*8+4]>=6 && objectData[o*8+4]<8) mo=frameCounter/2%3; else mo=4+frameCounter/2%3;
                  }else
                  if(objectData[o*8+5]<26) {
                    mo=3;
                  }else{
                    if(objectData[o*8+4]<2 || objectData[o*8+4]>=6 && objectData[o*8+4]<8) mo=frameCounter/2%3; else mo=4+frameCounter/2%3;

                  }
                }else
                if(objectData[o*8+3]==3) {
                  if(objectData[o*8+5]<6) {
                    if(objectData[o*8+4]==0) mo=frameCounter/2%3; else mo=4+frameCounter/2%3;
                  }else
                  if(objectData[o*8+5]==6) {
                    // Mode 3 at field 5 value 6 uses the same test as updateObject: 11*x/4 - 210
                    // maps a corridor x onto the player's floor.
                    if(objectData[o*8+1] > 11*playerX/4-210) mo=4+frameCounter/2%3; else mo=frameCounter/2%3;
                  }else {
                    mo=3;
                  }
                }

                // clip the sprite at the corridor walls
                int xx=sx-12,drw=24;
                s2=24*(mo%10);
                // The visible gap runs from x 88 to 152. A sprite centred at 150 keeps 14 of its
                // 24 units (7 pixels), and one at 90 starts 10 units into its cell.
                if(sx>140) { xx=sx-12;drw=24-(sx-140);s2=24*(mo%10); }else
                if(sx<100) { xx=sx-12+(100-sx);drw=24-(100-sx);s2=24*(mo%10)+(100-sx); }
                // Type 17 uses the first row of img[24]; carriers (type 18) use the row below.
                if(objectData[o*8+0]==17) { drawSprite(24,xx/2,(sy-12)/2,s2/2,0,drw/2,12); }else
                if(objectData[o*8+0]==18) { drawSprite(24,xx/2,(sy-12)/2,s2/2,12,drw/2,12); }
              break;
              case 20:
                // Type 20 shows closed below 16, two opening frames up to 19, and an animated open
                // frame at 20.
                if(objectData[o*8+3]==20) drawSprite(26,(sx-8)/2,(sy-8)/2,((2+frameCounter/2%3)%5*16)/2,((2+frameCounter/2%3)/5*16)/2,8,8);
                else
                if(objectData[o*8+3]<16) drawSprite(26,(sx-8)/2,(sy-8)/2,0,0,8,8);
                else
                if(objectData[o*8+3]<18) drawSprite(26,(sx-8)/2,(sy-8)/2,0,8,8,8);
                else
                if(objectData[o*8+3]<20) drawSprite(26,(sx-8)/2,(sy-8)/2,8,0,8,8);
              break;
              case 21:
              case 33:
                // Types 21 and 33 open while field 3 goes from 46 to 49 and animate once it
                // reaches 50.
                if(objectData[o*8+3]==25*2) drawSprite(26,(sx-8)/2,(sy-8)/2,((7+frameCounter/2%3)%5*16)/2,((7+frameCounter/2%3)/5*16)/2,8,8);
                else
                if(objectData[o*8+3]<23*2) drawSprite(26,(sx-8)/2,(sy-8)/2,0,0,8,8);
                else
                if(objectData[o*8+3]<24*2) drawSprite(26,(sx-8)/2,(sy-8)/2,0,8,8,8);
                else
                if(objectData[o*8+3]<25*2) drawSprite(26,(sx-8)/2,(sy-8)/2,8,8,8,8);
              break;
              case 22:
	        drawSprite(26,(sx-32)/2,(sy)/2,0,20,32,4);
              break;
              case 23:
	        drawSprite(26,(sx-12)/2,(sy-12)/2,(24*(frameCounter/2%3))/2,24,12,12);
              break;
	      case 24:
                // Type 24 switches to its second animation once its 50-frame timer has run out.
                if(objectData[o*8+3]<25*2) drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((0+frameCounter/2%3)%3))/2,(32*((0+frameCounter/2%3)/3))/2,16,16);
                else drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((9+frameCounter/2%3)%3))/2,(32*((9+frameCounter/2%3)/3))/2,16,16);
              break;
              case 25:
                // Type 25's frames follow its 40-step cycle: closed below 26, opening until 28,
                // open from 28 to 37 (the window in which hits count), and closing until 39.
                if(objectData[o*8+3]<13*2) drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((0+frameCounter/2%3)%3))/2,(32*((0+frameCounter/2%3)/3))/2,16,16);
                else
                if(objectData[o*8+3]<14*2) drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((3+frameCounter/2%3)%3))/2,(32*((3+frameCounter/2%3)/3))/2,16,16);
                else
                if(objectData[o*8+3]<19*2) drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((6+frameCounter/2%3)%3))/2,(32*((6+frameCounter/2%3)/3))/2,16,16);
                else
                if(objectData[o*8+3]<20*2) drawSprite(29,(sx-16)/2,(sy-16)/2,(32*((3+frameCounter/2%3)%3))/2,(32*((3+frameCounter/2%3)/3))/2,16,16);
              break;
              case 26:
                // Type 26 shows its firing frame when field 3 modulo 100 is 29, the frame before
                // it shoots at 30. While field 4 is below 50 it shows the second animation.
                if(objectData[o*8+3]%100!=29) {
                  if(objectData[o*8+4]<25*2) drawSprite(28,(sx-12)/2,(sy-16)/2,(24*((frameCounter/2%4)%4))/2,(32*((frameCounter/2%4)/4))/2,12,16);
                  else drawSprite(28,(sx-12)/2,(sy-16)/2,(24*(((frameCounter/2%2)*2+1)%4))/2,(32*(((frameCounter/2%2)*2+1)/4))/2,12,16);
                }else
                  drawSprite(28,(sx-12)/2,(sy-16)/2,0,16,12,16);
              break;
              case 28:
                drawSprite(25,(sx-8)/2,(sy-8)/2,8,16,8,8);
              break;
              case 29:
                // Type 29 is drawn small for its first 3 frames and at full size after that,
                // matching its hit boxes.
                if(objectData[o*8+4]<3) drawSprite(28,(sx-8)/2,(sy-8)/2,(64+32/4*((frameCounter/2%4)%2))/2,(64+32/4*((frameCounter/2%4)/2))/2,4,4);
                else drawSprite(28,(sx-16)/2,(sy-16)/2,(32*((frameCounter/2%4)%2)+(frameCounter/2%4<2?24:0))/2,(32*((frameCounter/2%4)/2)+32)/2,16,16);
	      break;
              case 30:
                // Roller: the frame comes from its age in field 3. A roller with a negative
                // starting age is not drawn until the age reaches 0.
                if(objectData[o*8+3]>=0) drawSprite(27,(sx-12)/2,(sy-16)/2,(16+(objectData[o*8+3]/5%4)*24)/2,16,12,8);
              break;
              case 31:
                // Type 31 uses its flight counter, field 5, for its frames up to 14 and then
                // alternates two frames.
                if(objectData[o*8+5]<15) drawSprite(27,(sx-8)/2,(sy-8)/2,(16*(objectData[o*8+5]%7))/2,(16*(objectData[o*8+5]/7))/2,8,8);
                else drawSprite(27,(sx-8)/2,(sy-8)/2,(16*((13+objectData[o*8+5]%2)%7))/2,(16*((13+objectData[o*8+5]%2)/7))/2,8,8);
              break;
              case 32:
                drawSprite(26,(sx-8)/2,(sy-8)/2,(16*(((frameCounter/2%3)*3+objectData[o*8+5]/4)%5))/2,(72+16*(((frameCounter/2%3)*3+objectData[o*8+5]/4)/5))/2,8,8);
              break;
              case 34:
                // Type 34: while its firing sequence runs (field 5 from 9 to 35) it shows an
                // aiming frame, which becomes a still frame after 11. Otherwise it cycles three
                // frames in the row given by field 3.
                if(objectData[o*8+5]>9-1 && objectData[o*8+5]<=25+10) {
                  if(objectData[o*8+5]>9+2) drawSprite(28,(sx-12)/2,(sy-12)/2,12,12,12,12);
                  else drawSprite(28,(sx-12)/2,(sy-12)/2,(24*((6+2*objectData[o*8+3])%6))/2,(24*((6+2*objectData[o*8+3])/6))/2,12,12);
                }else drawSprite(28,(sx-12)/2,(sy-12)/2,(24*((((objectData[o*8+3])*3+frameCounter/2%3)%6)))/2,(24*((((objectData[o*8+3])*3+frameCounter/2%3)/6)))/2,12,12);
              break;
              case 35:
                // Type 35: moving frames until field 5 passes 8, three fixed frames while field 5
                // runs 9 to 14, then a tall 12x24 frame for the leap.
                if(objectData[o*8+5]<=9-1) {
                  drawSprite(28,(sx-12)/2,(sy-12)/2,(24*(((objectData[o*8+3])*3+frameCounter/2%3)%3)+72*(1-(((objectData[o*8+3])*3+frameCounter/2%3)/3)))/2,(24+24*((((objectData[o*8+3])*3+frameCounter/2%3)/3)))/2,12,12);
                }else if(objectData[o*8+5]<9+2) drawSprite(28,(sx-12)/2,(sy-12)/2,0,36,12,12); else
                if(objectData[o*8+5]<9+4) drawSprite(28,(sx-12)/2,(sy-12)/2,12,36,12,12); else
                if(objectData[o*8+5]<9+6) drawSprite(28,(sx-12)/2,(sy-12)/2,(24*(2+2*objectData[o*8+3]))/2,36,12,12); else
                drawSprite(28,(sx-12)/2,(sy-36)/2,(72+24*(2*objectData[o*8+3]%3))/2,24,12,24);
              break;
              case 36:
                  // uu moves to the damaged frames after 12 hits. Field 4 holds the hit count plus
                  // a flash count in the hundreds.
                  int uu=0; if(objectData[8*o+4]>=12 || objectData[8*o+4]>=100) uu=2;
                  // While field 3 is below 24 the boss is drawn as two halves that move apart and
                  // back around its base x in field 5. spread rises from 0 to 12 and falls again,
                  // so at field 3 value 15 the halves are 36 units to either side.
                  if(objectData[8*o+3]<12*2) {
                    int spread=objectData[8*o+3]; if(spread>=12) spread=12*2-spread;
                    drawSprite(28,(objectData[8*o+5]+spread*4-16)/2,(sy-16)/2,32*(((uu+5+frameCounter%3)%5))/2,(96+32*((uu+5+frameCounter%3)/5))/2,16,16);
                    drawSprite(28,(objectData[8*o+5]-spread*4-16)/2,(sy-16)/2,32*(((uu+5+frameCounter%3)%5))/2,(96+32*((uu+5+frameCounter%3)/5))/2,16,16);
                  }else
                    drawSprite(28,(sx-16)/2,(sy-16)/2,32*(((uu+frameCounter%3)%5))/2,(96+32*((uu+frameCounter%3)/5))/2,16,16);
               break;
               case 37:
                 drawSprite(28,(sx-8)/2,(sy-8)/2,8*9,16*(frameCounter%6)/2,8,8);
               break;
            }
        }

        /**
         * Moves object o on by one frame according to its type. The meanings of fields 3 to 5
         * differ by type, and most types use one of them as a timer. Tests against player bullets
         * use the world x (sx2), and tests against the player use sx. A destroyed object is
         * removed, usually replaced by a type-13 or type-14 explosion, and adds to score.
         */
        public void updateObject(int o) {
            int sx=objectData[o*8+1]-scrollX;
            int sy=objectData[o*8+2];
            int sx2=objectData[o*8+1];
            switch(objectData[o*8+0]) {
              default:
              break;
              case 11: //weapon item
                int pp=12*2;
                if(objectData[o*8+5]<21) {
                  objectData[o*8+1]=objectData[o*8+3]+(2*objectData[o*8+3]*objectData[o*8+5]/(pp));
                  objectData[o*8+1]-=240*objectData[o*8+5]/(pp);
                  if(objectData[o*8+5]<12/2) objectData[o*8+2]-=8; else objectData[o*8+2]+=8;
                  objectData[o*8+5]++;
                }
                // Can be collected once the counter passes 17. Kinds 0 and 2 to 4 set the shot
                // kind and keep the upgrade digit; kind 1 adds the upgrade to the current kind.
                // Kind 5 zeroes hitTimer. Weapon 13 picking up kind 2 becomes 12.
                if(objectData[o*8+5]>12*2-7 && hitPlayer(sx-12,sy-8,24,16)) {
                  if(objectData[o*8+4]==0) weapon=(weapon/10)*10+1;
                  if(objectData[o*8+4]==1) weapon=(weapon%10)+10;
                  if(objectData[o*8+4]==2) weapon=(weapon/10)*10+2;
                  if(objectData[o*8+4]==3) weapon=(weapon/10)*10+3;
                  if(objectData[o*8+4]==4) weapon=(weapon/10)*10+4;
                  if(objectData[o*8+4]==5) hitTimer=0;

                  removeObject(o);
                }
              break;
              // Sparks last 2 frames, type-13 blasts 6, and type-14 explosions 4.
              case 12:
                objectData[o*8+3]++;
                if(objectData[o*8+3]==2) {
                  removeObject(o);
                }
              break;
              case 13:
                objectData[o*8+3]++;
                if(objectData[o*8+3]==6) {
                  removeObject(o);
                }
              break;
              case 14:
                objectData[o*8+3]++;
                if(objectData[o*8+3]==4) {
                  removeObject(o);
                }
              break;
              case 15:
                // Enemy shot: moves 6 units a frame along the sinTable direction in field 3.
                objectData[o*8+1]+=6*sinTable[(4+objectData[o*8+3])%16]/256;
                objectData[o*8+2]+=6*sinTable[(8+objectData[o*8+3])%16]/256;
                // In corridors the shot is removed outside x 32 to 208 and y 50 to 190. It can hit
                // only after 15 frames of flight, or once it is low (y 160 or below), so shots
                // fired from the back wall cannot hit at once.
                if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) {
                    if((sx<32 || sx>208 || sy<50 || sy>190)) removeObject(o);
                    objectData[o*8+4]++;
                    // The 2x2 box goes to hitPlayerRect with bullet true, which applies the hit
                    // state itself.
                    if((objectData[o*8+4]>=15 || sy>=160) && hitPlayerRect(sx-1,sy-1,2,2,true)) {
                      removeObject(o);
                    }
                }else{
                    if(sx<0 || sx>240 || sy<0 || sy>240) removeObject(o);
                    if(hitPlayerRect(sx-1,sy-1,2,2,true)) removeObject(o);
                }
              break;
              case 17:
              case 18:
                // f asks for a roller drop and bShoot for a shot at the player; both are acted on
                // after the mode's own logic.
                int f=0;
                boolean bShoot=false;
                // Mode 1 and every carrier (type 18) run an 8-frame cycle. While field 5 is below
                // 5 they advance 4 units a frame with a low, wide hit box, hopping 8 up on frames
                // 1 to 3. Then they stand at y 108 for 3 frames. Field 4 sets the direction, 0
                // right and 1 left, and they are removed past x 164 or 76. Type 17 fires on frame
                // 5 and scores 100; a carrier scores 200 and drops weapon kind field 3.
                if(objectData[o*8+3]==1 || objectData[o*8+0]==18) {
                  objectData[o*8+5]=(objectData[o*8+5]+1)%8;
                  if(objectData[o*8+5]<5) { objectData[o*8+2]=100;if(objectData[o*8+5]>0 && objectData[o*8+5]<4) objectData[o*8+2]=100-8; if(hitBullets(objectData[o*8+1]-12,objectData[o*8+2]-6,24,12,true)>=0) { score+=100;if(objectData[o*8+0]==18){score+=100; addObject(11,sx2,112,sx2,objectData[o*8+3],0); } addObject(13,sx2,sy,0,0,0); removeObject(o); break; } }
                  else { objectData[o*8+2]=100+8; if(hitBullets(objectData[o*8+1]-6,objectData[o*8+2]-12,12,24,true)>=0) { score+=100;if(objectData[o*8+0]==18){score+=100; addObject(11,sx2,112,sx2,objectData[o*8+3],0); } addObject(13,sx2,sy,0,0,0); removeObject(o); break; } }
                  if(objectData[o*8+5]==5 && objectData[o*8+0]==17) bShoot=true;
                  if(objectData[o*8+4]==0) { if(objectData[o*8+5]<5) objectData[o*8+1]+=4; if(objectData[o*8+1]>164) { removeObject(o);break; } }
                  else if(objectData[o*8+4]==1) { if(objectData[o*8+5]<5) objectData[o*8+1]-=4; if(objectData[o*8+1]<76) { removeObject(o);break; } }
                }else
                if(objectData[o*8+3]==0 || objectData[o*8+3]==4 || objectData[o*8+3]==5) {
                // Modes 0, 4 and 5 walk across without stopping, 4 units a frame. Every 8 frames
                // mode 0 fires at the player and mode 4 throws a type-31 object. Mode 5 drops a
                // roller every 4 frames while within x 92 to 148.
                if(objectData[o*8+4]==0) { objectData[o*8+1]+=4; if(objectData[o*8+1]>164) { removeObject(o);break; } }
                else if(objectData[o*8+4]==1) { objectData[o*8+1]-=4; if(objectData[o*8+1]<76) { removeObject(o);break; } }
                if(objectData[o*8+3]==5 && objectData[o*8+5]%4==0 && (sx>=92 && sx<=148)) f=1;
                objectData[o*8+5]=(objectData[o*8+5]+1)%8;
                if(objectData[o*8+5]==0) {
                  if(objectData[o*8+3]==0) bShoot=true;
                  else if(objectData[o*8+3]==4) {
                    // activeSpecials counts type-31 objects in flight and is capped at 2; each one
                    // releases its place when it bursts.
                    if(activeSpecials<2 && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                      addObject(31,sx,110+2,sx,110+2,0);
                      activeSpecials++;
                    }
                  }
                }
                if(hitBullets(objectData[o*8+1]-12/2,objectData[o*8+2]-12,12,24,true)>=0) { score+=100;addObject(13,sx2,sy,0,0,0); removeObject(o); break; } }else
                if(objectData[o*8+3]==2) {
                  // Mode 2 squad: walks in for 14 frames (indices 0 to 3 to the right, 4 to 7 to
                  // the left), fires at 14 and holds until 18. It then walks 4 frames in a
                  // direction set by index (0, 1, 6, 7 right, the rest left), fires at 22, holds
                  // until 26, and walks that way until it leaves the corridor.
                  if(objectData[o*8+5]<14) {
                    if(objectData[o*8+4]<4) objectData[o*8+1]+=4; else objectData[o*8+1]-=4;
                  }else
                  if(objectData[o*8+5]==14) {
                    bShoot=true;
                  }else
                  if(objectData[o*8+5]>=18) {
                    if(objectData[o*8+5]<22) {
                      if(objectData[o*8+4]>=2 && (objectData[o*8+4]<6 || objectData[o*8+4]>=8)) objectData[o*8+1]-=4; else objectData[o*8+1]+=4;
                    }else
                    if(objectData[o*8+5]==22) {
                      bShoot=true;
                    }else
                    if(objectData[o*8+5]>=26) {
                      if(objectData[o*8+4]>=2 && (objectData[o*8+4]<6 || objectData[o*8+4]>=8)) {objectData[o*8+1]-=4; if(objectData[o*8+1]<76) { removeObject(o);break; } }
                      else {objectData[o*8+1]+=4; if(objectData[o*8+1]>164) { removeObject(o);break; } }
                    }
                  }
                  objectData[o*8+5]++;
                  if(hitBullets(objectData[o*8+1]-6,objectData[o*8+2]-12,12,24,true)>=0) { score+=100;addObject(13,sx2,sy,0,0,0); removeObject(o); break; }
                }else
                if(objectData[o*8+3]==3) {
                  // Mode 3 walks in for 6 frames, then loops field 5 through 6 to 9. At 6 it steps
                  // 4 units toward the player, matching positions through 11*x/4 - 210: corridor x
                  // 100 maps to 65, 120 to 120 and 140 to 175. At 8, if it is within 24 of the
                  // player, it throws a type-31 object. Killing it scores 500 and turns spawning
                  // back on.
                  if(objectData[o*8+5]<6) {
                    if(objectData[o*8+4]==0) objectData[o*8+1]+=4;
                    else objectData[o*8+1]-=4;
                    objectData[o*8+5]++;
                  }else{
                    if(objectData[o*8+5]==6) {
                      if(playerX > 11*objectData[o*8+1]/4-210) objectData[o*8+1]+=4;
                      else objectData[o*8+1]-=4;
                    }
                    else if(objectData[o*8+5]==8) {
                      if(11*objectData[o*8+1]/4-210 > playerX-24 && 11*objectData[o*8+1]/4-210 < playerX+24) {
                        if(activeSpecials<2 && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                          addObject(31,sx,110+2,sx,110+2,0);
                          activeSpecials++;
                        }
                      }
                    }
                    // Cycles 6, 7, 8, 9, 6 and so on.
                    objectData[o*8+5]=6+(((objectData[o*8+5]-6)+1)%4);
                  }
                  if(hitBullets(objectData[o*8+1]-6,objectData[o*8+2]-12,12,24,true)>=0) { score+=500;addObject(13,sx2,sy,0,0,0); removeObject(o); spawning=true; break; }
                }
                // Enemies hold fire while the player is hit, dead or walking forward, and while
                // spawnTimer is still counting.
                if(bShoot && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                  // Converts the 64-step angle to a sinTable index. For example, an angle of 16
                  // (right) gives (16+48)%64/4, which is 0. This is the convention the shots are
                  // created with.
                  int v=(angleIndex(sx,sy)+48)%64/4;
                  addObject(15,objectData[o*8+1],objectData[o*8+2],v,0,0);
                }
                if(f!=0 && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                  // A roller launched from the soldier's x, with fields 4 and 5 as its launch
                  // point.
                  addObject(30,objectData[o*8+1],110+10,0,objectData[o*8+1],110+10);
                }
              break;
              case 20:
                // Type 20 opens over 20 frames, then fires every 30 and falls after 8 frames on
                // which it was hit. Its position then joins markers and it scores 500. Unlike
                // types 21, 23 and 33 it does not count toward targetsLeft.
                if(objectData[o*8+3]<20) {
                  objectData[o*8+3]++;
                }else{
                  objectData[o*8+4]=(objectData[o*8+4]+1)%30;
                  if(objectData[o*8+4]==29 && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                    int v=(angleIndex(sx,sy)+48)%64/4;
                    addObject(15,sx,sy,v,0,0);
                  }
                  if(hitBulletsSide(sx2-6,sy-6,12,12,true)>=0) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=8) {
                      markers[markerCount*2]=sx;
                      markers[markerCount*2+1]=sy;
                      markerCount++;
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);
                      score+=500;
                    }
                  }
                }
              break;
              case 22:
                // The roller launcher removes itself once the room's wall opens (phase 5). During
                // the fight it drops a row of seven rollers every 60 frames, cycling through three
                // row shapes.
                if(stagePhase>=5) {
                  removeObject(o);
                  break;
                }
                if(stagePhase==1) {
                  objectData[o*8+3]++;
                  if(objectData[o*8+3]==60) {
                    // drop a row of rollers in one of three patterns
                    if(objectData[o*8+4]==0) {
                      addObject(30,90,120,0,90,120);
                      addObject(30,100,120,0,100,120);
                      addObject(30,110,120,0,110,120);
                      addObject(30,120,120,0,120,120);
                      addObject(30,130,120,0,130,120);
                      addObject(30,140,120,0,140,120);
                      addObject(30,150,120,0,150,120);
                    }else if(objectData[o*8+4]==1) {
                      // A negative starting age holds a roller back. Pattern 1 delays the middle
                      // roller by up to 12 frames, and pattern 2 delays the outer ones.
                      addObject(30,90,120,0,90,120);
                      addObject(30,100,120,-4,100,120);
                      addObject(30,110,120,-8,110,120);
                      addObject(30,120,120,-12,120,120);
                      addObject(30,130,120,-8,130,120);
                      addObject(30,140,120,-4,140,120);
                      addObject(30,150,120,0,150,120);
                    }else if(objectData[o*8+4]==2) {
                      addObject(30,90,120,-12,90,120);
                      addObject(30,100,120,-8,100,120);
                      addObject(30,110,120,-4,110,120);
                      addObject(30,120,120,0,120,120);
                      addObject(30,130,120,-4,130,120);
                      addObject(30,140,120,-8,140,120);
                      addObject(30,150,120,-12,150,120);
                    }
                    objectData[o*8+4]=(objectData[o*8+4]+1)%3;
                    objectData[o*8+3]=0;
                  }
                }
              break;
              case 28:
                // Type 28, a small shot: moves 8 units a frame along field 3 and is removed off
                // screen or when it hits.
                objectData[o*8+1]+=8*sinTable[(4+objectData[o*8+3])%16]/256;
                objectData[o*8+2]+=8*sinTable[(8+objectData[o*8+3])%16]/256;

                if(sx<0 || sx>240 || sy<0 || sy>240) removeObject(o);
                if(hitPlayerRect(sx-2,sy-2,4,4,true)) removeObject(o);
              break;
              case 29:
                objectData[o*8+1]+=8*sinTable[(4+objectData[o*8+3])%16]/256;
                objectData[o*8+2]+=8*sinTable[(8+objectData[o*8+3])%16]/256;

                if(sx<0 || sx>240 || sy<0 || sy>240) removeObject(o);
                if(hitPlayerRect(sx-12,sy-12,24,24,true)) removeObject(o);
                // Type 29 has a small 8-unit target for its first 3 frames and a 24-unit one after
                // that. Two hits destroy it, and only the large form scores 100.
                if(objectData[o*8+4]<3) {
                  if(hitBulletsSide(sx2-4,sy-4,8,8,true)>=0) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=2) {
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);
                    }
                  }
                  objectData[o*8+4]++;
                }else{
                  if(hitBulletsSide(sx2-12,sy-12,24,24,true)>=0) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=2) {
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);
                      score+=100;
                    }
                  }
                }
              break;
              case 30:
                // Roller: field 3 is its age and fields 4 and 5 its launch point. Like the weapon
                // item it slides away from x 120, while y runs from 120 to 186 by age 20; at age
                // 12 one launched at 90 is at x 60, y 160. The hit box grows with age, for example
                // 20 by 12 at age 12, and three hits destroy it for 300.
                objectData[o*8+3]++;
                pp=24;
                objectData[o*8+1]=objectData[o*8+4]+(2*objectData[o*8+4]*objectData[o*8+3]/(pp));
                objectData[o*8+1]-=240*objectData[o*8+3]/(pp);
                objectData[o*8+2]=120+80*objectData[o*8+3]/(pp);
                if(hitBulletsBelow(sx2-(16+objectData[o*8+3]/3)/2,sy-(8+objectData[o*8+3]/3),(16+objectData[o*8+3]/3),(8+objectData[o*8+3]/3),true)>=0) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=3) {
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);
                      score+=300;
                      break;
                    }
                }
                // After age 18 it hurts on contact unless the player is protected; at age 20 it is
                // removed.
                if(objectData[o*8+3]>18) {
                  if(hitPlayer(sx-8,sy-8,16,8)) {
                    if(spawnTimer==10*3 && hitTimer==50*3) {
                      playerState=6;
                      playerTimer=1;
                    }
                  }
                }
                if(objectData[o*8+3]>=20) removeObject(o);
              break;
              case 31:
                // Type 31 slides outward from its start x in field 3 in the same way, rising 8 a
                // frame for 6 frames and then falling. At count 21 it bursts into a blast, hurts a
                // player inside its 16-unit box, and releases its activeSpecials place.
                pp=24;
                objectData[o*8+1]=objectData[o*8+3]+(2*objectData[o*8+3]*objectData[o*8+5]/(pp));
                objectData[o*8+1]-=240*objectData[o*8+5]/(pp);
                if(objectData[o*8+5]<21) {
                  if(objectData[o*8+5]<12/2) objectData[o*8+2]-=8; else objectData[o*8+2]+=8;
                  objectData[o*8+5]++;
                }else{
                  if(hitPlayer(sx-8,sy-8,16,16)) {
                    if(spawnTimer==10*3 && hitTimer==50*3) {
                      playerState=6;
                      playerTimer=1;
                    }
                  }
                  addObject(13,sx2,sy,0,0,0);
                  removeObject(o);
                  activeSpecials--;
                }
              break;
              case 32:
                // Type 32 waits 50 frames, then after 12 hits turns into an open type 21 with a
                // fresh hit count, so it has to be destroyed twice.
                if(objectData[o*8+3]<50) {
                  objectData[o*8+3]++;
                }else{
                  if(hitBullets(sx2-6,sy-6,12,12,true)>=0) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=12) {
                      objectData[o*8+0]=21;
                      objectData[o*8+3]=50;
                      objectData[o*8+5]=0;
                    }
                  }
                }
              break;
              case 33:
                // Type 33 starts its opening timer at 25, so it opens in half the time of types 21
                // and 23, then falls through to their logic.
                if(objectData[o*8+3]==0) objectData[o*8+3]=25;
              case 21:
              case 23:
                // Types 21, 23 and 33 take 50 frames to open, then fire every 20 frames while
                // bossActive and fall after 8 hits. Each kill records a marker, scores 300 and
                // lowers targetsLeft. The last one moves stagePhase from 1 to 2, which clears the
                // room.
                if(objectData[o*8+3]<50) {
                  objectData[o*8+3]++;
                }else{
                  objectData[o*8+4]=(objectData[o*8+4]+1)%20;
                  if(objectData[o*8+4]==0 && bossActive && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                    int v=(angleIndex(sx,sy)+48)%64/4;
                    addObject(15,sx,sy,v,0,0);
                  }
                  if(hitBullets(sx2-6,sy-6,12,12,true)>=0) {
                     objectData[o*8+5]++;
                     if(objectData[o*8+5]>=8) {
                       markers[markerCount*2]=sx;
                       markers[markerCount*2+1]=sy;
                       markerCount++;
                       addObject(14,sx2,sy,0,0,0);
                       targetsLeft--;
                       if(targetsLeft==0) stagePhase++;

                       score+=300;
                       removeObject(o);
                     }
                  }
                }
              break;
              case 24:
                // During its first 50 frames a core still absorbs player shots without damage;
                // after that 10 hits destroy it.
                if(objectData[o*8+3]<50) {
                  hitBulletsSide(sx2-12,sy-12,24,24,true);
                  objectData[o*8+3]++;
                }else{
                  if(hitBulletsSide(sx2-12,sy-12,24,24,true)>=0) {
                     objectData[o*8+5]++;
                     if(objectData[o*8+5]>=10) {
                       addObject(14,sx2,sy,0,0,0);
                       targetsLeft--;
                       score+=1000;
                       // The last core on stage 2 brings on a single boss (type 26). On stage 4 it
                       // brings on two halves, each with its own spawn x in field 5, which is
                       // matched by bossHalvesLeft 2.
                       if(targetsLeft==0) {
                         if(stageType==2) addObject(26,80,96-24,0,0,0);
                         else if(stageType==4) {
                           addObject(36,96,48,0,0,96);
                           addObject(36,144,48,0,0,144);
                         }
                       }
                       removeObject(o);
                     }
                  }
                }
              break;
              case 25:
                // Type 25 runs a 40-frame cycle and at 28 fires three type-28 shots in directions
                // 11, 12 and 13: down and 22.5 degrees either side. The bullet test comes first in
                // the condition, so shots are used up even outside the 28 to 37 window in which
                // hits count. 8 counted hits score 2000.
                objectData[o*8+3]=(objectData[o*8+3]+1)%(20*2);
                if(objectData[o*8+3]==14*2 && playerState<6 && spawnTimer==10*3) {
                  addObject(28,sx2-10,sy+5,11,0,0);
                  addObject(28,sx2,sy+5,12,0,0);
                  addObject(28,sx2+10,sy+5,13,0,0);
                }
                if(hitBulletsSide(sx2-12,sy-12,24,24,true)>=0 && objectData[o*8+3]>=14*2 && objectData[o*8+3]<19*2) {
                    objectData[o*8+5]++;
                    if(objectData[o*8+5]>=8) {
                      score+=2000;
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);
                    }
                }
              break;
              case 26:
                // Boss of stage type 2. Field 4 climbs to 50, and a hit counts only at 50; each
                // counted hit drops it by 8, giving 8 frames of grace. The hundreds digit of field
                // 3 is the direction (0 right, 1 left) as it bounces between x 72 and 168. The low
                // part times a type-29 shot every 30 frames: 130 fires and resets to 100. Sixteen
                // hits defeat it.
                if(objectData[o*8+4]<25*2) objectData[o*8+4]++;
                objectData[o*8+3]++;
                if(objectData[o*8+3]%100==15*2) {
                  if(playerState<6 && spawnTimer==10*3) {
                    int v=(angleIndex(sx,sy)+48)%64/4;
                    addObject(29,sx,sy,v,0,0);
                  }
                  objectData[o*8+3]=(objectData[o*8+3]/100)*100;
                }
                if((objectData[o*8+3]/100)==0) {
                  objectData[o*8+1]+=4;
                  if(objectData[o*8+1]>=168) objectData[o*8+3]+=100;
                }else
                if((objectData[o*8+3]/100)==1) {
                  objectData[o*8+1]-=4;
                  if(objectData[o*8+1]<=72) objectData[o*8+3]-=100;
                }
                if(hitBulletsSide(sx2-12,sy-12,24,24,true)>=0 && objectData[o*8+4]==25*2) {
                    objectData[o*8+5]++;
                    objectData[o*8+4]-=8;
                    if(objectData[o*8+5]>=16) {
                      bossDefeated=true;
                      bossPhase=0;
                      addObject(14,sx2,sy,0,0,0);
                      removeObject(o);

                      score+=2000;
                    }
                }
              break;
              case 34:
                if(objectData[o*8+5]>9-1 && objectData[o*8+5]<=25+10) {
                  if(objectData[o*8+5]>=9+0) {
                    objectData[o*8+5]++;
                    if((objectData[o*8+5]==9+4 || objectData[o*8+5]==17+4 || objectData[o*8+5]==15+4) && (playerState<6 || playerState==8) && spawnTimer==10*3) {
                      int v=(angleIndex(sx,sy)+48)%64/4;
                      addObject(15,sx,sy,v,0,0);
                    }
                  }
                }else{
                  if(objectData[o*8+3]==0) {
                    objectData[o*8+1]+=4;if(objectData[o*8+1]>240) { if(objectData[o*8+4]==0) upperGunCount-=100; else if(objectData[o*8+4]==1) lowerGunCount-=100; removeObject(o);break; }
                  }else if(objectData[o*8+3]==1) { objectData[o*8+1]-=4;if(objectData[o*8+1]<0) { if(objectData[o*8+4]==0) upperGunCount-=100; else if(objectData[o*8+4]==1) lowerGunCount-=100; removeObject(o);break; } }
                  if(objectData[o*8+5]<8) objectData[o*8+5]++;
                  else
                  if(objectData[o*8+5]==8) { if(objectData[o*8+1]>=playerX-12-4*objectData[o*8+4] && objectData[o*8+1]<=playerX+12+4*objectData[o*8+4]) objectData[o*8+5]=9; }
                }

                if(hitBulletsSide(sx2-8,sy-12,16,24,true)>=0) {
                  addObject(13,sx2,sy,0,0,0);
                  removeObject(o);
                  if(objectData[o*8+4]==0) upperGunCount-=100;
                  else if(objectData[o*8+4]==1) lowerGunCount-=100;
                  score+=300;
                  break;
                }
                hitPlayerRect(sx-8,sy-12,16,24,true);
              break;
              case 35:
                if(objectData[o*8+5]<=9-1) {
                  if(objectData[o*8+3]==0) {
                    objectData[o*8+1]+=4;
                  }else if(objectData[o*8+3]==1) { objectData[o*8+1]-=4; }
                  if(objectData[o*8+5]<8) objectData[o*8+5]++;
                  else
                  if(objectData[o*8+5]==8) { if(objectData[o*8+1]>=playerX-12-4*objectData[o*8+4] && objectData[o*8+1]<=playerX+12+4*objectData[o*8+4]) objectData[o*8+5]=9;}
                }
                else if(objectData[o*8+5]>=9) {
                  objectData[o*8+5]++;
                  if(objectData[o*8+5]>=9+4) {
                    if(objectData[o*8+3]==0) {
                      objectData[o*8+1]+=2;
                    }else if(objectData[o*8+3]==1) { objectData[o*8+1]-=2; }
                  }
                  if(objectData[o*8+5]>=9+4) {
                    if(objectData[o*8+5]<9+6) objectData[o*8+2]-=4; else if(objectData[o*8+5]>=9+8) { objectData[o*8+2]+=8; }
                  }
                  if(objectData[o*8+2]>100+10+150) { if(objectData[o*8+4]==0) upperGunCount-=100; else if(objectData[o*8+4]==1) lowerGunCount-=100; removeObject(o);break; }
                }
                if(hitBulletsSide(objectData[o*8+5]<15 ? sx2-8 : sx2-12,objectData[o*8+5]<15 ? sy-12 : sy-20,objectData[o*8+5]<15 ? 16 : 24,objectData[o*8+5]<15 ? 24 : 40,true)>=0) {
                  addObject(13,sx2,sy,0,0,0);
                  removeObject(o);
                  if(objectData[o*8+4]==0) upperGunCount-=100;
                  else if(objectData[o*8+4]==1) lowerGunCount-=100;
                  score+=300;
                  break;
                }
                if(objectData[o*8+5]<15) hitPlayerRect(sx-8,sy-12,16,24,true);
                else {
                  hitPlayerRect(sx-12,sy-18,24,36,true);
                }
              break;
              case 36:
                // Field 4 holds the hit count plus a flash timer in the hundreds. A hit sets it to
                // 100 plus hits, and each frame adds 100. At 400 it drops back to the plain count,
                // three frames after the hit.
                if(objectData[8*o+4]>=100) {
                  objectData[8*o+4]+=100;
                  if(objectData[8*o+4]>=400) objectData[8*o+4]=objectData[8*o+4]%100;
                }
                // Fires when frameCounter, which wraps at 24, is 0. While joined (field 3 from 24
                // to 31) it fires straight at the player; otherwise it fires from one of the two
                // split halves, picked at random. Directions are rounded down to even steps.
                if(frameCounter%24==0) {
                  if(objectData[8*o+3]>=12*2) {
                    int v=(angleIndex(sx,sy)+48)%64/4;
                    int vv=(v/2)*2;
                    addObject(37,sx,sy,vv,0,0);
                  }else{
                    int spread=objectData[8*o+3]; if(spread>=12) spread=12*2-spread;
                    int shotX=objectData[8*o+5];
                    if(Math.abs(random.nextInt())%2==0) shotX+=spread*4;
                    else shotX-=spread*4;
                    int v=(angleIndex(shotX,sy)+48)%64/4;
                    int vv=(v/2)*2;
                    addObject(37,shotX,sy,vv,0,0);
                  }
                }
                // Field 3 cycles 0 to 31, and only from 24 to 31, while the halves are joined, can
                // shots hurt it. More than 16 hits destroy a half, and the second half to fall
                // sets bossDefeated.
                objectData[8*o+3]=(objectData[8*o+3]+1)%32;
                if(objectData[8*o+3]>=12*2 && hitBulletsSide(sx2-12,sy-14,24,28,true)>=0) {
                  objectData[8*o+4]++;
                  objectData[8*o+4]=100+objectData[8*o+4]%100;
                  if(objectData[8*o+4]%100>16) {
                    addObject(14,sx2,sy,0,0,0);
                    removeObject(o);
                    bossHalvesLeft--;
                    if(bossHalvesLeft==0) { bossDefeated=true;bossPhase=0; }
                  }
                }
              break;
              case 37:
                // Type 37 moves 4 units a frame for its first 4 frames, then 8.
                if(objectData[8*o+4]<4) {
                  objectData[o*8+1]+=4*sinTable[(4+objectData[o*8+3])%16]/256;
                  objectData[o*8+2]+=4*sinTable[(8+objectData[o*8+3])%16]/256;
                }else{
                  objectData[o*8+1]+=8*sinTable[(4+objectData[o*8+3])%16]/256;
                  objectData[o*8+2]+=8*sinTable[(8+objectData[o*8+3])%16]/256;
                }
                // homing: turn towards the player once level with him
                if(objectData[8*o+4]<4) {
                  objectData[8*o+4]++;
                }else{
                // Once it reaches the height 52 units above the player's feet, it turns one step a
                // frame: from the left it steps up to direction 0 (right), from the right down to
                // 8 (left). After passing the player's x it keeps turning to 2 (up-right) or 6
                // (up-left) and flies off.
                if(objectData[8*o+4]==4) {
                  if(objectData[o*8+2]>=playerY-52) if(objectData[o*8+1]<playerX) objectData[8*o+4]=5; else if(objectData[o*8+1]>playerX) objectData[8*o+4]=6;
                }else if(objectData[8*o+4]==5) {
                  if(objectData[o*8+3]==0) { if(objectData[o*8+1]>=playerX) {objectData[8*o+4]=7;}  }else objectData[o*8+3]=(objectData[o*8+3]+1)%16;
                }
                else if(objectData[8*o+4]==6) {
                  if(objectData[o*8+3]==8) { if(objectData[o*8+1]<=playerX) {objectData[8*o+4]=8;} }else objectData[o*8+3]--;
                }
                else if(objectData[8*o+4]==7) {
                  if(objectData[o*8+3]!=2) objectData[o*8+3]=(objectData[o*8+3]+1)%16;
                }else if(objectData[8*o+4]==8) {
                  if(objectData[o*8+3]!=6) objectData[o*8+3]--;
                }
                }

                if(hitBulletsSide(sx2-8,sy-8,16,16,true)>=0) {
                  addObject(14,sx2,sy,0,0,0);
                  removeObject(o);
                  score+=100;
                  break;
                }
                if(sx<0 || sx>240 || sy<0 || sy>240) removeObject(o);
                hitPlayerRect(sx-3,sy-3,6,6,true);
              break;
            }
        }

        /**
         * Index of a sound to start on the next frame, or -1 for none. paint stops the current
         * sound and plays this one before drawing.
         */
        public int pendingSound;
        /**
         * Index of the sound now playing, or -1 when none; stopMusic checks it.
         */
        public int currentSound;
        public Sound[] sounds=new Sound[5];

        /**
         * Requests sound n for the next frame rather than playing it at once.
         */
        public void setPendingSound(int n) {
          pendingSound=n;
        }

        public void stopMusic() {
          if(currentSound>=0) {
            stopMusicNow();
          }
        }

        public void stopMusicNow() {
          try{
            if(currentSound>=0) sounds[currentSound].stop();
            currentSound=-1;
          }catch(Exception e) {
            System.out.println("STOP MUSIC Error "+e.toString());
          }
        }

        public boolean pauseOverlay=false;

        public int screenWidth,screenHeight;

        /**
         * Plays sound n if sound is on, sound 4 with a loop argument of 0 and the others with 1,
         * and records it as current. pendingSound is cleared even when muted, so a muted request
         * is dropped, not put off.
         */
        public void playSound(int n) {
          try {
            if(musicOn>0) {
              if(n==4) {
                sounds[n].play(0);
              }else{
                sounds[n].play(1);
              }
              currentSound=pendingSound;
              System.out.println("PlaySOund"+n);
           }
           pendingSound=-1;
          }catch(Exception e) {
            System.out.println("Play Music Error "+n+","+e.toString());
          }
        }

        /**
         * Five tone sequences in the Sound class's tone format, which the loading screen turns
         * into sounds. By their requests: 0 on the title, 1 on game over, 3 and then 2 after a
         * boss falls, 4 during play.
         */
        byte[][] soundData={
          {2,74,58,64,4,0,23,20,77,4,-102,66,8,52,-46,16,56,-108,-107,-119,114,0,0},
          {2,74,58,64,4,0,43,28,78,36,-24,65,4,32,66,-124,-22,78,-92,32,70,-92,24,-125,109,32,66,16,73,26,-112,97,42,-112,97,50,-128,0},
          {2,74,58,64,4,0,49,28,86,5,96,86,5,104,86,-124,24,94,5,-32,94,5,-22,78,4,-32,78,4,-24,78,-124,40,66,-120,53,83,-107,73,58,-107,0,0},
          {2,74,58,64,4,0,-105,40,110,-122,40,74,-120,51,68,-103,-95,74,32,-35,18,110,-123,-88,70,-120,49,68,-106,-95,26,32,-59,18,110,-123,-88,70,-120,49,68,-106,-95,42,32,-59,18,110,-123,-88,74,-120,49,68,-101,-95,106,17,-94,12,81,38,-24,90,-124,104,-125,20,73,-70,22,-95,26,32,-59,18,98,-123,40,-125,116,45,68,-104,-95,42,32,-51,11,81,38,40,82,-120,55,66,-44,0},
          {2,74,58,64,4,0,-7,30,-125,85,33,3,85,33,4,-111,-118,13,69,37,26,77,-92,88,-125,85,33,3,85,33,4,-111,-118,13,69,37,26,77,-92,88,-125,85,33,3,85,33,4,-111,-118,13,69,37,26,77,-92,88,-125,85,33,3,85,33,4,-111,-118,13,69,36,-38,81,-91,98,-125,-107,33,3,-107,33,4,-109,-118,14,69,37,-102,85,-92,-40,-125,-107,33,3,-107,33,4,-109,-118,14,69,37,-102,85,-92,-40,-125,-107,33,3,-107,33,4,-109,-118,14,69,37,-102,85,-92,-40,-125,-107,33,3,-107,33,4,-109,-118,14,69,37,90,89,-91,-40,90,-91,-86,66,5,74,66,4,-22,78,-92,32,84,-92,32,90,-91,-86,66,5,74,66,4,-22,78,-92,32,84,-96,0},
        };

        /**
         * Set at start and whenever sound is stopped by hiding, pausing or muting. The title and
         * game-over screens accept fire when it is set, or after fire has been pending for over
         * 100 frames.
         */
        public boolean musicStopRequested=true;
        /**
         * Set by the title's quit entry; run then calls notifyDestroyed and ends the thread.
         */
        public boolean quitRequested=false;

        /**
         * Latched by a key press and cleared by paint once used. It confirms menu choices and
         * starts a jump in play.
         */
        public boolean firePressed=false;
        /**
         * Set by the pause key, hideNotify or pauseApp. paint acts on it at the end of a game
         * frame or on the pause screen.
         */
        public boolean pauseRequested=false;
        /**
         * Set by key 0 during play and cleared at game start.
         */
        public boolean specialPressed=false;

        /**
         * Held keys as bits: number key k sets bit k (0x02 for 1 up to 0x200 for 9). 0x1000 is up,
         * 0x2000 left, 0x4000 right, 0x8000 down and 0x10000 fire.
         */
        public int keyState=0;
        /**
         * Direction and fire bits for one game frame, worked out from keyState.
         */
        public int moveBits=0;

        /**
         * Targets still standing in the current room, set from stageEnemyCounts on entry.
         */
        public int targetsLeft;
        /**
         * True when no sideways key is held this frame; changes the side-view muzzle point.
         */
        public boolean stationary;
        /**
         * Up to four (x, y) points where targets fell, drawn with a fixed sprite until the room is
         * cleared.
         */
        public int[] markers=new int[4*2];
        public int markerCount;
        /**
         * Lets targets of types 21, 23 and 33 fire; set when a room's wave ends.
         */
        public boolean bossActive;
        /**
         * Set only by hideNotify while the pause screen shows. The next game frame is drawn but
         * not advanced, and then the pause screen returns.
         */
        public boolean paused=false;
        /**
         * Milliseconds per frame: 70 on menus, 100 in play.
         */
        public int frameDelay=70;

        /**
         * stateTimer is a counter for each screen: loading step, fire wait, scroll offset or intro
         * length. menuCursor is the highlighted entry.
         */
        public int stateTimer,menuCursor;
        /**
         * Makes the next frame of the current screen run its one-time setup, which clears it.
         */
        public boolean stateChanged;

        /**
         * Copy of keyState taken once per frame, so every direction test in a frame sees the same
         * keys.
         */
        public int keyStateCopy;

        /**
         * Number of stages cleared in this run; each one shortens spawnInterval by 8, down to a
         * floor.
         */
        public int difficulty;

        /**
         * spawnCounter cycles from 0 to spawnInterval-1, one step per unpaused game frame.
         * waveStep counts spawn steps in the current room.
         */
        public int spawnCounter,spawnInterval,waveStep;
        /**
         * Cleared when a room's wave ends or by patterns 4 and 13. Set again when a mode-3 soldier
         * dies and on entering each room.
         */
        public boolean spawning=true;
        public int activeSpecials=0;

        /**
         * Twelve inputs matched on the title screen against either the raw key code or its game
         * action. A full match sets cheatDone, which starting a game clears.
         */
        public int[] cheatCodes={1,1,6,6,2,5,2,5,42,35,42,35};
        public int cheatIndex;
        public boolean cheatDone;

        /**
         * Counters for the gun cycle of the final room (see updateStageEvents), and the number of
         * boss halves still standing.
         */
        public int upperGunCount,lowerGunCount,bossHalvesLeft;

        /**
         * Sets the starting values; the offsets centre the 120x120 area on the canvas. The
         * generator made here uses randomSeed's default of 0, and the first paint reseeds it from
         * the clock.
         */
        public GameCanvas() {
            midlet = contra4.this;
            needsInit = true;

            frameCounter = 0;

            bossDefeated=false;
            bossPhase=0;

            keepWeapon=false;

            firePressed = false;
            pauseRequested =false;
            specialPressed=false;

            keyState=0;
            moveBits=0;
            keyStateCopy=0;

            playerX=40;
            playerY=0;
            playerState=3;
            facing=0;
            aimDir=0;
            playerTimer=4*2;
            weapon=0;
            spawnTimer=0;
            hitTimer=50*3;
            lives=3;
            scrollX=0;
            mapScroll=0;
            musicOn=1;

            lastRemovedPrev=lastRemovedNext=0;

            spawnCounter=0;
            spawnInterval=30+6;
            waveStep=0;
            spawning=true;
            activeSpecials=0;

            difficulty=0;

            pauseOverlay=false;

            musicStopRequested=true;
            quitRequested=false;

            stagePhase=0;
            stageIndex=0;
            targetsLeft=0;
            stationary=false;
            markerCount=0;
            bossActive=false;
            paused=false;
            frameDelay=70;

            redrawNeeded=true;
            stageType=4;

            upperGunCount=lowerGunCount=bossHalvesLeft=0;

            screenWidth=getWidth();
            screenHeight=getHeight();
            if(screenWidth>=120) offsetX=(screenWidth-120)/2; else
              offsetX=0;
            if(screenHeight>=120) offsetY=(screenHeight-120)/2; else
              offsetY=0;
            
            needsInit=true;
            random=new Random(randomSeed);
        }

        /**
         * Called by startApp on later starts. The frame thread is never stopped by a pause, so
         * there is nothing to restart.
         */
        public void resume() {
        }

        /**
         * Seeds the generator from the time on the first frame, so play differs on each run.
         */
        private void resetFrameTimer() {
            randomSeed=System.currentTimeMillis();
            random.setSeed(randomSeed);
            g.setClip(0,0,screenWidth,screenHeight);
        }

        /**
         * Frame loop: sleeps until frameDelay milliseconds after the previous frame, then repaint
         * and serviceRepaints have paint run before the next wait. Each game frame is therefore
         * one paint call. The loop ends only when quitRequested is set, after asking the MIDlet to
         * be destroyed.
         */
        public void run() {
            while (true) {
                synchronized(this) {
                    try {
                        now=System.currentTimeMillis();
                        // Loops because sleep can wake early or be interrupted.
                        while (now < last+frameDelay) {
                            Thread.sleep(last+frameDelay-now);
                            now=System.currentTimeMillis();
                        }
                        last=System.currentTimeMillis();
                    } catch(InterruptedException e) {
                    }
                    if (!quitRequested) {
                        repaint();
                        serviceRepaints();
                        continue;
                    }
                    midlet.notifyDestroyed();
                }
                return;
            }
        }

        public void showNotify() {
        }
 
        /**
         * Called when the canvas is hidden: stops sound, asks for a pause if a live game is
         * running, drops held keys so none stay stuck, and forces a full redraw. If the pause
         * screen itself was showing, it switches to state 2 with paused set. That state repaints
         * the game scene once without advancing it and then returns to the pause screen.
         */
        public void hideNotify() {
            stopMusic();
            musicStopRequested=true;
            if(screenState==2 && (lives>0 || playerState<6) && !bossDefeated && !paused) pauseRequested=true;
            keyState=0;
            redrawNeeded=true;
            System.out.println("HIDEN");
            if(screenState==6 && !pauseRequested) {
              screenState=2;
              paused=true;
            }
        }

        /**
         * Sets the held-key bit for the key, then handles presses for the current screen. Menus
         * move menuCursor or latch fire. In play, fire or 5 latches fire, 0 sets the special flag,
         * and key code -6 asks for a pause. Most screens ignore presses while their setup is
         * pending (stateChanged true).
         */
        protected void keyPressed(int keyCode) {
            if(keyCode==Canvas.KEY_NUM1) keyState|=0x02;
            if(keyCode==Canvas.KEY_NUM2) keyState|=0x04;
            if(keyCode==Canvas.KEY_NUM3) keyState|=0x08;
            if(keyCode==Canvas.KEY_NUM4) keyState|=0x10;
            if(keyCode==Canvas.KEY_NUM5) keyState|=0x20;
            if(keyCode==Canvas.KEY_NUM6) keyState|=0x40;
            if(keyCode==Canvas.KEY_NUM7) keyState|=0x80;
            if(keyCode==Canvas.KEY_NUM8) keyState|=0x100;
            if(keyCode==Canvas.KEY_NUM9) keyState|=0x200;
            if(getGameAction(keyCode)==Canvas.UP) keyState|=0x1000;
            if(getGameAction(keyCode)==Canvas.LEFT) keyState|=0x2000;
            if(getGameAction(keyCode)==Canvas.DOWN) keyState|=0x8000;
            if(getGameAction(keyCode)==Canvas.RIGHT) keyState|=0x4000;
            if(getGameAction(keyCode)==Canvas.FIRE) keyState|=0x10000;

            if(screenState==1 && stateChanged==false) { //title
              if(getGameAction(keyCode)==Canvas.FIRE) {
                firePressed=true;
              }else if(!firePressed) {
                // Cursor keys work only until fire is latched, so the choice cannot change between
                // the press and paint acting on it.
                if(keyCode==Canvas.KEY_NUM2 || getGameAction(keyCode)==Canvas.UP) {
                  menuCursor=(menuCursor+4-1)%4;
                }else
                if(keyCode==Canvas.KEY_NUM8 || getGameAction(keyCode)==Canvas.DOWN) {
                  menuCursor=(menuCursor+1)%4;
                }
                // Cheat matching: a wrong input restarts at 0 and is then tested against the first
                // entry, so it can begin a new attempt.
                if(!cheatDone) {
                if(keyCode==cheatCodes[cheatIndex] || getGameAction(keyCode)==cheatCodes[cheatIndex]) {
                  cheatIndex++;
                  System.out.println("BBB"+cheatIndex);
                  if(cheatIndex==12) {
                    cheatDone=true;
                    System.out.println("AAAA");
                    cheatIndex=0;
                  }
                }else
                {
                  cheatIndex=0;
                  if(keyCode==cheatCodes[cheatIndex] || getGameAction(keyCode)==cheatCodes[cheatIndex]) {
                    cheatIndex++;
                    System.out.println("BBB"+cheatIndex);
                  }
                }
                }
              }
            }else if(screenState==3) {
              if(getGameAction(keyCode)==Canvas.FIRE) {
                firePressed=true;
              }
            }else if(screenState==2 && stateChanged==false) { //game
              if(getGameAction(keyCode)==Canvas.FIRE || keyCode==Canvas.KEY_NUM5) {
                firePressed=true;
              }else if(keyCode==Canvas.KEY_NUM0) {
                specialPressed=true;
              }
              // Pausing is refused when no lives remain and the player is hit or dead, and after
              // the boss falls.
              if(keyCode==-6 && (lives>0  || playerState<6) && !bossDefeated) {
                pauseRequested=true;
              }
            }else if(screenState==6 && stateChanged==false) {
              // On the pause screen, key code -6 resumes and -7 quits to the title.
              if(keyCode==-6) {
                pauseRequested=true;
              }else
              if(keyCode==-7) {
                pauseOverlay=false;
                screenState=1;
                stateChanged=true;
              }
            }else if(screenState==7 && stateChanged==false) {
              if(getGameAction(keyCode)==Canvas.FIRE || keyCode==Canvas.KEY_NUM5) {
                firePressed=true;
              }else if(keyCode==Canvas.KEY_NUM2 || getGameAction(keyCode)==Canvas.UP) {
                  // Two entries, wrapping around.
                  menuCursor=(menuCursor+2-1)%2;
              }else
              if(keyCode==Canvas.KEY_NUM8 || getGameAction(keyCode)==Canvas.DOWN) {
                menuCursor=(menuCursor+1)%2;
              }
            }else if(screenState==5 && stateChanged==false) { //game over
              if(getGameAction(keyCode)==Canvas.FIRE || keyCode==Canvas.KEY_NUM5) {
                firePressed=true;
              }
            }
        }

        /**
         * Clears the bits that keyPressed set; other keys leave keyState unchanged.
         */
        protected void keyReleased(int keyCode) {
            if(keyCode==Canvas.KEY_NUM1) keyState&=~0x02;
            if(keyCode==Canvas.KEY_NUM2) keyState&=~0x04;
            if(keyCode==Canvas.KEY_NUM3) keyState&=~0x08;
            if(keyCode==Canvas.KEY_NUM4) keyState&=~0x10;
            if(keyCode==Canvas.KEY_NUM5) keyState&=~0x20;
            if(keyCode==Canvas.KEY_NUM6) keyState&=~0x40;
            if(keyCode==Canvas.KEY_NUM7) keyState&=~0x80;
            if(keyCode==Canvas.KEY_NUM8) keyState&=~0x100;
            if(keyCode==Canvas.KEY_NUM9) keyState&=~0x200;

            if(getGameAction(keyCode)==Canvas.UP) keyState&=~0x1000;
            if(getGameAction(keyCode)==Canvas.LEFT) keyState&=~0x2000;
            if(getGameAction(keyCode)==Canvas.DOWN) keyState&=~0x8000;
            if(getGameAction(keyCode)==Canvas.RIGHT) keyState&=~0x4000;
            if(getGameAction(keyCode)==Canvas.FIRE) keyState&=~0x10000;
        }

        /**
         * Writes data as record 1 of the named store, creating the store if needed and adding the
         * record if it is empty. Returns false if opening, writing or closing fails; the store is
         * closed in every case.
         */
        private final boolean saveRecord(String record,byte[] data,int datalen) {
            RecordStore recordStore = null;
            boolean ret = true;

            try
            {
                RecordStore.listRecordStores();
                recordStore = RecordStore.openRecordStore(record,true);
                if(recordStore.getNumRecords() == 0)
                    recordStore.addRecord(data,0,datalen);
                else
                    recordStore.setRecord(1,data,0,datalen);
            }
            catch(Exception e)
            {
                ret = false;
            }
            finally {
                try {
                    if(recordStore != null)
                        recordStore.closeRecordStore();
                }
                catch(Exception e) {
                    ret = false;
                }
            }
            return ret;
        }

        /**
         * Returns record 1 of the named store, or null on any failure. The store is created if it
         * is missing, so a first read gives null.
         */
        private final byte[] loadRecord(String record)
        {
            RecordStore recordStore = null;
            byte[] ret = null;

            try
            {
                recordStore = RecordStore.openRecordStore(record,true);
                ret = recordStore.getRecord(1);
            }
            catch(Exception e)
            {
                ret = null;
            }
            finally {
                try {
                    if(recordStore != null)
                        recordStore.closeRecordStore();
                }
                catch(Exception e) { }
            }
            return ret;
        }

        /**
         * Runs one frame: first-call setup, any pending sound, the screen clear, the current
         * screen, then the black borders. The first call keeps the Graphics, reseeds the generator
         * and starts the loading screen at step 0.
         */
        public void paint(Graphics grap) {
            if(needsInit) {
              g=grap;
              needsInit = false;
              resetFrameTimer();

              screenState=0;
              stateChanged=true;
              currentSound=-1;
              pendingSound=-1;
              stateTimer=0;
            }
            g.setFont(font);

            // Sound changes requested anywhere take effect here, at the start of a frame.
            if(pendingSound>=0) {
              stopMusic();
              playSound(pendingSound);
            }

            // Skipped while the pause overlay is shown, so the frozen game stays visible behind
            // it.
            if(!pauseOverlay && redrawNeeded) {
              g.setColor(0,0,0);
              g.fillRect(0,0,120+offsetX*2,120+offsetY*2);
              g.setColor(255,255,255);
            }

            switch(this.screenState) {
              case 0: //loading
                // Loading runs one step per frame so the three-frame animation keeps moving:
                // animation frames 0, 1 and 2, the shared sheet, the sounds, the stage data, then
                // the high score. Each animation frame is loaded on the frame where it is first
                // shown.
                if(stateTimer==0) {
                  try{
                    img[157]=Image.createImage("/load0.png");
                  }catch(Exception e) {
                    System.out.println("Load Error "+e.toString());
                  }
                  frameCounter=0;
                  stateTimer=10;
                }else if(stateTimer==10) {
                  try{
                    img[158]=Image.createImage("/load1.png");
                  }catch(Exception e) {
                    System.out.println("Load Error "+e.toString());
                  }
                  stateTimer=20;
                }else if(stateTimer==20) {
                  try{
                    img[159]=Image.createImage("/load2.png");
                  }catch(Exception e) {
                    System.out.println("Load Error "+e.toString());
                  }
                  stateTimer=50;
                }else if(stateTimer==50) {
                  try{
                    loadImages("c",4,19);
                  }catch(Exception e) {
                    System.out.println("Png Error "+e.toString());
                  }
                  frameCounter=0;
                  stateTimer=100;
                }else if(stateTimer==100) {
                  try{
                    for(int c=0;c<5;c++) {
                       sounds[c]=new Sound(soundData[c],Sound.FORMAT_TONE);
                    }
                  }catch(Exception e) {
                    System.out.println("SOUND LOAD ERROR "+e.toString());
                  }
                  stateTimer=101;
                }else if(stateTimer==101) {
                  try{
                    int len;
                    // Map and script for the stage type; the script is 112 bytes (28 records) for
                    // type 4 and 76 bytes (19 records) for type 2. On failure stateTimer is left
                    // as it is, so the step is tried again every frame.
                    InputStream is=getClass().getResourceAsStream("st0"+stageType+".bin");
                    len=6*30*30;
                    mapData=new byte[len];
                    is.read(mapData);
                    is.close();
                    is = null;
                    System.gc();

                    is=getClass().getResourceAsStream("st0"+stageType+"e.bin");
                    if(stageType==2) len=76; else if(stageType==4) len=112;
                    scriptData=new byte[len];
                    is.read(scriptData);
                    is.close();
                    is = null;
                    System.gc();
                    stateTimer=106;
                  }catch(Exception e) {
                    System.out.println("DATA "+e.toString());
                  }
                }else if(stateTimer==106) {
                  {
                  // Stored in hundreds, so a saved 150 gives 15000, which is raised to the 20000
                  // floor. A missing record leaves 0, which also becomes 20000.
                  highScore=0;
                  highScore=storeInt(true,"CONTRA1",0);
                  highScore*=100;
                  if(highScore<20000) highScore=20000;
                  }
                  this.screenState=1;
                  stateChanged=true;
                }
                g.drawImage(img[157+frameCounter%3],offsetX,offsetY+80,Graphics.TOP|Graphics.LEFT);
                frameCounter++;
              break;
              case 1: //title
                if(stateChanged) {

                  // Frees the loading frames, tiles and sprite sheets (slots 23 to 159) before
                  // loading the title art, and keeps the shared sheet in 4 to 22.
                  img[157]=null;
                  img[158]=null;
                  img[159]=null;
                  for(int c=0;c<127;c++) img[c+30]=null;
                  System.gc();

                  for(int c=0;c<7;c++) img[c+23]=null;
                  System.gc();

                  try{
                    if(img[0]==null) {
                      loadImages("t",0,4); //title
                    }
                  }catch(Exception e) {
                    System.out.println("PNG Error "+e.toString());
                  }
                  // A new run is reset here, so every return to the title starts afresh.
                  menuCursor=0;
                  difficulty=0;
                  lives=3;
                  this.score=0;
                  keepWeapon=false;
                  cheatDone=false;
                  cheatIndex=0;
                  // high score is stored in hundreds
                  highScore/=100;
                  // 12345 is saved as 123 and comes back as 12300.
                  storeInt(false,"CONTRA1",highScore);
                  highScore*=100;

                  frameCounter=0;
                  frameDelay=70;
                  stateTimer=0;
                  redrawNeeded=true;
                  setPendingSound(0);firePressed=false;
                  stateChanged=false;
                }
                g.drawImage(img[0],offsetX+61,offsetY+57,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[1],offsetX+25,offsetY+16,Graphics.TOP|Graphics.LEFT);

                // Once fire is latched, img[5] blinks every other pair of frames.
                if(!firePressed || frameCounter/2%2==0) g.drawImage(img[5],offsetX+25,offsetY-3+57,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[6],offsetX+25,offsetY+66,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[7],offsetX+25,offsetY+78,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[8],offsetX+25,offsetY+90,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[20],offsetX+13,offsetY+57+menuCursor*12,Graphics.TOP|Graphics.LEFT);

                g.drawImage(img[3],offsetX+21,offsetY+110,Graphics.TOP|Graphics.LEFT);
                // Fire acts on the cursor: start (frees the title images and goes to the intro),
                // options, the scrolling screen, or quit. Starting waits for musicStopRequested or
                // 100 frames, and stateTimer counts that wait.
                if(firePressed) {
                  if(menuCursor==0 && (musicStopRequested || stateTimer>100)) {
                    for(int c=0;c<4;c++) img[c]=null;
                    System.gc();
                    if(cheatDone) {
                      cheatIndex=0;
                      cheatDone=false;
                    }
                    this.screenState=4;
                    stateChanged=true;firePressed=false;
                  }else
                  if(menuCursor==1) {
                    this.screenState=7;
                    stateChanged=true;firePressed=false;
                  }else
                  if(menuCursor==2) {
                    this.screenState=3;
                    stateChanged=true;firePressed=false;
                  }else
                  if(menuCursor==3) {
                    stopMusic();
                    System.out.println("BB");
                    quitRequested=true;
                    firePressed=false;
                    System.out.println("AA");
                  }
                  stateTimer++;
                }
                frameCounter=(frameCounter+1)%8;
              break;
              case 2:
                // Game setup: loads tiles and sprites, places the player through loseLife, empties
                // the bullets, marks all 60 object slots free, and starts room 0 with the play
                // music. spawnInterval shrinks with difficulty: for stage type 4 it is 26, then
                // 18, then the floor of 16.
                if(stateChanged) {
                  try{
                    loadImages("bg",30,127); //bg
                    loadImages("g",23,7);
                  }catch(Exception e) {
                     System.out.println("Png Error "+e.toString());
                  }

                  playerX=40;
                  facing=0;
                  aimDir=0;
                  scrollX=0;
                  scriptPos=0;
                  scriptAux=0;
                  loseLife();

                  bulletCount=0;
                  for(int c=0;c<15;c++) bulletData[c*5+0]=0;
                  // prev -1 marks a slot free for addObject.
                  for(int c=0;c<60;c++) objectData[c*8+6]=-1;
                  objectCount=0;
                  objectHead=objectTail=-1;
                  activeSpecials=0;
                  spawning=true;
                  spawnCounter=0;
                  if(stageType==2) {
                    spawnInterval=30+6-8*difficulty;
                    if(spawnInterval<24) spawnInterval=24;
                  }else if(stageType==4) {
                    spawnInterval=30-4-8*difficulty;
                    if(spawnInterval<16) spawnInterval=16;
                  }
                  waveStep=0;

                  bossDefeated=false;
                  bossPhase=0;

                  setPendingSound(4);

                  stagePhase=0;
                  stageIndex=0;
                  targetsLeft=1;
                  targetsLeft=stageEnemyCounts[stageIndex];
                  markerCount=0;
                  bossActive=false;
                  frameCounter=0;
                  firePressed=false;
                  pauseRequested=false;
                  stateChanged=false;
                  specialPressed=false;
                  frameDelay=100;
                  upperGunCount=0;
                  lowerGunCount=0;
                  // Two boss halves must fall for the stage to end.
                  bossHalvesLeft=2;

                  pauseOverlay=false;
                }

                // Phase 0 runs the script on the room's first frame and moves straight into the
                // fight.
                if(stagePhase==0) {
                  runScript(); stagePhase++;
                }else
                if(stagePhase==2) {
                  markerCount=0;
                  clearRoomObjects(); stagePhase++;
                }else
                if(stagePhase==5) {
                  addObject(14,104,84,0,0,0);addObject(14,104,108,0,0,0);
                  addObject(14,136,84,0,0,0);addObject(14,136,108,0,0,0);
                  stagePhase++;
                }else if(stagePhase>2 && stagePhase<9) { stagePhase++; }

                moveBits=0;

                keyStateCopy=keyState;

                // moveBits: 1=left 2=up 4=right 8=down 0x10=fire
                if((keyStateCopy&0x04)!=0 || (keyStateCopy&0x1000)!=0) moveBits|=2;
                if((keyStateCopy&0x10)!=0 || (keyStateCopy&0x2000)!=0) moveBits|=1;
                if((keyStateCopy&0x40)!=0 || (keyStateCopy&0x4000)!=0) moveBits|=4;
                if((keyStateCopy&0x100)!=0 || (keyStateCopy&0x8000)!=0) moveBits|=8;

                // Keys 1, 3, 7 and 9 press two directions at once; key 9 gives down and right.
                if((keyStateCopy&0x02)!=0) { moveBits |= 2; moveBits |= 1; }
                if((keyStateCopy&0x08)!=0) { moveBits |= 2; moveBits |= 4; }
                if((keyStateCopy&0x80)!=0) { moveBits |= 8; moveBits |= 1; }
                if((keyStateCopy&0x200)!=0) { moveBits |= 8; moveBits |= 4; }

                if((keyStateCopy&0x20)!=0 || (keyStateCopy&0x10000)!=0) moveBits|=0x10;
                // Opposite directions cancel, so holding left and right moves neither way.
                if((moveBits&2)!=0 && (moveBits&8)!=0) { moveBits&=~2; moveBits&=~8; }
                if((moveBits&1)!=0 && (moveBits&4)!=0) { moveBits&=~1; moveBits&=~4; }

                int tc=0;
                // Flat-colour backdrop for the corridors of stage type 2. The wall panel shows
                // until the wall opens at phase 5, and the floor band gets shorter on the later
                // corridor screens.
                if(stageType==2 && stageIndex<5) {
                g.setColor(0,0,0); g.fillRect(offsetX+12,offsetY+20,96,80);
                if(stagePhase<5) {
                g.setColor(0xa7,0,0);
                g.fillRect(offsetX+12+32,offsetY+20+16,32,23);
                }
                g.setColor(0x1b,0x3f,0x5f);
                if(stagePhase<10) {
                g.fillRect(offsetX+12,offsetY+20+40,96,40);
                g.setColor(0xff,0xff,0xff);
                g.fillRect(offsetX+12+32,offsetY+20+40+3,33,1);
                }else if(stagePhase==10) {
                g.fillRect(offsetX+12,offsetY+20+40+4,96,36);
                } else if(stagePhase==11) {
                g.fillRect(offsetX+12,offsetY+20+40+8,96,32);
                } else if(stagePhase==12) {
                g.fillRect(offsetX+12,offsetY+20+40+20,96,20);
                }
                }

                // Picks the map screen: 0 before the wall opens, 240 until the first walk, then
                // one screen per walk, and 1200 for the side-view room. tc records which corridor
                // screen is shown for the backdrop, and -1 marks the side-view room.
                if(stagePhase<5 && (stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4)) {
                  mapScroll=0;
                }else if(stagePhase<10 && (stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4)) {
                  mapScroll=240;
                  tc=1;
                }else
                if(stagePhase==10) {
                  mapScroll=480;
                  tc=2;
                }else if(stagePhase==11)
                    { mapScroll=720; tc=3; }
                else if(stagePhase==12)
                    { mapScroll=960; tc=4; }
                else if(stageIndex==5 && stageType==2 || stageIndex==8 && stageType==4) {
                  mapScroll=1200;
                  tc=-1;
                }
                // Stage type 4 backdrop drawn under the tiles, varying with tc: the far panel
                // before the wall opens, the floor band, and side wall panels that narrow on later
                // screens.
                if(stageType==4) {
                g.setColor(0,0,0); g.fillRect(offsetX+12,offsetY+20,96,80);
                if(stagePhase<5) {
                g.setColor(0,71,0);
                g.fillRect(offsetX+12+32,offsetY+20+16,32,23);
                }
                if(tc==0 || tc==1 || tc==3 || tc==4) {
                g.setColor(0xa7,0,0);
                g.fillRect(offsetX+12,offsetY+20+60,96,12);
                }else if(tc==2) {
                g.setColor(0xa7,0,0);
                g.fillRect(offsetX+12,offsetY+20+56,96,16);
                }

                if(tc==0 || tc==1) {
                g.setColor(0x75,0x75,0x75);
                g.fillRect(offsetX+12,offsetY+20+16,32,32);
                g.fillRect(offsetX+12+64,offsetY+20+16,32,32);
                }else if(tc==2) {
                g.setColor(0x75,0x75,0x75);
                g.fillRect(offsetX+12,offsetY+20+20,28,28);
                g.fillRect(offsetX+12+68,offsetY+20+20,28,28);
                }else if(tc==3) {
                g.setColor(0x75,0x75,0x75);
                g.fillRect(offsetX+12,offsetY+20+16,24,32);
                g.fillRect(offsetX+12+72,offsetY+20+16,24,32);
                }else if(tc==4) {
                g.setColor(0x75,0x75,0x75);
                g.fillRect(offsetX+12,offsetY+20+16,12,32);
                g.fillRect(offsetX+12+84,offsetY+20+16,12,32);
                }
                }
                // All 30 by 30 tiles are drawn when redrawNeeded is set; otherwise only columns 3
                // to 26 and rows 5 to 24. Each tile is 4x4 pixels, 30 to the 120-pixel area.
                // Values -1 and -10 are not drawn, nor 8, 9 and 13 for type 2 or 12 for type 4. 10
                // for type 2 and 117 for type 4 are filled as flat squares.
                if(redrawNeeded) {
                  for(int c=0;c<30;c++) {
                  for(int c2=0;c2<30;c2++) {
                  if(stageType==2) {
                    if(mapData[c*30+c2+mapScroll/8*30]!=-1 && mapData[c*30+c2+mapScroll/8*30]!=-10 && mapData[c*30+c2+mapScroll/8*30]!=8 && mapData[c*30+c2+mapScroll/8*30]!=9 && mapData[c*30+c2+mapScroll/8*30]!=10 && mapData[c*30+c2+mapScroll/8*30]!=13) g.drawImage(img[30+(mapData[c*30+c2+mapScroll/8*30]&0xff)],offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,Graphics.TOP|Graphics.LEFT);
                    else if(mapData[c*30+c2+mapScroll/8*30]==10) {g.setColor(117,117,117); g.fillRect(offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,4,4); }
                  }else if(stageType==4) {
                    if(mapData[c*30+c2+mapScroll/8*30]!=-1 && mapData[c*30+c2+mapScroll/8*30]!=-10 && mapData[c*30+c2+mapScroll/8*30]!=12 && mapData[c*30+c2+mapScroll/8*30]!=117) g.drawImage(img[30+(mapData[c*30+c2+mapScroll/8*30]&0xff)],offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,Graphics.TOP|Graphics.LEFT);
                    else if(mapData[c*30+c2+mapScroll/8*30]==117) {g.setColor(0xa7,0,0); g.fillRect(offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,4,4);}
                  }
                  }
                  }
                  if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) redrawNeeded=false;
                }else {
                  for(int c=3;c<3+24;c++) {
                  for(int c2=5;c2<5+15+5;c2++) {
                  if(stageType==2) {
                    if(mapData[c*30+c2+mapScroll/8*30]!=-1 && mapData[c*30+c2+mapScroll/8*30]!=-10 && mapData[c*30+c2+mapScroll/8*30]!=8 && mapData[c*30+c2+mapScroll/8*30]!=9 && mapData[c*30+c2+mapScroll/8*30]!=10 && mapData[c*30+c2+mapScroll/8*30]!=13) g.drawImage(img[30+(mapData[c*30+c2+mapScroll/8*30]&0xff)],offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,Graphics.TOP|Graphics.LEFT);
                    else if(mapData[c*30+c2+mapScroll/8*30]==10) {g.setColor(117,117,117); g.fillRect(offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,4,4); }
                  }else if(stageType==4) {
                    if(mapData[c*30+c2+mapScroll/8*30]!=-1 && mapData[c*30+c2+mapScroll/8*30]!=-10 && mapData[c*30+c2+mapScroll/8*30]!=12 && mapData[c*30+c2+mapScroll/8*30]!=117) g.drawImage(img[30+(mapData[c*30+c2+mapScroll/8*30]&0xff)],offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,Graphics.TOP|Graphics.LEFT);
                    else if(mapData[c*30+c2+mapScroll/8*30]==117) {g.setColor(0xa7,0,0); g.fillRect(offsetX+(c*8-mapScroll%8)/2,offsetY+(c2*8)/2,4,4);}
                  }
                  }
                  }
                }

                // Closed-wall decoration at fixed pixel positions, shown in every corridor room
                // except the last one before the side-view room.
                if(stagePhase<5 && (stageIndex<4 && stageType==2 || stageIndex<7 && stageType==4)) {
                  drawSprite(26,12+40,12+28,0,16,8,4);
                  drawSprite(26,12+40,12+32,12,16,4,4);
                  drawSprite(26,12+40,12+32+4,12,16,4,4);
                  drawSprite(26,12+40,12+32+8,12,16,4,4);
                  drawSprite(26,12+40,12+32+12,20,16,4,4);
                  drawSprite(26,12+48,12+28,4,16,8,4);
                  drawSprite(26,12+52,12+32,16,16,4,4);
                  drawSprite(26,12+52,12+32+4,16,16,4,4);
                  drawSprite(26,12+52,12+32+8,16,16,4,4);
                  drawSprite(26,12+52,12+32+12,24,16,4,4);
                }
                // Two rows of 18 floor cells whose patterns alternate with frameCounter until the
                // wall opens.
                if(stagePhase<5 && (stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4)) {
                  for(int d=0;d<18;d++) {
                    drawSprite(26,(48+d*8)/2,12+60,36,(48+(d+frameCounter)%2*8)/2,4,4);
                    drawSprite(26,(48+d*8)/2,12+68,36,(48+(d+1+frameCounter)%2*8)/2,4,4);
                  }
                }

                for(tc=0;tc<markerCount;tc++) {
                  drawSprite(26,(markers[tc*2]-8)/2,(markers[tc*2+1]-8)/2,16*2,16,8,8);
                }

                // Set when moving sideways; selects the running animation.
                int herorun=0;
                if(!paused) {
                // Jump: rises 8 units a frame while playerTimer is below 6, holds for 3 frames,
                // then falls 8 a frame to the floor (190 in corridors, 228 or 220 in the side
                // view). From the floor at 190 the press already lifts the player to 182, and the
                // peak is 142.
                if(playerState==3) {//jump
                  if(playerTimer<=8) {
                    if(playerTimer<6) playerY-=8;
                    playerTimer++;
                  }else{
                    playerY+=8;
                    if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4 ) {
                    if(playerY>=190) {
                      playerState=0;playerTimer=0;
                    }
                    }else
                    if(stageType==2) {
                    if(playerY>=228) {
                      playerState=0;playerTimer=0;
                    }
                    }else
                    if(stageType==4) {
                    if(playerY>=220) {
                      playerState=0;playerTimer=0;
                    }
                    }
                  }
                }else if(playerState==6) {//hit
                  // Hit: rises 8 for two frames, then falls to the floor, drops 32 more into the
                  // lying pose and becomes state 7. On the last life the first hit frame cancels
                  // any pending pause.
                  if(this.playerTimer==1 && lives==0) { pauseRequested=false; }
                  if(this.playerTimer<=4) {
                    if(playerTimer<3) playerY-=8;
                    playerTimer++;
                  }else{
                    playerY+=8;
                    if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4 ) {
                    if(playerY>=190) {
                      playerState=7;playerTimer=0;playerY+=32;
                    }
                    }else
                    if(stageType==2) {
                    if(playerY>=228) {
                      playerState=7;playerTimer=0;playerY+=32;
                    }
                    }else
                    if(stageType==4) {
                    if(playerY>=220) {
                      playerState=7;playerTimer=0;playerY+=32;
                    }
                    }
                  }
                }else if(playerState==7) {
                  // Dead: after 20 frames loseLife respawns the player or ends the game.
                  playerTimer++;
                  if(playerTimer>20) {
                    loseLife();
                  }
                }else if(playerState==8) {
                  // State 8 lasts 10 frames.
                  playerTimer++;
                  if(playerTimer>10) {
                    playerState=0;playerTimer=0;
                  }
                }else if(playerState==9) {
                  // Walk forward: after 12 frames the phase advances, and the first walk, from
                  // phase 9, also removes weapon items left on the ground. Phase 13 moves to the
                  // next room with a fresh wave and lifts the player 24 units into a jump from
                  // timer 2.
                  playerTimer++;
                  if(playerTimer>=12) {
                    playerState=0;playerTimer=0;

                    if(stagePhase==9) {clearWeaponItems(); }
                    stagePhase++;

                    if(stagePhase==13) {
                      // next room
                      stagePhase=0;
                      bossActive=false;
                      spawning=true;
                      waveStep=0;
                      stageIndex++;
                      playerState=3;playerY-=24;playerTimer=2;

                      // Past the last corridor room, the side-view room redraws fully every frame
                      // and gets its own target count.
                      if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) {
                        if(stageType==2) targetsLeft=1;
                        else if(stageType==4) targetsLeft=stageEnemyCounts[stageIndex];
                      } else { redrawNeeded=true;
                        if(stageType==2) {
                          frameDelay=70;
                          targetsLeft=4;
                        }else if(stageType==4) {
                          targetsLeft=stageEnemyCounts[stageIndex];
                        }
                      }
                    }
                  }
                }

                // Default aim is straight up; the sideways keys below change it.
                aimDir=2;
                // Input applies only while the player is in control: not hit, not dead, not in
                // state 8 or 9, and not after the boss falls.
                if(playerState!=6 && playerState != 7 && !bossDefeated && playerState != 8 && playerState != 9) {
                boolean bCanMove=true;
                // Fire starts a jump only from standing with playerTimer 0, which the bookkeeping
                // at the end of the frame ensures. The latch is dropped either way, so a press is
                // never queued.
                if(firePressed && playerTimer==0 && playerState==0) {
                  playerState=3;
                  playerTimer=1;
                  playerY-=8;
                }
                firePressed=false;

                // A crouch lasts one frame unless down is still held, since it is re-entered below
                // on each such frame.
                if(playerState==1) { playerState=0; }
                stationary=true;
                if((moveBits&1)!=0) {
                  facing=1;
                  aimDir=4;herorun=1;
                  bCanMove=false; stationary=false;
                  // In corridors x stays within 40 to 200; in the side-view room within 36 to 204
                  // or 32 to 208, by stage type.
                  if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4 ) {
                  if(playerX>40) playerX-=4; //move left
                  }else if(stageType==2) {
                  if(playerX>36) playerX-=4; //move left
                  }else if(stageType==4) {
                  if(playerX>16+16) playerX-=4; //move left
                  }
                  if((moveBits&2)!=0) { aimDir=3; }
                }else if((moveBits&4)!=0) {
                  facing=0;
                  aimDir=0;herorun=1;
                  bCanMove=false; stationary=false;
                  if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4 ) {
                  if(playerX<200) playerX+=4; //move right
                  }else if(stageType==2) {
                  if(playerX<204) playerX+=4; //move right
                  }else if(stageType==4) {
                  if(playerX<208) playerX+=4; //move right
                  }
                  if((moveBits&2)!=0) { aimDir=1; }
                }
                // Down crouches. Up enters state 8, or once the room's wall is open (phase 9 on)
                // starts the walk forward. Both work only in corridors and only when no sideways
                // key is held.
                if((moveBits&8)!=0 && bCanMove && (stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4)) {
                    if(playerState==0) {
                      playerState=1; //get down
                    }
                }else
                if((moveBits&2)!=0 && bCanMove && (stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4)) {
                    if(playerState==0 && stagePhase<5) {
                      playerState=8;
                      playerTimer=1;
                    }else if(playerState==0 && stagePhase>=9) {
                      playerState=9; //walk into the next room
                      playerTimer=1;
                    }
                }
                }

                // Called only on unpaused frames, like the player logic above.
                updateStageEvents();

                }
                // Corridor rooms draw objects first and update them after the player is drawn
                // (drawShotsAndUpdateObjects), so enemy shots lie over the player. The side-view
                // room draws and updates objects in one pass before the bullets and the player.
                if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) { drawObjectsBehindPlayer(); } else { updateObjects(); }
                // Player bullets are drawn here, between the objects and the player.
                updateStage();

                // blink while invulnerable
                if((spawnTimer==10*3 && hitTimer==50*3) || frameCounter/2%2==0) {
                if(bossPhase<10) {
                  // Sprite by state. In the side-view room a standing player uses frames chosen by
                  // aim, each a 3-frame cycle.
                  if(playerState==3) {
                    drawSprite(23,(playerX-16)/2,(playerY-24)/2,(facing*4+frameCounter/2%4)%6*32/2,(176+(facing*4+frameCounter/2%4)/6*24)/2,16,12);
                  }else if(playerState==1) {
                    drawSprite(23,(playerX-12)/2,(playerY-48)/2,84,0,12,24);
                  }else if(playerState==6) {
                    drawSprite(23,(playerX-12)/2,(playerY-48)/2,84,24,12,24);
                  }else if(playerState==7) {//dead
                     drawSprite(23,(playerX-12)/2,(playerY-48)/2,32,100,12,12);
                  }else if(playerState==8) {
                    drawSprite(23,(playerX-12)/2,(playerY-48)/2,(10+frameCounter%3)%8*24/2,(10+frameCounter%3)/8*48/2,12,24);
                  }else if(playerState==9) {
                    int xx1,yy1;
                    // Walking forward moves the sprite toward the far end of the corridor with the
                    // same projection as the bullets, over 35 steps, and raises it 2 units a
                    // frame.
                    xx1=playerX+(75-playerX*5/8)*playerTimer/35; yy1=playerY-playerTimer*2;

                    drawSprite(23,(xx1-12)/2,(yy1-48)/2,(8+frameCounter/2%2)%8*24/2,(8+frameCounter/2%2)/8*48/2,12,24);
                  }else
                  if((stageIndex==5 && stageType==2 || stageIndex==8 && stageType==4) && aimDir==0) {
                    drawSprite(23,(playerX-16)/2,(playerY-40)/2,(0+frameCounter/2%3)%6*32/2,(96+(0+frameCounter/2%3)/6*40)/2,16,20);
                  }else
                  if((stageIndex==5 && stageType==2 || stageIndex==8 && stageType==4) && aimDir==4) {
                    drawSprite(23,(playerX-16)/2,(playerY-40)/2,(3+frameCounter/2%3)%6*32/2,(96+(3+frameCounter/2%3)/6*40)/2,16,20);
                  }else
                  if((stageIndex==5 && stageType==2 || stageIndex==8 && stageType==4) && aimDir==1) {
                    drawSprite(23,(playerX-16)/2,(playerY-40)/2,(6+frameCounter/2%3)%6*32/2,(96+(6+frameCounter/2%3)/6*40)/2,16,20);
                  }else
                  if((stageIndex==5 && stageType==2 || stageIndex==8 && stageType==4) && aimDir==3) {
                    drawSprite(23,(playerX-16)/2,(playerY-40)/2,(9+frameCounter/2%3)%6*32/2,(96+(9+frameCounter/2%3)/6*40)/2,16,20);
                  }else {
                    if(herorun!=0) {
                    drawSprite(23,(playerX-12)/2,(playerY-48)/2,(facing*3+frameCounter/2%3)%8*24/2,(facing*3+frameCounter/2%3)/8*48/2,12,24);
                    }else{
                    drawSprite(23,(playerX-12)/2,(playerY-48)/2,72,0,12,24);
                    }
                  }
                }else if(bossPhase==10) {
                  drawSprite(23,(playerX-16)/2,(playerY-40)/2,(3+frameCounter/2%3)%6*32/2,(96+(3+frameCounter/2%3)/6*40)/2,16,20);
                }else if(bossPhase==11) {
                  drawSprite(23,(playerX-16)/2,(playerY-40)/2,0,48,16,20);
                }
                }
                if(stageIndex<5 && stageType==2 || stageIndex<8 && stageType==4) { drawShotsAndUpdateObjects(); }
                // Boss exit. The first frame cancels any pause, plays sound 3 and clears the room.
                // Nine frames later sound 2 starts and the player walks left to x 16, then rises 4
                // a frame with three extra sprites at the feet. Above y -8 the next stage intro
                // starts, with a life added, the weapon kept and difficulty raised.
                if(bossDefeated) {
                  if(bossPhase==0) {
                    pauseRequested=false;
                    setPendingSound(3);
                    clearRoomObjects();
                    bossPhase++;
                  }else if(bossPhase<10) { bossPhase++;
                    if(bossPhase==10) setPendingSound(2);
                  }else if(bossPhase==10) {
                    playerX-=4;
                    if(playerX==16) { bossPhase++; }
                  }else if(bossPhase==11) {
                    if(stageType==2) {
                      drawSprite(28,(playerX-16)/2,playerY/2,11*4,16,4,2);
                      drawSprite(28,(playerX-8)/2,playerY/2,11*4,16,4,2);
                      drawSprite(28,playerX/2,playerY/2,11*4,16,4,2);
                    } else if(stageType==4) {
                      drawSprite(26,(playerX-16)/2,playerY/2,9*4,8*4,4,2);
                      drawSprite(26,(playerX-8)/2,playerY/2,9*4,8*4,4,2);
                      drawSprite(26,playerX/2,playerY/2,9*4,8*4,4,2);
                    }
                    playerY-=4;
                    if(playerY<=-8) {
                      this.screenState=4;
                      keepWeapon=true;
                      stateChanged=true;
                      lives++;
                      difficulty++;
                    }
                  }
                }
                // Spare lives as icons, at most 4.
                int mm=4;
                if(lives<4) mm=lives;
                for(int c=0;c<mm;c++) {
                  g.drawImage(img[22],offsetX+8+c*12,offsetY+4,Graphics.TOP|Graphics.LEFT);
                }

                // Bookkeeping on each unpaused frame: spawn clock, protection timers, high score,
                // the score cap of 999900 and the frame counter. playerTimer is zeroed in states
                // that do not use it, which lets the next fire press start a jump.
                if(!paused) {
                  spawnCounter=(spawnCounter+1)%spawnInterval;
                  if(playerState!=3 && playerTimer!=0 && playerState!=6 && playerState!=7 && playerState!=8 && playerState!=9) playerTimer=0;
                  if(spawnTimer<10*3) spawnTimer++;
                  if(hitTimer<50*3) hitTimer++;
                  if(this.score>highScore) highScore=this.score;
                  frameCounter=(frameCounter+1)%24;
                  if(this.score>999900) this.score=999900;

                  // A pause request is acted on here, after the frame is drawn, so the pause
                  // screen lies over a complete scene.
                  if(pauseRequested) {
                    stopMusic();
                    this.screenState=6;pauseOverlay=true;pauseRequested=false;
                  }
                }else {
                  // Frozen frame after hideNotify: go back to the pause screen now.
                  this.screenState=6;pauseOverlay=true;paused=false;
                }
              break;
              case 3:
                if(stateChanged) {
                  stateTimer=0;
                  stateChanged=false;
                }
                keyStateCopy=keyState;

                // Up and down scroll img[2] by 2 pixels a frame within 0 to -120; pressing both
                // does nothing.
                if((keyStateCopy&0x1000)!=0 && (keyStateCopy&0x8000)==0) {
                  if(stateTimer<0) {
                    stateTimer+=2;
                  }
                }else
                if((keyStateCopy&0x1000)==0 && (keyStateCopy&0x8000)!=0) {
                  if(stateTimer>-120) {
                    stateTimer-=2;
                  }
                }

                if(firePressed) {
                  this.screenState=1;
                  stateChanged=true;
                  firePressed=false;
                }

                g.drawImage(img[2],offsetX,offsetY+stateTimer,Graphics.TOP|Graphics.LEFT);
              break;
              case 4: //begin

                if(stateChanged) {
                  stateTimer=0;
                  stateChanged=false;
                }

                stateTimer++;
                // The intro shows for 32 frames, then the game state runs its setup.
                if(stateTimer>=32) {
                  this.screenState=2;stateChanged=true;
                }

                g.drawImage(img[14],offsetX+13,offsetY+19,Graphics.TOP|Graphics.LEFT);
                for(int c2=0;c2<lives;c2++) {
                  g.drawImage(img[22],offsetX+13+8*2*c2,offsetY+32,Graphics.TOP|Graphics.LEFT);
                }
                g.drawImage(img[13],offsetX+13,offsetY+51,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[18],offsetX+13,offsetY+66,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[15],offsetX+13,offsetY+82,Graphics.TOP|Graphics.LEFT);

                // Scores blink every 4 frames.
                if((stateTimer/4)%2==0) {
                  drawDigits(padLeft(""+this.score,6),62,20);
                  drawDigits(padLeft(""+highScore,6),62,52);
                }

              break;
              case 5: //Game Over

                if(stateChanged) {
                  frameCounter=0;
                  setPendingSound(1);
                  frameDelay=70;
                  stateTimer=0;
                  redrawNeeded=true;
                  firePressed=false;
                  stateChanged=false;
                }

                g.drawImage(img[14],offsetX+13,offsetY+19,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[13],offsetX+13,offsetY+51,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[19],offsetX+13,offsetY+82,Graphics.TOP|Graphics.LEFT);

                if((frameCounter/4)%2==0) {
                  drawDigits(padLeft(""+this.score,6),62,20);
                  drawDigits(padLeft(""+highScore,6),62,52);
                }

                if(firePressed) {
                  // Returns to the title once musicStopRequested is set or fire has been pending
                  // for over 100 frames.
                  if(musicStopRequested || stateTimer>100) {
                    this.screenState=1;
                    stateChanged=true;
                    firePressed=false;
                  }
                  stateTimer++;
                }
                frameCounter=(frameCounter+1)%8;
              break;
              case 6: //pause
                // Pause screen: keeps the next frame a full redraw and draws its labels over the
                // frozen scene. A resume request restarts the play music.
                redrawNeeded=true;
                g.drawImage(img[17],offsetX+47,offsetY+110/2,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[12],offsetX+2,offsetY+110,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[8],offsetX+91,offsetY+110,Graphics.TOP|Graphics.LEFT);

                if(pauseRequested) {
                  setPendingSound(4);
                  this.screenState=2;pauseOverlay=false;paused=false;pauseRequested=false;
                }
              break;
              case 7: //options
                if(stateChanged) {
                  menuCursor=0;
                  stateChanged=false;
                }

                g.drawImage(img[16],offsetX+46,offsetY+16,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[9],offsetX+22,offsetY+49,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[10+musicOn],offsetX+81,offsetY+49,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[21],offsetX+22,offsetY+89,Graphics.TOP|Graphics.LEFT);
                g.drawImage(img[20],offsetX+10,offsetY+51+1+40*menuCursor,Graphics.TOP|Graphics.LEFT);

                if(firePressed) {
                  if(menuCursor==0) {
                    // Toggles sound; turning it off also stops the current sound.
                    musicOn=(musicOn+1)%2;
                    if(musicOn==0) { stopMusic(); musicStopRequested=true; }
                  }else {
                    this.screenState=1;stateChanged=true;
                  }
                  firePressed=false;
                }
              break;
            }

            // black borders around the 120x120 play area
            g.setColor(0,0,0); g.fillRect(0,0,offsetX,screenHeight); g.fillRect(offsetX+120,0,offsetX,screenHeight); g.fillRect(0,0,screenWidth,offsetY); g.fillRect(0,offsetY+120,screenWidth,offsetY+1);
        }
    }

    /**
     * Builds the canvas once; startApp needs the Display to show it.
     */
    public contra4() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }
 
    /**
     * The first call shows the canvas and starts its frame thread; later calls, after a pause,
     * only show it again.
     */
    public void startApp() {
        if(started) {
          started = false;
          display.setCurrent(canvas);
          new Thread(canvas).start();
        }else{
          display.setCurrent(canvas);
          canvas.resume();
        }
    }
 
    /**
     * System pause: the same steps as hideNotify. It stops sound, drops held keys and asks for the
     * in-game pause.
     */
    public void pauseApp() {
            canvas.stopMusic();
            canvas.musicStopRequested=true;
            canvas.redrawNeeded=true;
            if(canvas.screenState==2 && (canvas.lives>0 || canvas.playerState<6) && !canvas.bossDefeated) canvas.pauseRequested=true;

            canvas.keyState=0;
    }
 
    /**
     * Stops any sound on exit.
     */
    public void destroyApp(boolean unconditional) {
        System.out.println("AAA2");
        canvas.stopMusic();
    }
}
