/**
 * Accumulates elapsed time into ticks while started, read from another clock's ticks or wall-clock
 * milliseconds; tick adds the delta since the last reading, and stop banks pending time first.
 */
public final class GameClock {
    public int ticks;

    private final GameClock source;
    private long last;
    private boolean started;

    public GameClock(GameClock source) {
        this.source = source;
    }

    private long read() {
        return source != null ? source.ticks : System.currentTimeMillis();
    }

    public final void tick() {
        if (started) {
            long now = read();
            ticks += (int) (now - last);
            last = now;
        }
    }

    public final void start() {
        if (!started) {
            started = true;
            last = read();
        }
    }

    public final void stop() {
        tick();
        started = false;
    }

    /**
     * Drops time since the last reading from the count.
     */
    public final void refresh() {
        last = read();
    }
}
