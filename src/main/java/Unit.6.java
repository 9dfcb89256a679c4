final class Unit {
    static int state;
    static int spawnTimer;
    static int pendingCount;
    static int cooldown;
    static int blockCount;
    static Unit chaser;
    private static int[] hitboxes;
    static int frameSkip = 0;
    static int lastTick = 0;
    static byte[] bias = new byte[]{1, 0, 0};
    private static int[] cellCosts;
    static int waveTimer;
    private static byte[] byteBuf;
    static int boundsIdx;
    static Unit target;
    private boolean acted;
    int posX;
    int posY;
    private boolean dirty = true;
    private boolean moved;
    boolean dead;
    short animFrame;
    short kind;
    int flags;
    short animFrame2;
    short animState;
    byte frame;
    private byte dirX;
    private byte dirY;
    byte facing;
    short actorId;
    int[] stats;
    static Unit player;
    static short speed;
    static Unit cursorUnit;
    static boolean hasTarget;
    static boolean canAttack;
    private static int stuckTicks;
    private static boolean autoMode;
    static int spawnTarget;
    static int[][] boundsTable;
    static int[][] eventYs;
    private static int[] allowedMask;
    private static byte debugLevel;

    // Melee hit test over the given span; returns how many targets were hit.
    private int swapCursor(int y, int y2, int kind, Unit source) {
        // Swaps the span so y <= y2. This recurses at most once.
        if (y > y2) {
            return swapCursor(y2, y, kind, source);
        }
        Unit effect = findActor(source.stats[2]);
        // A hit does 20 when this unit's stats[0] is 0, and 30 otherwise.
        int power = this.stats[0] == 0 ? 20 : 30;
        int results = 0;
        // The player can be hit only while blockCount is 0 or below. Whatever happens to the
        // player, the loop below still looks for at most one unit to hit.
        if (blockCount <= 0 && isInsideRect(y, y2, kind, player.getBounds())) {
            results = 0 + 1;
            if (state == 61 && spawnTimer > 0) {
                player.box(true, power);
            } else {
                // When canAttack holds, autoMode is forced off for the damage call and left true
                // afterwards, whatever it held before.
                if (canAttack) {
                    autoMode = false;
                }
                player.takeDamage(power);
                if (canAttack) {
                    autoMode = true;
                }
                if (spawnTimer > 0 && state != 99 && (state < 20 || state > 24) && (state < 30 || state > 32)) {
                    if (state >= 40 && state <= 41) {
                        // Positions are fixed-point with 10 fraction bits, so 36864 moves the
                        // player 36 pixels down.
                        player.posY += 36864;
                        player.setState(6);
                    } else if ((state < 80 || state > 87) && (state < 70 || state > 74) && (state < 35 || state > 37) && effect != null) {
                        // The ground tile is read 6 pixels (6144) below the player. The ahead tile
                        // is 24 pixels (24576) toward the facing side and 18 pixels (18432) down.
                        int groundTile = world.tileAt(player.posX, player.posY + 6144);
                        int length = (player.flags & 1) == 0 ? player.posX - 24576 : player.posX + 24576;
                        int aheadTile = world.tileAt(length, player.posY + 18432);
                        if (state == 3 || state == 5 || state == 55) {
                            if (!player.canRest()) {
                                player.setState(59);
                            }
                        } else if ((player.flags & 1) == (effect.flags & 1)) {
                            if (!player.canRest()) {
                                player.setState(59);
                            }
                        } else if (groundTile == 6 || groundTile == 7 || aheadTile == 6 || aheadTile == 7) {
                            player.setState(59);
                        } else if (source.stats[0] == 0) {
                            player.setState(60);
                        } else {
                            player.setState(54);
                        }
                    }
                }
            }
        }
        int i = -1;
        // This is the start value for the nearest-unit search. Facing left (bit 0 clear), the
        // smallest left edge wins, starting from Integer.MAX_VALUE. Facing right, the largest
        // right edge wins, starting from 0, so only a right edge above 0 can be picked.
        int power2 = (source.flags & 1) == 0 ? Integer.MAX_VALUE : 0;
        for (int i2 = 0; i2 < world.unitCount; i2++) {
            Unit other = world.units[i2];
            if (other != null && other.stats[0] != 62 && !other.dead && other.stats[0] != 20 && other.stats[0] != 21 && other.stats[0] != 22) {
                int[] bounds = other.getBounds();
                if (isInsideRect(y, y2, kind, bounds)) {
                    // keep the unit nearest in the facing direction
                    if ((source.flags & 1) == 0) {
                        if (bounds[0] < power2) {
                            power2 = bounds[0];
                            i = i2;
                        }
                    } else if (bounds[2] > power2) {
                        power2 = bounds[2];
                        i = i2;
                    }
                }
            }
        }
        // Only the single chosen unit takes the hit, unlike applyAttacks, which hits every
        // overlapping unit.
        if (i != -1) {
            Unit unit = world.units[i];
            results++;
            if (unit.stats[0] == 11) {
                unit.box(false, power);
            } else {
                if (effect != null) {
                    unit.setDestination(effect);
                }
                unit.takeDamage(power);
            }
            if (source.stats[1] > 0) {
                addRage(source.stats[1]);
            }
        }
        // Kind-16 effects are destroyed and leave a spawned effect of amount 100. Kind-97 effects
        // switch to mode 1 only when there is no target.
        for (int i4 = 0; i4 < world.effectCount; i4++) {
            Unit effect2 = world.effects[i4];
            if (effect2 != null && (effect2.flags & 256) == 0) {
                if (effect2.kind == 16 && isInsideRect(y, y2, kind, effect2.getBounds())) {
                    results++;
                    effect2.dead = true;
                    spawnEffect(effect2.posX, effect2.posY, 100);
                } else if ((!hasTarget && effect2.kind == 97 && effect2.stats[0] != 1) && isInsideRect(y, y2, kind, effect2.getBounds())) {
                    results++;
                    effect2.setMode(1);
                }
            }
        }
        return results;
    }

    // Hits the player and the units at the given point; returns how many were hit.
    private int applyAttacks(int x, int y, int power, int rage, Unit attacker) {
        int results = 0;
        // In state 45 the player's attacks do double damage.
        if (attacker == player && state == 45) {
            power <<= 1;
        }
        // An attack never hits its own attacker, the player included.
        if (blockCount <= 0 && player != attacker && player.isBlocked(x, y)) {
            results++;
            player.takeDamage(power);
        }
        for (int i = 0; i < world.unitCount; i++) {
            Unit other = world.units[i];
            // Every overlapping unit is hit here. Rage, the spark and the knockback follow only
            // when takeDamage reports true.
            if (other != null && other != attacker && other.stats[0] != 63 && other.isInterruptible() && other.isBlocked(x, y)) {
                results++;
                other.setDestination(this);
                if (other.takeDamage(power)) {
                    if (rage > 0) {
                        addRage(rage);
                    }
                    Unit spark = new Unit(15, x, y, 14, 16, 2, 0);
                    spark.setAnimation(4);
                    world.addUnit(spark);
                    if (attacker == player && state == 45) {
                        world.knockback = 12288;
                    }
                }
            }
        }
        return results;
    }

    static Unit spawnEffect(int x, int y, int amount) {
        // While paused nothing is added and null is returned, so callers must check.
        if (world.paused) {
            return null;
        }
        Unit effect = new Unit(18, x, y, 34, 39, 10, 0);
        effect.setAnimation(0);
        effect.stats[1] = amount;
        world.addUnit(effect);
        return effect;
    }

    static Unit findActor(int id) {
        // Returns the first actor with the id, or null when none matches.
        for (int i = 0; i < world.actorCount; i++) {
            Unit actor = world.actors[i];
            if (actor != null && actor.actorId == id) {
                return actor;
            }
        }
        return null;
    }

    // Lowers the player's or this unit's value, never below 1.
    private void box(boolean onPlayer, int amount) {
        if (onPlayer) {
            // The value never drops below 1, so this cannot kill. A negative amount raises it.
            if ((spawnTimer -= amount) <= 0) {
                spawnTimer = 1;
            }
            return;
        }
        this.stats[2] -= amount;
        if (this.stats[2] <= 0) {
            this.stats[2] = 1;
        }
    }

    final void setAnimation(int y) {
        // A request for 34 becomes 61 for kinds 0 and 50 when a cell of kind 1 is found.
        if (y == 34) {
            if (this.kind == 0 || this.kind == 50) {
                int dir = (this.flags & 1) == 0 ? -1 : 1;
                int cell = world.cellIndex(this.posX, this.posY);
                boolean found = false;
                // look up to three rows up, one and two cells ahead, for a cell of kind 1
                for (int row = 0; row < 3 && !found; row++) {
                    for (int step = 1; step <= 2; step++) {
                        if (world.cellKind(cell + dir * step) == 1) {
                            found = true;
                            break;
                        }
                    }
                    // Each pass moves the search one row up.
                    cell -= world.rowStride;
                }
                if (found) {
                    y = 61;
                }
            }
        }
        // Asking for the current animation again does not restart it.
        if (y != this.animFrame2) {
            this.animFrame2 = (short) y;
            this.dirY = (byte) 0;
            this.frame = (byte) 0;
            this.dirX = (byte) 0;
            this.moved = false;
            // Flag 8192 skips applying frame 0's offset on an animation switch.
            if ((this.flags & 8192) == 0) {
                applyFrameOffset();
            }
        }
    }

    final void resetAnimation() {
        this.dirY = (byte) 0;
        this.frame = (byte) 0;
        this.dirX = (byte) 0;
        this.moved = false;
    }

    final void applyFrameOffset() {
        UnitDef t = world.unitDefs[this.animFrame];
        if ((this.flags & 1) == 0) {
            // Frame offsets are in pixels, shifted into fixed-point. They add up on every frame
            // change, so an animation moves the unit. Bit 0 mirrors x and bit 1 mirrors y.
            this.posX += t.offsetX[this.animFrame2][this.frame] << 10;
        } else {
            this.posX -= t.offsetX[this.animFrame2][this.frame] << 10;
        }
        if ((this.flags & 2) == 0) {
            this.posY += t.offsetY[this.animFrame2][this.frame] << 10;
        } else {
            this.posY -= t.offsetY[this.animFrame2][this.frame] << 10;
        }
        this.dirty = true;
    }

    final void advanceFrame() {
        if (this.animFrame < 0) {
            return;
        }
        UnitDef def = world.unitDefs[this.animFrame];
        short n = def.frameDurations[this.animFrame2][this.frame];
        // A duration of 0 holds the frame. Because dirY is reset each tick, isAnimationFinished
        // stays true.
        if (n == 0) {
            this.dirY = (byte) 0;
            this.moved = true;
            return;
        }
        this.dirY++;
        this.dirX++;
        // Durations must fit dirX's byte range, up to 127.
        if (this.dirX >= n) {
            this.dirX = (byte) 0;
            this.frame++;
            // On wrap the frame returns to 0 and is marked finished. The offset of frame 0 is then
            // applied again.
            if (this.frame >= def.frameCounts[this.animFrame2]) {
                this.moved = true;
                this.dirY = (byte) 0;
                this.frame = (byte) 0;
                this.dirX = (byte) 0;
            }
            applyFrameOffset();
        }
    }

    final boolean isAnimationFinished() {
        // After a wrap this is true only until the next advanceFrame, which increments dirY.
        if (this.dirY == 0 && this.moved) {
            return true;
        }
        return false;
    }

    final void drawOffset(Cell buf) {
        if (this.animFrame < 0) {
            return;
        }
        // Converts to screen pixels relative to the camera, with a fixed 6-pixel downward shift.
        // applyEffect draws at world pixels without the camera.
        int x = (this.posX - world.camX) >> 10;
        int y = ((this.posY - world.camY) >> 10) + 6;
        world.unitDefs[this.animFrame].drawFacing = (short) this.facing;
        world.unitDefs[this.animFrame].animId = this.animState;
        world.unitDefs[this.animFrame].draw(buf, this.animFrame2, this.frame, x, y, this.flags);
    }

    final void applyEffect(Cell buf) {
        if (this.animFrame < 0) {
            return;
        }
        int x = this.posX >> 10;
        int y = this.posY >> 10;
        world.unitDefs[this.animFrame].drawFacing = (short) this.facing;
        world.unitDefs[this.animFrame].animId = this.animState;
        world.unitDefs[this.animFrame].draw(buf, this.animFrame2, this.frame, x, y, this.flags);
    }

    final void drawByKind(Cell buf) {
        // Units with flag 256 are not drawn.
        if ((this.flags & 256) != 0) {
            return;
        }
        switch (this.kind) {
            case 0:
                int ox = buf.clipLeft;
                int oy = buf.clipTop;
                int ow = buf.clipW;
                int oh = buf.clipH;
                drawOffset(buf);
                // The clip is restored so the target is drawn with the clip in place before this
                // unit.
                buf.setRect(ox, oy, ow, oh);
                if (target != null) {
                    target.drawOffset(buf);
                    return;
                }
                return;
            case 11:
                drawOffset(buf);
                return;
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 25:
            case 30:
            case 31:
            case 70:
            case 75:
            case 97:
            case 120:
                drawOffset(buf);
                return;
            case 50:
                drawOffset(buf);
                int[] rect = getBounds();
                int barX = (this.posX - world.camX) >> 10;
                int barY = ((rect[1] - world.camY) >> 10) - 4;
                buf.graphics.setClip(buf.clipLeft, buf.clipTop, buf.clipW, buf.clipH);
                if (!(this.stats[0] == 21 || this.stats[0] == 20 || this.stats[0] == 22 || this.stats[0] == 18 || this.stats[0] == 8)) {
                    // When spawnTarget is 0 or more, this returns before the blinking icon as well
                    // as the bar.
                    if (spawnTarget >= 0) {
                        return;
                    }
                    buf.graphics.setColor(16777215);
                    buf.graphics.drawRect((barX - 7) - 1, (barY - 1) - 1, 15 + 1, 2 + 1);
                    // The bar is 15 pixels wide at full stats[16]. For example, 30 of 60 gives
                    // (30*15)/60 = 7 pixels. stats[16] must not be 0.
                    int barW = (this.stats[2] * 15) / this.stats[16];
                    buf.graphics.setColor(65280);
                    buf.graphics.fillRect(barX - 7, barY - 1, barW, 2);
                }
                // The icon shows on two ticks out of every four.
                if (world.tick % 4 < 2) {
                    if (this.stats[15] == 1) {
                        world.unitDefs[14].draw(buf, 22, 0, barX, barY, 0);
                        return;
                    } else if (this.stats[15] == 2) {
                        world.unitDefs[14].draw(buf, 21, 0, barX, barY, 0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 60:
                drawOffset(buf);
                return;
            case 96:
                buf.setRect(0, 0, 176, 182);
                int cx = (cursorUnit.posX - world.camX) >> 10;
                int cy = ((cursorUnit.posY - world.camY) >> 10) + 6;
                buf.graphics.setColor(40704);
                buf.graphics.drawArc(cx - 25, cy - 25, 50, 50, 0, 360);
                buf.graphics.drawArc(cx - 26, cy - 26, 52, 52, 0, 360);
                buf.graphics.drawArc(cx - 27, cy - 27, 54, 54, 0, 360);
                // The cross is red while stuckTicks is above 0, and green otherwise.
                if (stuckTicks > 0) {
                    buf.graphics.setColor(16711680);
                } else {
                    buf.graphics.setColor(65280);
                }
                buf.graphics.drawLine(cx - 10, cy, cx + 10, cy);
                buf.graphics.drawLine(cx, cy - 10, cx, cy + 10);
                return;
            case 100:
                drawLinks(buf);
                return;
            case 101:
                drawLinks(buf);
                return;
            case 104:
                drawLinks(buf);
                return;
            case 108:
                getBounds();
                boolean z = true;
                int[] bounds = getBounds();
                // The view is 176x182 pixels, with 6 extra pixels (6144) allowed below the bottom
                // edge.
                if (bounds[0] > world.camX + 176 * 1024 || bounds[2] < world.camX || (bounds[1] > world.camY + 182 * 1024 || bounds[3] + 6144 < world.camY)) {
                    z = false;
                }
                if (z) {
                    // The saved-clip stack holds 32 entries. When it is full, the current clip is
                    // not saved before setRect.
                    if (buf.count < 32) {
                        buf.savedLeft[buf.count] = buf.clipLeft;
                        buf.savedTop[buf.count] = buf.clipTop;
                        buf.savedW[buf.count] = buf.clipW;
                        buf.savedH[buf.count] = buf.clipH;
                        buf.count++;
                    }
                    // Tiles are 12 pixels, one more than fits in the size. For example, stats[1] =
                    // 30 gives 30/12+1 = 3 columns.
                    int w = this.stats[1] / 12 + 1;
                    int h = this.stats[2] / 12 + 1;
                    // 12288 is one 12-pixel tile in fixed-point, so x2 and y2 snap to the tile
                    // corner.
                    int baseX = this.posX % 12288;
                    int x2 = this.posX - baseX;
                    int baseY = this.posY % 12288;
                    int y2 = this.posY - baseY;
                    int x3 = (this.posX - world.camX) >> 10;
                    int y3 = ((this.posY - world.camY) >> 10) + 6;
                    int w2 = this.stats[1];
                    int h2 = this.stats[2];
                    if (x3 < buf.clipLeft) {
                        w2 -= buf.clipLeft - x3;
                        x3 = buf.clipLeft;
                    }
                    if (x3 + w2 > buf.clipRight) {
                        w2 = buf.clipRight - x3;
                    }
                    if (y3 < buf.clipTop) {
                        h2 -= buf.clipTop - y3;
                        y3 = buf.clipTop;
                    }
                    if (y3 + h2 > buf.clipBottom) {
                        h2 = buf.clipBottom - y3;
                    }
                    // A top edge below the clip leaves nothing to draw, so the height is forced to
                    // 0.
                    if (y3 > buf.clipBottom) {
                        h2 = 0;
                    }
                    buf.setRect(x3, y3, w2, h2);
                    int x4 = (x2 - world.camX) >> 10;
                    int y4 = (y2 - world.camY) >> 10;
                    int tf = world.cellIndex(this.posX, this.posY);
                    for (int y5 = 0; y5 < h; y5++) {
                        for (int x5 = 0; x5 < w; x5++) {
                            world.drawTile(buf.graphics, world.tiles[tf + x5], x4 + (x5 * 12), y4 + (y5 * 12));
                        }
                        tf += world.rowStride;
                    }
                    if (buf.count != 0) {
                        buf.count--;
                        buf.setRect(buf.savedLeft[buf.count], buf.savedTop[buf.count], buf.savedW[buf.count], buf.savedH[buf.count]);
                        return;
                    }
                    return;
                }
                return;
            case 109:
                drawLinks(buf);
                return;
            default:
                return;
        }
    }
}
