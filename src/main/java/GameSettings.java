/**
 * A plain holder of public mutable int, byte and boolean fields, with no methods and no
 * constructor logic. Every field starts at Java's default of zero or false, and the byte fields
 * can only hold -128..127.
 */
public final class GameSettings {
    public int hp;
    public byte type;
    public boolean aggressive;
    public int maxHp;
    public byte stepCount;
    public boolean hit;
    public int power;
    public byte attackPending;
    public byte idleFrame;
    public int homeX;
    public int homeY;
    public byte pose;
    public int tileX;
    public byte speedPercent;
    public int tileY;
    public byte moveType;
    public int shiftX;
    public byte fadeTimer;
    public int shiftY;
    public byte stunTimer;
    public int chaseAxis;
    public byte lastMove;
    public int stepFrame;
    public byte attackDelay;
    public int moveDelay;
    public byte attackType;
    public int moveCounter;
    public int attackCounter;
    public int gaugeReward;
    public int scoreReward;
    public int shotSpeed;
}
