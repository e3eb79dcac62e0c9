public final class Palette {
    // Rows 0 and 1: the two blink phases of a lit light; row 2: unlit. Columns: the five key colours, then neutral.
    public static final int[][] colors = {
        {0xff3030, 0x30ff30, 0x3070ff, 0xffff30, 0xffffff, 0xffa040},
        {0xc02020, 0x20c020, 0x2050c0, 0xc0c020, 0xc0c0c0, 0xc07020},
        {0x501010, 0x105010, 0x102050, 0x505010, 0x505050, 0x503010}
    };
}
