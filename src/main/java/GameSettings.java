/**
 * Plain value holder. Nothing here sets or checks a field, so all ranges depend on the code
 * filling it.
 */
public final class GameSettings {
    public int width;
    public byte gridType;
    public boolean showHints;
    public int height;
    public byte boardType;
    public boolean debugMode;
    public int gridSize;
    public byte cellType;
    public byte cellMark;
    public int startTime;
    public int endTime;
    public byte shape;
    public int timeLimit;
    public byte flip;
    public int bonus;
    public byte colorIndex;
    public int penalty;
    public byte brightness;
    public int maxScore;
    public byte contrast;
    public int rotation;
    public byte sound;
    public int offsetX;
    public byte music;
    public int offsetY;
    public byte vibration;
    public int spacing;
    public int volume;
    public int retryCount;
    public int pauseDelay;
    public int resumeDelay;
}
