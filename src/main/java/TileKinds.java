/**
 * Classifies tile kind bytes by fixed numeric ranges or sets. The ranges do not overlap, so a kind
 * matches at most one test, and values such as 15 and 22 match none.
 */
public final class TileKinds {

    public static final boolean isColorMark(byte kind) {
        return kind >= 8 && kind <= 12;
    }

    public static final boolean isSpawnerMark(byte kind) {
        return kind >= 2 && kind <= 5;
    }

    public static final boolean isPickup(byte kind) {
        return kind == 13 || kind == 14 || kind == 21;
    }

    public static final boolean isPath(byte kind) {
        return kind >= 16 && kind <= 20;
    }

    public static final boolean isPathEnd(byte kind) {
        return kind >= 38 && kind <= 42;
    }

    public static final boolean isOrb(byte kind) {
        return kind >= 23 && kind <= 32;
    }
}
