/*
 * Keeps every live game object in one shared list and drives them through it: tickAll lets each
 * undiscarded sprite think on its own period and then settle into its cell, and drawAll updates
 * and paints them. Objects are only marked dead by discard, and sweep removes them later, so no
 * loop loses its place. A position packs two fixed-point coordinates into one long, with x in the
 * high 32 bits and y in the low 32, at 65536 units per tile. Subclasses override the hook methods
 * at the end to change thinking, collision, size and drawing.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Entries are appended only by activate and removed only by sweep, so indices stay stable
     * during a tick or draw pass.
     */
    public static final Vector world = new Vector();

    public Main main;
    public byte type;
    public byte kind;
    public long position;
    public int layer;
    public boolean active;
    public boolean fixed;
    public boolean awake;
    public boolean done;
    public boolean targetable;
    public boolean dead;
    public int frame;

    private boolean placed;
    private boolean prepared;
    private int lastTileX;
    private int lastTileY;
    /**
     * Value of now() when tick last ran; move compares it against getThinkPeriod.
     */
    private int lastTick;

    public Sprite(Main main, byte type, byte kind) {
        this.main = main;
        this.type = type;
        this.kind = kind;
    }

    /**
     * Effects are type 0 sprites. placeAt marks the sprite placed before setting its position, so
     * setPosition does not activate it and the explicit activate call adds it to the world
     * instead; the layer is assigned after that activate has run prepare.
     */
    public static final void spawnEffect(Main main, byte kind, long p, int layer) {
        Sprite effect = new Sprite(main, (byte) 0, kind);
        effect.awake = true;
        effect.placeAt(p);
        effect.activate();
        effect.layer = layer;
    }

    public final void setAnimation(int anim, int first) {
        // A newly created sprite is never yet in the world, so activate appends it and lastElement
        // is this effect, whose frame is then set to the first one.
        spawnEffect(main, (byte) anim, position, layer);
        ((Sprite) world.lastElement()).frame = first;
    }

    public final int getStat(int i) {
        return Main.getTableValue(type, kind, i);
    }

    public final int now() {
        return GameState.getTicks();
    }

    public final int getTileX() {
        // Shifting right by 32 keeps the x half, and dividing by 65536 gives the tile, e.g. x =
        // 196608 is tile 3; the int cast in getTileY keeps the low y half instead.
        return (int) (position >> 32) / 65536;
    }

    public final int getTileY() {
        return (int) position / 65536;
    }

    public final byte getTileType() {
        return main.getCell(getTileX(), getTileY());
    }

    public final int getPixelX() {
        return Main.fixedToInt((int) (position >> 32));
    }

    public final int getPixelY() {
        return Main.fixedToInt((int) position) - Main.layerLevel(layer) * 12;
    }

    public final long polarPosition(int degrees, int distance) {
        // Angle 0 points along +x and 90 along +y; with degrees 90 and distance 65536, cos adds 0
        // after the int cast and y grows by one tile.
        double r = Math.toRadians(degrees);
        return Main.packPoint((int) (position >> 32) + (int) (Math.cos(r) * distance), (int) position + (int) (Math.sin(r) * distance));
    }

    public final void placeAt(long p) {
        placed = true;
        setPosition(p);
    }

    public final void placeAt(int tx, int ty) {
        placeAt(Main.toFixedPoint(tx, ty));
    }

    public final void setPosition(long p) {
        position = p;
        if (!placed) {
            placed = true;
            activate();
        }
    }

    public final void prepare() {
        done = false;
        // For any tile x other than -1, this makes the next settle see a changed cell, so arrive
        // runs and a solid sprite's layer is recomputed.
        lastTileX = -1;
        if (isSolid()) {
            layer = Main.heightOf(getTileType()) << 12;
        }
        reset();
        prepared = true;
    }

    public final void activate() {
        if (!prepared) {
            prepare();
        }
        // The contains check keeps a sprite from being listed twice, so activating a discarded
        // sprite that sweep has not yet removed leaves it dead.
        if (!world.contains(this)) {
            dead = false;
            active = true;
            world.addElement(this);
        }
    }

    public final void discard() {
        dead = true;
        active = false;
        targetable = false;
    }

    public final void restartThink() {
        lastTick = now();
    }

    public boolean moveTo(long p) {
        setPosition(p);
        return true;
    }

    public void move() {
        // tick needs both the awake flag and an elapsed think period (50 by default, in
        // GameState.getTicks units), while settle runs on every call.
        if (awake && now() - lastTick >= getThinkPeriod()) {
            lastTick = now();
            tick();
        }
        settle();
    }

    public final void settle() {
        int tx = getTileX();
        int ty = getTileY();
        // Runs once per change of cell: recomputes a solid sprite's layer from the tile height and
        // calls arrive, which by default sets done.
        if (tx != lastTileX || ty != lastTileY) {
            lastTileX = tx;
            lastTileY = ty;
            if (isSolid()) {
                layer = Main.heightOf(getTileType()) << 12;
            }
            arrive();
        }
        if (!main.isInsideMap(position)) {
            active = false;
        }
    }

    public final boolean isOccupied(long p) {
        for (int i = 0; i < world.size(); i++) {
            Sprite s = (Sprite) world.elementAt(i);
            if (s == this || s.dead || !s.isSolid() || !overlaps(s, p, 0)) {
                continue;
            }
            // A missile that a unit deflects passes through that unit instead of being blocked by
            // it.
            if (this instanceof Missile && s instanceof Unit && ((Unit) s).tryDeflect((Missile) this)) {
                continue;
            }
            if (canCollideWith(s)) {
                return true;
            }
        }
        return false;
    }

    // Within reach: the boxes overlap or lie at most a step (2 px) apart, as a unit stops short of what blocks it.
    public final boolean canReach(Sprite other, long at, int margin) {
        return overlaps(other, at, margin + 8192);
    }

    private boolean overlaps(Sprite other, long at, int margin) {
        int dx = (int) (at >> 32) - (int) (other.position >> 32);
        int dy = (int) at - (int) other.position;
        // Boxes overlap when the centres are closer on both axes than the mean of the two sizes
        // plus margin; two default sprites (8 << 12 = 32768 each) overlap when under 32768 apart,
        // half a tile.
        return Math.abs(dx) < (getOffsetX() + other.getOffsetX()) / 2 + margin
            && Math.abs(dy) < (getOffsetY() + other.getOffsetY()) / 2 + margin;
    }

    public static final Sprite firstInCell(int tx, int ty) {
        return scan(0, tx, ty);
    }

    /**
     * Together with firstInCell, walks the live sprites of one cell in world order; the search
     * covers the cell this sprite is in now and starts just after it.
     */
    public final Sprite nextInCell() {
        return scan(world.indexOf(this) + 1, getTileX(), getTileY());
    }

    private static Sprite scan(int from, int tx, int ty) {
        for (int i = from; i < world.size(); i++) {
            Sprite s = (Sprite) world.elementAt(i);
            if (!s.dead && s.getTileX() == tx && s.getTileY() == ty) {
                return s;
            }
        }
        return null;
    }

    public static final void tickAll() {
        // The size is re-read on every pass, so sprites added while ticking, such as effects, are
        // moved in the same pass.
        for (int i = 0; i < world.size(); i++) {
            Sprite s = (Sprite) world.elementAt(i);
            if (!s.dead) {
                s.move();
            }
        }
    }

    public static final void sweep() {
        // Walking backwards keeps each removal from shifting elements still to be visited; release
        // runs after the sprite is out of the list.
        for (int i = world.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) world.elementAt(i);
            if (s.dead) {
                world.removeElementAt(i);
                s.release();
            }
        }
    }

    public static final void clearWorld() {
        for (int i = 0; i < world.size(); i++) {
            ((Sprite) world.elementAt(i)).discard();
        }
        sweep();
    }

    public static final void drawAll(Graphics g) {
        for (int i = 0; i < world.size(); i++) {
            Sprite s = (Sprite) world.elementAt(i);
            if (!s.dead) {
                s.update();
                s.paint(g);
            }
        }
    }

    public void tick() {
        // An effect starting at frame 0 shows frames 0 to 6 and is discarded on its seventh tick.
        if (++frame > 6) {
            discard();
        }
    }

    public void update() {
        main.drawIfSet(this, kind, frame);
    }

    public void paint(Graphics g) {
    }

    public void arrive() {
        finish();
    }

    public void finish() {
        done = true;
    }

    public void reset() {
    }

    public void release() {
    }

    public boolean canCollideWith(Sprite other) {
        return canOccupy(other);
    }

    public boolean canOccupy(Sprite other) {
        return true;
    }

    public boolean isSolid() {
        return false;
    }

    public boolean isAlive() {
        return !dead;
    }

    public boolean canMove() {
        return true;
    }

    public boolean canCross() {
        return false;
    }

    public int getTargetDirection() {
        return 4;
    }

    public int getThinkPeriod() {
        return 50;
    }

    public int getOffsetX() {
        return 8 << 12;
    }

    public int getOffsetY() {
        return 8 << 12;
    }

    public int getSubtype() {
        return kind;
    }

    public int getAnimStart() {
        return 0;
    }

    public int getAnimEnd() {
        return 0;
    }

    public int getAnimBase() {
        return 0;
    }

    public int getStartFrame() {
        return 0;
    }

    public int getFramePeriod() {
        return 0;
    }
}
