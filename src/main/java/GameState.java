/*
 * Holds mutable game-wide state as public fields: images, counters, timers and fixed-size object
 * pools. The constructor sizes every array and fills the track, enemy, sprite and particle pools
 * with fresh objects, so later code can use any slot without a null check. It then requests
 * garbage collection.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
    public Image effectImage;
    public Image gaugeImage;
    public byte levelUpBlink;
    public byte lastDirection;
    public byte phase;
    public byte wipeDelay;
    public byte irisStep;
    public int frameTick;
    public byte[] itemWidths;
    public byte[] itemHeights;
    public byte[] itemSourceX;
    public byte[] itemSourceY;
    public int[] itemScores;
    public Image spriteSheet;
    public Image skillSheet;
    public Image tileSheet;
    public Image[] frameImages;
    public Image itemImage;
    public Image sparkImage;
    public Image powerImage;
    public Image numberImage;
    public Rect[] sprites;
    public int hp;
    public int maxHp;
    public int exp;
    public int levelUps;
    public int expPerLevel;
    public int hitDamage;
    public byte attackHold;
    public int totalScore;
    public int monsterPoints;
    public int itemPoints;
    public int redrawHpBar;
    public int redrawExpBar;
    public byte itemCursor;
    public byte speedLevel;
    public boolean canAct;
    public byte queuedDirection;
    public boolean stepToggle;
    public byte previousPose;
    public byte heroPose;
    public byte walkStep;
    public byte attackStep;
    public int attackReach;
    public byte enemyCount;
    public byte killCount;
    public byte projectileCount;
    public int[] bestScores;
    public int frameCounter;
    public Track[] tracks;
    public Rect[] enemies;
    public Rect[] particles;
    public byte activeSkill;
    public byte skillTimer;
    public byte menuCursor;
    public byte itemTimer;
    public byte[] itemSlots;
    public byte dropRolled;
    public byte dropCycleStep;
    public int dropX;
    public int dropY;
    public byte blastHeight;
    public byte blastFalling;
    public int popupTimer;
    public int popupPoints;
    /**
     * Pool sizes are 7 item entries, 35 sprites, 2 best scores, 3 tracks, 27 enemies, 96 particles
     * and 9 item slots; any indexing must stay inside these bounds.
     */
    public GameState() {
        this.itemWidths = new byte[7];
        this.itemHeights = new byte[7];
        this.itemSourceX = new byte[7];
        this.itemSourceY = new byte[7];
        this.itemScores = new int[7];
        this.sprites = new Rect[35];
        this.bestScores = new int[2];
        this.tracks = new Track[3];
        this.enemies = new Rect[27];
        // The char '`' has code 96, which gives 96 particles.
        this.particles = new Rect['`'];
        this.itemSlots = new byte[9];

        int index = 0;
        // One pass of 96 steps fills every pool, and each size check stops its pool at its own
        // length; for example, tracks receive only indices 0..2.
        while (index < '`') {
            if (index < 3) {
                this.tracks[index] = new Track();
            }

            if (index < 27) {
                this.enemies[index] = new Rect();
            }

            if (index < 35) {
                this.sprites[index] = new Rect();
            }

            this.particles[index] = new Rect();
            ++index;
        }

        // All 21 frame image entries start out null.
        this.frameImages = new Image[21];

        for (index = 0; index < 21; ++index) {
            if (index < 11 || index == 17 || index == 18 || index == 19) {
                this.frameImages[index] = null;
            }
        }

        // Asks for collection and pauses 50 ms, giving the VM a chance to reclaim memory after
        // this burst of allocations.
        Utils.collectGarbage();
    }
}
