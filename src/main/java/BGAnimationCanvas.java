import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BGAnimationCanvas extends Canvas implements CommandListener {

  private Random random;

  // handles to all the images
  Image bck = null;
  Image user = null;
  Image userLeft = null;
  Image userRight = null;
  Image userUp = null;
  Image userDown = null;
  Image userNoFire = null;
  Image aim = null;

  Image userFire1 = null;
  Image userFire2 = null;

  Image userReload1 = null;
  Image userReload2 = null;
  Image userReload3 = null;
  Image userReload4 = null;

  Image heart = null;
  Image ammo = null;
  Image points = null;

  Image enemy1 = null;
  Image enemyLeft = null;
  Image enemyRight = null;
  Image enemyCenter = null;

  Image bck2 = null;
  Image pointsDisplay = null;

  Image enemy2 = null;
  Image ammoCrate = null;

  Image reloadImage = null;
  Image newWaveImage = null;

  Image gameover = null;

  private Command cmClose;
  private Base_Gunner midlet;

  // animation timer and its task
  private Timer tm;
  private Timer m_scheduler;
  private BGAnimateTimerTask tt;

  // here are the width and height of the screen
  private int width;
  private int height;

  int gameAction;

  // size differences. 
  private int heightDiff;
  private int widthDiff;

  int upperY;
  int lowerY;
  int rightX;
  int leftX;

  int bckgrndX;
  int bckgrndY;
  int bckBottomY2;

  int actualSizeX;
  int actualSizeY;

  // these are the variables used to set the size of the viewable 
  // area of the screen
  int startClipX = 0;
  int xSize = 0;

  int startClipY = 0;
  int ySize = 0;

  Font theFont;

  int theLife;
  String stringTheLife;

  // this is the position of the displayed scores on the main screen
  int scorePosX;
  int scorePosX2;
  int scorePosY;
  int scorePosY2;

  int heartX;
  int heartY;

  int pointsX;
  int pointsY;

  int theScore;
  String stringTheScore;

  boolean changeDisplay = false;

  int userX;
  int userY;

  int gameOverX;
  int gameOverY;

  int aimX;
  int aimY;

  int aimMinX;
  int aimMaxX;

  int aimMinY;
  int aimMaxY;

  int userRestX;
  int userRestY;

  int userLeftX;

  int userUpY;

  int enemySpawnY;
  int spawnMinX;

  int enemyEscapeY;
  int enemyMinX;
  int enemyMaxX;

  int fireLimitY;

  // user firing variables
  boolean userFire = false;
  int fireCycle;

  int ammoInt;
  String ammoString;

  int magazineInt;
  String stringMagazine;

  int ammoX;
  int ammoY;

  int ammoImageX;
  int ammoImageY;

  boolean reload = false;
  int reloadCycle;

  //enemy one
  boolean displayEnemy1 = false;
  boolean resetEnemy1 = true;
  int enemyDir1;
  int enemyDelay1;
  boolean countDownEnemy1 = false;
  int enemy1X;
  int enemy1Y;
  int enemy1ChuteTimer;

  int pointsDisplayX;
  int pointsDisplayY;

  int enemyProxX1;
  int enemyProxY1;

  boolean displayPointsDisplay = false;
  int displayPoints1;

  // enemy two
  boolean displayEnemy2 = false;
  boolean resetEnemy2 = true;
  int enemyDir2;
  int enemyDelay2;
  boolean countDownEnemy2 = false;
  int enemy2X;
  int enemy2Y;
  int enemy2ChuteTimer;

  int enemyProxX2;
  int enemyProxY2;

  // ammo crate
  int ammoCrateX;
  int ammoCrateY;
  boolean displayAmmoCrate = false;
  boolean resetAmmoCrate = true;
  boolean countDownAmmoCrate = true;
  int delayAmmoCrate;

  int proxCrateX;
  int proxCrateY;

  // reload
  int reloadX;
  int reloadY;
  boolean displayReload = false;
  int timerReload;

  // general
  int enemyTimerDelay;
  int direcDelay1;
  int direcDelay2;
  int level;
  int enemyEscaped;
  String stringEnemyEscaped;
  int enemyShot;

  int enemyShotX;
  int enemyShotY;

  String stringEnemyShot;

  boolean levelChanged = false;

  boolean newWave = false;
  int newWaveDelay;

  int newWaveX;
  int newWaveY;

  boolean gameOver = false;

  boolean newGame = true;// set by reStartSA, cleared once showNotify has set up the game

  /**
   * Images are loaded before the timer starts, so the first timed step already has them.
   */
  public BGAnimationCanvas(Base_Gunner midlet) {

    this.midlet = midlet;

    // sets up the screen size
    width = this.getWidth();
    height = this.getHeight();

    // random number for enemy placement
    random = new Random();

    // Event handling
    cmClose = new Command("Close", Command.SCREEN, 1);
    addCommand(cmClose);
    setCommandListener(this);

    initialiseItems();

    // timer tasks
    tm = new Timer();
    tt = new BGAnimateTimerTask(this);

    // schedule(animated task, immediately executed, every 100 millisecond)
    tm.schedule(tt, 0, 100);
  }

  /**
   * Layout, score, lives and ammo are set up here on the first show after construction or after
   * reStartSA. A later show after an interruption keeps the running game.
   */
  protected void showNotify() {

    // shown again after an interruption, the game goes on where it was
    if (!newGame) {
      return;
    }
    newGame = false;

    // the font is set
    theFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // thus calculations are performed to see if the background will fit the screen
    // background is 110 X 110
    if (height < 110) {

      // Half of the height shortfall; a 100-pixel-high screen gives 5. The layout offsets below
      // shift by this amount to pull items back into view.
      heightDiff = 110 - height;
      heightDiff = heightDiff / 2;

    } else {
      heightDiff = 0;
    }

    if (width < 110) {

      widthDiff = 110 - width;
      widthDiff = widthDiff / 2;

    } else {
      widthDiff = 0;
    }

    // positioning info on the whole screen
    actualSizeX = (width - 110) / 2;
    startClipX = actualSizeX;
    xSize = width - (actualSizeX * 2);

    actualSizeY = (height - 110) / 2;
    startClipY = actualSizeY;
    ySize = height - (actualSizeY * 2);

    upperY = startClipY;
    lowerY = startClipY + ySize;

    leftX = startClipX;
    rightX = startClipX + xSize;

    // positioning info on the background image, x and y values
    bckgrndX = (width / 2) - widthDiff;
    bckBottomY2 = upperY + (85 - heightDiff);// depends on the height of the viewing screen
    // With height 208, upperY is 49 and heightDiff is 0, so the background centre is at Y 84.
    bckgrndY = upperY + (35 - heightDiff);// again depending on the viewing screen

    // positioning of the in game info text. numerical x and y values
    scorePosY = upperY + heightDiff;
    scorePosX = leftX + 17 + widthDiff;
    scorePosX2 = leftX + 80 - widthDiff;
    scorePosY2 = upperY + (10 + heightDiff);

    // positioning of the in game info icons
    heartX = leftX + (10 + widthDiff);
    heartY = upperY + (5 + heightDiff);

    pointsX = leftX + (95 - widthDiff);
    pointsY = upperY + (5 + heightDiff);

    // positioning of the "GAME OVER" image 
    gameOverX = width / 2;
    gameOverY = height / 2;

    // score setup
    stringTheScore = "0";
    theScore = 0;

    // positioning of the aim and the limits of its movement
    aimY = upperY + (55 - heightDiff);
    aimX = leftX + (55 - widthDiff);

    aimMinX = leftX + (5 + widthDiff); // min x for aim
    aimMaxX = rightX - (5 + widthDiff); // max x for aim

    aimMinY = upperY + (5 + heightDiff);
    aimMaxY = lowerY - (40 + heightDiff);// dependent on viewing window

    // positioning of the user or gun
    userRestX = leftX + (95 - widthDiff); // initial rest position for user
    userRestY = upperY + (95 - heightDiff); // dependent on height of the screen

    userLeftX = leftX + (90 - widthDiff);

    userUpY = upperY + (90 - heightDiff);

    userX = userRestX;
    userY = userRestY;

    // positioning for ammo display
    fireCycle = 0;

    ammoInt = 30;
    ammoString = "30";

    magazineInt = 4;
    stringMagazine = "4";

    ammoX = leftX + (30 + widthDiff);
    ammoY = lowerY - (10 + heightDiff);

    ammoImageX = ammoX - 17;
    ammoImageY = ammoY + 5;

    reloadCycle = 0;

    // starting direction for enemy sprite is left.
    enemyDir1 = 0; // possible values are left (0), right (1), down (2)
    enemyDelay1 = 0;
    enemyTimerDelay = 40; // initial timer delay variable value
    direcDelay1 = 40;
    direcDelay2 = 40;

    // positioning of the enemy
    enemySpawnY = upperY - (20 + heightDiff); // y position of spawn
    spawnMinX = leftX + (10 + widthDiff);

    enemyEscapeY = upperY + (100 + heightDiff); // enemies reaching this y have escaped
    enemy1ChuteTimer = direcDelay1;

    enemyMinX = leftX + (10 + widthDiff);
    enemyMaxX = rightX - (10 + widthDiff);

    displayPoints1 = 5;

    enemyDir2 = 0;
    enemyDelay2 = 0;

    fireLimitY = upperY + (65 - heightDiff);

    // position info on the reload display
    delayAmmoCrate = 0;
    timerReload = 5;

    reloadX = leftX + (22 + widthDiff);
    reloadY = upperY + (90 - heightDiff);

    level = 1;// start with 1 level upon the game start

    enemyShotX = leftX + (40 + widthDiff);
    enemyShotY = upperY + heightDiff;

    enemyShot = 0;
    enemyEscaped = 3;

    stringEnemyEscaped = "3";
    stringEnemyShot = "0";

    // position of the next wave message
    newWaveX = width / 2;
    newWaveY = height / 2;
  }

  public void initialiseItems() {

    try {
      bck = Image.createImage("/bck2.png");// background image that houses the in game info
      bck2 = Image.createImage("/bck3.png");// background image
      aim = Image.createImage("/aim.png");

      // load all the user images
      userUp = Image.createImage("/user_Up.png");
      userLeft = Image.createImage("/user_Left.png");
      userRight = Image.createImage("/user_Right.png");
      userDown = Image.createImage("/user_Down.png");
      userNoFire = Image.createImage("/user_NoShooting.png");
      userFire1 = Image.createImage("/user_Shooting1.png");
      userFire2 = Image.createImage("/user_Shooting2.png");
      userReload1 = Image.createImage("/user_Reload1.png");
      userReload2 = Image.createImage("/user_Reload2.png");
      userReload3 = Image.createImage("/user_Reload3.png");
      userReload4 = Image.createImage("/user_Reload4.png");

      // ammo image
      ammo = Image.createImage("/ammo2.png");

      // in game info icons
      heart = Image.createImage("/life.png");
      points = Image.createImage("/score.png");

      enemyLeft = Image.createImage("/chuteA1.png");
      enemyRight = Image.createImage("/chuteA2.png");
      enemyCenter = Image.createImage("/chuteA3.png");

      pointsDisplay = Image.createImage("/enemyDown.png");// image that flashes up when the enemy has been shot

      ammoCrate = Image.createImage("/ammoDump.png");// ammo crate image

      reloadImage = Image.createImage("/reload2.png");// reloading image
      newWaveImage = Image.createImage("/nextWave.png");

      gameover = Image.createImage("/gameover.png");// game over image

    } catch (Exception e) {
      System.out.println("error with image load: " + e);
    }

    user = userNoFire;// starting image is the no fire image
    enemy1 = enemyLeft;
    enemy2 = enemyLeft;
  }

  /**
   * Every call to paint is one game step as well as a redraw: spawns, falls, hits, ammo and
   * counters all advance here, so anything that repaints more often also speeds up the game.
   */
  public void paint(Graphics g) {

    // Clears the entire screen
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, width, height);

    // This code sets the size and position of the currently viewable
    // part of the canvas (screen) in relation to the full size of the 
    // screen we have been told is available (width and height)
    g.setClip(startClipX, startClipY, xSize, ySize);

    // bck2 is drawn first so everything else appears over it
    g.drawImage(bck2, bckgrndX, bckgrndY, g.VCENTER | g.HCENTER);

    // images are anchored at their centre

    // if it is game over, the canvas (screen) separately paints this
    if (enemyEscaped <= 0) {

      gameOver = true;
      // Each paint while no lives remain calls this again, so the single delayed run is
      // rescheduled every time.
      gameOver();// animation timer is replaced here.
    }

    // Fifteen hits end a wave: the level goes up, both enemies are cleared, and lives are refilled
    // to 3. resetEnemy1 and resetEnemy2 are set, but spawning waits until newWave clears, about 50
    // steps later. The "/15" on the score line must match this threshold.
    if (enemyShot >= 15) {

      level++;
      newWave = true;
      newWaveDelay = 50;
      enemyShot = 0;

      changeDisplay = true;

      resetEnemy1 = true;
      countDownEnemy1 = false;
      displayEnemy1 = false;

      resetEnemy2 = true;
      countDownEnemy2 = false;
      displayEnemy2 = false;

      enemyEscaped = 3;
      stringEnemyEscaped = "3";
    }

    if (resetAmmoCrate) {

      resetAmmoCrate = false;
      countDownAmmoCrate = true;

      delayAmmoCrate = 200;
      // The crate spawns on the same 10-pixel grid as the enemies, 200 steps after a reset.
      ammoCrateX = ((random.nextInt() >>> 1) % 10) * 10 + enemyMinX;

      ammoCrateY = enemySpawnY;
    }

    if (countDownAmmoCrate) {

      if (delayAmmoCrate <= 0) {

        countDownAmmoCrate = false;
        displayAmmoCrate = true;

      } else {
        delayAmmoCrate--;
      }
    }

    if (displayAmmoCrate) {

      if (ammoCrateY >= enemyEscapeY) {// the ammo crate has reached the bottom
        resetAmmoCrate = true;
        countDownAmmoCrate = false;
        displayAmmoCrate = false;

        delayAmmoCrate = 80;

      } else {
        ammoCrateY++;
      }
    }

    if (resetEnemy1 & !newWave) {

      resetEnemy1 = false;
      countDownEnemy1 = true;
      displayEnemy1 = false;

      // The unsigned shift keeps the value non-negative, so the modulo gives 0 to 9 and the spawn
      // X is enemyMinX plus 0, 10, ... 90; with enemyMinX at 10 the enemy appears at one of 10,
      // 20, ... 100.
      enemy1X = ((random.nextInt() >>> 1) % 10) * 10 + enemyMinX;
      enemy1Y = enemySpawnY;

      // lower levels have longer delays
      if (level >= 1 & level <= 2) {

        direcDelay1 = 35;
        enemyTimerDelay = 100;

      } else if (level > 2 & level <= 4) {

        direcDelay1 = 30;
        enemyTimerDelay = 80;

      } else if (level > 4 & level <= 6) {

        direcDelay1 = 25;
        enemyTimerDelay = 60;

      } else if (level > 6 & level <= 8) {

        direcDelay1 = 20;
        enemyTimerDelay = 40;

      } else if (level > 8 & level <= 10) {

        direcDelay1 = 15;
        enemyTimerDelay = 20;

      } else if (level > 10) {

        direcDelay1 = 10;
        enemyTimerDelay = 10;
      }

      // The chute timer counts steps between direction changes; enemyDelay1 counts steps before
      // the enemy is shown at all.
      enemy1ChuteTimer = direcDelay1;
      enemyDelay1 = enemyTimerDelay;
    }

    if (countDownEnemy1) {

      if (enemyDelay1 <= 0) {

        displayEnemy1 = true;
        countDownEnemy1 = false;

        // At an edge the direction is forced inwards instead of rolled, so a chute spawned on the
        // border never starts by drifting out of range.
        if (enemy1X <= enemyMinX) {
          enemyDir1 = 1;// direction is set to 1
        } else if (enemy1X >= enemyMaxX) {
          enemyDir1 = 0;// direction is set to 0
        } else {
          // Same non-negative trick, giving 0 (left), 1 (right) or 2 (straight down) with equal
          // odds.
          enemyDir1 = (random.nextInt() >>> 1) % 3;
        }

      } else {
        enemyDelay1--;
      }
    }

    if (displayEnemy1) {

      // Reaching enemyEscapeY costs one of the three lives; the enemy respawns after
      // enemyTimerDelay steps.
      if (enemy1Y >= enemyEscapeY) {

        resetEnemy1 = true;
        countDownEnemy1 = false;
        displayEnemy1 = false;
        enemyDelay1 = enemyTimerDelay;

        enemy1ChuteTimer = direcDelay1;
        enemyEscaped--;

        changeDisplay = true;

      } else {

        if (enemy1ChuteTimer <= 0) {

          if (enemy1X <= enemyMinX) {
            enemyDir1 = 1;// direction is set to 1
          } else if (enemy1X >= enemyMaxX) {
            enemyDir1 = 0;// direction is set to 0
          } else {
            enemyDir1 = (random.nextInt() >>> 1) % 3;
          }

          enemy1ChuteTimer = direcDelay1;

        } else {
          enemy1ChuteTimer--;
        }

        // The enemy falls one pixel every step whatever its direction; only X depends on the
        // direction.
        enemy1Y++;

        if (enemyDir1 == 0) {// LEFT

          if (enemy1 != enemyLeft) {
            enemy1 = enemyLeft;
          }

          // Pinned against the left edge, the chute timer is zeroed so the next step re-rolls the
          // direction, and the edge rule turns it right.
          if (enemy1X <= enemyMinX) {
            enemy1ChuteTimer = 0;
          } else {
            enemy1X--;
          }

        } else if (enemyDir1 == 1) {// RIGHT

          if (enemy1 != enemyRight) {
            enemy1 = enemyRight;
          }

          if (enemy1X >= enemyMaxX) {
            enemy1ChuteTimer = 0;
          } else {
            enemy1X++;
          }

        } else if (enemyDir1 == 2) {// DOWN

          if (enemy1 != enemyCenter) {
            enemy1 = enemyCenter;
          }

        }
      }
    }

    if (resetEnemy2 & !newWave) {

      resetEnemy2 = false;
      countDownEnemy2 = true;
      displayEnemy2 = false;

      // starting point for enemies	
      enemy2X = ((random.nextInt() >>> 1) % 10) * 10 + enemyMinX;
      enemy2Y = enemySpawnY;

      // lower levels have longer delays
      if (level >= 1 & level <= 2) {

        direcDelay2 = 35;
        enemyTimerDelay = 100;

      } else if (level > 2 & level <= 4) {

        direcDelay2 = 30;
        enemyTimerDelay = 80;

      } else if (level > 4 & level <= 6) {

        direcDelay2 = 25;
        enemyTimerDelay = 60;

      } else if (level > 6 & level <= 8) {

        direcDelay2 = 20;
        enemyTimerDelay = 40;

      } else if (level > 8 & level <= 10) {

        direcDelay2 = 15;
        enemyTimerDelay = 20;

      } else if (level > 10) {

        direcDelay2 = 10;
        enemyTimerDelay = 10;
      }

      enemyDelay2 = enemyTimerDelay;
      enemy2ChuteTimer = direcDelay2;
    }

    if (countDownEnemy2) {

      if (enemyDelay2 <= 0) {

        displayEnemy2 = true;
        countDownEnemy2 = false;

        if (enemy2X <= enemyMinX) {
          enemyDir2 = 1;// direction is set to 1
        } else if (enemy2X >= enemyMaxX) {
          enemyDir2 = 0;// direction is set to 0
        } else {
          enemyDir2 = (random.nextInt() >>> 1) % 3;
        }

      } else {
        enemyDelay2--;
      }
    }

    if (displayEnemy2) {

      if (enemy2Y >= enemyEscapeY) {

        resetEnemy2 = true;
        countDownEnemy2 = false;
        displayEnemy2 = false;
        enemyDelay2 = enemyTimerDelay;

        enemy2ChuteTimer = direcDelay2;
        enemyEscaped--;

        changeDisplay = true;

      } else {

        if (enemy2ChuteTimer <= 0) {

          if (enemy2X <= enemyMinX) {
            enemyDir2 = 1;// direction is set to 1
          } else if (enemy2X >= enemyMaxX) {
            enemyDir2 = 0;// direction is set to 0
          } else {
            enemyDir2 = (random.nextInt() >>> 1) % 3;
          }

          enemy2ChuteTimer = direcDelay2;

        } else {
          enemy2ChuteTimer--;
        }

        enemy2Y++;

        if (enemyDir2 == 0) {// LEFT

          if (enemy2 != enemyLeft) {
            enemy2 = enemyLeft;
          }

          if (enemy2X <= enemyMinX) {
            enemy2ChuteTimer = 0;
          } else {
            enemy2X--;
          }

        } else if (enemyDir2 == 1) {// RIGHT

          if (enemy2 != enemyRight) {
            enemy2 = enemyRight;
          }

          if (enemy2X >= enemyMaxX) {
            enemy2ChuteTimer = 0;
          } else {
            enemy2X++;
          }

        } else if (enemyDir2 == 2) {// DOWN

          if (enemy2 != enemyCenter) {
            enemy2 = enemyCenter;
          }

        }
      }
    }

    // Reloading plays four frames over five steps. On the last step the clip is refilled to 30 and
    // one magazine is used.
    if (reload) {

      if (reloadCycle == 0) {

        user = userReload1;
        reloadCycle++;

      } else if (reloadCycle == 1) {

        user = userReload2;
        reloadCycle++;

      } else if (reloadCycle == 2) {

        user = userReload3;
        reloadCycle++;

      } else if (reloadCycle == 3) {

        user = userReload4;
        reloadCycle++;

      } else if (reloadCycle == 4) {

        user = userNoFire;
        reloadCycle = 0;
        reload = false;

        ammoInt = 30;
        magazineInt--;

        changeDisplay = true;
      }

    }

    if (userFire) {

      // Shots count only while the aim is above fireLimitY. A hit needs the aim within 4 pixels
      // sideways and 4 to 14 pixels below the enemy's centre.
      if (displayEnemy1 & aimY < fireLimitY) {

        enemyProxX1 = Math.abs(aimX - enemy1X);
        enemyProxY1 = aimY - enemy1Y;

        if (enemyProxX1 < 5 & enemyProxY1 > 3 & enemyProxY1 < 15) {

          resetEnemy1 = true;
          countDownEnemy1 = false;
          displayEnemy1 = false;
          enemyDelay1 = enemyTimerDelay;

          enemy1ChuteTimer = direcDelay1;

          displayPointsDisplay = true;
          pointsDisplayX = width / 2;
          pointsDisplayY = height / 2;
          displayPoints1 = 5;

          enemyShot++;
          theScore = theScore + 20;
          changeDisplay = true;
        }
      }

      if (displayEnemy2 & aimY < fireLimitY) {

        enemyProxX2 = Math.abs(aimX - enemy2X);
        enemyProxY2 = aimY - enemy2Y;

        // The second enemy has a wider hit window, up to 7 pixels sideways.
        if (enemyProxX2 < 8 & enemyProxY2 > 3 & enemyProxY2 < 15) {

          resetEnemy2 = true;
          countDownEnemy2 = false;
          displayEnemy2 = false;
          enemyDelay2 = enemyTimerDelay;

          enemy2ChuteTimer = direcDelay2;

          displayPointsDisplay = true;
          pointsDisplayX = width / 2;
          pointsDisplayY = height / 2;
          displayPoints1 = 5;

          enemyShot++;

          theScore = theScore + 20;
          changeDisplay = true;
        }
      }

      if (displayAmmoCrate) {

        proxCrateX = Math.abs(aimX - ammoCrateX);
        proxCrateY = aimY - ammoCrateY;

        // proximity detection between the aim and the crate
        if (proxCrateX < 6 & proxCrateY > 5 & proxCrateY < 15) {

          resetAmmoCrate = true;
          countDownAmmoCrate = false;
          displayAmmoCrate = false;
          delayAmmoCrate = 80;

          theScore = theScore + 40;
          changeDisplay = true;

          if (magazineInt < 4) {
            magazineInt = 4;
            changeDisplay = true;
          }
        }
      }
      // fire1 => fire2 => fire1 => ...
      if (fireCycle == 0) {
        user = userFire1;
        fireCycle++;
      } else if (fireCycle == 1) {
        user = userFire2;
        fireCycle = 0;
      }

      // One round is used per step while fire is held. When the clip reaches 0, firing stops and
      // the reload prompt is shown.
      if (ammoInt <= 0) {

        displayReload = true;
        timerReload = 5;
        userFire = false;
        user = userNoFire;

      } else if (ammoInt > 0) {

        ammoInt--;
        changeDisplay = true;

      }
    }

    // ammo crate image
    if (displayAmmoCrate) {
      g.drawImage(ammoCrate, ammoCrateX, ammoCrateY, g.VCENTER | g.HCENTER);
    }

    // enemy images
    if (displayEnemy1) {
      g.drawImage(enemy1, enemy1X, enemy1Y, g.VCENTER | g.HCENTER);
    }

    if (displayEnemy2) {
      g.drawImage(enemy2, enemy2X, enemy2Y, g.VCENTER | g.HCENTER);
    }

    // bck is drawn after the crate and the enemies and before the info, so falling objects pass
    // behind it while the counters stay on top.
    g.drawImage(bck, bckgrndX, bckBottomY2, g.VCENTER | g.HCENTER);

    // enemy shot message
    if (displayPointsDisplay & !newWave) {

      // The hit message is drawn for six steps, counting 5 down to 0, including the step that
      // clears it.
      if (displayPoints1 <= 0) {

        displayPointsDisplay = false;
        displayPoints1 = 5;

      } else {
        displayPoints1--;
      }

      g.drawImage(pointsDisplay, pointsDisplayX, pointsDisplayY, g.VCENTER | g.HCENTER);
    }

    if (displayReload) {

      if (timerReload <= 0) {

        displayReload = false;
        timerReload--;

      } else {
        timerReload--;
      }
      g.drawImage(reloadImage, reloadX, reloadY, g.VCENTER | g.HCENTER);

    }

    if (newWave) {

      // The next wave banner stays for 51 steps; clearing it also drops any pending hit message.
      if (newWaveDelay <= 0) {

        newWaveDelay = 50;
        newWave = false;

        displayPointsDisplay = false;
        displayPoints1 = 5;

      } else {
        newWaveDelay--;
      }

      g.drawImage(newWaveImage, newWaveX, newWaveY, g.VCENTER | g.HCENTER);

    }

    g.drawImage(user, userX, userY, g.VCENTER | g.HCENTER);
    g.drawImage(aim, aimX, aimY, g.VCENTER | g.HCENTER);

    // The strings are rebuilt only when changeDisplay is set. Any change to a shown counter must
    // set it, or the screen keeps the old text.
    if (changeDisplay) {

      stringTheLife = Integer.toString(theLife);
      stringTheScore = Integer.toString(theScore);

      ammoString = Integer.toString(ammoInt);
      stringMagazine = Integer.toString(magazineInt);

      stringEnemyShot = Integer.toString(enemyShot);
      stringEnemyEscaped = Integer.toString(enemyEscaped);

      changeDisplay = false;
    }

    g.setColor(0, 0, 0);
    g.setFont(theFont);

    g.drawImage(heart, heartX, heartY, g.VCENTER | g.HCENTER);
    g.drawString(stringEnemyEscaped, scorePosX, scorePosY, g.TOP | g.LEFT);// left

    g.drawImage(points, pointsX, pointsY, g.VCENTER | g.HCENTER);
    g.drawString(stringTheScore, scorePosX2, scorePosY2, g.TOP | g.LEFT);// right

    g.drawImage(ammo, ammoImageX, ammoImageY, g.VCENTER | g.HCENTER);
    g.drawString(ammoString + "/" + stringMagazine, ammoX, ammoY, g.TOP | g.LEFT);

    g.drawString(stringEnemyShot + "/15", enemyShotX, enemyShotY, g.TOP | g.LEFT);

    // image indicating it is game over
    if (gameOver) {
      g.drawImage(gameover, gameOverX, gameOverY, g.VCENTER | g.HCENTER);
    }
  }

  /**
   * Cancelling both the task and the timer stops the 100 ms steps; the replacement runs once,
   * 100000 ms later.
   */
  public void gameOver() {

    // Swap out the timer
    tt.cancel();
    tm.cancel();

    tm = new Timer();
    tt = new BGAnimateTimerTask(this);

    // Swap out the timertask to a long delay timer task
    tm.schedule(tt, 100000);

  }

  /**
   * Sets newGame so the next showNotify rebuilds the score, lives, ammo and positions. The flags
   * here make the first step start with both enemies and the crate in their spawn countdowns.
   */
  public void reStartSA() {

    tm = new Timer();
    tt = new BGAnimateTimerTask(this);
    tm.schedule(tt, 0, 100);// timer should be 100 ms

    changeDisplay = false;
    userFire = false;

    reload = false;

    displayEnemy1 = false;
    resetEnemy1 = true;
    countDownEnemy1 = false;

    displayPointsDisplay = false;

    displayEnemy2 = false;
    resetEnemy2 = true;
    countDownEnemy2 = false;

    displayAmmoCrate = false;
    resetAmmoCrate = true;
    countDownAmmoCrate = true;

    displayReload = false;
    levelChanged = false;

    newWave = false;

    gameOver = false;
    newGame = true;

  }

  protected void hideNotify() {
  }

  /**
   * Only on platforms that report repeat events; the key is handed to the timer task.
   */
  protected void keyRepeated(int keyCode) {

    if (this.hasRepeatEvents()) {
      tt.repeatKey = true;
      tt.keyCode = keyCode;
    }
  }// keyRepeated()

  /**
   * Each press moves the aim 5 pixels. The bound is checked before the step, so the aim moves only
   * while it is still inside the limits.
   */
  protected void keyPressed(int keyCode) {

    gameAction = this.getGameAction(keyCode);

    switch (gameAction) {

      case Canvas.LEFT:
        if (aimX > aimMinX) {

          aimX = aimX - 5;

          // The pose and gun position change only when the pose differs, so holding a direction
          // does not keep resetting them.
          if (user != userLeft) {

            user = userLeft;
            userX = userLeftX;
            userY = userRestY;
          }
        }
        break;
      case Canvas.RIGHT:

        if (aimX < aimMaxX) {

          aimX = aimX + 5;

          if (user != userRight) {

            user = userRight;
            userX = userRestX;
            userY = userRestY;
          }
        }
        break;
      case Canvas.UP:
        if (aimY > aimMinY) {

          aimY = aimY - 5;

          if (user != userUp) {

            user = userUp;
            userX = userRestX;
            userY = userUpY;
          }
        }
        break;
      case Canvas.DOWN:

        if (aimY < aimMaxY) {

          aimY = aimY + 5;

          if (user != userDown) {

            user = userDown;
            userX = userRestX;
            userY = userRestY;
          }
        }
        break;

      // firing
      case Canvas.FIRE:

        // Firing starts only with rounds in the clip and no reload running. An empty clip shows
        // the reload prompt for a few steps.
        if (!userFire & ammoInt > 0 & !reload) {
          userFire = true;// confirm firing
        } else if (ammoInt <= 0 & !reload) {

          displayReload = true;
          timerReload = 5;

        }

        break;

      // reloading
      case Canvas.GAME_A:

        // A reload needs a magazine left, no reload already running, and a clip that is not full.
        if (!reload & magazineInt > 0 & ammoInt < 30) {
          reload = true;
        }

        break;
    }

    // Every key, including ones with no game action, is recorded for the timer task.
    tt.repeatKey = true;
    tt.keyCode = keyCode;

  }// keyPressed()

  /**
   * Any key release stops firing and puts the gun back in its rest pose.
   */
  protected void keyReleased(int keyCode) {

    // We may be inputing new keys, therefore, set the key repeating 
    // events to false
    tt.repeatKey = false;

    if (user != userNoFire) {
      user = userNoFire;
      userX = userRestX;
      userY = userRestY;
    }

    if (userFire) {
      userFire = false;
    }

  }// keyReleased()

  /**
   * Close stops the animation timer and passes the score to the midlet for storing.
   */
  public void commandAction(Command c, Displayable s) {
    // Remove all jobs from the actual animation timer
    if (c == cmClose) {
      tt.cancel();
      tm.cancel();
      hideNotify();
      midlet.setScore(theScore);
      midlet.RMSScore();
    }
  }// end: commandAction()
}
