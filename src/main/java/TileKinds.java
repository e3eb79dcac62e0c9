public final class TileKinds {

    public static final boolean isInRange8To12(byte kind) {
        return kind >= 8 && kind <= 12;
    }

    public static final boolean isInRange2To5(byte kind) {
        return kind >= 2 && kind <= 5;
    }

    public static final boolean isKind13_14_21(byte kind) {
        return kind == 13 || kind == 14 || kind == 21;
    }

    public static final boolean isInRange16To20(byte kind) {
        return kind >= 16 && kind <= 20;
    }

    public static final boolean isInRange38To42(byte kind) {
        return kind >= 38 && kind <= 42;
    }

    public static final boolean isInRange23To32(byte kind) {
        return kind >= 23 && kind <= 32;
    }
}
