/**
 * One entry of the angle table: entry i is 2*i degrees, values scaled by 100000.
 */
public final class AngleStep {
    public int sinValue;
    public int cosValue;
    public int tanValue;
}
