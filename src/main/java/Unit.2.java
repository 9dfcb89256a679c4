final class Unit {
    static int mapType;
    private static int resumeState = -1;
    private static int holdTimer = -1;
    private static int startRow;
    private static int cooldownE;
    private static int cooldownF;
    private static int cooldownG;
    private static int cooldownH;
    static int spawnTimer;
    static int escapeTimer;
    static int blockTimer;
    static int freezeTimer;
    private static int shieldTimer;
    private static int returnDelay;
    private static boolean paused;
    private static int climbStep;
    private static int swingVelocity;
    private static int swingAccel;
    private static int maxHolds;
    private static int dropColumn;
    private static int dropRow;
    private static int triggerRow;
    private static boolean lostSight;
    private static int bossTrigger;
    private static int retreatDist;
    static Unit fleeing;
    private static int sideOffset;
    private static int idleDelay;

    static int nearCount = 0;

    static int activeCount = 0;
    static byte[] turnOffsets = {1, 0, 0};
    static int waveTimer;
    static boolean waveActive;
    private static byte[] pathBuffer;
    private static int inputFlags;
    private static int inputFlagsB;
    static int waveKills;
    static int killQuota;
    static Unit leader;
    static boolean bossMode;
    public static int lockTimer;
    private static int alertX;
    static int lastWave;
    static short eventCode;
    static Unit bossUnit;
    private boolean acted;
    int posX;
    int posY;
    private int prevX;
    private int prevY;
    private boolean positionChanged = true;
    private boolean animationFinished;
    int flags;
    short animFrame2;
    short animState;
    byte frame;
    private byte dirY;
    byte animId;
    short animFrame3;
    int[] stats;
    static Unit player;
    static short speed;
    static boolean waveStarted;
    static int elapsedTotal;
    static int advanceStep;
    private static int[] lookupA;
    private static int[] lookupB;
    private static int cursorA;
    private static int cursorB;
    static boolean twoPart;
    static Unit leftPart;
    static Unit rightPart;
    static boolean hasTarget;
    static boolean canAttack;
    static int spawnIndex;
    static int spawnTarget;
    static int waveLimit;
    private static boolean turnedFlag;
    static short[] frameTable;
    static short[] followUpIds;
    static int[][][] grid;
    static Unit lastEnemy;
    private static byte phaseFlag;
    private static byte phaseCounter;
    static int pendingCount;

    final void update() {
        if (Game.ended) {
            return;
        }
        // Both input words are copied once per tick, and every state reads these copies.
        inputFlags = Game.twoPart;
        inputFlagsB = Game.phaseFlag;
        // State 100 never advances the state machine. It waits for the animation and lockTimer
        // below 0, then resets the level.
        if (mapType == 100) {
            tickEndCountdown(false);
            if (isAnimationFinished() && lockTimer < 0) {
                resetLevel(false);
            }
            return;
        }
        if (tickEndCountdown(true)) {
            setState(0);
            return;
        }

        // Roll back to the previous position when frozen outside the allowed states or out of bounds
        if (paused && (mapType < 80 || mapType > 87) && (mapType < 35 || mapType > 37)
                || this.posX <= 0 || this.posX >= 12288 * Game.rowStride
                || Game.bounded &&
                   (this.posX <= Game.minCol << 10 || this.posX >= Game.maxCol << 10)) {
            this.posX = this.prevX;
            this.posY = this.prevY;
            if (mapType == 66) {
                setState(0);
            }
        }
        if (waveStarted) {
            // The cursorA == -1 test must come first so lookupA[-1] is never read. A new slot is
            // written only when posX passes the last recorded X. The cursor wraps to 0 at the
            // array length, so the oldest entries are overwritten.
            if (cursorA == -1 || this.posX > lookupA[cursorA]) {
                if (++cursorA == lookupA.length) {
                    cursorA = 0;
                }
                lookupA[cursorA] = this.posX;
                lookupB[cursorA] = this.posY;
            }
        }
        if (spawnTimer <= 0) {
            setState(100);
            setAnimation(28);
            return;
        }
        if ((inputFlagsB & 2048) != 0) {
            if (escapeTimer == 0 && blockTimer == 0 && freezeTimer == 0 &&
                    ((killQuota + 1) * 60 <= waveTimer)) {
                killQuota++;
                waveKills = 20;
            }
        }
        if (waveKills > 0) {
            if (--waveKills == 0) {
                // The level reached when the countdown ends picks the single effect that starts.
                // Any other value starts nothing.
                switch (killQuota) {
                case 1:
                    escapeTimer = 150;
                    break;
                case 2:
                    blockTimer = 100;
                    bossMode = true;
                    break;
                case 3:
                    freezeTimer = 200;
                    break;
                }
            }
        }
        // lastWave counts the ticks spent in these five states while a wave runs.
        if (waveStarted) {
            switch (mapType) {
            case 0:
            case 15:
            case 16:
            case 30:
            case 32:
                lastWave++;
                break;
            }
        }
        // Unlike cooldownE and shieldTimer, cooldownG is decremented while it is 0 and so can
        // settle at -1. The != 0 tests below treat -1 as still running.
        if (cooldownG >= 0) {
            cooldownG--;
        }
        if (cooldownE > 0) {
            cooldownE--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        if (escapeTimer > 0) {
            if (--escapeTimer == 0) {
                // The 60 paid for level 1 is taken from waveTimer only when the escape effect runs
                // out.
                waveTimer -= 60;
                killQuota = 0;
            }
        }
        if (blockTimer > 0) {
            if (--blockTimer == 0) {
                // An expiry during a wave ends it and restarts spawning from index 0. bossMode is
                // cleared either way.
                if (waveActive) {
                    Game.playSound(new int[]{136}, 1000, false);
                    waveActive = false;
                    spawnIndex = 0;
                    waveTimer = 120;
                    if ((bossUnit != null) && (bossUnit.stats[0] == 90)) {
                        bossUnit.sendCommand(4);
                    }
                } else {
                    // Without an active wave, the 120 that level 2 costs is charged on expiry. If
                    // a wave was active, waveTimer is set to 120 instead of reduced.
                    waveTimer -= 120;
                }
                bossMode = false;
                killQuota = 0;
            }
        }
        if (freezeTimer > 0) {
            freezeTimer--;
            // This reads bossUnit whenever waveActive is true, so bossUnit must be set for the
            // whole wave. The freeze ends early once stats[2] drops more than 150 below stats[16].
            if (waveActive && (bossUnit.stats[2] <
                               (bossUnit.stats[16] - 150))) {
                freezeTimer = 0;
            }
            if (freezeTimer == 0) {
                if (waveActive) {
                    Game.playSound(new int[]{149}, 1000, false);
                    waveActive = false;
                    spawnIndex = 0;
                    waveTimer = 180;
                } else {
                    // Without an active wave, the 180 that level 3 costs is charged here. If a
                    // wave was active, waveTimer is set to 180 instead.
                    waveTimer -= 180;
                }
                killQuota = 0;
            }
        }

        int forwardKeys;
        int backwardKeys;
        // Bit 0 of flags is the facing: clear faces +X. Swapping the two key groups makes
        // forwardKeys always mean the facing side.
        if ((this.flags & 1) == 0) {
            forwardKeys = 1048640;
            backwardKeys = 262160;
        } else {
            forwardKeys = 262160;
            backwardKeys = 1048640;
        }

        // The tile under the current position is read once, after any rollback. Cases that move
        // posY read cellType again rather than rely on this value.
        int tile = Game.cellType(this.posX, this.posY);
        switch (mapType) {
        case 0:
            if (idleDelay > 0) {
                idleDelay--;
            }
            if (isAnimationFinished()) {
                if (idleDelay == 0) {
                    setAnimation(4);
                    // The mask clears the sign bit so the remainder is never negative. The delay
                    // is 50 to 100 ticks inclusive.
                    idleDelay = 50 + ((Game.random.nextInt() & 0x7FFFFFFF) % 51);
                } else {
                    setAnimation(0);
                }
            }
            if (waveStarted) {
                if (!canEnter(3)) {
                    setState(2);
                    break;
                }
            }
            // trySpawnBoss runs only during a wave. Each later call runs only if the earlier ones
            // returned false.
            if ((waveStarted && (trySpawnBoss(16))) || tryAttack() ||
                    isIdle()) {
                break;
            }
            if ((inputFlags & 4194308) != 0) {
                if (tryDig()) {
                    break;
                }
            } else if ((inputFlags & 16777472) != 0) {
                if (Game.cellType(this.posX, this.posY + 13312) == 5) {
                    if (!Game.bounded) {
                        snapToColumnMid();
                        Object placeholder = null;
                        setStateWith(24, 24, 0);
                        break;
                    }
                }
            } else if ((inputFlags & forwardKeys) != 0) {
                if (tryPush()) {
                    break;
                }
            }
            if (waveStarted) {
                chooseAction(3, 16, 2, -1, -1);
            } else {
                chooseAction(3, 15, 1, 8, -1);
            }
            // Walking toward the target is skipped while either the 4194308 or the 16777472 group
            // is held.
            if (((inputFlags & 4194308) == 0) &&
                    ((inputFlags & 16777472) == 0)) {
                if (!moveTowardTarget(0)) {
                    canRest();
                }
            }
            tryAmbush();
            break;
        case 1:
            if (waveLimit >= 0) {
                if (!moveTowardTarget(0) && ((((this.flags & 1) == 0) &&
                        (alertX <= this.posX)) ||
                        (((this.flags & 1) != 0) &&
                         (alertX >= this.posX)))) {
                    setState(0);
                }
                break;
            }
            if ((inputFlags & forwardKeys) == 0) {
                cooldownH = 0;
            } else {
                cooldownH++;
                cooldownG = 3;
            }
            if (cooldownH >= maxHolds) {
                setState(2);
                if (!moveTowardTarget(0)) {
                    canRest();
                }
                break;
            }
            // The hold window was reloaded to 3 after the top-of-tick decrement. After the key is
            // released the state continues for two ticks and drops to state 0 on the third.
            if (cooldownG != 0) {
                if (isAnimationFinished()) {
                    chooseAction(3, -1, 2, 1, 0);
                }
                if (!moveTowardTarget(0)) {
                    canRest();
                }
                break;
            }
            setState(0);
            break;
        case 2:
            if (waveStarted) {
                chooseAction(3, 7, 2, -1, -1);
                if (!moveTowardTarget(0)) {
                    canRest();
                }
                break;
            }
            if (((inputFlags & forwardKeys) != 0)) {
                cooldownG = 3;
            } else if ((hasTarget) || canAttack) {
                cooldownG = 0;
            }
            if (cooldownG != 0) {
                if (isAnimationFinished()) {
                    chooseAction(3, -1, 2, 1, 0);
                }
                if (!moveTowardTarget(0)) {
                    canRest();
                }
                break;
            }
            setState(0);
            break;
        case 3:
            if (tile == 5) {
                if (!Game.bounded) {
                    setState(24);
                    break;
                }
            } else if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startTurn();
                break;
            }
            if (!tryJumpUp(this.posY - 36864)) {
                if (isAnimationFinished()) {
                    if (checkFree(offsetAhead(dropColumn),
                                  this.posY + ((dropRow + 1) << 10))) {
                        setState(5);
                        moveTowardTarget(6);
                        return;
                    }
                    startRow = this.posY;
                    setState(10);
                    if (!reachedGoal()) {
                        moveTowardTarget(6);
                    }
                    if (Game.cellType(this.posX, this.posY) == 4) {
                        startTurn();
                    }
                    return;
                }
                if (Game.cellType(this.posX, this.posY - 12288) == 5) {
                    if (!Game.bounded) {
                        this.posY -= 12288;
                        setState(24);
                        break;
                    }
                }
                if (!reachedGoal()) {
                    moveTowardTarget(6);
                }
            }
            break;
        case 5:
            attackNearby(false);
            if (isAnimationFinished()) {
                setState(0);
                break;
            }
            if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startTurn();
                break;
            }
            if (!reachedGoal()) {
                moveTowardTarget(6);
            }
            break;
        case 6:
            attackNearby(false);
            if (Game.cellType(this.posX, this.posY) == 1) {
                this.posX = this.prevX;
                clearPath();
                setState(0);
                break;
            }
            if (!tryFall(this.posX, this.posY)) {
                this.posY += 12288;
                int tileAhead = Game.cellType(this.posX, this.posY);
                if (!tryJumpUp(this.posY - 36864)) {
                    if (tryFall(this.posX, this.posY)) {
                        break;
                    }
                    if (tileAhead == 2) {
                        climbStep = 0;
                        setState(70);
                        break;
                    }
                }
                if (tile == 4) {
                    startTurn();
                    break;
                }
                if ((tileAhead != 3) && (tileAhead != 0) &&
                        (tileAhead != 5)) {
                    // The fall height is measured from startRow in 1024-unit steps. Under 120,
                    // which is 122880 or ten 12288 rows, the unit lands normally. At 120 or more
                    // it goes through ejectFrom instead.
                    if ((this.posY - startRow) >> 10 < 120) {
                        if (!waveStarted) {
                            setStateWith(0, 9, 3);
                        } else {
                            setState(0);
                        }
                    } else {
                        ejectFrom(spawnTimer);
                    }
                    markLanded();
                }
                reachedGoal();
            }
            break;
        case 7:
            if (waveStarted) {
                if ((inputFlagsB & 4194308) != 0) {
                    setState(3);
                    break;
                }
                if (isAnimationFinished()) {
                    if (!((inputFlags & 16777472) != 0)) {
                        if (hasClearLane(3)) {
                            setState(2);
                            break;
                        }
                        setState(0);
                        break;
                    }
                    if (canEnter(2)) {
                        setState(0);
                        break;
                    }
                    resetAnimation();
                    break;
                }
                if (!moveTowardTarget(15)) {
                    canRest();
                }
                break;
            }
            if ((((this.flags & 1) == 0) && (inputFlags & 0x100240) == 0 &&
                    (!lostSight)) ||
                    (((this.flags & 1) != 0) && (inputFlags & 0x40090) == 0 &&
                     (!lostSight)) || isAnimationFinished()) {
                lostSight = false;
                setState(15);
                break;
            }
            if (!moveTowardTarget(15)) {
                canRest();
            }
            break;
        case 8:
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 9:
            if (tile == 5) {
                if (!Game.bounded) {
                    setState(24);
                    break;
                }
            } else if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startTurn();
                break;
            }
            if (!tryJumpUp(this.posY - 36864)) {
                if (isAnimationFinished()) {
                    setState(0);
                    canRest();
                }
                if (Game.cellType(this.posX, this.posY - 12288) == 5) {
                    if (!Game.bounded) {
                        this.posY -= 12288;
                        setState(24);
                        break;
                    }
                }
                if (!reachedGoal()) {
                    moveTowardTarget(6);
                }
            }
            break;
        case 10:
            attackNearby(false);
            if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startTurn();
                break;
            } else if (tile == 1) {
                if (Game.cellType(this.posX, this.posY - 12288) != 1) {
                    clearPath();
                    if (!waveStarted) {
                        setStateWith(0, 9, 3);
                    } else {
                        setState(0);
                    }
                    break;
                }
            }
            if (!tryJumpUp(this.posY - 36864)) {
                if (isAnimationFinished()) {
                    // startRow is saved before the probe moves posY and written back after
                    // setState(6), so the fall is measured from the row recorded at takeoff.
                    int savedStart = startRow;
                    this.posY += 12288;
                    if (!tryJumpUp(this.posY - 36864)) {
                        setState(6);
                        cooldownE = 0;
                        startRow = savedStart;
                    }
                    break;
                }
                if (!reachedGoal()) {
                    moveTowardTarget(6);
                }
            }
            break;
        case 15:
            if (waveStarted) {
                if (trySpawnBoss(5)) {
                    break;
                }
                if (hasClearLane(2)) {
                    lostSight = false;
                    setState(7);
                    break;
                }
            } else if (((inputFlags & 65568) != 0) &&
                    ((!Game.hostile) || (!canAttack))) {
                boolean blocked = false;
                for (int idx = 0; idx < Game.unitCount; ++idx) {
                    Unit other;
                    if ((other = Game.units[idx]) != null) {
                        // Any listed unit within 36864 horizontally and 12288 vertically blocks
                        // state 57. State 57 also needs nearCount of at least 2 and activeCount
                        // above 0.
                        if ((Math.abs(this.posX - other.posX) <= 36864) &&
                                (Math.abs(this.posY - other.posY) <= 12288)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if ((nearCount >= 2) && (activeCount > 0) && !blocked) {
                    setState(57);
                } else {
                    setState(53);
                }
                break;
            }
            if (!isIdle()) {
                if (((inputFlags & 16777472) != 0)) {
                    // This probes seven points: ((offset × 12) / 4) << 10 gives -9216 to +9216 in
                    // steps of 3072, one 13312 below posY. The first point that finds cell type 5
                    // wins.
                    for (int offset = -3; offset <= 3; ++offset) {
                        if (Game.cellType(this.posX + (((offset * 12) /
                                                        4) << 10),
                                          this.posY + 13312) == 5) {
                            if (!Game.bounded) {
                                this.posX += (((offset * 12) / 4) << 10);
                                snapToColumnMid();
                                Object placeholder = null;
                                setStateWith(24, 24, 0);
                                return;
                            }
                        }
                    }
                }
                chooseAction(17, -1, 16, waveStarted ? -1 : 15, -1);
                if (((inputFlags & 16777472) == 0) &&
                        ((inputFlags & 4194308) == 0)) {
                    if (!moveTowardTarget(15)) {
                        canRest();
                    }
                }
                tryAmbush();
            }
            break;
        case 16:
            if (((inputFlags & forwardKeys) != 0)) {
                cooldownG = 3;
            }
            if (cooldownG != 0) {
                if (isAnimationFinished()) {
                    lostSight = false;
                    setState(7);
                }
                if (!moveTowardTarget(15)) {
                    canRest();
                }
                break;
            }
            setState(15);
            break;
        case 17:
            if ((isAnimationFinished()) || (dirY >= 3)) {
                setState(0);
            }
            break;
        case 18:
            if (isAnimationFinished()) {
                setState(2);
            }
            break;
        case 19:
            if (isAnimationFinished()) {
                setState(2);
            }
            moveTowardTarget(6);
            break;
        case 20:
            if (!tickRecover()) {
                engage();
                if (mapType != 20) {
                    // -1025 clears bit 1024, and only when engage has moved the unit out of state
                    // 20.
                    this.flags &= -1025;
                }
            }
            break;
        case 21:
            // The climb jumps three rows toward -Y only if that cell is type 0.
            if (Game.cellType(this.posX, this.posY - 36864) == 0) {
                this.posY -= 36864;
                clearPath();
                Object placeholder = null;
                setStateWith(17, 22, 0);
            } else {
                engage();
            }
            break;
        case 22:
            if (!tickRecover()) {
                if (Game.cellType(this.posX, this.posY + 12288) == 1) {
                    this.posY += 12288;
                    clearPath();
                    Object placeholder = null;
                    setStateWith(0, 19, 0);
                } else {
                    engage();
                }
            }
            break;
        case 23:
            if (inputFlags == 0) {
                engage();
            } else {
                this.posY += 12288;
                if (Game.cellType(this.posX, this.posY) == 1) {
                    markLanded();
                    this.flags &= -1025;
                    Object placeholder = null;
                    setStateWith(0, 23, 0);
                }
            }
            break;
        case 24:
            setState(20);
            break;
        case 30:
            this.posY -= 12288;
            // Rising is 12288 per tick. An overshoot past cooldownF is clamped to it exactly.
            if (this.posY <= cooldownF) {
                snapToColumnMid();
                this.posY = cooldownF;
                setState(32);
            }
            break;
        case 31:
            if (isAnimationFinished()) {
                setState(32);
            }
            break;
        case 32:
            if (waveStarted && trySpawnBoss(6)) {
                return;
            }

            if ((inputFlags & (4194308 | forwardKeys)) != 0) {
                if (waveStarted) {
                    Object placeholder = null;
                    setStateWith(2, 18, 0);
                } else {
                    boolean blocked = false;
                    int sideX;
                    if ((this.flags & 1) == 0) {
                        sideX = this.posX + sideOffset;
                    } else {
                        sideX = this.posX - sideOffset;
                    }

                    for (int idx = 0; idx < Game.unitCount; ++idx) {
                        Unit other;
                        if ((other = Game.units[idx]) != null) {
                            // Three points one row toward -Y are checked: at posX, at sideX and
                            // midway. Setting idx to unitCount ends the scan after the first hit.
                            if (other.isBlocked(this.posX, this.posY - 12288) ||
                                    other.isBlocked(sideX,
                                                    this.posY - 12288) ||
                                    other.isBlocked(
                                            (this.posX + sideX) >> 1,
                                            this.posY - 12288)) {
                                blocked = true;
                                idx = Game.unitCount;
                            }
                        }
                    }

                    if (blocked) {
                        setState(46);
                    } else {
                        Object placeholder = null;
                        setStateWith(0, 18, 0);
                    }
                }
            } else if ((inputFlags & (16777472 | backwardKeys)) != 0) {
                // Stepping back 20480 comes first. With the backward group held, a jump one row
                // toward +Y is tried before the fall.
                if ((this.flags & 1) == 0) {
                    this.posX -= 20480;
                } else {
                    this.posX += 20480;
                }

                if ((inputFlags & backwardKeys) != 0) {
                    if (tryJumpUp(this.posY + 12288)) {
                        break;
                    }
                }

                this.posY += 36864;
                setState(6);
            }
            break;
        case 35:
            {
                if ((inputFlags & (forwardKeys | 4194308)) != 0) {
                    int delta;
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                    advanceFrame();
                    // The vertical move equals the horizontal distance advanceFrame covered, so
                    // the unit follows a 45-degree path. State 35 moves toward -Y and state 36
                    // toward +Y.
                    delta = Math.abs(this.posX - this.prevX);
                    this.posY -= delta;
                } else if ((inputFlags & backwardKeys) != 0) {
                    this.flags ^= 1;
                    setState(36);
                }

                if (paused) {
                    int targetCol = offsetAhead(12);
                    int probeY = this.posY - 12288;

                    for (int idx = 0; idx < Game.unitCount; ++idx) {
                        Unit other;
                        if ((other = Game.units[idx]) != null) {
                            if (other.isInterruptible()) {
                                // An interruptible unit within one 12288 row of the point 12 ahead
                                // and one row toward -Y interrupts the climb. State 37 then
                                // returns to resumeState 35 once its animation ends.
                                if ((Math.abs(targetCol - other.posX) < 12288) &&
                                        (Math.abs(probeY - other.posY) < 12288)) {
                                    this.flags &= -1025;
                                    setState(37);
                                    setAnimation(41);
                                    resumeState = 35;
                                    break;
                                }
                            }
                        }
                    }
                }

                int tileHere = Game.cellType(this.posX, this.posY);
                int tileAbove = Game.cellType(this.posX, this.posY + 12288);
                // The second probe is one row toward +Y, the direction falls move. The unit stays
                // on the slope while either cell is type 6 or 7. Otherwise it clears bit 1024,
                // steps 6 ahead and returns to state 0.
                if (((tileHere == 6) || (tileHere == 7)) ||
                        ((tileAbove == 6) || (tileAbove == 7))) {
                    break;
                }

                this.flags &= -1025;
                this.posX = offsetAhead(6);
                clearPath();
                setState(0);
                break;
            }
        case 36:
            {
                if ((inputFlags & forwardKeys) != 0) {
                    int delta;
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                    advanceFrame();
                    delta = Math.abs(this.posX - this.prevX);
                    this.posY += delta;
                } else if ((inputFlags & backwardKeys) != 0) {
                    this.flags ^= 1;
                    setState(35);
                } else if ((inputFlags & 4194308) != 0) {
                    this.flags &= -1025;
                    setState(3);
                }

                if (paused) {
                    int targetCol = offsetAhead(12);
                    int probeY = this.posY + 12288;

                    for (int idx = 0; idx < Game.unitCount; ++idx) {
                        Unit other;
                        if ((other = Game.units[idx]) != null) {
                            if (other.isInterruptible()) {
                                if ((Math.abs(targetCol - other.posX) < 12288) &&
                                        (Math.abs(probeY - other.posY) < 12288)) {
                                    this.flags &= -1025;
                                    setState(37);
                                    setAnimation(42);
                                    resumeState = 36;
                                    break;
                                }
                            }
                        }
                    }
                }

                int tileHere = Game.cellType(this.posX, this.posY);
                int tileAbove = Game.cellType(this.posX, this.posY + 12288);
                if (((tileHere == 6) || (tileHere == 7)) ||
                        ((tileAbove == 6) || (tileAbove == 7))) {
                    break;
                }

                this.flags &= -1025;
                this.posX = offsetAhead(6);
                clearPath();
                setState(0);
                break;
            }
        case 37:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(resumeState);
                resumeState = -1;
            }
            break;
        case 40:
            chooseAction(-1, 6, 41, 41, -1);
            // chooseAction may switch to state 6. The drop and startRow are taken only then, so
            // the fall height counts from the new row.
            if (mapType == 6) {
                this.posY += 36864;
                startRow = this.posY;
            }
            break;
        case 41:
            if (tile == 3) {
                if (inputFlags == 0) {
                    setState(40);
                } else if (isAnimationFinished()) {
                    chooseAction(-1, 6, 41, 41, -1);
                    if (mapType == 6) {
                        this.posY += 36864;
                        startRow = this.posY;
                    }
                }
            } else if (tile == 1) {
                if (Game.cellType(this.posX, this.posY - 12288) == 1) {
                    this.posX = offsetAhead(-12);
                    snapToColumnMid();
                    setState(40);
                } else {
                    snapToColumnMid();
                    this.posY -= 12288;
                    resetTurn();
                    setState(32);
                }
            } else {
                this.posY += 36864;
                setState(6);
            }
            break;
        case 42:
            if (isAnimationFinished()) {
                setState(43);
                // leader must be non-null through states 42 and 43. Both paths out of 43 clear it.
                leader.sendCommand(9);
                returnDelay = 20;
            }
            break;
        case 43:
            if ((inputFlagsB & 0x10020) != 0) {
                setState(44);
                leader.sendCommand(10);
                leader = null;
                break;
            }

            --returnDelay;
            // returnDelay starts at 20 and is decremented before the test. The window therefore
            // lasts 20 ticks, and the leader is released on the 21st unless the input arrives
            // first.
            if (returnDelay >= 0) {
                break;
            }

            setState(0);
            // The leader is moved one row to this unit's facing side and given the opposite facing
            // bit before command 14.
            if ((this.flags & 1) == 0) {
                leader.posX += 12288;
                leader.flags |= 1;
            } else {
                leader.posX -= 12288;
                leader.flags &= -2;
            }

            leader.sendCommand(14);
            leader = null;
            break;
        case 44:
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 45:
            emitShots(40);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 46:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 48:
            if (isAnimationFinished()) {
                setState(0);
            }

            if (!moveTowardTarget(0)) {
                canRest();
            }
            break;
        case 49:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 50:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 51:
            emitShots(20);
            if (isAnimationFinished()) {
                // States 51 and 63 send bossUnit command 90 and hand over to each other while a
                // wave is active and blockTimer is running. The loop stops when either condition
                // ends.
                if (waveActive && (blockTimer > 0)) {
                    bossUnit.sendCommand(90);
                    setState(63);
                } else {
                    setState(0);
                }
            }
            break;
        case 52:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 53:
            emitShots(20);
            if (isAnimationFinished()) {
                setState(15);
            }
            break;
        case 54:
            {
                int cellIdx;
                int targetX;
                if (!moveTowardTarget(54)) {
                    if ((Game.occupied(cellIdx = Game.cellIndex(this.posX, this.posY + 1024))) == 0) {
                        boolean clearFlag = true;

                        // cellIndex is row-major, so adding step × rowStride probes the three
                        // cells below. All four must be unoccupied for the step-ahead check to
                        // run.
                        for (int step = 1; step < 4; ++step) {
                            if (Game.occupied(cellIdx + (step * Game.rowStride)) != 0) {
                                clearFlag = false;
                                break;
                            }
                        }

                        targetX = offsetAhead(12);
                        if ((clearFlag) &&
                                (Game.cellType(targetX,
                                               this.posY +
                                               1024) ==
                                 1)) {
                            this.posX = targetX;
                            snapToColumnMid();
                            setState(32);
                        } else {
                            this.posX = offsetAhead(-8);
                            setState(6);
                        }
                        break;
                    }
                }

                // moveTowardTarget can leave state 54, and tryAttack is tried only if the state is
                // still 54. The short-circuit skips it otherwise.
                if ((mapType != 54) || !tryAttack()) {
                    if (isAnimationFinished()) {
                        if (!canRest()) {
                            setState(0);
                        }
                    }
                }
                break;
            }
        case 55:
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 56:
            if (frame == 1) {
                spawnChild(Game.spawnUnit);
                if (hasTarget || canAttack) {
                } else {
                    --activeCount;
                }
                checkPhaseEnd();
                Game.refresh();
            }
            if (isAnimationFinished()) {
                setState(0);
                break;
            }
            if (frame > 1) {
                if (Game.hostile) {
                    if (canAttack) {
                        if ((inputFlags & 16777472) != 0) {
                            setState(15);
                        }
                    }
                }
            }
            break;
        case 57:
            if (frame == 1) {
                spawnChild(Game.spawnUnit);
                if (hasTarget || canAttack) {
                } else {
                    --activeCount;
                }
                checkPhaseEnd();
                Game.refresh();
            }
            if (isAnimationFinished()) {
                setState(15);
            }
            break;
        case 60:
            if (!moveTowardTarget(60)) {
                canRest();
            }
            if (isAnimationFinished()) {
                if (!canRest()) {
                    setState(0);
                }
            }
            break;
        case 61:
            if ((Game.cellType(this.posX, this.posY) == 1) ||
                    (Game.cellType(leader.posX, leader.posY) == 1)) {
                setState(0);
                leader.startRepairing();
                leader = null;
            } else if (isAnimationFinished()) {
                if (waveActive) {
                    Game.playSound(new int[]{119}, 1000, false);
                    waveActive = false;
                    waveTimer = 60;
                    spawnIndex = 0;
                }
                this.flags ^= 1;
                if (bossUnit != null) {
                    bossUnit.faceTowards(player);
                }
                Object placeholder = null;
                setStateWith(0, 6, 0);
                leader = null;
            }
            break;
        case 62:
            if ((!tryAttack()) && (isAnimationFinished())) {
                setState(0);
            }
            break;
        case 63:
            emitShots(10);
            if (isAnimationFinished()) {
                if (waveActive && (blockTimer > 0)) {
                    bossUnit.sendCommand(90);
                    setState(51);
                } else {
                    setState(0);
                }
            }
            break;
        case 64:
            emitShots(15);
            if (isAnimationFinished()) {
                setState(0);
                // activeCount is decremented once, when the animation completes, and the phase
                // check runs after that.
                --activeCount;
                checkPhaseEnd();
            }
            break;
        case 66:
            if (!moveTowardTarget(0)) {
                canRest();
            }
            // fleeing must be non-null while in state 66. It is cleared when the distance drops to
            // retreatDist or less.
            if (fleeing.measureDistance() <= retreatDist) {
                fleeing = null;
                setState(resumeState);
                resumeState = -1;
            }
            break;
        case 69:
            if (isAnimationFinished()) {
                if (waveLimit >= 0) {
                    leader.sendCommand(0);
                } else {
                    leader.sendCommand(4);
                }
                setAnimation(0);
                leader.stats[3] = 12;
                setState(0);
            }
            break;
        case 70:
            {
                if ((inputFlags & 4194308) == 0) {
                    // climbStep is +1152 unless the 4194308 group is held, in which case it is
                    // -1152. With that group held the unit does not move. It only enters state 72
                    // when the cell 1024 ahead is still type 2.
                    climbStep = 1152;
                } else {
                    climbStep = -1152;
                }

                int tileAhead = Game.cellType(this.posX, this.posY + 1024);
                if ((inputFlags & 4194308) != 0) {
                    if (tileAhead == 2) {
                        setState(72);
                    }
                    break;
                }

                // Both direction groups are tested here regardless of facing, so either one starts
                // the sideways move.
                if ((inputFlags & 262160) != 0 ||
                        (inputFlags & 1048640) != 0) {
                    this.posY += climbStep;
                    setState(71);
                    break;
                }

                this.posY += climbStep;
                // Only a move toward +Y can run off the end of the type-2 cells. The unit then
                // drops a full row and starts falling with cooldownE cleared.
                if (tileAhead != 2 && climbStep > 0) {
                    this.posY += 12288;
                    setState(6);
                    cooldownE = 0;
                }
                break;
            }
        case 71:
            {
                int nextTile = Game.cellType(this.posX, this.posY + 1024);
                int aboveHoriz = Game.cellIndex(this.posX, this.posY + 1024);
                // cellIndex counts single cells, so ±1 is the neighbouring column. It is the -X
                // neighbour when bit 0 is clear and the +X neighbour when bit 0 is set.
                if ((this.flags & 1) == 0) {
                    --aboveHoriz;
                } else {
                    ++aboveHoriz;
                }

                if (nextTile == 2) {
                    if ((inputFlags & 262160) != 0) {
                        this.posY += climbStep;
                        this.flags |= 1;
                    } else if ((inputFlags & 1048640) != 0) {
                        this.posY += climbStep;
                        this.flags &= -2;
                    } else {
                        this.posY += climbStep;
                        setState(70);
                    }
                    break;
                }

                if (nextTile == 3) {
                    this.posY += 12288;
                    setState(6);
                    cooldownE = 0;
                    break;
                }

                if (Game.occupied(aboveHoriz) == 2) {
                    setState(74);
                    if (Game.cellType(this.posX, this.posY) == 1) {
                        clearPath();
                        setState(0);
                    }
                    break;
                }

                this.posY += 12288;
                setState(6);
                cooldownE = 0;
                break;
            }
        case 72:
            if ((inputFlags & 4194308) != 0) {
                if (Game.cellType(this.posX, this.posY - 1024) != 2) {
                    resetTurn();
                    setState(70);
                }
            } else {
                setState(70);
            }
            break;
        case 73:
            {
                int nextTile = Game.cellType(this.posX, this.posY + 1024);

                if (nextTile == 0) {
                    setState(6);
                } else if ((nextTile != 0) && (nextTile != 2)) {
                    // This uses the same ten-row threshold as state 6, compared without the shift:
                    // 122880 = 120 << 10.
                    if (this.posY - startRow < 122880) {
                        setState(0);
                    } else {
                        ejectFrom(spawnTimer);
                    }
                    markLanded();
                }

                reachedGoal();
                break;
            }
        case 74:
            {
                int nextTile = Game.cellType(this.posX, this.posY + 1024);

                if (nextTile == 1) {
                    clearPath();
                    setState(0);
                }
                break;
            }
        case 75:
            // Damping keeps 15/16 of the speed each tick, for example 6144 becomes 5760. The
            // arithmetic shift rounds toward negative infinity, so a speed of -1 stays -1 while +1
            // decays to 0.
            swingVelocity = (15 * swingVelocity) >> 4;
            this.posX += swingVelocity;
            this.positionChanged = true;
            if (!tryAttack()) {
                chooseAction(9, -1, 76, 76, -1);
                if (Game.cellType(this.posX,
                                  this.posY + 1024) !=
                        4) {
                    setState(0);
                }
            }
            break;
        case 76:
            if ((this.flags & 1) == 0) {
                swingAccel = 768;
            } else {
                swingAccel = -768;
            }

            // The speed is pushed by 768 per tick toward the facing side and clamped to ±6144.
            // From rest it reaches the cap after 8 ticks.
            swingVelocity += swingAccel;
            if (swingVelocity > 6144) {
                swingVelocity = 6144;
            }

            if (swingVelocity < -6144) {
                swingVelocity = -6144;
            }

            this.posX += swingVelocity;
            this.positionChanged = true;
            chooseAction(9, -1, 76, 76, 75);
            if (Game.cellType(this.posX, this.posY + 1024) != 4) {
                setState(0);
            }
            break;
        case 80:
            if (isAnimationFinished()) {
                setAnimation(7);
            }
            // cursorB is in 1024-unit columns, so posX is shifted before the comparison and
            // clamped back with << 10.
            if ((this.posX >> 10) > cursorB) {
                this.posX = cursorB << 10;
                Object placeholder = null;
                setStateWith(81, 24, 0);
                twoPart = true;
                updateAnimId();
                leftPart.updateTracking();
                rightPart.updateTracking();
            }
            break;
        case 81:
            if (((inputFlags & 16777472) != 0)) {
                setState(82);
            } else if ((inputFlags & 1048640) != 0) {
                this.flags &= -2;
                this.flags &= -1025;
                setState(83);
            } else if ((inputFlags & 262160) != 0) {
                this.flags |= 1;
                this.flags &= -1025;
                setState(83);
            }
            break;
        case 82:
            if (isFallen()) {
                // Leaving two-part mode drops three rows and clears lastEnemy before the animation
                // id is recomputed.
                this.posY += 36864;
                setState(6);
                twoPart = false;
                lastEnemy = null;
                updateAnimId();
            }
            if ((inputFlags & 16777472) == 0) {
                if (isAnimationFinished()) {
                    setState(81);
                }
            }
            break;
        case 83:
            if (isAnimationFinished()) {
                setState(84);
            }
            break;
        case 84:
            // With bit 0 set the left part is checked, otherwise the right part. It must be within
            // 24576 (two rows) vertically. The matching bit of pendingCount is set: 2 for left, 1
            // for right.
            if ((this.flags & 1) != 0) {
                if (leftPart.posY < this.posY + 24576 &&
                        leftPart.posY > this.posY - 24576) {
                    short animFrame = this.animFrame2;
                    Object placeholder = null;
                    setStateWith(86, animFrame, 0);
                    pendingCount |= 2;
                } else {
                    setState(85);
                }
            } else if (rightPart.posY < this.posY + 24576 &&
                       rightPart.posY > this.posY - 24576) {
                short animFrame = this.animFrame2;
                Object placeholder = null;
                setStateWith(86, animFrame, 0);
                pendingCount |= 1;
            } else {
                setState(85);
            }
            break;
        case 85:
            if (isAnimationFinished()) {
                setState(81);
            }
            break;
        case 86:
            if (isAnimationFinished()) {
                setState(81);
            }
            break;
        case 87:
            // The unit falls a full row per tick until it reaches a cell that is not type 0.
            this.posY += 12288;
            this.positionChanged = true;
            if (Game.cellType(this.posX, this.posY) != 0) {
                ejectFrom(spawnTimer);
                markLanded();
            }
            break;
        case 90:
            if (bossUnit.measureDistance() <= 24576) {
                leader = bossUnit;
                setState(61);
            }
            break;
        case 91:
            if (bossUnit.measureDistance() <= bossTrigger) {
                setState(63);
                bossUnit.sendCommand(90);
            }
            break;
        case 99:
            if (isAnimationFinished()) {
                // holdTimer is decremented on each tick the animation reports finished.
                // resumeState is restored only once holdTimer is 0 or less.
                if (holdTimer <= 0) {
                    setState(resumeState);
                    resumeState = -1;
                } else {
                    --holdTimer;
                }
            }
            if (this.animFrame2 == 6) {
                if (!moveTowardTarget(0)) {
                    canRest();
                }
            }
            break;
        case 101:
            // The unit moves 3072 per tick, so it reaches triggerRow + 36864 after 12 ticks.
            this.posY += 3072;
            if (this.posY >= triggerRow + 36864) {
                // Zeroing spawnTimer sends the next update into the spawnTimer <= 0 branch, which
                // sets state 100 and animation 28. From then on only the end countdown and the
                // reset run. Every other listed unit gets flag bit 512 and this one gets bit 256.
                spawnTimer = 0;
                this.flags |= 256;
                for (int idx = 0; idx < Game.unitTotal; ++idx) {
                    if (Game.unitList[idx] != this) {
                        Game.unitList[idx].flags |= 512;
                    }
                }
            }
            break;
        case 103:
            if (isAnimationFinished()) {
                // -8193 clears only bit 8192 of flags.
                this.flags &= -8193;
                setState(0);
            }
            break;
        }
        // paused is cleared only here. Every early return above (ended, state 100, countdown,
        // spawnTimer, and the returns inside cases 3, 15 and 32) leaves it set for the next tick.
        paused = false;
    }
}
