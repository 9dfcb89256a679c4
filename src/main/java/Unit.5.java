final class Unit {
    static int mapType;
    private static int lastTargetX = -1;
    private static int lastTargetY = -1;
    private static int anchorRow;
    static int ammo;
    static int pendingCount;
    static int cooldown2;
    static int blockCount;
    private static int blinkTimer;
    private static boolean alerted;
    private static int maxHealth;
    private static int armorX;
    private static int armorY;
    private static int homeRadius;
    private static int homeRadiusY;
    private static int startX;
    private static int holdTimer;
    private static int chaseLimit;
    private static boolean canJump;
    private static int ammoMax;
    private static int bodyX;
    static Unit chaser;
    private static int rallyX;
    private static int offsetX;
    private static int queuedArg;
    private static int[] hitboxes;
    static int frameCount = 0;
    static int combo = 0;
    static byte[] bias = {1, 0, 0};
    private static int[] cellCosts;
    static int alerts;
    static int phase;
    private static byte[] pathBuffer;
    static int waveKills;
    static int burstCount;
    static Unit chaser2;
    static boolean bossMode;
    static int alertCount;
    static Unit carriedUnit;
    static int evadeChance;
    static int moveTotal;
    static short lastEvent;
    static Unit ownerUnit;
    static int[] mapCells;
    private static int[] pathCostB;
    private static int[] bandTable;
    private int actionIndex = -1;
    private int aiSubState = -1;
    private int pendingCode = -1;
    int posX;
    int posY;
    private int prevX;
    private int prevY;
    private int[] bounds = new int[4];
    private boolean dirty = true;
    private int[] neighborBuffer = new int[4];
    private boolean animationFinished;
    boolean finished;
    short animFrame;
    short kind;
    int flags;
    short animFrame2;
    short animState;
    byte frame;
    private byte dirX;
    byte animId;
    byte owner;
    short animFrame3;
    int[] stats;
    static Unit player;
    static short cursorIndex;
    private static Unit capturedBy;
    static Unit escortUnit;
    static Unit escortTarget;
    static boolean cornered;
    static boolean exitReached;
    static boolean ghostVisible;
    static boolean aggressive;
    private static int baseSpeed;
    private static boolean autoMode;
    static int collectedFlags;
    static int fallbackTimer;
    static int maxReach;
    static short[] frameTable;
    static short[] followUpIds;
    static int[][][] grid;
    static int[][] boundsTable;
    static int gridW;
    static int gridH;
    static int spawnTimerDummy;

    // Checks the terrain around the unit after a move step. Returns false when
    // the move was handled here (position restored, command sent or the unit
    // stepped onto a ledge), true when the unit may keep going.
    final boolean tryMove() {

        if (Game.gameOver) {
            return true;
        }
        if (capturedBy != null) {
            if (this == escortUnit
                    || this == escortTarget
                    || this == ownerUnit
                    || Game.alarmed) {

                // Only outward moves are undone: moving left at or past leftLimit, or right at or
                // past rightLimit. Both limits are in pixels, hence << 10.
                if (Game.clampX
                        && (
                        posX <= Game.leftLimit << 10 && posX - prevX < 0
                                || posX >= Game.rightLimit << 10
                                && posX - prevX > 0
                )) {
                    posX = prevX;
                    posY = prevY;
                    return false;
                }
            } else {

                // While a capture is active, units other than the escort, target and owner skip
                // all terrain checks unless the alarm is up.
                return true;
            }
        }
        if (stats[0] == 52) {
            return true;
        }

        // The names aside, tHead samples half a cell (6144 = 6 px << 10) below posY and tFoot half
        // a cell above it. Y grows downward, as clearPath shows.
        int tHead = Game.cellAt(posX, posY + 6144);
        int tFoot = Game.cellAt(posX, posY - 6144);


        if (tHead == 2) {

            sendCommand(80);
            return false;
        }

        if (tHead == 6) {
            // Bit 0 of flags is facing. Cleared means facing +x, and set means facing -x, as
            // offsetAhead shows.
            flags &= 0xFFFFFFFE;
            if (tFoot == 6) {
                sendCommand(20);
            } else {
                sendCommand(24);
            }
            return false;
        }
        if (tHead == 7) {
            flags |= 1;
            if (tFoot == 7) {
                sendCommand(20);
            } else {
                sendCommand(24);
            }
            return false;
        }



        if (tHead == 1 || tHead == 5) {
            int stepY = 12288;
            // Tests posY, posY - 12288 and posY - 24576, the cell at the unit and the two above
            // it, for a wall.
            for (int i = 0; i < 3; i++) {
                int yTest = posY - i * stepY;
                if (Game.cellAt(posX, yTest) == 1) {

                    posX = prevX;
                    posY = prevY;


                    if (!tryAmbush2()) {
                        sendCommand(51);
                    }
                    return false;
                }
            }
            // Closer than one cell, the step is undone and the action index reset, but the unit
            // still counts as free to continue.
            int dist = measureDistance();
            if (dist < 12288) {
                posX = prevX;
                posY = prevY;
                actionIndex = 0;
                return true;
            }
            return true;
        }



        if (tryAmbush2()) {
            return false;
        }

        // 12 px, one cell.
        int shoulderStepPx = 12;
        int nextLX = offsetAhead(-shoulderStepPx);
        // A ledge lies one cell (12 px) behind the facing direction when there is a wall just
        // under foot level there and open space just above it.
        if (Game.cellAt(nextLX, posY + 6144) == 1
                && Game.cellAt(nextLX, posY - 6144) == 0) {
            // Both cells directly below the current position, one and two cells down, must be
            // empty before stepping over.
            if (Game.cellAt(posX, posY + 12288) == 0
                    && Game.cellAt(posX, posY + 24576) == 0) {
                // Turns the unit around to face the ledge it steps onto. On the forward side no
                // turn is needed.
                flags ^= 1;
                posX = nextLX;
                snapToColumnMid();
                clearPath();
                sendCommand(52);
                stats[3] = 10;
                return false;
            }
        }
        int nextRX = offsetAhead(shoulderStepPx);
        if (Game.cellAt(nextRX, posY + 6144) == 1
                && Game.cellAt(nextRX, posY - 6144) == 0) {
            if (Game.cellAt(posX, posY + 12288) == 0
                    && Game.cellAt(posX, posY + 24576) == 0) {
                posX = nextRX;
                snapToColumnMid();
                clearPath();
                sendCommand(52);
                stats[3] = 10;
                return false;
            }
        }

        sendCommand(50);
        return false;
    }

    // True if a unit can stand at (x, y): floor cell below and no wall in
    // the three cells above.
    private static boolean canStandAt(int x, int y) {
        // During a capture every position counts as standable.
        if (capturedBy != null) {
            return true;
        }
        int tFoot = Game.cellAt(x, y + 6144);
        if (tFoot != 1 && tFoot != 5) {
            return false;
        }
        int stepY = 12288;
        for (int i = 0; i < 3; i++) {
            int yTest = y - i * stepY;
            if (Game.cellAt(x, yTest) == 1) {
                return false;
            }
        }
        return true;
    }

    // Narrows the walk limits stats[5] (left) and stats[6] (right) to the
    // positions where the unit can still stand.
    final void scanLimits() {
        // Steps one pixel (1024) at a time and tests the foot 6 px beyond j. The first position
        // that cannot be stood on becomes the limit. The next j is then below stats[5], which ends
        // the loop. The right side works the same way.
        for (int j = this.posX; j >= stats[5]; j -= 1024) {
            int footX = j - 6144;
            if (!canStandAt(footX, posY)) {
                stats[5] = j;
            }
        }
        for (int j = this.posX; j <= stats[6]; j += 1024) {
            int footX = j + 6144;
            if (!canStandAt(footX, posY)) {
                stats[6] = j;
            }
        }
    }

    private void startRepairing() {
        sendCommand(22);
        flags |= 0x400;
        stats[3] = 15;
    }

    // In sub-state 4, with a random chance of evadeChance percent, reacts to
    // a unit that covers this one: aims from above or sends command 62.
    private boolean tryAmbush3() {
        if (stats[1] != 4) return false;

        if (cooldown2 > 0) return false;

        // Masking the sign bit keeps the modulo non-negative, so rolled is 0..100. The check
        // passes for rolled <= evadeChance, so evadeChance 0 still passes 1 time in 101 and 100
        // always passes.
        int rolled = 0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 101;
        if (rolled > evadeChance) return false;

        for (int j = 0; j < Game.unitCount; j++) {
            Unit tmp = Game.units[j];
            // Sector 1 is the band one to two band widths ahead. The covering unit must also be
            // more than two cells (24576) above this one.
            if (stats[0] != 61 && tmp.coversSector(this, 1) && posY - tmp.posY > 24576) {
                aimAt(4, 9, 7);

                return true;
            }
            if (tmp.coversSector(this, 3) && posY - tmp.posY < 24576) {
                sendCommand(62);

                return true;
            }

        }
        return false;
    }

    // Lets the owner unit follow the player when it is close enough and not
    // in state 20, 21 or 63.
    private static void assistEscort() {
        if (ownerUnit == null) {
            return;
        }
        if (ownerUnit.stats[0] == 21 || ownerUnit.stats[0] == 20) {
            return;
        }
        if (ownerUnit.stats[0] == 63) {
            return;
        }
        if (ownerUnit.measureDistance() <= 24576) {
            ownerUnit.followUnit(player);
        }
    }

    private void aimAt(int newSubState, int newAnimState, int newPendingCode) {

        pendingCode = newPendingCode;
        if (newAnimState == 0) {
            setIdleState();
        } else {
            setAnimation(newAnimState);
        }
        sendCommand(60);
        aiSubState = newSubState;
    }

    // Picks a random idle action: 0..3 when alarmed in sub-state 4, 0 for
    // any sub-state other than 0, else 0..1.
    private void chooseIdleAction() {
        if (Game.alarmed && stats[1] == 4) {
            // Picks one of 0..3.
            actionIndex = 0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 4;
            return;
        }
        if (stats[1] != 0) {
            actionIndex = 0;
            return;
        }
        actionIndex = 0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 2;
    }

    // Starts a capture of the player when allowed by the map type and the
    // player's current animation; otherwise sends command 4.
    private void tryCapture(int animKey) {
        // Together the first two ranges cover map types 0..24, plus 42..69.
        boolean canCapture = isMovable()
                && (
                (mapType >= 0 && mapType <= 19)
                        || (mapType >= 20 && mapType <= 24)
                        || (mapType >= 42 && mapType <= 69)
        );
        if (canCapture) {
            if (player.animFrame2 == 24 || player.animFrame2 == 25) {
                canCapture = false;
            }
            if (player.animFrame2 == 22 || player.animFrame2 == 23) {
                canCapture = false;
            }
        }
        if (canCapture) {
            setAnimation(animKey);
            player.followUnit(this);
        } else {
            sendCommand(4);
        }

    }

    // Spawns a projectile (kind 60) in front of the parent's current frame.
    // For the player the shot is only added when the line of fire is clear.
    private void spawnChild(Unit parent) {

        int owner;
        if (parent == Game.player) {
            owner = (frameCount == 2) ? 0 : 1;
        } else {
            owner = (parent.stats[11] == 2) ? 0 : 1;
        }
        // The local owner goes in as variant, which sets the child's stats[0] and picks sequence
        // 78 (variant 0) or 79. The child's owner field is always 1.
        Unit child = new Unit(60, parent.posX, parent.posY, 0, 0, 1, owner);
        child.flags = parent.flags;
        // For the player, the shot value is cellCosts[2] plus pathBuffer[frameCount]. frameCount
        // must be a valid index into pathBuffer.
        child.stats[1] = (parent == Game.player) ? cellCosts[2] + pathBuffer[frameCount] : 0;
        UnitDef def = Game.unitDefs[parent.animFrame];
        short seq = def.seqTable[parent.animFrame2][parent.frame];
        short anchorIdx = def.frameCells[seq][0];
        int[] pb = parent.getBounds();
        int[] cb = child.getBounds();
        int cw = cb[2] - cb[0];
        // The child is placed just outside the parent's box on the facing side, one child width
        // further out.
        child.posX = ((parent.flags & 1) == 0)
                ? (pb[2] + cw)
                : (pb[0] - cw);
        // Height is the box top plus the frame's Y offset plus half the anchor cell width, all in
        // pixels shifted to world units.
        child.posY = pb[1]
                + (def.frameOffsetY[seq][0] << 10)
                + ((def.cellWidths[anchorIdx] >> 1) << 10);
        child.stats[2] = parent.animFrame3;
        child.stats[3] = 0;
        // Shots from other units, or while aggressive in an alarm, skip the line-of-fire test.
        if ((Game.alarmed && aggressive) || parent != Game.player) {
            Game.addUnit(child);
            return;
        }

        // leftX and rightX are ordered so the span runs left to right for either facing. The test
        // uses this unit's posY.
        int leftX = ((parent.flags & 1) != 0)
                ? child.posX
                : parent.posX;
        int rightX = ((parent.flags & 1) != 0)
                ? parent.posX
                : child.posX;
        if (Game.sightClear(leftX, rightX, posY, true)) {
            Game.addUnit(child);
        }
    }

    // True if the target's box meets the horizontal band `sector` widths in
    // front of this unit, at this unit's height.
    private boolean coversSector(Unit target, int sector) {
        // The band is 15 px wide for behaviour 0 and 10 px otherwise. With 10 px, sector 1 covers
        // 10..20 px past the box edge.
        int tw = stats[0] == 0 ? 15360 : 10240;
        int[] bb = getBounds();
        if ((flags & 1) == 0) {
            return isInsideRect(bb[2] + sector * tw, bb[2] + (sector + 1) * tw, posY, target.getBounds());
        }
        return isInsideRect(bb[0] - (sector + 1) * tw, bb[0] - sector * tw, posY, target.getBounds());
    }

    final void setBehavior(int behavior) {
        stats[0] = behavior;
        switch (behavior) {
            case 0:
                setAnimation(5);
                return;
            case 1:
                setAnimation(6);
                // When cornered, sub-state 1 is used instead of 24.
                if (cornered) {
                    stats[1] = 1;
                    return;
                }
                stats[1] = 24;
                break;
            default:
                break;
        }
    }

    private void dieAt() {
        spawnEffect(posX, posY, 100);
        finished = true;
    }

    // Idle wandering: turns around at random and, once the player comes near,
    // takes a random velocity away from the player and starts moving.
    final void updateWander() {
        if (Game.gameOver) {
            return;
        }
        switch (stats[0]) {
            case 0:

                setAnimation(0);
                // The chance to turn around is 1 in 11 per update.
                if (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 11 == 0) {
                    flags ^= 1;
                }
                // Triggers when the player is within 60 px horizontally and 72 px vertically.
                if (Math.abs(posX - Game.player.posX) < 60 << 10
                        && Math.abs(posY - Game.player.posY) < 72 << 10) {
                    // Vertical speed is 2048..10240, negated so the unit moves upward at 2..10 px
                    // per tick. Horizontal speed has the same range, and its sign points away from
                    // the player.
                    stats[2] = -(2048 + (Game.rng.nextInt() & 0x7FFFFFFF) % 8193);
                    stats[1] = 2048 + (Game.rng.nextInt() & 0x7FFFFFFF) % 8193;
                    flags &= 0xFFFFFFFE;
                    if (posX < Game.player.posX) {
                        stats[1] = -stats[1];
                        flags |= 1;
                    }
                    stats[0] = 1;
                    return;
                }
                break;
            case 1:
                setAnimation(1);
                posX += stats[1];
                posY += stats[2];
                // Leaving through the top of the map ends the unit.
                if (posY <= 0) {
                    finished = true;
                }
                break;
            default:
                break;
        }
    }

    // Sets stats[0]; mode 1 also plays animation 1 and activates the linked
    // marker.
    private void setMode(int newMode) {
        stats[0] = newMode;
        switch (newMode) {
            case 0:
                stats[2] = 0;
                break;
            case 1:
                setAnimation(1);
                propagateLink(true);
                return;
            case 2:
                stats[2] = 0;
                return;
            default:
                break;
        }
    }

    // Finds the kind-97 unit whose stats[1] refers to this unit's animFrame3,
    // puts it into mode 2 with this unit's posY and continues down the chain.
    // When shouldSwap is set, this unit's stats[1] is handed over to it.
    private void propagateLink(boolean shouldSwap) {
        Unit self = this;
        Unit link = null;
        for (int i = 0; i < Game.slotCount; i++) {
            Unit other = Game.slots[i];
            if (other == null) continue;
            if (other.kind == 97 && other.stats[1] == self.animFrame3) {
                link = other;
                break;
            }
        }
        if (link != null) {
            link.setMode(2);
            // Each link receives the posY of the unit before it in the chain. The recursion
            // continues until no kind-97 unit matches.
            link.stats[3] = posY;
            link.propagateLink(false);

            if (shouldSwap) {
                link.stats[1] = stats[1];
                stats[1] = -1;
            }
        }
    }

    // Places this unit on top of the kind-97 unit it links to through
    // stats[1], after placing that one first; without a link it drops to the
    // ground.
    final void syncLink() {
        Unit self = this;
        Unit link = null;
        for (int i = 0; i < Game.slotCount; i++) {
            Unit other = Game.slots[i];
            if (other == null) continue;
            if (other.kind == 97 && self.stats[1] == other.animFrame3) {
                link = other;
                break;
            }
        }

        if (link == null) {
            clearPath();
        } else {
            link.syncLink();
            int[] lb = link.getBounds();
            // Sits one pixel below the top edge of the linked unit's box, after that unit has been
            // placed.
            posY = lb[1] + 1024;
        }
        dirty = true;
    }

    // Walks from (x1, y1) to (x2, y2) in steps of at most one cell and returns
    // false as soon as a wall lies in the three cells above any step.
    private static boolean isPathClear(int x1, int y1, int x2, int y2, int unused, boolean useLeftEdge) {
        // The step count is the larger axis distance in whole cells plus one, so no step exceeds a
        // cell. For example, dx = 30000 gives 3 steps of 10000. The start point itself is never
        // sampled.
        int step = 12288;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int steps;
        if (dx > dy) {
            steps = dx / step + 1;
        } else {
            steps = dy / step + 1;
        }
        int sx = (x2 - x1) / steps;
        int sy = (y2 - y1) / steps;

        for (int k = 0; k < steps; k++) {
            x1 += sx;
            y1 += sy;
            // Samples 0, 12 and 24 px above each step point, the same three cells that canStandAt
            // checks.
            for (int m = 0; m < 12 * 3; m += 12) {
                int sampleY = y1 - (m << 10);
                int cell = Game.cellAt(x1, sampleY);
                if (cell == 1) return false;
            }
        }
        return true;
    }

    Unit() {
        this.posX = 0;
        this.posY = 0;
        this.animFrame = -1;
        this.kind = -1;
        this.flags = 0;
        this.animId = 0;
        this.finished = false;
        this.animFrame3 = cursorIndex++;
    }

    private Unit(int kind, int posX, int posY, int animFrame, int animState, int owner, int variant) {
        this.posX = posX;
        // cursorIndex++ gives each unit its own animFrame3. propagateLink and syncLink use that
        // value as the link id that a kind-97 unit's stats[1] refers to.
        this.posY = posY;
        this.animFrame = (short) animFrame;
        this.kind = (short) kind;
        this.flags = 0;
        this.animFrame2 = 0;
        this.animState = (short) animState;
        this.frame = 0;
        this.dirX = 0;
        this.animationFinished = false;
        this.animId = 0;
        this.owner = (byte) owner;
        this.finished = false;
        this.animFrame3 = cursorIndex++;
        switch (kind) {
            case 0:

                ammo = 200;
                maxHealth = Game.unitDefs[this.animFrame].getBase(6) / 2;
                // Creating a kind-0 unit resets all the shared static player state from its def.
                armorX = Game.unitDefs[this.animFrame].getX(15);
                armorY = Game.unitDefs[this.animFrame].getY(15);
                homeRadius = Game.unitDefs[this.animFrame].getX(84);
                homeRadiusY = Game.unitDefs[this.animFrame].getY(84);
                holdTimer = Game.unitDefs[this.animFrame].getValue(42);
                chaseLimit = Game.unitDefs[this.animFrame].getValue(41);
                pendingCount = 0;
                cooldown2 = 0;
                blockCount = 0;
                alerts = 0;
                ammoMax = Game.unitDefs[this.animFrame].getValue(43);
                rallyX = Game.unitDefs[this.animFrame].getValue(97);
                waveKills = 0;
                burstCount = 0;
                bodyX = Game.unitDefs[this.animFrame].getValue(60);
                offsetX = Game.unitDefs[this.animFrame].getOffset(3) - 24;
                queuedArg = Game.unitDefs[this.animFrame].getOffset(34) - 12;
                startX = -1;
                blinkTimer = 0;
                bandTable = new int[]{
                        holdTimer + 6144, bodyX + 6144, ammoMax + 6144, chaseLimit + 6144
                };
                hitboxes = new int[]{
                        bodyX, 63, chaseLimit, 51, chaseLimit, 51
                };
                // Integer division. A zero base value for entry 7 throws ArithmeticException.
                baseSpeed = Game.unitDefs[this.animFrame].getX(7) / Game.unitDefs[this.animFrame].getBase(7) + 2;
                bossMode = false;

                break;
            case 11:
                this.stats = new int[3];
                // 6 * 1536 = 9216.
                this.stats[1] = 6 * 1536;

                break;
            case 12:
                this.stats = new int[3];
                break;
            case 16:
                clearPath();
                break;
            case 18:
                this.stats = new int[2];
                break;
            case 20:
                break;
            case 25:
                setAnimation(15);
                break;
            case 30:
                break;
            case 31:
                break;
            case 50:
                this.stats = new int[17];
                this.stats[2] = mapCells[0];
                break;
            case 60:
                this.stats = new int[4];
                // The health that ejectFrom reduces starts at mapCells[0].
                this.stats[0] = variant;
                this.animFrame2 = (short) (this.stats[0] == 0 ? 78 : 79);
                break;
            case 97:
                this.stats = new int[4];
                this.dirty = true;
                break;
            case 100:
            case 101:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 110:
                this.stats = new int[3];
                this.dirty = true;
                break;
            case 107:
                this.stats = new int[4];
                this.dirty = true;
                break;
            case 109:
                this.stats = new int[4];
                this.dirty = true;
                break;
            case 114:
                this.stats = new int[5];
                this.dirty = true;
                break;
            case 115:
                this.stats = new int[6];
                this.dirty = true;
                // A kind-115 unit clears any running capture.
                capturedBy = null;
                escortUnit = null;
                escortTarget = null;
                break;
            case 120:
                this.stats = new int[2];
                break;
            case 200:
                this.stats = new int[4];
                break;
            default:
                break;
        }
    }

    Unit(int kind, int posX, int posY, int animFrame, int animState, int owner) {
        this(kind, posX, posY, animFrame, animState, owner, -1);
    }

    // Moves the unit vertically to the surface: down to the floor when in an
    // empty cell, otherwise up out of solid cells. Returns the cell below.
    final int clearPath() {
        if (Game.cellAt(posX, posY) == 0) {


            // Moves down a pixel at a time, stopping at the map bottom (12 px per row), and ends
            // one pixel above the first non-empty cell.
            while (posY < 12 * Game.rowCount << 10 && Game.cellAt(posX, posY) == 0) {
                posY += 1024;
            }
            posY -= 1024;
            return Game.cellAt(posX, posY + 1024);
        }
        // Rises out of solid cells until it reaches an empty cell, a type-5 cell or the top of the
        // map.
        while (posY > 0 && Game.cellAt(posX, posY) != 0 && Game.cellAt(posX, posY) != 5) {
            posY -= 1024;
        }
        return Game.cellAt(posX, posY + 1024);
    }

    private void snapToRowTop() {
        // Integer division truncates to the row start. For example, 30000 becomes 24576 - 1024 =
        // 23552, one pixel above the row.
        posY = posY / 12288 * 12288 - 1024;
    }

    private void snapToRowBottom() {
        // Last pixel of the row. For example, 30000 gives 24576 + 11264 = 35840.
        posY = posY / 12288 * 12288 + 12 * 1024 - 1024;
    }

    private void snapToRowMid() {
        posY = posY / 12288 * 12288 + 6144;
    }

    private void snapToColumnMid() {
        posX = posX / 12288 * 12288 + 6144;
    }

    final void setAttacking(int __unused) {
        this.stats[0] = 1;
    }

    private void faceTowards(Unit target) {
        setFacing(target.posX);
    }

    private void setFacing(int targetX) {
        if (targetX < posX) {
            flags |= 1;
        } else {
            flags &= 0xFFFFFFFE;
        }
    }

    // True if the target lies in the direction the unit faces.
    private boolean isBehind(Unit target) {
        if ((flags & 1) == 0) {
            return posX <= target.posX;
        }
        return posX >= target.posX;
    }

    // Applies damage to the player unit (kind 0) or an enemy (kind 50).
    // Returns true when the hit was taken.
    private boolean ejectFrom(int shooterAtkIdx) {
        switch (kind) {
            case 0:
                // While blinkTimer runs, hits are refused. It is only started when autoMode is on.
                if (blinkTimer > 0) {
                    return false;
                }
                if (autoMode) {
                    blinkTimer = 5;
                }
                // For the player, ammo serves as health. It starts at 200 for a kind-0 unit.
                ammo -= shooterAtkIdx;
                if (ammo <= 0) {
                    ammo = 0;
                    // With the exit reached, the player is kept at 1 instead of dying.
                    if (exitReached) {
                        ammo = 1;
                        setState(87);
                    } else {
                        if (mapType == 32) {
                            // On map type 32 the player drops three cells (36864 = 3 * 12288), and
                            // this unit is pushed one cell against its facing.
                            player.posY += 36864;
                            if ((flags & 1) == 0) {
                                posX -= 12288;
                            } else {
                                posX += 12288;
                            }
                        }
                        if (Game.cellAt(posX, posY + 12288) == 1) {
                            Object ejected = null;
                            spawnDebris(100, 28, 0);
                        } else {
                            if (mapType == 21 || mapType == 22 || mapType == 20) {
                                while (Game.cellAt(posX, posY) != 1) {
                                    posY += 12288;
                                }
                                snapToRowTop();
                            }
                            Object ejected = null;
                            spawnDebris(100, 27, 0);
                        }
                    }
                }

                return true;
            case 50: {
                // States 7, 17 and 20 ignore damage completely.
                if (stats[0] == 7 || stats[0] == 17 || stats[0] == 20) {
                    return false;
                }
                stats[2] -= shooterAtkIdx;

                if (stats[2] <= 0) {
                    stats[2] = 0;

                    // A sub-state 4 enemy at zero health survives with 1 while lastEvent is not
                    // 255. The alarm is cleared and the first kind-107 mob whose stats[3] equals
                    // lastEvent restarts its sequence.
                    if (stats[1] == 4 && Unit.lastEvent != 255) {
                        Game.alarmed = false;
                        stats[2] = 1;
                        for (int i = 0; i < Game.mobCount; i++) {
                            if (Game.mobs[i] == null) continue;
                            if (Game.mobs[i].kind == 107
                                    && Game.mobs[i].stats[3] == Unit.lastEvent) {
                                Game.mobs[i].resetSequence();
                                break;
                            }
                        }

                        return true;
                    }

                    sendCommand(20);
                } else {

                    // States 8, 9, 10 and 16 take the damage without a hit reaction command.
                    if (stats[0] != 8 && stats[0] != 9
                            && stats[0] != 10 && stats[0] != 16) {
                        if (mapType == 63) {
                            sendCommand(17);
                            while (this.frame == 0) advanceFrame();
                        } else {
                            sendCommand(7);
                        }
                    }
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    // Get the unit's bounding box in world units as [left, top, right, bottom].
    // Kinds 100..115 use their size from stats[1]/stats[2]; other units take
    // it from the current frame of their UnitDef, mirrored by facing. The box
    // is cached until it is marked dirty.
    final int[] getBounds() {
        // The cached box is returned until dirty is set again. A change to position, frame,
        // sequence or facing only shows up here after dirty = true.
        if (!dirty) {
            return bounds;
        }
        if (kind >= 100 && kind <= 115) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (stats[1] << 10);
            bounds[3] = posY + (stats[2] << 10);
            dirty = false;
            return bounds;
        }

        // A unit without a def gets a zero-size box at its position. dirty stays set, so this is
        // rebuilt on every call.
        if (animFrame == -1) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX;
            bounds[3] = posY;
            return bounds;
        }
        UnitDef def = Game.unitDefs[animFrame];


        int frameIdx = frame;
        int seqIdx = animFrame2;


        // For bounds only, sequences 0x2F and 4 are measured as sequence 0 frame 0, and 0x57 as
        // sequence 9 frame 0, while the ghost player is shown or aggressive mode is alarmed.
        if ((ghostVisible && this == player) || (aggressive && Game.alarmed)) {
            if (seqIdx == 0x2F || seqIdx == 4) {
                frameIdx = 0;
                seqIdx = 0;
            } else if (seqIdx == 0x57) {
                frameIdx = 0;
                seqIdx = 9;
            }
        }


        int seq = def.seqTable[seqIdx][frameIdx];
        // The facing bit XOR the frame's flip bit picks the edge the X offset is measured from.
        // With 0 the offset runs from the left. Otherwise it is mirrored as width - offset.
        if (((flags ^ def.flipFlags[seqIdx][frameIdx]) & 1) == 0) {
            bounds[0] = posX - (def.offsetXs[seq] << 10);
        } else {
            bounds[0] = posX - ((def.widths[seq] - def.offsetXs[seq]) << 10);
        }
        bounds[1] = posY - (def.offsetYs[seq] << 10);
        bounds[2] = bounds[0] + (def.widths[seq] << 10);
        bounds[3] = bounds[1] + (def.heights[seq] << 10);
        dirty = false;
        return bounds;
    }

    private boolean containsPoint(int px, int py) {
        int[] b = getBounds();
        return isPointInRect(px, py, b);
    }

    // True if the horizontal span [lx, rx] at height py meets the box b.
    private static boolean isInsideRect(int lx, int rx, int py, int[] b) {
        if (py < b[1] || py > b[3]) {
            return false;
        }
        // Edges count as inside, both here and in isPointInRect.
        if (rx < b[0] || lx > b[2]) {
            return false;
        }
        return true;
    }

    private boolean isBlocked(int px, int py) {
        return isPointInRect(px, py, getZone());
    }

    // True iff (px,py) lies inside the box b = [left, top, right, bottom].
    private static boolean isPointInRect(int px, int py, int[] b) {
        if (px < b[0]) {
            return false;
        }
        if (px > b[2]) {
            return false;
        }
        if (py < b[1]) {
            return false;
        }
        if (py > b[3]) {
            return false;
        }

        return true;
    }

    // One cell wide box centred on posX, at most three cells high, lying
    // above or below posY depending on the current frame's offset.
    private int[] getZone() {
        UnitDef def = Game.unitDefs[animFrame];
        short seq = def.seqTable[animFrame2][frame];
        // The zone is one cell (12 px) wide and centred on posX.
        neighborBuffer[0] = posX - 12 * 1024 / 2;
        neighborBuffer[2] = neighborBuffer[0] + 12 * 1024;
        // The height is the frame height capped at three cells (36 px).
        short h = 3 * 12;
        if (def.heights[seq] < h) {
            h = def.heights[seq];
        }
        // A frame whose Y offset lies within 12 px of its height is anchored near its bottom, so
        // the zone lies above posY.
        if (Math.abs(def.offsetYs[seq] - def.heights[seq]) < 12) {

            neighborBuffer[1] = posY - (h << 10);
            neighborBuffer[3] = posY;
        } else {

            neighborBuffer[1] = posY;
            neighborBuffer[3] = posY + (h << 10);
        }
        return neighborBuffer;
    }

    // X position `offset` pixels ahead in the facing direction.
    private int offsetAhead(int offset) {
        if ((flags & 1) == 0) {
            return posX + (offset << 10);
        } else {
            return posX - (offset << 10);
        }
    }
}
