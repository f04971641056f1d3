import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that handles menus, settings, intro pages and turn input for play. The state and subState
 * fields select the screen, and each key press causes at most one transition.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public byte state;
    public byte subState;
    public byte pageIndex;
    public byte selection;
    public byte cursorFrame;
    public byte helpCursor;
    public byte settingsRow;
    public byte gameSpeed;
    public byte soundOn;
    public GameSettings[] enemies;
    public Track[] projectiles;
    public Player player;
    public GameState gameState;
    public AngleStep[] angleTable;
    public int screenWidth;
    public int screenHeight;
    public int canvasWidth;
    public int canvasHeight;
    public boolean quitRequested;
    public Random random;
    public Thread gameThread;
    public Nsin midlet;
    public boolean paused;
    public boolean gamePaused;
    public boolean keyLocked;
    public Image backgroundImage;
    public long startTime;
    public Image titleImage;
    public Image iconImage;
    public boolean cursorMoving;
    public Image barImage;
    public Image cursorImage;
    public byte flashTimer;
    public byte blinkPhase;
    public byte itemHelpPage;
    public Image itemImage;
    public byte lastIntroPage;
    public Image panelImage;
    public int[] drawOrder;
    public int[] depthKeys;
    public int scrollRowLimit;
    public int gridRowLimit;
    public int scrollColumnLimit;
    public int gridColumnLimit;
    public int visibleColumns;
    public int visibleRows;
    public String[] dialogLines;
    public String[][] storySections;
    public Font font;
    public int charWidth;
    public int fontHeight;
    public byte storySection;
    public byte lastStoryLine;
    public Image gameOverImage;
    public Image itemSlotImage;
    public byte controlHelpPage;
    public MidiPlayer[] sounds;
    public int playingSound;
    public boolean hasSave;
    public String appTag;
    public static byte tileWidth;
    public static byte tileHeight;
    public boolean hardMode;
    public char keyChar;
    public boolean cheatHealth;
    public boolean cheatExp;
    public StringBuffer cheatInput;

    public GameCanvas(Nsin midlet) {
        this.gameSpeed = 50;
        this.soundOn = 1;
        this.enemies = new GameSettings[10];
        this.projectiles = new Track[20];
        this.player = new Player();
        this.gameState = new GameState();
        this.random = new Random();
        this.paused = false;
        this.gamePaused = false;
        this.keyLocked = false;
        this.startTime = System.currentTimeMillis();
        this.cursorMoving = false;
        this.flashTimer = 0;
        this.blinkPhase = 0;
        this.itemHelpPage = 0;
        this.lastIntroPage = 0;
        this.drawOrder = new int[91];
        this.depthKeys = new int[91];
        this.scrollRowLimit = 0;
        this.gridRowLimit = 0;
        this.scrollColumnLimit = 0;
        this.gridColumnLimit = 0;
        this.visibleColumns = 0;
        this.visibleRows = 0;
        this.font = Font.getDefaultFont();
        this.charWidth = this.font.charWidth('a');
        this.fontHeight = this.font.getHeight();
        this.storySection = 0;
        this.hasSave = true;
        this.appTag = "nsin";
        this.hardMode = false;
        this.cheatHealth = false;
        this.cheatExp = false;
        this.cheatInput = new StringBuffer(10);
        this.midlet = midlet;
        this.quitRequested = false;
        // One loop fills both pools. The i < 10 guard is there because enemies has 10 slots and
        // projectiles has 20.
        for (int i = 0; i < 20; i++) {
            if (i < 10) {
                this.enemies[i] = new GameSettings();
            }
            this.projectiles[i] = new Track();
        }
        this.canvasWidth = getWidth();
        this.screenWidth = this.canvasWidth;
        this.canvasHeight = getHeight();
        this.screenHeight = this.canvasHeight;
        loadStageData("/data/ANGLE.spr", 2, 0);
        this.state = STATE_BOOT;
        // The thread is only created here and is not started.
        this.gameThread = new Thread(this);
        this.soundOn = 0;
        loadStageData("/data/HERODATA.spr", 3, 0);
        // The constructor ends in state -3 with soundOn set to 0, which overrides the earlier 1.
        this.gameOverImage = loadImage("OVER.png");
        loadSaveRecord();
        loadSounds();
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
        if (this.state == STATE_STORYGAME && this.subState == SUB_PLAY) {
            if (key == -1 || key == 50) {
                this.gameState.queuedDirection = 7;
            } else if (key == -2 || key == 56) {
                this.gameState.queuedDirection = 1;
            } else if (key == -3 || key == 52) {
                this.gameState.queuedDirection = 10;
            } else if (key == -4 || key == 54) {
                this.gameState.queuedDirection = 4;
            }
        }
        doActionImpl(key);
    }

    private void clearDirection() {
        this.gameState.queuedDirection = 0;
    }

    private void doActionImpl(int key) {
        // State 8 ignores all keys except the confirm codes (-5, -6 and 53, the '5' key) and then
        // returns to menu state 2.
        if (this.state == STATE_ABOUT) {
            if (key != -5 && key != -6 && key != 53) {
                return;
            }
            this.state = STATE_MENU;
            return;
        }
        if (this.state == STATE_ABOUT) {
            if (key != -5 && key != -6 && key != 53) {
                return;
            }
            this.state = STATE_MENU;
            return;
        }
        switch (this.state) {
            // Any key leaves state 1. The cursor image and the loaded data are dropped, and the
            // title's paint count restarts so that the stage intro counts its 31 paints from 0.
            case STATE_TITLE:
                this.cursorImage = null;
                this.flashTimer = 0;
                this.state = STATE_MENU;
                stopSound();
                return;
            case STATE_MENU:
                {
                    checkCheatKey(key);
                    if (key == 50) {
                        this.cursorMoving = true;
                        this.cursorFrame = 0;
                        // Digit keys and the first pair of negative codes wrap the cursor over
                        // 0..6. The value 6 is the entry that leads to exit confirmation.
                        this.selection = --this.selection >= 0 ? this.selection : (byte) 6;
                        // The key is replaced with -999 once the cursor has moved, so the switch
                        // below treats it as unhandled and does not act on it a second time.
                        key = -999;
                    } else if (key == 56) {
                        this.cursorMoving = true;
                        this.cursorFrame = 0;
                        this.selection = ++this.selection <= 6 ? this.selection : (byte) 0;
                        key = -999;
                    }
                    if (key == -1) {
                        this.cursorMoving = true;
                        this.cursorFrame = 0;
                        this.selection = --this.selection >= 0 ? this.selection : (byte) 6;
                        key = -999;
                    } else if (key == -2) {
                        this.cursorMoving = true;
                        this.cursorFrame = 0;
                        this.selection = ++this.selection <= 6 ? this.selection : (byte) 0;
                        key = -999;
                    }
                    switch (key) {
                        // Code -8 opens exit confirmation in state 66.
                        case -8:
                            this.state = STATE_EXIT;
                            this.cursorMoving = true;
                            this.cursorFrame = 0;
                            this.selection = --this.selection >= 0 ? this.selection : (byte) 5;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            // hardMode is cleared here because the settings screen uses it on
                            // confirm to decide between returning to play (30) and returning to
                            // the menu (2).
                            playSound(2);
                            this.hardMode = false;
                            if (this.selection == 6) {
                                this.state = STATE_EXIT;
                            }
                            switch (this.selection) {
                                // New game: it reloads the save first. Without a save it shows
                                // state 46 with subState 1. With phase below 2 it starts the intro
                                // pages from page 0. Otherwise it asks for confirmation in state
                                // 46 with subState 2.
                                case 0:
                                    loadSaveRecord();
                                    if (!this.hasSave) {
                                        this.state = STATE_CONFIRM_OVERWRITE;
                                        this.subState = 1;
                                        return;
                                    }
                                    if (this.gameState.phase < 2) {
                                        this.gameState.phase = 0;
                                        this.storySection = 0;
                                        this.lastStoryLine = 0;
                                        this.pageIndex = 0;
                                        this.state = STATE_STORYGAME;
                                        loadStoryText("intro");
                                        this.subState = SUB_INTRO_TEXT;
                                        return;
                                    }
                                    this.subState = 2;
                                    this.state = STATE_CONFIRM_OVERWRITE;
                                    return;
                                // Continue: it needs phase 2 or more, otherwise state 45, where any
                                // key returns to the menu. When maxHp is nonzero it sets irisStep
                                // to 8 and restores hp from maxHp if hp is 0 or below. heroPose
                                // 34 is also cleared here.
                                case 1:
                                    this.storySection = 0;
                                    this.lastStoryLine = 0;
                                    this.pageIndex = 0;
                                    loadSaveRecord();
                                    if (this.gameState.phase < 2) {
                                        this.state = STATE_NO_SAVE;
                                        return;
                                    }
                                    if (this.gameState.maxHp != 0) {
                                        if (this.gameState.heroPose == 34) {
                                            this.gameState.hp = this.gameState.maxHp;
                                            this.gameState.heroPose = 0;
                                            this.gameState.itemSlots[0] = 0;
                                        }
                                        this.gameState.itemSlots[1] = 0;
                                        this.gameState.itemTimer = 0;
                                        this.gameState.dropRolled = 0;
                                        this.gameState.irisStep = 8;
                                        if (this.gameState.hp <= 0) {
                                            this.gameState.hp = this.gameState.maxHp;
                                        }
                                    }
                                    this.subState = SUB_STAGE_INTRO;
                                    this.state = STATE_STORYGAME;
                                    return;
                                case 2:
                                    this.state = STATE_HELP;
                                    return;
                                case 3:
                                    this.state = STATE_SETTINGS;
                                    return;
                                case 4:
                                    this.state = STATE_ABOUT;
                                    // showForm is called between setting state 8 and state 2, so
                                    // the canvas is back in menu state 2 after it returns.
                                    this.midlet.showForm();
                                    this.state = STATE_MENU;
                                    return;
                                case 5:
                                    this.state = STATE_EXIT;
                                    this.state = STATE_ABOUT;
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 56:
                            this.cursorMoving = true;
                            this.cursorFrame = 0;
                            this.selection = ++this.selection <= 5 ? this.selection : (byte) 0;
                            return;
                        case -1:
                        case 50:
                            this.cursorMoving = true;
                            this.cursorFrame = 0;
                            this.selection = --this.selection >= 0 ? this.selection : (byte) 5;
                            return;
                        default:
                            break;
                    }
                    return;
                }
            case STATE_HELP:
                handleSoftKey(key);
                return;
            case STATE_CONTROLHELP:
                handleFireKey(key);
                return;
            case STATE_ABOUT:
                this.state = STATE_MENU;
                return;
            case STATE_SETTINGS:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        saveRecord();
                        // hardMode is true only when settings were opened from the in-game menu in
                        // subState 39.
                        this.state = this.hardMode ? STATE_STORYGAME : STATE_MENU;
                        return;
                    case -4:
                    case 54:
                        if (this.settingsRow == 0) {
                            this.soundOn = (byte) (this.soundOn != 0 ? 0 : 1);
                            return;
                        }
                        // With settingsRow 1 the left and right keys change gameSpeed in steps of
                        // 10, clamped to 40..70. With settingsRow 0 they toggle soundOn.
                        this.gameSpeed -= 10;
                        this.gameSpeed = this.gameSpeed > 40 ? this.gameSpeed : (byte) 40;
                        return;
                    case -3:
                    case 52:
                        if (this.settingsRow == 0) {
                            this.soundOn = (byte) (this.soundOn != 0 ? 0 : 1);
                            return;
                        }
                        this.gameSpeed += 10;
                        this.gameSpeed = this.gameSpeed < 70 ? this.gameSpeed : (byte) 70;
                        return;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // The vertical keys switch the settings row between 0 (sound on or off)
                        // and 1 (gameSpeed).
                        this.settingsRow = (byte) (this.settingsRow != 0 ? 0 : 1);
                        break;
                    default:
                        break;
                }
                return;
            case STATE_ITEMHELP:
                handleDirectionKey(key);
                return;
            case STATE_STORYGAME:
                switch (this.subState) {
                    case 7:
                        handleFireKey(key);
                        break;
                    case 13:
                        handleDirectionKey(key);
                        return;
                    case SUB_PLAY:
                        // No play input is accepted while irisStep is nonzero. Several branches
                        // below also require irisStep to be 0.
                        if (this.gameState.irisStep != 0) {
                            break;
                        }
                        switch (key) {
                            // gamePaused stops repainting in run and clears the move direction on
                            // each tick until the pause is resumed.
                            case -7:
                                this.state = STATE_PAUSED;
                                this.gamePaused = true;
                                repaint();
                                return;
                            case -6:
                                // The in-game menu opens with its cursor on entry 0. hardMode
                                // makes settings return to play.
                                if (this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.wipeDelay != 0 && this.gameState.irisStep == 0) {
                                    this.gameState.menuCursor = 0;
                                    this.subState = SUB_GAME_MENU;
                                    this.hardMode = true;
                                    return;
                                }
                                return;
                            case -5:
                            case 53:
                                // Actions are refused while heroPose is 34, while the active
                                // item in itemSlots[1] is 3 or 7, while a skill is running, or
                                // while wipeDelay is 0.
                                if (this.gameState.canAct && this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0
                                        && this.gameState.wipeDelay != 0) {
                                    // Confirm turns the current direction into an action value of
                                    // 12 + 4 * (direction / 3). For example, direction 6 becomes
                                    // 20 and direction 9 becomes 24. The previous direction stays
                                    // in previousPose.
                                    switch (this.gameState.heroPose) {
                                        case 0:
                                            this.gameState.previousPose = this.gameState.heroPose;
                                            this.gameState.heroPose = 12;
                                            break;
                                        case 3:
                                            this.gameState.previousPose = this.gameState.heroPose;
                                            this.gameState.heroPose = 16;
                                            break;
                                        case 6:
                                            this.gameState.previousPose = this.gameState.heroPose;
                                            this.gameState.heroPose = 20;
                                            break;
                                        case 9:
                                            this.gameState.previousPose = this.gameState.heroPose;
                                            this.gameState.heroPose = 24;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Clearing canAct allows only one action per turn. It becomes
                                    // true again only through checkTurn or a refused skill key.
                                    this.gameState.canAct = false;
                                    return;
                                }
                                return;
                            case -4:
                            case 54:
                                if (this.gameState.canAct && this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0
                                        && this.gameState.wipeDelay != 0) {
                                    if (this.gameState.heroPose == 12 || this.gameState.heroPose == 20 || this.gameState.heroPose == 16 || this.gameState.heroPose == 24) {
                                        this.gameState.walkStep = 0;
                                        this.gameState.attackStep = 0;
                                    }
                                    this.gameState.previousPose = this.gameState.heroPose;
                                    this.gameState.heroPose = 3;
                                    if (this.gameState.heroPose == this.gameState.previousPose) {
                                        this.gameState.canAct = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -3:
                            case 52:
                                if (this.gameState.canAct && this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0
                                        && this.gameState.wipeDelay != 0) {
                                    if (this.gameState.heroPose == 12 || this.gameState.heroPose == 20 || this.gameState.heroPose == 16 || this.gameState.heroPose == 24) {
                                        this.gameState.walkStep = 0;
                                        this.gameState.attackStep = 0;
                                    }
                                    this.gameState.previousPose = this.gameState.heroPose;
                                    this.gameState.heroPose = 9;
                                    if (this.gameState.heroPose == this.gameState.previousPose) {
                                        this.gameState.canAct = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -2:
                            case 56:
                                if (this.gameState.canAct && this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0
                                        && this.gameState.wipeDelay != 0) {
                                    if (this.gameState.heroPose == 12 || this.gameState.heroPose == 20 || this.gameState.heroPose == 16 || this.gameState.heroPose == 24) {
                                        this.gameState.walkStep = 0;
                                        this.gameState.attackStep = 0;
                                    }
                                    this.gameState.previousPose = this.gameState.heroPose;
                                    this.gameState.heroPose = 0;
                                    if (this.gameState.heroPose == this.gameState.previousPose) {
                                        this.gameState.canAct = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case -1:
                            case 50:
                                if (this.gameState.canAct && this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0
                                        && this.gameState.wipeDelay != 0) {
                                    // Leaving an action value (12, 16, 20, 24) resets the hit and
                                    // miss counts.
                                    if (this.gameState.heroPose == 12 || this.gameState.heroPose == 20 || this.gameState.heroPose == 16 || this.gameState.heroPose == 24) {
                                        this.gameState.walkStep = 0;
                                        this.gameState.attackStep = 0;
                                    }
                                    this.gameState.previousPose = this.gameState.heroPose;
                                    // Direction keys set heroPose to 0, 3, 6 or 9. The current
                                    // value is kept in previousPose first, so pressing the same
                                    // direction again (heroPose equals previousPose) runs checkTurn
                                    // instead of just turning.
                                    this.gameState.heroPose = 6;
                                    if (this.gameState.heroPose == this.gameState.previousPose) {
                                        this.gameState.canAct = checkTurn();
                                        return;
                                    }
                                    break;
                                }
                                return;
                            case 42:
                                // trySkill runs only when activeSkill is 0, and it runs before the
                                // hp, item and wipeDelay checks. Its effect therefore happens even
                                // when a later check refuses the skill.
                                if (this.gameState.activeSkill == 0 && trySkill(1) && this.gameState.hp > 0 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7
                                        && this.gameState.wipeDelay != 0) {
                                    // The skill banner is loaded once and reused by both skill
                                    // keys.
                                    if (this.gameState.skillSheet == null) {
                                        this.gameState.skillSheet = loadImage("JH_SKILL.png");
                                    }
                                    playSound(4);
                                    this.gameState.canAct = false;
                                    return;
                                }
                                // A refused skill sets canAct to true, which allows direction and
                                // confirm input again.
                                this.gameState.canAct = true;
                                return;
                            case 48:
                                if (this.gameState.activeSkill == 0 && trySkill(2) && this.gameState.hp > 0 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7
                                        && this.gameState.wipeDelay != 0) {
                                    if (this.gameState.skillSheet == null) {
                                        this.gameState.skillSheet = loadImage("JH_SKILL.png");
                                    }
                                    playSound(5);
                                    this.gameState.canAct = false;
                                    return;
                                }
                                this.gameState.canAct = true;
                                return;
                            case 49:
                            case 51:
                                if (this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0 && this.gameState.wipeDelay != 0
                                        && this.gameState.irisStep == 0) {
                                    if (this.itemSlotImage == null) {
                                        // The item-slot image is loaded on first use and kept
                                        // after that. Opening the slots sets paused and puts the
                                        // cursor on slot 0.
                                        this.itemSlotImage = loadImage("ITEMSLOT.png");
                                    }
                                    this.gameState.itemCursor = 0;
                                    this.subState = SUB_ITEM_SLOTS;
                                    this.paused = true;
                                    return;
                                }
                                break;
                            case 55:
                            case 57:
                                if (this.gameState.heroPose != 34 && this.gameState.itemSlots[1] != 3 && this.gameState.itemSlots[1] != 7 && this.gameState.activeSkill == 0 && this.gameState.wipeDelay != 0
                                        && this.gameState.irisStep == 0) {
                                    if (!this.player.showMap) {
                                        this.player.showMap = true;
                                        return;
                                    }
                                    this.player.showMap = false;
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    case SUB_INTRO_TEXT:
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
                                    stopSound();
                                    return;
                                }
                                break;
                            case -6:
                                this.pageIndex = 0;
                                stopSound();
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
                    case SUB_ENDING:
                        switch (key) {
                            case -6:
                            case -5:
                            case -2:
                            case 56:
                                // This screen moves two pages per key. Going past lastStoryLine
                                // returns to the menu with the cursor on entry 0. Going back is
                                // clamped at page 0.
                                this.pageIndex += 2;
                                if (this.pageIndex > this.lastStoryLine) {
                                    this.storySection = 0;
                                    this.lastStoryLine = 0;
                                    this.pageIndex = 0;
                                    this.cursorFrame = 4;
                                    this.selection = 0;
                                    this.gameState.walkStep = 0;
                                    stopSound();
                                    this.state = STATE_MENU;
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
                    case SUB_GAME_OVER:
                        if (key != -5 && key != 53) {
                            break;
                        }
                        this.cursorFrame = 4;
                        // The cursor lands on Continue (1) once phase is 2 or more, otherwise on
                        // New game (0). This matches the checks made by menu entries 0 and 1.
                        if (this.gameState.phase < 2) {
                            this.selection = 0;
                        } else {
                            this.selection = 1;
                        }
                        this.gameState.walkStep = 0;
                        this.state = STATE_MENU;
                        stopSound();
                        return;
                    case SUB_GAME_MENU:
                        switch (key) {
                            case -8:
                            case -7:
                                this.subState = SUB_PLAY;
                                return;
                            case -6:
                            case -5:
                            case 53:
                                playSound(2);
                                if (this.gameState.menuCursor == 0) {
                                    this.state = STATE_HELP;
                                    return;
                                }
                                if (this.gameState.menuCursor == 1) {
                                    this.state = STATE_SETTINGS;
                                    return;
                                }
                                if (this.gameState.menuCursor == 2) {
                                    this.subState = SUB_PLAY;
                                    this.hardMode = false;
                                    return;
                                }
                                if (this.gameState.menuCursor == 3) {
                                    this.subState = SUB_QUIT_CONFIRM;
                                }
                                break;
                            case -2:
                            case 56:
                                // The in-game menu cursor menuCursor wraps over 0..3. On confirm, 0
                                // opens state 4, 1 opens settings, 2 resumes play and 3 asks to
                                // quit in subState 47.
                                this.gameState.menuCursor = ++this.gameState.menuCursor <= 3 ? this.gameState.menuCursor : (byte) 0;
                                return;
                            case -1:
                            case 50:
                                this.gameState.menuCursor = --this.gameState.menuCursor >= 0 ? this.gameState.menuCursor : (byte) 3;
                                return;
                            default:
                                break;
                        }
                        return;
                    case SUB_STATS:
                        switch (key) {
                            case -6:
                            case -5:
                            case 53:
                                // Confirm advances phase. Past 7 it is held at 6 and the "s4"
                                // pages are shown in subState 37. For example, 7 becomes 8, which
                                // is then set to 6. The record is saved on both paths.
                                this.gameState.phase++;
                                if (this.gameState.phase > 7) {
                                    this.gameState.phase = 6;
                                    loadStoryText("s4");
                                    playSound(1);
                                    this.subState = SUB_ENDING;
                                } else {
                                    this.subState = SUB_STAGE_INTRO;
                                }
                                this.state = STATE_STORYGAME;
                                saveRecord();
                                break;
                            default:
                                break;
                        }
                        return;
                    case SUB_ITEM_SLOTS:
                        switch (key) {
                            case -8:
                            case 49:
                            case 51:
                                this.subState = SUB_PLAY;
                                this.paused = false;
                                return;
                            case -5:
                            case 53:
                                // The cursor in gameState.itemCursor (0..3) picks slot itemSlots[2
                                // + itemCursor], so itemSlots needs at least six entries. A used
                                // item moves into itemSlots[1] and its slot is emptied.
                                if (this.gameState.itemSlots[2 + this.gameState.itemCursor] != 0) {
                                    playSound(2);
                                    this.gameState.itemSlots[1] = this.gameState.itemSlots[2 + this.gameState.itemCursor];
                                    this.gameState.itemSlots[2 + this.gameState.itemCursor] = 0;
                                    if (this.gameState.itemSlots[1] == 1) {
                                        // Item 1 restores a third of maxHp, capped at maxHp. For
                                        // example, with maxHp 90 and hp 70, hp becomes 100
                                        // and is then capped at 90.
                                        this.gameState.hp += this.gameState.maxHp / 3;
                                        if (this.gameState.hp > this.gameState.maxHp) {
                                            this.gameState.hp = this.gameState.maxHp;
                                        }
                                        // Items 1 and 4 take effect at once and clear
                                        // itemSlots[1]. The others stay active with an itemTimer.
                                        // Items 3 and 7 block actions in play while they are
                                        // active.
                                        this.gameState.itemSlots[1] = 0;
                                        this.gameState.itemTimer = 0;
                                        this.gameState.totalScore += 30;
                                        this.gameState.itemPoints += 30;
                                    } else if (this.gameState.itemSlots[1] == 2) {
                                        this.gameState.itemTimer = 80;
                                        this.gameState.totalScore += 100;
                                        this.gameState.itemPoints += 100;
                                    } else if (this.gameState.itemSlots[1] == 3) {
                                        this.gameState.itemTimer = 12;
                                        this.gameState.totalScore += 200;
                                        this.gameState.itemPoints += 200;
                                    } else if (this.gameState.itemSlots[1] == 4) {
                                        // Item 4 advances exp by half of expPerLevel. Reaching all
                                        // of it carries into levelUps, restores hp to maxHp and
                                        // sets redrawExpBar and redrawHpBar to 1.
                                        this.gameState.exp += this.gameState.expPerLevel / 2;
                                        if (this.gameState.exp >= this.gameState.expPerLevel) {
                                            this.gameState.levelUps++;
                                            this.gameState.exp -= this.gameState.expPerLevel;
                                            this.gameState.hp = this.gameState.maxHp;
                                            this.gameState.redrawExpBar = 1;
                                            this.gameState.redrawHpBar = 1;
                                        }
                                        this.gameState.itemSlots[1] = 0;
                                        this.gameState.itemTimer = 0;
                                        this.gameState.totalScore += 50;
                                        this.gameState.itemPoints += 50;
                                    } else if (this.gameState.itemSlots[1] == 5) {
                                        this.gameState.itemTimer = 80;
                                        this.gameState.totalScore += 100;
                                        this.gameState.itemPoints += 100;
                                    } else if (this.gameState.itemSlots[1] == 6) {
                                        this.gameState.bestScores[1] = 0;
                                        this.gameState.frameCounter = 0;
                                        this.gameState.itemTimer = 80;
                                        this.gameState.totalScore += 100;
                                        this.gameState.itemPoints += 100;
                                    } else if (this.gameState.itemSlots[1] == 7) {
                                        this.gameState.itemTimer = 6;
                                        this.gameState.totalScore += 1500;
                                        this.gameState.itemPoints += 1500;
                                    }
                                    this.subState = SUB_PLAY;
                                    this.paused = false;
                                    return;
                                }
                                return;
                            case -4:
                            case 54:
                                this.gameState.itemCursor = 2;
                                return;
                            case -3:
                            case 52:
                                this.gameState.itemCursor = 1;
                                return;
                            case -2:
                            case 56:
                                this.gameState.itemCursor = 3;
                                return;
                            case -1:
                            case 50:
                                this.gameState.itemCursor = 0;
                                return;
                            default:
                                return;
                        }
                    case SUB_QUIT_CONFIRM:
                        // Key 49 quits to the main menu. Key 50 returns to the in-game menu.
                        if (key == 49) {
                            this.subState = 0;
                            this.cursorFrame = 4;
                            this.hardMode = false;
                            this.state = STATE_MENU;
                            if (this.gameState.phase < 2) {
                                this.selection = 0;
                                return;
                            }
                            this.selection = 1;
                            return;
                        }
                        if (key == 50) {
                            this.state = STATE_STORYGAME;
                            this.subState = SUB_GAME_MENU;
                            return;
                        }
                        break;
                    case SUB_STORY_DIALOG:
                        switch (key) {
                            case -7:
                            case -2:
                            case 51:
                            case 56:
                                if (++this.pageIndex > this.lastStoryLine) {
                                    stopSound();
                                    // Closing the dialog cycles storySection through 0, 1, 2 and
                                    // returns to play with the dialog text dropped.
                                    this.storySection = ++this.storySection <= 2 ? this.storySection : (byte) 0;
                                    this.lastStoryLine = 0;
                                    this.storySections = null;
                                    this.pageIndex = 0;
                                    this.enemies[0].attackCounter = 0;
                                    this.subState = SUB_PLAY;
                                    return;
                                }
                                break;
                            case -6:
                            case 49:
                                stopSound();
                                this.storySection = ++this.storySection <= 2 ? this.storySection : (byte) 0;
                                this.storySections = null;
                                this.lastStoryLine = 0;
                                this.pageIndex = 0;
                                this.enemies[0].attackCounter = 0;
                                this.subState = SUB_PLAY;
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
            case STATE_PAUSED:
                if (key == -7) {
                    this.state = STATE_STORYGAME;
                    this.gamePaused = false;
                    return;
                }
                // In the paused state only this code resumes play. Other keys release the latch so
                // the next press is still seen without waiting for key release.
                this.keyLocked = false;
                return;
            case STATE_NO_SAVE:
                this.state = STATE_MENU;
                return;
            case STATE_CONFIRM_OVERWRITE:
                // Key 49 starts the intro from page 0 after releasing all keys. Key 50 returns to
                // the menu.
                if (key == 49) {
                    deleteSave();
                    this.storySection = 0;
                    this.lastStoryLine = 0;
                    this.pageIndex = 0;
                    loadStoryText("intro");
                    this.state = STATE_STORYGAME;
                    this.subState = SUB_INTRO_TEXT;
                    return;
                }
                if (key == 50) {
                    this.state = STATE_MENU;
                    return;
                }
                break;
            case STATE_EXIT:
                if (key == 49) {
                    // Setting this flag ends the run loop, which then destroys the MIDlet.
                    this.quitRequested = true;
                    return;
                }
                if (key == 50) {
                    this.state = STATE_MENU;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void run() {
        // The loop runs while quitRequested is false. Setting it true (state 66, key 49) ends the
        // loop and destroys the MIDlet.
        while (!this.quitRequested) {
            try {
                if (this.state == STATE_STORYGAME) {
                    // gameSpeed is also the frame delay during play: 40 gives 50 ms per
                    // frame, the initial 50 gives 60 ms and 70 gives 80 ms. Every other state
                    // waits a fixed 50 ms.
                    Thread.sleep(this.gameSpeed + 10);
                } else {
                    Thread.sleep(50L);
                }
                if (!this.gamePaused) {
                    repaint();
                    serviceRepaints();
                } else {
                    this.gameState.queuedDirection = 0;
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
        if (this.state == STATE_STORYGAME && this.subState == SUB_PLAY) {
            this.state = STATE_PAUSED;
            this.gameState.queuedDirection = 0;
            this.gamePaused = true;
            repaint();
        }
    }

    public final void hideNotify() {
        // Data is released whenever the canvas is hidden, in any state.
        stopSound();
    }

    static {
        // Tiles are 16 by 16, shared by all instances.
        tileWidth = (byte) 16;
        tileHeight = (byte) 16;
    }

    public static final byte STATE_BOOT = -3;
    public static final byte STATE_TITLE = 1;
    public static final byte STATE_MENU = 2;
    public static final byte STATE_HELP = 4;
    public static final byte STATE_CONTROLHELP = 7;
    public static final byte STATE_ABOUT = 8;
    public static final byte STATE_SETTINGS = 10;
    public static final byte STATE_ITEMHELP = 13;
    public static final byte STATE_STORYGAME = 30;
    public static final byte STATE_NO_SAVE = 45;
    public static final byte STATE_CONFIRM_OVERWRITE = 46;
    public static final byte STATE_EXIT = 66;
    public static final byte STATE_PAUSED = 44;
    public static final byte SUB_QUIT_CONFIRM = 47;

    public static final byte SUB_STAGE_INTRO = 31;
    public static final byte SUB_STAGE_OPEN = 32;
    public static final byte SUB_PLAY = 34;
    public static final byte SUB_STAGE_END = 35;
    public static final byte SUB_INTRO_TEXT = 36;
    public static final byte SUB_ENDING = 37;
    public static final byte SUB_GAME_OVER = 38;
    public static final byte SUB_GAME_MENU = 39;
    public static final byte SUB_STATS = 40;
    public static final byte SUB_ITEM_SLOTS = 41;
    public static final byte SUB_STORY_DIALOG = 51;

    /**
     * Canvas paint — dispatches to state-specific drawing.
     */
    private void paintScene(Graphics g) {
        // Cheats are applied before drawing so their effect shows in the same frame.
        if (state == STATE_STORYGAME) {
            applyCheats();
        }
        switch (state) {
            case STATE_BOOT ->
                drawLogo(g);
            case STATE_TITLE ->
                drawStartMenu(g);
            case STATE_MENU ->
                drawMainMenu(g);
            case STATE_HELP ->
                drawHelpMenu(g);
            case STATE_CONTROLHELP ->
                drawControlHelp(g);
            case STATE_ABOUT ->
                drawAbout(g);
            case STATE_SETTINGS ->
                drawSettings(g);
            case STATE_ITEMHELP ->
                drawItemHelp(g);
            case STATE_STORYGAME ->
                drawStoryScreen(g);
            // The pause label is drawn over the live story frame, so the game still shows behind
            // it.
            case STATE_PAUSED -> {
                drawStoryScreen(g);
                g.setColor(0xFFFFFF);
                drawText(g, "暂停", 0, screenHeight - 30, 2, 101);
            }
            // Each confirm dialog is drawn after the main menu so that it sits on top.
            case STATE_NO_SAVE -> {
                drawMainMenu(g);
                drawNoSaveDialog(g);
            }
            case STATE_CONFIRM_OVERWRITE -> {
                drawMainMenu(g);
                drawSaveDialog(g);
            }
            case STATE_EXIT -> {
                drawMainMenu(g);
                drawQuitDialog(g);
            }
            default -> {
            }
        }
        // This flag is cleared after every paint, so a value set before paintScene lasts for one
        // frame only.
        keyLocked = false;
    }

    private void drawSaveDialog(Graphics g) {

        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        String[][] saveConfirm = {
            {"无足够的空间", "存储游戏。继续？", "1.是  2.否"},
            {"先前的数据将", "被删除？", "1.确定  2.取消"}
        };
        g.setColor(0xFFFFFF);

        // The box's left edge is screenWidth / charWidth - 10. With width 176 and charWidth 8 that
        // is 12, and the box is 152 px wide. Its height of h * 4 holds the three lines.
        g.fillRect(-10 + screenWidth / charWidth, screenHeight / 2 - h, 20 + screenWidth * 3 / 4, h * 4);
        g.setColor(0x000000);
        g.drawRect(-10 + screenWidth / charWidth, screenHeight / 2 - h, 20 + screenWidth * 3 / 4, h * 4);

        // subState must be 1 or 2 here, because it picks the row as subState - 1. Any other value
        // throws ArrayIndexOutOfBoundsException before the text is drawn.
        g.drawString(saveConfirm[subState - 1][0], screenWidth / 2, screenHeight / 2 - h + 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString(saveConfirm[subState - 1][1], screenWidth / 2, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString(saveConfirm[subState - 1][2], screenWidth / 2, screenHeight / 2 + h + 5, Graphics.HCENTER | Graphics.TOP);

    }

    private void drawNoSaveDialog(Graphics g) {

        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        g.setColor(0xFFFFFF);

        g.fillRect(screenWidth / charWidth, screenHeight / 2 - (h + 3), screenWidth * 3 / 4, h + 5);
        g.setColor(0x000000);
        g.drawRect(screenWidth / charWidth, screenHeight / 2 - (h + 3), screenWidth * 3 / 4, h + 5);

        g.drawString("无存档数据", screenWidth / 2, screenHeight / 2 - h, Graphics.HCENTER | Graphics.TOP);

    }

    private void drawQuitDialog(Graphics g) {
        // The small font is set on g first so the drawn text matches the measured h.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        g.setColor(0xFFFFFF);

        // This dialog measures the canvas with getWidth()/getHeight() rather than
        // screenWidth/screenHeight. The box is centred vertically. With h 12 and height 208, the
        // box top is 80 and the lines sit at 89, 101 and 113.
        g.fillRect(getWidth() / 8, (getHeight() - h * 4) / 2, getWidth() * 3 / 4, h * 4 + 5);
        g.setColor(0x000000);
        g.drawRect(getWidth() / 8, (getHeight() - h * 4) / 2, getWidth() * 3 / 4, h * 4 + 5);

        g.drawString("你确定", getWidth() / 2, (getHeight() - h * 4) / 2 + h / 2 + 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString("想退出游戏？", getWidth() / 2, (getHeight() - h * 4) / 2 + h * 3 / 2 + 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString("1.是  2.否", getWidth() / 2, (getHeight() - h * 4) / 2 + h * 5 / 2 + 3, Graphics.HCENTER | Graphics.TOP);
    }

    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }


    /**
     * Splash logo; switches to the title screen once it has been shown long enough.
     */
    private void drawLogo(Graphics g) {
        fillScreen(g, 0xFFFFFF);

        if (backgroundImage == null) {
            backgroundImage = loadImage("logo1.png");
        }
        // startTime is taken when the canvas object is created, so these thresholds count from
        // construction, not from the first paint. After 4 s the second logo is shown, and after
        // 6.5 s the title follows.
        if (System.currentTimeMillis() - startTime >= 4000) {
            backgroundImage = loadImage("logo2.png");
        }

        g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (System.currentTimeMillis() - startTime >= 6500) {
            titleImage = loadImage("TITLE01.png");
            state = STATE_TITLE;
            // Dropping the logo image lets it be reclaimed once the title takes over.
            backgroundImage = null;
        }

    }

    private void drawTitle2(Graphics g) {
        fillScreen(g, 0);
        if (iconImage == null) {
            iconImage = loadImage("TITEL02.png");
        }
        if (titleImage == null) {
            titleImage = loadImage("TITLE01.png");
        }

        // An anchor of 0 draws from the top-left, so the icon starts at the title image's right
        // edge. The title is drawn after it and wins any overlap.
        g.drawImage(iconImage, titleImage.getWidth(), 29, 0);
        drawImageClipped(g, 0, 0, titleImage.getWidth(), titleImage.getHeight(), titleImage, 0, 0);

    }

    private void drawStartMenu(Graphics g) {

        drawTitle2(g);

        if (cursorImage == null) {
            cursorImage = loadImage("sin.png");
        }
        drawImageClipped(g, 75, 111, 101, 70, cursorImage, 0, 0);
        // The toggle runs on every paint, switching the cursor between source rows 79 and 90.
        blinkPhase = (byte) (blinkPhase != 0 ? 0 : 1);
        drawImageClipped(g, 112, 119, 62, 11, cursorImage, 62, 79 + 11 * blinkPhase);
        g.setColor(0xFFFFFF);
        // flashTimer is a byte, so it wraps after 127. The prompt is hidden on every fifth paint.
        if (++flashTimer % 5 != 0) {
            drawText(g, "按任意键", 0, screenHeight - 18, 2, 100);
        }
        // playSound(7) runs when flashTimer reaches 1, which happens again each time the byte
        // wraps (every 256 paints).
        if (flashTimer == 1) {
            playSound(7);
        }

    }

    private void drawMainMenu(Graphics g) {
        drawTitle2(g);
        if (barImage == null) {
            barImage = loadImage("menu.png");
        }
        drawImageClipped(g, screenWidth - 4 - 31, 83, 31, 9, barImage, 0, 0);
        drawImageClipped(g, screenWidth - 4 - 26, 96, 26, 9, barImage, 0, 9);
        drawImageClipped(g, screenWidth - 4 - 23, 109, 23, 9, barImage, 0, 18);
        drawImageClipped(g, screenWidth - 4 - 43, 122, 43, 9, barImage, 0, 27);
        drawImageClipped(g, screenWidth - 4 - 28, 135, 28, 9, barImage, 0, 56);
        drawImageClipped(g, screenWidth - 4 - 33, 147, 33, 9, barImage, 0, 36);
        drawImageClipped(g, screenWidth - 4 - 20, 161, 20, 9, barImage, 0, 45);

        // Each highlighted label sits directly to the right of its plain version in barImage, so
        // its source x equals the label width. A selection outside 0 to 6 highlights nothing.
        switch (selection) {
            case 0 ->
                drawImageClipped(g, screenWidth - 4 - 31, 83, 31, 9, barImage, 31, 0);
            case 1 ->
                drawImageClipped(g, screenWidth - 4 - 26, 96, 26, 9, barImage, 26, 9);
            case 2 ->
                drawImageClipped(g, screenWidth - 4 - 23, 109, 23, 9, barImage, 23, 18);
            case 3 ->
                drawImageClipped(g, screenWidth - 4 - 43, 122, 43, 9, barImage, 43, 27);
            case 4 ->
                drawImageClipped(g, screenWidth - 4 - 28, 135, 28, 9, barImage, 28, 56);
            case 5 ->
                drawImageClipped(g, screenWidth - 4 - 33, 147, 33, 9, barImage, 33, 36);
            case 6 ->
                drawImageClipped(g, screenWidth - 4 - 20, 161, 20, 9, barImage, 20, 45);
            default -> {
            }
        }

        if (cursorFrame == 2) {
            // The cursor moves 13 px per item from y 90.
            drawImageClipped(g, screenWidth - 42, 90 + selection * 13, 42, 5, barImage, 40, 62);
        } else if (cursorFrame == 3) {
            drawImageClipped(g, screenWidth - 8, 78 + selection * 13, 7, 11, barImage, 82, 45);
        } else if (cursorFrame != 2) {
            drawImageClipped(g, screenWidth - 42, 90 + selection * 13, 42, 5, barImage, 40, 46);
        }
        // While cursorMoving is set, cursorFrame steps once per paint and the flag clears when it
        // reaches 4. Values 2 and 3 pick the alternate cursor frames drawn above.
        if (cursorMoving) {
            cursorFrame++;
            cursorMoving = cursorFrame < 4;
        }

        int width = font.stringWidth(" 选择 ");
        int height = fontHeight + 2;
        g.setColor(0x000000);
        // The soft-key box is sized from the label text, so changing the label resizes it.
        g.fillRect(0, screenHeight - height, width - 2, height);

        g.setColor(0xFFFFFF);
        g.drawRect(0, screenHeight - height, width - 2, height - 1);
        drawText(g, " 选择 ", 5, screenHeight - fontHeight + 1, 0, 100);

    }

    private void drawHelpMenu(Graphics g) {

        drawDialog(g, 0, 0);
        g.setColor(146, 146, 255);
        drawText(g, "帮助", 3, 3, 1, 101);

        g.setColor(146, 146, 170);
        String[] items = {"道具", "键位帮助",};
        int[] itemsPos = {82, 110};

        for (int i = 0; i < 2; ++i) {
            // Only helpCursor 0 or 1 highlights an item. Any other value leaves both grey.
            if (i == helpCursor) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(146, 146, 170);
            }
            drawText(g, items[i], 0, itemsPos[i], 2, 101);
        }
    }

    private void drawItemHelp(Graphics g) {
        if (itemImage == null) {
            itemImage = loadImage("ITEM.png");
        }

        drawDialog(g, 13, 2);
        g.setColor(0xFFFFFF);

        // itemHelpPage selects one of three item pages. Other values draw only the dialog frame.
        if (itemHelpPage == 0) {
            g.setColor(160, 160, 164);
            g.fillRect(32, 46, 22, 22);
            drawImageClipped(g, 38, 49, 10, 17, itemImage, 1, 1);
            g.setColor(65535);
            drawText(g, "血包:", 57, 46, 0, 100);

            drawText(g, "兴奋剂:", 57, 86, 0, 100);
            drawText(g, "眩晕之盾:", 57, 126, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "恢复30%生命值 ", 57, 68, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 86, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 38, 89, 10, 17, itemImage, 13, 1);
            drawText(g, "恢复50%魔法值", 57, 104, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 126, 22, 22);

            g.setColor(0xFFFFFF);
            drawImageClipped(g, 34, 130, 19, 15, itemImage, 25, 1);
            drawText(g, "缓慢药剂", 57, 144, 0, 100);

        } else if (itemHelpPage == 1) {
            g.setColor(160, 160, 164);
            g.fillRect(32, 47, 22, 22);
            drawImageClipped(g, 34, 48, 18, 18, itemImage, 46, 1);
            g.setColor(65535);
            drawText(g, "强力之盾:", 57, 46, 0, 100);
            drawText(g, "破坏之盾:", 57, 86, 0, 100);
            drawText(g, "双刃刀:", 57, 127, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "攻击力提升", 57, 64, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 86, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 34, 88, 18, 19, itemImage, 66, 1);
            drawText(g, "攻击/防御 上升", 57, 104, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 127, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 35, 129, 16, 16, itemImage, 86, 1);
            drawText(g, "敌全体生命值-30%", 57, 144, 0, 100);
        } else if (itemHelpPage == 2) {
            g.setColor(160, 160, 164);
            g.fillRect(22, 47, 22, 22);
            drawImageClipped(g, 24, 48, 20, 20, itemImage, 104, 1);
            g.setColor(65535);
            drawText(g, "核能炸弹:", 47, 46, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "消灭所有的敌人", 47, 64, 0, 100);
        }

    }

    private void drawControlHelp(Graphics g) {
        drawDialog(g, 7, 2);
        // controlHelpPage selects one of two control pages. Rows step by the font height plus 2
        // from y 62.
        switch (controlHelpPage) {
            case 0 -> {
                g.setColor(65535);
                drawText(g, "上/下/左/右移动:", 15, 62, 0, 100);
                drawText(g, "项目栏:", 15, 62 + 2 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "选择项目:", 15, 62 + 3 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "小型地图:", 15, 62 + 4 * (g.getFont().getHeight() + 2), 0, 100);
                g.setColor(0xFFFFFF);
                drawText(g, "导航键,", 15, 62, 1, 100);
                drawText(g, "4,6,2,8", 15, 62 + (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "1,3", 15, 62 + 2 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "导航键,确定键", 15, 62 + 3 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "7,9", 15, 62 + 4 * (g.getFont().getHeight() + 2), 1, 100);
            }
            case 1 -> {
                g.setColor(65535);
                drawText(g, "普通技:", 15, 62, 0, 100);
                drawText(g, "必杀技:", 15, 62 + (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "攻击:", 15, 62 + 2 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "暂停:", 15, 62 + 3 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "游戏菜单:", 15, 62 + 4 * (g.getFont().getHeight() + 2), 0, 100);
                g.setColor(0xFFFFFF);
                drawText(g, "*(生命值-40%)", 15, 62, 1, 100);
                drawText(g, "0(生命值-70%)", 15, 62 + (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "5,确定键", 15, 62 + 2 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "右软键", 15, 62 + 3 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "左软键", 15, 62 + 4 * (g.getFont().getHeight() + 2), 1, 100);
            }
            default -> {
            }
        }

    }

    private void drawStoryScreen(Graphics g) {

        switch (subState) {
            case SUB_GAME_MENU ->
                drawGameMenu(g);
            case SUB_ITEM_SLOTS ->
                drawItemSlots(g);
            case SUB_STATS ->
                drawStats(g);
            case SUB_STAGE_INTRO ->
                drawStageIntro(g);
            case SUB_STAGE_OPEN ->
                drawGameWithIris(g);
            case SUB_STAGE_END ->
                drawLevelEnd(g);
            case SUB_INTRO_TEXT ->
                drawIntroText(g);
            case SUB_ENDING ->
                drawEnding(g);
            case SUB_GAME_OVER ->
                drawGameOver(g);
            case SUB_STORY_DIALOG ->
                drawStoryDialog(g);
            case SUB_PLAY ->
                paintFrame(g);
            // subState also takes this outer state value. It shows the quit dialog over the
            // in-game menu.
            case SUB_QUIT_CONFIRM -> {
                drawGameMenu(g);
                drawQuitDialog(g);
            }
            default -> {
            }
        }
    }

    private void drawIntroText(Graphics g) {
        fillScreen(g, 0x000000);

        // The number of visible story lines depends on screen height: 5 from 208 px, 4 from 128
        // px, otherwise 3.
        int h = screenHeight >= 208
            ? 5 : (screenHeight >= 128 ? 4 : 3);

        // lastIntroPage is the largest allowed start line, so the last h lines can still fill the
        // window.
        // For example, 9 lines with h = 5 gives 4. Fewer lines than h make it negative.
        lastIntroPage = (byte) (dialogLines.length - h);
        // pageIndex is the first visible line. It must stay between 0 and lastIntroPage so that
        // pageIndex + h never runs past dialogLines.
        for (int i = pageIndex; i < h + pageIndex; i++) {
            if (i -  pageIndex == 0) {
                g.setColor(200, 200, 200);
            } else if (i -  pageIndex == 1
                ) {
                g.setColor(150, 150, 150);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Lines stack upward from the separator with one empty row below them. With fontHeight
            // 12, screenHeight 208 and h 5, the separator sits at 186 and the lines start at 108,
            // 121, 134, 147 and 160.
            g.drawString(dialogLines[i], screenWidth >> 1, screenHeight - (fontHeight - 1) * 2 - (h + 1) * (fontHeight + 1) + (i -  pageIndex) * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
        drawText(g, "跳过", 5, screenHeight - (fontHeight + 5), 0, 100);
        drawText(g, "下一段", 5, screenHeight - (fontHeight + 5), 1, 100);

        g.setColor(65535);
        g.drawLine(0, screenHeight - (fontHeight - 1) * 2, screenWidth, screenHeight - (fontHeight - 1) * 2);
    }

    private void startNewGame() {
        // hp, maxHp and expPerLevel start equal, so the cap in loadStage keeps hp at 1800
        // until maxHp changes.
        gameState.hp = 1800;
        gameState.maxHp = 1800;
        gameState.expPerLevel = 1800;
        // itemSlots 2 to 5 are cleared here. Entries 0 and 1 are cleared by the stage intro.
        for (int i = 0; i < 4; i++) {
            gameState.itemSlots[(2 + i)] = 0;
        }
        gameState.heroPose = 0;
        gameState.totalScore = 0;
        gameState.frameTick = 0;
        gameState.exp = 0;
        gameState.levelUps = 0;

        gameState.irisStep = 15;
        gameState.wipeDelay = 0;

        cursorFrame = 0;
        subState = SUB_STAGE_INTRO;
        state = STATE_STORYGAME;
    }

    // ════════════════════════════════════════
    //  DRAW — GAME
    // ════════════════════════════════════════
    private void drawGame(Graphics g) {
        drawTiles(g);
        // Enemy 0 is drawn only in odd phases. Drawing order is tiles, enemy, sprites, then HUD,
        // so the HUD stays on top.
        if (gameState.phase % 2 == 1) {
            drawEnemy(g, 0);
        }
        drawSprites(g);
        drawHud(g);
    }

    private void drawGameWithIris(Graphics g) {

        drawGame(g);
        drawVignette(g);
    }

    private void drawStageIntro(Graphics g) {

        // These per-stage values are cleared on every intro frame, not just once, until the intro
        // hands over.
        gameState.itemSlots[0] = 0;
        gameState.dropX = 0;
        gameState.dropY = 0;
        gameState.wipeDelay = 0;
        gameState.speedLevel = 0;
        gameState.itemSlots[1] = 0;
        gameState.itemTimer = 0;
        gameState.dropCycleStep = 0;
        gameState.dropRolled = 0;
        // Only even phases clear monsterPoints and itemPoints. Odd phases keep the values carried
        // over from the phase before.
        if (gameState.phase % 2 == 0) {
            gameState.monsterPoints = 0;
            gameState.itemPoints = 0;
        }

        drawStageBackground(g);

    }
    private void drawStageBackground(Graphics g) {
        fillScreen(g, 0x000000);
        if (panelImage == null) {
            panelImage = loadImage("STAGE.png");
        }
        if (gameState.phase % 2 == 0) {
            drawImageClipped(g, 45, 25, 86, 24, panelImage, 0, 17);
            // Stage digits are 12 px wide cells in row 0 of panelImage, picked by phase / 2. Phase
            // 4 reads from x 24.
            drawImageClipped(g, 106, 29, 12, 17, panelImage, gameState.phase / 2 * ( 12), 0);

        }
        if (gameState.spriteSheet == null) {
            gameState.spriteSheet = loadImage("JH.png");
        }
        if (gameState.tileSheet == null) {
            gameState.tileSheet = loadImage("STAGE01.png");
            // player.blockLevel is set only on the paint that first loads tileSheet.
            player.blockLevel = 57;
        }

        // flashTimer is shared with the title screen, which sets it back to 0 when it is left. The
        // intro lasts 31 paints before the stage is loaded and the view starts.
        if (++flashTimer > 30) {
            flashTimer = 0;
            resetGame();
            loadStage();
        }
    }
    private void loadStage() {
        allowAction();
        
        player.step = 0;
        player.action = 0;
        // action is always 1 after this, so each call flips gameState.stepToggle. When stepToggle
        // turns on, action becomes 2.
        player.action++;

        if (player.action == 1) {
            if (gameState.stepToggle) {
                gameState.stepToggle = false;
            } else {
                gameState.stepToggle = true;
                player.action = 2;
            }
            if (player.step >= 11) {
            }

        } else {
            if (player.action == 2 || player.action == 3) {
                if (player.step < 11) {
                    player.step++;
                }
                player.action = 0;
            }

        }

        if (gameState.phase % 2 == 0) {
            // Even phases grow hp by a third of maxHp and odd phases by a tenth, then hp is
            // capped at maxHp. With maxHp 1800 that is +600 or +180.
            gameState.hp += gameState.maxHp / 3;
        } else {
            gameState.hp += gameState.maxHp / 10;
        }
        if (gameState.hp > gameState.maxHp) {
            gameState.hp = gameState.maxHp;
        }

        // Odd phases share one level file. Even phase n loads "/data/" + (n + 1), so phase 2 loads
        // /data/3.
        if (gameState.phase % 2 == 1) {
            loadLevel("/data/small");
        } else {
            loadLevel("/data/" + (gameState.phase + 1));
        }
        // These images are only loaded while null, so they are kept across stages and loaded once.
        if (gameState.effectImage == null) {
            gameState.effectImage = loadImage("EFFECT.png");
        }
        if (gameState.gaugeImage == null) {
            gameState.gaugeImage = loadImage("GAUGE.png");
        }
        if (gameState.itemImage == null) {
            gameState.itemImage = loadImage("ITEM.png");
        }
        if (gameState.numberImage == null) {
            gameState.numberImage = loadImage("M_NUM.png");
        }

        // irisStep is reset to 14 at every stage load, whatever was left from the stage before.
        gameState.irisStep = 15 - 1;
        subState = SUB_STAGE_OPEN;
    }

    /**
     * This always returns true.
     */
    private boolean allowAction() {
        gameState.canAct = true;
        return true;
    }

	/**
	 * Loads {tag}.map, places the stage's monsters and sets the player's start position.
	 */
	private boolean loadLevel(String tag) {
		// If the map fails to load, nothing is spawned and the player keeps its old position.
		if (!loadStageData(new StringBuffer(String.valueOf(tag)).append(".map").toString(), 0, 0)) {
			return false;
		}
		player.cooldown = 0;
		if (gameState.phase % 2 == 0) {
			// There is one layout per even phase, indexed by phase / 2, so even phases must be 0
			// to 6. Each row is {type, tileX, tileY}.
			byte[][][] layouts = {
					{
							{16, 1, 20},
							{11, 3, 2},
							{14, 11, 11},
							{14, 13, 20},
							{16, 20, 3},
							{11, 22, 19}
					},
					{
							{16, 4, 23},
							{12, 5, 2},
							{16, 5, 11},
							{16, 14, 10},
							{12, 15, 23},
							{14, 22, 5},
							{14, 23, 18}
					},
					{
							{16, 1, 4},
							{13, 2, 15},
							{11, 3, 22},
							{14, 10, 3},
							{12, 12, 20},
							{12, 17, 2},
							{16, 21, 16},
							{13, 22, 9},
							{14, 23, 22}
					},
					{
							{12, 2, 4},
							{13, 6, 18},
							{12, 11, 12},
							{14, 13, 5},
							{16, 17, 16},
							{15, 21, 10},
							{14, 21, 21},
							{13, 22, 4}
					}
			};
			// Each monster takes slot enemyCount and then advances it. The largest layout has 9
			// entries and enemies holds 10, so enemyCount must be at most 1 on entry.
			for (int partIndex = 0; partIndex < layouts[gameState.phase / 2].length; partIndex++) {
				spawnMonster(layouts[gameState.phase / 2][partIndex][0], gameState.enemyCount, layouts[gameState.phase / 2][partIndex][1], layouts[gameState.phase / 2][partIndex][2]);
				gameState.enemyCount++;
			}
		} else {
			spawnMonster((byte) 20, gameState.enemyCount, 5, 2);
			gameState.enemyCount++;
		}
		if (gameState.phase % 2 == 0) {
			// Rows are {tileX, tileY, width, height} for the player, using the same phase / 2
			// index. Width and height also place the iris center.
			byte[][] stats = {
					{11, 12, 5, 8},
					{3, 12, 5, 7},
					{3, 5, 5, 7},
					{13, 12, 5, 6}
			};
			player.boardX = stats[gameState.phase / 2][0];
			player.boardY = stats[gameState.phase / 2][1];
			player.gridX = stats[gameState.phase / 2][2];
			player.gridY = stats[gameState.phase / 2][3];
		} else {
			player.boardX = 0;
			player.boardY = 0;
			player.gridX = 5;
			player.gridY = 7;
		}
		return true;
	}

	/**
	 * enemies[slot] must already hold a Monster, since the array starts with nulls. An unknown
	 * type keeps whatever stats the slot had before.
	 */
	private void spawnMonster(byte type, int slot, int tileX, int tileY) {
		enemies[slot].tileX = tileX;
		enemies[slot].tileY = tileY;
		enemies[slot].homeX = tileX;
		enemies[slot].homeY = tileY;
		enemies[slot].type = type;
		enemies[slot].fadeTimer = 6;
		enemies[slot].hit = false;
		enemies[slot].shiftX = 0;
		enemies[slot].shiftY = 0;
		enemies[slot].idleFrame = 0;
		enemies[slot].stepFrame = 0;
		enemies[slot].chaseAxis = randomUpTo(1);
		enemies[slot].hit = false;
		enemies[slot].stepCount = 0;
		enemies[slot].speedPercent = 100;
		switch (type) {
			default:
				break;
			case 11:
				enemies[slot].hp = 130;
				enemies[slot].maxHp = 130;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 10;
				enemies[slot].moveCounter = randomUpTo(10);
				enemies[slot].moveType = 11;
				enemies[slot].attackCounter = randomUpTo(16);
				enemies[slot].attackDelay = 16;
				enemies[slot].attackType = 11;
				enemies[slot].aggressive = true;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 8;
				// The gauge reward scales with expPerLevel using integer division; 240 gives
				// 240*6/100 = 14.
				enemies[slot].gaugeReward = gameState.expPerLevel * 6 / 100;
				enemies[slot].scoreReward = 30;
				break;
			case 12:
				enemies[slot].hp = 180;
				enemies[slot].maxHp = 180;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].moveType = 12;
				enemies[slot].attackCounter = randomUpTo(30);
				enemies[slot].attackDelay = 30;
				enemies[slot].attackType = 12;
				enemies[slot].aggressive = false;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 8;
				enemies[slot].gaugeReward = gameState.expPerLevel * 6 / 100;
				enemies[slot].scoreReward = 30;
				break;
			case 13:
				enemies[slot].hp = 200;
				enemies[slot].maxHp = 200;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].moveType = 13;
				enemies[slot].attackCounter = randomUpTo(30);
				enemies[slot].attackDelay = 30;
				enemies[slot].attackType = 13;
				enemies[slot].aggressive = true;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 0;
				enemies[slot].gaugeReward = gameState.expPerLevel * 8 / 100;
				enemies[slot].scoreReward = 50;
				break;
			case 14:
				enemies[slot].hp = 160;
				enemies[slot].maxHp = 160;
				enemies[slot].power = 200;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].moveType = 14;
				enemies[slot].attackCounter = randomUpTo(4);
				enemies[slot].attackDelay = 4;
				enemies[slot].attackType = 14;
				enemies[slot].aggressive = true;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 0;
				enemies[slot].gaugeReward = gameState.expPerLevel * 8 / 100;
				enemies[slot].scoreReward = 80;
				break;
			case 15:
				enemies[slot].hp = 220;
				enemies[slot].maxHp = 220;
				enemies[slot].power = 240;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].moveType = 15;
				enemies[slot].attackCounter = randomUpTo(4);
				enemies[slot].attackDelay = 4;
				enemies[slot].attackType = 15;
				enemies[slot].aggressive = true;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 0;
				enemies[slot].gaugeReward = gameState.expPerLevel * 8 / 100;
				enemies[slot].scoreReward = 50;
				break;
			case 16:
				enemies[slot].hp = 260;
				enemies[slot].maxHp = 260;
				enemies[slot].power = 240;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].moveType = 16;
				enemies[slot].attackCounter = randomUpTo(8);
				enemies[slot].attackDelay = 8;
				enemies[slot].attackType = 16;
				enemies[slot].aggressive = true;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 0;
				enemies[slot].gaugeReward = gameState.expPerLevel * 8 / 100;
				enemies[slot].scoreReward = 80;
				break;
			case 20:
				enemies[slot].hp = 1500;
				enemies[slot].maxHp = 1500;
				enemies[slot].power = 700;
				enemies[slot].moveDelay = 5;
				enemies[slot].moveCounter = randomUpTo(20);
				enemies[slot].moveType = 20;
				enemies[slot].attackCounter = 0;
				enemies[slot].attackDelay = 20;
				enemies[slot].attackType = 20;
				enemies[slot].aggressive = false;
				enemies[slot].pose = 0;
				enemies[slot].shotSpeed = 0;
				enemies[slot].gaugeReward = gameState.expPerLevel * 48 / 100;
				enemies[slot].scoreReward = 5010;
				break;
		}
		// loadMonsterImage stores the type 13 image under index 12, so for type 13 this check
		// looks at a different entry than the one filled.
		if (gameState.frameImages[type] == null) {
			loadMonsterImage(type);
		}
	}

	/** Loads the monster image MON{id}.png and its sprite data; type 13 shares sheet 12. */
	private boolean loadMonsterImage(int monsterType) {
		int sheetId = monsterType != 13 ? monsterType : 12;
		if (gameState.frameImages[sheetId] == null) {
			gameState.frameImages[sheetId] = loadImage(new StringBuffer("MON").append(sheetId).append(".png").toString());
		}
		loadSpriteSheet(sheetId);
		return true;
	}

	private void loadSpriteSheet(int monsterType) {
		// Types 21 and up load no sprite data.
		if (monsterType == 20) {
			loadStageData("/data/BOSS2.spr", 1, monsterType);
		} else if (monsterType < 21) {
			loadStageData("/data/MDATA2.spr", 1, monsterType);
		}
	}

	private void paintFrame(Graphics gfx) {
		// Poses 12, 16, 20 and 24 are temporary; once canAct is set they fall back to previousPose.
		if (
			(
				gameState.heroPose == 20
					|| gameState.heroPose == 12
					|| gameState.heroPose == 24
					|| gameState.heroPose == 16
			) && gameState.canAct
		) {
			gameState.heroPose = gameState.previousPose;
			gameState.attackHold = 0;
			gameState.attackStep = 0;
		}
		int tempX = 0;
		int tempY = 0;
		int tempWidth = 0;
		// Active items 7 and 3 act only after itemTimer runs out; until then they just mark
		// monsters as hit on even frames. Both clear the first projectileCount projectiles.
		// itemSlots[1] is then reset, so each fires once.
		if (gameState.itemTimer > 0) {
			if (
				(gameState.itemSlots[1] == 7 || gameState.itemSlots[1] == 3)
					&& gameState.itemTimer % 2 == 0
			) {
				for (int index = 0; index < gameState.enemyCount; index++) {
					enemies[index].hit = true;
				}
			}
			gameState.itemTimer--;
		} else {
			if (gameState.itemSlots[1] == 7) {
				for (int index = 0; index < gameState.enemyCount; index++) {
					enemies[index].hp = 0;
				}
				gameState.bestScores[0] = 0;
				gameState.bestScores[1] = 0;
				gameState.frameCounter = 0;
				for (int index = 0; index < gameState.projectileCount; index++) {
					projectiles[index].kind = 0;
					projectiles[index].x = 0;
					projectiles[index].y = 0;
					projectiles[index].damage = 0;
					projectiles[index].ticks = 0;
					projectiles[index].frame = 0;
					projectiles[index].velocityX = 0;
					projectiles[index].velocityY = 0;
					projectiles[index].drawOffsetX = 0;
					projectiles[index].drawOffsetY = 0;
				}
			} else if (gameState.itemSlots[1] == 3) {
				// Damages every monster inside the visible 8x9 tile area.
				for (int index = 0; index < gameState.enemyCount; index++) {
					if (
						player.boardX * tileWidth <= enemies[index].tileX * tileWidth + enemies[index].shiftX && enemies[index].tileX * tileWidth + enemies[index].shiftX <= (player.boardX + 8) * tileWidth && player.boardY * tileHeight <= enemies[index].tileY * tileHeight + enemies[index].shiftY && enemies[index].tileY * tileHeight + enemies[index].shiftY <= (player.boardY + 9) * tileHeight
					) {
						enemies[index].hp -= 30;
					}
				}
				gameState.bestScores[0] = 0;
				gameState.bestScores[1] = 0;
				gameState.frameCounter = 0;
				for (int index = 0; index < gameState.projectileCount; index++) {
					projectiles[index].kind = 0;
					projectiles[index].x = 0;
					projectiles[index].y = 0;
					projectiles[index].damage = 0;
					projectiles[index].ticks = 0;
					projectiles[index].frame = 0;
					projectiles[index].velocityX = 0;
					projectiles[index].velocityY = 0;
					projectiles[index].drawOffsetX = 0;
					projectiles[index].drawOffsetY = 0;
				}
			}
			gameState.itemSlots[1] = 0;
		}
		// While active item 7 is flashing, every even itemTimer frame skips updates and drawing and
		// paints the screen white instead.
		if (gameState.itemSlots[1] != 7 || gameState.itemTimer % 2 == 1) {
			if (gameState.speedLevel != 3) {
				if (gameState.heroPose != 34 && gameState.activeSkill == 0) {
					updateState();
				} else if (gameState.activeSkill != 0) {
					selectAnimation();
				}
				updateShot();
				if (
					gameState.activeSkill == 0 && gameState.itemSlots[1] != 3 && gameState.itemSlots[1] != 7 && gameState.wipeDelay != 0
				) {
					for (int index = 0; index < gameState.projectileCount; index++) {
						if (projectiles[index].kind != 0) {
							updateProjectile(index);
						}
					}
					updateUnits();
				}
				// A type 21 monster with action 0 is left idle.
				for (int index = 0; index < gameState.enemyCount; index++) {
					if (
						enemies[index].hp > 0 && gameState.heroPose != 34 && (enemies[index].type != 21 || enemies[index].pose != 0)
					) {
						updateEnemy(index);
					}
				}
			}
			drawTiles(gfx);
			// The type 20 pointer is drawn under the sorted objects, while the type 10 and
			// attackType 33 pointers further down are drawn over them.
			if (enemies[0].type == 20 && enemies[0].aggressive && enemies[0].hp > 0 && gameState.speedLevel != 3) {
				drawPointer(gfx);
			}
			if (gameState.speedLevel == 1) {
				byte[] phase34Threshold = {6, 4, 2, 2, 2, 2, 2};
				// This holds the boss at a fraction of its maxHp, given in tenths. For phase 0
				// with maxHp 1500 the floor is 1500*6/10 = 900. Reaching it sets killCount to 1,
				// and once enemyCount is no larger the iris wipe starts.
				if (enemies[0].hp <= enemies[0].maxHp * phase34Threshold[gameState.phase / 2] / 10) {
					enemies[0].hp = enemies[0].maxHp * phase34Threshold[gameState.phase / 2] / 10;
					gameState.heroPose = 0;
					gameState.activeSkill = 0;
					gameState.killCount = 1;
				}
			} else if (gameState.speedLevel == 2) {
				if (enemies[0].hp <= 0) {
					gameState.killCount = 1;
					gameState.heroPose = 0;
					gameState.activeSkill = 0;
				}
			}
			// Slot 0 is the player, then monsters, projectiles, the placement marker and the extra
			// sprites.
			for (int index = 0; index < gameState.enemyCount + 5 + gameState.projectileCount; index++) {
				drawOrder[index] = index;
				if (index == 0) {
					depthKeys[index] = player.gridY * tileHeight + tileHeight + player.slideY + player.scrollOffsetY + 2;
				} else if (
					index > 0 && index < gameState.enemyCount + 1 && enemies[index - 1].fadeTimer >= 0
				) {
					depthKeys[index] = (enemies[index - 1].tileY - player.boardY) * tileHeight + tileHeight + player.scrollOffsetY + enemies[index - 1].shiftY + player.shakeY;
				} else if (
					index > gameState.enemyCount && index < gameState.enemyCount + 1 + gameState.projectileCount && projectiles[index - 1 - gameState.enemyCount].kind != 0
				) {
					depthKeys[index] = projectiles[index - 1 - gameState.enemyCount].y - player.boardY * tileHeight + player.scrollOffsetY + player.shakeY + 1;
				} else if (
					index == gameState.enemyCount + 1 + gameState.projectileCount && gameState.itemSlots[0] != 0
				) {
					depthKeys[index] = gameState.dropY * tileHeight - player.boardY * tileHeight + player.scrollOffsetY + player.shakeY;
				} else if (
					index > gameState.enemyCount + 1 + gameState.projectileCount && index < gameState.enemyCount + 5 + gameState.projectileCount
				) {
					depthKeys[index] = (gameState.tracks[index - gameState.enemyCount - 2 - gameState.projectileCount].y - player.boardY) * tileHeight + tileHeight + player.scrollOffsetY + player.shakeY;
				}
			}
			// Sort by screen y so that lower objects are drawn on top.
			for (int outerIndex = 0; outerIndex < gameState.enemyCount + 5 + gameState.projectileCount; outerIndex++) {
				for (
					int innerIndex = outerIndex + 1; innerIndex < gameState.enemyCount + 5 + gameState.projectileCount; innerIndex++
				) {
					if (depthKeys[drawOrder[outerIndex]] > depthKeys[drawOrder[innerIndex]]) {
						int swap = drawOrder[outerIndex];
						drawOrder[outerIndex] = drawOrder[innerIndex];
						drawOrder[innerIndex] = swap;
					}
				}
			}
			for (int index = 0; index < gameState.enemyCount + 5 + gameState.projectileCount; index++) {
				if (drawOrder[index] == 0) {
					drawSprites(gfx);
				} else if (
					drawOrder[index] > 0 && drawOrder[index] < gameState.enemyCount + 1 && enemies[drawOrder[index] - 1].hp > 0
				) {
					if (gameState.speedLevel == 3) {
						drawEnemyBlast(gfx, drawOrder[index] - 1);
					} else {
						drawEnemy(gfx, drawOrder[index] - 1);
					}
				} else if (
					drawOrder[index] > 0 && drawOrder[index] < gameState.enemyCount + 1 && enemies[drawOrder[index] - 1].hp <= 0
				) {
					// In speedLevel 4, dead monsters switch to action 26 and are still drawn,
					// except type 31.
					if (gameState.speedLevel == 4) {
						enemies[drawOrder[index] - 1].pose = 26;
						if (enemies[drawOrder[index] - 1].type != 31) {
							drawEnemy(gfx, drawOrder[index] - 1);
						}
					}
					if (enemies[drawOrder[index] - 1].fadeTimer > 0) {
						drawEnemyEffect(gfx, drawOrder[index] - 1);
					}
				} else if (
					drawOrder[index] > gameState.enemyCount && drawOrder[index] < gameState.enemyCount + 1 + gameState.projectileCount && projectiles[drawOrder[index] - 1 - gameState.enemyCount].kind != 0
				) {
					drawProjectile(gfx, drawOrder[index] - 1 - gameState.enemyCount, projectiles[drawOrder[index] - 1 - gameState.enemyCount].kind);
				} else if (
					drawOrder[index] == gameState.enemyCount + 1 + gameState.projectileCount && gameState.itemSlots[0] != 0
				) {
					drawPlacementPreview(gfx);
				} else if (
					drawOrder[index] > gameState.enemyCount + 1 + gameState.projectileCount && drawOrder[index] < gameState.enemyCount + 5 + gameState.projectileCount && gameState.tracks[drawOrder[index] - 2 - gameState.enemyCount - gameState.projectileCount].kind != 0
				) {
					drawSprite(gfx, drawOrder[index] - 2 - gameState.enemyCount - gameState.projectileCount);
				}
			}
			if (gameState.speedLevel != 3) {
				if (enemies[0].type == 10 && enemies[0].aggressive && enemies[0].hp > 0) {
					drawPointer(gfx);
				} else if (enemies[0].attackType == 33 && !enemies[0].aggressive && enemies[0].hp > 0) {
					drawPointer(gfx);
				}
			}
			if (gameState.itemSlots[1] == 3) {
				drawPlayerEffect(gfx);
			}
			if (gameState.activeSkill != 0) {
				drawSprites(gfx);
			}
			if (gameState.skillTimer > 0) {
				gameState.skillTimer--;
			} else if (gameState.skillTimer == 0 && gameState.activeSkill != 0) {
				gameState.canAct = true;
				player.cooldown = 0;
				// Each temporary pose maps back to a base: 12 to 0, 16 to 3, 20 to 6 and 24
				// to 9. Other previousPose values are kept.
				gameState.heroPose = gameState.previousPose;
				if (gameState.heroPose == 12) {
					gameState.heroPose = 0;
				} else if (gameState.heroPose == 20) {
					gameState.heroPose = 6;
				} else if (gameState.heroPose == 16) {
					gameState.heroPose = 3;
				} else if (gameState.heroPose == 24) {
					gameState.heroPose = 9;
				}
				gameState.activeSkill = 0;
				gameState.skillTimer = 0;
			}
			drawHud(gfx);
		} else {
			fillScreen(gfx, 16777215);
		}
		if (gameState.heroPose == 34) {
			paintIrisTransition(gfx);
		} else if (gameState.enemyCount <= gameState.killCount) {
			paintIrisTransition(gfx);
		}
		if (gameState.lastDirection == 1) {
			setupAnimation();
		}
		if (gameState.lastDirection == 2) {
			resetLevel();
		}
	}

	/** Iris-style wipe at the end of a stage; switches the screen state once it has closed. */
	private void paintIrisTransition(Graphics gfx) {
		int argb = 0;
		int holeOuterX = 0;
		int holeInnerY = 0;
		int holeCenterX = 0;
		int holeCenterY = 0;
		int holeBottom = 0;
		if (gameState.heroPose == 34) {
			gameState.irisStep++;
		} else if (gameState.speedLevel != 3) {
			// Outside the finale, wipeDelay counts up to 50 before irisStep starts rising. So from
			// wipeDelay 0 the wipe waits 50 frames and then closes over 15 more.
			if (gameState.wipeDelay < 50) {
				gameState.wipeDelay++;
			} else {
				gameState.irisStep++;
			}
		}
		if (gameState.irisStep != 0) {
			// The hole shrinks by 10 px per frame. irisStep 1 gives radius 130 and 14 gives 0.
			// On the next frame (irisStep 15) the check below passes and the screen state changes.
			int maxRadius = 140 - 10 * gameState.irisStep;
			int centerX = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
			int centerY = player.gridY * tileHeight - tileHeight + player.slideY;
			gfx.setColor(0);
			// These eight rectangles black out everything outside the 2*maxRadius square around
			// the player. The loop below then fills only the corners of that square that lie
			// outside the circle.
			gfx.fillRect(0, 0, centerX - maxRadius, centerY - maxRadius);
			gfx.fillRect(centerX - maxRadius, 0, maxRadius * 2, centerY - maxRadius);
			gfx.fillRect(centerX + maxRadius, 0, screenWidth - (centerX + maxRadius), centerY - maxRadius);
			gfx.fillRect(0, centerY - maxRadius, centerX - maxRadius, maxRadius * 2);
			gfx.fillRect(centerX + maxRadius, centerY - maxRadius, screenWidth - (centerX + maxRadius), maxRadius * 2);
			gfx.fillRect(0, centerY + maxRadius, centerX - maxRadius, screenHeight - (centerY + maxRadius));
			gfx.fillRect(centerX - maxRadius, centerY + maxRadius, maxRadius * 2, screenHeight - (centerY + maxRadius));
			gfx.fillRect(centerX + maxRadius, centerY + maxRadius, screenWidth - (centerX + maxRadius), screenHeight - (centerY + maxRadius));
			// Fills the square around the circle row by row, mirrored above and below the center.
			for (int row = centerY + maxRadius; row > centerY; row--) {
				// This reads tableIndex + 1 up to 45, so angleTable needs at least 46 entries. The
				// first segment whose sin span covers the row is used. If no segment matches by
				// the last one, the whole row of the square is blacked out.
				for (int tableIndex = 0; tableIndex < 45; tableIndex++) {
					if (
						angleTable[tableIndex].sinValue * maxRadius / 100000 + centerY <= row && angleTable[tableIndex + 1].sinValue * maxRadius / 100000 + centerY > row
					) {
						int holeRight = angleTable[tableIndex].cosValue * maxRadius / 100000;
						// angleTable values are scaled by 100000. This digit is the first decimal
						// of the product, and values of 5 or more round away from zero. For
						// example, cos*maxRadius = 4560000 gives 45 with remainder 60000, so the
						// digit is 6 and holeRight becomes 46.
						if (
							angleTable[tableIndex].cosValue * maxRadius % 100000 / 10000 <= 9 && angleTable[tableIndex].cosValue * maxRadius % 100000 / 10000 >= 5
						) {
							holeRight++;
						} else if (
							angleTable[tableIndex].cosValue * maxRadius % 100000 / 10000 >= -9 && angleTable[tableIndex].cosValue * maxRadius % 100000 / 10000 <= -5
						) {
							holeRight--;
						}
						drawHLine(gfx, centerX - maxRadius, row, maxRadius - holeRight);
						drawHLine(gfx, centerX + holeRight, row, maxRadius - holeRight);
						drawHLine(gfx, centerX - maxRadius, centerY * 2 - row, maxRadius - holeRight);
						drawHLine(gfx, centerX + holeRight, centerY * 2 - row, maxRadius - holeRight);
						break;
					}
					if (tableIndex == 44) {
						drawHLine(gfx, centerX - maxRadius, row, maxRadius * 2);
						drawHLine(gfx, centerX - maxRadius, centerY * 2 - row, maxRadius * 2);
					}
				}
			}
		}
		if (gameState.irisStep > 14) {
			if (gameState.heroPose != 34) {
				subState = SUB_STAGE_END;
			} else {
				playSound(0);
				// This clears the canvas field pageIndex, not gameState.irisStep.
				pageIndex = 0;
				subState = SUB_GAME_OVER;
				gameState.heroPose = 34;
			}
		}
		if (gameState.wipeDelay == 2 && gameState.irisStep == 0 && gameState.heroPose != 34) {
			gameState.lastDirection = 2;
		}
	}

    /**
     * Blacks out the canvas outside a circle centred on the player piece.
     * The radius grows while the countdown in gameState.irisStep runs down; at zero
     * the next state is started. The circle edge is built row by row from angleTable.
     */
    private void drawVignette(Graphics g) {
        int x = 0, middle = 0, k = 0, i1 = 0, mx = 0, radius = 0;

        gameState.irisStep--;
        // Each call takes one off the countdown, so the radius grows 10 px per frame. A count of
        // 13 after the decrement gives 10 px, and 0 gives 140 px on the frame that loads the next
        // state.
        radius = 140 - 10 * gameState.irisStep;              // radius grows as the countdown drops
        mx = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
        // The centre sits at gridY*tileHeight - tileHeight, two cells above the sprite anchor
        // gridY*tileHeight + tileHeight that drawSprites uses.
        middle = player.gridY * tileHeight - tileHeight + player.slideY;

        // These eight rectangles black out everything outside the 2*radius square around (mx,
        // middle); the row scan below then fills the corners inside that square.
        g.setColor(0);
        g.fillRect(0, 0, mx - radius, middle - radius);
        g.fillRect(mx - radius, 0, radius * 2, middle - radius);
        g.fillRect(mx + radius, 0, screenWidth - (mx + radius), middle - radius);
        g.fillRect(0, middle - radius, mx - radius, radius * 2);
        g.fillRect(mx + radius, middle - radius, screenWidth - (mx + radius), radius * 2);
        g.fillRect(0, middle + radius, mx - radius, screenHeight - (middle + radius));
        g.fillRect(mx - radius, middle + radius, radius * 2, screenHeight - (middle + radius));
        g.fillRect(mx + radius, middle + radius, screenWidth - (mx + radius), screenHeight - (middle + radius));
        k = middle + radius;

        while (k > middle) {
            for (x = 0; x < 45; ++x) {
                // angleTable holds one quadrant of the circle edge as fixed-point values scaled by
                // 100000, so dy*radius/100000 is a pixel offset from the centre. This test finds
                // the segment whose vertical span contains row k. x+1 reaches 45, so the table
                // needs at least 46 entries.
                if (angleTable[x].sinValue * radius / 100000 + middle <= k && angleTable[x + 1].sinValue * radius / 100000 + middle > k) {
                    i1 = angleTable[x].cosValue * radius / 100000;
                    // round the scaled value to the nearest pixel
                    if (angleTable[x].cosValue * radius % 100000 / 10000 > 9 || angleTable[x].cosValue * radius % 100000 / 10000 < 5) {
                        if (angleTable[x].cosValue * radius % 100000 / 10000 >= -9 && angleTable[x].cosValue * radius % 100000 / 10000 <= -5)
                            --i1;
                    } else {
                        ++i1;
                    }
                    // Only the corners between the square and the circle are filled: the left run
                    // ends at mx-i1 and the right run starts at mx+i1. Rows below the centre use
                    // k, and the mirrored rows above use middle*2-k.
                    drawHLine(g, mx - radius, k, radius - i1);
                    drawHLine(g, mx + i1, k, radius - i1);
                    drawHLine(g, mx - radius, middle * 2 - k, radius - i1);
                    drawHLine(g, mx + i1, middle * 2 - k, radius - i1);
                    break;
                }
                // Reached only when no segment matched this row, so the whole width of the square
                // is blacked out. Row k == middle itself is never drawn, because the loop stops
                // above it.
                if (x == 44) {
                    drawHLine(g, mx - radius, k, radius * 2);
                    drawHLine(g, mx - radius, middle * 2 - k, radius * 2);
                }
            }
            --k;
        }
        // Setting wipeDelay to 1 here matters because updateState lets a stopped player take a
        // queued key only while wipeDelay is non-zero.
        if (gameState.irisStep == 0) {
            gameState.lastDirection = 1;
            gameState.wipeDelay = 1;
            loadStoryText("s" + (gameState.phase / 2));
            subState = SUB_STORY_DIALOG;
            playSound(6);
        }
    }

    /**
     * Advances the player one tick: takes a queued direction, moves in two
     * steps (half-cell offset, then commit) and runs the idle animation.
     */
    private void updateState() {
        // A stopped player takes queuedDirection - 1 as its new direction, but only between steps.
        // The direction is stored even when checkTurn then reports the way blocked, so the player
        // still turns to face it.
        if (gameState.canAct && gameState.queuedDirection != 0 && gameState.walkStep == 0 && gameState.wipeDelay != 0) {
            gameState.heroPose = (byte) (gameState.queuedDirection - 1);
            gameState.canAct = checkTurn();
        } else if (!gameState.canAct && gameState.walkStep == 0 && gameState.heroPose != 20 && gameState.heroPose != 12
                && gameState.heroPose != 16 && gameState.heroPose != 24) {
            if (gameState.queuedDirection != 0 && gameState.walkStep == 0) {
                gameState.heroPose = (byte) (gameState.queuedDirection - 1);
            }
            gameState.canAct = checkTurn();
        }
        if (!gameState.canAct) {
            switch (gameState.heroPose) {
                case 0:
                    gameState.walkStep++;
                    // walkStep is also the walk frame that drawSprites adds to the direction.
                    // stepToggle flips on every step. One step sits at 1 and commits at 2; the
                    // next jumps straight to 2 and commits at 3. So successive steps show frames 1
                    // and 2 in turn. The commit resets walkStep to 0 in the same call, so 3 is
                    // never drawn.
                    if (gameState.walkStep == 1) {
                        // First tick: show a half-step offset
                        if (gameState.stepToggle) {
                            gameState.stepToggle = false;
                        } else {
                            gameState.stepToggle = true;
                            gameState.walkStep = 2;
                        }
                        // While gridY < 8 the sprite moves on screen by half a cell (8 = tileHeight
                        // / 2). Past that, the board scrolls instead through scrollOffsetY until it
                        // can scroll no further, and then the sprite moves again up to row 11.
                        if (player.gridY < 8) {
                            player.slideY = 8;
                            break;
                        }
                        if (player.boardY < player.boardHeight - player.gridY - 5) {
                            player.scrollOffsetY = -8;
                            break;
                        }
                        if (player.gridY < 11) {
                            player.slideY = 8;
                        }
                        break;
                    }
                    if (gameState.walkStep != 2 && gameState.walkStep != 3) {
                        break;
                    }
                    // Second tick: commit the step to the grid or scroll the board
                    if (player.gridY < 8) {
                        player.slideY = 0;
                        player.gridY++;
                    } else if (player.boardY < player.boardHeight - player.gridY - 5 && player.boardY < scrollRowLimit) {
                        player.scrollOffsetY = 0;
                        player.boardY++;
                    } else if (player.gridY < gridRowLimit) {
                        player.slideY = 0;
                        player.gridY++;
                    }
                    // With a key still queued the player keeps walking (canAct false); otherwise it
                    // stops here.
                    gameState.walkStep = 0;
                    if (gameState.queuedDirection != 0) {
                        gameState.canAct = false;
                        break;
                    }
                    gameState.canAct = true;
                    break;
                case 3:
                    gameState.walkStep++;
                    if (gameState.walkStep == 1) {
                        if (gameState.stepToggle) {
                            gameState.stepToggle = false;
                        } else {
                            gameState.stepToggle = true;
                            gameState.walkStep = 2;
                        }
                        if (player.gridX < 7) {
                            player.slideX = 8;
                            break;
                        }
                        if (player.boardX < player.boardWidth - player.gridX - 4) {
                            player.scrollOffsetX = -8;
                            break;
                        }
                        if (player.gridX < 10) {
                            player.slideX = 8;
                        }
                        break;
                    }
                    if (gameState.walkStep != 2 && gameState.walkStep != 3) {
                        break;
                    }
                    if (player.gridX < 7) {
                        player.slideX = 0;
                        player.gridX++;
                    } else if (player.boardX < player.boardWidth - player.gridX - 4 && player.boardX < scrollColumnLimit) {
                        player.scrollOffsetX = 0;
                        player.boardX++;
                    } else if (player.gridX < gridColumnLimit) {
                        player.slideX = 0;
                        player.gridX++;
                    }
                    gameState.walkStep = 0;
                    if (gameState.queuedDirection != 0) {
                        gameState.canAct = false;
                        break;
                    }
                    gameState.canAct = true;
                    break;
                case 6:
                    gameState.walkStep++;
                    if (gameState.walkStep == 1) {
                        if (gameState.stepToggle) {
                            gameState.stepToggle = false;
                        } else {
                            gameState.stepToggle = true;
                            gameState.walkStep = 2;
                        }
                        // Moving up, the sprite slides while gridY > 3, then the board scrolls
                        // back until boardY reaches 0, then the sprite moves on while gridY > 2.
                        if (player.gridY > 3) {
                            player.slideY = -8;
                            break;
                        }
                        if (player.boardY > 0) {
                            player.scrollOffsetY = 8;
                            break;
                        }
                        if (player.gridY > 2) {
                            player.slideY = -8;
                        }
                        break;
                    }
                    if (gameState.walkStep != 2 && gameState.walkStep != 3) {
                        break;
                    }
                    if (player.gridY > 3) {
                        player.slideY = 0;
                        player.gridY--;
                    } else if (player.boardY > 0) {
                        player.scrollOffsetY = 0;
                        player.boardY--;
                    } else if (player.gridY > 2) {
                        player.slideY = 0;
                        player.gridY--;
                    }
                    gameState.walkStep = 0;
                    if (gameState.queuedDirection != 0) {
                        gameState.canAct = false;
                        break;
                    }
                    gameState.canAct = true;
                    break;
                case 9:
                    gameState.walkStep++;
                    if (gameState.walkStep == 1) {
                        if (gameState.stepToggle) {
                            gameState.stepToggle = false;
                        } else {
                            gameState.stepToggle = true;
                            gameState.walkStep = 2;
                        }
                        if (player.gridX > 3) {
                            player.slideX = -8;
                            break;
                        }
                        if (player.boardX > 0) {
                            player.scrollOffsetX = 8;
                            break;
                        }
                        if (player.gridX > 0) {
                            player.slideX = -8;
                        }
                        break;
                    }
                    if (gameState.walkStep != 2 && gameState.walkStep != 3) {
                        break;
                    }
                    if (player.gridX > 3) {
                        // A left commit in the sliding zone also drops any pixelShiftX.
                        if (player.pixelShiftX != 0) {
                            player.pixelShiftX = 0;
                        }
                        player.slideX = 0;
                        player.gridX--;
                    } else if (player.boardX > 0) {
                        player.scrollOffsetX = 0;
                        player.boardX--;
                    } else if (player.gridX > 0) {
                        player.slideX = 0;
                        player.gridX--;
                    }
                    gameState.walkStep = 0;
                    if (gameState.queuedDirection != 0) {
                        gameState.canAct = false;
                        break;
                    }
                    gameState.canAct = true;
                    break;
                case 12:
                case 16:
                case 20:
                case 24:
                    // Idle animation: cycle the frame and set its delay
                    if (gameState.attackHold == 4) {
                        gameState.attackHold = 0;
                    } else {
                        gameState.attackStep++;
                    }
                    gameState.attackReach = 1;
                    if (gameState.attackStep == 4 && gameState.attackHold == 0) {
                        gameState.attackStep = 0;
                        gameState.attackHold = 4;
                    }
                    if (gameState.attackStep == 0) {
                        gameState.hitDamage = 10;
                    } else if (gameState.attackStep == 1) {
                        gameState.hitDamage = 10;
                    } else if (gameState.attackStep == 2) {
                        gameState.hitDamage = 9;
                    } else if (gameState.attackStep == 3) {
                        gameState.hitDamage = 13;
                    }
                    // Idle always leaves canAct true, so input comes back only through the stopped
                    // branch at the top.
                    gameState.canAct = true;
                    if (gameState.bestScores[1] == 25 && gameState.frameCounter != 0) {
                        gameState.frameCounter--;
                    }
                    break;
                default:
                    break;
            }
        }

        // hp used up: switch to state 34
        if (gameState.hp <= 0 && gameState.heroPose != 34) {
            gameState.bestScores[0] = 0;
            gameState.bestScores[1] = 0;
            gameState.frameCounter = 0;
            // The != 34 guard makes this reset run once. No case handles 34, so the player neither
            // moves nor idles afterwards, and drawSprites shows sprite 34 + walkStep.
            gameState.heroPose = 34;
            gameState.walkStep = 0;
        }

    }

    /**
     * Checks whether the player can move on in the current direction
     * (0 = down, 3 = right, 6 = up, 9 = left). Where the way ahead is blocked
     * but a side is free, the direction is turned to that side.
     * Returns true when the player has to stop, false when it can move.
     */
    private boolean checkTurn() {
        // These tests return before any -1 index can be read at column 0 or row 0.
        if (player.boardX + player.gridX - 1 < 0 && gameState.heroPose == 9)
            return true;
        if (player.boardY + player.gridY - 1 < 0 && gameState.heroPose == 6)
            return true;

        // A cell is passable when its value is below blockLevel. When the way ahead is blocked, a
        // turn needs both the diagonal cell ahead and the side cell free. Up tries left before
        // right, down tries right before left, left tries up before down, and right tries down
        // before up. Upward moves need the current row above 2, so row 2 is the highest reachable.
        if (gameState.heroPose == 6) {
            // Cell above is free: keep going up
            if (player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.boardY + player.gridY > 2)
                return false;
            // Otherwise turn left if there is room
            if (player.boardX + player.gridX > 0
                    && player.boardY + player.gridY > 2
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel) {
                gameState.heroPose = 9;
                return false;
            }

            if (player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.boardY + player.gridY > 2) {
                gameState.heroPose = 3;
                return false;
            }
        } else if (gameState.heroPose == 0) {
            // Cell below is free: keep going down
            if (player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.boardY + player.gridY < player.boardHeight - 1)
                return false;

            if (player.boardX + player.gridX < player.boardWidth - 1
                    && player.boardY + player.gridY < player.boardHeight - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel) {
                gameState.heroPose = 3;
                return false;
            }
            if (player.boardX + player.gridX > 0
                    && player.boardY + player.gridY < player.boardHeight - 1
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel) {
                gameState.heroPose = 9;
                return false;
            }
        } else if (gameState.heroPose == 9) {
            // Cell to the left is free: keep going left
            if (player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX > 0)
                return false;

            if (player.boardY + player.gridY > 2
                    && player.boardX + player.gridX > 0
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel) {
                gameState.heroPose = 6;
                return false;
            }
            if (player.boardY + player.gridY < player.boardHeight - 1
                    && player.boardX + player.gridX > 0
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel) {
                gameState.heroPose = 0;
                return false;
            }
        } else if (gameState.heroPose == 3) {
            // Cell to the right is free: keep going right
            if (player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX < player.boardWidth - 1)
                return false;

            if (player.boardY + player.gridY < player.boardHeight - 1
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel) {
                gameState.heroPose = 0;
                return false;
            }
            if (player.boardY + player.gridY > 2
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel) {
                gameState.heroPose = 6;
                return false;
            }
        }

        return true;
    }

    /**
     * Draws the rising score pop-up, the player sprite and the overlays above it.
     */
    private void drawSprites(Graphics screen) {
        int x = 0, y = 0, tileOffsetX = 0, tileOffsetY = 0;
        int drawHeight = 0, sourceX = 0, sourceY = 0, effectX = 0;
        int[] digits = new int[3];

        /* ──────────────────────────────────────────────────────────────────
         * 1. Score pop-up rising above the player while popupTimer counts down.
         *    tileOffsetX doubles as the digit loop index, so after drawing it
         *    stays -1 unless a shake offset is set below.
         * ────────────────────────────────────────────────────────────────── */
        if (gameState.popupTimer > 0) {
            // digitCount is the index of the highest digit shown. For example, popupPoints 45 gives
            // digits {5,4,0} and digitCount 1, 7 gives 0, and 305 gives 2 (the zero tens digit is
            // still drawn). Only the last three decimal digits of popupPoints are used.
            digits[2] = gameState.popupPoints % 1000 / 100;
            int digitCount;
            if (digits[2] == 0) {
                digitCount = 1;
            } else {
                digitCount = 2;
            }

            digits[1] = gameState.popupPoints % 100 / 10;
            if (digitCount == 1 && digits[1] == 0) {
                digitCount = 0;
            }
            digits[0] = gameState.popupPoints % 10;
            // The decrement comes before the tests, so an entry value of 4 gives the first frame
            // (36 px up) and 1 gives the last. Larger values draw nothing until they count down.
            gameState.popupTimer--;

            if (gameState.popupTimer == 3) {
                x = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * tileHeight + tileHeight + player.slideY - 36;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        // Glyphs are 7 px cells, with digit d at source x 7*d. For digitCount 1
                        // the base is x + 37/2 = x+18; the digits land at x-17 and x-10, followed
                        // by cells at x-3, x+4 and x+11, a 35 px run roughly centred on x.
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, gameState.itemImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                // After the score come two copies of the glyph at source x 0 (the same cell as
                // digit 0) and then the cell at source x 70, just past the ten digits.
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, gameState.itemImage, 70, 43);
            } else if (gameState.popupTimer == 2) {
                x = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * tileHeight + tileHeight + player.slideY - 46;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, gameState.itemImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, gameState.itemImage, 70, 43);
            } else if (gameState.popupTimer == 1) {
                x = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * tileHeight + tileHeight + player.slideY - 56;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, gameState.itemImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, gameState.itemImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, gameState.itemImage, 70, 43);
            } else if (gameState.popupTimer == 0) {
                x = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX;
                // The last frame stays 56 px up but draws the 5 px strip from row 53 instead of
                // the 10 px strip from row 43.
                y = player.gridY * tileHeight + tileHeight + player.slideY - 56;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 5, gameState.itemImage, 7 * digits[tileOffsetX], 53);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 5, gameState.itemImage, 0, 53);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 5, gameState.itemImage, 0, 53);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 5, gameState.itemImage, 70, 53);
            }
        }

        /* ──────────────────────────────────────────────────────────────────
         * 2. Shake offsets for the player sprite while activeSkill is 1.
         * ────────────────────────────────────────────────────────────────── */
        if (gameState.activeSkill == 1) {
            // Only the walking sprite below uses these offsets; the idle branch ignores them. When
            // skillTimer is outside 1..6, tileOffsetX keeps its earlier value.
            if (gameState.skillTimer == 6) {
                tileOffsetX = +4;
                tileOffsetY = -8;
            } else if (gameState.skillTimer == 5) {
                tileOffsetX = -4;
                tileOffsetY = -4;
            } else if (gameState.skillTimer == 4) {
                tileOffsetX = 0;
                tileOffsetY = 0;
            } else if (gameState.skillTimer == 3) {
                tileOffsetX = +4;
                tileOffsetY = -4;
            } else if (gameState.skillTimer == 2) {
                tileOffsetX = 0;
                tileOffsetY = -8;
            } else if (gameState.skillTimer == 1) {
                tileOffsetX = -4;
                tileOffsetY = -4;
            }
        }

        /* ──────────────────────────────────────────────────────────────────
         * 3. Main player sprite.
         *    Index = heroPose (direction) + walkStep (animation frame);
         *    the idle states 12/16/20/24 use attackStep instead.
         * ────────────────────────────────────────────────────────────────── */
        if (gameState.heroPose != 20 && gameState.heroPose != 12
                && gameState.heroPose != 16 && gameState.heroPose != 24) {

            // sprites needs an entry at every direction plus frame in use; walkStep is 0..2 here.
            x = player.gridX * tileWidth + tileWidth / 2
                    - gameState.sprites[gameState.heroPose + gameState.walkStep].anchorX
                    + player.slideX + player.pixelShiftX + tileOffsetX;

            y = player.gridY * tileHeight + tileHeight
                    - gameState.sprites[gameState.heroPose + gameState.walkStep].anchorY
                    + player.slideY + tileOffsetY;

            // The four locals are reused as the drawing arguments, in the same order as the pop-up
            // calls: two size values after the position, then the source offset after the image.
            tileOffsetX = gameState.sprites[gameState.heroPose + gameState.walkStep].drawWidth;
            drawHeight = gameState.sprites[gameState.heroPose + gameState.walkStep].drawHeight;

            sourceX = gameState.sprites[gameState.heroPose + gameState.walkStep].sourceX;
            sourceY = gameState.sprites[gameState.heroPose + gameState.walkStep].sourceY;
        } else {
            x = player.gridX * tileWidth + tileWidth / 2
                    - gameState.sprites[gameState.heroPose + gameState.attackStep].anchorX
                    + player.slideX + player.pixelShiftX;

            y = player.gridY * tileHeight + tileHeight
                    - gameState.sprites[gameState.heroPose + gameState.attackStep].anchorY
                    + player.slideY;

            tileOffsetX = gameState.sprites[gameState.heroPose + gameState.attackStep].drawWidth;
            drawHeight = gameState.sprites[gameState.heroPose + gameState.attackStep].drawHeight;

            sourceX = gameState.sprites[gameState.heroPose + gameState.attackStep].sourceX;
            sourceY = gameState.sprites[gameState.heroPose + gameState.attackStep].sourceY;
        }

        // A non-zero activeSkill swaps in skillSheet at the same source coordinates, so both
        // images must share one layout.
        if (gameState.activeSkill == 0) {
            drawImageClipped(screen, x, y, tileOffsetX, drawHeight,
                    gameState.spriteSheet, sourceX, sourceY);
        } else {
            drawImageClipped(screen, x, y, tileOffsetX, drawHeight,
                    gameState.skillSheet, sourceX, sourceY);
        }

        /* ──────────────────────────────────────────────────────────────────
         * 4. Power effect above the player while itemSlots[1] is 6,
         *    alternating between two frames with itemTimer.
         * ────────────────────────────────────────────────────────────────── */
        if (gameState.itemSlots[1] == 6) {
            // Loaded on first use and kept for later frames.
            if (gameState.powerImage == null) {
                gameState.powerImage = loadImage("POWER.png");
            }
            // effectX and y hold the effect position
            effectX = player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX - 26;
            y = player.gridY * tileHeight + tileHeight + player.slideY - 52;
            // itemTimer % 2 alternates between two frames. Even draws 53 px from source x 0; odd
            // draws 51 px from source x 53, shifted 2 px right. The base lies 26 px left of the
            // sprite centre, so the 53 px frame is centred.
            drawImageClipped(screen, effectX + gameState.itemTimer % 2 * 2, y,
                    53 - gameState.itemTimer % 2 * 2, 52, gameState.powerImage, gameState.itemTimer % 2 * 53, 0);
        }

        /* ──────────────────────────────────────────────────────────────────
         * 5. One-frame overlay requested through bestScores[0]; the flag is
         *    cleared once drawn.
         * ────────────────────────────────────────────────────────────────── */
        if (gameState.bestScores[0] == 1) {
            drawImageClipped(screen,
                    player.gridX * tileWidth + tileWidth / 2 + player.slideX + player.pixelShiftX - 11,
                    player.gridY * tileHeight + tileHeight - gameState.sprites[gameState.heroPose + gameState.walkStep].anchorY / 2
                    + player.slideY - 15,
                    23, 30, gameState.effectImage, 168, 0);
            gameState.bestScores[0] = 0;
        }
    }

    // screen position, size and sprite-sheet region depend on the shot's kind
    private void drawSprite(Graphics g, int kind)
    {
        // kind is an index into gameState.tracks. That track's own kind field picks the frame size
        // and the sheet offset sourceX, sourceY.
        int tx = 0, ty = 0, tw = 0, th = 0, sourceY = 0, sourceX = 0;
        if (gameState.tracks[kind].kind == 1)
        {
            // x is the map column and y the map row. With tileWidth 16, x 5 and player.boardX 3
            // give 2*16+8 = 40 pixels, plus the screen origin, minus 9, which is half the 18-pixel
            // frame width.
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 9 ;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 28;
            tw = 18;
            th = 23;
            sourceX = 177;
            sourceY = 38;
        }
        else if (gameState.tracks[kind].kind == 2)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 18;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 26;
            tw = 29;
            th = 13;
            sourceX = 195;
            sourceY = 32;
        }
        else if (gameState.tracks[kind].kind == 3)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 10;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 28;
            tw = 19;
            th = 22;
            sourceX = 224;
            sourceY = 32;
        }
        else if (gameState.tracks[kind].kind == 4)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 11;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 26;
            tw = 28;
            th = 13;
            sourceX = 195;
            sourceY = 45;
        }
        else if (gameState.tracks[kind].kind == 5)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 12;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 34;
            tw = 25;
            th = 29;
            sourceX = 246;
            sourceY = 0;
        }
        else if (gameState.tracks[kind].kind == 6)
        {
            sourceY = 30;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 16;
            ty = (( gameState.tracks[kind].y - player.boardY ) * 16)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 29;
            tw = 29;
            th = 19;
            sourceX = 243;
        }
		else if (gameState.tracks[kind].kind == 7)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 12;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 30;
            tw = 25;
            th = 29;
            sourceX = 224;
            sourceY = 54;
        }
        else if (gameState.tracks[kind].kind == 8)
        {
            sourceY = 0x3A;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 13;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 29;
            tw = 29;
            th = 19;
            sourceX = 195;
        }
		else if (gameState.tracks[kind].kind == 9)
        {
            th = 34;
            tw = 24;
            sourceX = 172;
            sourceY = 0x4e;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 11;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 27;
        }
        else if (gameState.tracks[kind].kind == 10)
        {
            th = 24;
            tw = 34;
            sourceX = 0xDD;
            sourceY = 0x57;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 12;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 20;
        }
        else if (gameState.tracks[kind].kind == 11)
        {
            th = 34;
            tw = 24;
            sourceX = 0xC4;
            sourceY = 0x4e;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 13;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 31;
        }
        else if (gameState.tracks[kind].kind == 12)
        {
            th = 24;
            tw = 34;
            sourceX = 0xF7;
            sourceY = 0x42;
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 22;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 20;
        }
		else if(gameState.tracks[kind].kind == 13)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 24;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 46;
            tw = 47;
            th = 40;
            sourceX = 289;
            sourceY = 70;
        }
        else if(gameState.tracks[kind].kind == 14)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 17;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 46;
            tw = 30;
            th = 42;
            sourceX = 259;
            sourceY = 63;
        }
        else if(gameState.tracks[kind].kind == 15)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 21;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 45;
            tw = 41;
            th = 45;
            sourceX = 218;
            sourceY = 63;
        }
        else if(gameState.tracks[kind].kind == 16)
        {
            tx = (( gameState.tracks[kind].x - player.boardX ) * tileWidth)+(tileWidth/2) + ( player.shakeX + player.scrollOffsetX ) - 13;
            ty = (( gameState.tracks[kind].y - player.boardY ) * tileHeight)+(tileHeight) + ( player.shakeY + player.scrollOffsetY ) - 46;
            tw = 30;
            th = 42;
            sourceX = 307;
            sourceY = 1;
        }
        
        // A track kind outside 1..16 leaves every value at 0, so a zero-sized region at 0,0 is
        // passed.
        drawImageClipped(g, tx, ty, tw, th, gameState.spriteSheet, sourceX, sourceY);
    }

    private void updateEnemy(int enemyIdx)
    {
        int b = 0;
        // b is extra damage added only to the directional hits and the shot hit below.
        if (gameState.itemSlots[1] == 2)
            b = 5;
        if (gameState.itemSlots[1] == 6)
            if ((player.boardY + player.gridY - enemies[enemyIdx].tileY <= 1) && (player.boardY + player.gridY - enemies[enemyIdx].tileY >= -1) && (player.boardX + player.gridX - enemies[enemyIdx].tileX <= 1) && (player.boardX + player.gridX - enemies[enemyIdx].tileX >= -1) && (gameState.itemTimer % 4 == 0))
            {
                enemies[enemyIdx].hp -= 5;
                enemies[enemyIdx].hit = true;
            }
        if( gameState.heroPose == 12 )
        {
			     // The enemy must share the player's column, with tileY from the player's row up
			     // to attackReach rows beyond it. Type 31 is exempt here and in the 20 branch,
			     // but not in 16 or 24.
			     if( player.boardX + player.gridX - enemies[enemyIdx].tileX == 0 && enemies[enemyIdx].type != 31 && player.boardY + player.gridY - enemies[enemyIdx].tileY <= 0 && player.boardY + player.gridY - enemies[enemyIdx].tileY >= -gameState.attackReach )
            {
                enemies[enemyIdx].hp -= gameState.hitDamage + b;
                enemies[enemyIdx].hit = true;
                // stunTimer is set to 15 only while it is 0 and attackStep is 0, and never for
                // types 10, 20 and 30.
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
				{
					if(enemies[enemyIdx].type != 10 && enemies[enemyIdx].type != 20 && enemies[enemyIdx].type != 30 )
						enemies[enemyIdx].stunTimer = 15;
				}
            }
        }
        else if( gameState.heroPose == 16 )
        {
           // The enemy must share the player's row, with tileX from the player's column up to
           // attackReach columns beyond it.
           if( player.boardY + player.gridY - enemies[enemyIdx].tileY == 0 && player.boardX + player.gridX - enemies[enemyIdx].tileX <= 0 && player.boardX + player.gridX - enemies[enemyIdx].tileX >= -gameState.attackReach )
            {
                enemies[enemyIdx].hp -= gameState.hitDamage + b;
                enemies[enemyIdx].hit = true;
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
				{
					if(enemies[enemyIdx].type != 10 && enemies[enemyIdx].type != 20 && enemies[enemyIdx].type != 30 )
						enemies[enemyIdx].stunTimer = 15;
				}
            }
        }
        else if( gameState.heroPose == 20 )
        {
			// This mirrors the 12 branch: tileY runs from attackReach rows before the player's row
			// up to that row.
			if( player.boardX + player.gridX - enemies[enemyIdx].tileX == 0 && enemies[enemyIdx].type != 31 && player.boardY + player.gridY - enemies[enemyIdx].tileY >= 0 && player.boardY + player.gridY - enemies[enemyIdx].tileY <= gameState.attackReach )
			{
                enemies[enemyIdx].hp -= gameState.hitDamage + b;
                enemies[enemyIdx].hit = true;
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
				{
					if(enemies[enemyIdx].type != 10 && enemies[enemyIdx].type != 20 && enemies[enemyIdx].type != 30 )
						enemies[enemyIdx].stunTimer = 15;
				}
			}
        }
        else if( gameState.heroPose == 24 )
        {
            // This mirrors the 16 branch: tileX runs from attackReach columns before the
            // player's column up to that column.
            if( player.boardY + player.gridY - enemies[enemyIdx].tileY == 0 && player.boardX + player.gridX - enemies[enemyIdx].tileX >= 0 && player.boardX + player.gridX - enemies[enemyIdx].tileX <= gameState.attackReach )
			{
                enemies[enemyIdx].hp -= gameState.hitDamage + b;
                enemies[enemyIdx].hit = true;
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
				{
					if(enemies[enemyIdx].type != 10 && enemies[enemyIdx].type != 20 && enemies[enemyIdx].type != 30 )
						enemies[enemyIdx].stunTimer = 15;
				}
			}
        }
        // The shot hits when its tile (x column, y row) equals the enemy's tile. The
        // damage is the shot's damage plus b.
        if (gameState.tracks[0].kind != 0 && gameState.tracks[0].x == enemies[enemyIdx].tileX && gameState.tracks[0].y == enemies[enemyIdx].tileY)
        {
            enemies[enemyIdx].hp -= gameState.tracks[0].damage + b;
            enemies[enemyIdx].hit = true;
            // Only shot kinds above 8 can set stunTimer, and type 31 is excluded here as well.
            if(gameState.tracks[0].kind > 8 && gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
			{
					if(enemies[enemyIdx].type != 10 && enemies[enemyIdx].type != 20 && enemies[enemyIdx].type != 30 && enemies[enemyIdx].type != 31 )
						enemies[enemyIdx].stunTimer = 15;
			}
         }
         if (gameState.activeSkill == 1)
         {
             // This hits when the enemy is within one tile of the player's hotspot on both axes,
             // diagonals included.
             if ((player.boardY + player.gridY - enemies[enemyIdx].tileY >= -1) && (player.boardY + player.gridY - enemies[enemyIdx].tileY <= 1) && (player.boardX + player.gridX - enemies[enemyIdx].tileX >= -1) && (player.boardX + player.gridX - enemies[enemyIdx].tileX <= 1))
             {
				// Types 10 and 20 lose a flat 30. Every other type loses height/9, so height 90
				// loses 10.
				if( enemies[enemyIdx].type == 10 || enemies[enemyIdx].type == 20  )
					enemies[enemyIdx].hp -= 30;
				else
					enemies[enemyIdx].hp -= enemies[enemyIdx].maxHp / 9;
				
                enemies[enemyIdx].hit = true;
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
					enemies[enemyIdx].stunTimer = 15;
             }
             
             // This runs on every call, so under activeSkill 1 the first projectileCount
             // projectiles are cleared once per enemy updated. projectileCount must not exceed 20,
             // the length of projectiles.
             for (int i = 0; i < gameState.projectileCount; i++)
			 {
                 projectiles[i].kind = 0;
                 projectiles[i].x = 0;
                 projectiles[i].y = 0;
                 projectiles[i].damage = 0;
                 projectiles[i].ticks = 0;
                 projectiles[i].frame = 0;
                 projectiles[i].velocityX = 0;
                 projectiles[i].velocityY = 0;
                 projectiles[i].drawOffsetX = 0;
                 projectiles[i].drawOffsetY = 0;
             }
         }
         if (gameState.activeSkill == 2 && gameState.skillTimer == 0)
         {
            // The bounds are inclusive pixel positions. The enemy must lie in the 10-tile-wide,
            // 11-tile-high window starting at the player's map tile, and idleFrame and shiftX add
            // a pixel offset inside the enemy's tile.
            if ((player.boardX * tileWidth <= enemies[enemyIdx].tileX * tileWidth + enemies[enemyIdx].shiftX) && (enemies[enemyIdx].tileX * tileWidth + enemies[enemyIdx].shiftX <= (player.boardX + 10) * tileWidth) && (player.boardY * tileHeight <= enemies[enemyIdx].tileY * tileHeight + enemies[enemyIdx].shiftY) && (enemies[enemyIdx].tileY * tileHeight + enemies[enemyIdx].shiftY <= (player.boardY + 11) * tileHeight))
            {
				if( enemies[enemyIdx].type == 10 || enemies[enemyIdx].type == 20  )
					enemies[enemyIdx].hp -= 200;
				else if( enemies[enemyIdx].type == 30  )
					enemies[enemyIdx].hp -= enemies[enemyIdx].maxHp * 15/100;
				else if( enemies[enemyIdx].type == 31 )
					enemies[enemyIdx].hp -= enemies[enemyIdx].maxHp * 10/100;
				else
					enemies[enemyIdx].hp = 0;
					
                enemies[enemyIdx].hit = true;
                if(gameState.attackStep == 0 && enemies[enemyIdx].stunTimer == 0)
					enemies[enemyIdx].stunTimer = 15;
             }
             
             for (int i =0; i < gameState.projectileCount; i++)
             {
                 projectiles[i].kind = 0;
                 projectiles[i].x = 0;
                 projectiles[i].y = 0;
                 projectiles[i].damage = 0;
                 projectiles[i].ticks = 0;
                 projectiles[i].frame = 0;
                 projectiles[i].velocityX = 0;
                 projectiles[i].velocityY = 0;
                 projectiles[i].drawOffsetX = 0;
                 projectiles[i].drawOffsetY = 0;
             }
         }
         // aggressive is raised the first time hp differs from maxHp, for types 1, 12 and
         // 23 only. Nothing here clears it.
         if (enemies[enemyIdx].type == 1 && enemies[enemyIdx].hp != enemies[enemyIdx].maxHp && !enemies[enemyIdx].aggressive)
         {
             enemies[enemyIdx].aggressive = true;
         }
         else if (enemies[enemyIdx].type == 12 && enemies[enemyIdx].hp != enemies[enemyIdx].maxHp && !enemies[enemyIdx].aggressive)
         {
             enemies[enemyIdx].aggressive = true;
         }
         else if (enemies[enemyIdx].type == 23 && enemies[enemyIdx].hp != enemies[enemyIdx].maxHp && !enemies[enemyIdx].aggressive)
         {
             enemies[enemyIdx].aggressive = true;
         }
     }


    private boolean trySkill(int i)
    {
        // Levels 0 and 50 allow no skill at all.
        if (gameState.wipeDelay == 0 || gameState.wipeDelay == 50)
            return false;
        if (i == 1)
        {
            // The cost is 40% of expPerLevel, truncated: expPerLevel 150 costs 60 and 99 costs 39.
            // The current heroPose is kept in previousPose.
            if (gameState.exp >= gameState.expPerLevel * 40 / 100)
            {
                gameState.previousPose = gameState.heroPose;
                gameState.exp -= gameState.expPerLevel * 40 / 100;
                gameState.activeSkill = 1;
                // selectAnimation maps skillTimer 6 to heroPose 31 under activeSkill 2. updateEnemy
                // applies the activeSkill 2 area effect only once skillTimer reaches 0.
                gameState.skillTimer = 6;
                return true;
            }
            return false;
        }
        if (i == 2)
        {
            // The cost is 70% of expPerLevel, so expPerLevel 150 costs 105.
            if (gameState.exp >= gameState.expPerLevel * 70 / 100)
            {
                gameState.previousPose = gameState.heroPose;
                gameState.exp -= gameState.expPerLevel * 70 / 100;
                gameState.activeSkill = 2;
                gameState.skillTimer = 6;
                return true;
            }
            return false;
        }
        return false;
    }

    private void selectAnimation()
    {
        // These two are reset on every call, whatever activeSkill is.
        gameState.bestScores[1] = 0;
        gameState.frameCounter = 0;
        if (gameState.activeSkill == 1)
        {
            // Java's % keeps the sign, so a negative odd skillTimer gives -1 and takes the 28
            // branch.
            if (gameState.skillTimer % 2 == 1)
            {
                gameState.heroPose = 29;
                gameState.walkStep = 0;
            }
            else
            {
                gameState.heroPose = 28;
                gameState.walkStep = 0;
            }
        }
        else if (gameState.activeSkill == 2)
            switch (gameState.skillTimer)
            {
            // A skillTimer above 6 or below 0 leaves heroPose and walkStep unchanged.
            default:
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                gameState.heroPose = 33;
                gameState.walkStep = 0;
                // facing is 0 for an even skillTimer and 3 for an odd one.
                player.pixelShiftX = (byte)((gameState.skillTimer % 2) * 3);
                break;

            case 5:
                gameState.heroPose = 32;
                gameState.walkStep = 0;
                break;

            case 6:
                gameState.heroPose = 31;
                gameState.walkStep = 0;
                break;
            }
    }

    private void updateShot()
    {
        if (gameState.tracks[0].ticks != 0)
        {
            gameState.tracks[0].ticks--;
            // the last steps of kinds 9..12 leave copies in slots 1 and 2
            if (gameState.tracks[0].ticks <= 1 && (gameState.tracks[0].kind >= 9 && gameState.tracks[0].kind <= 12))
            {
                // The slot is 2 minus the just-decremented state, so state 1 copies into slot 1
                // and state 0 into slot 2. The copy is taken before the move below, so each copy
                // keeps the shot's position from before this step.
                gameState.tracks[2 - gameState.tracks[0].ticks].kind = gameState.tracks[0].kind;
                gameState.tracks[2 - gameState.tracks[0].ticks].x = gameState.tracks[0].x;
                gameState.tracks[2 - gameState.tracks[0].ticks].y = gameState.tracks[0].y;
                gameState.tracks[2 - gameState.tracks[0].ticks].drawOffsetX = gameState.tracks[0].drawOffsetX;
                gameState.tracks[2 - gameState.tracks[0].ticks].drawOffsetY = gameState.tracks[0].drawOffsetY;
                gameState.tracks[2 - gameState.tracks[0].ticks].velocityX = gameState.tracks[0].velocityX;
                gameState.tracks[2 - gameState.tracks[0].ticks].velocityY = gameState.tracks[0].velocityY;
                gameState.tracks[2 - gameState.tracks[0].ticks].damage = gameState.tracks[0].damage;
                gameState.tracks[2 - gameState.tracks[0].ticks].ticks = gameState.tracks[0].ticks;
            }
            // velocityX and velocityY are per-step deltas for the column (x) and the row (y), not
            // end points.
            gameState.tracks[0].x += gameState.tracks[0].velocityX;
            gameState.tracks[0].y += gameState.tracks[0].velocityY;
        }
        else
        {
            // This runs only when state was already 0 on entry, so a shot is cleared one call
            // after its last step. gameState.tracks must hold at least three slots.
            for (int i = 0; i < 3; i++)
            {
                gameState.tracks[i].kind = 0;
                gameState.tracks[i].x = 0;
                gameState.tracks[i].y = 0;
                gameState.tracks[i].drawOffsetX = 0;
                gameState.tracks[i].drawOffsetY = 0;
                gameState.tracks[i].velocityX = 0;
                gameState.tracks[i].velocityY = 0;
                gameState.tracks[i].damage = 0;
                gameState.tracks[i].ticks = 0;
            }

        }
    }

    /**
     * Advances one projectile by a tick. x holds the horizontal map pixel position and y the
     * vertical one, and velocityX and velocityY are their per-tick velocities. Moving kinds are freed
     * once they leave the map rectangle of columns * tileWidth by rows * tileHeight.
     */
    private void updateProjectile(int projectileIndex) {
        int slot = 0;
        if (projectiles[projectileIndex].kind != 29 && projectiles[projectileIndex].kind != 30) {
            // Kind 24 stays still while state counts 0 to 7 and moves only from state 8. It has no
            // lifetime and ends only by leaving the map.
            if (projectiles[projectileIndex].kind == 24) {
                if (projectiles[projectileIndex].frame == 1) {
                    projectiles[projectileIndex].frame = 0;
                } else {
                    projectiles[projectileIndex].frame = 1;
                }
                if (projectiles[projectileIndex].ticks < 8) {
                    projectiles[projectileIndex].ticks++;
                } else if (projectiles[projectileIndex].ticks == 8) {
                    projectiles[projectileIndex].x = projectiles[projectileIndex].x + projectiles[projectileIndex].velocityX;
                    projectiles[projectileIndex].y = projectiles[projectileIndex].y + projectiles[projectileIndex].velocityY;
                    if (projectiles[projectileIndex].x < 0 || projectiles[projectileIndex].x > player.boardWidth * GameCanvas.tileWidth) {
                        resetProjectile(projectileIndex);
                    } else if (projectiles[projectileIndex].y < 0 || projectiles[projectileIndex].y > player.boardHeight * GameCanvas.tileHeight) {
                        resetProjectile(projectileIndex);
                    }
                }
            } else if (projectiles[projectileIndex].kind == 26) {
                projectiles[projectileIndex].ticks++;
                projectiles[projectileIndex].frame = 0;
                if (projectiles[projectileIndex].ticks >= 50) {
                    resetProjectile(projectileIndex);
                    return;
                }
                for (int unit = 0; unit < gameState.enemyCount; unit++) {
                    if (enemies[unit].type == 26) {
                        aimUnit(projectileIndex, unit);
                        break;
                    }
                }
                projectiles[projectileIndex].x = projectiles[projectileIndex].x + projectiles[projectileIndex].velocityX;
                projectiles[projectileIndex].y = projectiles[projectileIndex].y + projectiles[projectileIndex].velocityY;
                if (projectiles[projectileIndex].x < 0 || projectiles[projectileIndex].x > player.boardWidth * GameCanvas.tileWidth) {
                    resetProjectile(projectileIndex);
                } else if (projectiles[projectileIndex].y < 0 || projectiles[projectileIndex].y > player.boardHeight * GameCanvas.tileHeight) {
                    resetProjectile(projectileIndex);
                }
            } else if (projectiles[projectileIndex].kind == 6) {
                if (projectiles[projectileIndex].frame == 1) {
                    projectiles[projectileIndex].frame = 0;
                } else {
                    projectiles[projectileIndex].frame = 1;
                }
                projectiles[projectileIndex].ticks++;
                if (projectiles[projectileIndex].ticks >= 58) {
                    resetProjectile(projectileIndex);
                    return;
                }
            } else if (projectiles[projectileIndex].kind == 12) {
                projectiles[projectileIndex].ticks++;
                if (projectiles[projectileIndex].ticks >= 12) {
                    // spawn a new unit in the first free slot where the projectile landed
                    for (slot = 0; slot < 10; ++slot) {
                        // A unit slot is free only when the unit is dead and not counting down a
                        // spawn. If no slot is free, nothing spawns, but the projectile is still
                        // reset.
                        if (enemies[slot].hp > 0 || enemies[slot].fadeTimer != 0) continue;
                        // These undo the launch position set in updateUnit case 12, where the 8
                        // and the tileHeight offsets are added. A shot launched at x 56 lands
                        // in column (56 - 8) / 16 = 3. The 16 matches only while tileHeight is 16.
                        enemies[slot].tileX = (projectiles[projectileIndex].x - 8) / GameCanvas.tileWidth;
                        enemies[slot].tileY = (projectiles[projectileIndex].y - 16) / GameCanvas.tileHeight;
                        enemies[slot].type = 13;
                        enemies[slot].fadeTimer = 6;
                        enemies[slot].hit = false;
                        enemies[slot].shiftX = 0;
                        enemies[slot].shiftY = 0;
                        enemies[slot].idleFrame = 0;
                        enemies[slot].stepFrame = 0;
                        enemies[slot].chaseAxis = randomUpTo(1);
                        enemies[slot].stepCount = 0;
                        enemies[slot].speedPercent = 100;
                        enemies[slot].hp = 150;
                        enemies[slot].maxHp = 150;
                        enemies[slot].power = 150;
                        enemies[slot].moveDelay = 12;
                        enemies[slot].moveCounter = randomUpTo(12);
                        enemies[slot].moveType = 13;
                        enemies[slot].attackCounter = randomUpTo(30);
                        enemies[slot].attackDelay = 30;
                        enemies[slot].attackType = 13;
                        enemies[slot].aggressive = true;
                        enemies[slot].pose = 0;
                        enemies[slot].shotSpeed = 0;
                        enemies[slot].gaugeReward = 0;
                        enemies[slot].scoreReward = 0;
                        // killCount is used up before enemyCount grows. enemyCount bounds scans
                        // such as the kind 26 search and stays at most 10, the size of enemies.
                        if (gameState.killCount != 0) {
                            gameState.killCount--;
                        } else if (gameState.enemyCount < 10) {
                            gameState.enemyCount++;
                        }
                        break;
                    }
                    resetProjectile(projectileIndex);
                    return;
                }
            } else {
                // frame selects the animation frame. Most kinds flip between 0 and 1 each tick,
                // kind 23 holds frame 1, and kinds 32 and 11 hold frame 0.
                if (projectiles[projectileIndex].kind != 23 && projectiles[projectileIndex].kind != 32 && projectiles[projectileIndex].kind != 11) {
                    if (projectiles[projectileIndex].frame == 1) {
                        projectiles[projectileIndex].frame = 0;
                    } else {
                        projectiles[projectileIndex].frame = 1;
                    }
                } else if (projectiles[projectileIndex].kind == 23) {
                    projectiles[projectileIndex].frame = 1;
                } else {
                    projectiles[projectileIndex].frame = 0;
                }
                projectiles[projectileIndex].x = projectiles[projectileIndex].x + projectiles[projectileIndex].velocityX;
                projectiles[projectileIndex].y = projectiles[projectileIndex].y + projectiles[projectileIndex].velocityY;
                if (projectiles[projectileIndex].x < 0 || projectiles[projectileIndex].x > player.boardWidth * GameCanvas.tileWidth) {
                    resetProjectile(projectileIndex);
                } else if (projectiles[projectileIndex].y < 0 || projectiles[projectileIndex].y > player.boardHeight * GameCanvas.tileHeight) {
                    resetProjectile(projectileIndex);
                }
            }
        } else {
            // bouncing projectile: reflect off the screen edges
            projectiles[projectileIndex].frame = 0;
            projectiles[projectileIndex].x = projectiles[projectileIndex].x + projectiles[projectileIndex].velocityX;
            projectiles[projectileIndex].y = projectiles[projectileIndex].y + projectiles[projectileIndex].velocityY;
            // Screen pixels are the map position minus the scrolled origin player.boardX *
            // tileWidth, plus shakeX and scrollOffsetX, the same transform drawProjectile uses.
            // Even slots measure against the sprite in enemies[17], odd slots against enemies[16].
            if (projectiles[projectileIndex].x - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX - gameState.enemies[17 - projectileIndex % 2].anchorX < 0) {
                projectiles[projectileIndex].velocityX = projectiles[projectileIndex].velocityX * -1;
                projectiles[projectileIndex].x = player.boardX * GameCanvas.tileWidth - player.shakeX - player.scrollOffsetX + gameState.enemies[17 - projectileIndex % 2].anchorX;
                if (projectiles[projectileIndex].velocityY >= 0) {
                    // Flags 18 to 25 pick a bounce frame from the edge that was hit and the sign
                    // of the other velocity. The flag returns to 0 on any tick without a hit.
                    projectiles[projectileIndex].frame = 18;
                } else {
                    projectiles[projectileIndex].frame = 24;
                }
            } else if (projectiles[projectileIndex].x - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX + gameState.enemies[17 - projectileIndex % 2].anchorX > screenWidth) {
                projectiles[projectileIndex].velocityX = projectiles[projectileIndex].velocityX * -1;
                projectiles[projectileIndex].x = screenWidth + player.boardX * GameCanvas.tileWidth - player.shakeX - player.scrollOffsetX - gameState.enemies[17 - projectileIndex % 2].anchorX;
                if (projectiles[projectileIndex].velocityY >= 0) {
                    projectiles[projectileIndex].frame = 19;
                } else {
                    projectiles[projectileIndex].frame = 25;
                }
            }
            if (projectiles[projectileIndex].y - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY - gameState.enemies[17 - projectileIndex % 2].anchorY + projectiles[projectileIndex].drawOffsetY < 0) {
                projectiles[projectileIndex].velocityY = projectiles[projectileIndex].velocityY * -1;
                projectiles[projectileIndex].y = player.boardY * GameCanvas.tileHeight - player.shakeY - player.scrollOffsetY + gameState.enemies[20].anchorY - projectiles[projectileIndex].drawOffsetY;
                if (projectiles[projectileIndex].velocityX >= 0) {
                    projectiles[projectileIndex].frame = 21;
                } else {
                    projectiles[projectileIndex].frame = 20;
                }
            } else if (projectiles[projectileIndex].y - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY + gameState.enemies[17 - projectileIndex % 2].anchorY + projectiles[projectileIndex].drawOffsetY > screenHeight) {
                projectiles[projectileIndex].velocityY = projectiles[projectileIndex].velocityY * -1;
                projectiles[projectileIndex].y = screenHeight + player.boardY * GameCanvas.tileHeight - player.shakeY - player.scrollOffsetY - gameState.enemies[23].anchorY - projectiles[projectileIndex].drawOffsetY;
                if (projectiles[projectileIndex].velocityX >= 0) {
                    projectiles[projectileIndex].frame = 23;
                } else {
                    projectiles[projectileIndex].frame = 22;
                }
            }
            // Bouncing kinds expire after 50 ticks whether or not they hit an edge.
            projectiles[projectileIndex].ticks++;
            if (projectiles[projectileIndex].ticks >= 50) {
                resetProjectile(projectileIndex);
            }
        }
    }

    /**
     * Kind 0 marks the slot free, and updateUnit looks for kind 0 when firing, so every field is
     * cleared for reuse.
     */
    private void resetProjectile(int projectileIndex) {
        this.projectiles[projectileIndex].ticks = 0;
        this.projectiles[projectileIndex].frame = 0;
        this.projectiles[projectileIndex].velocityX = 0;
        this.projectiles[projectileIndex].velocityY = 0;
        this.projectiles[projectileIndex].damage = 0;
        this.projectiles[projectileIndex].kind = 0;
        this.projectiles[projectileIndex].x = 0;
        this.projectiles[projectileIndex].y = 0;
        this.projectiles[projectileIndex].drawOffsetX = 0;
        this.projectiles[projectileIndex].drawOffsetY = 0;
    }

    /**
     * Draws one projectile at its screen position. imageIndex picks the frame image, except for
     * kind 32, which always uses frameImages[31].
     */
    private void drawProjectile(Graphics graphics, int projectileIndex, int imageIndex) {
        int offsetX = 0;
        int offsetY = 0;
        short drawWidth = 0;
        short drawHeight = 0;
        short sourceX = 0;
        short sourceY = 0;
        // applyEnemyAttack runs every frame for every slot except kind 12, including empty slots of
        // kind 0, and before the kind check below.
        if (projectiles[projectileIndex].kind != 12) {
            applyEnemyAttack(projectileIndex, projectiles[projectileIndex].kind);
        }
        if (projectiles[projectileIndex].kind != 0) {
            if (projectiles[projectileIndex].kind == 12) {
                // In flight (state below 8) kind 12 blinks, showing on ticks 1, 2, 4, 5 and 7.
                // Afterwards it alternates between the shot sprite on odd ticks and a landing
                // sprite snapped to the target cell on even ticks.
                if (projectiles[projectileIndex].ticks < 8 && projectiles[projectileIndex].ticks % 3 != 0) {
                    offsetX = projectiles[projectileIndex].x + projectiles[projectileIndex].drawOffsetX - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX;
                    offsetY = projectiles[projectileIndex].y + projectiles[projectileIndex].drawOffsetY - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY + projectiles[projectileIndex].frame;
                    drawWidth = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].drawWidth;
                    drawHeight = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].drawHeight;
                    sourceX = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].sourceX;
                    sourceY = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].sourceY;
                } else if (projectiles[projectileIndex].ticks > 7) {
                    if (projectiles[projectileIndex].ticks % 2 != 0) {
                        offsetX = projectiles[projectileIndex].x + projectiles[projectileIndex].drawOffsetX - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX;
                        offsetY = projectiles[projectileIndex].y + projectiles[projectileIndex].drawOffsetY - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY + projectiles[projectileIndex].frame;
                        drawWidth = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].drawWidth;
                        drawHeight = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].drawHeight;
                        sourceX = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].sourceX;
                        sourceY = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].sourceY;
                    } else {
                        // The cell comes from the same (x - 8) / tileWidth and (y - 16) /
                        // tileHeight used at spawn, so the marker appears where the new unit will
                        // stand.
                        offsetX = ((projectiles[projectileIndex].x - 8) / GameCanvas.tileWidth - player.boardX) * GameCanvas.tileWidth + GameCanvas.tileWidth / 2 - gameState.particles[(enemies[projectileIndex].type % 10 - 1) * 16].anchorX + player.scrollOffsetX + enemies[projectileIndex].shiftX + player.shakeX;
                        offsetY = ((projectiles[projectileIndex].y - 16) / GameCanvas.tileHeight - player.boardY) * GameCanvas.tileHeight + GameCanvas.tileHeight - gameState.particles[(enemies[projectileIndex].type % 10 - 1) * 16].anchorY + player.scrollOffsetY + enemies[projectileIndex].shiftY + player.shakeY;
                        drawWidth = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16].drawWidth;
                        drawHeight = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16].drawHeight;
                        sourceX = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16].sourceX;
                        sourceY = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16].sourceY;
                    }
                }
                drawImageClipped(graphics, offsetX, offsetY, drawWidth, drawHeight, gameState.frameImages[imageIndex], sourceX, sourceY);
                return;
            }
            if (projectiles[projectileIndex].kind != 32) {
                offsetX = projectiles[projectileIndex].x + projectiles[projectileIndex].drawOffsetX - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX;
                offsetY = projectiles[projectileIndex].y + projectiles[projectileIndex].drawOffsetY - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY;
                // The particle index is (kind - 11) * 16 + 13 + 2 * flag, so kind 14 with flag 1
                // uses entry 63. Kinds 21 and above keep a zero source rectangle.
                if (projectiles[projectileIndex].kind < 21) {
                    drawWidth = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].frame].drawWidth;
                    drawHeight = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].frame].drawHeight;
                    sourceX = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].frame].sourceX;
                    sourceY = gameState.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].frame].sourceY;
                }
                drawImageClipped(graphics, offsetX, offsetY, drawWidth, drawHeight, gameState.frameImages[imageIndex], sourceX, sourceY);
                return;
            }
            offsetX = projectiles[projectileIndex].x - player.boardX * GameCanvas.tileWidth + player.shakeX + player.scrollOffsetX - gameState.enemies[8].anchorX + projectiles[projectileIndex].drawOffsetX;
            offsetY = projectiles[projectileIndex].y - player.boardY * GameCanvas.tileHeight + player.shakeY + player.scrollOffsetY - gameState.enemies[8].anchorY + projectiles[projectileIndex].drawOffsetY;
            drawWidth = gameState.enemies[8].drawWidth;
            drawHeight = gameState.enemies[8].drawHeight;
            sourceX = gameState.enemies[8].sourceX;
            sourceY = gameState.enemies[8].sourceY;
            drawImageClipped(graphics, offsetX, offsetY, drawWidth, drawHeight, gameState.frameImages[31], sourceX, sourceY);
        }
    }

    /**
     * Runs one tick of a unit's action. Each branch clears attackCounter when its action ends, so
     * the unit's attack countdown starts over.
     */
    private void updateUnit(int unitIndex, int action) {
        int tempX = 0;
        int tempY = 0;
        switch (action) {
            case 11: {
                enemies[unitIndex].attackCounter = 0;
                enemies[unitIndex].attackPending = 0;
                // Only the first 10 of the 20 projectile slots are searched.
                // gameState.projectileCount counts shots and stops rising at 10, but it never
                // blocks a shot.
                for (int slot = 0; slot < 10; ++slot) {
                    if (projectiles[slot].kind != 0) continue;
                    projectiles[slot].kind = enemies[unitIndex].type;
                    this.aimUnit(slot, unitIndex);
                    if (gameState.projectileCount >= 10) break;
                    gameState.projectileCount++;
                    break;
                }
                break;
            }
            case 12: {
                enemies[unitIndex].attackCounter = 0;
                enemies[unitIndex].attackPending = 0;
                for (int slot = 0; slot < 10; ++slot) {
                    // A shot is launched only if some unit slot is free to receive the spawn. That
                    // slot is claimed when the shot lands in updateProjectile, not here.
                    if (enemies[slot].hp > 0 || enemies[slot].fadeTimer != 0) continue;
                    for (int shot = 0; shot < 10; ++shot) {
                        if (projectiles[shot].kind != 0) continue;
                        projectiles[shot].kind = enemies[unitIndex].type;
                        projectiles[shot].kind = enemies[unitIndex].type;
                        projectiles[shot].drawOffsetX = -7;
                        projectiles[shot].drawOffsetY = -28;
                        projectiles[shot].damage = enemies[unitIndex].power;
                        projectiles[shot].velocityX = 0;
                        projectiles[shot].velocityY = 0;
                        // The target is the first passable neighbour in the order below, right,
                        // above, left, where cells under player.blockLevel count as passable. All
                        // four neighbours are indexed, so the unit is expected to be off the grid's
                        // outer edge. If none is passable, x and y keep their previous values.
                        if (player.cellGrid[enemies[unitIndex].tileX][enemies[unitIndex].tileY + 1] < player.blockLevel) {
                            projectiles[shot].x = enemies[unitIndex].tileX * GameCanvas.tileWidth + 8;
                            projectiles[shot].y = enemies[unitIndex].tileY * GameCanvas.tileHeight + GameCanvas.tileHeight + GameCanvas.tileHeight;
                        } else if (player.cellGrid[enemies[unitIndex].tileX + 1][enemies[unitIndex].tileY] < player.blockLevel) {
                            projectiles[shot].x = enemies[unitIndex].tileX * GameCanvas.tileWidth + 8 + GameCanvas.tileWidth;
                            projectiles[shot].y = enemies[unitIndex].tileY * GameCanvas.tileHeight + GameCanvas.tileHeight;
                        } else if (player.cellGrid[enemies[unitIndex].tileX][enemies[unitIndex].tileY - 1] < player.blockLevel) {
                            projectiles[shot].x = enemies[unitIndex].tileX * GameCanvas.tileWidth + 8;
                            projectiles[shot].y = enemies[unitIndex].tileY * GameCanvas.tileHeight;
                        } else if (player.cellGrid[enemies[unitIndex].tileX - 1][enemies[unitIndex].tileY] < player.blockLevel) {
                            projectiles[shot].x = enemies[unitIndex].tileX * GameCanvas.tileWidth + 8 - GameCanvas.tileWidth;
                            projectiles[shot].y = enemies[unitIndex].tileY * GameCanvas.tileHeight + GameCanvas.tileHeight;
                        }
                        if (gameState.projectileCount >= 10) break;
                        gameState.projectileCount++;
                        return;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Step 0 picks a heading toward the player's cell. It moves horizontally unless
                // the unit is already in the same column: 8 moves down, 12 up, 10 right, 14 left.
                // Step 1 waits, and steps 2 to 5 each move one cell, clamped to the grid, so a
                // charge covers at most four cells.
                if (enemies[unitIndex].stepCount == 0) {
                    if (player.boardX + player.gridX - enemies[unitIndex].tileX == 0) {
                        if (player.boardY + player.gridY - enemies[unitIndex].tileY >= 0) {
                            enemies[unitIndex].pose = 8;
                        } else {
                            enemies[unitIndex].pose = 12;
                        }
                    } else if (player.boardX + player.gridX - enemies[unitIndex].tileX >= 0) {
                        enemies[unitIndex].pose = 10;
                    } else {
                        enemies[unitIndex].pose = 14;
                    }
                    enemies[unitIndex].stepCount++;
                } else if (enemies[unitIndex].stepCount == 1) {
                    enemies[unitIndex].stepCount++;
                } else if (enemies[unitIndex].stepCount <= 5) {
                    enemies[unitIndex].stepFrame = 1;
                    if (enemies[unitIndex].pose == 8) {
                        if (enemies[unitIndex].tileY < player.boardHeight - 1) {
                            enemies[unitIndex].tileY++;
                        }
                    } else if (enemies[unitIndex].pose == 12) {
                        if (enemies[unitIndex].tileY > 0) {
                            enemies[unitIndex].tileY--;
                        }
                    } else if (enemies[unitIndex].pose == 10) {
                        if (enemies[unitIndex].tileX < player.boardWidth - 1) {
                            enemies[unitIndex].tileX++;
                        }
                    } else if (enemies[unitIndex].pose == 14 && enemies[unitIndex].tileX > 0) {
                        enemies[unitIndex].tileX--;
                    }
                    enemies[unitIndex].stepCount++;
                } else {
                    enemies[unitIndex].stepCount = 0;
                    enemies[unitIndex].attackCounter = 0;
                    enemies[unitIndex].attackPending = 0;
                }
                // Contact with the player's cell (player.boardX + player.gridX, player.boardY +
                // player.gridY) is checked on every tick, including the set-up steps.
                if (player.boardX + player.gridX - enemies[unitIndex].tileX != 0 || player.boardY + player.gridY - enemies[unitIndex].tileY != 0) break;
                this.applyEnemyAttack(unitIndex, enemies[unitIndex].type);
                break;
            }
            case 14:
            case 15:
            case 16: {
                enemies[unitIndex].stepCount = 0;
                enemies[unitIndex].attackCounter = 0;
                this.applyEnemyAttack(unitIndex, enemies[unitIndex].type);
                if (action != 16) break;
                enemies[unitIndex].pose = 0;
                break;
            }
            case 20: {
                // direction is raised by 8 at the start and lowered by 8 at the end. The two must
                // stay paired, or the unit keeps the shifted heading.
                if (enemies[unitIndex].stepCount == 0) {
                    enemies[unitIndex].stepCount++;
                    enemies[unitIndex].pose += 8;
                } else if (enemies[unitIndex].stepCount <= 5) {
                    enemies[unitIndex].stepCount++;
                } else if (enemies[unitIndex].stepCount <= 9) {
                    // Steps 6 to 9 flip player.facing between 0 and 3 each tick. The final step
                    // forces it back to 0 either way.
                    if (player.pixelShiftX == 0) {
                        player.pixelShiftX = 3;
                    } else {
                        player.pixelShiftX = 0;
                    }
                    enemies[unitIndex].aggressive = true;
                    enemies[unitIndex].stepCount++;
                    enemies[unitIndex].stepFrame = 1;
                } else {
                    player.pixelShiftX = 0;
                    enemies[unitIndex].pose -= 8;
                    enemies[unitIndex].stepCount = 0;
                    enemies[unitIndex].attackCounter = 0;
                    enemies[unitIndex].attackPending = 0;
                    enemies[unitIndex].aggressive = false;
                }
                break;
            }
        }
    }

    private void aimUnit(int projectileIndex, int enemyIndex) {
        int dy = 0;
        int dx = 0;
        int spare = 0;
        int step = 0;
        int baseAngle = 0;
        // timer and count are drawing offsets that drawProjectile adds to the position. Only
        // Types 11 and 12 set them here; other types keep whatever the slot holds.
        if (enemies[enemyIndex].type == 11) {
            this.projectiles[projectileIndex].drawOffsetX = -5;
            this.projectiles[projectileIndex].drawOffsetY = -23;
        } else if (enemies[enemyIndex].type == 12) {
            this.projectiles[projectileIndex].drawOffsetX = -7;
            this.projectiles[projectileIndex].drawOffsetY = -28;
        }
        // Type 24 skips this set-up and leaves dx and dy at 0, so it always takes the first
        // axis case below and fires along index 45.
        if (enemies[enemyIndex].type != 24) {
            this.projectiles[projectileIndex].damage = enemies[enemyIndex].power;
            this.projectiles[projectileIndex].x = enemies[enemyIndex].tileX * GameCanvas.tileWidth + 8;
            this.projectiles[projectileIndex].y = enemies[enemyIndex].tileY * GameCanvas.tileHeight + GameCanvas.tileHeight;
            // dx and dy are pixel distances from the unit's cell to the player's cell plus the
            // player's sub-cell offset. A positive dy means the player is lower on the map.
            dx = player.boardX * GameCanvas.tileWidth + player.gridX * GameCanvas.tileWidth - enemies[enemyIndex].tileX * GameCanvas.tileWidth + player.slideX;
            dy = player.boardY * GameCanvas.tileHeight + player.gridY * GameCanvas.tileHeight - enemies[enemyIndex].tileY * GameCanvas.tileHeight + player.slideY;
        }
        // Straight-line shots skip the tangent search. A dx and dy of 0 counts as downwards.
        if (dx == 0 && dy >= 0) {
            this.projectiles[projectileIndex].velocityY = this.angleTable[45].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].velocityX = 0;
            if (enemies[enemyIndex].type == 11) {
                enemies[enemyIndex].pose = 8;
            }
            return;
        }
        if (dx == 0 && dy < 0) {
            this.projectiles[projectileIndex].velocityY = this.angleTable[135].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].velocityX = 0;
            if (enemies[enemyIndex].type == 11) {
                enemies[enemyIndex].pose = 12;
            }
            return;
        }
        if (dy == 0 && dx > 0) {
            this.projectiles[projectileIndex].velocityX = this.angleTable[0].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].velocityY = 0;
            if (enemies[enemyIndex].type == 11) {
                enemies[enemyIndex].pose = 10;
            }
            return;
        }
        if (dy == 0 && dx < 0) {
            this.projectiles[projectileIndex].velocityX = this.angleTable[90].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].velocityY = 0;
            if (enemies[enemyIndex].type == 11) {
                enemies[enemyIndex].pose = 14;
            }
            return;
        }
        // look up the angle step whose tangent brackets dy/dx within the quadrant
        int ratio = dy * 100000 / dx;
        // Table indexes run in 2-degree steps over a full turn. Index 0 points along +x, 45 along
        // +y (down the map), 90 along -x and 135 along -y, as the axis cases above use. Each
        // quadrant starts at its base index.
        if (dx > 0 && dy > 0) {
            baseAngle = 0;
        } else if (dx < 0 && dy > 0) {
            baseAngle = 45;
        } else if (dx < 0 && dy < 0) {
            baseAngle = 90;
        } else if (dx > 0 && dy < 0) {
            baseAngle = 135;
        }
        // If no pair of neighbouring tangents brackets ratio, the loop ends without touching speed
        // or velocityX, and both keep their previous values.
        for (step = 0; step < 45; ++step) {
            if (step == 44 || this.angleTable[step + baseAngle].tanValue > ratio || this.angleTable[step + baseAngle + 1].tanValue < ratio) continue;
            // For type 11 the facing follows the 45-step sector around the firing angle. 22 to
            // 66 gives 8, 67 to 111 gives 14, 112 to 156 gives 12, and 157 and up or below 22
            // gives 10, the same codes the axis cases use.
            if (enemies[enemyIndex].type == 11) {
                if (step + baseAngle >= 112 && step + baseAngle < 157) {
                    enemies[enemyIndex].pose = 12;
                } else if (step + baseAngle >= 157 || step + baseAngle < 22) {
                    enemies[enemyIndex].pose = 10;
                } else if (step + baseAngle < 22 || step + baseAngle >= 67) {
                    if (step + baseAngle >= 67 && step + baseAngle < 112) {
                        enemies[enemyIndex].pose = 14;
                    }
                } else {
                    enemies[enemyIndex].pose = 8;
                }
            }
            // Velocity components are fixed-point. Table values carry a factor of 100000, so
            // sinValue * shotSpeed / 100000 gives whole pixels per tick, truncated toward zero.
            this.projectiles[projectileIndex].velocityY = this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            // The first dropped decimal digit rounds the result away from zero when it is 5 or
            // more. For example, sinValue 70711 with shotSpeed 7 gives 494977, so 4 becomes speed
            // 5, and the product -494977 gives -5.
            if (this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= 9 && this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= 5) {
                this.projectiles[projectileIndex].velocityY++;
            } else if (this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= -9 && this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= -5) {
                this.projectiles[projectileIndex].velocityY--;
            }
            this.projectiles[projectileIndex].velocityX = this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            if (this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= 9 && this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= 5) {
                this.projectiles[projectileIndex].velocityX++;
            } else if (this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= -9 && this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= -5) {
                this.projectiles[projectileIndex].velocityX--;
            }
            return;
        }
    }

	
	private void updateUnits()
	{
		// Timers run twice as long while itemSlots[1] is 5
		int speedFactor = 0;
		// Example: with moveDelay 6 a move waits 6 ticks normally and 12 while itemSlots[1] is 5.
		if(gameState.itemSlots[1] == 5) speedFactor = 1;
		
		// enemyCount must not exceed 10, the length of enemies.
		for(int level = 0; level < gameState.enemyCount; level++)
		{			
			// Units with no health also stop their timers and animation.
			if(enemies[level].hp <= 0) continue;
			
			// While delayed, only the timers advance
			if(enemies[level].stunTimer != 0)
			{
				if(enemies[level].attackCounter < enemies[level].attackDelay + (enemies[level].attackDelay*speedFactor)) enemies[level].attackCounter++;
				if(enemies[level].moveCounter < enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor)) enemies[level].moveCounter++;
				// keyCode counts ticks of delay. With keyCode 3 the unit is frozen for three ticks
				// and moves on the fourth.
				enemies[level].stunTimer--;
				continue;
			}
			
			// A step chosen by tryMove on an earlier tick is committed here, one cell per ±8. A
			// pending step waits while keyCode is nonzero.
			if(enemies[level].shiftX == 8)
			{
				enemies[level].tileX++;
			}
			else if(enemies[level].shiftX == -8)
			{
				enemies[level].tileX--;
			}
			
			if(enemies[level].shiftY == 8)
			{
				enemies[level].tileY++;
			}
			else if(enemies[level].shiftY == -8)
			{
				enemies[level].tileY--;
			}
			
			// Cleared right after the commit so each step is applied once. Values other than ±8
			// are dropped without moving.
			enemies[level].shiftX = 0;
			enemies[level].shiftY = 0;
			
			// Not acting: fall back from the action frames (8-14) to the plain facing (0-6)
			if((enemies[level].attackPending == 0) &&
			   (enemies[level].type != 21))
			{						
				if(enemies[level].pose == 8)
				{
					enemies[level].pose = 0;
				}
				else if(enemies[level].pose == 12)
				{
					enemies[level].pose = 4;
				}
				else if(enemies[level].pose == 10)
				{
					enemies[level].pose = 2;
				}
				else if(enemies[level].pose == 14)
				{
					enemies[level].pose = 6;
				}
			}
			
			// stepFrame starts each tick at 0. It ends at 1 only for type 2 on an odd moveCounter
			// (read before this tick's increment), or when a move below sets it.
			enemies[level].stepFrame = 0;			
			
			if(enemies[level].stepFrame == 0 && enemies[level].type == 2 && enemies[level].moveCounter % 2 != 0)
			{
				enemies[level].stepFrame = 1;
			}
			
			if(enemies[level].attackCounter < enemies[level].attackDelay + (enemies[level].attackDelay*speedFactor)) enemies[level].attackCounter++;
			if(enemies[level].moveCounter < enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor)) enemies[level].moveCounter++;
			
			// moveCounter is not reset here and stops rising at the limit, so updateMonster runs on
			// every tick until something lowers the counter.
			if(enemies[level].moveCounter >= enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor))
			{
				updateMonster(level, enemies[level].moveType);
			}
			
			// attackCounter also stays at its limit once reached, so updateUnit repeats each tick
			// while attackPending is 1.
			if(enemies[level].attackCounter >= enemies[level].attackDelay + (enemies[level].attackDelay*speedFactor) && enemies[level].attackPending == 1)
			{
				updateUnit(level, enemies[level].attackType);
			}
			
			// Animation toggle, skipped on every other pause frame while itemSlots[1] is 5
			if(enemies[level].type == 16 ||
			   enemies[level].type == 23 ||
			   enemies[level].type == 25 ||
			   enemies[level].type == 26)
			{						
				if((gameState.itemTimer%2) != 0 || gameState.itemSlots[1] != 5)
				{
					if(enemies[level].idleFrame == 0)
					{
						enemies[level].idleFrame = 1;
					}
					else
					{
						enemies[level].idleFrame = 0;
					}
				}
			}
			else if(enemies[level].type == 14 || enemies[level].type == 15)
			{
				// Types 14 and 15 animate while not acting. While acting they animate only near
				// the end of the attackDelay wait; with attackDelay 10 that is attackCounter 7 and
				// above.
				// The offset of 4 ignores speedFactor.
				if((enemies[level].attackPending == 0) || (enemies[level].attackCounter > (enemies[level].attackDelay-4)))
				{
					if((gameState.itemTimer%2) != 0 || gameState.itemSlots[1] != 5)
					{
						if(enemies[level].idleFrame == 0)
						{
							enemies[level].idleFrame = 1;
						}
						else
						{
							enemies[level].idleFrame = 0;
						}
					}
				}
			}
			else if(enemies[level].type == 10 || enemies[level].type == 20 || enemies[level].type == 30)
			{
				// Types 10, 20 and 30 animate only in the plain facings 0-6, never in the action
				// frames 8-14.
				if((enemies[level].pose < 8) &&
				   ((gameState.itemTimer%2) != 0 || gameState.itemSlots[1] != 5))
				{
					if(enemies[level].idleFrame == 0)
					{
						enemies[level].idleFrame = 1;
					}
					else
					{
						enemies[level].idleFrame = 0;
					}
				}
			}
		}
	}
	
	// Tries the free neighbouring cells in an order that depends on the preferred direction.
	// homeSafe == 0 allows the moves that steer toward the target area, preference == 1 also
	// sets the facing, moveAnyway == 1 marks the step in stepFrame. With no free cell
	// lastMove becomes 100.
	private boolean tryMove(int cell, int preferredDirection, int homeSafe, int preference, int moveAnyway)
	{
		// preferredDirection uses the pose numbering: 4 tries y-1 first, 0 tries y+1, 6
		// tries x-1 and 2 tries x+1. Any other value returns false and leaves lastMove as it was.
		if(preferredDirection == 4)
		{
			// A cell is passable when its value is below player.blockLevel. The bounds keep y-1 and
			// y+1 within 2..rows-2 and x-1 and x+1 within 0..columns-1, so the neighbour lookups
			// stay inside cells as long as the unit itself is.
			if( (enemies[cell].tileY > 2) &&
				(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
				(enemies[cell].lastMove != 4) )
			{
				if(preference == 1)
				{
					enemies[cell].pose = 4;
				}

				// lastMove records the last step: 0 for y-1, 4 for y+1, 6 for x+1 and 2 for x-1.
				// The "lastMove != ..." checks refuse the step that would undo the last one, so a
				// unit does not turn straight back while another listed cell is free.
				enemies[cell].lastMove = 0;
				// tileX and tileY are not changed here. updateUnits applies the pending ±8 on the
				// unit's next tick without a stunTimer delay.
				enemies[cell].shiftY = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}
			
			else if((enemies[cell].tileX < (player.boardWidth - 1) ) &&
					(player.boardX + player.gridX - enemies[cell].tileX > 0) && 
					(player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) &&
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 2))
			{
				if(preference == 1)
				{
					enemies[cell].pose = 2;
				}

				enemies[cell].lastMove = 6;
				enemies[cell].shiftX = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}
			
			else if( (enemies[cell].tileX > 0) && 
					 (player.boardX + player.gridX - enemies[cell].tileX >= 0) && 
					 (player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) &&
					 (homeSafe == 0) && 
					 (enemies[cell].lastMove == 2) )
			{
				if(preference == 1)
				{
					enemies[cell].pose = 6;
				}

				enemies[cell].lastMove = 2;
				enemies[cell].shiftX = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}
			
			else if((enemies[cell].tileX > 0) && 
					(player.boardX + player.gridX - enemies[cell].tileX < 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) &&
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 6)) 
			{
				if(preference == 1)
				{
					enemies[cell].pose = 6;
				}
				
				enemies[cell].lastMove = 2;

				enemies[cell].shiftX = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;

			}

			else if( (enemies[cell].tileX < (player.boardWidth - 1)) &&
					 (player.boardX + player.gridX - enemies[cell].tileX <= 0) && 
					 (player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
					 (homeSafe == 0) && 
					 (enemies[cell].lastMove == 6) )
			{
				if(preference == 1)
				{
					enemies[cell].pose = 2;
				}
				
				enemies[cell].lastMove = 6;

				enemies[cell].shiftX = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}

			else if( (enemies[cell].tileX < (player.boardWidth - 1)) && 
					 (player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
					 (enemies[cell].lastMove != 2) )
			{	
				if(preference == 1)
				{
					enemies[cell].pose = 2;
				}

				enemies[cell].lastMove = 6;

				enemies[cell].shiftX = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}

			else if((enemies[cell].tileY < (player.boardHeight - 2)) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) && 
					(enemies[cell].lastMove != 0) )
			{
				if(preference == 1)
				{
					enemies[cell].pose = 0;
				}

				enemies[cell].lastMove = 4;

				enemies[cell].shiftY = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}

			else if((enemies[cell].tileX > 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
					(enemies[cell].lastMove != 6) )
			{
				if(preference == 1)
				{
					enemies[cell].pose = 6;
				}

				enemies[cell].lastMove = 2;

				enemies[cell].shiftX = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}
			else 
			{
				// 100 matches none of the direction codes, so on the next call every "!=" check
				// passes and every "==" check fails. Any free cell can then be taken, including a
				// reversal.
				enemies[cell].lastMove = 100;
				return false;
			}
		}

		// Same order as the 4 case with the vertical ends swapped: y+1 is tried first and y-1 only
		// as a late fallback.
		if(preferredDirection == 0)
		{
			if((enemies[cell].tileY < (player.boardHeight - 2)) && 
			   (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) && 
			   (enemies[cell].lastMove != 0))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;

				if(moveAnyway == 1) enemies[cell].stepFrame = 1;

				return true;
			}

			else if((enemies[cell].tileX < (player.boardWidth - 1)) && 
					(player.boardX + player.gridX - enemies[cell].tileX > 0) && 
					(player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 2))
			{
				if(preference == 1) enemies[cell].pose = 2;
				
				enemies[cell].lastMove = 6;
				
				enemies[cell].shiftX = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}
			
			else if((enemies[cell].tileX > 0) && 
					(player.boardX + player.gridX - enemies[cell].tileX >= 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove == 2))
			{
				if(preference == 1) enemies[cell].pose = 6;
				
				enemies[cell].lastMove = 2;
				
				enemies[cell].shiftX = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}
			
			else if((enemies[cell].tileX > 0) &&
					(player.boardX + player.gridX - enemies[cell].tileX < 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 6))
			{
				if(preference == 1) enemies[cell].pose = 6;
				
				enemies[cell].lastMove = 2;
				
				enemies[cell].shiftX = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileX < (player.boardWidth - 1)) && 
					(player.boardX + player.gridX - enemies[cell].tileX <= 0) &&
					(player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove == 6))
			{
				if(preference == 1) enemies[cell].pose = 2;
				
				enemies[cell].lastMove = 6;
				
				enemies[cell].shiftX = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileX < (player.boardWidth - 1)) && 
					(player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
					(enemies[cell].lastMove != 2))
			{
				if(preference == 1) enemies[cell].pose = 2;
				
				enemies[cell].lastMove = 6;
				
				enemies[cell].shiftX = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
					(enemies[cell].lastMove != 4))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;

				enemies[cell].shiftY = -8;

				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileX > 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
					(enemies[cell].lastMove != 6))
			{
				if(preference == 1) enemies[cell].pose = 6;
				
				enemies[cell].lastMove = 2;
				
				enemies[cell].shiftX = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}
			else 
			{
				enemies[cell].lastMove = 100;
				return false;
			}
		}

		// x-1 first, then the same steering as above on the y axis.
		if(preferredDirection == 6)
		{
			if((enemies[cell].tileX > 0) && 
			   (player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
			   (enemies[cell].lastMove != 6))
			{
				if(preference == 1) enemies[cell].pose = 6;
				
				enemies[cell].lastMove = 2;
				
				enemies[cell].shiftX = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY < (player.boardHeight - 2)) && 
					(player.boardY + player.gridY - enemies[cell].tileY > 0) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 0))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
				    (player.boardY + player.gridY - enemies[cell].tileY >= 0) && 
				    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
				    (homeSafe == 0) && 
				    (enemies[cell].lastMove == 0))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;
				
				enemies[cell].shiftY = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
				    (player.boardY + player.gridY - enemies[cell].tileY < 0) && 
				    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
				    (homeSafe == 0) && 
				    (enemies[cell].lastMove != 4))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;
				
				enemies[cell].shiftY = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
				    (player.boardY + player.gridY - enemies[cell].tileY <= 0) && 
				    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
				    (homeSafe == 0) && 
				    (enemies[cell].lastMove == 4) && 
					(enemies[cell].tileY < (player.boardHeight - 2)))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
			  	    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
			  	    (enemies[cell].lastMove != 4))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;
				
				enemies[cell].shiftY = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileX < (player.boardWidth - 1)) &&
				     (player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) &&
				     (enemies[cell].lastMove != 2))
			{
				if(preference == 1) enemies[cell].pose = 2;
				
				enemies[cell].lastMove = 6;
				
				enemies[cell].shiftX = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if( (enemies[cell].tileY < (player.boardHeight - 2)) &&
				     (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) &&
				     (enemies[cell].lastMove != 0))
			{
				if(preference == 1) enemies[cell].pose = 0;
				enemies[cell].lastMove = 4;
				enemies[cell].shiftY = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}
			else
			{
				enemies[cell].lastMove = 100;
				return false;
			}
		}

		if(preferredDirection == 2)
		{
			if((enemies[cell].tileX < (player.boardWidth - 1)) && 
			   (player.cellGrid[enemies[cell].tileX+1][enemies[cell].tileY] < player.blockLevel) && 
			   (enemies[cell].lastMove != 2))
			{
				if(preference == 1) enemies[cell].pose = 2;
				
				enemies[cell].lastMove = 6;
				
				enemies[cell].shiftX = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY < (player.boardHeight - 2)) && 
				    (player.boardY + player.gridY - enemies[cell].tileY > 0) && 
				    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) && 
				    (homeSafe == 0) && 
				    (enemies[cell].lastMove != 0))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
			        (player.boardY + player.gridY - enemies[cell].tileY >= 0) && 
				    (player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
				    (homeSafe == 0) && 
				    (enemies[cell].lastMove == 0))
			{
				if(preference == 1)
				{
					enemies[cell].pose = 4;
				}

				enemies[cell].lastMove = 0;

				enemies[cell].shiftY = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].stepFrame = 1;
				}

				return true;
			}

			else if((enemies[cell].tileY > 2) &&
					(player.boardY + player.gridY - enemies[cell].tileY < 0) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
					(homeSafe == 0) && 
					(enemies[cell].lastMove != 4))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;
				
				enemies[cell].shiftY = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
					(player.boardY + player.gridY - enemies[cell].tileY <= 0) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
					(homeSafe == 0) && 
				    (enemies[cell].lastMove == 4) && 
				    (enemies[cell].tileY < (player.boardHeight - 2)))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
	
				return true;
			}

			else if((enemies[cell].tileY < (player.boardHeight - 2)) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY+1] < player.blockLevel) && 
					(enemies[cell].lastMove != 0))
			{
				if(preference == 1) enemies[cell].pose = 0;
				
				enemies[cell].lastMove = 4;
				
				enemies[cell].shiftY = 8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileX > 0) && 
					(player.cellGrid[enemies[cell].tileX-1][enemies[cell].tileY] < player.blockLevel) && 
					(enemies[cell].lastMove != 6))
			{
				if(preference == 1) enemies[cell].pose = 6;
				
				enemies[cell].lastMove = 2;
				
				enemies[cell].shiftX = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}

			else if((enemies[cell].tileY > 2) && 
					(player.cellGrid[enemies[cell].tileX][enemies[cell].tileY-1] < player.blockLevel) && 
					(enemies[cell].lastMove != 4))
			{
				if(preference == 1) enemies[cell].pose = 4;
				
				enemies[cell].lastMove = 0;
				
				enemies[cell].shiftY = -8;
				
				if(moveAnyway == 1) enemies[cell].stepFrame = 1;
				
				return true;
			}
			else 
			{
				enemies[cell].lastMove = 100;
				return false;
			}
		}
		else return false;
	}

  // tile height in pixels

    // Runs one AI step for enemy `id`; `action` selects its behaviour
    private void updateMonster(int id, int action) {
        // id must index a filled slot of enemies. Action values outside 11 to 16 and 20 do nothing
        // beyond clearing moveCounter.
        int dx = 0, dy = 0;
        // Only cases 11 and 13 read rand; 0 picks horizontal first, any other value vertical
        // first.
        int rand = randomUpTo(1);
        // moveCounter is cleared on every step. Only outcomes where the counter has reached
        // attackDelay copy moveDelay into it, so all other outcomes leave it at 0.
        enemies[id].moveCounter = 0;

        switch (action) {
            case 11:
                if (enemies[id].attackPending != 0) {
                    break;
                }
                if (enemies[id].attackCounter >= enemies[id].attackDelay) {
                    enemies[id].moveCounter = enemies[id].moveDelay;
                    // The player's tile is posX + centerX by posY + centerY. The enemy's tile is
                    // tileX by tileY. The ±3 test on both axes is a 7 by 7 square.
                    if (player.boardX + player.gridX - enemies[id].tileX >= -3 && player.boardX + player.gridX - enemies[id].tileX <= 3 && player.boardY + player.gridY - enemies[id].tileY >= -3 && player.boardY + player.gridY - enemies[id].tileY <= 3) {
                        // --- Start attacking if a projectile slot is free ---
                        for (int i = 0; i < 10; i++) {
                            // Only the first 10 of the 20 projectile slots are scanned. The slot
                            // is not claimed here; only attackPending changes.
                            if (projectiles[i].kind == 0) {
                                enemies[id].attackPending = 1;
                                return;
                            }
                        }
                        // With no free slot, attackPending and attackCounter stay as they are, so
                        // the same check repeats on the next step.
                        break;
                    } else {
                        // --- Reset counter if player out of range ---
                        enemies[id].attackCounter = 0;
                        return;
                    }
                }
                // --- Approach player: move horizontally or vertically first based on rand ---
                if (rand == 0) {
                    // Direction codes as the chase tests use them: 6 toward a lower column, 2
                    // toward a higher column, 4 toward a lower row, 0 toward a higher row.
                    if (player.boardX + player.gridX - enemies[id].tileX < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.boardY + player.gridY - enemies[id].tileY < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].attackPending = 0;
                return;

            // Unlike cases 11 and 13, this case does not skip when attackPending is already
            // nonzero. A failed slot search returns without resetting attackPending.
            case 12: {
                int ran = randomUpTo(3);
                if (enemies[id].attackCounter >= enemies[id].attackDelay) {
                    enemies[id].moveCounter = enemies[id].moveDelay;
                    if (player.boardX + player.gridX - enemies[id].tileX >= -3 && player.boardX + player.gridX - enemies[id].tileX <= 3 && player.boardY + player.gridY - enemies[id].tileY >= -3 && player.boardY + player.gridY - enemies[id].tileY <= 3) {
                        // --- Start attacking if a projectile slot is free ---
                        for (int i = 0; i < 10; i++) {
                            if (projectiles[i].kind == 0) {
                                enemies[id].attackPending = 1;
                                return;
                            }
                        }
                        return;
                    } else {
                        enemies[id].attackCounter = 0;
                        return;
                    }
                }
                // When aggressive is true, the axis order comes from ran, not rand: 0 goes
                // horizontal first and any other value goes vertical first. The stop zone there is
                // ±4.
                if (!enemies[id].aggressive) { // simple patrol branch
                    // --- Random patrol: move in one of 4 directions with bound checking ---
                    if (ran == 0) {
                        // Upward moves happen only from row 3 or lower, so this branch never takes
                        // the enemy above row 2. The other three checks stop at the map edges.
                        if (enemies[id].tileY > 2) {
                            tryMove(id, 4, 0, 1, 0);   // up
                        } else {
                            tryMove(id, 0, 0, 1, 0);
                        }
                    } else if (ran == 1) {
                        if (enemies[id].tileY < player.boardHeight - 1) {
                            tryMove(id, 0, 0, 1, 0);
                        } else {
                            tryMove(id, 4, 0, 1, 0);
                        }
                    } else if (ran == 2) {
                        if (enemies[id].tileX > 0) {
                            tryMove(id, 6, 0, 1, 0);
                        } else {
                            tryMove(id, 2, 0, 1, 0);
                        }
                    } else if (ran == 3) {
                        if (enemies[id].tileX < player.boardWidth - 1) {
                            tryMove(id, 2, 0, 1, 0);
                        } else {
                            tryMove(id, 6, 0, 1, 0);
                        }
                    }
                } else if (ran == 0) { // aggressive==true: chase using rand axis priority
                    // --- Chase player with slightly wider deadzone, random horizontal vs vertical priority ---
                    if (player.boardX + player.gridX - enemies[id].tileX < -4) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 4) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY < -4) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 4) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.boardY + player.gridY - enemies[id].tileY < -4) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 4) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -4) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 4) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].attackPending = 0;
                return;
            }

            // --- Case 13: approach, then attack when in line with the player ---
            case 13:
                if (enemies[id].attackPending != 0) {
                    break;
                }
                // The row test comes first, so a player on the enemy's own tile gets pose 2.
                if (player.boardY + player.gridY - enemies[id].tileY == 0) {
                    // --- Player on same row: attack when close, else move horizontally ---
                    if (player.boardX + player.gridX - enemies[id].tileX >= -3 && player.boardX + player.gridX - enemies[id].tileX <= 3) {
                        // Shape values mirror the direction codes: 2 right, 6 left, 0 down, 4 up.
                        if (player.boardX + player.gridX - enemies[id].tileX >= 0) {
                            enemies[id].pose = 2;
                        } else {
                            enemies[id].pose = 6;
                        }
                        // Here an attack needs neither a full counter nor a free projectile slot,
                        // unlike cases 11 and 12.
                        enemies[id].moveCounter = enemies[id].moveDelay;
                        enemies[id].attackPending = 1;
                        return;
                    }
                    if (player.boardX + player.gridX - enemies[id].tileX < -3) {
                        tryMove(id, 6, 0, 1, 0);
                        enemies[id].attackPending = 0;
                        return;
                    }
                    if (player.boardX + player.gridX - enemies[id].tileX > 3) {
                        tryMove(id, 2, 0, 1, 0);
                        enemies[id].attackPending = 0;
                        return;
                    }
                    break;
                }
                if (player.boardX + player.gridX - enemies[id].tileX == 0) {
                    // --- Player on same column: attack when close, else move vertically ---
                    if (player.boardY + player.gridY - enemies[id].tileY >= -3 && player.boardY + player.gridY - enemies[id].tileY <= 3) {
                        if (player.boardY + player.gridY - enemies[id].tileY >= 0) {
                            enemies[id].pose = 0;
                        } else {
                            enemies[id].pose = 4;
                        }
                        enemies[id].moveCounter = enemies[id].moveDelay;
                        enemies[id].attackPending = 1;
                        return;
                    }
                    if (player.boardY + player.gridY - enemies[id].tileY < -3) {
                        tryMove(id, 4, 0, 1, 0);
                        enemies[id].attackPending = 0;
                        return;
                    }
                    if (player.boardY + player.gridY - enemies[id].tileY > 3) {
                        tryMove(id, 0, 0, 1, 0);
                        enemies[id].attackPending = 0;
                        return;
                    }
                    break;
                }
                // --- Approach player: random axis priority ---
                if (rand == 0) {
                    if (player.boardX + player.gridX - enemies[id].tileX < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.boardY + player.gridY - enemies[id].tileY < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].attackPending = 0;
                return;

            // --- Case 14, 15, 16: close-range attacker ---
            case 14:
            case 15:
            case 16:
                // An attack needs the same column within one row, or the same row within one
                // column. The pose is 2 whichever side the player is on.
                if (player.boardX + player.gridX - enemies[id].tileX == 0 && player.boardY + player.gridY - enemies[id].tileY >= -1 && player.boardY + player.gridY - enemies[id].tileY <= 1) {
                    enemies[id].pose = 2;
                    enemies[id].moveCounter = enemies[id].moveDelay;
                    enemies[id].attackPending = 1;
                } else if (player.boardY + player.gridY - enemies[id].tileY == 0 && player.boardX + player.gridX - enemies[id].tileX >= -1 && player.boardX + player.gridX - enemies[id].tileX <= 1) {
                    enemies[id].pose = 2;
                    enemies[id].moveCounter = enemies[id].moveDelay;
                    enemies[id].attackPending = 1;
                } else if (enemies[id].chaseAxis == 0) {
                    enemies[id].pose = 0;
                    enemies[id].attackPending = 0;
                    if (player.boardX + player.gridX - enemies[id].tileX > 1) {
                        tryMove(id, 2, 0, 0, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -1) {
                        tryMove(id, 6, 0, 0, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 1) {
                        tryMove(id, 0, 0, 0, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY < -1) {
                        tryMove(id, 4, 0, 0, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY != 0 && player.boardX + player.gridX - enemies[id].tileX != 0) {
                        if (player.boardX + player.gridX - enemies[id].tileX > 0) {
                            tryMove(id, 2, 0, 0, 0);
                        } else if (player.boardX + player.gridX - enemies[id].tileX < 0) {
                            tryMove(id, 6, 0, 0, 0);
                        }
                    }
                } else {
                    enemies[id].pose = 0;
                    enemies[id].attackPending = 0;
                    if (player.boardY + player.gridY - enemies[id].tileY < -1) {
                        tryMove(id, 4, 0, 0, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 1) {
                        tryMove(id, 0, 0, 0, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -1) {
                        tryMove(id, 6, 0, 0, 0);
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 1) {
                        tryMove(id, 2, 0, 0, 0);
                    } else if (player.boardY + player.gridY - enemies[id].tileY != 0 && player.boardX + player.gridX - enemies[id].tileX != 0) {
                        if (player.boardY + player.gridY - enemies[id].tileY > 0) {
                            tryMove(id, 0, 0, 0, 0);
                        } else if (player.boardY + player.gridY - enemies[id].tileY < 0) {
                            tryMove(id, 4, 0, 0, 0);
                        }
                    }
                }
                // This final test overrides the pose set above. Pose 2 survives only with both
                // offsets within ±2, attackPending 1 and attackCounter above attackDelay - 4. With
                // attackDelay 10, attackCounter must be at least 7. Every movement branch set
                // attackPending to 0, so a moving enemy always ends with pose 0.
                if (player.boardY + player.gridY - enemies[id].tileY < -2 || player.boardY + player.gridY - enemies[id].tileY > 2 || player.boardX + player.gridX - enemies[id].tileX < -2 || player.boardX + player.gridX - enemies[id].tileX > 2 || enemies[id].attackPending != 1 || enemies[id].attackCounter <= enemies[id].attackDelay - 4) {
                    enemies[id].pose = 0;
                    return;
                }
                enemies[id].pose = 2;
                return;

            // --- Case 20: chase the player until the counter runs out ---
            case 20:
                // A full counter switches to attack with no range or slot check. moveCounter keeps
                // the 0 set above.
                if (enemies[id].attackCounter >= enemies[id].attackDelay) {
                    enemies[id].attackPending = 1;
                    return;
                }
                if (enemies[id].chaseAxis == 0) {
                    // --- Chase player, horizontal axis first ---
                    if (player.boardX + player.gridX - enemies[id].tileX > 1) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -1) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 1) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY < -1) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY == 0 || player.boardX + player.gridX - enemies[id].tileX == 0) {
                        break;
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 0) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.boardX + player.gridX - enemies[id].tileX < 0) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    }
                } else {
                    // --- Chase player, vertical axis first ---
                    if (player.boardY + player.gridY - enemies[id].tileY < -1) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 1) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.boardX + player.gridX - enemies[id].tileX < -1) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    } else if (player.boardX + player.gridX - enemies[id].tileX > 1) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY == 0 || player.boardX + player.gridX - enemies[id].tileX == 0) {
                        break;
                    } else if (player.boardY + player.gridY - enemies[id].tileY > 0) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.boardY + player.gridY - enemies[id].tileY < 0) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    }
                }

                break;
            default:
                break;
        }

    }

    // render the visible tile grid
    private void drawTiles(Graphics g) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;

        for (int col = player.boardX; col < player.boardX + visibleColumns; col++) {
            for (int row = player.boardY; row < player.boardY + visibleRows; row++) {
                int tileX;
                // Indices shift back by one, so drawing covers posX-1 up to posX+visibleColumns-2.
                // At index 0 no shift is possible, so the first two passes both draw tile 0 at the
                // same spot.
                if (col != 0) {
                    tileX = col - 1;
                } else {
                    tileX = col;
                }
                int tileY;
                if (row != 0) {
                    tileY = row - 1;
                } else {
                    tileY = row;
                }
                // Tiles take scrollOffsetX, shakeX and pixelShiftX horizontally, but shakeY is not
                // added vertically.
                int drawX = (tileX - player.boardX) * tileWidth + player.scrollOffsetX + player.shakeX + player.pixelShiftX;
                int drawY = (tileY - player.boardY) * tileHeight + player.scrollOffsetY;
                // tile sheet holds 6 tiles per row; tile ids start at 1
                int srcX = (player.cellGrid[tileX][tileY] - 1) % 6 * tileWidth;
                int srcY = (player.cellGrid[tileX][tileY] - 1) / 6 * tileHeight;
                // Id 0 is an empty cell and is never drawn.
                if (player.cellGrid[tileX][tileY] != 0 && tileX < player.boardWidth && tileY < player.boardHeight) {
                    drawImageClipped(g, drawX, drawY, tileWidth, tileHeight, gameState.tileSheet, srcX, srcY);
                }
            }
        }
    }

    // draw the rings around the first enemy and trigger it once the player is inside them
    private void drawPointer(Graphics g) {
        // Only attackType 20 does anything. While activeSkill is 0 each call draws the rings and
        // tests the player; otherwise enemy 0 is reset.
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int angle = 0;
        int quadrantBase = 0;
        int step = 0;
        switch (enemies[0].attackType) {
            case 20:
                if (gameState.activeSkill == 0) {
                    int maxIdx;
                    if (gameState.phase == 1) {
                        maxIdx = 14;
                    } else
                    if (gameState.phase == 3) {
                        maxIdx = 14;
                    } else {
                        maxIdx = 20;
                    }
                    g.setColor(102, 153, 204);
                    int cx = (enemies[0].tileX - player.boardX) * tileWidth + player.scrollOffsetX + player.shakeX + 6;
                    int cy = (enemies[0].tileY - player.boardY) * tileHeight + player.scrollOffsetY + player.shakeY + 32;
                    for (int ringIndex = 0; ringIndex < maxIdx; ringIndex++) {
                        // The radius is 3 * ringIndex, so 14 rings span 0 to 39 pixels and 20
                        // rings span 0 to 57. Ring 0 has radius 0.
                        int r = ringIndex * 2 + ringIndex;
                        Utils.drawArcSafe(g, cx - r, cy - r, r * 2, r * 2, 0, 360);
                    }
                    // These are the pixel offsets of the player's pivot from the enemy's tile,
                    // with 6 and 24 subtracted. The ring centre uses +6 and +32 plus the scroll and
                    // shake offsets.
                    int dx = player.boardX * tileWidth + player.gridX * tileWidth - enemies[0].tileX * tileWidth + player.slideX - 6;
                    int dy = player.boardY * tileHeight + player.gridY * tileHeight - enemies[0].tileY * tileHeight + player.slideY - 24;
                    // distance from the ring centre, looked up in the angle table
                    if (dx == 0 && dy >= 0) {
                        angle = dy * 100000 / angleTable[45].sinValue;
                    } else
                    if (dx == 0 && dy < 0) {
                        angle = dy * 100000 / angleTable[135].sinValue;
                    } else
                    if (dy == 0 && dx > 0) {
                        angle = dx * 100000 / angleTable[0].cosValue;
                    } else
                    if (dy == 0 && dx < 0) {
                        angle = dx * 100000 / angleTable[90].cosValue;
                    } else {
                        // The slope is scaled by 100000, so dx 20 and dy 10 give 50000. dy must
                        // stay within about ±2147 pixels, because the rounding test multiplies it
                        // by 1000000 in int.
                        int angleStepIndex = dy * 100000 / dx;
                        // Each sign pair selects its own 45-entry block of angleTable: 0, 45, 90
                        // or 135.
                        if (dx > 0 && dy > 0) {
                            quadrantBase = 0;
                        } else
                        if (dx < 0 && dy > 0) {
                            quadrantBase = 45;
                        } else
                        if (dx < 0 && dy < 0) {
                            quadrantBase = 90;
                        } else {
                            quadrantBase = dx > 0 && dy < 0 ? 135 : quadrantBase;
                        }
                        // i stops at 43 because entry i+1 is also read. If no pair of thresholds
                        // brackets the slope, angle stays 0, and 0 always passes the trigger check
                        // below.
                        for (int i = 0; i < 45; i++) {
                            if ((i == 44 || angleTable[i + quadrantBase].tanValue > angleStepIndex || angleTable[i + quadrantBase + 1].tanValue < angleStepIndex)) continue;
                            angle = dy * 100000 / angleTable[i + quadrantBase].sinValue;
                            // The digit after the last kept place decides rounding. Java's % keeps
                            // the dividend's sign, so 1237 gives 123 and digit 7, rounded to 124,
                            // while -1237 gives -123 and digit -7, rounded to -124.
                            if (dy * 1000000 / angleTable[i + quadrantBase].sinValue % 10 <= 9 && dy * 1000000 / angleTable[i + quadrantBase].sinValue % 10 >= 5) {
                                angle++;
                                break;
                            }
                            // Positive digits 0 to 4 and negative digits 0 to -4 all stop here
                            // with the value unchanged.
                            if (dy * 1000000 / angleTable[i + quadrantBase].sinValue % 10 < -9 || dy * 1000000 / angleTable[i + quadrantBase].sinValue % 10 > -5) break;
                            angle--;
                            break;
                        }
                    }
                    // The limit is (maxIdx+1)*3, so 45 pixels for 14 rings and 63 for 20. That is
                    // two ring steps past the outermost drawn ring. applyEnemyAttack runs on every call
                    // while the player is inside and the game is not paused.
                    if (!paused && angle < (maxIdx + 1) * 2 + (maxIdx + 1)) {
                        applyEnemyAttack(0, enemies[0].attackType);
                    }
                    // Resets the colour to black after the ring colour.
                    g.setColor(0);
                    return;
                }
                // This repeats on every call while activeSkill is nonzero and attackType is still
                // 20, so pose drops by 8 each time.
                player.pixelShiftX = 0;
                enemies[0].pose -= 8;
                enemies[0].stepCount = 0;
                enemies[0].attackCounter = 0;
                enemies[0].attackPending = 0;
                enemies[0].aggressive = false;
                break;
            default:
                break;
        }
    }

  
  private void drawEnemy(Graphics g, int enemyIndex) {
		int posX = 0, posY = 0;
		short width = 0, height = 0;
		short regionX = 0, regionY = 0;
		int shakeOffset;

		// One-pixel horizontal jitter while the counter is between 1 and 9
		if (this.enemies[enemyIndex].stunTimer != 0 && this.enemies[enemyIndex].stunTimer < 10) {
			shakeOffset = enemies[enemyIndex].stunTimer % 2;
		} else {
			shakeOffset = 0;
		}
		if (enemies[enemyIndex].type != 10
			&& enemies[enemyIndex].type != 20
			&& enemies[enemyIndex].type != 30) {
			
			if (enemies[enemyIndex].type == 14
				|| enemies[enemyIndex].type == 15
				|| enemies[enemyIndex].type == 16) {
				// For types 14 to 16 the two block bases agree, e.g. type 15 gives (5-1)*16 = 64
				// and (15-11)*16 = 64. The pivot frame adds idleFrame but ignores stepFrame, while
				// size and source add both.
				posX = ((enemies[enemyIndex].tileX - player.boardX) * tileWidth + tileWidth / 2)
					- gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16 + enemies[enemyIndex].pose) + enemies[enemyIndex].idleFrame].anchorX
					+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX;
					
				posY = ((enemies[enemyIndex].tileY - player.boardY) * tileHeight + tileHeight)
					- gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16 + enemies[enemyIndex].pose) + enemies[enemyIndex].idleFrame].anchorY
					+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
					
				width = gameState.particles[((enemies[enemyIndex].type - 11) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame + enemies[enemyIndex].idleFrame].drawWidth;
				height = gameState.particles[((enemies[enemyIndex].type - 11) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame + enemies[enemyIndex].idleFrame].drawHeight;
				
				regionX = gameState.particles[((enemies[enemyIndex].type - 11) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame + enemies[enemyIndex].idleFrame].sourceX;
				regionY = gameState.particles[((enemies[enemyIndex].type - 11) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame + enemies[enemyIndex].idleFrame].sourceY;
				
			} else if (enemies[enemyIndex].type < 20) {
			
				posX = ((enemies[enemyIndex].tileX - player.boardX) * tileWidth + tileWidth / 2)
					- gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16 + enemies[enemyIndex].pose) + enemies[enemyIndex].stepFrame].anchorX
					+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX;
					
				posY = ((enemies[enemyIndex].tileY - player.boardY) * tileHeight + tileHeight)
					- gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16 + enemies[enemyIndex].pose) + enemies[enemyIndex].stepFrame].anchorY
					+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;

				width = gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawWidth;
				height = gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawHeight;
				
				regionX = gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceX; 
				regionY = gameState.particles[((enemies[enemyIndex].type % 10 - 1) * 16) + enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceY; 
			}
			
		} else {
			// Types 10, 20 and 30 take frames from gameState.enemies. Here idleFrame shifts the
			// sprite down by that many pixels instead of choosing a frame.
			posX = ((enemies[enemyIndex].tileX - player.boardX) * tileWidth + tileWidth / 2)
				- gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorX
				+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX;
				
			posY = (((enemies[enemyIndex].tileY - player.boardY) * tileHeight + tileHeight)
				- gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorY
				+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY)
				+ enemies[enemyIndex].idleFrame;
				
			width = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawWidth;
			height = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawHeight;
			
			regionX = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceX;
			regionY = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceY;
		}
		
		// Type 13 shares the image of type 12
		if (enemies[enemyIndex].type == 13) {
			drawImageClipped(g, posX + shakeOffset, posY,
							width, height,
							gameState.frameImages[enemies[enemyIndex].type - 1],
							regionX, regionY);
		} else {
			drawImageClipped(g, posX + shakeOffset, posY,
							width, height,
							gameState.frameImages[enemies[enemyIndex].type],
							regionX, regionY);
		}
		
		// Type 13 with pose 8 or above also draws the first frame of its block, offset 2 px, from
		// source corner 0,0.
		if (enemies[enemyIndex].type == 13
			&& enemies[enemyIndex].pose >= 8) {
			drawImageClipped(g, posX + shakeOffset + 2, posY + 2,
							gameState.particles[((enemies[enemyIndex].type - 11) * 16)].drawWidth, gameState.particles[((enemies[enemyIndex].type - 11) * 16)].drawHeight,
							gameState.frameImages[enemies[enemyIndex].type - 1],
							0, 0);
		}
		
		// Type 21 in pose 0 draws no status.
		if (!(enemies[enemyIndex].type == 21
			&& enemies[enemyIndex].pose == 0)) {
			drawEnemyStatus(g, enemyIndex, posY);
		}
	}

	private void drawEnemyBlast(Graphics g, int enemyIndex) {
		int posX = 0;
		int posY = 0;
		short clipWidth = 0;
		int height = 0;
		int centerX = 0;
		int centerY = 0;
		int clipHeight = 0;
		short regionX = 0;
		short regionY = 0;
		
		// The column height in blastHeight rises by 2 per frame while blastFalling is 0. Once it
		// reaches the sprite's anchorY + 3, blastFalling flips to 1 and the height falls by 2 per
		// frame.
		if (gameState.blastHeight >= (gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorY + 3)) {
			gameState.blastFalling = 1;
		}
		
		if (gameState.blastFalling == 0) {
			gameState.blastHeight += 2;
		} else {
			gameState.blastHeight -= 2;
		}

		g.setColor(0x000000);
		
		centerX = (((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2))
			+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX;
			
		centerY = (((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight)
			+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
			
		// The ellipses are 4 px wider than the sprite on each side, e.g. sprite width 20 gives
		// half-width 12 and a 24 px span.
		height = (gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawWidth / 2) + 2;
		
		Utils.fillArcSafe(g, centerX - height,
						centerY - 4,
						height * 2, 8, 0, 360);
		for (int i = 0; i < gameState.blastHeight; i++) {
			drawHLine(g, ((centerX - height)), ((centerY - 4) + 4) - i, ((centerX + height) - (centerX - height)));
		}
		Utils.fillArcSafe(g, centerX - height,
						(((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight) + player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY - gameState.blastHeight - 4,
						height * 2, 8, 0, 360);

		if (gameState.blastFalling == 0
			&& gameState.blastHeight < gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorY) {
			if (enemies[enemyIndex].type == 10
				|| enemies[enemyIndex].type == 20
				|| enemies[enemyIndex].type == 30) {
				posX = ((enemies[enemyIndex].tileX - player.boardX) * tileWidth + tileWidth / 2)
					- gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorX
					+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX;
					
				posY = ((enemies[enemyIndex].tileY - player.boardY) * tileHeight + tileHeight)
					- gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].anchorY
					+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
					
				clipWidth = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawWidth;		
				clipHeight = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].drawHeight - gameState.blastHeight;
				regionX = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceX; 
				regionY = gameState.enemies[enemies[enemyIndex].pose + enemies[enemyIndex].stepFrame].sourceY;
			}
			
			// While rising, only the sprite's top height minus blastHeight rows are shown. Types
			// other than 10, 20 and 30 draw with zero size.
			drawImageClipped(g, posX, posY,
							clipWidth, clipHeight,
							gameState.frameImages[enemies[enemyIndex].type],
							regionX, regionY);
		}
		
		// The reset fires only when the falling height lands exactly on 0. That holds only if
		// blastHeight starts even, since an odd value would step from 1 to -1. Score goes through
		// slot 0's scoreReward whatever enemyIndex is.
		if (gameState.blastHeight == 0) {
			enemies[enemyIndex].fadeTimer = 0;
			gameState.speedLevel = 0;
			enemies[0].hp = 0;
			
			gameState.totalScore += enemies[0].scoreReward;
			gameState.monsterPoints += enemies[0].scoreReward;
			
			// This subtracts expPerLevel only once per call. With expPerLevel 100 and exp 130,
			// levelUps goes up by 1 and exp becomes 30, but 230 would leave 130.
			if (gameState.exp >= gameState.expPerLevel) {
				gameState.levelUps++;
				
				gameState.exp -= gameState.expPerLevel;
				gameState.hp = gameState.maxHp;
				gameState.redrawExpBar = 1;
				gameState.redrawHpBar = 1;
			}
		}
	}
	
	private void drawEnemyStatus(Graphics g, int enemyIndex, int spriteTop) {
		int shakeOffset = 0;
		
		if (enemies[enemyIndex].stunTimer != 0 && enemies[enemyIndex].stunTimer < 10) {
			shakeOffset = enemies[enemyIndex].stunTimer % 2;
		} else {
			shakeOffset = 0;
		}
		if (enemies[enemyIndex].hit) {
			enemies[enemyIndex].speedPercent = 100;
			// The 23x30 mark is centred on the enemy's x. Vertically it is centred halfway between
			// the sprite top and the tile bottom, e.g. top 40 and bottom 80 put it at 45 to 75.
			drawImageClipped(g, (((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2))
				+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX - 11 + shakeOffset,
				
				spriteTop + ((((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight)
				+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY + enemies[enemyIndex].idleFrame
				- spriteTop) / 2 - 15, 23, 30, gameState.effectImage,
				168, 0);

			// Type 6 jumps to a random enemy's position after a random number of hits
			if (enemies[enemyIndex].type == 6) {
				enemies[enemyIndex].stepCount++;
				// The threshold is drawn again on every check, not fixed when the counter starts.
				if (enemies[enemyIndex].stepCount >= ((randomUpTo(4)) + 2)) {
					enemies[enemyIndex].stepCount = 0;
					
					// The target may be this same enemy, and it is then left in place.
					int targetIndex = randomUpTo(gameState.enemyCount - 1);
					enemies[enemyIndex].tileX = enemies[targetIndex].homeX;
					enemies[enemyIndex].tileY = enemies[targetIndex].homeY;
				}
			}
			// hit is cleared after one draw, so each set shows the mark for one frame and
			// advances type 6's counter once.
			enemies[enemyIndex].hit = false;
		}

		if (enemies[enemyIndex].type != 10
			&& enemies[enemyIndex].type != 20
			&& enemies[enemyIndex].type != 30
			&& enemies[enemyIndex].type != 31) {
			g.setColor(255, 0, 0);
			// The bar is 20 px at full health, and width 5 of height 10 gives 10 px. height must
			// not be zero or the division throws.
			g.fillRect(((((enemies[enemyIndex].tileX - player.boardX) * tileWidth) - 2) + player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX) + shakeOffset,
				spriteTop - 8, (enemies[enemyIndex].hp * 20) / enemies[enemyIndex].maxHp, 2);
		}
	}
	
	private void drawEnemyEffect(Graphics g, int enemyIndex) {
		int posX = 0;
		int posY = 0;
		int width = 0;
		int height = 0;
		int regionX = 0;
		
		if (enemies[enemyIndex].type == 20) {
			switch(enemies[enemyIndex].fadeTimer) {
				case 1:
				case 2:
				case 3:
				case 4:
					posX = (((((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2)) - 19)
						+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX);
						
					posY = ((((((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight))) - 9)
						+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
						
					width = 38;
					height = 11;
					regionX = 90;
					break;
				case 5:
				case 6:
					posX = (((((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2)) - 20)
						+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX);
						
					posY = (((((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight))
						- gameState.enemies[0].anchorY)
						+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
						
					width = 40;
					height = 36;
					regionX = 50;
					break;
				default:
					break;
			}
		} else if (enemies[enemyIndex].type < 21) {
			switch(enemies[enemyIndex].fadeTimer) {
				case 1:
				case 2:
				case 3:
				case 4:
					posX = (((((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2)) - 19)
						+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX);
						
					posY = ((((((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight))) - 9)
						+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
						
					width = 38;
					height = 11;
					regionX = 90;
					break;
				case 5:
				case 6:
					posX = (((((enemies[enemyIndex].tileX - player.boardX) * tileWidth) + (tileWidth / 2)) - 20)
						+ player.scrollOffsetX + enemies[enemyIndex].shiftX + player.shakeX);
						
					posY = (((((enemies[enemyIndex].tileY - player.boardY) * tileHeight) + tileHeight))
						- gameState.particles[((enemies[enemyIndex].type - 11) * 16)].anchorY)
						+ player.scrollOffsetY + enemies[enemyIndex].shiftY + player.shakeY;
					
					width = 40;
					height = 36;
					regionX = 50;
					break;
				default:
					break;
			}
		}
		drawImageClipped(g, posX, posY,
			width, height,
			gameState.effectImage,
			regionX, 0);
		// fadeTimer counts down one per frame. Values 1 to 4 show the small 38x11 region and 5 to
		// 6 the 40x36 one. playSound(3) fires once, on the step from 6 to 5.
		enemies[enemyIndex].fadeTimer--;
		if (enemies[enemyIndex].fadeTimer == 5) {
			playSound(3);
		}
		
		if (enemies[enemyIndex].fadeTimer == 0) {
			// Points and killCount are credited only while killCount is below enemyCount, so
			// each row counts at most once.
			if (gameState.enemyCount > gameState.killCount) {
				gameState.totalScore += enemies[enemyIndex].scoreReward;
				gameState.monsterPoints += enemies[enemyIndex].scoreReward;
				gameState.killCount++;
				
				// Type 4 adds no gaugeReward unless aggressive is set.
				if (!(enemies[enemyIndex].type == 4 && !enemies[enemyIndex].aggressive)) {
					gameState.exp += enemies[enemyIndex].gaugeReward;
				}
				
			}
			if (gameState.exp >= gameState.expPerLevel) {
				gameState.levelUps++;
				gameState.exp -= gameState.expPerLevel;
				gameState.hp = gameState.maxHp;
				gameState.redrawExpBar = 1;
				gameState.redrawHpBar = 1;
			}
			rollItemDrop(enemyIndex);
		}
	}
	
	private void applyEnemyAttack(int index, int attackType) {
		// index indexes projectiles for case 11 but enemies for the other cases. While heroPose is
		// 34, nothing is handled.
		if (gameState.heroPose != 34) {
			switch(attackType) {
				case 11:
					// Projectile within 4 pixels of the player in both directions
					if (((player.boardX + player.gridX) * tileWidth) + player.slideX + (tileWidth / 2) - projectiles[index].x <= 4
					&& ((player.boardX + player.gridX) * tileWidth) + player.slideX + (tileWidth / 2) - projectiles[index].x >= -4
					&& ((player.boardY + player.gridY) * tileHeight) + player.slideY + tileHeight - projectiles[index].y <= 4
					&& ((player.boardY + player.gridY) * tileHeight) + player.slideY + tileHeight - projectiles[index].y >= -4) {
						// hurtPlayer must run before the fields are cleared, because it reads
						// damage as the amount to take from hp.
						hurtPlayer(1, 0, 0, projectiles[index].damage);
						projectiles[index].kind = 0; projectiles[index].x = 0;
						projectiles[index].y = 0; projectiles[index].damage = 0;
						projectiles[index].ticks = 0; projectiles[index].frame = 0; projectiles[index].velocityX = 0;
						projectiles[index].velocityY = 0; projectiles[index].drawOffsetX = 0; projectiles[index].drawOffsetY = 0;
					}
					break;

				case 13:
				case 14:
				case 15:
				case 16:
					enemies[index].speedPercent = 100;
					hurtPlayer(1, 0, 0, enemies[index].power);
					break;
				case 20:
					// Integer division means a power below 4 passes 0, which leaves hp
					// unchanged.
					hurtPlayer(1, 0, 0, enemies[index].power / 4);
					break;
				default:
					break;
			}
		}
	}

	private void hurtPlayer(int i, int j, int k, int damage) {
		// While itemSlots[1] is 6, every effect of this call is skipped.
		if (gameState.itemSlots[1] != 6) {
			// A zero argument leaves the matching bestScores entry untouched. k is stored only
			// together with a nonzero j.
			if (i != 0) {
				gameState.bestScores[0] = i;
			}

			if (j != 0) {
				gameState.bestScores[1] = j;
				gameState.frameCounter = k;
			}
			// hp is only reduced while positive, but one step can take it below zero, e.g. 3
			// minus 5 gives -2. On odd phases with itemSlots[1] of 2, 3 or 5, only frames where
			// itemTimer is a multiple of 6 reduce it.
			if (damage != 0 && gameState.hp > 0) {
				if (gameState.phase % 2 == 1) {
					if (gameState.itemSlots[1] != 2
						&& gameState.itemSlots[1] != 3
						&& gameState.itemSlots[1] != 5) {
						gameState.hp -= damage;
					} else if (gameState.itemTimer % 6 == 0) {
						gameState.hp -= damage;
					}
				} else {
					gameState.hp -= damage;
				}
			}
		}
	}
	
	private void drawPlacementPreview(Graphics g) {
		int n;
		int offsetX = 0; int offsetY = 0;
		
		if (gameState.dropX == player.boardX + player.gridX
			&& gameState.dropY == player.boardY + player.gridY) {
			
			// Store in the first free slot; with all four slots taken, convert to points
			for (n = 0; n < 4; n++) {
				// itemSlots[2] to [5] are the four pickup slots, where 0 means empty. itemSlots[0]
				// holds the 1-based item kind.
				if (gameState.itemSlots[2 + n] == 0) {
					gameState.itemSlots[2 + n] = gameState.itemSlots[0];
					break;
					
				} else if (n == 3) {
					gameState.popupTimer = 4;
					// With all slots full the item becomes points, e.g. a itemScores entry of 3
					// adds 300 to itemPoints and to totalScore.
					gameState.popupPoints = gameState.itemScores[gameState.itemSlots[0] - 1];
					gameState.itemPoints += gameState.popupPoints * 100;
					gameState.totalScore += gameState.popupPoints * 100;
					break;
				}
			}

				// The pickup is consumed by clearing the item and its tile, and nothing is drawn
				// this frame.
				gameState.itemSlots[0] = 0;
				gameState.dropX = 0;
				gameState.dropY = 0;
				return;
		}

		// itemSlots[0] must be at least 1 here, since every table is read at kind - 1. The icon is
		// centred on the tile and its bottom sits on the tile's lower edge.
		offsetX = (((gameState.dropX - player.boardX) * tileWidth) + (tileWidth / 2))
			+ player.scrollOffsetX + player.shakeX - gameState.itemWidths[gameState.itemSlots[0] - 1] / 2;
			
		offsetY = (((gameState.dropY - player.boardY) * tileHeight) + tileHeight)
			+ player.scrollOffsetY + player.shakeY - gameState.itemHeights[gameState.itemSlots[0] - 1];
			
		drawImageClipped(g, offsetX, offsetY,
			gameState.itemWidths[gameState.itemSlots[0] - 1], gameState.itemHeights[gameState.itemSlots[0] - 1],
			gameState.itemImage,
			gameState.itemSourceX[gameState.itemSlots[0] - 1], gameState.itemSourceY[gameState.itemSlots[0] - 1]);
	
		// On even frameTick values a frame region 2 px larger is drawn 1 px up and left, taken from
		// 20 rows lower in the source.
		if (gameState.frameTick % 2 == 0) {
			drawImageClipped(g, offsetX - 1, offsetY - 1,
				gameState.itemWidths[gameState.itemSlots[0] - 1] + 2, gameState.itemHeights[gameState.itemSlots[0] - 1] + 2,
				gameState.itemImage,
				gameState.itemSourceX[gameState.itemSlots[0] - 1] - 1, gameState.itemSourceY[gameState.itemSlots[0] - 1] + 20);
		}
	}

    private void drawPlayerEffect(Graphics graphics) {
        int x1 = 0;
        int y1 = 0;
        // The sprite is loaded on each call and dropped at the end, so it is not kept between
        // frames.
        if (this.gameState.sparkImage == null) {
            this.gameState.sparkImage = loadImage("SPARK.png");
        }
        // itemTimer selects the frame, and source x 0, 47, 94 and 141 pick 47-pixel cells. Values
        // outside 1 to 12 draw nothing.
        switch (this.gameState.itemTimer) {
            case 1: // '\001'
            case 3: // '\003'
                // Centers the 47-pixel sprite on the tile (23 = 47 / 2) and lifts it 55 pixels
                // above the tile's bottom. Example: tileX 3 with 16-pixel tiles gives 3 * 16 + 8 -
                // 23 = 33 before offsets.
                x1 = this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23;
                y1 = this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55;
                // Beam strips from column 188 run from the sprite out to each screen edge, drawing
                // one pixel row or column per call.
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 0);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 0);

                // x shifts by one pixel per row, which draws two 45-degree diagonals crossing at
                // the sprite.
                for (int i = y1 + 15; i >= 0; i--) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                }

                for (int i = y1 + 31; i <= screenHeight; i++) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                }

                drawImageClipped(graphics, x1, y1, 47, 47, this.gameState.sparkImage, 141, 0);
                break;
            case 2: // '\002'
                x1 = this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23;
                y1 = this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55;
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 0);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 0);

                for (int i = y1 + 15; i >= 0; i--) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                }

                for (int i = y1 + 31; i <= screenHeight; i++) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.gameState.sparkImage, 188, 11);
                }

                drawImageClipped(graphics, x1, y1, 47, 47, this.gameState.sparkImage, 94, 0);
                break;
            case 4: // '\004'
                x1 = this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23;
                y1 = this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55;
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.gameState.sparkImage, 188, 0);

                // Frame 4 takes the horizontal strip from row 1 and draws no diagonals.
                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 1);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.gameState.sparkImage, 188, 1);

                drawImageClipped(graphics, x1, y1, 47, 47, this.gameState.sparkImage, 94, 0);
                break;
            case 5: // '\005'
            case 7: // '\007'
                drawImageClipped(graphics, this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23, this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55, 47, 47, this.gameState.sparkImage, 141, 0);
                break;
            case 6: // '\006'
            case 8: // '\b'
                drawImageClipped(graphics, this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23, this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55, 47, 47, this.gameState.sparkImage, 94, 0);
                break;
            case 9: // '\t'
            case 11: // '\013'
                drawImageClipped(graphics, this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23, this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55, 47, 47, this.gameState.sparkImage, 47, 0);
                break;
            case 10: // '\n'
            case 12: // '\f'
                drawImageClipped(graphics, this.player.gridX * tileWidth + tileWidth / 2 + this.player.slideX + this.player.pixelShiftX - 23, this.player.gridY * tileHeight + tileHeight + this.player.slideY - 55, 47, 47, this.gameState.sparkImage, 0, 0);
                break;
        }
        this.gameState.sparkImage = null;
        Utils.collectGarbage();
    }

    private void rollItemDrop(int index) {
        // Nothing happens while itemSlots[0] already holds a result. A cycle spans five calls
        // counted in dropCycleStep, and dropRolled marks that this cycle has already rolled.
        if (this.gameState.itemSlots[0] == 0) {
            this.gameState.dropCycleStep++;
            // Rolls on a randomly chosen call within the cycle.
            if (this.gameState.dropRolled == 0 && this.gameState.dropCycleStep == randomUpTo(4) + 1) {
                this.gameState.dropRolled = 1;
                // dropX and dropY are set from this enemy's tileX and tileY before
                // every roll.
                this.gameState.dropX = this.enemies[index].tileX;
                this.gameState.dropY = this.enemies[index].tileY;
                int roll = randomUpTo(27);
                // The thresholds give bands of 7, 6, 5, 4, 3 and 2 values, so lower results are
                // more likely. Any roll of 27 or more gives 7.
                if (roll < 7)
                    this.gameState.itemSlots[0] = 1;
                else if (roll < 13)
                    this.gameState.itemSlots[0] = 2;
                else if (roll < 18)
                    this.gameState.itemSlots[0] = 3;
                else if (roll < 22)
                    this.gameState.itemSlots[0] = 4;
                else if (roll < 25)
                    this.gameState.itemSlots[0] = 5;
                else if (roll < 27)
                    this.gameState.itemSlots[0] = 6;
                else
                    this.gameState.itemSlots[0] = 7;
            }

            // If the fifth call arrives without a roll, one is forced, so every cycle sets
            // itemSlots[0]. The counters restart for the next cycle.
            if (this.gameState.dropCycleStep == 5 && this.gameState.dropRolled == 0) {
                this.gameState.dropRolled = 0;
                this.gameState.dropCycleStep = 0;
                this.gameState.dropX = this.enemies[index].tileX;
                this.gameState.dropY = this.enemies[index].tileY;
                int roll = randomUpTo(27);
                if (roll < 7) {
                    this.gameState.itemSlots[0] = 1;
                    return;
                }

                if (roll < 13) {
                    this.gameState.itemSlots[0] = 2;
                    return;
                }

                if (roll < 18) {
                    this.gameState.itemSlots[0] = 3;
                    return;
                }

                if (roll < 22) {
                    this.gameState.itemSlots[0] = 4;
                    return;
                }

                if (roll < 25) {
                    this.gameState.itemSlots[0] = 5;
                    return;
                }

                if (roll < 27) {
                    this.gameState.itemSlots[0] = 6;
                    return;
                }

                this.gameState.itemSlots[0] = 7;
                return;
            }

            // A cycle that already rolled just restarts its counters.
            if (this.gameState.dropCycleStep == 5 && this.gameState.dropRolled == 1) {
                this.gameState.dropRolled = 0;
                this.gameState.dropCycleStep = 0;
            }
        }

    }

    private void drawHud(Graphics graphics) {
        int x1 = 0;
        int y1 = 0;
        int dy = 0;
        int width = this.gameState.gaugeImage.getWidth();
        drawImageClipped(graphics, (screenWidth - width) / 2, screenHeight - 12, width, 12, this.gameState.gaugeImage, 0, 0);
        ++this.gameState.frameTick;
        // In subState 34, every 25th frame refills 2% of maxHp, capped at maxHp. frameTick wraps at
        // 250. Example: maxHp 200 adds 4, while a maxHp below 50 adds nothing.
        if (this.subState == SUB_PLAY && this.gameState.frameTick % 25 == 0) {
            this.gameState.hp += this.gameState.maxHp * 2 / 100;
            if (this.gameState.hp > this.gameState.maxHp)
                this.gameState.hp = this.gameState.maxHp;

            if (this.gameState.frameTick == 250)
                this.gameState.frameTick = 0;
        }

        // When levelUps reaches 3, maxHp rises by 30%, hp refills to match, and a 10-frame blink
        // starts. Example: 200 becomes 260.
        if (this.gameState.levelUps == 3) {
            this.gameState.maxHp += this.gameState.maxHp * 30 / 100;
            this.gameState.hp = this.gameState.maxHp;
            this.gameState.levelUps = 0;
            this.gameState.levelUpBlink = 10;
        }

        if (this.gameState.levelUpBlink > 0) {
            --this.gameState.levelUpBlink;
            Image hpUpImage = loadImage("HPUP.png");
            // HPUP.png holds two frames stacked vertically, and levelUpBlink % 2 alternates
            // between them each frame. The image is loaded on every blink frame.
            drawImageClipped(graphics, (screenWidth - width) / 2, screenHeight - 12 - hpUpImage.getHeight() / 2, hpUpImage.getWidth(), hpUpImage.getHeight() / 2, hpUpImage, 0, hpUpImage.getHeight() / 2 * (this.gameState.levelUpBlink % 2));
        }

        if (this.gameState.hp != this.gameState.maxHp) {
            graphics.setColor(0);
            // Black covers the missing share of the 68-pixel bar from its right end, and maxHp
            // must be nonzero. Example: maxHp 200 and hp 150 give 50 * 68 / 200 = 17 pixels.
            // The clamp keeps the fill inside the bar when hp is below 0.
            if ((this.gameState.maxHp - this.gameState.hp) * 68 / this.gameState.maxHp > 68)
                graphics.fillRect((screenWidth - width) / 2 + 6, screenHeight - 8, 68, 4);
            else
                graphics.fillRect((screenWidth - width) / 2 + 74 - (this.gameState.maxHp - this.gameState.hp) * 68 / this.gameState.maxHp, screenHeight - 8, (this.gameState.maxHp - this.gameState.hp) * 68 / this.gameState.maxHp, 4);
        }

        // This is a one-shot flag set in resetLevel. It redraws the full bar from the foreground
        // image, then clears.
        if (this.gameState.redrawHpBar == 1) {
            this.gameState.redrawHpBar = 0;
            drawImageClipped(graphics, (screenWidth - width) / 2 + 6, screenHeight - 8, 68, 4, this.gameState.gaugeImage, 6, 12);
        }

        if (this.gameState.exp != this.gameState.expPerLevel) {
            graphics.setColor(0);
            // The same missing-share rule applies to the second bar, and expPerLevel must be
            // nonzero.
            graphics.fillRect((screenWidth - width) / 2 + 102, screenHeight - 8, (this.gameState.expPerLevel - this.gameState.exp) * 68 / this.gameState.expPerLevel, 4);
        }

        if (this.gameState.redrawExpBar == 1) {
            this.gameState.redrawExpBar = 0;
            drawImageClipped(graphics, (screenWidth - width) / 2 + 102, screenHeight - 8, 68, 4, this.gameState.gaugeImage, 74, 12);
        }

        // Enemy 0's width/height ratio is scaled to screenWidth - 4, so height must be nonzero.
        // Each of the three rows starts one pixel further left, which slants the left edge.
        if ((this.enemies[0].type == 10 || this.enemies[0].type == 20 || this.enemies[0].type == 30 || this.enemies[0].type == 31) && this.enemies[0].hp > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(3, 0, this.enemies[0].hp * (screenWidth - 4) / this.enemies[0].maxHp, 1);
            graphics.fillRect(2, 1, this.enemies[0].hp * (screenWidth - 4) / this.enemies[0].maxHp, 1);
            graphics.fillRect(1, 2, this.enemies[0].hp * (screenWidth - 4) / this.enemies[0].maxHp, 1);
        }

        if (this.player.showMap) {
            graphics.setColor(0);
            graphics.fillRect(screenWidth - this.player.boardWidth * 2 - 2, 0, this.player.boardWidth * 2 + 2, this.player.boardHeight * 2 + 2);
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - this.player.boardWidth * 2 - 2, 0, this.player.boardWidth * 2 + 2, this.player.boardHeight * 2 + 2);

            // The minimap uses 2 pixels per tile. Each marker is nudged one pixel toward the signs
            // of shiftX and shiftY.
            for (x1 = 0; x1 < this.gameState.enemyCount; ++x1) {
                if (this.enemies[x1].hp > 0) {
                    if (this.enemies[x1].shiftX > 0)
                        y1 = 1;
                    else if (this.enemies[x1].shiftX < 0)
                        y1 = -1;
                    else
                        y1 = 0;

                    if (this.enemies[x1].shiftY > 0)
                        dy = 1;
                    else if (this.enemies[x1].shiftY < 0)
                        dy = -1;
                    else
                        dy = 0;

                    graphics.setColor(16711680);
                    graphics.fillRect(screenWidth - this.player.boardWidth * 2 - 1 + this.enemies[x1].tileX * 2 + y1, 1 + this.enemies[x1].tileY * 2 + dy, 2, 2);
                }
            }

            // The player marker's nudge follows the sign of slideX, or of scrollOffsetX when slideX
            // is 0.
            if (this.player.slideX <= 0 && this.player.scrollOffsetX >= 0) {
                if (this.player.slideX >= 0 && this.player.scrollOffsetX <= 0)
                    y1 = 0;
                else
                    y1 = -1;
            } else {
                y1 = 1;
            }

            if (this.player.slideY <= 0 && this.player.scrollOffsetY >= 0) {
                if (this.player.slideY >= 0 && this.player.scrollOffsetY <= 0)
                    dy = 0;
                else
                    dy = -1;
            } else {
                dy = 1;
            }

            graphics.setColor(65535);
            graphics.fillRect(screenWidth - this.player.boardWidth * 2 - 1 + (this.player.boardX + this.player.gridX) * 2 + y1, 1 + (this.player.boardY + this.player.gridY) * 2 + dy, 2, 2);
        } else {
            // two-digit counter of remaining rows
            int[] digits = new int[2];
            // Counts above 99 are shown modulo 100, and the tens digit is drawn only when nonzero.
            // Example: 12 - 5 gives 7, a single digit, and the icon then sits 7 pixels further
            // right than it would with two digits.
            digits[1] = (this.gameState.enemyCount - this.gameState.killCount) % 100 / 10;
            int lastDigit;
            if (digits[1] == 0)
                lastDigit = 0;
            else
                lastDigit = 1;

            digits[0] = (this.gameState.enemyCount - this.gameState.killCount) % 10;

            for (int i = 1; i > -1; --i) {
                // Digit glyphs are 7 pixels wide, starting at x 14 in numberImage.
                if (i <= lastDigit)
                    drawImageClipped(graphics, screenWidth - 9 - 7 * i, 1, 7, 9, this.gameState.numberImage, 14 + 7 * digits[i], 0);

                digits[i] = 0;
            }

            drawImageClipped(graphics, screenWidth - 23 - 7 * lastDigit, 1, 14, 12, this.gameState.numberImage, 0, 0);
        }

        if (this.gameState.itemSlots[1] == 2 || this.gameState.itemSlots[1] == 5) {
            // A itemSlots[1] of 2 or 5 selects entry itemSlots[1] - 1 in each item table. The bar
            // under it reaches full width at itemTimer 80.
            drawImageClipped(graphics, 0, screenHeight - 16 - this.gameState.itemHeights[this.gameState.itemSlots[1] - 1], this.gameState.itemWidths[this.gameState.itemSlots[1] - 1], this.gameState.itemHeights[this.gameState.itemSlots[1] - 1], this.gameState.itemImage, this.gameState.itemSourceX[this.gameState.itemSlots[1] - 1], this.gameState.itemSourceY[this.gameState.itemSlots[1] - 1]);
            graphics.setColor(255);
            graphics.fillRect(0, screenHeight - 16, this.gameState.itemTimer * screenWidth / 80, 3);
        }

    }

    private void setupAnimation() {
        byte len = 32;
        byte[] stageIds = new byte[len];
        byte[] altStageIds = new byte[len];
        byte[] speedLevels = new byte[len];
        this.gameState.lastDirection = 0;
        stageIds[0] = (byte) 29;
        altStageIds[0] = (byte) 29;
        stageIds[2] = (byte) 34;
        altStageIds[2] = (byte) 34;
        stageIds[4] = (byte) 38;
        altStageIds[4] = (byte) 38;
        stageIds[6] = (byte) 100;
        altStageIds[6] = (byte) 100;
        speedLevels[1] = (byte) 1;
        stageIds[1] = (byte) 30;
        altStageIds[1] = (byte) 31;
        speedLevels[3] = (byte) 1;
        stageIds[3] = (byte) 35;
        altStageIds[3] = (byte) 36;
        speedLevels[5] = (byte) 1;
        stageIds[5] = (byte) 39;
        altStageIds[5] = (byte) 40;
        speedLevels[7] = (byte) 2;
        stageIds[7] = (byte) 101;
        altStageIds[7] = (byte) 102;
        // Only speedLevels and the zero test on stageIds matter here. Phases 1, 3 and 5 get speed
        // 1, phase 7 gets 2, and the listed even phases get 0. phase must be below 32.
        if (stageIds[this.gameState.phase] != 0)
            this.gameState.speedLevel = speedLevels[this.gameState.phase];
        else
            this.gameState.lastDirection = 0;

        Utils.collectGarbage();
    }

    private void resetLevel() {
        byte len = 32;
        int[] nextStages = new int[len];
        this.gameState.lastDirection = 0;
        this.gameState.wipeDelay = 50;
        nextStages[1] = 32;
        nextStages[3] = 36;
        nextStages[5] = 41;
        nextStages[7] = 103;

        // Clears all 20 projectile slots, so every slot must already hold an object.
        for (int i = 0; i < 20; ++i) {
            this.projectiles[i].ticks = 0;
            this.projectiles[i].frame = 0;
            this.projectiles[i].velocityX = 0;
            this.projectiles[i].velocityY = 0;
            this.projectiles[i].damage = 0;
            this.projectiles[i].kind = 0;
            this.projectiles[i].x = 0;
            this.projectiles[i].y = 0;
            this.projectiles[i].drawOffsetX = 0;
            this.projectiles[i].drawOffsetY = 0;
        }

        // nextStages is nonzero only for phases 1, 3, 5 and 7, and its values are only tested
        // against zero. phase must be below 32.
        if (nextStages[this.gameState.phase] != 0) {
            // In both branches, speedLevel 2 becomes 4 and speedLevel 1 becomes 3.
            if (this.gameState.speedLevel == 2) {
                this.enemies[0].hp = 0;
                this.enemies[0].fadeTimer = 6;
                this.enemies[0].pose = 0;
                this.enemies[0].attackCounter = 0;
                this.enemies[0].moveCounter = 0;
                this.enemies[0].stepFrame = 0;
                this.enemies[0].idleFrame = 0;
                this.gameState.speedLevel = 4;
                this.gameState.totalScore += this.enemies[0].scoreReward;
                this.gameState.monsterPoints += this.enemies[0].scoreReward;
                // exp carries into levelUps once it reaches expPerLevel. The remainder is kept,
                // hp refills, and redrawExpBar and redrawHpBar make drawHud redraw both bars once.
                // Example: expPerLevel 100 and exp 130 give levelUps + 1 and exp 30.
                if (this.gameState.exp >= this.gameState.expPerLevel) {
                    this.gameState.levelUps++;
                    this.gameState.exp -= this.gameState.expPerLevel;
                    this.gameState.hp = this.gameState.maxHp;
                    this.gameState.redrawExpBar = 1;
                    this.gameState.redrawHpBar = 1;
                }

                this.rollItemDrop(0);
            }

            if (this.gameState.speedLevel == 1) {
                this.enemies[0].pose = 0;
                this.enemies[0].attackCounter = 0;
                this.enemies[0].moveCounter = 0;
                this.enemies[0].stepFrame = 0;
                this.gameState.speedLevel = 3;
            }

            this.gameState.activeSkill = 0;
            this.gameState.skillTimer = 0;
            // phase / 2 names the stage file, so phase 3 loads "s1" and phase 7 loads "s3".
            this.loadStoryText(new StringBuffer("s").append(this.gameState.phase / 2).toString());
            this.playSound(6);
            this.subState = SUB_STORY_DIALOG;
        } else {
            if (this.gameState.speedLevel == 2) {
                this.enemies[0].hp = 0;
                this.enemies[0].fadeTimer = 6;
                this.enemies[0].pose = 0;
                this.enemies[0].attackCounter = 0;
                this.enemies[0].moveCounter = 0;
                this.enemies[0].stepFrame = 0;
                this.gameState.speedLevel = 4;
                this.gameState.totalScore += this.enemies[0].scoreReward;
                this.gameState.monsterPoints += this.enemies[0].scoreReward;
                if (this.gameState.exp >= this.gameState.expPerLevel) {
                    this.gameState.levelUps++;
                    this.gameState.exp -= this.gameState.expPerLevel;
                    this.gameState.hp = this.gameState.maxHp;
                    this.gameState.redrawExpBar = 1;
                    this.gameState.redrawHpBar = 1;
                }

                this.rollItemDrop(0);
            }

            if (this.gameState.speedLevel == 1) {
                this.enemies[0].pose = 0;
                this.enemies[0].attackCounter = 0;
                this.enemies[0].moveCounter = 0;
                this.enemies[0].stepFrame = 0;
                this.gameState.speedLevel = 3;
            }

            this.gameState.lastDirection = 0;
            this.gameState.wipeDelay = 3;
        }

    }

    private void loadStoryText(String filename) {
        InputStreamReader reader = null;
        // The path is /data/<filename>.dat, so "s1" opens /data/s1.dat.
        InputStream stream = Utils.openResource(this.getClass(), new StringBuffer("/data/").append(filename).append(".dat").toString());
        int sectionCount = 0;
        // "intro" holds a single line wrapped into dialogLines. Every other file fills
        // storySections section by section.
        if ("intro".equals(filename)) {
            String[] assets = new String[50];
            this.dialogLines = null;

            String lines;
            try {
                lines = readLine(stream);
                int linesRead = this.wrapText(lines, assets, 50);
                this.dialogLines = new String[linesRead];

                for (int i = 0; i < linesRead; ++i)
                    this.dialogLines[i] = assets[i];
            } catch (Exception ignored) {
            }

            try {
                if (reader != null)
                    reader.close();
                stream.close();
                Utils.collectGarbage();
            } catch (Exception ignored) {
            }
        } else {
            String[][] sectionLines = new String[3][50];
            int[] lineCounts = new int[3];
            String text = new String();
            String line;

            // sections are separated by lines of a single character
            while ((line = readLine(stream)).length() >= 1) {
                try {
                    // A one-character line closes a section. Other lines are joined with a leading
                    // "\n", which wrapText skips. Example: lines "ab", "cd", "#" give the section
                    // text "\nab\ncd".
                    if (line.length() == 1) {
                        // Only three sections fit; a fourth separator throws here and the catch
                        // ends reading. Lines after the last separator are never wrapped.
                        lineCounts[sectionCount] = this.wrapText(text, sectionLines[sectionCount], 50);
                        text = "";
                        ++sectionCount;
                    } else {
                        text = new StringBuffer(String.valueOf(text)).append("\n").append(line).toString();
                    }
                } catch (Exception ignored) {
                    break;
                }
            }

            // Rebuilt with exactly sectionCount rows, each sized to its own wrapped line count.
            this.storySections = null;
            this.storySections = new String[sectionCount][];

            for (int section = 0; section < sectionCount; ++section) {
                this.storySections[section] = new String[lineCounts[section]];

                for (int i = 0; i < lineCounts[section]; ++i)
                    this.storySections[section][i] = sectionLines[section][i];
            }

            try {
                if (reader != null)
                    reader.close();
                stream.close();
                Utils.collectGarbage();
            } catch (Exception ignored) {
            }
        }

    }

    // Reads one GB2312-encoded line; skips one byte after the line break.
    private static String readLine(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int value;
            while ((value = stream.read()) != -1) {
                if (value == 13 || value == 10) {
                    stream.read();
                    break;
                }

                buffer.write(value);
            }

            // At end of stream the buffer is empty and an empty string is returned, which stops
            // loadStoryText's loop. Returns null if reading or decoding fails.
            return new String(buffer.toByteArray(), "GB2312");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Splits text into lines that fit the screen width; returns the number of lines written.
    private int wrapText(String sourceText, String[] outLines, int maxLines) {
        int lineCount = 0;
        int width = getTextMargin();
        int charIndex = 0;
        int forcedBreakCount = 0;

        // Any exception ends wrapping and keeps the lines already written, including charAt on
        // empty text, which yields 0 lines.
        try {
            while (true) {
                String lineText = "";
                char startChar = sourceText.charAt(charIndex);
                // Drops the space that began the word pushed onto this line, or the '\n' that
                // ended the previous line.
                if (startChar == ' ' || startChar == '\n') {
                    ++charIndex;
                }

                while (true) {
                    String word = "";
                    int wordStartIndex = charIndex;
                    char currentChar = sourceText.charAt(charIndex);

                    // Each word carries the space that came before it. A '\n' at the word start
                    // ends the scan with an empty word, which flushes the current line.
                    do {
                        if (currentChar != '\n') {
                            word = new StringBuffer(String.valueOf(word)).append(String.valueOf(currentChar)).toString();
                            ++charIndex;

                            try {
                                currentChar = sourceText.charAt(charIndex);
                            } catch (IndexOutOfBoundsException ignored) {
                                // Char 0 marks the end of the text, so a NUL inside the text also
                                // ends wrapping.
                                currentChar = 0;
                            }
                        }
                    } while (currentChar != ' ' && currentChar != 0 && currentChar != '\n');

                    int candidateWidth = this.font.stringWidth(lineText) + this.font.stringWidth(word);
                    // Lines must stay narrower than the canvas width minus getTextMargin(), which
                    // is 10 pixels.
                    if (candidateWidth < this.getWidth() - width) {
                        lineText = new StringBuffer(String.valueOf(lineText)).append(word).toString();
                    } else {
                        // The word alone is wider than the line, so a '\n' is put before its last
                        // character and the shorter piece is rescanned from wordStartIndex.
                        // candidateWidth is zeroed so no line is emitted on this pass.
                        if (lineText.equals("")) {
                            // On a repeat attempt the '\n' inserted last time sits at charIndex
                            // and is removed first, so the break moves one character left.
                            // Example: "ABCDE" becomes "ABCD\nE", then "ABC\nDE", until the front
                            // piece fits.
                            if (forcedBreakCount > 0) {
                                String prefix = sourceText.substring(0, charIndex);
                                sourceText = new StringBuffer(String.valueOf(prefix)).append(sourceText.substring(charIndex + 1, sourceText.length())).toString();
                            }

                            String prefix = sourceText.substring(0, charIndex - 1);
                            sourceText = new StringBuffer(String.valueOf(prefix)).append('\n').append(sourceText.substring(charIndex - 1, sourceText.length())).toString();
                            candidateWidth = 0;
                            forcedBreakCount = 1;
                        }

                        // A word that does not fit is rescanned as the first word of the next
                        // line.
                        charIndex = wordStartIndex;
                        currentChar = sourceText.charAt(charIndex);
                    }

                    if (candidateWidth >= this.getWidth() - width || currentChar == 0 || currentChar == '\n') {
                        forcedBreakCount = 0;
                        outLines[lineCount] = lineText;
                        // Stops once maxLines lines are written or the text is used up; any later
                        // text is dropped.
                        if (++lineCount < maxLines && currentChar != 0) {
                            break;
                        }

                        return lineCount;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return lineCount;
    }

    private static int getTextMargin() {
        return 10;
    }

    private void drawTextPage(Graphics graphics) {
        Font pageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(pageFont);
        int lineHeight = graphics.getFont().getHeight();
        int lineCount;
        // Screens at least 128 pixels tall show two lines per page; smaller ones show one.
        if (this.screenHeight >= 128) {
            lineCount = 2;
        } else {
            lineCount = 1;
        }

        // pageIndex must stay between 0 and lastStoryLine, or the loops below index past the end
        // of the page. A page shorter than lineCount makes lastStoryLine negative.
        this.lastStoryLine = (byte)(this.storySections[this.storySection].length - lineCount);
        graphics.setColor(16777215);
        int line;
        // Sub-state 37 uses the drawText helper with 5 pixels of line spacing. Every other case
        // uses centred drawString with 1 pixel of spacing.
        if (this.subState == SUB_ENDING) {
            for(line = this.pageIndex; line < this.pageIndex + lineCount; ++line) {
                this.drawText(graphics, this.storySections[this.storySection][line], 10, this.screenHeight - 2 * (lineHeight + 5) - 10 + (line - this.pageIndex) * (lineHeight + 5), 0, 100);
            }
        } else {
            for(line = this.pageIndex; line < this.pageIndex + lineCount; ++line) {
                graphics.drawString(this.storySections[this.storySection][line], this.screenWidth >> 1, this.screenHeight - (2 * lineHeight + 10) + (line - this.pageIndex) * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

    }

    private void drawStoryDialog(Graphics graphics) {
        // The labels are measured with extra spaces so each box is wider than its text.
        int skipWidth = this.font.stringWidth(" 1: 跳过");
        int nextWidth = this.font.stringWidth(" 3: 下一段 ");
        int padding = this.fontHeight + 2;
        // The game scene is painted first and the bar is drawn over it. The page text is drawn
        // last so it stays on top.
        this.drawGame(graphics);
        graphics.setColor(0);
        // For example, with fontHeight 12 the padding is 14, so this box spans the bottom 38
        // pixels and the two label boxes sit 12 pixels above it.
        graphics.fillRect(0, this.screenHeight - this.fontHeight * 2 - padding, this.screenWidth, this.fontHeight * 2 + padding);
        graphics.fillRect(0, this.screenHeight - this.fontHeight * 2 - this.fontHeight - padding, skipWidth, this.fontHeight);
        graphics.fillRect(this.screenWidth - nextWidth, this.screenHeight - this.fontHeight * 2 - this.fontHeight - padding, nextWidth, this.fontHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, this.screenHeight - this.fontHeight * 3 - padding, skipWidth, this.fontHeight);
        graphics.drawRect(this.screenWidth - nextWidth, this.screenHeight - this.fontHeight * 3 - padding, nextWidth - 1, this.fontHeight);
        graphics.drawRect(0, this.screenHeight - this.fontHeight * 2 - padding, this.screenWidth - 1, this.fontHeight * 2 + padding - 1);
        this.drawText(graphics, "1: 跳过", 5, this.screenHeight - this.fontHeight * 4, 0, 100);
        this.drawText(graphics, "3: 下一段", 5, this.screenHeight - this.fontHeight * 4, 1, 100);
        this.drawTextPage(graphics);
    }

    private void drawGameOver(Graphics graphics) {
        this.drawDialog(graphics, -10, 1);
        graphics.setColor(16777215);
        this.drawText(graphics, "游戏结束", 0, 70, 2, 101);
        graphics.setColor(16777215);
        // The second line sits at y 140 and the first sits one font height plus 2 pixels above it.
        graphics.drawString("力量还是", this.screenWidth >> 1, 140 - this.fontHeight - 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("不够啊", this.screenWidth >> 1, 140, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawGameMenu(Graphics graphics) {
        this.drawDialog(graphics, 39, 0);
        int[] itemY = new int[]{54, 82, 110, 138};
        String[] items = new String[]{"帮助", "选项", "继续", "主菜单"};

        for(int item = 0; item < 4; ++item) {
            // The entry whose index equals gameState.menuCursor is drawn in white and the rest in
            // grey. The four items are spaced 28 pixels apart.
            if (this.gameState.menuCursor == item) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(146, 146, 170);
            }

            this.drawText(graphics, items[item], 55, itemY[item], 0, 101);
        }

    }

    private void drawEnding(Graphics graphics) {
        this.fillScreen(graphics, 0);
        graphics.drawImage(this.gameOverImage, this.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
        this.drawTextPage(graphics);
    }

    /**
     * Despite being a draw method, this only advances the game state. Odd phases 1 to 7 switch the
     * sub-state to 40 and leave state unchanged. Every other phase, including 0 and anything above
     * 7, moves to the next phase and to state 30.
     */
    private void drawLevelEnd(Graphics graphics) {
        this.fillScreen(graphics, 0);
        switch(this.gameState.phase) {
            case 1:
            case 3:
            case 5:
            case 7:
                this.cursorFrame = 0;
                this.subState = SUB_STATS;
                break;
            case 2:
            case 4:
            case 6:
            default:
                ++this.gameState.phase;
                this.cursorFrame = 0;
                this.subState = SUB_STAGE_INTRO;
                this.state = STATE_STORYGAME;
        }

    }

    private void drawStats(Graphics graphics) {
        int lineHeight = graphics.getFont().getHeight();
        this.drawDialog(graphics, 40, 1);
        graphics.setColor(65535);
        // Each row's y is offset by half a line height so the text is vertically centred on 65,
        // 105 or 145.
        this.drawText(graphics, "MONSTER", 20, 65 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.gameState.monsterPoints + "", 20, 65 - lineHeight / 2, 1, 100);
        graphics.setColor(16776960);
        this.drawText(graphics, "道具", 20, 105 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.gameState.itemPoints + "", 20, 105 - lineHeight / 2, 1, 100);
        graphics.setColor(16711680);
        this.drawText(graphics, "TOTAL", 20, 145 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.gameState.totalScore + "", 20, 145 - lineHeight / 2, 1, 100);
    }

    private void drawItemSlots(Graphics graphics) {
        // Each call builds a fresh key array, so slots that fail every depth condition below keep
        // depth 0 and sort to the front. The slot count enemyCount + 5 + projectileCount must stay
        // within 91.
        int[] order = new int[91];
        int[] depth = new int[91];
        int iconX = 0;
        int iconY = 0;
        this.drawTiles(graphics);
        // For these grid types the pointer is drawn before the sorted sprites, so they cover it.
        // The type 10 case further down is drawn after them.
        if ((this.enemies[0].type == 20 || this.enemies[0].type == 30 || this.enemies[0].attackType == 31 || this.enemies[0].attackType == 32 || this.enemies[0].attackType == 33) && this.enemies[0].aggressive && this.enemies[0].hp > 0 && this.gameState.speedLevel != 3) {
            this.drawPointer(graphics);
        }

        // This runs before the depth pass and adjusts enemies[0] in the draw path. At speed level
        // 1 its width is raised to at least a third of its height; for example, height 30 gives a
        // minimum width of 10.
        if (this.gameState.speedLevel == 1 && this.enemies[0].hp <= this.enemies[0].maxHp / 3) {
            this.enemies[0].hp = this.enemies[0].maxHp / 3;
            this.gameState.killCount = 1;
        } else if (this.gameState.speedLevel == 2 && this.enemies[0].hp <= 0) {
            this.gameState.killCount = 1;
        }

        // Compute a depth key for every drawable so they can be painted back to front
        int index;
        // Slot layout: 0 is the player, 1..enemyCount are enemies[slot-1], the next projectileCount
        // slots are projectiles, then one placement-preview slot, then three slots for
        // gameState.tracks. That gives 1 + enemyCount + projectileCount + 1 + 3 entries, so
        // enemyCount may not exceed the 10 enemies and projectileCount may not exceed the 20
        // projectiles.
        for(index = 0; index < this.gameState.enemyCount + 5 + this.gameState.projectileCount; ++index) {
            order[index] = index;
            if (index == 0) {
                depth[index] = this.player.gridY * tileHeight + tileHeight + this.player.slideY + this.player.scrollOffsetY + 2;
            } else if (index > 0 && index < this.gameState.enemyCount + 1 && this.enemies[index - 1].fadeTimer >= 0) {
                depth[index] = (this.enemies[index - 1].tileY - this.player.boardY) * tileHeight + tileHeight + this.player.scrollOffsetY + this.enemies[index - 1].shiftY + this.player.shakeY;
            } else if (index > this.gameState.enemyCount && index < this.gameState.enemyCount + 1 + this.gameState.projectileCount && this.projectiles[index - 1 - this.gameState.enemyCount].kind != 0) {
                depth[index] = this.projectiles[index - 1 - this.gameState.enemyCount].y - this.player.boardY * tileHeight + this.player.scrollOffsetY + this.player.shakeY + 1;
            } else if (index == this.gameState.enemyCount + 1 + this.gameState.projectileCount && this.gameState.itemSlots[0] != 0) {
                depth[index] = this.gameState.dropY * tileHeight - this.player.boardY * tileHeight + this.player.scrollOffsetY + this.player.shakeY;
            } else if (index > this.gameState.enemyCount + 1 + this.gameState.projectileCount && index < this.gameState.enemyCount + 5 + this.gameState.projectileCount) {
                depth[index] = (this.gameState.tracks[index - this.gameState.enemyCount - 2 - this.gameState.projectileCount].y - this.player.boardY) * tileHeight + tileHeight + this.player.scrollOffsetY + this.player.shakeY;
            }
        }

        // Exchange sort into ascending depth, so larger keys are painted later and end up on top.
        // With at most a few dozen entries the quadratic cost is small.
        for(index = 0; index < this.gameState.enemyCount + 5 + this.gameState.projectileCount; ++index) {
            for(int other = index + 1; other < this.gameState.enemyCount + 5 + this.gameState.projectileCount; ++other) {
                if (depth[order[index]] > depth[order[other]]) {
                    int swap = order[index];
                    order[index] = order[other];
                    order[other] = swap;
                }
            }
        }

        // The branch tests here must mirror the slot ranges used for the depth keys, or an index
        // would be drawn as the wrong kind of object.
        for(index = 0; index < this.gameState.enemyCount + 5 + this.gameState.projectileCount; ++index) {
            if (order[index] == 0) {
                this.drawSprites(graphics);
            } else if (order[index] > 0 && order[index] < this.gameState.enemyCount + 1 && this.enemies[order[index] - 1].hp > 0) {
                if (this.gameState.speedLevel == 3) {
                    this.drawEnemyBlast(graphics, order[index] - 1);
                } else {
                    this.drawEnemy(graphics, order[index] - 1);
                }
            } else if (order[index] > 0 && order[index] < this.gameState.enemyCount + 1 && this.enemies[order[index] - 1].hp <= 0) {
                // At speed level 4, enemies with hp at or below zero are given pose 26 and
                // drawn anyway. This changes their state while drawing.
                if (this.gameState.speedLevel == 4) {
                    this.enemies[order[index] - 1].pose = 26;
                    this.drawEnemy(graphics, order[index] - 1);
                }

                if (this.enemies[order[index] - 1].fadeTimer > 0) {
                    this.drawEnemyEffect(graphics, order[index] - 1);
                }
            } else if (order[index] > this.gameState.enemyCount && order[index] < this.gameState.enemyCount + 1 + this.gameState.projectileCount && this.projectiles[order[index] - 1 - this.gameState.enemyCount].kind != 0) {
                this.drawProjectile(graphics, order[index] - 1 - this.gameState.enemyCount, this.projectiles[order[index] - 1 - this.gameState.enemyCount].kind);
            } else if (order[index] == this.gameState.enemyCount + 1 + this.gameState.projectileCount && this.gameState.itemSlots[0] != 0) {
                this.drawPlacementPreview(graphics);
            } else if (order[index] > this.gameState.enemyCount + 1 + this.gameState.projectileCount && order[index] < this.gameState.enemyCount + 5 + this.gameState.projectileCount && this.gameState.tracks[order[index] - 2 - this.gameState.enemyCount - this.gameState.projectileCount].kind != 0) {
                this.drawSprite(graphics, order[index] - 2 - this.gameState.enemyCount - this.gameState.projectileCount);
            }
        }

        if (this.enemies[0].type == 10 && this.enemies[0].aggressive && this.enemies[0].hp > 0) {
            this.drawPointer(graphics);
        } else if (this.enemies[0].attackType == 33 && !this.enemies[0].aggressive && this.enemies[0].hp > 0) {
            this.drawPointer(graphics);
        }

        this.drawHud(graphics);
        // This 62x62 panel starts at (59,42), so its centre is (59+31, 42+31) = (90,73). The four
        // icon positions below sit around that centre: above, left, right and below.
        this.drawImageClipped(graphics, 59, 42, 62, 62, this.itemSlotImage, 0, 0);

        for(index = 0; index < 4; ++index) {
            if (this.gameState.itemSlots[2 + index] != 0) {
                if (index == 0) {
                    iconX = 90;
                    iconY = 55;
                } else if (index == 1) {
                    iconX = 72;
                    iconY = 73;
                } else if (index == 2) {
                    iconX = 108;
                    iconY = 73;
                } else if (index == 3) {
                    iconX = 90;
                    iconY = 91;
                }

                // Each nonzero itemSlots entry is a 1-based index into the item tables filled by
                // resetGame: itemWidths gives the width, itemHeights the height, itemSourceX the
                // source x and itemSourceY the source y. A value of 0 means the slot is empty, and
                // valid values are 1..7.
                byte iconWidth = this.gameState.itemWidths[this.gameState.itemSlots[2 + index] - 1];
                byte iconHeight = this.gameState.itemHeights[this.gameState.itemSlots[2 + index] - 1];
                byte iconSrcX = this.gameState.itemSourceX[this.gameState.itemSlots[2 + index] - 1];
                byte iconSrcY = this.gameState.itemSourceY[this.gameState.itemSlots[2 + index] - 1];
                // Subtracting half the width and height centres the icon on (iconX, iconY). For
                // example, kind 2 has width 18 and is drawn from 90-9 = 81.
                this.drawImageClipped(graphics, iconX - this.gameState.itemWidths[this.gameState.itemSlots[2 + index] - 1] / 2, iconY - this.gameState.itemHeights[this.gameState.itemSlots[2 + index] - 1] / 2, iconWidth, iconHeight, this.gameState.itemImage, iconSrcX, iconSrcY);
                if (index == this.gameState.itemCursor) {
                    // The highlighted slot gets a frame one pixel larger on every side, taken from
                    // 20 rows lower in the same image.
                    this.drawImageClipped(graphics, iconX - this.gameState.itemWidths[this.gameState.itemSlots[2 + index] - 1] / 2 - 1, iconY - this.gameState.itemHeights[this.gameState.itemSlots[2 + index] - 1] / 2 - 1, iconWidth + 2, iconHeight + 2, this.gameState.itemImage, iconSrcX - 1, iconSrcY + 20);
                }
            }
        }

        if (this.gameState.itemCursor == 0) {
            this.drawImageClipped(graphics, 64, 47, 9, 9, this.itemSlotImage, 63, 0);
            this.drawImageClipped(graphics, 107, 47, 9, 9, this.itemSlotImage, 72, 0);
            this.drawImageClipped(graphics, 88, 69, 4, 3, this.itemSlotImage, 65, 18);
        } else if (this.gameState.itemCursor != 1) {
            if (this.gameState.itemCursor == 2) {
                this.drawImageClipped(graphics, 107, 47, 9, 9, this.itemSlotImage, 72, 0);
                this.drawImageClipped(graphics, 107, 90, 9, 9, this.itemSlotImage, 72, 9);
                this.drawImageClipped(graphics, 91, 71, 3, 4, this.itemSlotImage, 68, 20);
            } else if (this.gameState.itemCursor == 3) {
                this.drawImageClipped(graphics, 64, 90, 9, 9, this.itemSlotImage, 63, 9);
                this.drawImageClipped(graphics, 107, 90, 9, 9, this.itemSlotImage, 72, 9);
                this.drawImageClipped(graphics, 88, 74, 4, 3, this.itemSlotImage, 65, 23);
            }
        } else {
            this.drawImageClipped(graphics, 64, 47, 9, 9, this.itemSlotImage, 63, 0);
            this.drawImageClipped(graphics, 64, 90, 9, 9, this.itemSlotImage, 63, 9);
            this.drawImageClipped(graphics, 86, 71, 3, 4, this.itemSlotImage, 63, 20);
        }

    }

    private void handleSoftKey(int keyCode) {
        switch(keyCode) {
            case -8:
            case -7:
                // Back keys return to state 30 in hard mode and to state 2 otherwise.
                this.state = this.hardMode ? STATE_STORYGAME : STATE_MENU;
                return;
            case -6:
            case -5:
            case 53:
                switch(this.helpCursor) {
                    case 0:
                        this.state = STATE_ITEMHELP;
                        return;
                    case 1:
                        this.state = STATE_CONTROLHELP;
                        break;
                    default:
                        break;
                }
                return;
            case -2:
            case -1:
            case 50:
            case 56:
                // Any nonzero helpCursor becomes 0 and 0 becomes 1, so helpCursor only ever toggles
                // between the two entries.
                this.helpCursor = (byte)(this.helpCursor != 0 ? 0 : 1);
                break;
            default:
                break;
        }

    }

    /**
     * itemHelpPage cycles through 0..2. Stepping up from 2 wraps to 0, and stepping down from 0 wraps to
     * 2. The pre-increment writes the field before the range check, so the conditional then stores
     * the wrapped value.
     */
    private void handleDirectionKey(int keyCode) {
        switch(keyCode) {
            case -7:
                this.itemHelpPage = 0;
                this.state = this.hardMode ? STATE_STORYGAME : STATE_HELP;
                break;
            case -6:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case -5:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case -4:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case -3:
                this.itemHelpPage = --this.itemHelpPage >= 0 ? this.itemHelpPage : 2;
                break;
            case -2:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case -1:
                this.itemHelpPage = --this.itemHelpPage >= 0 ? this.itemHelpPage : 2;
                break;
            case 50:
                this.itemHelpPage = --this.itemHelpPage >= 0 ? this.itemHelpPage : 2;
                break;
            case 52:
                // Case 52 falls through into the empty default, which only leaves the switch.
                this.itemHelpPage = --this.itemHelpPage >= 0 ? this.itemHelpPage : 2;
            case 51:
            case 55:
            default:
                break;
            case 53:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case 54:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
                break;
            case 56:
                this.itemHelpPage = ++this.itemHelpPage <= 2 ? this.itemHelpPage : 0;
        }

    }

    private void handleFireKey(int keyCode) {
        switch(keyCode) {
            case -7:
                // The toggle is cleared before leaving so the next visit starts from 0.
                this.controlHelpPage = 0;
                this.state = STATE_HELP;
                break;
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 53:
            case 54:
            case 56:
                // Every movement or confirm key flips controlHelpPage between 0 and 1. Keys 51 and
                // 55 do nothing.
                this.controlHelpPage = (byte)(this.controlHelpPage != 0 ? 0 : 1);
            case 51:
            case 55:
            default:
        }

    }

    /**
     * The field initializers only allocate the enemies and projectiles arrays, so every entry must
     * already hold an object or this throws NullPointerException. This method must run before
     * drawItemSlots reads the item tables.
     */
    private void resetGame() {
        this.gameState.blastHeight = 0;
        this.gameState.blastFalling = 0;
        this.gameState.bestScores[0] = 0;
        this.gameState.bestScores[1] = 0;
        this.gameState.frameCounter = 0;
        this.gameState.activeSkill = 0;
        this.gameState.skillTimer = 0;
        this.gameState.enemyCount = 0;
        this.gameState.killCount = 0;
        this.gameState.projectileCount = 0;
        // Each kind index fills five tables: width, height, source x, source y and score.
        this.gameState.itemWidths[0] = 10;
        this.gameState.itemHeights[0] = 17;
        this.gameState.itemSourceX[0] = 1;
        this.gameState.itemSourceY[0] = 1;
        this.gameState.itemScores[0] = 3;
        this.gameState.itemWidths[1] = 18;
        this.gameState.itemHeights[1] = 18;
        this.gameState.itemSourceX[1] = 46;
        this.gameState.itemSourceY[1] = 1;
        this.gameState.itemScores[1] = 10;
        this.gameState.itemWidths[2] = 16;
        this.gameState.itemHeights[2] = 16;
        this.gameState.itemSourceX[2] = 86;
        this.gameState.itemSourceY[2] = 1;
        this.gameState.itemScores[2] = 20;
        this.gameState.itemWidths[3] = 10;
        this.gameState.itemHeights[3] = 17;
        this.gameState.itemSourceX[3] = 13;
        this.gameState.itemSourceY[3] = 1;
        this.gameState.itemScores[3] = 5;
        this.gameState.itemWidths[4] = 19;
        this.gameState.itemHeights[4] = 15;
        this.gameState.itemSourceX[4] = 25;
        this.gameState.itemSourceY[4] = 1;
        this.gameState.itemScores[4] = 10;
        this.gameState.itemWidths[5] = 18;
        this.gameState.itemHeights[5] = 19;
        this.gameState.itemSourceX[5] = 66;
        this.gameState.itemSourceY[5] = 1;
        this.gameState.itemScores[5] = 10;
        this.gameState.itemWidths[6] = 20;
        this.gameState.itemHeights[6] = 20;
        this.gameState.itemSourceX[6] = 104;
        this.gameState.itemSourceY[6] = 1;
        this.gameState.itemScores[6] = 150;

        int index;
        for(index = 0; index < 10; ++index) {
            this.enemies[index].homeX = 0;
            this.enemies[index].homeY = 0;
            this.enemies[index].hp = 0;
            this.enemies[index].maxHp = 0;
            this.enemies[index].power = 0;
            this.enemies[index].moveDelay = 0;
            this.enemies[index].moveCounter = 0;
            this.enemies[index].moveType = 0;
            this.enemies[index].attackCounter = 0;
            this.enemies[index].attackDelay = 0;
            this.enemies[index].lastMove = 0;
            this.enemies[index].attackType = 0;
            this.enemies[index].aggressive = false;
            this.enemies[index].attackPending = 0;
            this.enemies[index].idleFrame = 0;
            this.enemies[index].shiftX = 0;
            this.enemies[index].shiftY = 0;
            this.enemies[index].tileX = 0;
            this.enemies[index].tileY = 0;
            this.enemies[index].stepFrame = 0;
            this.enemies[index].pose = 0;
            // speedPercent is the only per-enemy field reset to a nonzero value.
            this.enemies[index].speedPercent = 100;
            this.enemies[index].type = 0;
            this.enemies[index].hit = false;
            this.enemies[index].shotSpeed = 0;
            this.enemies[index].fadeTimer = 0;
            this.enemies[index].stunTimer = 0;
            this.enemies[index].gaugeReward = 0;
            this.enemies[index].stepCount = 0;
        }

        for(index = 0; index < 20; ++index) {
            this.projectiles[index].ticks = 0;
            this.projectiles[index].frame = 0;
            this.projectiles[index].velocityX = 0;
            this.projectiles[index].velocityY = 0;
            this.projectiles[index].damage = 0;
            this.projectiles[index].kind = 0;
            this.projectiles[index].x = 0;
            this.projectiles[index].y = 0;
            this.projectiles[index].drawOffsetX = 0;
            this.projectiles[index].drawOffsetY = 0;
        }

        this.gameState.walkStep = 0;
        this.gameState.previousPose = 0;
        this.gameState.attackStep = 0;
        this.gameState.attackHold = 0;

        for(index = 0; index < 3; ++index) {
            this.gameState.tracks[index].kind = 0;
            this.gameState.tracks[index].x = 0;
            this.gameState.tracks[index].y = 0;
            this.gameState.tracks[index].drawOffsetX = 0;
            this.gameState.tracks[index].drawOffsetY = 0;
            this.gameState.tracks[index].velocityX = 0;
            this.gameState.tracks[index].velocityY = 0;
            this.gameState.tracks[index].damage = 0;
            this.gameState.tracks[index].ticks = 0;
        }

        this.player.boardX = 0;
        this.player.boardY = 0;
        this.player.scrollOffsetX = 0;
        this.player.scrollOffsetY = 0;
        this.player.gridX = 0;
        this.player.gridY = 0;
        this.player.slideX = 0;
        this.player.slideY = 0;
        this.player.shakeX = 0;
        this.player.shakeY = 0;
        this.player.pixelShiftX = 0;
        this.player.showMap = false;
    }

    private void drawSettings(Graphics graphics) {
        Font settingsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(settingsFont);
        this.drawDialog(graphics, 0, 1);
        graphics.setColor(146, 146, 255);
        this.drawText(graphics, "选项", 3, 3, 1, 101);
        graphics.setColor(146, 146, 170);
        if (this.settingsRow == 0) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "声音:", 33, 80, 0, 100);
        if (this.soundOn == 1) {
            this.drawText(graphics, "开", 28, 80, 2, 100);
        } else {
            this.drawText(graphics, "关", 28, 80, 2, 100);
        }

        graphics.setColor(146, 146, 170);
        if (this.settingsRow == 1) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "速度:", 33, 128, 0, 100);
        graphics.setColor(0, 146, 146);
        if (this.settingsRow == 1) {
            graphics.setColor(65535);
        }

        graphics.drawLine(72, 150, 114, 150);
        graphics.setColor(0);
        // Slider knob position derived from the speed setting
        int step = (70 - this.gameSpeed) / 10;
        Utils.fillArcSafe(graphics, 114 + 14 * step - 44, 148, 4, 4, 0, 360);
        if (this.settingsRow == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(146, 0, 0);
        }

        Utils.fillArcSafe(graphics, 114 + 14 * step - 44, 148, 4, 4, 0, 360);
        graphics.setColor(146, 146, 170);
        if (this.settingsRow == 1) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "慢", 43, 142, 0, 100);
        this.drawText(graphics, "快", 33, 142, 1, 100);
    }

    private void drawAbout(Graphics graphics) {
        this.drawDialog(graphics, 0, 1);
        graphics.setColor(146, 146, 255);
        this.drawText(graphics, "关于", 3, 3, 1, 101);
        graphics.setColor(16711680);
        this.drawText(graphics, "罪孽", 0, 40, 2, 101);
        graphics.setColor(16777215);
        // getAppProperty returns null when the attribute is absent, and string concatenation then
        // shows the text "null".
        this.drawText(graphics, "版本 " + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version"), 0, 64, 2, 100);
        this.drawText(graphics, "由ExamplePublisher发售", 0, 80, 2, 100);
        this.drawText(graphics, "由ExampleStudio开发", 0, 96, 2, 100);
        this.drawText(graphics, "版权 (c) 2005, ExampleStudio", 0, 112, 2, 100);
        this.drawText(graphics, "保留所以权利", 0, 128, 2, 100);
        this.drawText(graphics, "示例翻译团队", 0, 144, 2, 100);
        this.drawText(graphics, "ExampleUser汉化", 0, 160, 2, 100);
    }

//存所按的键  

	private void drawDialog(Graphics g,int id,int left) {
		fillScreen(g,0);
		int alpha = 0;
		g.setColor(0x00ffffff);
		String but = "确定";
		if(id == 7){//键位帮助
			g.drawString("<", 5, alpha+90, 0);
			g.drawString(">", screenWidth-15+5, alpha+90, 0);
			drawText(g, "键位帮助", 3, 3, 1, 100);
		}
		else if(id == 40){//战报
			drawText(g, "RESULT", 0, 20, 2, 101);
		}
		else if(id == 13){//道具简介
			g.drawString("<", 5, alpha+90, 0);
			g.drawString(">", screenWidth-15+5, alpha+90, 0);
			drawText(g, "道具简介", 3, 3, 1, 100);
		}
		
		// Modes 0 and 2 draw a left label and "返回" on the right; mode 1 draws one centered button.
		if(left == 0){	
			drawText(g, "确定", 5, screenHeight-20, 0, 100);
			but = "返回";
			drawText(g, but, 5, screenHeight-20, 1, 100);
		}else if(left == 1){
			drawText(g, but, 0, screenHeight-20, 2, 100);
		}else if(left == 2){	
			drawText(g, "下一段", 5, screenHeight-20, 0, 100);
			but = "返回";
			drawText(g, but, 5, screenHeight-20, 1, 100);
		}
		g.setColor(0x0000ffff);
		g.drawLine(0, 180, screenWidth, 180);

	}	
	private static Image loadImage(String s){
		Image tmp = null;
		try{
			tmp = Image.createImage("/image/" + s);
		} catch(Exception exception){}
		return tmp;
	}
	private void drawText(Graphics g, String s, int xOff, int y, int alignment, int fontType){
		switch(fontType){
			case 100: //small
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				break;
			case 101: //bold
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				break;
			case 102: //large
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
				break;
		}
		// An unknown fontType keeps the current font.
		switch(alignment){
			case 0: //LEFT
				g.drawString(s, xOff, y, Graphics.TOP | Graphics.LEFT);
				break;
			case 1: //RIGHT
				g.drawString(s, screenWidth - xOff, y, Graphics.TOP | Graphics.RIGHT);
				break;
			case 2: //HCENTER
				g.drawString(s, screenWidth / 2 + xOff, y, Graphics.HCENTER | Graphics.TOP);
				break;
		}
	}
	private void drawImageClipped(Graphics g, int dx, int dy, int w, int h, Image img, int sx, int sy){
		if(img == null)
			return;
		
		int x2;
		int y2;
		int w2;
		int h2;
		if (dx < 0)
			x2 = 0;
		else
			x2 = dx;
		if (dy < 0)
			y2 = 0;
		else
			y2 = dy;
		if (x2 + w > screenWidth)
			w2 = screenWidth - x2;
		else
			w2 = w;
		if (y2 + h > screenHeight)
			h2 = screenHeight - y2;
		else
			h2 = h;

		// Visible width after cutting off the part left of the screen: dx=-10, w=50 gives tw=40.
		int tw = w2 - (x2 - dx);
		int th = h2 - (y2 - dy);
		
		g.setClip(x2, y2, tw, th);
		// Shifting by sx,sy puts the source region at dx,dy; the clip hides the rest of the image.
		g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
		// Restore the full-screen clip so later drawing is not cut.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	private int randomUpTo(int i)
	{
		// The unsigned shift makes the value non-negative, so the result is in 0..i inclusive; for
		// i=5 it is 0 to 5.
		return (random.nextInt() >>> 1) % (i + 1);
	}
	//little-endian bytes to int
	private static int bytesToInt(byte bytes[])
	{
		// Little-endian: {0x01,0x02,0x03,0x04} gives 0x04030201.
		int i = bytes[0] & 0xFF;
		int j = bytes[1] & 0xFF;
		int k = bytes[2] & 0xFF;
		int l = bytes[3] & 0xFF;
		return l << 24 | (k << 16 | (j << 8 | (i << 0)));
	} 	
	//type 0: map, 1: enemies, 2: angle table, 3: blocks
	private boolean loadStageData(String s, int type, int count)
	{
		byte d[] = new byte[4];
		boolean flag;
		try
		{
			InputStream in = Utils.openResource(this.getClass(), s);
			DataInputStream dataInputStream = new DataInputStream(in);
			switch(type){
			case 0:
				if(gameState.tileSheet == null)
					gameState.tileSheet = loadImage("STAGE01.png");			
				// The tile sheet is 6 tiles across and 15 down, so a 96x240 sheet gives 16x16
				// tiles. Tile sizes must fit in a byte.
				tileWidth = (byte)(gameState.tileSheet.getWidth() / 6);
				tileHeight = (byte)(gameState.tileSheet.getHeight() / 15);
				// Tiles needed to cover the view, plus one for a partial tile: px=176, tilew=16
				// gives 12; px=170 gives 12 as well.
				visibleColumns = 1+canvasWidth / tileWidth;  
				visibleRows = 1+canvasHeight / tileHeight;
				if(canvasWidth % tileWidth != 0)
					visibleColumns++;
				if(canvasHeight % tileHeight != 0)
					visibleRows++;
				// Even phases use a 25x25 map, odd phases 15x15.
				if(gameState.phase % 2 == 0)
				{
					player.boardWidth = 25;
					player.boardHeight = 25;
				}
				else
				{
					player.boardWidth = 15;
					player.boardHeight = 15;
				}
				scrollRowLimit = player.boardHeight - canvasHeight / tileHeight;
				gridRowLimit = canvasHeight / tileHeight - 2;
				scrollColumnLimit = player.boardWidth - canvasWidth / tileWidth;
				gridColumnLimit = canvasWidth / tileWidth - 1;
				// One spare column and row are allocated; the file holds rows*cols bytes, row by
				// row, stored as player.cellGrid[col][row].
				player.cellGrid = new byte[player.boardWidth+1][player.boardHeight+1];
				for(int row = 0; row < player.boardHeight; row++)
				{
					for(int col = 0; col < player.boardWidth; col++)
					{
						player.cellGrid[col][row] = dataInputStream.readByte();
					}
				}
				break;																								//! TERRA

			case 1:
				// count 20 reads 27 alternate enemies; any other count reads 96. Each enemy is 6
				// signed bytes.
				if(count == 20)
				{
					for(int i1 = 0; i1 < 27; i1++)		
					{
						gameState.enemies[i1].anchorX = dataInputStream.readByte();
						gameState.enemies[i1].anchorY = dataInputStream.readByte();
						gameState.enemies[i1].drawWidth = dataInputStream.readByte();
						gameState.enemies[i1].drawHeight = dataInputStream.readByte();
						gameState.enemies[i1].sourceX = dataInputStream.readByte();
						gameState.enemies[i1].sourceY = dataInputStream.readByte();
					}													//! ENEMIES
					break;
				}
				for(int l = 0; l < 96; l++)		
				{
					gameState.particles[l].anchorX = dataInputStream.readByte();
					gameState.particles[l].anchorY = dataInputStream.readByte();
					gameState.particles[l].drawWidth = dataInputStream.readByte();
					gameState.particles[l].drawHeight = dataInputStream.readByte();
					gameState.particles[l].sourceX = dataInputStream.readByte();
					gameState.particles[l].sourceY = dataInputStream.readByte();
				}													//! ENEMIES
				break;
				
			case 2:
				// 180 entries of 12 bytes each, read as k1, k0, k2 in little-endian order.
				angleTable = new AngleStep[180];
				for(int j2 = 0; j2 < 180; j2++)
				{
					angleTable[j2] = new AngleStep();
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					angleTable[j2].sinValue = bytesToInt(d);
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					angleTable[j2].cosValue = bytesToInt(d);
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					angleTable[j2].tanValue = bytesToInt(d);		
				}
				break;

			case 3:													//! BLOCKS								  
				for(int j1 = 0; j1 < 35; j1++)		
				{
					// Masking with 255 keeps each value in 0..255 instead of the signed byte
					// range.
					gameState.sprites[j1].anchorX = (short)(dataInputStream.readByte() & 255);
					gameState.sprites[j1].anchorY = (short)(dataInputStream.readByte() & 255);
					gameState.sprites[j1].drawWidth = (short)(dataInputStream.readByte() & 255);
					gameState.sprites[j1].drawHeight = (short)(dataInputStream.readByte() & 255);
					gameState.sprites[j1].sourceX = (short)(dataInputStream.readByte() & 255);
					gameState.sprites[j1].sourceY = (short)(dataInputStream.readByte() & 255);
				}
				break;
			}
			dataInputStream.close();
			flag = true;
		}
		catch(Exception _ex)
		{
			flag = false;
		}
		return flag;
	}
	
	private static void drawHLine(Graphics g, int x1 , int y1 , int len)
	{
		g.drawLine(x1, y1, x1 + len, y1);
	}

	private void loadSounds(){
		sounds = new MidiPlayer[8];
		playingSound = -1;
		sounds[0] = loadSound("/data/bad.ott");
		sounds[1] = loadSound("/data/happy.ott");
		sounds[2] = loadSound("/data/item.ott");
		sounds[3] = loadSound("/data/mon_dead.ott");
		sounds[4] = loadSound("/data/skill_1.ott");
		sounds[5] = loadSound("/data/skill_2.ott");
		sounds[6] = loadSound("/data/tell.ott");
		sounds[7] = loadSound("/data/title.ott");
		Utils.collectGarbage();
	}

	private MidiPlayer loadSound(String s){
		InputStream in;
		if((in = Utils.openResource(this.getClass(), s)) == null)
			return null;
		try{
			// The whole resource is read into memory in 1 KB chunks before building the player.
			byte buf[] = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while((read = in.read(buf)) > 0)
				out.write(buf, 0, read);
			byte data[] = out.toByteArray();
			return new MidiPlayer(data);
		} catch(Exception exception){
			return null;
		}
	}

	private void playSound(int index){
		if(soundOn == 0)
			return;
		// Stops the current tune first so only one plays at a time.
		stopSound();
		if(sounds[index] != null)
		{
			try{
				sounds[index].play(1);
			} catch(Exception exception){
				playingSound = -1;
			}
			playingSound = index;
		}
	}

	private void stopSound(){
		try{
			// playingSound -1 means nothing is playing.
			if(playingSound >= 0)
			{
				sounds[playingSound].stop();
				playingSound = -1;
			}
		} catch(Exception exception){}
	}

	/**
	 * If the store cannot be opened the phase resets to 0. If reading fails midway, fields read so
	 * far keep their new values and the rest keep their old ones.
	 */
	private void loadSaveRecord(){
		RecordStore rs;
		try{
			rs = RecordStore.openRecordStore(appTag,true);
			// The flag is cleared only when the store has no records and less than 40 bytes are
			// free.
			if (rs.getNumRecords() < 1 && rs.getSizeAvailable() < 40)
				hasSave = false;
			else
				hasSave = true;
		} catch(Exception re){
			gameState.phase=0;
			return;
		}
		
		byte input[];		
		ByteArrayInputStream bt;
		DataInputStream di;
		
		try{
			//读音乐录 //! SETTING
			input = rs.getRecord(1);
			bt = new ByteArrayInputStream(input, 0, input.length); 
			di = new DataInputStream(bt);
			soundOn = di.readByte();
			gameSpeed = di.readByte();
			//读存盘录 //! SAVING
			input = rs.getRecord(2);
			bt = new ByteArrayInputStream(input, 0, input.length); 
			di = new DataInputStream(bt);
			gameState.phase = di.readByte();
			gameState.frameTick = di.readInt();
			gameState.hp = di.readInt();
			gameState.maxHp = di.readInt();
			gameState.exp = di.readInt();
			gameState.levelUps = di.readInt();
			gameState.expPerLevel = di.readInt();
			gameState.hitDamage = di.readInt();
			gameState.totalScore = di.readInt();
			gameState.itemSlots[2] = di.readByte();
			gameState.itemSlots[3] = di.readByte();
			gameState.itemSlots[4] = di.readByte();
			gameState.itemSlots[5] = di.readByte();
			rs.closeRecordStore();
		} catch(Exception exception1){
			return;
		}
	} 		
		
	/**
	 * Layout: bytes 0-1 are soundOn and gameSpeed (record 1), the rest is the save (record 2).
	 * loadSaveRecord reads fields in this same order, so add or reorder fields in both methods
	 * together.
	 */
	private void saveRecord(){
		ByteArrayOutputStream bt = new ByteArrayOutputStream(); 
		DataOutputStream dt = new DataOutputStream(bt);		
		byte buffer[];					
		
		try{
			// setting
			dt.writeByte(soundOn);
			dt.writeByte(gameSpeed);			
			//! SAVING
			dt.writeByte(gameState.phase);
			dt.writeInt(gameState.frameTick);
			dt.writeInt(gameState.hp);
			dt.writeInt(gameState.maxHp);
			dt.writeInt(gameState.exp);
			dt.writeInt(gameState.levelUps);
			dt.writeInt(gameState.expPerLevel);
			dt.writeInt(gameState.hitDamage);
			dt.writeInt(gameState.totalScore);
			dt.writeByte(gameState.itemSlots[2]);
			dt.writeByte(gameState.itemSlots[3]);
			dt.writeByte(gameState.itemSlots[4]);
			dt.writeByte(gameState.itemSlots[5]);
			buffer = bt.toByteArray();
			dt.close();
			bt.close();
			RecordStore rs = RecordStore.openRecordStore(appTag,true);
			// In an empty store the first addRecord gets id 1 and the second id 2, which are the
			// ids loadSaveRecord reads.
			if(rs.getNumRecords() == 0){
				rs.addRecord(buffer, 0, 2); 
				rs.addRecord(buffer, 2, buffer.length-2);
			} else{
				//state 10 only saves the settings record
				if(state==STATE_SETTINGS)
					rs.setRecord(1,buffer, 0, 2);				
				else
				rs.setRecord(2,buffer, 2, buffer.length-2);											
			}
			rs.closeRecordStore();
		} catch(Exception exception1){ 
			return;
		}
		
	}	
	private void deleteSave(){
		try{
			// Deletes the whole store, settings and save alike. The phase resets even if the
			// delete throws.
			RecordStore.deleteRecordStore(appTag);	
		} catch(RecordStoreException recordstoreexception){}
		gameState.phase=0;
	}
	//作弊
	private void applyCheats(){
		if(cheatHealth)
			gameState.hp=2000;			
		if(cheatExp)
			gameState.exp=2000;
	}

	//作弊码输入
	private void checkCheatKey(int key){
		try{
			switch(key){
				// Codes match only when the whole buffer equals them, so stray keys block a code
				// until key -8 or a match clears the buffer.
				case -8:
					cheatInput = new StringBuffer(10);
					break;
				// Key codes here are the character codes of '*', '0', '2', '4' and '8'. Six stars
				// turn both cheats off.
				case 42:
					keyChar = '*';
					cheatInput.append(keyChar);
					if(cheatInput.toString().equals("******")){
						cheatExp = false;
						cheatHealth = false;
						cheatInput = new StringBuffer(10);
					}
					break;
				case 48:
					keyChar = '0';
					cheatInput.append(keyChar);
					if(cheatInput.toString().equals("**8420")){
						cheatExp = true;
						cheatInput = new StringBuffer(10);
					}
					break;
				case 50:
					keyChar = '2';
					cheatInput.append(keyChar);
					break;
				case 52:
					keyChar = '4';
					cheatInput.append(keyChar);
					break;
				case 56:
					keyChar = '8';
					cheatInput.append(keyChar);
					if(cheatInput.toString().equals("**0248")){
						cheatHealth = true;
						cheatInput = new StringBuffer(10);
					}
					break;
			}
		} catch(Exception exception){
			cheatInput = new StringBuffer(10);
		}
	}
    			
	public final void paint(Graphics g){
		// The clip is fixed at 176x208 regardless of screenWidth and screenHeight.
		g.setClip(0, 0, 176, 208);
		paintScene(g);

	}

	public final void keyPressed(int i){
		int j = i;
		int k = i;

		handleKeyPress(i);
	}

	public final void keyReleased(int i){
		clearDirection();
	}

	public final void keyRepeated(int i){
	}
}
