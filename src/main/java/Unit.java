/*
 * Drives one kind of actor that covers the player, hostile units (kinds 1 to 4) and map fixtures
 * such as plates, pits, blocks, lamps, fields and orbs, with behaviour chosen by the kind byte.
 * Each tick runs the handler picked by the state byte. Handlers move the unit through moveTo and
 * tryMove, which step a packed fixed-point position (x in the high 32 bits, y in the low 32, 65536
 * units per tile) along direction flags. Collisions are checked against tiles and against other
 * sprites through canOccupy. update and paint draw each kind. The static liveCount and the Main
 * instance's player, flash and level fields are shared across all units.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite
{
    /**
     * The starting state comes from stat 4 of this kind, and any nonzero state marks the unit
     * awake. Each hostile unit adds one to liveCount here, and release takes it back off, so
     * construction and release must be paired to keep the count right.
     */
    public Unit(final Main main, final byte kind) {
        super(main, (byte) 5, kind);
        state = (byte)getStat(4);
        if (state != 0) {
            awake = true;
        }
        if (isHostile()) {
            ++liveCount;
        }
    }
    
    public static final Unit createAt(final Main main, final byte kind, final int tx, final int ty, final boolean active) {
        // Delegates with a zero sub-tile offset, so the unit lands exactly on the tile's
        // fixed-point origin.
        return createWithOffset(main, kind, tx, ty, 0, 0, active);
    }
    
    public static final Unit createWithOffset(final Main main, final byte kind, final int tx, final int ty, final int dx, final int dy, final boolean active) {
        final Unit unit = new Unit(main, kind);
        // The tile coordinates are converted to fixed point before the offsets are added, so dx
        // and dy are in fixed-point units, not tiles.
        unit.placeAt(Main.packPoint(Main.tileToFixed(tx) + dx, Main.tileToFixed(ty) + dy));
        if (active) {
            unit.activate();
        }
        if (kind == 6) {
            unit.colorIndex = Main.colorOf((byte)12);
            // A frameCounter of -1 makes drawField draw nothing in state 3 until the counter is
            // reset.
            unit.frameCounter = -1;
        }
        return unit;
    }
    
    public final void onPress(final int x, final int y) {
        final Unit actorOfKind;
        // Only the player (kind 0) reacts. A kind-8 actor found at (x, y), other than this unit,
        // decides for itself through onSteppedOn whether it becomes pressed.
        if (kind == 0 && (actorOfKind = super.main.findActorOfKind(x, y, 8, -1)) != null && actorOfKind != this) {
            actorOfKind.onSteppedOn(this);
        }
    }
    
    public final void onRelease(final int x, final int y) {
        final Unit actor;
        // Unlike onPress, this marks the found kind-8 actor pressed directly, without the
        // level-done check that onSteppedOn makes.
        if (kind == 0 && (actor = super.main.findActorOfKind(x, y, 8, -1)) != null && actor != this) {
            actor.markPressed();
        }
    }
    
    public final boolean isActive() {
        if (isHostile()) {
            return true;
        }
        if (kind == 10) {
            return true;
        }
        return false;
    }
    
    /**
     * Kind 8 never moves. Kind 6 moves only while its color is not lit, and any other kind moves
     * only when it is not hostile.
     */
    @Override
    public final boolean canMove() {
        if (kind == 8) {
            return false;
        }
        if (kind == 6) {
            if (!super.main.isLit(colorIndex)) {
                return true;
            }
            return false;
        }
        else {
            if (!isHostile()) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * The animation depends on the unit: kind 10, the player, or any other unit. The unit is
     * discarded before the effects are spawned, but its position and layer are still read for
     * them.
     */
    public final void die() {
        super.main.playTrack(4);
        if (kind == 10) {
            setAnimation(2, 1);
        }
        else if (this == super.main.player) {
            final int tileX = getTileX();
            final int tileY = getTileY();
            // A dying player leaves item 21 on its tile and marks that cell for redraw, shifted up
            // by the tile's height, in the same way the pickup branch of handleTerrainAction does.
            setAnimation(3, 1);
            super.main.setItem(tileX, tileY, (byte)21);
            super.main.markCell(tileX, tileY - Main.heightOf(super.main.getCell(tileX, tileY)));
        }
        else {
            setAnimation(1, 0);
        }
        discard();
        spawnEffect(super.main, (byte)0, position, layer);
        if (this == super.main.player) {
            // The three extra effects sit 24576 units (three eighths of a tile) below the player,
            // one centred and one to each side.
            final int x = (int)(position >> 32);
            final int y = (int)(position & -1L);
            spawnEffect(super.main, (byte)0, Main.packPoint(x, y + 24576), layer);
            spawnEffect(super.main, (byte)0, Main.packPoint(x - 24576, y + 24576), layer);
            spawnEffect(super.main, (byte)0, Main.packPoint(x + 24576, y + 24576), layer);
        }
        if (isHostile()) {
            super.main.addKill();
        }
        if (this == super.main.player) {
            // Stores the time of the player's death in Main.
            super.main.deathTime = now();
        }
    }
    
    @Override
    public final int getTargetDirection() {
        int stat;
        // Stat 0 overrides the inherited target direction unless it is -1.
        if ((stat = getStat(0)) == -1) {
            return super.getTargetDirection();
        }
        return stat;
    }
    
    @Override
    public final void finish() {
        // Kinds 0 and 12 only set done and skip the inherited finish.
        if (kind != 0 && kind != 12) {
            super.finish();
            return;
        }
        super.done = true;
    }
    
    @Override
    public final void reset() {
        aggressive = false;
        moveDir = 4;
        sideDir = 8;
        stepSize = 4096;
        moving = false;
        frameCounter = 0;
        frameTick = 0;
        restartThink();
        // For the player, each outbound door, exit or path state maps to its inbound partner (6 to
        // 9, 7 to 10, 37 to 38), and any other state goes back to control state 1. Any swing in
        // progress is ended.
        if (kind == 0) {
            if (state == 6) {
                setState((byte)9);
            }
            else if (state == 7) {
                setState((byte)10);
            }
            else if (state == 37) {
                setState((byte)38);
            }
            else {
                setState((byte)1);
            }
            super.main.endSwing();
        }
        // Zeroed even when setState made no change, because setState leaves stateTicks alone if
        // the state is unchanged.
        stateTicks = 0;
    }
    
    @Override
    public final void release() {
        if (spawner != null) {
            spawner.spawnCount--;
        }
        if (partner != null) {
            partner.partner = null;
            partner = null;
        }
        if (isHostile()) {
            --liveCount;
        }
    }
    
    @Override
    public final void update() {
        if (kind == 0) {
            drawPlayer();
        }
        else if (isHostile()) {
            drawHostile();
        }
        else if (kind == 8) {
            final int tileX = getTileX();
            final int tileY = getTileY();
            // A plate is hidden when its own tile or the tile just below it is a step.
            if (!Main.isStep(super.main.getCell(tileX, tileY)) && !Main.isStep(super.main.getCell(tileX, tileY + 1))) {
                drawPlate();
            }
            incrementCounter();
        }
        else if (kind == 7) {
            super.main.drawPit(this);
            incrementCounter();
        }
        else if (kind == 5) {
            super.main.drawBlock(this);
            incrementCounter();
        }
        else if (kind == 9) {
            super.main.drawLamp(this);
            incrementCounter();
        }
        else {
            // Orbs return straight after drawing, so kinds 11, 10 and 6 are tested in separate ifs
            // only in this last branch.
            if (kind == 11) {
                drawOrb();
                return;
            }
            if (kind == 10) {
                super.main.drawIfSet(this, 67, 0);
            }
            if (kind == 6) {
                drawField();
            }
        }
    }
    
    /**
     * While gathering, the state changes only once frameCounter has advanced and the paint offset
     * has wrapped back to the start of the facing half. For example, with 8 frames and sideDir 2,
     * the offsets run 4 to 7, getMidOffset returns 4, and the change fires each time the counter
     * modulo 4 returns to 0.
     */
    public final void drawHostile() {
        final int frameIndex;
        final int paintOffset = getPaintOffset(frameIndex = getFrameIndex());
        if (isGathering() && frameCounter > 0 && paintOffset == getMidOffset(frameIndex)) {
            // From state 22, a free tile toward the player starts movement (state 20) facing that
            // side, and a blocked one leads to state 24. Any other gathering state (21) ends in
            // 23.
            if (state == 22) {
                if (hasClearPath()) {
                    setState((byte)20);
                    setDirection(sideTowardPlayer());
                }
                else {
                    setState((byte)24);
                }
            }
            else {
                setState((byte)23);
            }
        }
        super.main.drawActorOverlay(this, frameIndex, paintOffset, getIconFrame(), super.main.getFrames());
    }
    
    public final void drawPlate() {
        // Draws frame 1 while the plate is in the state markPressed sets (33), and frame 0
        // otherwise.
        super.main.drawIfSet(this, 66, (state == 33) ? 1 : 0);
    }
    
    public final void drawOrb() {
        // The value v from Main.pingPong drives both the shadow and the bob. With v = 4, the
        // ellipse starts at pixelX - 6, is 11 wide and 5 high, and the icon is drawn 2 pixels
        // above pixelY.
        final int value = Main.pingPong(super.main.getFrames() / 3, 5);
        final int pixelX = getPixelX();
        final int pixelY = getPixelY();
        super.main.graphics.setColor(0x224455);
        super.main.graphics.fillArc(pixelX - 5 - value / 2 + 1, pixelY, 10 + value - 3, 3 + value / 2, 0, 360);
        super.main.drawIconAt(this, 30, 0, -1, -1, pixelX, pixelY + value - 6);
    }
    
    /**
     * Compares only the x halves of the packed positions. It returns 2 when this unit's x is less
     * than the player's, and 8 otherwise, including when they are equal.
     */
    private int sideTowardPlayer() {
        return ((int)(position >> 32) - (int)(super.main.player.position >> 32) < 0) ? 2 : 8;
    }
    
    @Override
    public final int getAnimStart() {
        if (kind == 1) {
            return 20;
        }
        return 40;
    }
    
    @Override
    public final int getAnimEnd() {
        if (kind == 1) {
            return 26;
        }
        return 46;
    }
    
    @Override
    public final int getAnimBase() {
        if (kind != 2 && kind != 3) {
            if (kind == 4) {
                return 45;
            }
            if (kind == 1) {
                return 31;
            }
            return -1;
        }
        return 38;
    }
    
    @Override
    public final int getStartFrame() {
        if (kind == 1) {
            return 35;
        }
        return getAnimBase();
    }
    
    @Override
    public final int getFramePeriod() {
        if (kind == 1 && isGathering()) {
            return 500;
        }
        return getStat(5);
    }
    
    public final boolean isGathering() {
        if (state != 21 && state != 22) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void tick() {
        moving = false;
        runStateAction();
        ++stateTicks;
    }
    
    private void runStateAction() {
        if (state == 1) {
            handleControl();
        }
        else if (state == 27) {
            checkMenuKey();
        }
        else if (state == 18) {
            handleWaitKey();
        }
        else if (state == 29) {
            handleFall();
        }
        else if (state == 32) {
            handleSunk();
        }
        else if (state == 40) {
            handleChase();
        }
        else if (state == 41) {
            handleWander();
        }
        else if (state == 42) {
            handleRest();
        }
        else if (state == 43) {
            handleCharge();
        }
        else if (state == 44) {
            handleFlee();
        }
        else if (state == 45) {
            handleHunt();
        }
        else if (state == 25 || state == 46) {
            handleAlert();
        }
        else if (state == 26) {
            handleReturn();
        }
        else if (state == 23) {
            handleSpawnMoveDone();
        }
        else if (state == 24) {
            handleDrop();
        }
        else if (state == 6) {
            handleDoorOut();
        }
        else if (state == 9) {
            handleDoorIn();
        }
        else if (state == 7) {
            handleExitOut();
        }
        else if (state == 10) {
            handleExitIn();
        }
        else if (state == 37) {
            handlePathOut();
        }
        else if (state == 38) {
            handlePathIn();
        }
        else if (state == 12) {
            moveToward(2);
        }
        else if (state == 13) {
            moveToward(8);
        }
        else {
            // Only the states listed above return early. The spawn-phase, signal and field checks
            // run as separate ifs, and each still tests the current state.
            if (state == 20) {
                handleSpawnMove();
            }
            else if (state == 21) {
                handleSpawnIdle();
            }
            else if (state == 22) {
                handleSpawnRest();
            }
            if (state == 39) {
                handleSignal();
            }
            if (state == 3) {
                handleFieldIdle();
            }
            else if (state == 17) {
                handleFieldLive();
            }
        }
    }
    
    @Override
    public final void arrive() {
        if (state == 1) {
            handleTerrainAction();
        }
        else {
            finish();
        }
    }
    
    @Override
    public final int getThinkPeriod() {
        if (kind == 0) {
            return 50;
        }
        if (kind == 6) {
            return 150;
        }
        if (super.done) {
            return 70;
        }
        return 500;
    }
    
    @Override
    public final boolean canCross() {
        return false;
    }
    
    @Override
    public final int getOffsetX() {
        return getStat(1) << 12;
    }
    
    @Override
    public final int getOffsetY() {
        return getStat(2) << 12;
    }
    
    @Override
    public final boolean canOccupy(final Sprite sprite) {
        if (sprite instanceof Missile) {
            if (kind == 0) {
                return false;
            }
        }
        else if (sprite instanceof Unit) {
            final Unit unit;
            if ((unit = (Unit)sprite).kind == 6) {
                if (super.main.isLit(unit.colorIndex)) {
                    return false;
                }
                // In field state 3, only a unit with nonzero stat 7 may pass.
                if (unit.state == 3) {
                    if (getStat(7) == 0) {
                        return false;
                    }
                }
                else if (getStat(6) != 0 && canReach(unit, position, 0)) {
                    die();
                    return false;
                }
            }
            else {
                if (unit.kind == 7) {
                    // A lit pit with no partner is paired both ways and this unit enters state 29.
                    // The move is refused whether or not this pairing happens.
                    if (Main.isPit(super.main.getCell(unit.getTileX(), unit.getTileY()))) {
                        if (!super.main.isLit(unit.colorIndex) || unit.partner != null) {
                            return false;
                        }
                        partner = unit;
                        unit.partner = this;
                        setState((byte)29);
                    }
                    return false;
                }
                if (unit.kind == 8) {
                    return false;
                }
                if (unit.kind == 5) {
                    super.main.pushBlock(getTileX(), getTileY(), moveDir);
                }
                else {
                    if (unit.kind == 9) {
                        return false;
                    }
                    if (this == super.main.player && unit.kind == 11) {
                        final byte cell = super.main.itemAt(unit.getTileX(), unit.getTileY());
                        // The message index follows the item under the orb: item 23 gives message
                        // 43 and item 24 gives 44. The orb is then discarded.
                        super.main.showMessage(43 + cell - 23, true);
                        unit.discard();
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    @Override
    public final boolean isSolid() {
        return true;
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        final int w;
        final int h;
        int dx;
        int dy;
        if (kind == 5) {
            w = 10;
            h = 6;
            dx = -5;
            dy = -6;
        }
        else if (kind == 9) {
            w = 12;
            h = 2;
            dx = -6;
            dy = 14;
        }
        else if (kind == 7) {
            w = 8;
            h = 17;
            dx = -4;
            dy = -3;
        }
        else {
            if (kind != 8) {
                return;
            }
            w = 12;
            h = 12;
            dx = -6;
            dy = -6;
        }
        // Repaints only when frameCounter has changed since the last paint.
        if (frameCounter != lastPaintedFrame) {
            lastPaintedFrame = frameCounter;
            final int x = dx + Main.fixedToInt((int)(position >> 32));
            int y;
            if (kind == 7) {
                // A pit is lifted by 12 pixels per height level of its tile. The cooldown adds to
                // y for every kind.
                y = dy + (Main.fixedToInt((int)(position & -1L)) - Main.heightOf(getTileType()) * 12 + cooldown);
            }
            else {
                y = dy + (getPixelY() + cooldown);
            }
            byte color;
            // A colorIndex of -1 falls back to palette column 5.
            if ((color = colorIndex) == -1) {
                color = 5;
            }
            boolean lit;
            if (kind == 9) {
                lit = super.main.isLevelDone(colorIndex);
            }
            else if (kind == 8) {
                lit = (state == 33);
            }
            else {
                lit = super.main.isLit(colorIndex);
            }
            // A lit fixture alternates between palette rows 0 and 1 on the parity of the frame. An
            // unlit one stays on row 2.
            graphics.setColor(lit ? Palette.colors[lastPaintedFrame % 2][color] : Palette.colors[2][color]);
            graphics.fillRect(x, y, w, h);
        }
    }
    
    public final void setState(final byte state) {
        // Setting the same state again is a no-op, so stateTicks keeps counting. Handlers rely on
        // this when they re-enter their own state. Only state 0 leaves the unit not awake.
        if (this.state != state) {
            this.state = state;
            stateTicks = 0;
            awake = (state != 0);
        }
    }
    
    /**
     * A unit never deflects its own missile. The player deflects only while swinging and at least
     * 200 time units after its last deflect. Other units deflect only while retreating.
     */
    public final boolean tryDeflect(final Missile missile) {
        if (missile.owner == this) {
            return false;
        }
        if (this == super.main.player) {
            final int now = now();
            if (!super.main.isSwinging() || now - super.main.lastDeflect < 200) {
                return false;
            }
            super.main.lastDeflect = now;
        }
        else if (!isRetreating()) {
            return false;
        }
        super.main.playTrack(6);
        missile.deflected = true;
        int turn = 0;
        // Kind 1 turns the missile by 40 to 49 degrees either way 90% of the time. Other kinds
        // turn it by -20 to 19 degrees half of the time. For example, heading 30 with a turn of 45
        // gives (30 + 180 + 45) % 360 = 255.
        if (kind == 1) {
            if (Main.randomBelow(100) < 90) {
                turn = (Main.randomBelow(10) + 40) * ((Main.randomBelow(2) == 0) ? 1 : -1);
            }
        }
        else if (Main.randomBelow(100) < 50) {
            turn = Main.randomBelow(40) - 20;
        }
        missile.heading = (missile.heading + 180 + turn) % 360;
        final Sprite owner = missile.owner;
        Unit unit;
        // A chaser whose missile was turned back switches to state 43.
        if (missile.owner instanceof Unit && (unit = (Unit)owner).isChaser()) {
            unit.setState((byte)43);
        }
        // Taking ownership means this unit cannot deflect the same missile again, because of the
        // owner check at the top.
        missile.owner = this;
        return true;
    }
    
    /**
     * drawPlayer multiplies this by half the frame count to pick the facing's half of the
     * animation.
     */
    public final int getPhase() {
        if (sideDir == 2) {
            return 0;
        }
        return 1;
    }
    
    public final void onProjectileHit(final Missile missile) {
        // Retreating units ignore missiles. The player is hurt rather than killed, and non-hostile
        // units are unaffected.
        if (!isRetreating()) {
            if (kind == 0) {
                super.main.hurtPlayer();
                return;
            }
            if (isHostile()) {
                die();
            }
        }
    }
    
    public final void onSwingHit() {
        if (!isRetreating()) {
            die();
        }
    }
    
    public final boolean isRetreating() {
        // States 23 and 26 make a unit immune to hits and able to deflect.
        if (state != 23 && state != 26) {
            return false;
        }
        return true;
    }
    
    private int computeMaxStep() {
        // Stat 3 is a percentage of the base step 4096. On a slow floor the step is halved,
        // rounded down to a multiple of 4096, and kept at 4096 or more. For example, stat 400
        // gives 16384, halved to 8192; stat 250 gives 10240, halved to 5120 and rounded down to
        // 4096.
        int stepSize = getStat(3) * 4096 / 100;
        if (Main.isSlowFloor(getTileType())) {
            final int halved = stepSize / 2 / 4096 * 4096;
            stepSize = (4096 > halved) ? 4096 : halved;
        }
        return stepSize;
    }
    
    private void moveToward(final int direction) {
        // Each tick before stateTicks reaches 11 slides x by 5461 units in the direction's
        // horizontal sign, with no collision check. At 11 the unit is discarded.
        if (stateTicks == 11) {
            discard();
            return;
        }
        setPosition(Main.packPoint((int)(position >> 32) + Main.horizontalDelta(direction) * 5461, (int)(position & -1L)));
    }
    
    private void checkMenuKey() {
        if (super.main.isKeyHeld(Canvas.FIRE)) {
            super.main.openMenu();
            super.main.releaseKey(Canvas.FIRE);
        }
    }
    
    private void handleControl() {
        final int directionKey = super.main.getDirectionKey();
        if (directionKey != 0) {
            final byte target;
            // The move reorients unless the target cell is a step exactly one level above the
            // current layer.
            tryMove(directionKey, !Main.isStep(target = super.main.getCell(getTileX() + Main.horizontalDelta(directionKey), getTileY() + Main.verticalDelta(directionKey)))
                    || Main.heightOf(target) != Main.layerLevel(layer) + 1);
            super.main.moveCamera(super.main.player.position);
        }
        // Each key is released after it is acted on, so a held key triggers only once.
        if (super.main.isKeyHeld(Canvas.FIRE)) {
            super.main.openMenu();
            super.main.releaseKey(Canvas.FIRE);
        }
        if (super.main.isKeyHeld(Canvas.GAME_A)) {
            super.main.swing();
            super.main.releaseKey(Canvas.GAME_A);
        }
        final byte cell = super.main.getCell(getTileX(), getTileY() - 1);
        // Facing direction 1 below a digit tile whose level (the cell minus 48) is locked turns
        // the player to direction 4 and shows message 55.
        if (moveDir == 1 && Main.isDigit(cell) && !super.main.isLevelUnlocked(cell - 48)) {
            setDirection(4);
            super.main.showMessage(55, true);
        }
    }
    
    private void handleWaitKey() {
        final int directionKey = super.main.getDirectionKey();
        int resume = 0;
        if (directionKey != 0) {
            // Pressing the facing direction, GAME_A or FIRE resumes control. Any other direction
            // turns the player first, and then also resumes.
            if (directionKey == super.main.getFacing()) {
                resume = 1;
            }
            else {
                super.main.turnPlayer(directionKey);
                super.main.player.setState((byte)1);
                super.main.clearKeysDown();
            }
        }
        else if (super.main.isKeyHeld(Canvas.GAME_A) || super.main.isKeyHeld(Canvas.FIRE)) {
            resume = 1;
        }
        if (resume != 0) {
            super.main.player.setState((byte)1);
            super.main.clearKeysDown();
        }
    }
    
    private void handleAlert() {
        // Waits until the unit is done and its cooldown is zero. Kind 1 then starts gathering (22)
        // from frame 0, and the others start chasing (40).
        if (super.done && cooldown == 0) {
            if (kind == 1) {
                frameCounter = 0;
                setState((byte)22);
                return;
            }
            setState((byte)40);
        }
    }
    
    private void handleChase() {
        if (super.done) {
            // Close means within 60 × 4096 units on both axes. On the same layer, the unit wanders
            // 10% of the time and otherwise rests. On another layer it wanders aggressively 3% of
            // the time, and otherwise falls through to keep chasing.
            if (isCloseToPlayer()) {
                if (layer == super.main.player.layer) {
                    if (Main.randomBelow(100) < 10) {
                        setState((byte)41);
                        return;
                    }
                    setState((byte)42);
                    return;
                }
                if (Main.randomBelow(100) < 3) {
                    setState((byte)41);
                    aggressive = true;
                    return;
                }
            }
            final Sprite player;
            if ((player = super.main.player).targetable) {
                moveTo(player.position);
            }
        }
    }
    
    private void handleWander() {
        if (super.done) {
            if (stateTicks == 1) {
                // On the first tick of the state the target is set about 2^30 units away on each
                // axis, in a random signed direction, so the unit heads far off in a random
                // diagonal-ish direction.
                wanderTarget = Main.packPoint(Main.randomBelow(Integer.MAX_VALUE) - 1073741823, Main.randomBelow(Integer.MAX_VALUE) - 1073741823);
            }
            if (canSeePlayer()) {
                setState((byte)40);
                return;
            }
            // The wander lasts 10 ticks, or 30 when aggressive. The flag is cleared when it ends.
            if (stateTicks > (aggressive ? 3 : 1) * 10) {
                if (isCloseToPlayer()) {
                    setState((byte)42);
                }
                else {
                    setState((byte)40);
                }
                aggressive = false;
                return;
            }
            moveTo(wanderTarget);
        }
    }
    
    private void handleRest() {
        if (super.done) {
            setDirection(sideTowardPlayer());
            if (!canSeePlayer()) {
                setState((byte)40);
                return;
            }
            // After two ticks of resting in sight of the player, the unit switches to state 44.
            if (stateTicks >= 2) {
                setState((byte)44);
            }
        }
    }
    
    private void handleFlee() {
        if (super.done) {
            setDirection(sideTowardPlayer());
            // Far means beyond 327680 units (5 tiles) on either axis.
            if (isFarFromPlayer()) {
                setState((byte)40);
                return;
            }
            if (isNearPlayer() && Main.randomBelow(100) < 10) {
                setState((byte)45);
                return;
            }
            // After 30 ticks, the 10% branch sets the same state 44, which leaves stateTicks
            // unchanged. Every later tick therefore rolls again until state 42 is picked.
            if (stateTicks >= 30) {
                if (Main.randomBelow(100) < 10) {
                    setState((byte)44);
                    return;
                }
                setState((byte)42);
                return;
            }
            shoot();
        }
    }
    
    private void handleHunt() {
        if (super.done) {
            // Heads for the point Main.negatePoint gives for the player's position, for at most 5
            // ticks.
            if (stateTicks > 5) {
                setState((byte)40);
                return;
            }
            moveTo(Main.negatePoint(super.main.player.position));
        }
    }
    
    private void handleCharge() {
        if (super.done) {
            if (stateTicks == 1) {
                // Sidestep target: a point far off at a right angle to the line towards the player.
                wanderTarget = polarPosition(Main.fixedToInt(Main.angleTo(super.main.player.position, position)) + ((Main.randomBelow(2) == 0) ? 1 : -1) * 90, 409600);
                // The large step of 40960 applies until the first successful tryMove clamps it to
                // computeMaxStep, so the opening sidestep can jump up to 40960 units at once.
                // turnToward can still shorten it to the remaining distance.
                stepSize = 40960;
            }
            if (stateTicks > 8) {
                setState((byte)40);
            }
            moveTo(wanderTarget);
        }
    }
    
    private void handleDoorOut() {
        stepSize = 4096;
        // Walks in direction 1 at base speed. Once blocked, it enters the area linked to the door
        // digit of the current tile.
        if (!tryMove(1, false)) {
            final int door = getTileType() - 48;
            final int area = super.main.areaForDoor(door);
            super.main.enterArea((byte)area, false);
        }
    }
    
    private void handleExitOut() {
        stepSize = 4096;
        if (!tryMove(1, false)) {
            // The spawn point is set from the current area before switching to area 0.
            super.main.setSpawnPoint(super.main.spawnPointOf(super.main.currentArea));
            super.main.enterArea((byte)0, false);
        }
    }
    
    private void handleDoorIn() {
        stepSize = 4096;
        tryMove(4, false);
        // Hands back control only after 12 ticks, off tile 47, and once y is past the middle of
        // its tile (the remainder modulo 65536 is above 32768).
        if (stateTicks > 12 && getTileType() != 47 && Main.yOf(position) % 65536 > 32768) {
            setState((byte)1);
        }
        if (super.main.isKeyHeld(Canvas.FIRE)) {
            super.main.openMenu();
            super.main.releaseKey(Canvas.FIRE);
        }
    }
    
    private void handleExitIn() {
        stepSize = 4096;
        tryMove(4, false);
        if (stateTicks > 12 && !Main.isDigit(getTileType()) && Main.yOf(position) % 65536 > 32768) {
            // Coming back out into area 0 goes to state 39, which waits for pending events,
            // instead of going straight to control.
            if (super.main.currentArea == 0) {
                setState((byte)39);
                return;
            }
            setState((byte)1);
        }
    }
    
    private void handlePathIn() {
        stepSize = 4096;
        // stateTicks is 0 only on the first tick, because reset sets this state and zeroes the
        // counter. The route direction is reversed so the player walks back off the path.
        if (stateTicks == 0) {
            pathDirection = Main.reverseDirection(super.main.routeDirection(getTileX(), getTileY()));
        }
        tryMove(pathDirection, true);
        if (stateTicks > 12 && !TileKinds.isPath(super.main.itemAt(getTileX(), getTileY()))) {
            setState((byte)1);
        }
    }
    
    private void handlePathOut() {
        stepSize = 4096;
        if (stateTicks == 0) {
            pathDirection = super.main.routeDirection(getTileX(), getTileY());
        }
        // Blocked, or past 19 ticks, enters the area for pathIndex - 16. For a path end,
        // handleTerrainAction stores 16 + cell - 38, so an end cell of 40 gives pathIndex 18 and
        // area index 2.
        if (!tryMove(pathDirection, true) || stateTicks > 19) {
            final byte area = super.main.areaForPath(super.main.pathIndex - 16);
            super.main.enterArea(area, false);
        }
    }
    
    private void handleFieldIdle() {
        if (super.done) {
            // A lit color unlocks the field before any presser check. Entering state 17 restarts
            // its counter at 0 so the opening frames play.
            unlockWithKey();
            if (hasPresserNearby()) {
                setState((byte)17);
                frameCounter = 0;
            }
        }
    }
    
    private void handleFieldLive() {
        if (super.done) {
            unlockWithKey();
            if (!hasPresserNearby()) {
                setState((byte)3);
                // Restarting at 1 makes drawField count down 1, 0 and then stop at -1.
                frameCounter = 1;
            }
        }
    }
    
    private void handleSpawnMove() {
        if (super.done) {
            final boolean moved = tryMove(moveDir, false);
            final int dx = (int)(position >> 32) - (int)(super.main.player.position >> 32);
            // Stops and starts gathering (21) when blocked, or when within 81920 units (1.25
            // tiles) of the player horizontally.
            if (!moved || ((dx < 0) ? -dx : dx) < 81920) {
                frameCounter = 0;
                setState((byte)21);
            }
        }
    }
    
    private void handleSpawnIdle() {
        if (super.done) {
            setDirection(sideTowardPlayer());
        }
    }
    
    private void handleSpawnRest() {
        if (super.done) {
            setDirection(sideTowardPlayer());
        }
    }
    
    private void handleSpawnMoveDone() {
        if (super.done) {
            setDirection(sideTowardPlayer());
            // After 20 ticks: if the player is visible, the unit goes to 24 30% of the time and
            // otherwise to 26. If not visible, it goes to 24 2% of the time, or starts gathering
            // (22) when the side tile is free.
            if (stateTicks > 20) {
                if (canSeePlayer()) {
                    if (Main.randomBelow(100) < 30) {
                        setState((byte)24);
                        return;
                    }
                    setState((byte)26);
                    return;
                }
                if (Main.randomBelow(100) < 2) {
                    setState((byte)24);
                    return;
                }
                if (hasClearPath()) {
                    frameCounter = 0;
                    setState((byte)22);
                }
            }
        }
    }
    
    private void handleReturn() {
        if (super.done) {
            // Shoots for 40 ticks. The 10% branch re-sets the same state, so stateTicks stays
            // above 40 and it rolls again on the next tick.
            if (stateTicks > 40) {
                if (Main.randomBelow(100) < 10) {
                    setState((byte)26);
                }
                else {
                    setState((byte)23);
                }
            }
            else {
                shoot();
            }
        }
    }
    
    private void handleSunk() {
        if (super.done) {
            super.main.releaseUnit(this);
        }
    }
    
    private void handleDrop() {
        if (super.done) {
            setDirection(sideTowardPlayer());
            if (stateTicks > 20) {
                setState((byte)23);
            }
        }
    }
    
    private void handleFall() {
        // Walks toward the paired pit. Once moveTo returns false, because it is there or blocked,
        // the unit sinks into the pit. partner must be set, which canOccupy does before entering
        // this state.
        if (super.done && !moveTo(partner.position)) {
            super.main.sink(this);
            restartThink();
        }
    }
    
    private void handleSignal() {
        // Waits until Main has no pending event (-1), then performs action 30 and returns to
        // control.
        if (super.main.pendingEvent == -1) {
            GameState.performAction(30);
            setState((byte)1);
        }
    }
    
    private void shoot() {
        final Missile missile;
        // shotIntervals is indexed by kind minus 1, so only kinds 1 to 4 may shoot. If
        // Missile.create returns null, lastShot is not updated and the shot is retried on the next
        // tick.
        if (now() - lastShot >= shotIntervals[kind - 1] && (missile = Missile.create(super.main, this, position, super.main.player.position)) != null) {
            // Pushes the new missile 20480 units (five sixteenths of a tile) along its heading so
            // it starts away from the shooter.
            missile.setPosition(missile.polarPosition(missile.heading, 20480));
            lastShot = now();
        }
    }
    
    private boolean hasClearPath() {
        // Looks at the tile beside the unit on the player's side. It counts as clear only if it is
        // not blocked and holds no object.
        final int tx = getTileX() + Main.horizontalDelta(sideTowardPlayer());
        final int tileY = getTileY();
        if (!super.main.isBlocked(this, tx, tileY, (int)(position >> 32), (int)(position & -1L), layer) && super.main.getObjectAt(tx, tileY) == null) {
            return true;
        }
        return false;
    }
    
    private void unlockWithKey() {
        // Once the color is lit, the fixture goes to state 0, item 43 is placed on its tile, and
        // the cell is marked for redraw.
        if (super.main.isLit(colorIndex)) {
            setState((byte)0);
            final int tileX = getTileX();
            final int tileY = getTileY();
            super.main.setItem(tileX, tileY, (byte)43);
            super.main.markCell(tileX, tileY);
        }
    }
    
    public final void tickCooldown() {
        // At zero, the partner goes back to its kind's starting state (stat 4), both links are
        // cleared, and this unit enters state 32, which releases it once done.
        if (cooldown == 0) {
            final Unit partner;
            if ((partner = this.partner) != null) {
                partner.setState((byte)partner.getStat(4));
                partner.partner = null;
            }
            setState((byte)32);
            this.partner = null;
            return;
        }
        // Step the cooldown one unit towards zero.
        cooldown += -cooldown / ((cooldown < 0) ? -cooldown : cooldown);
        if (this.partner != null) {
            this.partner.cooldown = cooldown;
        }
    }
    
    private boolean isCloseToPlayer() {
        // Within 60 × 4096 = 245760 units (3.75 tiles) on both axes.
        return isWithin(60);
    }
    
    private boolean isNearPlayer() {
        // Within 40 × 4096 = 163840 units (2.5 tiles) on both axes.
        return isWithin(40);
    }
    
    /**
     * The range is a square, not a circle: each axis is compared on its own, with a strict
     * less-than.
     */
    private boolean isWithin(final int distance) {
        final int range = distance * 4096;
        final long playerPosition = super.main.player.position;
        final int dx = (int)(this.position >> 32) - (int)(playerPosition >> 32);
        final int dy = (int)(this.position & -1L) - (int)(playerPosition & -1L);
        if (((dx < 0) ? -dx : dx) < range && ((dy < 0) ? -dy : dy) < range) {
            return true;
        }
        return false;
    }
    
    /**
     * True when either axis gap is strictly beyond 5 tiles. A gap of exactly 327680 still counts
     * as not far.
     */
    private boolean isFarFromPlayer() {
        final long playerPosition = super.main.player.position;
        final int dx = (int)(this.position >> 32) - (int)(playerPosition >> 32);
        final int dy = (int)(this.position & -1L) - (int)(playerPosition & -1L);
        if (((dx < 0) ? -dx : dx) <= 327680 && ((dy < 0) ? -dy : dy) <= 327680) {
            return false;
        }
        return true;
    }
    
    private boolean canSeePlayer() {
        final Sprite player;
        final int playerX = (int)((player = super.main.player).position >> 32);
        final int playerY = (int)(player.position & -1L);
        final int x = (int)(position >> 32);
        final int y = (int)(position & -1L);
        // A layer mismatch, as judged by Missile.isOutOfRange, hides the player before any sight
        // line is traced.
        if (Missile.isOutOfRange(layer + 2048, player.layer)) {
            return false;
        }
        if (isSightBlocked(0, playerX, playerY, x, y)) {
            return false;
        }
        return true;
    }
    
    // Samples segment midpoints recursively, at most four levels deep.
    private boolean isSightBlocked(int depth, final int x1, final int y1, final int x2, final int y2) {
        // Depths 1 to 4 test 1, 2, 4 and 8 midpoints, 15 points in all, at sixteenths of the
        // segment. The two endpoints themselves are never tested.
        if (++depth > 4) {
            return false;
        }
        final int midX = (x1 + x2) / 2;
        final int midY = (y1 + y2) / 2;
        if (super.main.blocksSight(midX / 65536, midY / 65536, midX, midY, layer)) {
            return true;
        }
        if (isSightBlocked(depth, x1, y1, midX, midY)) {
            return true;
        }
        if (isSightBlocked(depth, midX, midY, x2, y2)) {
            return true;
        }
        return false;
    }
    
    /**
     * A lit field reports no presser. Otherwise it walks the sprite chain of each of the 9 tiles
     * around it, looking for a Unit on the same height level with nonzero stat 7.
     */
    private boolean hasPresserNearby() {
        if (super.main.isLit(colorIndex)) {
            return false;
        }
        final int tileX = getTileX();
        final int tileY = getTileY();
        final int level = Main.heightOf(getTileType());
        for (int y = tileY - 1; y <= tileY + 1; y++) {
            for (int x = tileX - 1; x <= tileX + 1; x++) {
                for (Sprite sprite = super.main.getObjectAt(x, y); sprite != null; sprite = sprite.nextInCell()) {
                    if (sprite instanceof Unit && Main.heightOf(sprite.getTileType()) == level && sprite.getStat(7) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * turnToward returns the direction flags toward the target (0 once there) and shortens
     * stepSize so the last step lands on it. The facing is rotated until it is one of the wanted
     * flags.
     */
    public final boolean moveTo(final long target) {
        final int directions;
        if ((directions = turnToward((int)(target >> 32), (int)(target & -1L))) == 0) {
            return false;
        }
        while ((directions & moveDir) == 0) {
            setDirection(Main.rotateDirection(moveDir));
        }
        final boolean moved;
        final int other;
        // If the step fails, and the other remaining flag is a single direction, the unit faces
        // that way for the next attempt. The return value reports only this tick's move.
        if (!(moved = tryMove(moveDir, true)) && (other = directions & ~moveDir) != 0 && Main.isSingleDirection(other)) {
            setDirection(other);
        }
        return moved;
    }
    
    private void handleTerrainAction() {
        // Called when the player arrives on a tile. Zero or negative health kills it before any
        // tile effect, and this also skips the HUD update.
        if (super.main.health <= 0) {
            die();
            return;
        }
        final int tileX = getTileX();
        final int tileY = getTileY();
        final byte tileType;
        // A digit tile leads out through a door only when that level is unlocked. Tile 47 leads
        // out through the exit.
        if (Main.isDigit(tileType = getTileType())) {
            if (super.main.isLevelUnlocked(tileType - 48)) {
                setState((byte)6);
            }
        }
        else if (tileType == 47) {
            setState((byte)7);
        }
        else {
            final byte cell;
            // Path tiles and path ends take precedence. Otherwise only pickups and the secret item
            // 22 have an effect.
            if (!TileKinds.isPath(cell = super.main.itemAt(tileX, tileY)) && !TileKinds.isPathEnd(cell)) {
                if (TileKinds.isPickup(cell)) {
                    if (cell == 14) {
                        super.main.addBonus(150);
                    }
                    else if (cell == 13) {
                        super.main.addBonus(300);
                    }
                    else if (cell == 21) {
                        super.main.markAreaDone(super.main.currentArea);
                        // Item 21 marks the area done and raises the running bonus by 600. It then
                        // adds the whole accumulated bonus, not just 600.
                        super.main.bonus += 600;
                        super.main.addBonus(super.main.bonus);
                    }
                    super.main.playTrack(6);
                    // The pickup is cleared, and its cell is redrawn shifted up by the tile's
                    // height.
                    super.main.setItem(tileX, tileY, (byte)0);
                    super.main.markCell(tileX, tileY - Main.heightOf(super.main.getCell(tileX, tileY)));
                }
                else if (cell == 22) {
                    super.main.setItem(tileX, tileY, (byte)0);
                    super.main.showMessage(68, true);
                    super.main.secretFound = true;
                }
            }
            else {
                super.main.pathIndex = TileKinds.isPath(cell) ? cell : (16 + cell - 38);
                setState((byte)37);
            }
        }
        super.main.updateHud();
    }
    
    public final void onSteppedOn(final Unit unit) {
        // When the plate's level is already done, stepping on it presses it. Otherwise the player
        // with a set color gets message 56 plus the color index.
        if (super.main.isLevelDone(colorIndex)) {
            markPressed();
            return;
        }
        if (unit == super.main.player && colorIndex != -1) {
            super.main.showMessage(56 + colorIndex, true);
        }
    }
    
    public final void onHostNear() {
        // Releases the plate (state 34) unless Main reports its color as unlit.
        if (!super.main.isUnlit(colorIndex)) {
            markUnpressed();
        }
    }
    
    public final void markPressed() {
        // Only the change into state 33 plays a sound and, for a lit color, starts a flash
        // recording the frame, the color and a zero width.
        if (state != 33) {
            setState((byte)33);
            if (super.main.isLit(colorIndex)) {
                super.main.playTrack(8);
                super.main.flashStart = super.main.getFrames();
                super.main.flashColor = colorIndex;
                super.main.flashWidth = 0;
            }
        }
    }
    
    public final void markUnpressed() {
        setState((byte)34);
    }
    
    public final boolean isHostile() {
        if (kind >= 1 && kind <= 4) {
            return true;
        }
        return false;
    }
    
    public final boolean isChaser() {
        if (kind >= 2 && kind <= 4) {
            return true;
        }
        return false;
    }
    
    private void drawPlayer() {
        final boolean swinging;
        // Uses animation 12 while swinging and 11 otherwise. Each is split into two halves by
        // facing. For example, with 8 frames and phase 1 the base is 4, and walking adds the
        // counter modulo 4.
        final int anim = (swinging = super.main.isSwinging()) ? 12 : 11;
        final int half = super.main.getFrameCount(anim) / 2;
        int frame = getPhase() * half;
        if (swinging) {
            frame += super.main.swingFrame;
        }
        else if (moving) {
            frame += incrementCounter() % half;
        }
        super.main.drawPlayerBody(this, anim, frame, -1, 0);
        // The swing frame is advanced after drawing, so the current frame is shown first.
        if (swinging) {
            super.main.nextSwingFrame();
        }
    }
    
    public final int getFrameIndex() {
        // A chaser standing still shows a fixed frame: 47 for kind 4 and 40 for the others.
        if (isChaser() && !moving) {
            if (kind == 4) {
                return 47;
            }
            return 40;
        }
        final int animStart = getAnimStart();
        final int animEnd = getAnimEnd();
        if (state >= animStart && state <= animEnd) {
            return getAnimBase() + (state - getAnimStart());
        }
        return getStartFrame();
    }
    
    public final int getIconFrame() {
        // Kind 1 overlays icon 52 while retreating and 53 in state 20. -1 means no overlay.
        if (kind == 1) {
            if (isRetreating()) {
                return 52;
            }
            if (state == 20) {
                return 53;
            }
        }
        return -1;
    }
    
    public final boolean isDefending() {
        // The same pair of states that handleAlert serves.
        if (state != 25 && state != 46) {
            return false;
        }
        return true;
    }
    
    /**
     * Advances the shared frameCounter as a side effect. The offset then falls in the first half
     * of the frames, or the second half when sideDir is 2.
     */
    public final int getPaintOffset(final int anim) {
        final int period = getFramePeriod();
        final int half = super.main.getFrameCount(anim) / 2;
        int offset = advanceCounter(period) % half;
        if (sideDir == 2) {
            offset += half;
        }
        return offset;
    }
    
    private int getMidOffset(final int anim) {
        // Returns the first index of the facing half, matching the offset getPaintOffset gives at
        // the start of a cycle.
        if (sideDir == 2) {
            return super.main.getFrameCount(anim) / 2;
        }
        return 0;
    }
    
    private void drawField() {
        // State 3 counts down and stops drawing at -1. State 17 counts up, using animation 60 for
        // frames 0 and 1 and animation 61 after that.
        if (state == 3) {
            if (frameCounter != -1) {
                super.main.drawIfSet(this, 60, frameCounter);
                decrementCounter();
            }
        }
        else if (state == 17) {
            if (frameCounter < 2) {
                super.main.drawIfSet(this, 60, frameCounter);
            }
            else {
                super.main.drawIfSet(this, 61, frameCounter);
            }
            incrementCounter();
        }
    }
    
    private int incrementCounter() {
        // incrementCounter, getPaintOffset and decrementCounter all share frameCounter and
        // frameTick.
        return advanceCounter(getStat(5));
    }
    
    private int advanceCounter(final int period) {
        final int now;
        // At most one step per call. frameTick jumps to now, so any time beyond one period is
        // dropped rather than caught up.
        if ((now = now()) - frameTick >= period) {
            frameTick = now;
            ++frameCounter;
        }
        return frameCounter;
    }
    
    private int decrementCounter() {
        final int stat = getStat(5);
        final int now;
        if ((now = now()) - frameTick >= stat) {
            frameTick = now;
            --frameCounter;
        }
        return frameCounter;
    }
    
    public final void setDirection(final int direction) {
        // sideDir follows only directions 2 and 8, so vertical moves keep the last sideways facing
        // used for sprites and shots.
        moveDir = (byte)direction;
        if (moveDir == 2 || moveDir == 8) {
            sideDir = moveDir;
        }
    }
    
    public final boolean tryMove(final int direction, final boolean reorient) {
        // Direction 0 fails without changing the facing or stepSize.
        if (direction == 0) {
            return false;
        }
        final boolean tryMoveDirection;
        if (tryMoveDirection = tryMoveDirection(direction, reorient)) {
            moving = true;
            // On success the step is clamped to the current maximum and then grows by 4096 up to
            // it. For example, with a maximum of 12288, successive moves use 4096, then 8192, then
            // 12288. On failure the step shrinks by 4096, down to a floor of 4096.
            final int maxStep = computeMaxStep();
            if (stepSize > maxStep) {
                stepSize = maxStep;
            }
            if (stepSize < maxStep) {
                stepSize += 4096;
            }
        }
        else if (stepSize > 4096) {
            stepSize -= 4096;
        }
        setDirection(direction);
        return tryMoveDirection;
    }
    
    /**
     * Shrinks stepSize to the remaining gap on an axis when that gap is smaller, so the next step
     * ends on the target instead of overshooting.
     */
    private int turnToward(final int targetX, final int targetY) {
        final int x = (int)(position >> 32);
        final int y = (int)(position & -1L);
        int dx;
        if ((dx = x - targetX) < 0) {
            dx = -dx;
        }
        int dy;
        if ((dy = y - targetY) < 0) {
            dy = -dy;
        }
        if (dx > 0 && dx < stepSize) {
            stepSize = dx;
        }
        if (dy > 0 && dy < stepSize) {
            stepSize = dy;
        }
        return Main.directionFlags(targetX - x, targetY - y);
    }
    
    /**
     * Directions with bit 1 or 4 move vertically, and the rest move horizontally. When the probe
     * is blocked, the unit snaps to the edge where its hitbox meets the tile boundary. For
     * example, in tile row 3 with a half height of 16384, moving +1 gives edgeY = 196608 + 32768 +
     * 16384 = 245760.
     */
    private boolean tryMoveDirection(final int direction, final boolean reorient) {
        if (reorient) {
            setDirection(direction);
        }
        final int x = (int)(position >> 32);
        final int y = (int)(position & -1L);
        int newX = x;
        int newY = y;
        final int halfWidth = getOffsetX() / 2;
        final int halfHeight = getOffsetY() / 2;
        if ((direction & 0x5) != 0x0) {
            final int allowed;
            if ((allowed = checkVerticalBlock(direction, stepSize)) != direction) {
                final int verticalDelta = Main.verticalDelta(direction);
                final int edgeY = getTileY() * 65536 + 32768 + verticalDelta * (32768 - halfHeight);
                // Already at or past the edge: with reorient set and a sideways option, the unit
                // slides toward alignment by the smaller of the gap and the maximum step. The
                // recursive call passes reorient false, so it happens only once.
                if (verticalDelta * (edgeY - newY) <= 0) {
                    if (reorient && allowed != 0) {
                        final int horizontalDelta = Main.horizontalDelta(allowed);
                        final int gap = getTileX() * 65536 + 32768 + horizontalDelta * (32768 - halfWidth) - newX;
                        final int maxStep = computeMaxStep();
                        final int distance = (gap < 0) ? -gap : gap;
                        stepSize = (maxStep < distance) ? maxStep : distance;
                        return tryMoveDirection(allowed, false);
                    }
                    return false;
                }
                newY = edgeY;
            }
            else {
                newX = x + Main.horizontalDelta(direction) * stepSize;
                newY = y + Main.verticalDelta(direction) * stepSize;
            }
        }
        else {
            final int allowed;
            if ((allowed = checkHorizontalBlock(direction, stepSize)) != direction) {
                final int horizontalDelta = Main.horizontalDelta(direction);
                final int edgeX = getTileX() * 65536 + 32768 + horizontalDelta * (32768 - halfWidth);
                if (horizontalDelta * (edgeX - newX) <= 0) {
                    if (reorient && allowed != 0) {
                        final int verticalDelta = Main.verticalDelta(allowed);
                        final int gap = getTileY() * 65536 + 32768 + verticalDelta * (32768 - halfHeight) - newY;
                        final int maxStep = computeMaxStep();
                        final int distance = (gap < 0) ? -gap : gap;
                        stepSize = (maxStep < distance) ? maxStep : distance;
                        return tryMoveDirection(allowed, false);
                    }
                    return false;
                }
                newX = edgeX;
            }
            else {
                newX = x + Main.horizontalDelta(direction) * stepSize;
                newY = y + Main.verticalDelta(direction) * stepSize;
            }
        }
        final long packPoint = Main.packPoint(newX, newY);
        // The occupancy check runs last, after any snapping, and a successful move restarts the
        // think timer.
        if (isOccupied(packPoint)) {
            return false;
        }
        setPosition(packPoint);
        restartThink();
        return true;
    }
    
    /**
     * Probes half the hitbox height plus distance ahead. Outside the map gives 0, and staying in
     * the same row allows the move. Otherwise the left and right columns covered by the hitbox are
     * tested: left blocked gives 2, right blocked gives 8, both give 0. A hitbox one column wide
     * that is blocked tests the same tile twice, gives case 3 and returns 0.
     */
    public final int checkVerticalBlock(final int direction, final int distance) {
        final int x = (int)(position >> 32);
        final int y = (int)(position & -1L);
        final int offsetX = getOffsetX();
        final int offsetY = getOffsetY();
        final int tileY = getTileY();
        final int probeY = y + Main.verticalDelta(direction) * (offsetY / 2 + distance);
        if (!super.main.isInsideMap(Main.packPoint(x, probeY))) {
            return 0;
        }
        final int row;
        if ((row = probeY / 65536) == tileY) {
            return direction;
        }
        final int left = (x - offsetX / 2) / 65536;
        final int hits = super.main.isBlockedFor(this, left, row, x, probeY, layer) ? 1 : 0;
        // The -1 keeps a hitbox edge that lies exactly on a tile boundary from counting the next
        // column.
        final int right = (x + offsetX / 2 - 1) / 65536;
        if (hits == 0 && left == right) {
            return direction;
        }
        switch (hits | (super.main.isBlockedFor(this, right, row, x, probeY, layer) ? 2 : 0)) {
            case 1:
                return 2;
            case 2:
                return 8;
            case 3:
                return 0;
            default:
                return direction;
        }
    }
    
    /**
     * Mirrors checkVerticalBlock on the other axis: top blocked gives 4, bottom blocked gives 1,
     * and both give 0.
     */
    public final int checkHorizontalBlock(final int direction, final int distance) {
        final int x = (int)(position >> 32);
        final int y = (int)(position & -1L);
        final int offsetX = getOffsetX();
        final int offsetY = getOffsetY();
        final int tileX = getTileX();
        final int probeX = x + Main.horizontalDelta(direction) * (offsetX / 2 + distance);
        if (!super.main.isInsideMap(Main.packPoint(probeX, y))) {
            return 0;
        }
        final int column;
        if ((column = probeX / 65536) == tileX) {
            return direction;
        }
        final int top = (y - offsetY / 2) / 65536;
        final int hits = super.main.isBlockedFor(this, column, top, probeX, y, layer) ? 1 : 0;
        final int bottom = (y + offsetY / 2 - 1) / 65536;
        if (hits == 0 && top == bottom) {
            return direction;
        }
        switch (hits | (super.main.isBlockedFor(this, column, bottom, probeX, y, layer) ? 2 : 0)) {
            case 1:
                return 4;
            case 2:
                return 1;
            case 3:
                return 0;
            default:
                return direction;
        }
    }
    
    /**
     * Minimum gap between shots, indexed by kind minus 1 and compared with differences of now().
     */
    public static final int[] shotIntervals;
    public byte moveDir;
    public byte sideDir;
    /**
     * Current step in fixed-point units, ramped by tryMove between 4096 and computeMaxStep.
     */
    public int stepSize = 4096;
    public byte state;
    /**
     * Ticks since the last state change, zeroed by setState only when the state actually changes.
     */
    public int stateTicks;
    public boolean moving;
    public Spawner spawner;
    public int lastShot;
    public int cooldown;
    /**
     * Kept symmetric: whenever one side is set or cleared, the other is too.
     */
    public Unit partner;
    /**
     * -1 means no color. paint then falls back to column 5, and onSteppedOn shows no message.
     */
    public byte colorIndex = -1;
    public int lastPaintedFrame;
    private boolean aggressive;
    /**
     * Shared by every animation and drawing path of the unit. Kind 6 uses -1 to mean nothing to
     * draw.
     */
    private int frameCounter;
    private int frameTick;
    public long wanderTarget;
    /**
     * Number of hostile units constructed and not yet released.
     */
    public static int liveCount;
    public int pathDirection;
    
    static {
        shotIntervals = new int[] { 1000, 1200, 800, 400 };
        liveCount = 0;
    }
}
