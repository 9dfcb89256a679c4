final class Unit {

	static int mapType;
	private static int tickBase;
	private static int tickStep;
	private static int tickLimit;
	private static int tickOffset;
	static int ammo;
	static int pendingCount;
	static int cooldown2;
	static int blockCount;
	private static boolean alerted;
	static int alerts;
	static int eventStage;
	static boolean hidden;
	private static byte[] tileData;
	static int hits;
	static int burstCount;
	static Unit selectedUnit;
	static boolean boosted;
	static int alertCount;
	static int gameSpeed;
	private static int maxWait;
	private static int minWait;
	private static int attackCooldown;
	private static int deepDepth;
	static Unit focusUnit;
	static int frameCounter;
	static Unit ownerUnit;
	static int[] countsByType;
	private static int[] offsetTable;
	private static int[] limitTable;
	int posX;
	int posY;
	private int homeCol;
	private int homePosY;
	private boolean positionChanged = true;
	private boolean animationFinished;
	boolean dead;
	short kind;
	int flags;
	short animFrame2;
	short animState;
	byte frame;
	byte animId;
	byte owner;
	int[] stats;
	static Unit player;
	static short lastDamage;
	private static Unit capturedBy;
	static Unit escortUnit;
	static Unit escortTarget;
	static boolean cornered;
	static int bonus;
	private static int[] historyX;
	private static int[] historyY;
	private static int historyIndex;
	private static int arenaCenterX;
	static boolean exitReached;
	static Unit ghost;
	static boolean ghostVisible;
	static boolean aggressive;
	private static int targetY;
	private static int targetX;
	private static int alarm;
	private static int idleLimit;
	private static Unit activeTarget;
	private static Unit lastTarget;
	private static boolean isWaiting;
	private boolean isPinned = false;
	private static int pendingX;
	private static int pendingY;
	private static int[] statTable;
	private static int[] bonusTable;
	private static int offsetBias;
	private static boolean isBoosted;
	private static boolean isShielded;
	private static int rangeBase;
	private static int rangeBonus;
	private static int rangeLimit;
	private static boolean blockedFlag;
	static int fallbackTimer;
	static int spawnTarget;
	static int[][][] frameEvents;
	static int[][] boundsTable;
	static int gridW;
	static int gridH;
	private static int[] flagTable;
	private static int[] markerAnims;
	static Unit lastEnemy;
	static Unit alertUnit;
	static Unit guardUnit;
	private static byte phaseFlag;
	private static byte phaseCounter;
	static int collectedFlags;

	final void runTick() {
		if ((flags & 0x200) != 0)
			return;
		// While cooldown2 is positive, kind 50 in any state not listed only checks for obstacles
		// on seven ticks out of eight, so it runs at an eighth of the speed.
		if (cooldown2 > 0 && World.tickCount % 8L != 0L) {
			switch (kind) {
			case 50:
				if (stats[0] != 8 && stats[0] != 9 && stats[0] != 10 && stats[0] != 11 && stats[0] != 16 && stats[0] != 7
						&& stats[0] != 20 && stats[0] != 21 && stats[0] != 22 && stats[0] != 18) {
					alerted |= hasObstacle();
					return;
				}
				break;
			default:
				break;
			}
		}
		if ((flags & 0x400) == 0) {
			homeCol = posX;
			homePosY = posY;
			advanceFrame();
		}
	tick:
		switch (kind) {
		case 0:
			updateBase();
			break;
		case 11:
			switch (stats[0]) {
			case 0:
				setAnimation(6);
				break;
			case 1:
				setAnimation(74);
				if (isAnimationFinished())
					stats[0] = 3;
				break;
			case 2:
				setAnimation(73);
				break;
			case 3: {
				if (stats[2] < 0)
					flags |= 0x1;
				else
					flags &= ~0x1;
				setAnimation(72);
				positionChanged = true;
				// Shrinks the speed by 2% per tick, truncating toward zero so the sign holds: 1000
				// becomes 980, and any value from 1 to 50 in magnitude becomes one less. The
				// magnitude always drops, so the slide always ends in state 2.
				stats[2] = stats[2] * 49 / 50;
				if (stats[2] == 0) {
					stats[0] = 2;
					break;
				}
				int[] is = getBounds();
				int edge;
				if (stats[2] < 0)
					edge = is[0];
				else
					edge = is[2];
				if (applySplashDamage(edge, is[1], 10, 0, this) > 0) {
					stats[0] = 2;
					break;
				}
				// 12288 is one 12-unit tile in 10-bit fixed point. If neither bottom corner has
				// tile 1 or 4 one tile below it, the unit starts falling.
				int belowLeft = World.tileAt(is[0], is[3] + 12288);
				int belowRight = World.tileAt(is[2], is[3] + 12288);
				if (belowLeft != 1 && belowRight != 1 && belowLeft != 4 && belowRight != 4) {
					stats[0] = 4;
					break;
				}
				if (World.tileAt(edge + stats[2], posY) == 1) {
					stats[0] = 5;
					break;
				}
				posX += stats[2];
				break;
			}
			case 4: {
				positionChanged = true;
				int[] is = getBounds();
				// Falls one tile per tick and lands only when both corners are over tile 1. Tile 4
				// does not stop the fall here.
				if (World.tileAt(is[0], is[3] + 12288) == 1 && World.tileAt(is[2], is[3] + 12288) == 1) {
					stats[0] = 5;
					break;
				}
				posY += 12288;
				break;
			}
			case 5:
				setAnimation(73);
				break;
			default:
				break;
			}
			break;
		case 12:
			updateEffect();
			break;
		case 15:
			if (isAnimationFinished())
				dead = true;
			break;
		case 18:
			checkCollisions();
			break;
		case 25:
			// Refills ammo to 200 only when it is partly used, that is, strictly between 0 and
			// 200.
			if (animFrame2 == 15 && player.containsPoint(posX, posY) && ammo < 200 && ammo > 0) {
				ammo = 200;
				setAnimation(16);
			}
			if (animFrame2 == 16 && isAnimationFinished())
				dead = true;
			break;
		case 31:
			if (animFrame2 == 1 && isAnimationFinished())
				dead = true;
			break;
		case 50:
			updateEscort();
			break;
		case 60: {
			// While cooldown2 is positive the reach is cut to an eighth, for example 15360 becomes
			// 1920. Outside the camera span plus the reach, the unit dies.
			int reach = stats[0] == 0 ? 15360 : 10240;
			if (cooldown2 > 0)
				reach /= 8;
			if (posX >= World.cameraX - reach && posX <= World.cameraX + 180224 + reach) {
				positionChanged = true;
				int[] is = getBounds();
				int fromX;
				int toX;
				int nextX;
				if ((flags & 0x1) == 0) {
					// On the first tick (stats[3] == 0) the hit span also covers the unit's own
					// body. After that it covers only the part ahead of it.
					fromX = stats[3] == 0 ? is[0] : is[2];
					toX = is[2] + reach;
					nextX = posX + reach;
				} else {
					fromX = is[0] - reach;
					toX = stats[3] == 0 ? is[2] : is[0];
					nextX = posX - reach;
				}
				if (applyAttacks(fromX, toX, posY, this) > 0) {
					dead = true;
					break;
				}
				int[] bounds = getBounds();
				int firstCol = (bounds[0] >> 10) / 12;
				int lastCol = (bounds[2] >> 10) / 12;
				// Adding 6 (half a tile) rounds rows to the nearest tile. The index starts at the
				// matching offset of 6144 and moves down one row per mapWidth.
				int firstRow = ((bounds[1] >> 10) + 6) / 12;
				int lastRow = ((bounds[3] >> 10) + 6) / 12;
				int index = World.tileIndex(bounds[0], bounds[1] + 6144);
				boolean blocked = false;
				// any solid tile under the covered cells stops the movement
			scan:
				for (int row = firstRow; row <= lastRow; row++) {
					for (int col = 0; col <= lastCol - firstCol; col++) {
						if (World.tileAtIndex(index + col) == 1) {
							blocked = true;
							break scan;
						}
					}
					index += World.mapWidth;
				}
				if (blocked) {
					dead = true;
					break;
				}
				posX = nextX;
				stats[3]++;
				break;
			}
			dead = true;
			break;
		}
		case 96:
			if (ghostVisible) {
				if (World.guideUnit.isAnimationFinished())
					World.guideUnit.setAnimation(11);
				lastTarget = activeTarget;
				// When avoidObstacle returns null, the else branch dereferences activeTarget. It
				// must therefore have been set during this tick's call.
				activeTarget = null;
				if ((statTable = avoidObstacle(player.getBounds(), 0)) != null) {
					targetX = statTable[0] + statTable[2] >> 1;
					if (mapType != 3 && mapType != 5 && mapType != 10 && mapType != 9)
						targetY = statTable[1] + statTable[3] >> 1;
					isBoosted = false;
					isShielded = false;
				} else {
					isWaiting = false;
					bonusTable = activeTarget.getBounds();
					if (lastTarget != activeTarget || activeTarget.kind == 97)
						isBoosted = false;
					// Counts consecutive ticks the ghost has stayed inside the same target. Past
					// rangeLimit for kind 97, or rangeBonus otherwise, it fires and restarts.
					if (activeTarget.containsPoint(ghost.posX, ghost.posY) && lastTarget == activeTarget)
						rangeBase++;
					else
						rangeBase = 0;
					if (rangeBase > (activeTarget.kind == 97 ? rangeLimit : rangeBonus)) {
						spawnGhostEffect();
						if (activeTarget.kind == 97) {
							isShielded = true;
							activeTarget.setMode(1);
						} else
							isBoosted = true;
						rangeBase = 0;
					}
					if (!isBoosted) {
						targetX = bonusTable[0] + bonusTable[2] >> 1;
						targetY = bonusTable[1] + bonusTable[3] >> 1;
					} else {
						// When boosted, the ghost drifts 2 units per tick. It turns back at 100
						// units left of the player (102400) or 76 units right (77824), and climbs
						// 2 units per tick while more than 48 units below cameraY.
						if (offsetBias == -2 && targetX <= player.posX - 102400)
							offsetBias = 2;
						else if (offsetBias == 2 && targetX >= player.posX + 77824)
							offsetBias = -2;
						targetX += offsetBias << 10;
						if (targetY > World.cameraY + 49152)
							targetY -= 2048;
					}
				}
				if (isWaiting) {
					ghost.posX = targetX;
					ghost.posY = targetY;
				} else {
					int distanceX = targetX - ghost.posX;
					if (distanceX < 0)
						distanceX = -distanceX;
					pendingX = stepAcceleration(distanceX, pendingX);
					if (targetX > ghost.posX)
						ghost.posX += pendingX << 10;
					else
						ghost.posX -= pendingX << 10;
					int distanceY = Math.abs(targetY - ghost.posY);
					pendingY = stepAcceleration(distanceY, pendingY);
					if (targetY > ghost.posY)
						ghost.posY += pendingY << 10;
					else
						ghost.posY -= pendingY << 10;
				}
				if (ghost.posY == targetY)
					pendingY = 0;
				if (ghost.posX == targetX)
					pendingX = 0;
				if (statTable != null) {
					if (player.containsPoint(ghost.posX, ghost.posY)) {
						isWaiting = true;
						alarm++;
					} else {
						isWaiting = false;
						alarm = 0;
					}
					// The ghost must sit on the player for more than 15 consecutive ticks before
					// the player is ejected. blockedFlag is false only for the duration of the
					// ejectFrom call.
					if (alarm > 15) {
						spawnGhostEffect();
						alarm = 0;
						blockedFlag = false;
						player.ejectFrom(World.hardMode ? 30 : 25);
						blockedFlag = true;
						idleLimit = 2;
					}
				} else
					alarm = 0;
				if (idleLimit > 0)
					idleLimit--;
			}
			break;
		case 97:
			switch (stats[0]) {
			case 1:
				if (isAnimationFinished())
					dead = true;
				break;
			case 2:
				// From the tick where stats[2] is 4, the unit moves by bonus for two ticks. From 6
				// on, it snaps to stats[3] and switches back to mode 0.
				if (stats[2] >= 4) {
					if (stats[2] < 6)
						posY += bonus;
					else {
						posY = stats[3];
						setMode(0);
					}
				}
				stats[2]++;
				break;
			default:
				break;
			}
			break;
		case 100:
		case 101:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 114:
		case 115: {
			int[] is = getBounds();
			int inside = player.posX >= is[0]
					&& player.posY >= is[1]
					&& player.posX <= is[2]
					&& player.posY <= is[3]
					? 1 : 0;
			switch (kind) {
			case 107:
				if (stats[0] > 0) {
					updateSequence();
					break tick;
				}
				break;
			case 109:
				if (spawnTarget < 0) {
					if (this != lastEnemy)
						break;
					if (phaseFlag == 0) {
						if (exitReached) {
							posY = player.getBounds()[1] + 24576;
							if (mapType == 81 || mapType == 82) {
								alertUnit.posY = posY;
								guardUnit.posY = posY;
							}
						} else if (inside == 0 || (World.collectedMask & flagTable[stats[3]]) != 0)
							phaseFlag = 1;
					} else if (--phaseCounter == 0) {
						dead = true;
						lastEnemy = null;
					}
					alertUnit.advanceFrame();
					if (exitReached)
						guardUnit.advanceFrame();
				}
				break tick;
			case 115:
				if (capturedBy == this) {
					if (stats[3] == 0) {
						// The capture ends only once every escort has been placed and both escort
						// slots have been cleared.
						if (escortUnit == null && escortTarget == null) {
							capturedBy = null;
							World.arenaActive = false;
							if (World.battleActive)
								World.battleActive = false;
						}
						break;
					}
					if (escortUnit != null && escortTarget != null)
						break;
					// stats[3] counts the escorts still to place. The first goes to the left edge
					// as escortUnit, the second to the right edge as escortTarget.
					stats[3]--;
					int leftCol = World.arenaLeft;
					int rightCol = World.arenaRight;
					int savedY = player.posY;
					player.clearPath();
					// Both scans step in 12-unit columns toward the middle of the arena until a
					// 48-unit span at the player's height is clear in both modes. The player's
					// posY is put back afterwards.
					for (; !World.isSpanClear(leftCol - 12 << 10, leftCol + 36 << 10, player.posY, true)
							|| !World.isSpanClear(leftCol - 12 << 10, leftCol + 36 << 10, player.posY, false); leftCol += 12)
						;
					for (; !World.isSpanClear(rightCol - 36 << 10, rightCol << 10, player.posY, true)
							|| !World.isSpanClear(rightCol - 36 << 10, rightCol << 10, player.posY, false); rightCol -= 12)
						;
					player.posY = savedY;
					Unit escort;
					if (escortUnit == null) {
						// A value of 4 in stats[4] or stats[5] reuses ownerUnit instead of
						// creating a new unit. Only newly created escorts are configured and added
						// to the world.
						if (stats[4] == 4) {
							escort = ownerUnit;
							escort.posX = leftCol + 12 << 10;
						} else {
							escort = new Unit(50, leftCol << 10, player.posY, 0, 0, player.owner);
							escort.stats[1] = stats[4];
						}
					} else if (stats[5] == 4) {
						escort = ownerUnit;
						escort.posX = rightCol - 12 << 10;
					} else {
						escort = new Unit(50, rightCol << 10, player.posY, 0, 0, player.owner);
						escort.stats[1] = stats[5];
					}
					if (escort != ownerUnit) {
						escort.clearPath();
						escort.animId = World.animIdsByType[escort.stats[1]];
						escort.faceTowards(player);
						// Through the command, so that it also picks the attack.
						escort.sendCommand(5);
						escort.stats[2] = countsByType[escort.stats[1]];
						escort.stats[16] = escort.stats[2];
						escort.stats[5] = leftCol << 10;
						escort.stats[6] = rightCol << 10;
						escort.stats[9] = escort.posY;
						escort.scanLimits();
						escort.setupDefaults();
						World.addUnit(escort);
					}
					if (escortUnit == null) {
						escortUnit = escort;
						break;
					}
					escortTarget = escort;
				}
				break;
			default:
				break;
			}
			// inside uses inclusive bounds. Kinds 107 (with stats[0] > 0) and 109 leave the switch
			// before reaching this point.
			if (inside == 0) {
				if (kind != 103 && kind != 115 && kind != 114 && kind != 100)
					flags &= ~0x800;
				break;
			}
			cancel();
			break;
		}
		case 120:
			switch (stats[0]) {
			case 0: {
				int dx = player.posX - posX >> 10;
				int dy = player.getBounds()[3] - posY >> 10;
				// Triggers when the player is within 30 units horizontally and 4 vertically of the
				// player's bottom edge, except in maps 3 and 5.
				if (Math.abs(dx) < 30 && Math.abs(dy) <= 4 && mapType != 3 && mapType != 5)
					setState2(1);
				break;
			}
			case 1:
				stats[1]--;
				if (stats[1] == 0)
					dieAt();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		if (kind == 20 || kind == 97) {
			if (ghostVisible && owner > player.owner) {
				int[] is = getBounds();
				// Pins the unit while its top-left corner lies strictly inside the 176 by 182 unit
				// view.
				if (is[0] > World.cameraX
						&& is[0] < World.cameraX + 180224
						&& is[1] > World.cameraY
						&& is[1] < World.cameraY + 186368) {
					isPinned = true;
					return;
				}
				isPinned = false;
			}
		}
	}

	final void checkCollisions() {
		if (World.paused)
			return;
		// Hits are applied only on frame 3 while the animation is still running.
		if (!isAnimationFinished() && frame == 3) {
			player.positionChanged = true;
			int[] is = player.getBounds();
			positionChanged = true;
			int[] ownBounds = getBounds();
			if (World.intersects(is, ownBounds)) {
				if (mapType == 61) {
					player.reduceStat(true, stats[1]);
				} else {
					player.ejectFrom(stats[1]);
					if (ammo > 0) {
						if (mapType == 32) {
							// Flag 0x1 is set when the unit faces negative x. The push is 20 units
							// against that facing and 36 units down.
							if ((player.flags & 0x1) == 0)
								player.posX -= 20480;
							else
								player.posX += 20480;
							player.posY += 36864;
							player.setState(6);
						} else if (mapType < 35 || mapType > 37) {
							if (!cornered)
								player.faceTowards(this);
							if (mapType != 15 && mapType != 16 && mapType != 7) {
								player.setState(54);
							} else {
								// Knockback in these maps is applied only if both columns
								// straddling the player's centre are free of solid tiles 35 units
								// above the feet.
								int[] playerBounds = player.getBounds();
								int midX = playerBounds[0] + playerBounds[2] - 12288 >> 1;
								if (World.tileAt(midX, playerBounds[3] - 35840) != 1
										&& World.tileAt(midX + 12288, playerBounds[3] - 35840) != 1)
									player.setState(54);
							}
						}
					}
				}
			}
			if (World.battleActive && aggressive) {
				if (ownerUnit != null)
					ownerUnit.ejectFrom(ownerUnit.stats[2]);
				for (int i = 0; i < World.unitCount; i++) {
					Unit unit = World.units[i];
					if (unit.kind == 16 && World.intersects(unit.getBounds(), ownBounds)) {
						unit.dead = true;
						spawnEffect(unit.posX, unit.posY, 100);
					}
				}
			} else {
				for (int i = 0; i < World.enemyCount; i++) {
					Unit enemy = World.enemies[i];
					if (enemy != null && containsPoint(enemy.posX, enemy.posY)) {
						if (enemy.stats[0] == 11)
							enemy.reduceStat(false, stats[1]);
						else
							enemy.ejectFrom(stats[1]);
					}
				}
			}
			for (int i = 0; i < World.objectCount; i++) {
				Unit object = World.objects[i];
				if (object != null && object.kind == 120 && containsPoint(object.posX, object.posY))
					object.dieAt();
			}
		}
		if (isAnimationFinished())
			dead = true;
	}

	// Triggers the zone's effect once; flag 0x800 marks it as already triggered.
	private void cancel() {
		if ((flags & 0x800) != 0)
			return;
		flags |= 0x800;
		switch (kind) {
		case 100:
			flags |= 0x100;
			World.savedTime = World.currentTime();
			World.transitionUnit = new Unit(15, 6144, 6144, 14, 16, 0);
			World.transitionUnit.setAnimation(20);
			break;
		case 103:
			resetGlobals();
			// Clearing the flag again makes kind 103 fire on every tick the player stays inside.
			flags &= ~0x800;
			break;
		case 104:
			player.sendAction(80, player.animFrame2, 0);
			break;
		case 105:
			showGhost();
			break;
		case 106:
			resetGlobals();
			resetLevel(true);
			break;
		case 107:
			resetSequence();
			break;
		case 108:
			if (mapType == 31 || player.animFrame2 == 18)
				break;
			player.setState(101);
			break;
		case 109: {
			if (World.hardMode)
				break;
			if (lastEnemy != null)
				lastEnemy.dead = true;
			int[] is = getBounds();
			lastEnemy = this;
			alertUnit.posX = is[0] + is[2] >> 1;
			alertUnit.posY = is[1] + is[3] >> 1;
			alertUnit.setAnimation((short) markerAnims[stats[3]]);
			phaseCounter = 12;
			phaseFlag = 0;
			if (exitReached) {
				collectedFlags = 0;
				guardUnit = new Unit(20, 0, 0, 14, 16, 4);
				guardUnit.setAnimation((short) markerAnims[6]);
				alertUnit.posX = (arenaCenterX << 10) - 24576 - 12288;
				guardUnit.posX = (arenaCenterX << 10) + 24576 + 12288;
			}
			break;
		}
		case 110:
			gameSpeed = World.hardMode ? minWait : maxWait;
			// With a gameSpeed of 90, attackCooldown is 30 and deepDepth is 60.
			attackCooldown = gameSpeed / 3;
			deepDepth = gameSpeed * 2 / 3;
			cornered = true;
			alertCount = 0;
			historyX = new int[50];
			historyY = new int[50];
			// 0xffffffff is -1.
			historyIndex = 0xffffffff;
			World.resetTimers();
			// The chase gauge that spawnBoss draws is made by loadHud.
			World.loadHud();
			break;
		case 114:
			World.battleActive = true;
			World.arenaActive = true;
			World.arenaLeft = stats[3];
			World.arenaRight = stats[4];
			ownerUnit.faceTowards(player);
			// Stages advance only in order: 0 to 1 when ownerUnit.stats[14] is 3, then 1 to 2 when
			// it is 4.
			if (ownerUnit.stats[14] == 3 && eventStage == 0) {
				player.faceTowards(ownerUnit);
				ownerUnit.faceTowards(player);
				ownerUnit.sendCommand(90);
				player.clearPath();
				player.setState(90);
				pendingCount = 0;
				cooldown2 = 0;
				blockCount = 0;
				hits = 0;
				hidden = true;
				fallbackTimer = 0;
				alerts = 60;
				eventStage = 1;
			} else if (ownerUnit.stats[14] == 4 && eventStage == 1) {
				player.faceTowards(ownerUnit);
				ownerUnit.faceTowards(player);
				ownerUnit.sendCommand(90);
				player.clearPath();
				player.setState(91);
				cooldown2 = 50;
				pendingCount = 0;
				blockCount = 0;
				hits = 0;
				boosted = true;
				hidden = true;
				fallbackTimer = 0;
				alerts = 120;
				eventStage = 2;
			}
			break;
		case 115: {
			int[] is = getBounds();
			// Coordinates here are whole units. The arena is 176 units wide, matching the 180224
			// (176 << 10) view. With a middle of 200, it spans 108 to 284.
			int middle = (is[0] + is[2] >> 10) >> 1;
			World.arenaActive = true;
			World.arenaLeft = (middle - 88) / 12 * 12;
			World.arenaRight = World.arenaLeft + 176;
			capturedBy = this;
			if ((stats[4] == 4 || stats[5] == 4)
					&& ownerUnit.stats[14] == 5
					&& eventStage == 2) {
				World.battleActive = true;
				faceTowards(ownerUnit);
				ownerUnit.faceTowards(player);
				ownerUnit.sendCommand(90);
				player.clearPath();
				player.setState(0);
				blockCount = 100;
				pendingCount = 0;
				hits = 0;
				if (cooldown2 > 0) {
					cooldown2 = 0;
					boosted = false;
					burstCount = 0;
					alerts -= 120;
				}
				hidden = true;
				fallbackTimer = 0;
				alerts = 180;
				eventStage = 2;
			}
			break;
		}
		default:
			break;
		}
	}
}
