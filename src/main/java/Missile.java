/**
 * A projectile sprite fired from an owner toward a target point. create limits live missiles to
 * three and refuses a shot when the most recently created missile still belongs to the same owner;
 * release undoes that bookkeeping. move advances the missile a fixed distance along its heading
 * each step and discards it on blocked cells, occupied positions or the map edge. canCollideWith
 * decides what it may hit and notifies struck units.
 */
public final class Missile extends Sprite {

    private static int activeCount = 0;

    private static Missile lastCreated;

    public Sprite owner;
    public boolean deflected;
    public int heading;

    private Missile(Main main, Sprite owner, int heading) {
        super(main, (byte) 7, (byte) 10);
        this.fixed = false;
        this.owner = owner;
        // Integer division rounds the heading down to a multiple of 5, so 37 becomes 35.
        this.heading = heading / 5 * 5;
        this.deflected = false;
    }

    public static final Missile create(Main main, Sprite owner, long from, long to) {
        if (activeCount >= 3 || !main.isInsideMap(from) || lastCreated != null && lastCreated.owner == owner) {
            return null;
        }

        long delta = Main.subtractPoints(to, from);
        int heading = Main.pointAngle(delta);

        Missile missile = new Missile(main, owner, heading);

        missile.setPosition(from);
        // The layer sits 0x800 above the owner's; isOutOfRange subtracts that offset again before
        // comparing layers.
        missile.layer = owner.layer + 0x800;

        main.playTrack(5);

        activeCount++;
        lastCreated = missile;

        return missile;
    }

    public final void release() {
        if (lastCreated == this) {
            lastCreated = null;
        }

        activeCount--;
    }

    public final int getOffsetX() {
        return 12288;
    }

    public final int getOffsetY() {
        return 24576;
    }

    public final boolean isAlive() {
        return true;
    }

    public final boolean isSolid() {
        return false;
    }

    public final void update() {
        // The frame index is the rounded heading scaled to 32 steps: heading 0 gives (0+5)*32/360
        // = 0, and heading 355 gives 32.
        super.main.drawIfSet(this, 24, (heading + 5) * 32 / 360);
    }

    public final void move() {
        // The packed result carries x in the high 32 bits and y in the low 32 bits; dividing each
        // by 65536 gives the coordinates passed first to isBlocked. Impact effects are placed
        // 16384 along the heading, short of the 24576 step.
        long next = polarPosition(heading, 24576);

        int nextX = (int) (next >> 32);
        int nextY = (int) (next & 0xFFFFFFFFL);

        if (super.main.isBlocked(nextX / 65536, nextY / 65536, nextX, nextY, layer)) {
            discard();
            spawnEffect(super.main, (byte) 11, polarPosition(heading, 16384), layer);
            return;
        }

        if (isOccupied(next)) {
            discard();
            spawnEffect(super.main, (byte) 11, polarPosition(heading, 16384), layer);
            return;
        }

        if (!super.main.isInsideMap(next)) {
            discard();
            return;
        }

        moveTo(next);
        settle();

        if (!active) {
            discard();
        }
    }

    public final boolean canCollideWith(Sprite other) {
        if (other == owner) {
            return false;
        }

        // Unless deflected, a missile from a hostile owner passes through other hostile units.
        if (!deflected && ((Unit) owner).isHostile() && other instanceof Unit && ((Unit) other).isHostile()) {
            return false;
        }

        if (other instanceof Spawner) {
            return false;
        }

        if (isOutOfRange(layer, other.layer)) {
            return false;
        }

        if (other instanceof Unit) {
            switch (other.kind) {
                case 6:
                    return false;
                case 7:
                    return false;
                case 5:
                    return true;
                case 8:
                    return false;
                case 11:
                    return false;
                default:
                    break;
            }

            // A unit that can occupy the missile gets an impact effect and no collision; any other
            // unit receives onProjectileHit before the collision is confirmed.
            if (((Unit) other).canOccupy(this)) {
                spawnEffect(super.main, (byte) 11, polarPosition(heading, 16384), layer);
                return false;
            }

            ((Unit) other).onProjectileHit(this);
        } else if (other instanceof Missile) {
            return false;
        }

        return true;
    }

    /**
     * Layers count as in range when they differ by less than 3276 after removing the missile's
     * offset; a missile at 0x1000 and a sprite at 0x800 give distance 0.
     */
    public static final boolean isOutOfRange(int layer, int otherLayer) {
        int relative = (layer - 0x800) - otherLayer;
        int distance;

        if (relative < 0) {
            distance = -relative;
        } else {
            distance = relative;
        }

        return distance >= 3276;
    }
}
