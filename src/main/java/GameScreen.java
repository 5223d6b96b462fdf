/*
 * Runs a side-scrolling level on its own thread: run calls updateGame and then repaints, waiting
 * out the rest of Midlet.frameMillis per frame. The npcs array holds the player in slot 1 and
 * other characters in slots 2 to npcCount. Key presses only set held flags, which chooseAiAction
 * turns into the same action codes the AI produces, so player and AI share one movement path
 * through moveNpc. Shots and effects live in projectiles and collectables in pickups; paint draws
 * both with the map and HUD relative to cameraX and cameraY. loadResources creates these and loads
 * the first level before start, and changeLevel reloads levels on a Timer, keeping progress in
 * Midlet's static fields.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Score for collecting a pickup, indexed by pickup type 0 to 9; moveNpc adds it through
     * addScore, which scales it by difficulty.
     */
    private static final int[] pickupValues = {5, 15, 20, 10, 8, 5, 3, 3, 2, 4};
    /**
     * Points that damageNpc adds when a non-player NPC's health drops below 1, indexed by the
     * NPC's type.
     */
    private static final int[] npcScores = {0, 20, 40, 30, 25, 40, 30, 35, 0};
    /**
     * Search order for selectNextWeapon, which walks this array from its last entry backwards, so
     * weapons are tried as 3, 2, 4, 5, 1 and then 0.
     */
    private static final int[] ammoOrder = {0, 1, 5, 4, 2, 3};
    /**
     * Rank per weapon index used by tryCollectPickup: a newly collected weapon is auto-selected
     * only when its rank beats the selected weapon's. For example weapon 3 ranks 5 and beats
     * weapon 2 at 4.
     */
    private static final int[] weaponRank = {0, 1, 4, 5, 3, 2};

    /**
     * Index into levelMap.exitStates that updateGame and keyPressed set to 2 while a dialog is up.
     */
    public static int exitSlot;

    private Midlet midlet;
    /**
     * Slot of the player in npcs. It is 1, and much of the class also writes npcs[1] directly, so
     * the two must stay equal.
     */
    private byte playerIndex;
    /**
     * While true, run neither updates nor redraws, and keyReleased ignores releases.
     */
    public boolean paused;
    private boolean gameFinished;
    /**
     * Set when the player takes an exit and cleared when the following dialog closes. Meanwhile
     * drawNpcAt hides type-0 NPCs and KEY_SOFT_RIGHT does not open the menu.
     */
    private boolean transitioning;
    /**
     * Set by the exit thread in keyPressed so the exit cannot be used twice; loadLevel clears it
     * for the new map.
     */
    private boolean exitUsed;
    /**
     * Set by countLevelProgress once killGoal is reached; the KEY_FIRE that closes the banner then
     * calls changeLevel with the next level number.
     */
    private boolean advanceLevel;

    /**
     * Where respawnPlayer puts the player: loadLevel sets it to the resting start position, and
     * using an exit moves it to the exit.
     */
    private int respawnX;
    private int respawnY;
    private int currentLevel;
    /**
     * Number of countLevelProgress calls that finish the level: 4 on level 0, 2 on level 2, 15 on
     * level 3, 25 on level 5. loadLevel leaves it at 0 elsewhere, so on levels 1 and 4 the first
     * call finishes the level.
     */
    private int killGoal;
    private int killCount;
    /**
     * -1 means no message. showMessage sets 0, updateGame adds one per update, and at 30
     * clearMessage hides it again.
     */
    private byte messageTimer;
    /**
     * Weapon of the player's latest attack; drawNpcAt draws this weapon during attack frames, so
     * the overlay still matches the attack after a weapon switch.
     */
    private int lastFiredWeapon;

    /**
     * Ammo per weapon index 0 to 5, with the grenade count at index 6. tryRefillAmmo caps weapons
     * 2 to 4 at 30, grenade pickups stop at 3, and pickups for weapons 1 and 5 set 1 to mark them
     * held.
     */
    public byte[] weaponAmmo;
    /**
     * Indexed by weapon minus 2 for weapons 2 to 4; tryRefillAmmo refuses an unforced refill of a
     * weapon whose flag is false.
     */
    public boolean[] weaponUnlocked;
    /**
     * Weapon index 0 to 5; cycleWeapon and selectNextWeapon pick only weapons with ammo of at
     * least 1.
     */
    private int selectedWeapon;
    private byte savedMusic;
    public int score;

    /**
     * Flips between 0 and 1 per update; drawHelicopter uses it to pick the upper or lower half of
     * the rotor image.
     */
    private int bobPhase;
    /**
     * Set to 4 when the helicopter fires and counted down per update; while above 0 and the
     * helicopter is in state 0 a muzzle flash is drawn.
     */
    private int missileTimer;
    /**
     * Level 5 countdown before the last NPC slot is filled again; set to 80 after each respawn. It
     * starts at 0, so the first respawn can come at once.
     */
    private int respawnTimer;

    /**
     * Top-left of the view in level pixels, set by centerCameraOn and setViewOffset and subtracted
     * from world positions when drawing.
     */
    private int cameraX;
    private int cameraY;

    /**
     * Set when the full game ends outside the demo, so the next KEY_FIRE shows one more banner
     * instead of leaving.
     */
    private boolean finalBannerPending;

    /**
     * Held-key flags: keyPressed sets them, keyReleased and resetKeyFlags clear them, and
     * chooseAiAction reads them for the player on each update.
     */
    private boolean rightHeld;
    private boolean leftHeld;
    private boolean jumpLeftHeld;
    private boolean jumpRightHeld;
    private boolean jumpHeld;
    private boolean downHeld;
    private boolean attackHeld;
    private boolean grenadeHeld;

    /**
     * Text shared by the short top-line message and the centered banner.
     */
    private String message;

    private LevelMap levelMap;

    public MusicPlayer music;
    /**
     * Highest used slot in npcs; slot 0 is unused and slot 1 is the player.
     */
    private byte npcCount;
    /**
     * Characters by slot; loadLevel allocates 30 entries, so a map can hold at most 28 NPCs
     * besides the player.
     */
    private Npc[] npcs;

    /**
     * Shots and visual effects. Each kind picks a strip in flashImages; updateGame tests only
     * kinds 1 and 2 against NPCs.
     */
    private Vector projectiles;
    private Vector pickups;

    private Image msgTopImage;
    private Image msgBottomImage;
    private Image msgLeftImage;
    /**
     * Top of the banner frame, centered once from the three frame images; bannerTextTop is
     * recomputed by showBanner for each text.
     */
    private int messageTop;
    private int bannerTextTop;

    private Image shadowImage;
    /**
     * Pixels by which the shadow is drawn above the NPC's feet line.
     */
    private int shadowOffset;

    private Image npcWeaponsImage;
    /**
     * Both arrays are indexed by NPC type: npcImages holds frames for states below 10,
     * npcSheetImages the wider frames for states 10 and up.
     */
    private Image[] npcImages;
    private Image[] npcSheetImages;

    private Image menuButtonImage;
    /**
     * Timer and task that changeLevel creates to load a level 500 ms later.
     */
    public Timer levelTimer;
    public TimerTask levelTask;
    private Image[] flashImages;

    private Image plashkaImage;
    private Image healthImage;
    private Image heartImage;
    /**
     * Width of one icon in the weapons strip, which holds six icons for weapons 0 to 5.
     */
    private int weaponIconWidth;
    private Image weaponsImage;
    private Image bulletsImage;
    private Image grenadeImage;
    /**
     * Consecutive updates the player has spent airborne; landing after more than 6 costs 2 health
     * per extra update.
     */
    private int fallFrames;
    /**
     * Width of the heart overlay drawn over the health bar; grows by 2 per update and wraps to 0,
     * so the highlight sweeps across.
     */
    private int hudScroll;
    /**
     * Set to 1 when the player takes damage, then counted up by updateGame until it returns to 0
     * at 20.
     */
    private byte hitCooldown;

    public boolean gameActive;
    public int nextLevel;
    /**
     * Set when the player's health drops below 1; the KEY_FIRE that closes the resulting banner
     * respawns the player.
     */
    private boolean playerDead;
    private boolean showingBanner;
    /**
     * Level 5 counters; when one exceeds 100 it resets and spawnPickupAt tries to place a grenade
     * pickup at its tile.
     */
    private int spawnTimerA;
    private int spawnTimerB;
    /**
     * Length of the NPC image arrays; loadLevel sets it to 22 and releaseNpcImages walks that many
     * entries.
     */
    private byte npcTypeCount;
    /**
     * Set by initPlayerState to 8, 12 or 16 for difficulty 3, 2 or 1; a larger value lowers the
     * odds of melee attacks and helicopter fire in chooseAiAction.
     */
    private byte enemyAggression;
    /**
     * Horizontal distance within which a grounded NPC starts chasing a player at the same height;
     * shootRange is the shorter distance for gunfire and helicopter reactions.
     */
    private int chaseRange;
    private int shootRange;
    private Image helicopterImage;
    private Image helTailImage;
    private Image helBoomImage;
    private Image helFireImage;
    private Image helFlashImage;
    /**
     * Frame widths of the helicopter's explosion strip (4 frames) and fire strip (3 frames), set
     * in loadLevel.
     */
    private int boomFrameWidth;
    private int fireFrameWidth;
    /**
     * False until the first paint, which lays out the screen once.
     */
    private boolean initialized;
    /**
     * stop stores startTime as now minus elapsedTime, and start sets elapsedTime back to now minus
     * startTime.
     */
    private long startTime;
    private long elapsedTime;

    /**
     * The loop in run continues while it runs on this thread, so stop ends it by setting null and
     * start replaces it with a new thread.
     */
    private volatile Thread gameThread;

    /**
     * Only fields and arrays are set up here; images, vectors and the first level come from
     * loadResources.
     */
    public GameScreen(Midlet midlet) {
        gameThread = null;

        this.transitioning = false;
        this.playerIndex = 1;
        this.gameActive = false;
        this.npcTypeCount = 0;
        // Seven ammo slots: weapons 0 to 5 plus grenades at index 6.
        this.weaponAmmo = new byte[7];
        // Replaced by Midlet.savedWeaponUnlocked in initPlayerState.
        this.weaponUnlocked = new boolean[3];
        this.gameFinished = false;
        this.messageTimer = -1;

        this.midlet = midlet;
    }

    /**
     * Loads HUD, banner and effect images, then derives layout values, projectile frame sizes, the
     * two vectors and the player state, which also loads the first level. An image failure is only
     * logged and the remaining images in the try block are skipped.
     */
    public final void loadResources() {
        this.music = new MusicPlayer();

        try {
            this.msgTopImage = Image.createImage("/images/msgtop.png");
            this.msgBottomImage = Image.createImage("/images/msgbottom.png");
            this.msgLeftImage = Image.createImage("/images/msgleft.png");

            // Centers the stacked banner pieces (top, middle of msgLeftImage's height, bottom);
            // with a 320-pixel view and heights 20, 100 and 20 the frame starts at 90.
            this.messageTop = (Midlet.viewHeight - this.msgTopImage.getHeight() - this.msgBottomImage.getHeight() - this.msgLeftImage.getHeight()) / 2;

            this.plashkaImage = Image.createImage("/images/plashka.png");
            this.healthImage = Image.createImage("/images/health.png");
            this.heartImage = Image.createImage("/images/heart.png");
            this.weaponsImage = Image.createImage("/images/weapons.png");
            this.weaponIconWidth = this.weaponsImage.getWidth() / 6;
            this.bulletsImage = Image.createImage("/images/bullets.png");
            this.grenadeImage = Image.createImage("/images/grenade.png");

            this.shadowImage = Image.createImage("/images/shadow.png");
            this.shadowOffset = 2;
            this.npcWeaponsImage = Image.createImage("/images/npcweapons.png");

            // Seven strips, one per projectile kind 0 to 6.
            this.flashImages = new Image[7];

            for (int i = 0; i < this.flashImages.length; i++) {
                this.flashImages[i] = Image.createImage("/images/flash" + i + ".png");
            }
            this.menuButtonImage = Image.createImage("/images/mbutton.png");
        } catch (Exception e) {
            System.out.println("error in load images");
        }

        // Both use the screen width: 240 gives 186 and 133.
        this.chaseRange = Midlet.viewWidth * 7 / 9;
        this.shootRange = Midlet.viewWidth * 5 / 9;

        // initProjectileFrames reads flashImages, so it must follow the image loading above.
        DialogBox.initPortraits();
        initProjectileFrames();

        // The vectors must exist before initPlayerState, because loadLevel clears them.
        projectiles = new Vector();
        pickups = new Vector();

        this.initPlayerState();
    }

    /**
     * Projectile frame size per kind: strip width divided by that kind's frame count, full strip
     * height. For example a 96-pixel strip for kind 0 (3 frames) gives 32.
     */
    private void initProjectileFrames() {
        int[] frameDivisors = {3, 1, 4, 4, 4, 4, 3};

        Projectile.widths = new int[7];
        Projectile.heights = new int[7];

        for (int i = 0; i < 7; i++) {
            Projectile.widths[i] = this.flashImages[i].getWidth() / frameDivisors[i];
            Projectile.heights[i] = this.flashImages[i].getHeight();
        }
    }

    /**
     * Drops NPC images, the menu button and the flash strips; paint and drawProjectiles use these,
     * so loadResources has to run again before the screen is drawn.
     */
    public final void unloadResources() {
        this.releaseNpcImages();
        this.menuButtonImage = null;

        for (int i = 0; i < this.flashImages.length; i++) {
            try {
                this.flashImages[i] = null;
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Clears the first npcTypeCount entries. Before the first level load npcTypeCount is 0, so the
     * arrays, not yet created, are not touched.
     */
    private void releaseNpcImages() {
        for (int i = 0; i < this.npcTypeCount; i++) {
            try {
                this.npcImages[i] = null;
                this.npcSheetImages[i] = null;
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Opens menu page 2 when gameActive is false while Midlet.gameRunning is set.
     */
    public final void pauseGame() {
        if (!this.gameActive && Midlet.gameRunning) {
            this.midlet.showMenuPage(2);
        }
    }

    /**
     * pauseGame runs before gameActive is cleared, so the menu opens here only if gameActive was
     * already false.
     */
    public final void hideNotify() {
        this.pauseGame();
        this.gameActive = false;
    }

    /**
     * Marks the game active when isShown reports false at this point.
     */
    public final void showNotify() {
        if (!this.isShown()) {
            this.gameActive = true;
        }
    }

    /**
     * Synchronized with stop and with run's wait, so gameThread is swapped under the same monitor.
     * Music resumes only when enabled, and its errors are ignored.
     */
    public final synchronized void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.elapsedTime = System.currentTimeMillis() - this.startTime;

        try {
            if (Midlet.musicOn) {
                this.music.play();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clearing gameThread makes run leave its loop at the next check, after its current wait of at
     * most one frame.
     */
    public final synchronized void stop() {
        this.startTime = System.currentTimeMillis() - this.elapsedTime;
        this.gameThread = null;

        try {
            this.music.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Frame loop of the game thread.
     */
    public final void run() {
        Thread thread = Thread.currentThread();

        try {
            while (thread == this.gameThread) {
                long frameStart = System.currentTimeMillis();

                // Updates only while shown and not paused; an exception in updateGame is printed
                // so one bad frame does not end the loop.
                if (this.isShown() && !this.paused) {
                    try {
                        Thread.sleep(1);
                        this.updateGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.requestRedraw();
                }

                long frameTime = System.currentTimeMillis() - frameStart;

                // Waits out the rest of the frame, for example 38 ms when frameMillis is 50 and
                // the work took 12; a frame that ran over only yields.
                if (frameTime < Midlet.frameMillis) {
                    synchronized (this) {
                        this.wait(Midlet.frameMillis - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * One game tick: dialog, message timer, level counting, HUD timers, projectiles, NPCs, player
     * death and per-level goals, in that order. A dialog and the falling helicopter end the tick
     * early.
     */
    private void updateGame() {
        // The world freezes while a level loads or a banner is up.
        if (!Midlet.loading && !this.showingBanner) {
            // While a dialog runs only the dialog advances; once it closes the exit sequence ends,
            // and on level 2 the close counts towards killGoal.
            if (DialogBox.isDialogActive()) {
                DialogBox.updateDialog();
                if (!DialogBox.isDialogActive()) {
                    this.transitioning = false;
                    if (this.currentLevel == 2) {
                        this.countLevelProgress();
                    }
                }
                // Set on every tick the dialog branch runs, including the tick on which it closes.
                this.levelMap.exitStates[exitSlot] = 2;
                return;
            }

            // Counts the message's age; clearMessage runs when it reaches 30 updates.
            if (this.messageTimer > -1) {
                this.messageTimer++;

                if (this.messageTimer == 30) {
                    this.clearMessage();
                }
            }
            // On levels 3 and 5 the count, once started, rises by one every frame until it
            // reaches the goal (15 or 25); the falling helicopter's return below skips the level
            // checks. On level 5 keyPressed ignores input in between.
            if ((this.currentLevel == 3 || this.currentLevel == 5) && this.killCount > 0) {
                this.countLevelProgress();
            }

            // Advances the heart sweep and wraps it once it passes the heart image's width.
            this.hudScroll += 2;

            if (this.hudScroll > this.heartImage.getWidth()) {
                this.hudScroll = 0;
            }
            // Counts a running hit cooldown up to 20, where it resets to 0.
            if (this.hitCooldown > 0) {
                this.hitCooldown++;

                if (this.hitCooldown == 20) {
                    this.hitCooldown = 0;
                }
            }
            // Flips the rotor frame for drawHelicopter.
            if (this.bobPhase == 0) {
                this.bobPhase = 1;
            } else {
                this.bobPhase = 0;
            }
            if (this.missileTimer > 0) {
                this.missileTimer--;
            }
            // Tests and moves each shot; a shot removed in the loop is followed by a
            // post-decrement of the index, so the next element is not skipped.
            for (byte projIdx = 0; projIdx < this.projectiles.size(); projIdx++) {
                Projectile shot = (Projectile) this.projectiles.elementAt(projIdx);
                boolean shotHit = false;

                // A delayed shot is neither tested nor drawn until its delay reaches 0.
                if (shot.delay > 0) {
                    shot.delay--;
                } else {
                    // Only bullets (kind 1) and grenades (kind 2) can hit; the scan starts at slot
                    // 1, so NPC shots can hit the player.
                    if (shot.kind == 1 || shot.kind == 2) {
                        byte targetIdx = 1;

                        while (targetIdx <= this.npcCount) {
                            // A target qualifies when it is not the shot's owner, is alive and
                            // Npc.isVisible() holds. Kinds 8 and 9 qualify only for a grenade
                            // outside level 3 while their state is 0.
                            if (shot.ownerIndex != targetIdx && (this.npcs[targetIdx].kind != 8 && this.npcs[targetIdx].kind != 9 || this.currentLevel != 3 && shot.kind == 2 && this.npcs[targetIdx].state == 0) && this.npcs[targetIdx].health > 0 && Npc.isVisible()) {
                                // For kind 8 only the lower half of its box counts: with height 40
                                // the test box spans y+20 to y+40.
                                if (this.npcs[targetIdx].kind == 8) {
                                    if (Collision.rectsOverlap(this.npcs[targetIdx].x, this.npcs[targetIdx].y + this.npcs[targetIdx].height() / 2, this.npcs[targetIdx].width(), this.npcs[targetIdx].height() / 2, shot.x, shot.y, shot.width(), shot.height())) {
                                        shotHit = true;
                                    }
                                } else if (Collision.rectsOverlap(this.npcs[targetIdx].x, this.npcs[targetIdx].hitY(), this.npcs[targetIdx].width(), this.npcs[targetIdx].height(), shot.x, shot.y, shot.width(), shot.height())) {
                                    shotHit = true;
                                }

                                // projectileHit applies the effect first; break keeps one shot to
                                // one target.
                                if (shotHit) {
                                    this.projectileHit(targetIdx, shot);
                                    try {
                                        // The post-decrement keeps the loop on the element that
                                        // slides into the freed slot. explode gets the
                                        // already-decremented index; -1, when the shot was first
                                        // in the list, makes it append instead of insert.
                                        this.projectiles.removeElementAt(projIdx--);
                                        if (shot.kind == 2) {
                                            this.explode(shot.x + shot.width() / 2, shot.y + shot.height() / 2, shot.damage, shot.ownerIndex, projIdx);
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                }
                            }
                            targetIdx++;
                        }
                    }

                    // A shot that hit nothing is moved by advance; when advance returns false the
                    // shot is removed, and a grenade explodes at its center.
                    if (!shotHit && !shot.advance()) {
                        try {
                            this.projectiles.removeElementAt(projIdx--);
                            if (shot.kind == 2) {
                                this.explode(shot.x + shot.width() / 2, shot.y + shot.height() / 2, shot.damage, shot.ownerIndex, projIdx);
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            // NPC pass; inactive slots are skipped.
            for (byte aiIndex = 1; aiIndex <= this.npcCount; aiIndex++) {
                if (this.npcs[aiIndex].active) {
                    // Kind 8 counts its state from 1 to 5 after projectileHit sets it to 1, then
                    // stops.
                    if (this.npcs[aiIndex].kind == 8) {
                        if (this.npcs[aiIndex].state > 0 && this.npcs[aiIndex].state < 5) {
                            this.npcs[aiIndex].state++;
                        }
                    } else {
                        // A helicopter with a state above 0 has been shot down: it counts states,
                        // looping from 94 back to 5 for the fire frames, and falls one tile per
                        // update.
                        if (this.npcs[aiIndex].kind == 9 && this.npcs[aiIndex].state > 0) {
                            this.npcs[aiIndex].state++;

                            if (this.npcs[aiIndex].state == 95) {
                                this.npcs[aiIndex].state = 5;
                            }
                            // The fall stops once y reaches 1000.
                            if (this.npcs[aiIndex].y < 1000) {
                                this.npcs[aiIndex].y += Midlet.tileSize;
                            }

                            // The camera follows the falling helicopter; the return skips the
                            // remaining NPCs for this update as well.
                            this.centerCameraOn(aiIndex);

                            return;
                        }
                        // A running stateTimer counts down. When it is 0 and the NPC is dead it is
                        // deactivated; killNpc sets the timer to 1, so a dead NPC is shown for one
                        // more update before it is dropped.
                        if (this.npcs[aiIndex].stateTimer > 0) {
                            this.npcs[aiIndex].stateTimer--;
                        } else if (this.npcs[aiIndex].health < 1 && this.npcs[aiIndex].kind != 9) {
                            this.npcs[aiIndex].active = false;
                            continue;
                        }
                        // Action 9 is an attack pose; when its timer runs out the NPC returns to
                        // homeX, where it stood before the attack shifted it. Clearing the
                        // player's attack and grenade flags means a held key attacks once per
                        // press.
                        if (this.npcs[aiIndex].stateTimer == 0 && this.npcs[aiIndex].action == 9) {
                            this.npcs[aiIndex].action = 0;
                            if (aiIndex == 1) {
                                this.attackHeld = false;
                                this.grenadeHeld = false;
                            }

                            this.npcs[aiIndex].x = this.npcs[aiIndex].homeX;
                            this.npcs[aiIndex].state = 0;
                        } else {
                            if (this.npcs[aiIndex].reloadTimer > 0) {
                                this.npcs[aiIndex].reloadTimer--;
                            }

                            // Codes from chooseAiAction: -1 busy, 0 idle, 1 left, 2 right, 3 and 4
                            // jump left and right, 5 jump or climb, 6 attack, 7 shoot or throw, 10
                            // down.
                            byte aiChoice = this.chooseAiAction(aiIndex);

                            // For the helicopter 2 moves up and 1 moves down by half a tile, and
                            // facing stores the direction so chooseAiAction can keep moving it
                            // during its cooldown.
                            if (this.npcs[aiIndex].kind == 9) {
                                if (aiChoice == 2) {
                                    this.npcs[aiIndex].y -= Midlet.tileSize / 2;
                                    this.npcs[aiIndex].facing = (byte) (aiChoice - 1);
                                } else if (aiChoice == 1) {
                                    this.npcs[aiIndex].y += Midlet.tileSize / 2;
                                    this.npcs[aiIndex].facing = (byte) (aiChoice - 1);
                                } else if (aiChoice == 7) {
                                    this.missileTimer = 4;
                                    int missileX1 = this.npcs[aiIndex].x - Projectile.widths[0] - 1;
                                    int missileX2 = this.npcs[aiIndex].x - Projectile.widths[1] - 2;
                                    this.projectiles.addElement(new Projectile(missileX1, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset, 0, true, (byte) 0, 0, -1, 0));
                                    this.projectiles.addElement(new Projectile(missileX2, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset, 1, true, (byte) 0, this.npcAttackPower(aiIndex), aiIndex, 0));
                                    this.projectiles.addElement(new Projectile(missileX2, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset + 2, 1, true, (byte) 0, this.npcAttackPower(aiIndex), aiIndex, 1));
                                    this.projectiles.addElement(new Projectile(missileX2, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset - 2, 1, true, (byte) 0, this.npcAttackPower(aiIndex), aiIndex, 2));
                                }

                            } else if (aiChoice == -1) {
                                if (this.npcs[aiIndex].action >= 1 && this.npcs[aiIndex].action <= 8) {
                                    if (!this.moveNpc(aiIndex, this.npcMoveDelta(aiIndex, this.npcs[aiIndex].moveDir), GameConstants.npcStepSizes[this.npcs[aiIndex].action])
                                            && GameConstants.npcStepSizes[this.npcs[aiIndex].action] > 0) {
                                        this.npcs[aiIndex].stateTimer = 0;
                                        this.npcs[aiIndex].action = 0;
                                    } else {
                                        this.npcs[aiIndex].action++;
                                    }
                                }
                            } else {
                                // Any other choice: facing, ladder, arc, gravity, walking, guard,
                                // attack and jump handling for a free NPC.
                                boolean wasAirborne = false;

                                // For the player, airborne still holds last frame's result of
                                // the gravity step below, which the fall-damage check needs.
                                if (aiIndex == 1 && this.npcs[aiIndex].airborne) {
                                    wasAirborne = true;
                                }

                                this.npcs[aiIndex].airborne = false;
                                byte savedFacing = this.npcs[aiIndex].facing;

                                // Leaving the ladder hold (action 14) happens on any choice other
                                // than idle, jump, diagonal jumps or down.
                                if (this.npcs[aiIndex].action == 14 && aiChoice != 0 && aiChoice != 5 && aiChoice != 3 && aiChoice != 4 && aiChoice != 10) {
                                    this.npcs[aiIndex].action = 0;
                                }
                                // Choices 1 and 3 face left (0), choices 2 and 4 face right (1).
                                if (aiChoice == 1 || aiChoice == 3) {
                                    this.npcs[aiIndex].facing = 0;
                                } else if (aiChoice == 2 || aiChoice == 4) {
                                    this.npcs[aiIndex].facing = 1;
                                }

                                int tileX = 0;
                                int tileY = 0;

                                // Tile at the player's feet, lifted half a tile: tile size 16, y
                                // 100 and height 32 give row (100+32-8+1)/16 = 7. For other NPCs
                                // both stay 0.
                                if (aiIndex == 1) {
                                    tileY = (this.npcs[aiIndex].y + this.npcs[aiIndex].height() - Midlet.tileSize / 2 + 1) / Midlet.tileSize;
                                    tileX = (this.npcs[aiIndex].x + this.npcs[aiIndex].width() / 2) / Midlet.tileSize;
                                }
                                // During an arc, jumping at a ladder grabs it; otherwise the arc
                                // continues.
                                if (this.npcs[aiIndex].action >= 1 && this.npcs[aiIndex].action <= 8) {
                                    if (aiChoice == 5 && this.levelMap.isLadder(tileX, tileY)) {
                                        this.snapNpcToLadder(aiIndex, tileX, tileY);
                                    } else {
                                        // Steering in the air: a press against the arc's direction
                                        // cancels it and a press with no horizontal arc adds
                                        // speed, so a leftward press on a rightward jump gives 0.
                                        int deltaX = this.npcMoveDelta(aiIndex, this.npcs[aiIndex].moveDir);

                                        if ((aiChoice == 1 || aiChoice == 3) && this.npcs[aiIndex].moveDir != 1) {
                                            deltaX -= this.npcs[aiIndex].speed();
                                        } else if ((aiChoice == 2 || aiChoice == 4) && this.npcs[aiIndex].moveDir != 2) {
                                            deltaX += this.npcs[aiIndex].speed();
                                        }
                                        // The player shows the falling frame during the descending
                                        // part of the arc.
                                        if (GameConstants.npcStepSizes[this.npcs[aiIndex].action] > 0 && aiIndex == 1) {
                                            this.npcs[aiIndex].state = 9;
                                        }

                                        // If a descending step is blocked the NPC has landed;
                                        // action 9 exceeds 8, so the check below resets it to 0 in
                                        // this same update.
                                        if (!this.moveNpc(aiIndex, deltaX, GameConstants.npcStepSizes[this.npcs[aiIndex].action])
                                                && GameConstants.npcStepSizes[this.npcs[aiIndex].action] > 0) {
                                            this.npcs[aiIndex].state = 0;
                                            this.npcs[aiIndex].action = 9;
                                        } else {
                                            this.npcs[aiIndex].action++;
                                        }

                                        // An arc is eight steps; past action 8 it ends.
                                        if (this.npcs[aiIndex].action > 8) {
                                            this.npcs[aiIndex].action = 0;
                                        }
                                    }
                                } else {
                                    // Gravity step: unless free movement applies or the NPC is
                                    // holding on (action 14), try to fall by npcFallStep. A
                                    // successful fall marks the NPC airborne; the player shows
                                    // state 9 while falling.
                                    if (!Npc.isFreeMove() && this.npcs[aiIndex].action != 14) {
                                        if (this.moveNpc(aiIndex, 0, GameConstants.npcFallStep)) {
                                            if (aiIndex == this.playerIndex) {
                                                this.npcs[aiIndex].state = 9;
                                            } else {
                                                this.npcs[aiIndex].state = 0;
                                            }

                                            this.npcs[aiIndex].airborne = true;
                                        } else if (aiChoice == 0) {
                                            this.npcs[aiIndex].state = 0;
                                        }
                                    }

                                    // Walking: grounded NPCs take a step and a walk frame. An
                                    // airborne NPC other than the player keeps its old facing and
                                    // does not move sideways. The player can still steer.
                                    if (aiChoice == 1 || aiChoice == 2) {
                                        if (!this.npcs[aiIndex].airborne) {
                                            this.npcs[aiIndex].nextFrame();
                                        }
                                        if (this.npcs[aiIndex].airborne && aiIndex != 1) {
                                            this.npcs[aiIndex].facing = savedFacing;
                                        } else {
                                            int moveDelta;

                                            if (aiChoice == 1) {
                                                moveDelta = -this.npcs[aiIndex].speed();
                                            } else {
                                                moveDelta = this.npcs[aiIndex].speed();
                                            }
                                            this.moveNpc(aiIndex, moveDelta, 0);
                                        }
                                    } else if (aiChoice != 3 && aiChoice != 4 && aiChoice != 5) {
                                        // Guard: with a clear tile below, the player drops half a
                                        // tile. Otherwise it takes the guard pose (action 10,
                                        // state 15), which releasing KEY_DOWN ends.
                                        if (aiChoice == 10 && !this.npcs[aiIndex].airborne) {
                                            // Tile half a tile below the feet: with tile size 16
                                            // and feet at 128 this is (128+8-1)/16 = 8.
                                            int belowTile = (this.npcs[aiIndex].y + this.npcs[aiIndex].height() + Midlet.tileSize / 2 - 1) / Midlet.tileSize;

                                            if (this.npcs[aiIndex].action != 14) {
                                                if (this.levelMap.isDropThrough(tileX, belowTile)) {
                                                    this.npcs[aiIndex].state = 9;
                                                    this.npcs[aiIndex].y += Midlet.tileSize / 2;
                                                } else {
                                                    this.npcs[aiIndex].action = 10;
                                                    this.npcs[aiIndex].state = 15;
                                                }
                                            }
                                            // On a ladder below, the NPC climbs down when the
                                            // ladder continues at its feet; otherwise it steps
                                            // down half a tile and stands.
                                            if (this.levelMap.isLadder(tileX, belowTile)) {
                                                int feetTile = (this.npcs[aiIndex].y + Midlet.npcHeights[this.npcs[aiIndex].type] + Midlet.tileSize / 2) / Midlet.tileSize;
                                                if (this.levelMap.isLadder(tileX, feetTile)) {
                                                    this.snapNpcToLadder(aiIndex, tileX, belowTile);
                                                    this.moveNpc(aiIndex, 0, Midlet.tileSize / 2);
                                                } else {
                                                    this.npcs[aiIndex].state = 0;
                                                    this.moveNpc(aiIndex, 0, Midlet.tileSize / 2);
                                                    this.npcs[aiIndex].action = 0;
                                                }
                                            }
                                        } else if (aiChoice == 6) {
                                            this.npcs[aiIndex].action = 9;
                                            this.npcs[aiIndex].stateTimer = 3;

                                            if (aiIndex == 1) {
                                                this.lastFiredWeapon = this.selectedWeapon;
                                                boolean spreadShot = false;

                                                if (this.selectedWeapon == 0) {
                                                    // Unarmed attacks use state 10 or 11 at random;
                                                    // instantHit aims lower for 11.
                                                    this.npcs[aiIndex].state = (byte) Midlet.randomInRange(10, 11);
                                                } else if (this.selectedWeapon == 1) {
                                                    this.npcs[aiIndex].state = 10;
                                                } else if (this.selectedWeapon == 2) {
                                                    this.npcs[aiIndex].state = 13;
                                                    spreadShot = true;
                                                } else if (this.selectedWeapon == 3) {
                                                    this.npcs[aiIndex].state = 12;
                                                } else if (this.selectedWeapon == 4) {
                                                    this.npcs[aiIndex].state = 13;
                                                } else if (this.selectedWeapon == 5) {
                                                    this.npcs[aiIndex].state = 10;
                                                }

                                                // The attack frame moves x: facing left it shifts
                                                // back by attackRange, facing right the frame's
                                                // right edge lands attackRange beyond npcWidths for
                                                // the kind. homeX keeps the old spot.
                                                this.npcs[aiIndex].homeX = this.npcs[aiIndex].x;

                                                if (this.npcs[aiIndex].facing == 0) {
                                                    this.npcs[aiIndex].x = this.npcs[aiIndex].x - GameConstants.attackRange[this.npcs[aiIndex].state - 10];
                                                } else {
                                                    this.npcs[aiIndex].x = this.npcs[aiIndex].x + Midlet.npcWidths[this.npcs[aiIndex].kind] + GameConstants.attackRange[this.npcs[aiIndex].state - 10] - this.npcs[aiIndex].width();
                                                }

                                                // Weapons 2 to 4 fire projectiles and spend ammo.
                                                // Weapons 0, 1 and 5 hit instantly through
                                                // instantHit.
                                                if (this.selectedWeapon >= 2 && this.selectedWeapon <= 4) {
                                                    int flashX;
                                                    int missileX;

                                                    // Facing left the missile sits one pixel further out
                                                    // than the flash, which sits left of the muzzle;
                                                    // facing right both start just past it.
                                                    if (this.npcs[aiIndex].facing == 0) {
                                                        int muzzleX = this.npcs[aiIndex].x + GameConstants.weaponOffsetX[this.selectedWeapon];
                                                        missileX = muzzleX - Projectile.widths[1] - 2;
                                                        flashX = muzzleX - Projectile.widths[0] - 1;
                                                    } else {
                                                        flashX = this.npcs[aiIndex].x + this.npcs[aiIndex].width() - GameConstants.weaponOffsetX[this.selectedWeapon] + 1;
                                                        missileX = flashX + 1;
                                                    }
                                                    this.projectiles.addElement(new Projectile(flashX, this.npcs[aiIndex].y + GameConstants.weaponOffsetY[this.selectedWeapon], 0, true, this.npcs[aiIndex].facing, 0, -1, 0));
                                                    this.projectiles.addElement(new Projectile(missileX, this.npcs[aiIndex].y + GameConstants.weaponOffsetY[this.selectedWeapon], 1, true, this.npcs[aiIndex].facing, Midlet.weaponDamage[this.selectedWeapon], aiIndex, 0));

                                                    if (spreadShot) {
                                                        this.projectiles.addElement(new Projectile(missileX, this.npcs[aiIndex].y + GameConstants.weaponOffsetY[this.selectedWeapon] - 2, 1, true, this.npcs[aiIndex].facing, Midlet.weaponDamage[this.selectedWeapon], aiIndex, 1));
                                                        this.projectiles.addElement(new Projectile(missileX, this.npcs[aiIndex].y + GameConstants.weaponOffsetY[this.selectedWeapon] + 2, 1, true, this.npcs[aiIndex].facing, Midlet.weaponDamage[this.selectedWeapon], aiIndex, 2));
                                                    }

                                                    // One ammo per shot, also for the three-missile
                                                    // spread; at 0 selectNextWeapon picks another weapon
                                                    // and shows its name.
                                                    this.weaponAmmo[this.selectedWeapon]--;

                                                    if (this.weaponAmmo[this.selectedWeapon] < 1) {
                                                        this.selectNextWeapon();
                                                    }
                                                } else {
                                                    this.instantHit(aiIndex);
                                                }
                                            } else {
                                                // NPC melee: beginStrike shifts the NPC into the
                                                // strike pose, then instantHit applies it to the
                                                // player.
                                                this.beginStrike(aiIndex);
                                                this.instantHit(aiIndex);
                                            }
                                        } else if (aiChoice == 7) {
                                            this.npcs[aiIndex].action = 9;
                                            this.npcs[aiIndex].stateTimer = 3;

                                            // The player throws a grenade just outside its box in
                                            // the facing direction; chooseAiAction returns 7 for
                                            // the player only with grenades left.
                                            if (aiIndex == 1) {
                                                this.npcs[aiIndex].state = 14;
                                                this.npcs[aiIndex].homeX = this.npcs[aiIndex].x;
                                                int grenadeX;

                                                if (this.npcs[aiIndex].facing == 0) {
                                                    grenadeX = this.npcs[aiIndex].x - Projectile.widths[2] - 2;
                                                } else {
                                                    grenadeX = this.npcs[aiIndex].x + this.npcs[aiIndex].width() + 2;
                                                }
                                                this.projectiles.addElement(new Projectile(grenadeX, this.npcs[aiIndex].y, 2, true, this.npcs[aiIndex].facing, Midlet.weaponDamage[6], aiIndex, 0));

                                                this.weaponAmmo[6]--;
                                            } else {
                                                // NPC gunfire: a flash and a bullet at head height;
                                                // kinds 5 and 7 add two more bullets 2 pixels below
                                                // and above.
                                                this.beginStrike(aiIndex);

                                                int flashX;
                                                int bulletX;
                                                if (this.npcs[aiIndex].facing == 0) {
                                                    flashX = this.npcs[aiIndex].x - Projectile.widths[0] - 1;
                                                    bulletX = this.npcs[aiIndex].x - Projectile.widths[1] - 2;
                                                } else {
                                                    flashX = this.npcs[aiIndex].x + this.npcs[aiIndex].width() + 1;
                                                    bulletX = flashX + 1;
                                                }
                                                this.projectiles.addElement(new Projectile(flashX, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset, 0, true, this.npcs[aiIndex].facing, 0, -1, 0));
                                                this.projectiles.addElement(new Projectile(bulletX, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset, 1, true, this.npcs[aiIndex].facing, this.npcAttackPower(aiIndex), aiIndex, 0));
                                                if (this.npcs[aiIndex].kind == 5 || this.npcs[aiIndex].kind == 7) {
                                                    this.projectiles.addElement(new Projectile(bulletX, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset + 2, 1, true, this.npcs[aiIndex].facing, this.npcAttackPower(aiIndex), aiIndex, 1));
                                                    this.projectiles.addElement(new Projectile(bulletX, this.npcs[aiIndex].y + GameConstants.npcHeadOffsets[this.npcs[aiIndex].kind] + GameConstants.spriteOffset - 2, 1, true, this.npcs[aiIndex].facing, this.npcAttackPower(aiIndex), aiIndex, 2));
                                                }
                                            }
                                        }
                                    } else if (this.levelMap.isLadder(tileX, tileY) && aiChoice == 5) {
                                        this.snapNpcToLadder(aiIndex, tileX, tileY);
                                        this.moveNpc(aiIndex, 0, -Midlet.tileSize / 2);
                                    } else if (!this.npcs[aiIndex].airborne && (this.npcs[aiIndex].action != 14 || aiChoice != 5)) {
                                        this.npcs[aiIndex].state = 8;
                                        this.npcs[aiIndex].action = 1;

                                        if (aiChoice == 3) {
                                            this.npcs[aiIndex].moveDir = 1;
                                        } else if (aiChoice == 4) {
                                            this.npcs[aiIndex].moveDir = 2;
                                        } else {
                                            this.npcs[aiIndex].moveDir = 0;
                                        }

                                        this.moveNpc(aiIndex, this.npcMoveDelta(aiIndex, this.npcs[aiIndex].moveDir), GameConstants.npcStepSizes[0]);
                                    }
                                }
                                // fall damage once the player lands after a long fall
                                if (aiIndex == 1 && wasAirborne) {
                                    if (this.npcs[aiIndex].airborne) {
                                        this.fallFrames++;
                                    } else {
                                        if (this.fallFrames > 6) {
                                            this.damageNpc(aiIndex, (this.fallFrames - 6) * 2);
                                        }

                                        this.fallFrames = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Player death shows a banner, which freezes updates until a key closes it.
            if (this.npcs[this.playerIndex].health < 1) {
                this.fallFrames = 0;
                this.playerDead = true;
                this.showBanner(Midlet.strings[27]);
            }
            // Level 1 ends when the player reaches the left quarter of the view width above tile
            // row 24; with killGoal 0 one call finishes it.
            if (this.currentLevel == 1) {
                if (this.npcs[this.playerIndex].x < Midlet.viewWidth / 4 && this.npcs[this.playerIndex].y < Midlet.tileSize * 24) {
                    this.countLevelProgress();
                    return;
                }
            } else if (this.currentLevel == 4) {
                // Level 4 ends when the player passes tile column 81.
                if (this.npcs[this.playerIndex].x > 81 * Midlet.tileSize) {
                    this.countLevelProgress();
                    return;
                }
            } else if (this.currentLevel == 3) {
                // Level 3: the last slot holds the helicopter. Standing with feet within 5 pixels
                // of its bottom, no further left than a quarter view width before it, starts its
                // fall and the count.
                byte heliIdx = this.npcCount;

                if (this.npcs[heliIdx].state == 0) {
                    if (Math.abs(this.npcs[this.playerIndex].y + this.npcs[this.playerIndex].height() - this.npcs[heliIdx].y - this.npcs[heliIdx].height()) < 5
                            && this.npcs[this.playerIndex].x >= this.npcs[heliIdx].x - Midlet.viewWidth / 4) {
                        this.npcs[heliIdx].state = 1;
                        this.countLevelProgress();
                        return;
                    }
                } else if (this.killCount > 0) {
                    this.countLevelProgress();
                    return;
                }
            } else if (this.currentLevel == 5) {
                // Level 5 spawns grenade pickups at tile (2, 12) and (2, 19) every 101 updates
                // while none lies there.
                this.spawnTimerA++;
                this.spawnTimerB++;

                if (spawnTimerA > 100) {
                    spawnTimerA = 0;
                    this.spawnPickupAt(2, 12);
                }
                if (spawnTimerB > 100) {
                    spawnTimerB = 0;
                    this.spawnPickupAt(2, 19);
                }

                // When the last slot's NPC is dead and the timer is spent, a type-1 NPC is spawned
                // one tile left of the previous slot's NPC, provided that NPC is at or above tile
                // row 10. It starts a leftward arc.
                if (this.npcs[this.npcCount].health < 1) {
                    this.respawnTimer--;

                    if (this.respawnTimer < 1 && this.npcs[this.npcCount - 1].y <= Midlet.tileSize * 10) {
                        this.spawnNpc(this.npcCount, 1, this.npcs[this.npcCount - 1].x / Midlet.tileSize - 1, this.npcs[this.npcCount - 1].y / Midlet.tileSize);
                        this.npcs[this.npcCount].cooldown = 20;
                        this.npcs[this.npcCount].action = 1;
                        this.npcs[this.npcCount].moveDir = 1;
                        this.npcs[this.npcCount].state = 0;

                        this.respawnTimer = 80;
                    }
                }
            }
        }
    }

    /**
     * Converts tile coordinates to pixels and adds a grenade pickup (type 9) unless one already
     * lies at exactly that spot.
     */
    private void spawnPickupAt(int tileX, int tileY) {
        int px = tileX * Midlet.tileSize;
        int py = tileY * Midlet.tileSize;

        for (int i = 0; i < this.pickups.size(); i++) {
            Pickup existing = (Pickup) this.pickups.elementAt(i);

            if (existing.x == px && existing.y == py) {
                return;
            }
        }
        this.addPickup(px, py, 9);
    }

    /**
     * NPC strike pose: like the player's attack shift, but with the reach npcReach[kind - 1];
     * homeX keeps the old position.
     */
    private void beginStrike(int npcIdx) {
        this.npcs[npcIdx].state = 10;
        this.npcs[npcIdx].homeX = this.npcs[npcIdx].x;

        if (this.npcs[npcIdx].facing == 0) {
            this.npcs[npcIdx].x = this.npcs[npcIdx].x - GameConstants.npcReach[this.npcs[npcIdx].kind - 1];
        } else {
            this.npcs[npcIdx].x = this.npcs[npcIdx].x + Midlet.npcWidths[this.npcs[npcIdx].kind] + GameConstants.npcReach[this.npcs[npcIdx].kind - 1] - this.npcs[npcIdx].width();
        }
    }

    /**
     * Steps forward through weapons 0 to 5, wrapping after 5, until one with ammo is found, and
     * shows its name from Midlet.strings.
     */
    private void cycleWeapon() {
        do {
            this.selectedWeapon++;
            if (this.selectedWeapon > 5) {
                this.selectedWeapon = 0;
            }
        } while (this.weaponAmmo[this.selectedWeapon] < 1);

        this.showMessage(Midlet.strings[this.selectedWeapon + 1]);
    }

    /**
     * Picks the first weapon with ammo in ammoOrder read from the end; the current selection plays
     * no part.
     */
    private void selectNextWeapon() {
        int i = ammoOrder.length;

        do {
            if (--i < 0) {
                i = ammoOrder.length - 1;
            }
        } while (this.weaponAmmo[ammoOrder[i]] < 1);

        this.selectedWeapon = ammoOrder[i];
        this.showMessage(Midlet.strings[this.selectedWeapon + 1]);
    }

    public final void requestRedraw() {
        this.repaint();
    }

    /**
     * Draw order: title while loading, dialog while active, otherwise back map layer, front layer,
     * pickups, NPCs, shots, the front layer's overlay, HUD and then banner or menu button and
     * message.
     */
    public final void paint(Graphics graphics) {
        Midlet.drawingTitle = false;

        // layoutScreen runs once, on the first paint.
        if (!this.initialized) {
            this.layoutScreen(true);
            this.initialized = true;
        }
        if (Midlet.loading) {
            Midlet.drawingTitle = true;
            Midlet.drawTitle(graphics);
        } else if (DialogBox.isDialogActive()) {
            DialogBox.drawDialog(graphics);
        } else {
            graphics.setClip(0, 0, Midlet.viewWidth, Midlet.viewHeight);

            this.levelMap.drawBack(graphics, this.cameraX, this.cameraY);
            this.levelMap.drawFront(graphics, this.cameraX, this.cameraY, false);
            this.drawPickups(graphics);
            // NPCs are drawn from the highest slot down, so the player in slot 1 ends on top;
            // sortNpcs puts kind 8 in the highest slots, which draws them behind others.
            for (byte npcIdx = this.npcCount; npcIdx > 0; npcIdx--) {
                if (this.npcs[npcIdx].active && Npc.isVisible()) {
                    this.drawNpc(graphics, this.npcs[npcIdx]);
                }
            }

            this.drawProjectiles(graphics);
            this.levelMap.drawFront(graphics, this.cameraX, this.cameraY, true);
            // The clip is reset to the full view before the HUD.
            graphics.setClip(0, 0, Midlet.viewWidth, Midlet.viewHeight);
            this.drawStatusBar(graphics);

            if (this.showingBanner) {
                this.drawBanner(graphics);
            } else {
                graphics.drawImage(this.menuButtonImage, Midlet.viewWidth - 2 - this.menuButtonImage.getWidth(), Midlet.viewHeight - 2 - this.menuButtonImage.getHeight(), 0);

                if (this.messageTimer > -1) {
                    this.drawMessage(graphics);
                }

            }
        }
    }

    /**
     * Banner frame: top image, a filled middle with msgLeftImage at both edges, then the bottom.
     * The text starts at bannerTextTop.
     */
    private void drawBanner(Graphics graphics) {
        int top = this.messageTop;
        int width = this.msgTopImage.getWidth();
        int left = (Midlet.viewWidth - width) / 2;

        graphics.drawImage(this.msgTopImage, left, top, 0);

        int middleY = top + this.msgTopImage.getHeight();

        // The middle is filled with a dark color and edged with msgLeftImage on both sides.
        graphics.setColor(24, 21, 15);
        graphics.fillRect(left, middleY, width, this.msgLeftImage.getHeight());

        graphics.drawImage(this.msgLeftImage, left, middleY, 0);
        graphics.drawImage(this.msgLeftImage, left + width - this.msgLeftImage.getWidth(), middleY, 0);

        int bottomY = middleY + this.msgLeftImage.getHeight();

        graphics.drawImage(this.msgBottomImage, left, bottomY, 0);

        int centerX = Midlet.viewWidth / 2;

        // Text wraps to the frame width minus 10, the same width showBanner uses to count lines
        // for bannerTextTop.
        Midlet.fontRenderer.drawText(graphics, this.message, centerX, this.bannerTextTop, width - 10, 1, false);

        // The two icons match keyPressed's KEY_SOFT_LEFT (restart) and KEY_SOFT_RIGHT (quit) under
        // the same condition.
        if (this.npcs[playerIndex].health < 1 && !this.playerDead) {
            this.midlet.drawButton(graphics, 0, 5, Midlet.viewHeight - 5 - this.midlet.softKeyImage.getHeight());
            this.midlet.drawButton(graphics, 1, Midlet.viewWidth - 5 - this.midlet.softKeyImage.getWidth(), Midlet.viewHeight - 5 - this.midlet.softKeyImage.getHeight());
        } else {
            this.midlet.drawButton(graphics, 0, (Midlet.viewWidth - this.midlet.softKeyImage.getWidth()) / 2, Midlet.viewHeight - 5 - this.midlet.softKeyImage.getHeight());
        }
    }

    /**
     * Handles a key in order: level 5 lock, dialog, end of game, banner, then movement and
     * commands.
     */
    public final void keyPressed(int keyCode) {
        if (!Midlet.loading) {
            if (this.currentLevel == 5 && this.killCount > 0 && this.killCount != this.killGoal) {
                return;
            }
            // Game action for the key; some checks below use the raw keyCode instead.
            int action = KeyMapper.mapKey(keyCode, this);

            // A dialog takes the key; its close is handled as in updateGame.
            if (DialogBox.isDialogActive()) {
                DialogBox.handleInput(keyCode, action);

                if (!DialogBox.isDialogActive()) {
                    this.transitioning = false;
                    if (this.currentLevel == 2) {
                        this.countLevelProgress();
                    }
                }
                this.levelMap.exitStates[exitSlot] = 2;
                this.repaint();
                return;
            }
            // The first KEY_FIRE after a full game shows one more banner while finalBannerPending
            // is set. The next leaves to screen 1 in the demo, otherwise to screen 14.
            if (this.gameFinished && action == KeyMapper.KEY_FIRE) {
                if (this.gameFinished) {
                    if (this.finalBannerPending) {
                        this.showBanner(Midlet.strings[16]);
                        this.finalBannerPending = false;
                    } else if (Midlet.paymentEnabled) {
                        this.midlet.endLevel(1);
                    } else {
                        this.midlet.endLevel(14);
                    }
                }
                this.repaint();
                return;
            }

            // While a banner is up, keys only restart or quit after a death without playerDead, or
            // close the banner with KEY_FIRE; other keys set no held flags.
            if (this.showingBanner) {
                if (this.npcs[this.playerIndex].health < 1 && !this.playerDead) {
                    if (action == KeyMapper.KEY_SOFT_LEFT) {
                        this.changeLevel(-1);
                    } else if (action == KeyMapper.KEY_SOFT_RIGHT) {
                        this.midlet.recordScore(this.score);
                        this.midlet.endLevel(14);
                    }
                } else if (action == KeyMapper.KEY_FIRE) {
                    this.message = "";
                    this.showingBanner = false;
                    if (this.advanceLevel) {
                        this.changeLevel(this.currentLevel + 1);
                    }

                    if (this.playerDead) {
                        this.playerDead = false;
                        this.respawnPlayer();
                    }
                }

                this.repaint();
                return;
            }
            // Movement keys set held flags; keyCode1 and keyCode3 are the diagonal jump keys.
            if (action == KeyMapper.KEY_RIGHT) {
                this.rightHeld = true;
            } else if (action == KeyMapper.KEY_LEFT) {
                this.leftHeld = true;
            } else if (keyCode == Midlet.keyCode1) {
                this.jumpLeftHeld = true;
            } else if (keyCode == Midlet.keyCode3) {
                this.jumpRightHeld = true;
            } else if (action == KeyMapper.KEY_UP) {
                this.jumpHeld = true;
            } else if (action == KeyMapper.KEY_DOWN) {
                // Pressing KEY_DOWN where isAtExit holds for the player's feet uses the exit. The
                // player is hidden, and 1 s later 100 points are added, the intro starts and the
                // respawn point moves here. The return keeps downHeld unset.
                if (!this.exitUsed && this.levelMap.isAtExit(this.npcs[1].x, this.npcs[1].width(), this.npcs[1].y + this.npcs[1].height() + GameConstants.spriteOffset)) {
                    this.transitioning = true;

                    this.repaint();

                    (new Thread() {
                        public final void run() {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                            }

                            GameScreen.this.addScore(100);

                            DialogBox.startDialog(GameScreen.this.currentLevel);

                            GameScreen.this.respawnX = GameScreen.this.npcs[1].x;
                            GameScreen.this.respawnY = GameScreen.this.npcs[1].y;

                            GameScreen.this.exitUsed = true;
                        }
                    }).start();
                    return;
                }

                this.downHeld = true;
            } else if (action == KeyMapper.KEY_FIRE) {
                this.attackHeld = true;
            } else if (action == KeyMapper.KEY_SOFT_LEFT) {
                this.cycleWeapon();
            } else if (action == KeyMapper.KEY_SOFT_RIGHT && !this.transitioning) {
                this.midlet.showMenuPage(2);
            }

            // '*' key throws a grenade
            if (keyCode == KEY_STAR) {
                this.grenadeHeld = true;
            }
        }
    }

    /**
     * Clears the flags keyPressed set; releases are not seen while loading or paused.
     */
    public final void keyReleased(int keyCode) {
        if (!Midlet.loading && !this.paused) {
            int action = KeyMapper.mapKey(keyCode, this);

            if (action == KeyMapper.KEY_RIGHT) {
                this.rightHeld = false;
            } else if (action == KeyMapper.KEY_LEFT) {
                this.leftHeld = false;
            } else if (keyCode == Midlet.keyCode1) {
                this.jumpLeftHeld = false;
            } else if (keyCode == Midlet.keyCode3) {
                this.jumpRightHeld = false;
            } else if (action == KeyMapper.KEY_UP) {
                this.jumpHeld = false;
            } else if (action == KeyMapper.KEY_DOWN) {
                // Releasing KEY_DOWN ends the guard pose.
                if (this.npcs[this.playerIndex].action == 10) {
                    this.npcs[this.playerIndex].action = 0;
                    this.npcs[this.playerIndex].state = 0;
                }

                this.downHeld = false;
            } else if (keyCode == Midlet.keyCode5 || action == KeyMapper.KEY_FIRE) {
                this.attackHeld = false;
            }

            if (keyCode == KEY_STAR) {
                this.grenadeHeld = false;
            }

        }
    }

    /**
     * Used after a level load and a respawn so keys held across them do not act afterwards.
     */
    private void resetKeyFlags() {
        this.rightHeld = false;
        this.leftHeld = false;
        this.jumpHeld = false;
        this.downHeld = false;
        this.jumpLeftHeld = false;
        this.jumpRightHeld = false;
        this.attackHeld = false;
        this.grenadeHeld = false;
    }

    private void clearMessage() {
        this.messageTimer = -1;
    }

    private void drawProjectiles(Graphics graphics) {
        // Locked, because the game thread adds and removes shots while they are drawn.
        synchronized (this.projectiles) {
            for (int j = 0; j < this.projectiles.size(); j++) {
                Projectile shot = (Projectile) this.projectiles.elementAt(j);

                // Skips delayed and off-screen shots. Facing right draws mirrored.
                if (shot.delay >= 1 || !Collision.rectsOverlap(shot.x, shot.y, shot.width(), shot.height(), this.cameraX, this.cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
                    continue;
                }

                int flip;

                if (shot.facing == 0) {
                    flip = 0;
                } else {
                    flip = Sprite.TRANS_MIRROR;
                }
                // The source x is frame times frame width within the kind's strip.
                graphics.drawRegion(this.flashImages[shot.kind], shot.frame * shot.width(), 0, shot.width(), shot.height(), flip, shot.x - this.cameraX + Midlet.cameraOffsetX, shot.y - this.cameraY + Midlet.cameraOffsetY, 0);
            }
        }
    }

    private void drawPickups(Graphics graphics) {
        // Locked, because the game thread removes collected pickups while they are drawn.
        synchronized (this.pickups) {
            for (int i = 0; i < this.pickups.size(); i++) {
                Pickup pickup = (Pickup) this.pickups.elementAt(i);

                // Pickups are square icons of itemIconHeight, culled in screen coordinates and
                // drawn 4 pixels higher than their position.
                if (Collision.rectsOverlap(pickup.x - this.cameraX, pickup.y - this.cameraY, Midlet.itemIconHeight, Midlet.itemIconHeight, 0, 0, Midlet.viewWidth, Midlet.viewHeight)) {
                    graphics.drawRegion(Midlet.itemsImage, pickup.type * Midlet.itemIconHeight, 0, Midlet.itemIconHeight, Midlet.itemIconHeight, 0, pickup.x - this.cameraX, pickup.y - this.cameraY - 4, 0);
                }
            }
        }
    }

    /**
     * HUD: panel, health bar and heart sweep at top-left, grenade icons from the right edge, and
     * weapon icon with ammo bar at bottom-left.
     */
    private void drawStatusBar(Graphics graphics) {
        graphics.drawImage(this.plashkaImage, 2, 2, 0);
        if (this.npcs[1].health > 0) {
            // Bar width scales with health: 60 of 100 health on an 80-pixel image gives 48 pixels.
            int barWidth = this.npcs[1].health * this.healthImage.getWidth() / Midlet.maxHealth;

            graphics.drawRegion(this.healthImage, 0, 0, barWidth, this.healthImage.getHeight(), 0, 4, 4, 0);

            if (this.hudScroll > 0) {
                // The heart overlay covers hudScroll pixels, but no more than the bar.
                graphics.drawRegion(this.heartImage, 0, 0, Math.min(this.hudScroll, barWidth), this.heartImage.getHeight(), 0, 4, 4, 0);
            }
        }

        // One grenade icon per grenade, placed leftward from the right edge.
        for (int i = 0; i < this.weaponAmmo[6]; i++) {
            graphics.drawImage(this.grenadeImage, Midlet.viewWidth - 2 - (i + 1) * this.grenadeImage.getWidth(), 2, 0);
        }
        graphics.drawRegion(this.weaponsImage, this.selectedWeapon * this.weaponIconWidth, 0, this.weaponIconWidth, this.weaponsImage.getHeight(), 0, 2, Midlet.viewHeight - this.bulletsImage.getHeight() - 1 - this.weaponsImage.getHeight() - 2, 0);

        if (this.selectedWeapon >= 2 && this.selectedWeapon <= 4) {
            // Ammo bar for weapons 2 to 4 scales to 30 rounds: 15 rounds on a 60-pixel image give
            // 30 pixels.
            int barWidth = this.weaponAmmo[this.selectedWeapon] * this.bulletsImage.getWidth() / 30;
            graphics.drawRegion(this.bulletsImage, 0, 0, barWidth, this.bulletsImage.getHeight(), 0, 2, Midlet.viewHeight - this.bulletsImage.getHeight() - 2, 0);
        }
    }

    /**
     * Culls the NPC against the view and converts its position and homeX to screen coordinates for
     * drawNpcAt.
     */
    private void drawNpc(Graphics graphics, Npc npc) {
        if (Collision.rectsOverlap(npc.x, npc.y, npc.width(), npc.height(), this.cameraX, this.cameraY, Midlet.viewWidth, Midlet.viewHeight)) {
            this.drawNpcAt(graphics, npc, npc.x - this.cameraX + Midlet.cameraOffsetX, npc.y - this.cameraY + Midlet.cameraOffsetY + GameConstants.spriteOffset, npc.homeX - this.cameraX + Midlet.cameraOffsetX);
        }
    }

    private void drawNpcAt(Graphics graphics, Npc npc, int screenX, int screenY, int homeScreenX) {
        // Type-0 NPCs are hidden while an exit is in progress; the helicopter has its own drawing.
        if (npc.type != 0 || !this.transitioning) {
            if (npc.kind == 9) {
                this.drawHelicopter(graphics, npc);
                return;
            }

            int flip = 0;

            if (npc.facing != 0) {
                flip = Sprite.TRANS_MIRROR;
            }

            // A shadow is drawn for grounded NPCs outside the falling, climbing and arc states and
            // not of kind 8; during an attack it stays under homeX.
            if (!npc.airborne && npc.state != 9 && npc.state < 16 && ((npc.action < 1 || npc.action > 8) && npc.kind != 8)) {
                int shadowX;
                if (npc.action == 9) {
                    shadowX = homeScreenX;
                } else {
                    shadowX = screenX;
                }

                graphics.drawImage(this.shadowImage, shadowX + (npc.width() - this.shadowImage.getWidth()) / 2, screenY + Midlet.npcHeights[npc.kind] - this.shadowOffset, 0);
            }
            // States below 10 index frames in npcImages; higher states use npcSheetImages, at
            // npcFrameOffsets for the player and at x 0 for others.
            if (npc.state < 10) {
                graphics.drawRegion(this.npcImages[npc.kind], npc.state * npc.width(), 0, npc.width(), npc.height(), flip, screenX, screenY, 0);
            } else {
                if (npc.type == 0) {
                    graphics.drawRegion(this.npcSheetImages[npc.kind], GameConstants.npcFrameOffsets[npc.state - 10], 0, npc.width(), Midlet.npcSheetHeights[npc.kind], flip, screenX, screenY, 0);
                } else {
                    graphics.drawRegion(this.npcSheetImages[npc.kind], 0, 0, npc.width(), Midlet.npcSheetHeights[npc.kind], flip, screenX, screenY, 0);
                }

                // The player's weapon is drawn over state 13, and over state 10 when the last
                // weapon was not 0.
                if (npc.type == 0 && (npc.state == 10 && this.lastFiredWeapon != 0 || npc.state == 13)) {
                    int weaponX;

                    if (npc.facing == 0) {
                        weaponX = screenX + GameConstants.weaponOffsetX[this.lastFiredWeapon];
                    } else {

                        weaponX = screenX + npc.width() - GameConstants.weaponOffsetX[this.lastFiredWeapon] - GameConstants.npcWeaponWidth[this.lastFiredWeapon];
                    }

                    graphics.drawRegion(this.npcWeaponsImage, GameConstants.npcWeaponSrcX[this.lastFiredWeapon], 0, GameConstants.npcWeaponWidth[this.lastFiredWeapon], this.npcWeaponsImage.getHeight(), flip, weaponX, screenY + GameConstants.npcWeaponOffsetY[this.lastFiredWeapon], 0);
                }
            }
        }
    }

    /**
     * One line centered at the top of the view.
     */
    private void drawMessage(Graphics graphics) {
        Midlet.fontRenderer.drawLine(graphics, this.message, Midlet.viewWidth / 2, 2, 1, false);
    }

    /**
     * Returns the action code for one update; for the player it comes from held keys, for others
     * from distance, height and random rolls.
     */
    private byte chooseAiAction(int npcIdx) {
        boolean chase = true;

        // Busy (-1) while dead, while stateTimer runs, or in actions above 9 except the ladder
        // hold 14, so a guarding player stays put until KEY_DOWN is released.
        if (this.npcs[npcIdx].health < 1 || this.npcs[npcIdx].stateTimer > 0 || this.npcs[npcIdx].action > 9 && this.npcs[npcIdx].action != 14) {
            return -1;
        }

        // Player priority: diagonal jumps, walking, jump, down, attack (grounded and not
        // mid-attack), grenade; left plus up therefore gives 3, not 1.
        if (npcIdx == 1) {
            if (!diagonalJumpDisabled() && (this.leftHeld && this.jumpHeld || this.jumpLeftHeld)) {
                return 3;
            }
            if (!diagonalJumpDisabled() && (this.rightHeld && this.jumpHeld || this.jumpRightHeld)) {
                return 4;
            }
            if (this.leftHeld) {
                return 1;
            }
            if (this.rightHeld) {
                return 2;
            }
            if (this.jumpHeld) {
                return 5;
            }
            if (this.downHeld) {
                return 10;
            }
            if (this.attackHeld && this.npcs[npcIdx].action != 9 && !this.npcs[npcIdx].airborne) {
                return 6;
            }
            if (this.grenadeHeld && this.npcs[npcIdx].action != 9) {
                if (this.weaponAmmo[6] > 0) {
                    return 7;
                }
                return 0;
            }
            return 0;
        }
        // An airborne NPC reports 2; updateGame's walking step then restores its facing and skips
        // the sideways move, so it only falls.
        if (this.npcs[npcIdx].airborne) {
            return 2;
        }
        // Helicopter: out of range, or in range without firing, it keeps moving in its last
        // vertical direction until its cooldown runs out, since facing holds that direction and
        // chase is off.
        if (this.npcs[npcIdx].kind == 9) {
            chase = false;

            int targetIdx = this.playerIndex;
            // Gun height of the helicopter, compared with the player's top and bottom.
            int heightThreshold = this.npcs[npcIdx].y + GameConstants.npcHeadOffsets[this.npcs[npcIdx].kind] + GameConstants.spriteOffset;

            // The helicopter reacts only when the player is within shootRange horizontally.
            // It moves toward the player's height, and fires when level with the player, with a
            // chance of 1 in enemyAggression*2 (1 in 16 at aggression 8).
            if (Math.abs(this.npcs[npcIdx].x - this.npcs[targetIdx].x) <= this.shootRange) {
                if (this.npcs[targetIdx].y > heightThreshold) {
                    this.npcs[npcIdx].cooldown = 15;
                    return 1;
                }
                if (this.npcs[targetIdx].y + this.npcs[targetIdx].height() < heightThreshold) {
                    this.npcs[npcIdx].cooldown = 15;
                    return 2;
                }
                if (Midlet.randomInRange(1, this.enemyAggression * 2) == 1) {
                    return 7;
                }
            }
            if (this.npcs[npcIdx].cooldown <= 0) {
                return 0;
            }
            this.npcs[npcIdx].cooldown--;
        } else if (this.canNpcReachTarget(npcIdx, this.playerIndex) && this.npcs[npcIdx].reloadTimer < 1) {
            this.npcs[npcIdx].chasing = false;
            if (this.npcs[npcIdx].type != 2 && this.npcs[npcIdx].type != 3 && this.npcs[npcIdx].type != 5 && this.npcs[npcIdx].type != 7) {
                if (Midlet.randomInRange(1, this.enemyAggression) == 1) {
                    this.npcs[npcIdx].cooldown = 0;
                    return 6;
                }
                return 0;
            }
            if (Midlet.randomInRange(0, 10) <= 5) {
                this.npcs[npcIdx].chasing = true;
                this.npcs[npcIdx].reloadTimer = 20;
                this.npcs[npcIdx].cooldown = 3;
                return 7;
            }
        } else if (this.npcs[npcIdx].cooldown > 0) {
            this.npcs[npcIdx].cooldown--;
        } else if (this.npcs[npcIdx].reloadTimer < 1 && (this.npcs[npcIdx].type == 2 || this.npcs[npcIdx].type == 3 || this.npcs[npcIdx].type == 5 || this.npcs[npcIdx].type == 7)) {
            if (Math.abs(this.npcs[npcIdx].x - this.npcs[this.playerIndex].x) <= this.shootRange && this.canNpcAttackTarget(npcIdx, this.playerIndex) && this.npcs[npcIdx].reloadTimer == 0 && this.npcs[npcIdx].action == 0 && Midlet.randomInRange(0, 10) <= Midlet.difficulty) {
                if (this.npcs[this.playerIndex].x < this.npcs[npcIdx].x) {
                    this.npcs[npcIdx].facing = 0;
                } else {
                    this.npcs[npcIdx].facing = 1;
                }
                this.npcs[npcIdx].reloadTimer = 20;
                return 7;
            }
        } else if (Math.abs(this.npcs[npcIdx].x - this.npcs[this.playerIndex].x) <= this.chaseRange && this.npcs[1].health > 0 && this.npcs[1].stateTimer == 0 && this.npcs[npcIdx].y + this.npcs[npcIdx].height() == this.npcs[1].y + this.npcs[1].height()) {
            if (this.npcs[npcIdx].x > this.npcs[1].x) {
                this.npcs[npcIdx].facing = 0;
            } else {
                this.npcs[npcIdx].facing = 1;
            }
            this.npcs[npcIdx].cooldown = 15;
            this.npcs[npcIdx].chasing = true;
        }

        // Non-chasing NPCs idle; chasing ones return 1 or 2 from their facing.
        if (chase && !this.npcs[npcIdx].chasing) {
            return 0;
        }
        return (byte) (this.npcs[npcIdx].facing + 1);
    }

    /**
     * Clips a move against floors, ledges, walls and level bounds, applies it, and reports whether
     * anything moved. A free-move mode bypasses the clipping for living NPCs.
     */
    private boolean moveNpc(int npcIdx, int deltaX, int deltaY) {
        if (Npc.isFreeMove() && this.npcs[npcIdx].health > 0) {
            this.npcs[npcIdx].x += deltaX;
            this.npcs[npcIdx].y += deltaY;
            return true;
        }

        int tileX = (this.npcs[npcIdx].x + this.npcs[npcIdx].width() / 2) / Midlet.tileSize;

        int tileY = (this.npcs[npcIdx].y + this.npcs[npcIdx].height()) / Midlet.tileSize;

        // Falling: rest is the feet's depth within their tile. Feet on a tile boundary with floor
        // below stop, and feet part-way fall only to the boundary; tile size 16 and feet at 120
        // give a fall of 8.
        if (deltaY > 0) {
            int rest = (this.npcs[npcIdx].y + this.npcs[npcIdx].height()) % Midlet.tileSize;

            if (rest == 0 && this.levelMap.floorAt(tileX, tileY) == 1) {
                deltaY = 0;
            } else if (rest > 0 && this.levelMap.floorAt(tileX, tileY + 1) == 1) {
                deltaY = Midlet.tileSize - rest;
            }

            // A stopped fall also cancels the sideways part, so a blocked arc step reports no
            // movement.
            if (deltaX != 0 && deltaY == 0) {
                deltaX = 0;
            }

        } else if (deltaY >= 0) {
            if (deltaX > 0 && npcIdx != this.playerIndex) {
                boolean blockedAbove = this.levelMap.isPlatform(tileX + 1, tileY - 1);

                if (this.levelMap.floorAt(tileX + 1, tileY) == 0 || this.levelMap.isWall(tileX + 1, tileY - 1) || blockedAbove) {
                    if (npcIdx != this.playerIndex) {
                        if (!this.npcs[npcIdx].chasing) {
                            this.npcs[npcIdx].facing = 0;
                        }
                        this.npcs[npcIdx].state = 1;
                    }

                    deltaX = 0;
                }
            } else if (deltaX < 0 && npcIdx != this.playerIndex) {
                boolean blockedAbove = this.levelMap.isPlatform(tileX - 1, tileY - 1);

                if (this.levelMap.floorAt(tileX - 1, tileY) == 0 || this.levelMap.isWall(tileX - 1, tileY - 1) || blockedAbove) {
                    if (npcIdx != this.playerIndex) {
                        if (!this.npcs[npcIdx].chasing) {
                            this.npcs[npcIdx].facing = 1;
                        }
                        this.npcs[npcIdx].state = 1;
                    }
                    deltaX = 0;
                }
            }

        }
        // Walls at feet height and the row above block sideways movement for everyone.
        if (deltaX > 0) {
            if (this.levelMap.isWall(tileX + 1, tileY - 1) || this.levelMap.isWall(tileX + 1, tileY)) {
                deltaX = 0;
            }
        } else if (deltaX < 0 && (this.levelMap.isWall(tileX - 1, tileY - 1) || this.levelMap.isWall(tileX - 1, tileY))) {
            deltaX = 0;
        }
        this.npcs[npcIdx].x += deltaX;
        this.npcs[npcIdx].y += deltaY;

        if (Npc.isScrolling()) {
            this.npcs[npcIdx].travelled += deltaX;
        }

        // Clamps to the level's width; NPCs turn around at its edges.
        if (this.npcs[npcIdx].x < 0) {
            deltaX = 0;
            this.npcs[npcIdx].x = 0;
            if (npcIdx != 1) {
                this.npcs[npcIdx].facing = 1;
            }
        } else if (this.npcs[npcIdx].x > Midlet.levelWidth - this.npcs[npcIdx].width()) {
            deltaX = 0;

            if (npcIdx != 1) {
                this.npcs[npcIdx].facing = 0;
            }
            this.npcs[npcIdx].x = Midlet.levelWidth - this.npcs[npcIdx].width();
        }

        // Falling past the bottom kills the NPC; for the player updateGame then shows the death
        // banner.
        if (this.npcs[npcIdx].y < 0) {
            this.npcs[npcIdx].y = 0;
        } else if (this.npcs[npcIdx].y > Midlet.levelHeight - this.npcs[npcIdx].height() / 2) {
            this.npcs[npcIdx].y = Midlet.levelHeight + 5;

            this.npcs[npcIdx].health = 0;

            this.killNpc(this.npcs[npcIdx]);
        }
        // The player picks up overlapping pickups that tryCollectPickup accepts; refused ones,
        // such as ammo at the cap, stay. The camera then follows the player after each move.
        if (npcIdx == 1) {
            for (int pickupIdx = 0; pickupIdx < this.pickups.size(); pickupIdx++) {
                Pickup pickup = (Pickup) this.pickups.elementAt(pickupIdx);

                if (Collision.rectsOverlap(pickup.x, pickup.y, Midlet.tileSize, Midlet.tileSize, this.npcs[npcIdx].x, this.npcs[npcIdx].y + GameConstants.spriteOffset, this.npcs[npcIdx].width(), this.npcs[npcIdx].height()) && this.tryCollectPickup(npcIdx, pickup.type)) {
                    this.showMessage(Midlet.strings[2 + pickup.type]);

                    this.addScore(pickupValues[pickup.type]);
                    this.pickups.removeElementAt(pickupIdx--);
                }
            }

            this.centerCameraOn(npcIdx);
        }

        return deltaX != 0 || deltaY != 0;
    }

    /**
     * Centers the NPC and clamps: view 240, width 24 and x 500 give cameraX 392. A level shorter
     * than the view gets a negative cameraY and sits at the bottom of the screen.
     */
    private void centerCameraOn(int npcIdx) {
        this.cameraX = this.npcs[npcIdx].x - (Midlet.viewWidth - Midlet.npcWidths[this.npcs[npcIdx].kind]) / 2;

        if (this.cameraX <= 0) {
            this.cameraX = 0;
        } else if (this.cameraX > Midlet.levelWidth - Midlet.viewWidth) {
            this.cameraX = Midlet.levelWidth - Midlet.viewWidth;
        }

        this.cameraY = this.npcs[npcIdx].y - (Midlet.viewHeight - this.npcs[npcIdx].height()) / 2;

        if (this.cameraY <= 0 && Midlet.levelHeight >= Midlet.viewHeight) {
            this.cameraY = 0;
        } else if (this.cameraY > Midlet.levelHeight - Midlet.viewHeight) {
            this.cameraY = Midlet.levelHeight - Midlet.viewHeight;
        }
    }

    /**
     * moveDir 0 is none, 1 left, 2 right; type 3 moves at double speed.
     */
    private int npcMoveDelta(int npcIdx, byte moveDir) {
        int multiplier;
        if (this.npcs[npcIdx].type == 3) {
            multiplier = 2;
        } else {
            multiplier = 1;
        }

        if (moveDir == 0) {
            return 0;
        } else if (moveDir == 1) {
            return -this.npcs[npcIdx].speed() * multiplier;
        } else {
            return this.npcs[npcIdx].speed() * multiplier;
        }
    }


    /**
     * True when a point at reach distance in front of the NPC, at head height, lies in the
     * target's box; a dead target or one in the hit state 7 cannot be reached.
     */
    private boolean canNpcReachTarget(int npcIdx, int targetIdx) {
        if (this.npcs[targetIdx].health >= 1 && this.npcs[targetIdx].state != 7) {
            int originX;

            if (this.npcs[npcIdx].facing == 0) {
                originX = this.npcs[npcIdx].x - GameConstants.npcReach[this.npcs[npcIdx].kind - 1];
            } else {
                originX = this.npcs[npcIdx].x + Midlet.npcWidths[this.npcs[npcIdx].kind] + GameConstants.npcReach[this.npcs[npcIdx].kind - 1];
            }

            return Collision.pointInRect(originX, this.npcs[npcIdx].y + GameConstants.npcHeadOffsets[this.npcs[npcIdx].kind], this.npcs[targetIdx].x, this.npcs[targetIdx].y, this.npcs[targetIdx].width(), this.npcs[targetIdx].height());
        } else {
            return false;
        }
    }

    /**
     * True when a 12-pixel band around the NPC's head height overlaps the target's vertical span.
     */
    private boolean canNpcAttackTarget(int npcIdx, int targetIdx) {
        if (this.npcs[targetIdx].health >= 1 && this.npcs[targetIdx].state != 7) {
            return Collision.rangesOverlap(this.npcs[npcIdx].y + GameConstants.npcHeadOffsets[this.npcs[npcIdx].kind] - 6, 12, this.npcs[targetIdx].y, this.npcs[targetIdx].height());
        } else {
            return false;
        }
    }

    /**
     * Puts the NPC in state 7 with a timer of 1; updateGame deactivates it once the timer has run
     * out. On level 0 any NPC kill counts, on level 2 only type 6.
     */
    private void killNpc(Npc npc) {
        npc.action = 0;
        npc.stateTimer = 1;
        npc.state = 7;

        if (npc.type != 0) {
            if (this.currentLevel == 0) {
                this.countLevelProgress();
            }

            if (this.currentLevel == 2 && npc.type == 6) {
                this.countLevelProgress();
            }

        }
    }

    /**
     * Counts towards killGoal; at the goal the banner shows a string followed by the score and
     * freezes updates, and advanceLevel makes its close load the next level.
     */
    private void countLevelProgress() {
        this.killCount++;

        System.out.println("" + this.killCount + "/" + this.killGoal);

        if (this.killCount >= this.killGoal) {
            this.advanceLevel = true;
            this.showBanner(Midlet.strings[49] + this.score);
        }
    }

    /**
     * Melee or point-blank hit resolved at once. The player hits the first living NPC from slot 2
     * (not kind 8 or 9) containing either of two points 3 pixels apart; an NPC always targets the
     * player, its reach having been checked by chooseAiAction.
     */
    private void instantHit(int npcIdx) {
        int targetIdx = -1;
        int muzzleX;
        int muzzleY;
        int damage;

        if (npcIdx == 1) {
            int otherMuzzle;

            if (this.npcs[npcIdx].facing == 0) {
                muzzleX = this.npcs[npcIdx].x + GameConstants.weaponOffsetX[this.selectedWeapon];
                otherMuzzle = muzzleX - 3;
            } else {
                muzzleX = this.npcs[npcIdx].x + this.npcs[npcIdx].width() - GameConstants.weaponOffsetX[this.selectedWeapon];
                otherMuzzle = muzzleX + 3;
            }

            if (this.npcs[npcIdx].state == 11) {
                muzzleY = this.npcs[npcIdx].y + 12;
            } else {
                muzzleY = this.npcs[npcIdx].y + GameConstants.weaponOffsetY[this.selectedWeapon];
            }

            damage = Midlet.weaponDamage[this.selectedWeapon];

            for (int targetScan = 2; targetScan <= this.npcCount; targetScan++) {
                if (this.npcs[targetScan].kind != 8 && this.npcs[targetScan].kind != 9 && this.npcs[targetScan].health > 0) {
                    if (Collision.pointInRect(muzzleX, muzzleY, this.npcs[targetScan].x, this.npcs[targetScan].y, this.npcs[targetScan].width(), this.npcs[targetScan].height())) {
                        targetIdx = targetScan;
                        break;
                    }
                    if (Collision.pointInRect(otherMuzzle, muzzleY, this.npcs[targetScan].x, this.npcs[targetScan].y, this.npcs[targetScan].width(), this.npcs[targetScan].height())) {
                        targetIdx = targetScan;
                        break;
                    }
                }
            }
            if (targetIdx == -1) {
                return;
            }
        } else {
            if (this.npcs[npcIdx].facing == 0) {
                muzzleX = this.npcs[npcIdx].x;
            } else {
                muzzleX = this.npcs[npcIdx].x + this.npcs[npcIdx].width();
            }

            muzzleY = this.npcs[npcIdx].y + GameConstants.npcHeadOffsets[this.npcs[npcIdx].kind];
            damage = this.npcAttackPower(npcIdx);

            targetIdx = 1;
        }

        // A guarding target (action 10) facing the attacker blocks: no damage and no spark.
        // Otherwise it takes damage and is stunned for 2 updates or killed.
        if (this.npcs[targetIdx].action != 10 || this.npcs[npcIdx].facing == this.npcs[targetIdx].facing) {

            this.damageNpc(targetIdx, damage);

            if (this.npcs[targetIdx].health > 0) {
                this.npcs[targetIdx].stateTimer = 2;
            } else {
                this.killNpc(this.npcs[targetIdx]);
            }

            // Facing left, the spark is placed left of the muzzle.
            if (this.npcs[npcIdx].facing == 0) {
                this.projectiles.addElement(new Projectile(muzzleX - Projectile.widths[4], muzzleY, 4, false, this.npcs[npcIdx].facing, 0, 0, 0));
            } else {

                this.projectiles.addElement(new Projectile(muzzleX, muzzleY, 4, false, this.npcs[npcIdx].facing, 0, 0, 0));

            }
        }
    }

    /**
     * A guarding NPC facing a bullet spawns a block effect instead. Otherwise a spark is added:
     * kind 8 scores 50 and starts its state count, the helicopter loses health and falls at 0, and
     * others take damage and die facing the shot's origin.
     */
    private void projectileHit(int npcIdx, Projectile shot) {
        if (this.npcs[npcIdx].action == 10 && shot.facing != this.npcs[npcIdx].facing && shot.kind != 2) {
            int spawnX;

            if (shot.facing == 0) {
                spawnX = this.npcs[npcIdx].x + this.npcs[npcIdx].width() - Midlet.tileSize;
            } else {
                spawnX = this.npcs[npcIdx].x - Projectile.widths[6] + Midlet.tileSize;
            }

            this.projectiles.addElement(new Projectile(spawnX, shot.y, 6, true, (byte) 0, 0, 0, 0));
        } else {
            this.projectiles.addElement(new Projectile(shot.x + shot.width() / 2, shot.y, 4, true, shot.facing, 0, 0, 0));

            if (this.npcs[npcIdx].kind == 8) {
                this.addScore(50);
                this.npcs[npcIdx].state = 1;
            } else if (this.npcs[npcIdx].kind == 9) {
                this.npcs[npcIdx].health -= shot.damage;

                if (this.npcs[npcIdx].health <= 0) {
                    this.countLevelProgress();
                    this.addScore(100);
                    this.npcs[npcIdx].state = 1;
                }
            } else {
                this.damageNpc(npcIdx, shot.damage);

                if (this.npcs[npcIdx].health > 0) {
                    this.npcs[npcIdx].stateTimer = 2;
                } else {
                    if (shot.facing == 0) {
                        this.npcs[npcIdx].facing = 1;
                    } else {
                        this.npcs[npcIdx].facing = 0;
                    }
                    this.killNpc(this.npcs[npcIdx]);
                }
            }
        }
    }

    /**
     * Attack power by type, indexed from type 1.
     */
    private int npcAttackPower(int npcIdx) {
        return Midlet.attackPowers[this.npcs[npcIdx].type - 1];
    }

    /**
     * Adds the blast effect centered on x and 37 pixels above y; insertAt -1 appends, other values
     * insert at that index. NPCs from slot 2 overlapping the blast grown by one tile per side are
     * pushed, so the player is not hit.
     */
    private void explode(int x, int y, int damage, int owner, int insertAt) {
        Projectile strike = new Projectile(x - Projectile.widths[3] / 2, y - 37, 3, false, (byte) 0, damage, owner, 0);

        if (insertAt != -1) {
            this.projectiles.insertElementAt(strike, insertAt);
        } else {
            this.projectiles.addElement(strike);
        }
        int tile = Midlet.tileSize;

        for (int targetIdx = 2; targetIdx <= this.npcCount; targetIdx++) {
            if (this.npcs[targetIdx].health > 0 && this.npcs[targetIdx].kind != 8 && this.npcs[targetIdx].kind != 9 && Collision.rectsOverlap(this.npcs[targetIdx].x, this.npcs[targetIdx].y, this.npcs[targetIdx].width(), this.npcs[targetIdx].height(), strike.x - tile, strike.y - tile, strike.width() + tile * 2, strike.height() + tile * 2)) {
                this.pushNpc(targetIdx, strike);
            }
        }
    }

    /**
     * Damages the NPC and turns it towards the blast; blastNpc then sets moveDir as 2 minus
     * facing, pushing it away from the blast.
     */
    private void pushNpc(int npcIdx, Projectile shot) {
        this.damageNpc(npcIdx, shot.damage);

        if (this.npcs[npcIdx].x > shot.x) {
            this.npcs[npcIdx].facing = 0;
        } else {
            this.npcs[npcIdx].facing = 1;
        }
        this.blastNpc(npcIdx);
    }

    /**
     * Health can go negative. The hit pose is state 7; the player gets a hit cooldown instead of
     * score, and a dying NPC leaves a kind-5 effect and scores npcScores for its type.
     */
    private void damageNpc(int npcIdx, int amount) {
        this.npcs[npcIdx].health -= amount;

        this.npcs[npcIdx].action = 0;
        this.npcs[npcIdx].state = 7;

        if (npcIdx == 1) {
            this.hitCooldown = 1;
            return;
        }

        if (this.npcs[npcIdx].health < 1) {
            this.projectiles.addElement(new Projectile(this.npcs[npcIdx].x, this.npcs[npcIdx].y, 5, false, this.npcs[npcIdx].facing, 0, 0, 0));
            this.addScore(npcScores[this.npcs[npcIdx].type]);
        }
    }

    /**
     * A survivor is lifted by blastKnockback and sent into an arc; stateTimer 10 keeps
     * chooseAiAction returning -1, so the arc steps through the busy branch of updateGame.
     */
    private void blastNpc(int npcIdx) {
        System.out.println("Blasted");

        if (this.npcs[npcIdx].health > 0) {
            this.npcs[npcIdx].y -= Midlet.blastKnockback;

            this.npcs[npcIdx].stateTimer = 10;
            this.npcs[npcIdx].action = 1;

            this.npcs[npcIdx].moveDir = (byte) (2 - this.npcs[npcIdx].facing);
        }
    }

    private void showMessage(String text) {
        this.messageTimer = 0;
        this.message = text;
    }

    /**
     * Restores the player state saved in Midlet and loads the saved level; Midlet.difficulty must
     * be 1 to 3 for the aggression lookup.
     */
    private void initPlayerState() {
        this.enemyAggression = new byte[]{8, 12, 16} [3 - Midlet.difficulty];
        // The ammo is copied, so Midlet.savedAmmo keeps the counts from the level's start.
        // weaponUnlocked shares its array with Midlet.
        System.arraycopy(Midlet.savedAmmo, 0, this.weaponAmmo, 0, 7);
        this.weaponUnlocked = Midlet.savedWeaponUnlocked;
        this.score = Midlet.coins;

        // Runs before loadLevel, so the starting weapon's name appears as a message.
        this.selectNextWeapon();

        this.loadLevel(Midlet.getLevelCode());

        // Set after loadLevel, whose spawnNpc gives the player full health.
        this.npcs[this.playerIndex].lives = Midlet.lives;
        this.savedMusic = Midlet.spareByte;
        this.npcs[this.playerIndex].health = Midlet.savedHealth;
    }

    /**
     * Map stream layout: width, height, one skipped byte, then the player's start tile. Next come
     * cols*rows tile bytes, row by row, and the exit count with 3 bytes each (x, y, type+1). Then
     * the NPC count with 3 bytes each (x, y, type+1), and the pickup count with 3 bytes each (x,
     * y, type+1). A failure part-way is only logged.
     */
    private void loadLevel(int level) {
        System.out.println("" + level);

        // Level state reset before reading the new map.
        this.fallFrames = 0;
        this.killGoal = 0;
        this.exitUsed = false;
        try {
            this.music.stop();
        } catch (Exception e) {
        }

        this.projectiles.removeAllElements();
        this.pickups.removeAllElements();
        // On the first load levelMap is null; the resulting exception is caught and ignored.
        try {
            this.levelMap.release();
            this.levelMap = null;
        } catch (Exception e) {
        }

        ResourceReader reader = new ResourceReader("/maps/level" + level + ".dog");

        try {
            byte mapWidth = reader.readByte();
            byte mapHeight = reader.readByte();
            reader.readByte();

            this.levelMap = new LevelMap(mapWidth, mapHeight, level);

            this.currentLevel = level;

            byte startX = reader.readByte();
            byte startY = reader.readByte();

            for (int row = 0; row < this.levelMap.rows; row++) {
                for (int col = 0; col < this.levelMap.cols; col++) {
                    // unsignedByte keeps tile codes 128 to 255 positive.
                    this.levelMap.tiles[col][row] = Collision.unsignedByte(reader.readByte());
                }
            }
            // The exit count must be set before prepare, and finishMap follows the exits.
            this.levelMap.exitCount = reader.readByte();
            this.levelMap.prepare();

            for (int e = 0; e < this.levelMap.exitCount; e++) {
                byte exitX = reader.readByte();
                byte exitY = reader.readByte();
                int exitType = reader.readByte() - 1;
                this.levelMap.setExit(e, exitType, exitX, exitY);
            }

            this.levelMap.finishMap();

            // Stored plus one, since NPCs fill slots 2 to npcCount and slot 1 is the player.
            this.npcCount = reader.readByte();
            this.npcCount++;
            this.npcs = new Npc[30];

            for (int n = 2; n <= this.npcCount; n++) {
                byte spawnX = reader.readByte();
                byte spawnY = reader.readByte();
                this.spawnNpc(n, reader.readByte() - 1, spawnX, spawnY);
            }

            // The player is spawned after the NPCs, as type 0 facing right.
            this.spawnNpc(1, 0, startX, startY);

            this.npcs[1].facing = 1;

            // Runs after the player's spawn; it rearranges only slots 2 and up.
            this.sortNpcs();

            byte pickupCount = reader.readByte();

            for (int p = 0; p < pickupCount; p++) {
                byte pickX = reader.readByte();
                byte pickY = reader.readByte();
                int pickType = reader.readByte() - 1;
                this.addPickup(pickX * Midlet.tileSize, pickY * Midlet.tileSize, pickType);
            }
        } catch (Exception e) {
            System.out.println("error loading map " + e.toString());
        }

        this.releaseNpcImages();

        // Marks the types present and loads their images, one index per type. Frame counts: 10 for
        // the player, 6 for type 8, 3 for type 9 and 8 for the rest; types 8 and 9 have no second
        // sheet.
        this.npcTypeCount = 22;

        int[] loadedTypes = new int[this.npcTypeCount];

        for (int i = 0; i < loadedTypes.length; i++) {
            loadedTypes[i] = -1;
        }
        for (int i = 1; i <= this.npcCount; i++) {
            loadedTypes[this.npcs[i].type] = this.npcs[i].type;
        }

        Midlet.npcHeights = new int[this.npcTypeCount];
        Midlet.npcWidths = new int[this.npcTypeCount];
        Midlet.npcSheetWidths = new int[this.npcTypeCount];
        Midlet.npcSheetHeights = new int[this.npcTypeCount];
        try {
            this.npcImages = new Image[this.npcTypeCount];
            this.npcSheetImages = new Image[this.npcTypeCount];

            for (int i = 0; i < this.npcTypeCount; i++) {
                if (loadedTypes[i] != -1) {
                    this.npcImages[i] = Image.createImage("/images/npc" + loadedTypes[i] + ".png");
                    Midlet.npcHeights[loadedTypes[i]] = this.npcImages[i].getHeight();

                    if (loadedTypes[i] == 0) {
                        Midlet.npcWidths[loadedTypes[i]] = this.npcImages[i].getWidth() / 10;
                    } else if (loadedTypes[i] == 8) {
                        Midlet.npcWidths[loadedTypes[i]] = this.npcImages[i].getWidth() / 6;
                    } else if (loadedTypes[i] == 9) {
                        Midlet.npcWidths[loadedTypes[i]] = this.npcImages[i].getWidth() / 3;
                    } else {
                        Midlet.npcWidths[loadedTypes[i]] = this.npcImages[i].getWidth() / 8;
                    }

                    if (loadedTypes[i] != 8 && loadedTypes[i] != 9) {
                        this.npcSheetImages[i] = Image.createImage("/images/npc" + loadedTypes[i] + "_2.png");

                        if (loadedTypes[i] != 0) {
                            Midlet.npcSheetWidths[loadedTypes[i]] = this.npcSheetImages[i].getWidth();
                        }

                        Midlet.npcSheetHeights[loadedTypes[i]] = this.npcSheetImages[i].getHeight();
                    }
                }
            }
            // Needs the heights from the images, and the respawn point is then taken from the
            // resting start.
            this.restNpcsOnSpawnRows();

            this.respawnX = this.npcs[this.playerIndex].x;
            this.respawnY = this.npcs[this.playerIndex].y;

            System.gc();
        } catch (Exception e) {
            System.out.println("error in npc images " + e.toString());
        }

        // Helicopter parts are loaded on levels 3 and 5.
        if (this.currentLevel == 3 || this.currentLevel == 5) {
            try {
                this.helicopterImage = Image.createImage("/images/helvint.png");
                this.helBoomImage = Image.createImage("/images/helboom.png");
                this.helTailImage = Image.createImage("/images/heltail.png");
                this.helFireImage = Image.createImage("/images/helfire.png");
                this.helFlashImage = Image.createImage("/images/helflash.png");

                this.boomFrameWidth = this.helBoomImage.getWidth() / 4;
                this.fireFrameWidth = this.helFireImage.getWidth() / 3;
            } catch (Exception e) {
                System.out.println("error in load hel images");
            }
        }

        System.out.println("level loaded");

        // The map's origin is set from the camera centered on the player.
        this.centerCameraOn(1);
        this.levelMap.originX = this.cameraX;

        if (Midlet.musicOn) {
            this.music.play();
        }

        // The level name banner freezes updates until KEY_FIRE closes it.
        Midlet.loading = false;

        this.showBanner(Midlet.strings[50 + this.currentLevel]);
        this.requestRedraw();

        // Goals are set after the banner, and killCount starts at 0.
        if (this.currentLevel == 0) {
            this.killGoal = 4;
        }
        if (this.currentLevel == 2) {
            this.killGoal = 2;
        }
        if (this.currentLevel == 3) {
            this.killGoal = 15;
        }
        if (this.currentLevel == 5) {
            this.killGoal = 25;
        }

        this.killCount = 0;
    }

    /**
     * Slots 2 and up get non-kind-8 NPCs in reversed order, then kind 8: kinds [a, 8, b, c] become
     * [c, b, a, 8]. This sets paint's drawing order and which NPC instantHit finds first.
     */
    private void sortNpcs() {
        Vector sorted = new Vector();

        for (int i = 2; i <= this.npcCount; i++) {
            if (this.npcs[i].kind != 8) {
                sorted.insertElementAt(this.npcs[i], 0);
            } else {
                sorted.addElement(this.npcs[i]);
            }
        }
        for (int i = 0; i < sorted.size(); i++) {
            this.npcs[2 + i] = (Npc) sorted.elementAt(i);
        }
    }

    /**
     * Moves feet to the last pixel row of the spawn tile: tile 16, row 5 and height 40 give y 55
     * and feet at 95.
     */
    private void restNpcsOnSpawnRows() {
        for (int i = 1; i <= this.npcCount; i++) {
            int h = this.npcs[i].height();
            this.npcs[i].y -= h - Midlet.tileSize + 1;
        }
    }

    /**
     * The type must be set before npcMaxHealth, which reads it; tile coordinates become pixels.
     */
    private void spawnNpc(int npcIdx, int kind, int tileX, int tileY) {
        this.npcs[npcIdx] = new Npc();
        this.npcs[npcIdx].type = (byte) kind;
        this.npcs[npcIdx].health = this.npcMaxHealth(npcIdx);
        this.npcs[npcIdx].type = (byte) kind;
        this.npcs[npcIdx].kind = (byte) kind;
        this.npcs[npcIdx].x = tileX * Midlet.tileSize;
        this.npcs[npcIdx].y = tileY * Midlet.tileSize;
    }

    private void addPickup(int x, int y, int type) {
        this.pickups.addElement(new Pickup(x, y, type));
    }

    /**
     * For weapons 2 to 4: a locked weapon is refused unless forced. Below 30 it is unlocked and
     * gets 10 more, capped at 30, so 25 becomes 30; at 30 the pickup is refused.
     */
    private boolean tryRefillAmmo(int weapon, boolean force) {
        if (!this.weaponUnlocked[weapon - 2] && !force) {
            return false;
        }
        if (this.weaponAmmo[weapon] < 30) {
            this.weaponUnlocked[weapon - 2] = true;
            this.weaponAmmo[weapon] += 10;

            if (this.weaponAmmo[weapon] > 30) {
                this.weaponAmmo[weapon] = 30;
            }
            return true;
        }

        return false;
    }

    /**
     * Types 0 and 4 give weapons 1 and 5 if missing, types 1 to 3 force refills of weapons 2 to 4,
     * type 5 heals if hurt, types 6 to 8 refill only unlocked weapons 2 to 4, and type 9 adds a
     * grenade up to 3.
     */
    private boolean tryCollectPickup(int npcIdx, int pickupType) {
        boolean collected = false;

        if (pickupType == 0 && this.weaponAmmo[1] < 1) {
            this.weaponAmmo[1] = 1;
            collected = true;
        } else if (pickupType != 1 && pickupType != 2 && pickupType != 3) {
            if (pickupType == 4 && this.weaponAmmo[5] < 1) {
                this.weaponAmmo[5] = 1;
                collected = true;
            } else if (pickupType == 5) {
                if (this.npcs[npcIdx].health < this.npcMaxHealth(npcIdx)) {
                    this.npcs[npcIdx].health = this.npcMaxHealth(npcIdx);
                    collected = true;
                }

            } else if (pickupType != 6 && pickupType != 7 && pickupType != 8) {
                if (pickupType == 9 && this.weaponAmmo[6] < 3) {
                    this.weaponAmmo[6]++;
                    collected = true;
                }
            } else {
                collected = this.tryRefillAmmo(pickupType - 4, false);
            }
        } else {
            collected = this.tryRefillAmmo(pickupType + 1, true);
        }

        // For types below 5, weapon type plus 1 is selected when it outranks the current one:
        // collecting type 2 with weapon 2 selected switches to weapon 3.
        if (collected && pickupType < 5 && weaponRank[this.selectedWeapon] < weaponRank[pickupType + 1]) {
            this.selectedWeapon = pickupType + 1;
        }

        return collected;
    }

    /**
     * Returns false, so the diagonal jump checks in chooseAiAction apply.
     */
    private static boolean diagonalJumpDisabled() {
        return false;
    }

    /**
     * Sets the banner, which freezes updateGame and changes key handling. The text block is its
     * line count plus one times the line height, centered: 3 lines of 12 pixels in a 320 view
     * start at 136.
     */
    private void showBanner(String text) {
        this.showingBanner = true;
        this.message = text;

        int lineHeight = (TextUtil.lineCount(Midlet.fontRenderer.wrap(this.message, this.msgTopImage.getWidth() - 10)) + 1) * Midlet.fontRenderer.lineHeight;
        this.bannerTextTop = (Midlet.viewHeight - lineHeight) / 2;
    }

    /**
     * The player uses maxHealth; others use the table row for Midlet.difficulty and column for
     * type minus 1.
     */
    private int npcMaxHealth(int npcIdx) {
        if (npcIdx == 1) {
            return Midlet.maxHealth;
        }
        return Midlet.npcHealthTable[Midlet.difficulty - 1][this.npcs[npcIdx].type - 1];
    }

    /**
     * Alternates states 16 and 17 and sets the holding action 14. The NPC is placed against
     * whichever neighbouring tile is a ladder, or half a tile in when neither is.
     */
    private void snapNpcToLadder(int npcIdx, int tileX, int tileY) {
        if (this.npcs[npcIdx].state == 16) {
            this.npcs[npcIdx].state = 17;
        } else {
            this.npcs[npcIdx].state = 16;
        }
        this.npcs[npcIdx].action = 14;

        if (this.levelMap.isLadder(tileX - 1, tileY)) {
            System.out.println("L1");

            this.npcs[npcIdx].x = (tileX - 1) * Midlet.tileSize - GameConstants.widths[6] / 2;
        } else if (this.levelMap.isLadder(tileX + 1, tileY)) {
            System.out.println("L2");
            this.npcs[npcIdx].x = tileX * Midlet.tileSize - GameConstants.widths[6] / 2;
        } else {
            System.out.println("L3");
            this.npcs[npcIdx].x = tileX * Midlet.tileSize - GameConstants.widths[6] / 2 + Midlet.tileSize / 2;
        }
    }

    /**
     * Scales points by difficulty: 1 gives them as is, 2 gives one and a half rounded down (15
     * becomes 22), others double them.
     */
    private void addScore(int points) {
        if (Midlet.difficulty == 1) {
            this.score = this.score + points;
        } else if (Midlet.difficulty == 2) {
            this.score = this.score + points * 3 / 2;
        } else {
            this.score = this.score + points * 2;
        }

    }

    /**
     * -1 reloads the current level and restores the state saved when it was entered. 6, or 1 in
     * the demo, ends the game. Any other level is loaded 500 ms later on a timer thread, and
     * loading freezes updates and shows the title until then.
     */
    private void changeLevel(int level) {
        System.out.print("change to " + level);

        this.advanceLevel = false;

        // End of the game: the saved level code becomes -1 and the score is recorded and saved.
        if (level == 6 || Midlet.paymentEnabled && level == 1) {
            Midlet.loading = false;
            this.gameFinished = true;

            if (!Midlet.paymentEnabled) {
                this.showBanner(Midlet.strings[47] + "~~~" + Midlet.strings[15]);
                this.finalBannerPending = true;
            } else {
                this.showBanner(Midlet.strings[47] + Midlet.strings[48]);
            }

            Midlet.setLevelCode((byte) -1);

            this.midlet.recordScore(this.score);
            this.midlet.saveSettings();
            this.requestRedraw();
        } else {
            // loading stops updates, makes paint show the title and makes keyPressed ignore keys
            // until the task ends.
            Midlet.loading = true;
            this.requestRedraw();
            this.nextLevel = level;

            this.levelTask = new TimerTask() {
                public final void run() {
                    // The timer runs this one task, so its thread ends after it.
                    GameScreen.this.levelTimer.cancel();
                    // A restart reloads the level and restores the values Midlet held when the
                    // level was entered.
                    if (GameScreen.this.nextLevel == -1) {
                        GameScreen.this.loadLevel(GameScreen.this.currentLevel);

                        GameScreen.this.npcs[GameScreen.this.playerIndex].health = Midlet.savedHealth;
                        System.arraycopy(Midlet.savedAmmo, 0, GameScreen.this.weaponAmmo, 0, 7);
                        GameScreen.this.npcs[GameScreen.this.playerIndex].lives = Midlet.lives;

                        GameScreen.this.savedMusic = Midlet.spareByte;
                        GameScreen.this.score = Midlet.coins;

                        Midlet.loading = false;
                        GameScreen.this.resetKeyFlags();
                        return;
                    }
                    // Moving on first stores the current progress in Midlet and saves it, so a
                    // later restart of the new level restores these values.
                    int selectedLevel = GameScreen.this.nextLevel;

                    Midlet.setLevelCode((byte) selectedLevel);
                    Midlet.savedHealth = (byte) GameScreen.this.npcs[GameScreen.this.playerIndex].health;
                    System.arraycopy(GameScreen.this.weaponAmmo, 0, Midlet.savedAmmo, 0, 7);
                    Midlet.lives = GameScreen.this.npcs[GameScreen.this.playerIndex].lives;
                    Midlet.spareByte = GameScreen.this.savedMusic;
                    Midlet.coins = GameScreen.this.score;
                    GameScreen.this.midlet.saveSettings();
                    GameScreen.this.loadLevel(selectedLevel);

                    // Re-applied because spawnNpc in loadLevel gives the player full health.
                    GameScreen.this.npcs[1].health = Midlet.savedHealth;

                    Midlet.loading = false;
                    GameScreen.this.resetKeyFlags();
                }
            };

            this.levelTimer = new Timer();
            this.levelTimer.schedule(this.levelTask, 500L);
        }
    }

    /**
     * Keeps the view inside the level's right edge (level 1000, view 240 and x 800 give 760) and
     * sets Midlet's scroll relative to the map origin.
     */
    private void setViewOffset(int viewX, int viewY) {
        if (viewX + Midlet.viewWidth > Midlet.levelWidth) {
            viewX = Midlet.levelWidth - Midlet.viewWidth;
        }
        this.cameraX = viewX;
        this.cameraY = viewY;
        Midlet.scrollX = this.cameraX - this.levelMap.originX;
        Midlet.scrollY = this.cameraY - this.levelMap.originY;

        this.levelMap.viewChanged = false;
    }

    /**
     * The player comes back at full health facing right and is made active again, since the NPC
     * pass may have deactivated it after death.
     */
    private void respawnPlayer() {
        this.npcs[this.playerIndex].health = this.npcMaxHealth(this.playerIndex);
        this.npcs[this.playerIndex].action = 0;
        this.npcs[this.playerIndex].state = 0;
        this.npcs[this.playerIndex].stateTimer = 0;
        this.npcs[this.playerIndex].facing = 1;
        this.npcs[this.playerIndex].x = this.respawnX;
        this.npcs[this.playerIndex].y = this.respawnY;
        this.npcs[this.playerIndex].active = true;

        this.centerCameraOn(this.playerIndex);
        this.setViewOffset(this.cameraX, this.cameraY);
        this.resetKeyFlags();
    }

    /**
     * Helicopter frame follows its state, capped at 2. States 1 to 4 show explosion frames, states
     * from 5 show fire frames as (state - 2) % 3 (5 gives 0, 6 gives 1, 7 gives 2), and the rotor
     * alternates with bobPhase.
     */
    private void drawHelicopter(Graphics graphics, Npc npc) {
        byte state = npc.state;
        int screenX = npc.x - this.cameraX;
        int screenY = npc.y - this.cameraY;
        byte frame;

        if (state > 2) {
            frame = 2;
        } else {
            frame = state;
        }
        int boomFrame = -1;

        if (state >= 1 && state <= 4) {
            boomFrame = state - 1;
        }

        graphics.drawRegion(this.npcImages[npc.kind], npc.width() * frame, 0, npc.width(), npc.height(), 0, screenX, screenY, 0);

        graphics.drawRegion(this.helicopterImage, 0, this.helicopterImage.getHeight() / 2 * this.bobPhase, this.helicopterImage.getWidth(), this.helicopterImage.getHeight() / 2, 0, screenX - 52, screenY - 9, 0);

        graphics.drawImage(this.helTailImage, screenX + 78, screenY + 6, 0);

        if (boomFrame > -1) {
            graphics.drawRegion(this.helBoomImage, this.boomFrameWidth * boomFrame, 0, this.boomFrameWidth, this.helBoomImage.getHeight(), 0, screenX + 22, screenY + 5, 0);
        }
        if (state > 4) {
            int fireIndex = (state - 2) % 3;

            graphics.drawRegion(this.helFireImage, this.fireFrameWidth * fireIndex, 0, this.fireFrameWidth, this.helFireImage.getHeight(), 0, screenX + 43, screenY + 17, 0);
        }

        if (this.missileTimer > 0 && state == 0) {
            graphics.drawImage(this.helFlashImage, screenX + 1, screenY + 31, 0);
        }
    }

    /**
     * A pickup's position in level pixels and its type, which selects its icon in
     * Midlet.itemsImage and its score in pickupValues.
     */
    private static class Pickup {
        public int x;
        public int y;
        public int type;

        Pickup(int x, int y, int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }
    }
}
