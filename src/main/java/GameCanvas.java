import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that handles menus, settings, intro pages and turn input for play. The state and subState
 * fields select the screen, and each key press causes at most one transition.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public byte state;
    public byte subState;
    public byte pageIndex;
    public byte selection;
    public byte actionTimer;
    public byte soundVolume;
    public byte difficulty;
    public byte volume;
    public byte soundOn;
    public GameSettings[] enemies;
    public Track[] projectiles;
    public Player player;
    public GameState state2;
    public AngleStep[] angleTable;
    public int screenWidth;
    public int screenHeight;
    public int frameCount;
    public int frameIndex;
    public boolean running;
    public Random random;
    public Thread gameThread;
    public Nsin midlet;
    public boolean paused;
    public boolean paused2;
    public boolean keyLocked;
    public Image backgroundImage;
    public long startTime;
    public Image titleImage;
    public Image iconImage;
    public boolean gameRunning;
    public Image barImage;
    public Image cursorImage;
    public byte flashTimer;
    public byte blinkPhase;
    public byte dirY;
    public Image bulletImage;
    public byte lastIntroPage;
    public Image panelImage;
    public int[] levelXp;
    public int[] heights;
    public int animTick;
    public int hitCount;
    public int colLimit;
    public int colStart;
    public int comboCount;
    public int previousAction;
    public String[] dialogLines;
    public String[][] dialogLines2;
    public Font font;
    public int charWidth;
    public int fontHeight;
    public byte autoPlay;
    public byte maxScroll;
    public Image gameOverImage;
    public Image inputTurn;
    public byte prevDrop;
    public MidiPlayer[] bullets;
    public int animating;
    public boolean hasSave;
    public String appTag;
    public static byte tileWidth;
    public static byte tileHeight;
    public boolean hardMode;
    public char keyChar;
    public boolean cheatHealth;
    public boolean cheatGold;
    public StringBuffer cheatInput;

    public GameCanvas(Nsin midlet) {
        this.volume = 50;
        this.soundOn = 1;
        this.enemies = new GameSettings[10];
        this.projectiles = new Track[20];
        this.player = new Player();
        this.state2 = new GameState();
        this.random = new Random();
        this.paused = false;
        this.paused2 = false;
        this.keyLocked = false;
        this.startTime = System.currentTimeMillis();
        this.gameRunning = false;
        this.flashTimer = 0;
        this.blinkPhase = 0;
        this.dirY = 0;
        this.lastIntroPage = 0;
        this.levelXp = new int[91];
        this.heights = new int[91];
        this.animTick = 0;
        this.hitCount = 0;
        this.colLimit = 0;
        this.colStart = 0;
        this.comboCount = 0;
        this.previousAction = 0;
        this.font = Font.getDefaultFont();
        this.charWidth = this.font.charWidth('a');
        this.fontHeight = this.font.getHeight();
        this.autoPlay = 0;
        this.hasSave = true;
        this.appTag = "nsin";
        this.hardMode = false;
        this.cheatHealth = false;
        this.cheatGold = false;
        this.cheatInput = new StringBuffer(10);
        this.midlet = midlet;
        this.running = false;
        // One loop fills both pools. The i < 10 guard is there because enemies has 10 slots and
        // projectiles has 20.
        for (int i = 0; i < 20; i++) {
            if (i < 10) {
                this.enemies[i] = new GameSettings();
            }
            this.projectiles[i] = new Track();
        }
        this.frameCount = getWidth();
        this.screenWidth = this.frameCount;
        this.frameIndex = getHeight();
        this.screenHeight = this.frameIndex;
        loadStageData("/data/ANGLE.spr", 2, 0);
        this.state = -3;
        // The thread is only created here and is not started.
        this.gameThread = new Thread(this);
        this.soundOn = 0;
        loadStageData("/data/HERODATA.spr", 3, 0);
        // The constructor ends in state -3 with soundOn set to 0, which overrides the earlier 1.
        this.gameOverImage = loadImage("OVER.png");
        loadSaveRecord();
        loadAllData();
    }

    // Ignores repeats until the key is released; in play, maps direction keys to a move direction first.
    private void handleKeyPress(int key) {
        if (this.keyLocked) {
            return;
        }
        // The latch stays set until released elsewhere, except in state 44 where doActionImpl
        // clears it itself.
        this.keyLocked = true;
        // The direction is stored before doActionImpl runs, so the action for this key already
        // sees it. clearDirection resets it to 0, meaning no direction.
        if (this.state == 30 && this.subState == 34) {
            if (key == -1 || key == 50) {
                this.state2.stage = 7;
            } else if (key == -2 || key == 56) {
                this.state2.stage = 1;
            } else if (key == -3 || key == 52) {
                this.state2.stage = 10;
            } else if (key == -4 || key == 54) {
                this.state2.stage = 4;
            }
        }
        doActionImpl(key);
    }

    private void clearDirection() {
        this.state2.stage = 0;
    }

    private void doActionImpl(int key) {
        // State 8 ignores all keys except the confirm codes (-5, -6 and 53, the '5' key) and then
        // returns to menu state 2.
        if (this.state == 8) {
            if (key != -5 && key != -6 && key != 53) {
                return;
            }
            this.state = 2;
            return;
        }
        if (this.state == 8) {
            if (key != -5 && key != -6 && key != 53) {
                return;
            }
            this.state = 2;
            return;
        }
        switch (this.state) {
            // Any key leaves state 1. The cursor image and the loaded data are dropped.
            case 1:
                this.cursorImage = null;
                this.state = 2;
                releaseData();
                return;
            case 2:
                {
                    onCheatKey(key);
                    if (key == 50) {
                        this.gameRunning = true;
                        this.actionTimer = 0;
                        // Digit keys and the first pair of negative codes wrap the cursor over
                        // 0..6. The value 6 is the entry that leads to exit confirmation.
                        this.selection = --this.selection >= 0 ? this.selection : (byte) 6;
                        // The key is replaced with -999 once the cursor has moved, so the switch
                        // below treats it as unhandled and does not act on it a second time.
                        key = -999;
                    } else if (key == 56) {
                        this.gameRunning = true;
                        this.actionTimer = 0;
                        this.selection = ++this.selection <= 6 ? this.selection : (byte) 0;
                        key = -999;
                    }
                    if (key == -1) {
                        this.gameRunning = true;
                        this.actionTimer = 0;
                        this.selection = --this.selection >= 0 ? this.selection : (byte) 6;
                        key = -999;
                    } else if (key == -2) {
                        this.gameRunning = true;
                        this.actionTimer = 0;
                        this.selection = ++this.selection <= 6 ? this.selection : (byte) 0;
                        key = -999;
                    }
                    switch (key) {
                        // Code -8 opens exit confirmation in state 66.
                        case -8:
                            this.state = 66;
                            this.gameRunning = true;
                            this.actionTimer = 0;
                            this.selection = --this.selection >= 0 ? this.selection : (byte) 5;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            // hardMode is cleared here because the settings screen uses it on
                            // confirm to decide between returning to play (30) and returning to
                            // the menu (2).
                            activateData(2);
                            this.hardMode = false;
                            if (this.selection == 6) {
                                this.state = 66;
                            }
                            switch (this.selection) {
                                // New game: it reloads the save first. Without a save it shows
                                // state 46 with subState 1. With phase below 2 it starts the intro
                                // pages from page 0. Otherwise it asks for confirmation in state
                                // 46 with subState 2.
                                case 0:
                                    loadSaveRecord();
                                    if (!this.hasSave) {
                                        this.state = 46;
                                        this.subState = 1;
                                        return;
                                    }
                                    if (this.state2.phase < 2) {
                                        this.state2.phase = 0;
                                        this.autoPlay = 0;
                                        this.maxScroll = 0;
                                        this.pageIndex = 0;
                                        this.state = 30;
                                        loadData("intro");
                                        this.subState = 36;
                                        return;
                                    }
                                    this.subState = 2;
                                    this.state = 46;
                                    return;
                                // Continue: it needs phase 2 or more, otherwise state 45, where
                                // any key returns to the menu. When tileY is nonzero it sets lives
                                // to 8 and restores tileX from tileY if tileX is 0 or below.
                                // Multiplier 34 is also cleared here.
                                case 1:
                                    this.autoPlay = 0;
                                    this.maxScroll = 0;
                                    this.pageIndex = 0;
                                    loadSaveRecord();
                                    if (this.state2.phase < 2) {
                                        this.state = 45;
                                        return;
                                    }
                                    if (this.state2.tileY != 0) {
                                        if (this.state2.multiplier == 34) {
                                            this.state2.tileX = this.state2.tileY;
                                            this.state2.multiplier = 0;
                                            this.state2.keyStates[0] = 0;
                                        }
                                        this.state2.keyStates[1] = 0;
                                        this.state2.flashTimer = 0;
                                        this.state2.touchX = 0;
                                        this.state2.lives = 8;
                                        if (this.state2.tileX <= 0) {
                                            this.state2.tileX = this.state2.tileY;
                                        }
                                    }
                                    this.subState = 31;
                                    this.state = 30;
                                    return;
                                case 2:
                                    this.state = 4;
                                    return;
                                case 3:
                                    this.state = 10;
                                    return;
                                case 4:
                                    this.state = 8;
                                    // showForm is called between setting state 8 and state 2, so
                                    // the canvas is back in menu state 2 after it returns.
                                    this.midlet.showForm();
                                    this.state = 2;
                                    return;
                                case 5:
                                    this.state = 66;
                                    this.state = 8;
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 56:
                            this.gameRunning = true;
                            this.actionTimer = 0;
                            this.selection = ++this.selection <= 5 ? this.selection : (byte) 0;
                            return;
                        case -1:
                        case 50:
                            this.gameRunning = true;
                            this.actionTimer = 0;
                            this.selection = --this.selection >= 0 ? this.selection : (byte) 5;
                            return;
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                handleSoftKey(key);
                return;
            case 7:
                handleFireKey(key);
                return;
            case 8:
                this.state = 2;
                return;
            case 10:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        saveRecord();
                        // hardMode is true only when settings were opened from the in-game menu in
                        // subState 39.
                        this.state = (byte) (this.hardMode ? 30 : 2);
                        return;
                    case -4:
                    case 54:
                        if (this.difficulty == 0) {
                            this.soundOn = (byte) (this.soundOn != 0 ? 0 : 1);
                            return;
                        }
                        // With difficulty 1 the left and right keys change volume in steps of 10,
                        // clamped to 40..70. With difficulty 0 they toggle soundOn.
                        this.volume -= 10;
                        this.volume = this.volume > 40 ? this.volume : (byte) 40;
                        return;
                    case -3:
                    case 52:
                        if (this.difficulty == 0) {
                            this.soundOn = (byte) (this.soundOn != 0 ? 0 : 1);
                            return;
                        }
                        this.volume += 10;
                        this.volume = this.volume < 70 ? this.volume : (byte) 70;
                        return;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // The vertical keys switch the settings row between 0 (sound on or off)
                        // and 1 (volume).
                        this.difficulty = (byte) (this.difficulty != 0 ? 0 : 1);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                handleDirectionKey(key);
                return;
            case 30:
                switch (this.subState) {
                    case 7:
                        handleFireKey(key);
                        break;
                    case 13:
                        handleDirectionKey(key);
                        return;
                    case 34:
                        // No play input is accepted while lives is nonzero. Several branches below
                        // also require lives to be 0.
                        if (this.state2.lives != 0) {
                            break;
                        }
                        switch (key) {
                            // paused2 stops repainting in run and clears the move direction on
                            // each tick until the pause is resumed.
                            case -7:
                                this.state = 44;
                                this.paused2 = true;
                                repaint();
                                return;
                            case -6:
                                // The in-game menu opens with its cursor on entry 0. hardMode
                                // makes settings return to play.
                                if (this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.level != 0 && this.state2.lives == 0) {
                                    this.state2.shakeY = 0;
                                    this.subState = 39;
                                    this.hardMode = true;
                                    return;
                                }
                                return;
                            case -5:
                            case 53:
                                // Actions are refused while multiplier is 34, while the active
                                // item in keyStates[1] is 3 or 7, while a fade is running, or
                                // while level is 0.
                                if (this.state2.muted && this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0
                                        && this.state2.level != 0) {
                                    // Confirm turns the current direction into an action value of
                                    // 12 + 4 * (direction / 3). For example, direction 6 becomes
                                    // 20 and direction 9 becomes 24. The previous direction stays
                                    // in combo.
                                    switch (this.state2.multiplier) {
                                        case 0:
                                            this.state2.combo = this.state2.multiplier;
                                            this.state2.multiplier = 12;
                                            break;
                                        case 3:
                                            this.state2.combo = this.state2.multiplier;
                                            this.state2.multiplier = 16;
                                            break;
                                        case 6:
                                            this.state2.combo = this.state2.multiplier;
                                            this.state2.multiplier = 20;
                                            break;
                                        case 9:
                                            this.state2.combo = this.state2.multiplier;
                                            this.state2.multiplier = 24;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Clearing muted allows only one action per turn. It becomes
                                    // true again only through checkTurn or a refused skill key.
                                    this.state2.muted = false;
                                    return;
                                }
                                return;
                            case -4:
                            case 54:
                                if (this.state2.muted && this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0
                                        && this.state2.level != 0) {
                                    if (this.state2.multiplier == 12 || this.state2.multiplier == 20 || this.state2.multiplier == 16 || this.state2.multiplier == 24) {
                                        this.state2.hitCount = 0;
                                        this.state2.missCount = 0;
                                    }
                                    this.state2.combo = this.state2.multiplier;
                                    this.state2.multiplier = 3;
                                    if (this.state2.multiplier == this.state2.combo) {
                                        this.state2.muted = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.state2.muted && this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0
                                        && this.state2.level != 0) {
                                    if (this.state2.multiplier == 12 || this.state2.multiplier == 20 || this.state2.multiplier == 16 || this.state2.multiplier == 24) {
                                        this.state2.hitCount = 0;
                                        this.state2.missCount = 0;
                                    }
                                    this.state2.combo = this.state2.multiplier;
                                    this.state2.multiplier = 9;
                                    if (this.state2.multiplier == this.state2.combo) {
                                        this.state2.muted = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.state2.muted && this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0
                                        && this.state2.level != 0) {
                                    if (this.state2.multiplier == 12 || this.state2.multiplier == 20 || this.state2.multiplier == 16 || this.state2.multiplier == 24) {
                                        this.state2.hitCount = 0;
                                        this.state2.missCount = 0;
                                    }
                                    this.state2.combo = this.state2.multiplier;
                                    this.state2.multiplier = 0;
                                    if (this.state2.multiplier == this.state2.combo) {
                                        this.state2.muted = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.state2.muted && this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0
                                        && this.state2.level != 0) {
                                    // Leaving an action value (12, 16, 20, 24) resets the hit and
                                    // miss counts.
                                    if (this.state2.multiplier == 12 || this.state2.multiplier == 20 || this.state2.multiplier == 16 || this.state2.multiplier == 24) {
                                        this.state2.hitCount = 0;
                                        this.state2.missCount = 0;
                                    }
                                    this.state2.combo = this.state2.multiplier;
                                    // Direction keys set multiplier to 0, 3, 6 or 9. The current
                                    // value is kept in combo first, so pressing the same direction
                                    // again (multiplier equals combo) runs checkTurn instead of
                                    // just turning.
                                    this.state2.multiplier = 6;
                                    if (this.state2.multiplier == this.state2.combo) {
                                        this.state2.muted = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case 42:
                                // trySkill runs only when fadeStep is 0, and it runs before the
                                // tileX, item and level checks. Its effect therefore happens even
                                // when a later check refuses the skill.
                                if (this.state2.fadeStep == 0 && trySkill(1) && this.state2.tileX > 0 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7
                                        && this.state2.level != 0) {
                                    // The skill banner is loaded once and reused by both skill
                                    // keys.
                                    if (this.state2.bannerImage == null) {
                                        this.state2.bannerImage = loadImage("JH_SKILL.png");
                                    }
                                    activateData(4);
                                    this.state2.muted = false;
                                    return;
                                }
                                // A refused skill sets muted to true, which allows direction and
                                // confirm input again.
                                this.state2.muted = true;
                                return;
                            case 48:
                                if (this.state2.fadeStep == 0 && trySkill(2) && this.state2.tileX > 0 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7
                                        && this.state2.level != 0) {
                                    if (this.state2.bannerImage == null) {
                                        this.state2.bannerImage = loadImage("JH_SKILL.png");
                                    }
                                    activateData(5);
                                    this.state2.muted = false;
                                    return;
                                }
                                this.state2.muted = true;
                                return;
                            case 49:
                            case 51:
                                if (this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0 && this.state2.level != 0
                                        && this.state2.lives == 0) {
                                    if (this.inputTurn == null) {
                                        // The item-slot image is loaded on first use and kept
                                        // after that. Opening the slots sets paused and puts the
                                        // cursor on slot 0.
                                        this.inputTurn = loadImage("ITEMSLOT.png");
                                    }
                                    this.state2.difficulty = 0;
                                    this.subState = 41;
                                    this.paused = true;
                                    return;
                                }
                                break;
                            case 55:
                            case 57:
                                if (this.state2.multiplier != 34 && this.state2.keyStates[1] != 3 && this.state2.keyStates[1] != 7 && this.state2.fadeStep == 0 && this.state2.level != 0
                                        && this.state2.lives == 0) {
                                    if (!this.player.toggle) {
                                        this.player.toggle = true;
                                        return;
                                    }
                                    this.player.toggle = false;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    case 36:
                        switch (key) {
                            case -7:
                            case -4:
                            case -2:
                            case 54:
                            case 56:
                                // Paging past lastIntroPage, or skipping with -6, starts the game
                                // from page 0.
                                if (++this.pageIndex > this.lastIntroPage) {
                                    this.pageIndex = 0;
                                    startNewGame();
                                    releaseData();
                                    return;
                                }
                                break;
                            case -6:
                                this.pageIndex = 0;
                                releaseData();
                                startNewGame();
                                break;
                            case -3:
                            case -1:
                            case 50:
                            case 52:
                                if (this.pageIndex > 0) {
                                    this.pageIndex--;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 37:
                        switch (key) {
                            case -6:
                            case -5:
                            case -2:
                            case 56:
                                // This screen moves two pages per key. Going past maxScroll
                                // returns to the menu with the cursor on entry 0. Going back is
                                // clamped at page 0.
                                this.pageIndex += 2;
                                if (this.pageIndex > this.maxScroll) {
                                    this.autoPlay = 0;
                                    this.maxScroll = 0;
                                    this.pageIndex = 0;
                                    this.actionTimer = 4;
                                    this.selection = 0;
                                    this.state2.hitCount = 0;
                                    releaseData();
                                    this.state = 2;
                                    return;
                                }
                                break;
                            case -3:
                            case -1:
                            case 50:
                                this.pageIndex -= 2;
                                this.pageIndex = this.pageIndex > 0 ? this.pageIndex : (byte) 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 38:
                        if (key != -5 && key != 53) {
                            break;
                        }
                        this.actionTimer = 4;
                        // The cursor lands on Continue (1) once phase is 2 or more, otherwise on
                        // New game (0). This matches the checks made by menu entries 0 and 1.
                        if (this.state2.phase < 2) {
                            this.selection = 0;
                        } else {
                            this.selection = 1;
                        }
                        this.state2.hitCount = 0;
                        this.state = 2;
                        releaseData();
                        return;
                    case 39:
                        switch (key) {
                            case -8:
                            case -7:
                                this.subState = 34;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                activateData(2);
                                if (this.state2.shakeY == 0) {
                                    this.state = 4;
                                    return;
                                }
                                if (this.state2.shakeY == 1) {
                                    this.state = 10;
                                    return;
                                }
                                if (this.state2.shakeY == 2) {
                                    this.subState = 34;
                                    this.hardMode = false;
                                    return;
                                }
                                if (this.state2.shakeY == 3) {
                                    this.subState = 47;
                                }
                                break;
                            case -2:
                            case 56:
                                // The in-game menu cursor shakeY wraps over 0..3. On confirm, 0
                                // opens state 4, 1 opens settings, 2 resumes play and 3 asks to
                                // quit in subState 47.
                                this.state2.shakeY = ++this.state2.shakeY <= 3 ? this.state2.shakeY : (byte) 0;
                                return;
                            case -1:
                            case 50:
                                this.state2.shakeY = --this.state2.shakeY >= 0 ? this.state2.shakeY : (byte) 3;
                                return;
                            default:
                                break;
                        }
                        return;
                    case 40:
                        switch (key) {
                            case -6:
                            case -5:
                            case 53:
                                // Confirm advances phase. Past 7 it is held at 6 and the "s4"
                                // pages are shown in subState 37. For example, 7 becomes 8, which
                                // is then set to 6. The record is saved on both paths.
                                this.state2.phase++;
                                if (this.state2.phase > 7) {
                                    this.state2.phase = 6;
                                    loadData("s4");
                                    activateData(1);
                                    this.subState = 37;
                                } else {
                                    this.subState = 31;
                                }
                                this.state = 30;
                                saveRecord();
                                break;
                            default:
                                break;
                        }
                        return;
                    case 41:
                        switch (key) {
                            case -8:
                            case 49:
                            case 51:
                                this.subState = 34;
                                this.paused = false;
                                return;
                            case -5:
                            case 53:
                                // The cursor in state2.difficulty (0..3) picks slot keyStates[2 +
                                // difficulty], so keyStates needs at least six entries. A used
                                // item moves into keyStates[1] and its slot is emptied.
                                if (this.state2.keyStates[2 + this.state2.difficulty] != 0) {
                                    activateData(2);
                                    this.state2.keyStates[1] = this.state2.keyStates[2 + this.state2.difficulty];
                                    this.state2.keyStates[2 + this.state2.difficulty] = 0;
                                    if (this.state2.keyStates[1] == 1) {
                                        // Item 1 restores a third of tileY, capped at tileY. For
                                        // example, with tileY 90 and tileX 70, tileX becomes 100
                                        // and is then capped at 90.
                                        this.state2.tileX += this.state2.tileY / 3;
                                        if (this.state2.tileX > this.state2.tileY) {
                                            this.state2.tileX = this.state2.tileY;
                                        }
                                        // Items 1 and 4 take effect at once and clear
                                        // keyStates[1]. The others stay active with a flashTimer.
                                        // Items 3 and 7 block actions in play while they are
                                        // active.
                                        this.state2.keyStates[1] = 0;
                                        this.state2.flashTimer = 0;
                                        this.state2.playerX += 30;
                                        this.state2.targetX += 30;
                                    } else if (this.state2.keyStates[1] == 2) {
                                        this.state2.flashTimer = 80;
                                        this.state2.playerX += 100;
                                        this.state2.targetX += 100;
                                    } else if (this.state2.keyStates[1] == 3) {
                                        this.state2.flashTimer = 12;
                                        this.state2.playerX += 200;
                                        this.state2.targetX += 200;
                                    } else if (this.state2.keyStates[1] == 4) {
                                        // Item 4 advances offsetX by half a view width. Reaching a
                                        // full width carries into offsetY, restores tileX to tileY
                                        // and sets pauseTimer and targetY to 1.
                                        this.state2.offsetX += this.state2.viewWidth / 2;
                                        if (this.state2.offsetX >= this.state2.viewWidth) {
                                            this.state2.offsetY++;
                                            this.state2.offsetX -= this.state2.viewWidth;
                                            this.state2.tileX = this.state2.tileY;
                                            this.state2.pauseTimer = 1;
                                            this.state2.targetY = 1;
                                        }
                                        this.state2.keyStates[1] = 0;
                                        this.state2.flashTimer = 0;
                                        this.state2.playerX += 50;
                                        this.state2.targetX += 50;
                                    } else if (this.state2.keyStates[1] == 5) {
                                        this.state2.flashTimer = 80;
                                        this.state2.playerX += 100;
                                        this.state2.targetX += 100;
                                    } else if (this.state2.keyStates[1] == 6) {
                                        this.state2.bestScores[1] = 0;
                                        this.state2.frameCounter = 0;
                                        this.state2.flashTimer = 80;
                                        this.state2.playerX += 100;
                                        this.state2.targetX += 100;
                                    } else if (this.state2.keyStates[1] == 7) {
                                        this.state2.flashTimer = 6;
                                        this.state2.playerX += 1500;
                                        this.state2.targetX += 1500;
                                    }
                                    this.subState = 34;
                                    this.paused = false;
                                    return;
                                }
                                return;
                            case -4:
                            case 54:
                                this.state2.difficulty = 2;
                                return;
                            case -3:
                            case 52:
                                this.state2.difficulty = 1;
                                return;
                            case -2:
                            case 56:
                                this.state2.difficulty = 3;
                                return;
                            case -1:
                            case 50:
                                this.state2.difficulty = 0;
                                return;
                            default:
                                return;
                        }
                    case 47:
                        // Key 49 quits to the main menu. Key 50 returns to the in-game menu.
                        if (key == 49) {
                            this.subState = 0;
                            this.actionTimer = 4;
                            this.hardMode = false;
                            this.state = 2;
                            if (this.state2.phase < 2) {
                                this.selection = 0;
                                return;
                            }
                            this.selection = 1;
                            return;
                        }
                        if (key == 50) {
                            this.state = 30;
                            this.subState = 39;
                            return;
                        }
                        break;
                    case 51:
                        switch (key) {
                            case -7:
                            case -2:
                            case 51:
                            case 56:
                                if (++this.pageIndex > this.maxScroll) {
                                    releaseData();
                                    // Closing the dialog cycles autoPlay through 0, 1, 2 and
                                    // returns to play with the dialog text dropped.
                                    this.autoPlay = ++this.autoPlay <= 2 ? this.autoPlay : (byte) 0;
                                    this.maxScroll = 0;
                                    this.dialogLines2 = null;
                                    this.pageIndex = 0;
                                    this.enemies[0].volume = 0;
                                    this.subState = 34;
                                    return;
                                }
                                break;
                            case -6:
                            case 49:
                                releaseData();
                                this.autoPlay = ++this.autoPlay <= 2 ? this.autoPlay : (byte) 0;
                                this.dialogLines2 = null;
                                this.maxScroll = 0;
                                this.pageIndex = 0;
                                this.enemies[0].volume = 0;
                                this.subState = 34;
                                break;
                            case -1:
                            case 50:
                                if (this.pageIndex > 0) {
                                    this.pageIndex--;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 44:
                if (key == -7) {
                    this.state = 30;
                    this.paused2 = false;
                    return;
                }
                // In the paused state only this code resumes play. Other keys release the latch so
                // the next press is still seen without waiting for key release.
                this.keyLocked = false;
                return;
            case 45:
                this.state = 2;
                return;
            case 46:
                // Key 49 starts the intro from page 0 after releasing all keys. Key 50 returns to
                // the menu.
                if (key == 49) {
                    releaseAllKeys();
                    this.autoPlay = 0;
                    this.maxScroll = 0;
                    this.pageIndex = 0;
                    loadData("intro");
                    this.state = 30;
                    this.subState = 36;
                    return;
                }
                if (key == 50) {
                    this.state = 2;
                    return;
                }
                break;
            case 66:
                if (key == 49) {
                    // Setting this flag ends the run loop, which then destroys the MIDlet.
                    this.running = true;
                    return;
                }
                if (key == 50) {
                    this.state = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void run() {
        // The loop runs while running is false. Setting it true (state 66, key 49) ends the loop
        // and destroys the MIDlet.
        while (!this.running) {
            try {
                if (this.state == 30) {
                    // The volume field doubles as the frame delay during play: 40 gives 50 ms per
                    // frame, the initial 50 gives 60 ms and 70 gives 80 ms. Every other state
                    // waits a fixed 50 ms.
                    Thread.sleep(this.volume + 10);
                } else {
                    Thread.sleep(50L);
                }
                if (!this.paused2) {
                    repaint();
                    serviceRepaints();
                } else {
                    this.state2.stage = 0;
                }
            } catch (Exception e) {
            }
        }
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
    }

    public final void showNotify() {
        // Coming back into view in the middle of play always opens the pause state with no
        // direction held.
        if (this.state == 30 && this.subState == 34) {
            this.state = 44;
            this.state2.stage = 0;
            this.paused2 = true;
            repaint();
        }
    }

    public final void hideNotify() {
        // Data is released whenever the canvas is hidden, in any state.
        releaseData();
    }

    static {
        // Tiles are 16 by 16, shared by all instances.
        tileWidth = (byte) 16;
        tileHeight = (byte) 16;
    }
}
