/**
 * The hero on the map and the camera over it. gridX/gridY is the screen cell, boardX/boardY the
 * scrolled camera cell, so the map cell is (boardX + gridX, boardY + gridY).
 */
public final class Player {
    public int gridX;
    public int gridY;
    public int boardX;
    public int boardY;
    public int slideX;
    public int slideY;
    public int pixelShiftX;
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int shakeX;
    public int shakeY;
    public int boardWidth;
    public int boardHeight;
    // Indexed [column][row]; a cell is passable when its value is below blockLevel.
    public byte[][] cellGrid;
    public int blockLevel;
    // Mini-map shown instead of the monster counter.
    public boolean showMap;
    public int cooldown;
    public int step;
    public int action;
}
