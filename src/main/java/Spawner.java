/**
 * A fixed map object that creates Units on its own tile. update moves phase one step toward
 * targetPhase, but only while scene 24 is active. trySpawnChild spawns only at phase 24 and then
 * sets the target to 0; at phase 0 it sets the target back to 24 once findLiveSprite finds nothing
 * on the tile. Spawns are limited by a per-spawner cap from stat 2, a random chance that shrinks
 * with each spawn, the global live Unit count and the tile height.
 */
public final class Spawner extends Sprite {

    public int phase = 24;
    private int targetPhase = 24;
    private int lastSpawnTick;

    public int spawnCount;

    public int colorIndex = -1;

    private Spawner(Main main, byte subtype) {
        super(main, (byte) 6, subtype);
        this.fixed = true;
    }

    public static final Spawner create(Main main, byte subtype, int x, int y) {
        Spawner spawner = new Spawner(main, subtype);

        spawner.placeAt(x, y);
        spawner.prepare();
        spawner.activate();

        return spawner;
    }

    public final int getOffsetX() {
        return 12;
    }

    public final int getOffsetY() {
        return 12;
    }

    public final boolean isSolid() {
        return false;
    }

    public final boolean canCollideWith(Sprite other) {
        return true;
    }

    public final void release() {
        super.main.setItem(getTileX(), getTileY(), (byte) 0);
    }

    public final void update() {
        if (GameState.getSceneId() == 24) {
            int delta = targetPhase - phase;

            if (delta != 0) {
                int step = delta;
                if (step < 0) {
                    step = -step;
                }
                // Dividing delta by its absolute value gives +1 or -1, so phase moves one unit
                // toward the target per update.
                step = delta / step;
                phase += step;
            }
        }

        if (phase != 24) {
            super.main.setAnimation(this, 55, 0, 55, 1);
        }
    }

    public final void trySpawnChild() {
        if (!super.active || !super.main.isLit(colorIndex)) {
            return;
        }

        int x = getTileX();
        int y = getTileY();

        if (phase == 0) {
            if (super.main.findLiveSprite(x, y) == null) {
                targetPhase = 24;
            }
            return;
        }

        if (phase != 24) {
            return;
        }

        if (lastSpawnTick > 0 && (now() - lastSpawnTick) < 10000) {
            return;
        }

        lastSpawnTick = 0;

        if (spawnCount >= getStat(2)) {
            return;
        }

        // The chance falls with each spawn: with stat 1 at 60 and two spawns so far, the threshold
        // is 20. A set colorIndex triples it to 60.
        int threshold = getStat(1) / (spawnCount > 0 ? spawnCount + 1 : 1);

        if (colorIndex != -1) {
            threshold *= 3;
        }

        if (Main.randomBelow(100) > threshold) {
            return;
        }

        if (Unit.liveCount >= 7) {
            return;
        }

        if (Main.heightOf(super.main.getCell(x, y)) > Main.heightOf(getTileType())) {
            return;
        }

        if (isOccupied(Main.toFixedPoint(x, y))) {
            return;
        }

        Unit unit = Unit.createWithOffset(super.main, (byte) getStat(0), x, y, 0, 0, true);

        unit.spawner = this;
        unit.cooldown = 24;
        // The child is linked back to this spawner and given a kind-dependent starting state
        // before the spawn count advances.
        unit.setState(unit.kind == 1 ? (byte) 25 : (byte) 46);

        spawnCount++;
        targetPhase = 0;
    }

    public final void destroy() {
        discard();
        spawnEffect(super.main, (byte) 0, position, layer);
    }

    public final void move() {
        settle();
    }

    public final int getCost() {
        return 1000;
    }

    public final boolean isAlive() {
        return phase != 0;
    }

    public final int getSubtype() {
        return 0;
    }
}
