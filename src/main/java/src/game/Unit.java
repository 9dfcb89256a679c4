final class Unit {

	private static int tickCount;
	private static int stepCount;
	private static int waitCount;
	private static int holdCount;
	static int cooldownE;
	static int stateTimer;
	static int stateValue;
	static int stateLimit;
	private static boolean initialized;
	static byte[] defaultFlags = {1, 0, 0};
	static int spawnTimer;
	static int deathCount;
	static Unit activeUnit;
	private static int alertTimer;
	static int[] countsByType;
	int posX;
	int posY;
	boolean dead;
	short kind;
	int flags;
	short animationId;
	byte facing;
	short animFrame3;
	int[] stats;
	static Unit player;
	static boolean linkPending;
	private static int alternateLimit;
	private static int centerX;
	private static int defaultLimit;
	private static int baseY;
	private static int exitOffset;
	static boolean exitReached;
	static Unit altLaneUnit;
	static Unit defaultLaneUnit;
	static Unit cursorUnit;
	static boolean hasTarget;
	static boolean targetReleased;
	private static Unit pendingTarget;
	private static Unit lastTarget;
	private boolean inRange = false;
	private static int baseSpeed;
	private static int pendingY;
	private static int pendingX;
	private static boolean stalled;
	static int spawnIndex;
	static int spawnTarget;
	private static boolean hasTurned;
	private static int frameIndex;
	static short[] startFrameTable;
	static short[] nextTarget;
	static int[][][] eventTable;
	static int[][] xTable;
	static int[][] yTable;
	static int originX;
	static int originY;
	static boolean isFrozen;
	private static byte phase;

	/**
	 * State machine on stats[0]: 1 ramps spawnIndex to 3, 2 plays timed events, 3 ramps spawnIndex
	 * past 6, 4 finishes and marks this unit dead.
	 */
	final void assistEscort() {
		if (GameWorld.suspended) return;
		switch (stats[0]) {
		case 1:
			spawnIndex++;
			if (spawnIndex >= 3) {
				stats[0] = 2;
				// Starts at -1 so the first increment in state 2 reaches frame 0 and frame-0
				// events run.
				frameIndex = -1;
			}
			GameWorld.refresh();
			break;
		case 2:
			frameIndex++;
			if (frameIndex >= startFrameTable[spawnTarget]) {
				stats[0] = 3;
			} else {
				// Key bit 0x4000 or isFrozen skips the scene. Events at or after the current frame
				// are then applied with smooth set, so everything lands in its end state in one
				// tick.
				if ((GameWorld.keyStates & 0x4000) == 0 && !isFrozen) {
					for (int i = 0; i < eventTable[spawnTarget].length; i++) {
						int[] subEvent = eventTable[spawnTarget][i];
						if (subEvent[1] == frameIndex) Unit.runEvent(subEvent, false);
					}
				} else {
					// Skip requested: run all remaining events at once
					for (int i = 0; i < eventTable[spawnTarget].length; i++) {
						int[] subEvent = eventTable[spawnTarget][i];
						if (subEvent[1] >= frameIndex) Unit.runEvent(subEvent, true);
					}
					stats[0] = 3;
					player.flags &= ~Unit.FLAG_SAVE_DONE;
				}
			}
			break;
		case 3:
			spawnIndex++;
			if (spawnIndex > 6) stats[0] = 4;
			GameWorld.refresh();
			break;
		case 4:
			if (nextTarget[spawnTarget] != 255) {
				Unit us = Unit.findActor(nextTarget[spawnTarget]);
				us.cancel();
			}
			spawnTarget = -1;
			dead = true;
			player.flags &= ~Unit.FLAG_SAVE_DONE; // 0x2000
			GameWorld.refresh();
			break;
		}
		// hasTurned holds only while stats[0] is 1 or 2.
		hasTurned = stats[0] >= 1 && stats[0] <= 2;
	}

	static void drawCountdown(Cell cell) {
		cell.clip(0, 0, 176, 208);
		// Triangle ramp: spawnIndex 0 to 3 gives 0 to 3, then 4, 5 and 6 give 2, 1 and 0, so the
		// overlay offset peaks at 36.
		int c = (spawnIndex > 3) ? 6 - spawnIndex : spawnIndex;
		GameWorld.drawOverlay(cell.graphics, c * 12, false, (hasTurned && !isFrozen));
	}

	public static final int FLAG_FROZEN = 0x100;
	public static final int FLAG_VISIBLE = 0x200;
	public static final int FLAG_SAVE_DONE = 0x2000;
	public static final int FLAG_ALT_LANE = 0x4000;
	public static final int FLAG_REVERSED = 0x8000;

	/**
	 * Only kind 104 draws. A lane links to its unit only while that unit's stats[0] is 32 to 38;
	 * otherwise a straight drop is drawn.
	 */
	private void drawConnections(Cell cell) {
		if (this.kind == 104) {
			cell.graphics.setClip(0, 0, 176, 182);
			cell.graphics.setColor(4606009);
			if (exitReached) {
				drawLink(cell, centerX, player);
			} else {
				drawLink(cell, centerX, null);
			}
			if (altLaneUnit.stats[0] >= 32 && altLaneUnit.stats[0] <= 38) {
				drawLink(cell, alternateLimit, altLaneUnit);
			} else {
				drawLink(cell, alternateLimit, null);
			}
			if (defaultLaneUnit.stats[0] >= 32 && defaultLaneUnit.stats[0] <= 38) {
				drawLink(cell, defaultLimit, defaultLaneUnit);
				return;
			}
			drawLink(cell, defaultLimit, null);
		}
	}

	private static void releaseTarget() {
		if (hasTarget) {
			hasTarget = false;
			targetReleased = true;
			cursorUnit.flags |= FLAG_FROZEN | FLAG_VISIBLE;
		}
		if (linkPending) {
			linkPending = false;
		}
		// Link references are cleared even when no target was held.
		GameWorld.linkSource = null;
		GameWorld.linkTarget = null;
		GameWorld.linkedUnit = null;
	}

	@SuppressWarnings("UnusedReturnValue")
	final int readFrom(byte[] data, int cur, boolean restoreHp) {
		int initialCursor = cur;
		// After flags come kind-specific fields. The return value is the number of bytes consumed.
		this.flags = GameWorld.readInt(data, cur);
		cur += 4;
		// Bit 0x400 is always cleared on load, whatever was saved.
		this.flags &= ~0x400;
		this.dead = false;
		switch (this.kind) {
		case 0:
			// Positions are fixed point with 10 fraction bits, so a stored 100 px becomes 102400.
			this.posX = GameWorld.readShort(data, cur) << 10;
			cur += 2;
			this.posY = GameWorld.readShort(data, cur) << 10;
			cur += 2;
			cooldownE = 200;
			spawnTimer = GameWorld.readShort(data, cur);
			cur += 2;
			deathCount = data[cur++];
			setState(0);
			this.clearPath();
			// Center the camera on the unit, clamped to the level bounds
			GameWorld.cameraX = this.posX - 132 * 1024;
			GameWorld.cameraY = this.posY - 91 * 1024;
			if (GameWorld.cameraX < 0) GameWorld.cameraX = 0;
			if (GameWorld.cameraX > GameWorld.cameraMaxX) GameWorld.cameraX = GameWorld.cameraMaxX;
			if (GameWorld.cameraY < 0) GameWorld.cameraY = 0;
			if (GameWorld.cameraY > GameWorld.cameraMaxY) GameWorld.cameraY = GameWorld.cameraMaxY;
			break;
		case 96:
			pendingTarget = null;
			this.posX = (GameWorld.readShort(data, cur) - 48) << 10;
			cur += 2;
			this.posY = (GameWorld.readShort(data, cur) - 48) << 10;
			cur += 2;
			// Only a stored 1 sets ghostShown. Any other value leaves it as it was.
			if (GameWorld.readShort(data, cur) == 1) GameWorld.ghostShown = true;
			cur += 2;
			GameWorld.ghostHidden = !GameWorld.ghostShown;
			break;
		case 97:
			// With restoreHp false the stats[1] field is not consumed, so the returned length is 2
			// bytes shorter.
			if (restoreHp) {
				this.stats[1] = GameWorld.readShort(data, cur);
				cur += 2;
			}
			break;
		}
		return (cur - initialCursor);
	}

	@SuppressWarnings("UnusedReturnValue")
	final int writeTo(byte[] data, int cur) {
		int initialCursor = cur;
		if (this.kind == -1) return 0;
		if (this.dead) return 0;
		cur = writeShort(data, cur, this.animFrame3);
		data[cur++] = (byte) this.kind;
		int flags = this.flags;
		data[cur++] = (byte) flags;
		data[cur++] = (byte) (flags >> 8);
		data[cur++] = (byte) (flags >> 16);
		data[cur++] = (byte) (flags >> 24);
		switch (this.kind) {
		case 0:
			// Only whole pixels are stored, and only their low 16 bits.
			cur = writeShort(data, cur, this.posX >> 10);
			cur = writeShort(data, cur, this.posY >> 10);
			cur = writeShort(data, cur, spawnTimer);
			data[cur++] = (byte) deathCount;
			break;
		case 96:
			cur = writeShort(data, cur, this.posX >> 10);
			cur = writeShort(data, cur, this.posY >> 10);
			if (hasTarget) {
				cur = writeShort(data, cur, 1);
			} else {
				cur = writeShort(data, cur, 0);
			}
			break;
		case 97:
			cur = writeShort(data, cur, this.stats[1]);
			break;
		}
		return (cur - initialCursor);
	}

	// Writes the low 16 bits little-endian and returns the new cursor
	private static int writeShort(byte[] data, int cur, int value) {
		data[cur++] = (byte) value;
		data[cur++] = (byte) (value >> 8);
		return cur;
	}

	/**
	 * Draws a 2 px wide link from the anchor at baseY + 6 in screen pixels. A null target gives a
	 * straight drop of exitOffset px. Otherwise the link runs to the target and then curves down
	 * in a quarter arc.
	 */
	private static void drawLink(Cell cell, int x, Unit target) {
		int x1 = x - (GameWorld.cameraX >> 10);
		int y1 = baseY - (GameWorld.cameraY >> 10) + 6;
		cell.graphics.fillRect(x1 - 1, y1 - 1, 4, 5);
		if (target == null) {
			cell.graphics.drawLine(x1, y1, x1, y1 + exitOffset);
			x1++;
			cell.graphics.drawLine(x1, y1, x1, y1 + exitOffset);
			return;
		}
		int x2 = target.posX - GameWorld.cameraX >> 10;
		int y2 = (target.posY - GameWorld.cameraY >> 10) + 6;
		cell.graphics.drawLine(x1, y1, x2, y2);
		cell.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		if (x1 == x2) {
			cell.graphics.drawLine(x1, y2, x2, y1 + exitOffset);
			cell.graphics.drawLine(x1 + 1, y2, x2 + 1, y1 + exitOffset);
			return;
		}
		int width = x2 - x1;
		int drop = exitOffset + baseY - (target.posY >> 10);
		int startAngle = 0;
		// A target to the left moves the arc box to start at the target x and sweeps it from 270
		// degrees.
		if (width < 0) {
			x1 += width;
			width = -width;
			startAngle = 270;
		}
		// E.g. drop 50 and width 40 give radius 30 and an arc box 60 px high.
		int radius = drop - (width >> 1);
		cell.graphics.drawArc(x1, y2 - radius, width, radius << 1, startAngle, -90);
		cell.graphics.drawArc(x1 + 1, y2 - radius + 1, width, radius << 1, startAngle, -90);
	}

	public static void initUnits(int x1, int y1, int w, int h) {
		int x2 = x1 >> 10;
		baseY = (y1 >> 10) + h;
		// Lanes sit 60 px either side of the center. E.g. x1 10240 (10 px) and w 100 give centerX
		// 60 and lanes at 0 and 120.
		centerX = x2 + (w >> 1);
		alternateLimit = centerX - 60;
		defaultLimit = centerX + 60;
		exitReached = false;
		int exitY = y1 + ((h + 24) << 10);
		int ground = 0;
		// Scan downwards until ground is found
		while (ground == 0) {
			ground = GameWorld.groundAt(x1, exitY);
			exitY += 0x3000;
		}
		// This needs ground below x1, or the scan does not end. exitY stops one 12 px step past
		// the hit, so exitOffset includes that step.
		int fallEnd = exitY - y1 - ((h + 24) << 10);
		exitOffset = fallEnd >> 10;
	}

	public static Unit createUnit(boolean rev, int dist) {
		Unit ld = new Unit(50, dist, 0, 0, 0, 1);
		ld.flags |= FLAG_REVERSED;
		ld.setAnimation(0);
		ld.facing = 1;
		ld.sendCommand(30);
		ld.flags |= FLAG_FROZEN;
		int laneX;
		if (rev) {
			ld.flags |= FLAG_ALT_LANE;
			laneX = alternateLimit;
		} else {
			laneX = defaultLimit;
		}
		// Patrol range is 48 px either side of the lane, in fixed point.
		ld.stats[5] = (laneX - 48) << 10;
		ld.stats[6] = (laneX + 48) << 10;
		ld.stats[7] = 30;
		ld.stats[8] = 60;
		ld.stats[2] = Unit.countsByType[ld.stats[1]];
		// stats[16] keeps the starting count so updateTracking can restore stats[2].
		ld.stats[16] = ld.stats[2];
		return ld;
	}

	private boolean updateTracking() {
		// When the camera top is past baseY, the unit enters on its lane 72 px above the camera.
		// Otherwise it starts 176 px left of center and 24 px above baseY.
		if (!exitReached) return false;
		flags &= ~FLAG_FROZEN;
		if (GameWorld.cameraY >> 10 > (baseY)) {
			int laneX = ((flags & FLAG_ALT_LANE) == 0) ? defaultLimit : alternateLimit;
			posX = laneX << 10;
			posY = GameWorld.cameraY - 72 * 1024;
			this.stats[2] = this.stats[16];
			this.sendCommand(33);
			updateDirection(true);
		} else {
			posX = (centerX - 176) << 10;
			posY = (baseY - 24) << 10;
			this.clearPath();
			this.stats[2] = this.stats[16];
			this.sendCommand(31);
			flags &= ~1;
		}
		return true;
	}

	private void updateDirection(boolean dir) {
		boolean alt;
		if (dir) {
			alt = (flags & FLAG_ALT_LANE) != 0;
		} else {
			alt = (flags & FLAG_ALT_LANE) == 0;
		}
		if (alt) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
	}

	private boolean tryEngage() {
		// Engagement needs a negative stats[3] and a y within 12 px of the player's. A unit more
		// than 12 px above the player gets command 33 instead.
		if (stats[3] < 0 && posY <= player.posY + 12 * 1024 && posY >= player.posY - 12 * 1024) {
			this.flags &= ~0x400;
			this.sendCommand(38);
			return true;
		}
		if (posY < player.posY - 12 * 1024) {
			this.flags &= ~0x400;
			this.sendCommand(33);
			return true;
		}
		return false;
	}

	private boolean isFallen() {
		// The unit counts as fallen once its pixel y passes baseY + exitOffset - 84.
		if ((posY >> 10) > baseY + exitOffset - 84) return true;
		return false;
	}

	public static void showGhost() {
		// Returns at once while a target is held, so repeat calls neither restart the effect nor
		// move the cursor.
		if (hasTarget) return;
		hasTarget = true;
		GameWorld.effects.start(3, 500);
		GameWorld.refresh();
		cursorUnit.posX = player.posX - 36 * 1024;
		cursorUnit.posY = player.posY - 36 * 1024;
		cursorUnit.flags &= ~FLAG_VISIBLE;
		cursorUnit.flags &= ~FLAG_FROZEN;
		pendingY = 0;
		pendingX = 0;
		GameWorld.invalidate();
	}

	private static final int X1 = 0;
	private static final int Y1 = 1;
	private static final int X2 = 2;
	private static final int Y2 = 3;

	private static int[] validRect(final int[] rect) {
		if (rect == null) return null;
		// Both sides must exceed one pixel (1024). Thinner or null rectangles give null.
		if (rect[X1] + 1024 < rect[X2] && rect[Y1] + 1024 < rect[Y2]) {
			return rect;
		} else {
			return null;
		}
	}

	/**
	 * Clips target against in-range actors from index onward and returns the first usable
	 * rectangle, trying above, then left, then right of each overlapping blocker, or null. Each
	 * retry starts at blockerId + 1, so a blocker already handled is not tested again.
	 */
	private static int[] avoidObstacle(int[] target, int index) {
		int[] blocker = null;
		int blockerId = 0;
		for (int i = index; i < GameWorld.actorCount; ++i) {
			if (GameWorld.actors[i] == null || !GameWorld.actors[i].inRange) continue;
			blocker = GameWorld.actors[i].getBounds();
			blockerId = i;
			break;
		}
		if (blocker == null) return validRect(target);
		if (blocker[Y1] >= target[Y2] || blocker[Y2] <= target[Y1]
		|| target[X1] >= blocker[X2] || target[X2] <= blocker[X1]
		|| target[X1] >= blocker[X2] || target[X2] <= blocker[X1]) {
			return avoidObstacle(target, blockerId + 1);
		}
		// Only the first overlapping blocker of a pass sets pendingTarget; deeper recursion leaves
		// it as it is.
		if (pendingTarget == null) {
			pendingTarget = GameWorld.actors[blockerId];
			if (pendingTarget.kind == 97) {
				if (stalled) {
					// Pick a random eligible unit of the same kind
					int picks = 1 + (GameWorld.random.nextInt() & 0x7fffffff) % 6;
					Unit best = null;
					// Masking with 0x7fffffff keeps picks from 1 to 6. The array is walked
					// cyclically, each eligible kind-97 unit with stats[0] other than 1 using up
					// one pick; a full pass with none found ends with null.
					for (int i = 0, c = 0; picks > 0; ++i) {
						if (i == GameWorld.actors.length) {
							i = 0;
							if (best == null) {
								best = null;
								break;
							}
						}
						if (GameWorld.actors[i] == null || !GameWorld.actors[i].inRange || GameWorld.actors[i].kind != 97) continue;
						c = GameWorld.actors[i].stats[0];
						if (c == 1) continue;
						best = GameWorld.actors[i];
						--picks;
					}
					pendingTarget = best != null ? best : null;
					stalled = false;
				} else if (lastTarget != null && lastTarget.kind == 97 && lastTarget.stats[0] == 0) {
					pendingTarget = lastTarget;
				}
			} else {
				stalled = true;
			}
		}
		// Computing top
		int[] butt = new int[4];
		int[] side = new int[4];
		int[] stay = new int[4];
		for (int i = 0; i < 4; ++i) {
			stay[i] = target[i];
			side[i] = stay[i];
			butt[i] = side[i];
		}
		if ((blocker[X1] >= butt[X1] && blocker[X1] <= butt[X2])
		|| (blocker[X2] >= butt[X1] && blocker[X2] <= butt[X2])
		|| (blocker[X1] <= butt[X1] && blocker[X2] >= butt[X2])) {
			if (butt[Y2] > blocker[Y1]) {
				butt[Y2] = blocker[Y1];
			}
		}
		butt = butt[Y1] >= butt[Y2] ? null : avoidObstacle(butt, blockerId + 1);
		if (butt != null) return validRect(butt);
		// Computing left
		if (side[X2] > blocker[X1]) {
			side[X2] = blocker[X1];
		}
		side = side[X1] >= side[X2] ? null : avoidObstacle(side, blockerId + 1);
		if (side != null) return validRect(side);
		// Computing right
		if (stay[X1] < blocker[X2]) {
			stay[X1] = blocker[X2];
		}
		stay = stay[X1] >= stay[X2] ? null : avoidObstacle(stay, blockerId + 1);
		return validRect(stay);
	}

	/**
	 * Moves a per-step speed in pixels one unit toward a band chosen by the fixed-point target,
	 * then caps it at the target in pixels. E.g. target 0x2000 (8 px) with current 5 gives 4;
	 * target 0x800 (2 px) with current 3 gives 2.
	 */
	private static int stepAcceleration(int target, int current) {
		if (target == 0) {
			current = 0;
		} else if (target < 0x1000) {
			if (current > 0) --current;
		} else if (target < 0x3000) {
			if (current > 2) {
				--current;
			} else {
				++current;
			}
		} else {
			if (current > baseSpeed) {
				--current;
			} else {
				++current;
			}
		}
		if (current > target >> 10) current = target >> 10;
		return current;
	}

	private static void spawnCursorEffect() {
		Unit effect = new Unit(15, cursorUnit.posX, cursorUnit.posY, 14, 16, 2, 0);
		effect.setAnimation(17);
		GameWorld.addUnit(effect);
		// GameWorld.linkedUnit must be set here; releaseTarget clears it.
		GameWorld.linkedUnit.setAnimation(13);
		pendingY = 0;
		pendingX = 0;
	}

	private void resetSequence() {
		stats[0] = 1;
		spawnIndex = 0;
		spawnTarget = stats[3];
		originX = -1;
		originY = -1;
		isFrozen = false;
	}

	/**
	 * When smooth is set, actions jump to their end result (dead, state 0, final x), and cases 2
	 * and 8 do nothing.
	 */
	static void runEvent(int[] subEvent, boolean smooth) {
		if (GameWorld.suspended) return;
		// subEvent holds the type at 0, the frame at 1, an actor id at 3, a table index at 4 and a
		// second actor id at 5. ld may be null.
		Unit ld = Unit.findActor(subEvent[3]);
		switch (subEvent[0]) {
		case 0:
			int x = xTable[spawnTarget][subEvent[4]];
			if (ld != null) {
				ld.clearPath();
				if (ld.kind == 50) {
					if (smooth) {
						ld.stats[0] = 2;
					} else {
						ld.stats[0] = 3;
					}
					ld.stats[5] = x;
					ld.stats[6] = x;
					if (ld.posX < x) {
						ld.stats[7] = 0;
						ld.stats[8] = 12;
					} else {
						ld.stats[7] = 12;
						ld.stats[8] = 0;
					}
				} else if (ld.kind == 0) {
					ld.setFacing(x);
					if (smooth) {
						ld.setState(0);
					} else {
						Unit.alertTimer = x;
						ld.setState(1);
					}
				}
				if (smooth) ld.posX = x;
			}
			break;
		case 2:
			if (!smooth) {
				int[] data = new int[] {subEvent[2]};
				GameWorld.triggerEvent(data, subEvent[3], false);
			}
			break;
		case 4:
			x = xTable[spawnTarget][subEvent[4]];
			int y = yTable[spawnTarget][subEvent[4]];
			// The origin places the point 88 px from the left and 91 px from the top.
			originX = x - 88 * 1024;
			originY = y - 91 * 1024;
			if (originY << 10 < 0) originY = 0;
			break;
		case 5:
			if (smooth) {
				player.setState(0);
			} else {
				player.setState(102);
			}
			break;
		case 6:
			if (smooth) {
				player.setState(0);
			} else {
				player.setState(103);
			}
			if (ld != null) {
				if (smooth) {
					ld.dead = true;
				} else {
					ld.sendCommand(85);
				}
			}
			Unit us = Unit.findActor(subEvent[5]);
			if (us != null) {
				if (smooth) {
					us.dead = true;
				} else {
					us.flags &= ~1;
					us.sendCommand(86);
				}
			}
			break;
		case 7:
			if (ld != null) {
				if (ld.kind == 0) {
					ld.setState(2);
				} else {
					ld.sendCommand(87);
				}
			}
			break;
		case 8:
			if (smooth) break;
			if (ld != null) {
				ld.sendCommand(90);
				ld.setAnimation(46);
			}
			break;
		case 9:
			if (ld != null) {
				if (smooth) {
					ld.dead = true;
				} else {
					ld.sendCommand(20);
				}
			}
			break;
		case 10:
			if (ld != null) {
				ld.setState(15);
			}
			break;
		case 11:
			if (ld != null) {
				ld.clearPath();
				if (ld.kind == 0) {
					ld.setState(0);
				} else {
					ld.sendCommand(0);
				}
			}
			break;
		case 12:
			if (ld != null) {
				ld.dead = true;
			}
			break;
		case 13:
			if (ld != null) {
				ld.flags ^= 1;
			}
			break;
		case 14:
			if (ld != null) {
				ld.cancel();
			}
			break;
		case 15:
			if (ld != null) {
				if (smooth) {
					ld.sendCommand(0);
				} else {
					ld.sendCommand(88);
				}
			}
			break;
		case 16:
			if (ld != null) {
				ld.sendCommand(89);
			}
			break;
		case 17:
			if (ld != null) {
				ld.flags |= FLAG_FROZEN;
			}
			break;
		}
	}

}
