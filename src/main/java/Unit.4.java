/**
 * 遊戲中單位的狀態資料與行為邏輯。
 */
final class Unit {
	static int mapType;
	private static int frameCounter;
	static int aiBudget;
	static int spawnLimit;
	static int spawnCount;
	private static boolean touchedPlayer;
	static int killCount;
	static int hitCount;
	static Unit grabber;
	static boolean bossActive;
	public static int score;
	static int stageTimer;
	static int stageFlags;
	static int stageValue;
	static Unit leader;
	private boolean hasGrabbed;
	private static int[] attackCooldowns;
	private static int[] alertRanges;
	private static int[] chaseRanges;
	private static int[] attackStates;
	private static int[] attackRanges;
	private int attackIndex = -1;
	private int queuedState = -1;
	private int queuedRepeats = -1;
	int posX;
	int posY;
	private int homeX;
	private int homeY;
	boolean dead;
	int flags;
	short command;
	short frameIndex;
	byte animFrame;
	byte flashMode;
	short speed;
	int[] stats;
	static Unit player;
	static short hurtAmount;
	static Unit escortUnit;
	static Unit escortTarget;
	static boolean scripted;
	private static int altWallX;
	private static int wallX;
	private int climbAttempts = 0;
	static boolean powerMode;
	private static boolean stageLocked;
	static int shakeX;
	static int shakeY;
	static int scriptTimer;
	private static boolean stageCleared;
	static short[] frameData;
	static short[] frameOffsets;
	static int[][][] animTable;
	static int[][] hitboxTable;
	static int difficulty;

	// --- Unit state ---

	final void update() {
		if (GameWorld.frozen)
			return;
		if (!scripted && aiBudget <= 0)
			return;
		// State 21 is the death animation. When it ends the unit is dead unless flag 0x8000 is set
		// and updateTracking returns true.
		if (stats[0] == 21 && isAnimationFinished()) {
			if ((flags & 0x8000) != 0)
				dead = !updateTracking();
			else
				dead = true;
			if (stats[1] == 4 && scriptTimer < 0)
				finishEncounter(true);
			return;
		}
		// Zero health forces state 21 from any state but 22, which marks the unit dead itself when
		// its blink timer ends.
		if (stats[2] <= 0 && stats[0] != 22) {
			changeState(21);
			return;
		}
		boolean touching = isTouchingPlayer();
		// This static accumulates across all units; only the grab in state 19 clears it.
		touchedPlayer |= touching;
		switch (stats[0]) {
			case 0:
				if (!isInsideLevel(posX, posY)) {
					changeState(21);
					return;
				}
				if (GameWorld.bossRules && stats[1] == 4 && runBossRoutine())
					break;
				advance();
				return;
			case 1:
				if (!isActive())
					return;
				if (!reactToPlayer()) {
					// Bit 0 clear means heading toward increasing X and the stats[6] bound. At a
					// bound the unit is clamped, given that side's wait, and run through state 2
					// in the same frame.
					if ((flags & 1) == 0 && posX >= stats[6]) {
						posX = stats[6];
						flags &= ~1;
						stats[3] = stats[8];
						changeState(2);
						update();
						return;
					}
					if ((flags & 1) != 0 && posX <= stats[5]) {
						posX = stats[5];
						flags |= 1;
						stats[3] = stats[7];
						changeState(2);
						update();
						return;
					}
					setAnimation(6);
					return;
				}
				break;
			case 2:
				if (!isActive())
					return;
				if (runBossRoutine())
					return;
				if (!reactToPlayer()) {
					if (stats[3] <= 0) {
						// Unequal bounds mean a patrol, so turn and walk again. Equal bounds mean
						// a sentry: it waits stats[8] with bit 0 clear and stats[7] with it set,
						// and a zero wait keeps it from turning to that side.
						if (stats[5] != stats[6]) {
							flags ^= 1;
							changeState(1);
							return;
						}
						if ((flags & 1) != 0) {
							if (stats[8] == 0) {
								stats[3] = stats[7];
								return;
							}
							flags ^= 1;
							stats[3] = stats[8];
							return;
						}
						if (stats[7] == 0) {
							stats[3] = stats[8];
							return;
						}
						flags ^= 1;
						stats[3] = stats[7];
						return;
					}
					stats[3]--;
					return;
				}
				break;
			case 3:
				if (scriptTimer < 0 && !isActive())
					return;
				if (!reactToPlayer()) {
					if (GameWorld.bossRules && stats[1] == 4) {
						if (runBossRoutine())
							return;
						changeState(4);
					}
					// Walk back toward the patrol span; within 6 units of it, patrolling resumes.
					if (posX < stats[5] - 6144) {
						flags &= ~1;
					} else {
						if (posX <= stats[6] + 6144) {
							changeState(1);
							return;
						}
						flags |= 1;
					}
					setAnimation(6);
					return;
				}
				break;
			case 4: {
				if (!isActive())
					return;
				faceTowards(player);
				if (GameWorld.bossRules && stats[1] == 4 && runBossRoutine())
					return;
				// Tiers below 2 in stats[11] strike at once while the player is busy.
				if (isPlayerBusy() && !powerMode && stats[11] < 2)
					stats[3] = 0;
				int distance = distanceToPlayer();
				if (GameWorld.bossRules && stats[1] == 4 || distance <= chaseRanges[stats[11]]) {
					if (!GameWorld.bossRules || !powerMode) {
						// Within 48 units the unit holds position; farther out it closes in.
						if (distance < 49152)
							setAnimation(0);
						else
							advance();
					}
					if (stats[3] <= 0) {
						// Tier 2 and up fire from beyond 48 units. State 13 comes from a coin flip
						// and is never chosen for stats[1] 1 or in boss power mode.
						if (stats[11] >= 2 && distance > 49152) {
							if (stats[1] != 1) {
								if ((GameWorld.random.nextInt() & 0x7fffffff) % 2 != 0 && (!GameWorld.bossRules || !powerMode)) {
									changeState(13);
									return;
								}
								changeState(12);
								return;
							}
							changeState(12);
							return;
						}
						changeState(5);
						return;
					}
					stats[3]--;
					return;
				}
				changeState(15);
				// Lost the player: give up after 36 frames, or 18 for a stats[1] 4 unit outside
				// power mode.
				stats[3] = 36;
				if (stats[1] == 4 && !powerMode) {
					stats[3] >>= 1;
					return;
				}
				break;
			}
			case 5: {
				// If the player lies between homeX and the current X, the step is undone so the
				// unit never passes through the player.
				if (homeX < player.posX && player.posX < posX)
					posX = homeX;
				if (homeX > player.posX && player.posX > posX)
					posX = homeX;
				if (!isActive())
					return;
				if (GameWorld.bossRules && stats[1] == 4 && runBossRoutine())
					return;
				if (stats[3] > 0) {
					stats[3]--;
					advance();
					return;
				}
				if (!isInsideLevel(offsetAhead(12), posY)) {
					changeState(3);
					return;
				}
				int distance;
				// attackIndex starts at -1 and must hold a valid index before this state runs. Map
				// type 66 never attacks from here.
				if ((distance = distanceToPlayer()) <= attackRanges[attackIndex] && mapType != 66) {
					faceTowards(player);
					changeState(attackStates[attackIndex]);
					return;
				}
				// Escort units skip the leash checks and keep following.
				if (this != escortUnit && this != escortTarget) {
					if (distance > 122880 && stats[11] >= 2 && !isPlayerBusy()) {
						changeState(4);
						return;
					}
					if (distance > chaseRanges[stats[11]] && stats[1] != 4) {
						changeState(15);
						stats[3] = 36;
						if (stats[1] == 4 && !powerMode) {
							stats[3] >>= 1;
							return;
						}
						break;
					}
				}
				if (posX < player.posX)
					flags &= ~1;
				else
					flags |= 1;
				if (stats[1] == 4)
					setAnimation(7);
				else
					setAnimation(6);
				if (touching) {
					posX = homeX;
					posY = homeY;
					return;
				}
				break;
			}
			case 6:
			case 41:
			case 42:
			case 43:
				moveStep();
				if (isAnimationFinished()) {
					// After an attack the cooldown is 6 frames, or 3 for stats[1] 4.
					stats[3] = 6;
					if (stats[1] == 4)
						stats[3] >>= 1;
					changeState(4);
					return;
				}
				break;
			case 7:
				if (!isActive())
					return;
				if (handleKnockback())
					return;
				if (isAnimationFinished()) {
					// The leader strikes again at once; other units wait 10 frames.
					if (this == leader)
						stats[3] = 0;
					else
						stats[3] = 10;
					if (scriptTimer >= 0) {
						changeState(0);
						return;
					}
					changeState(4);
					return;
				}
				break;
			case 8:
				return;
			case 9:
				// A grab costs this unit 1 health per frame and ends at 1. For example, stats[2]
				// 30 holds for 29 frames.
				stats[2]--;
				if (stats[2] <= 1) {
					stats[2] = 1;
					player.setState(44);
					changeState(10);
					grabber = null;
					return;
				}
				break;
			case 10:
				if (handleKnockback())
					return;
				stats[2] = 1;
				if (isAnimationFinished()) {
					stats[2] = 1;
					despawn();
					return;
				}
				break;
			case 11:
				if (isAnimationFinished()) {
					// Each finished cycle costs 100 health. Health is left at 1 on despawn so the
					// zero-health check can't also switch it to state 21.
					stats[2] -= 100;
					if (stats[2] <= 0) {
						stats[2] = 1;
						despawn();
						return;
					}
					changeState(4);
					return;
				}
				break;
			case 12:
				if (!isActive())
					return;
				if (GameWorld.bossRules && powerMode && runBossRoutine())
					break;
				if (!scripted && animFrame == 1)
					spawnAttack(this);
				if (isAnimationFinished()) {
					// A scripted shot always deals 200 damage and requeues state 12 while aiBudget
					// is positive.
					if (scripted) {
						if (scripted)
							player.takeDamage(200);
						if (aiBudget > 0) {
							queueState(12, 48, 7);
							return;
						}
						changeState(0);
						return;
					}
					stats[3] = attackCooldowns[stats[11]];
					if (stats[1] == 4 && !powerMode)
						stats[3] >>= 1;
					changeState(4);
					return;
				}
				break;
			case 13:
				if (!isActive())
					return;
				if (animFrame == 1)
					spawnAttack(this);
				if (isAnimationFinished()) {
					stats[3] = attackCooldowns[stats[11]];
					if (stats[1] == 4)
						stats[3] >>= 1;
					changeState(4);
					return;
				}
				break;
			case 14:
				if (!isActive())
					return;
				if (handleKnockback())
					return;
				if (isAnimationFinished()) {
					// The cooldown is a quarter of stats[10]; for example 40 gives 10 frames.
					stats[3] = stats[10] >> 2;
					changeState(4);
					return;
				}
				break;
			case 15:
				if (!reactToPlayer()) {
					if (stats[3] <= 0) {
						if (powerMode && GameWorld.bossRules && stats[1] == 4)
							changeState(4);
						else
							changeState(3);
					}
					stats[3]--;
					return;
				}
				break;
			case 16:
				if (!isInsideLevel(posX, posY)) {
					player.setState(0);
					grabber = null;
					despawn();
					return;
				}
				if (isAnimationFinished()) {
					setAnimation(0);
					return;
				}
				break;
			case 17:
				if (isAnimationFinished()) {
					takeDamage(10);
					stats[3] = stats[10] >> 2;
					changeState(4);
					return;
				}
				break;
			case 18:
				if (isAnimationFinished()) {
					despawn();
					return;
				}
				break;
			case 19: {
				int[] box = getHitbox();
				int[] playerBox = player.getHitbox();
				// 只抓住玩家一次
				if (!hasGrabbed && GameWorld.rectsOverlap(box, playerBox)) {
					// Within 12 units the player is moved 24 units ahead of this unit, and the
					// player's homeX takes the new X.
					if (distanceToPlayer() < 12288)
						player.posX = offsetAhead(24);
					player.homeX = player.posX;
					touchedPlayer = false;
					player.faceTowards(this);
					player.setState(48);
					hasGrabbed = true;
				}
				if (isAnimationFinished()) {
					changeState(5);
					stats[3] = 0;
				}
				return;
			}
			case 20:
				if (isAnimationFinished()) {
					changeState(21);
					return;
				}
				break;
			case 22:
				// 閃爍直到計時結束
				flags ^= 0x100;
				stats[3]--;
				// While 0x100 is set, isHittable fails, so the unit can't be hit on alternate
				// frames.
				if (stats[3] <= 0) {
					dead = true;
					if (stats[1] == 4) {
						finishEncounter(true);
						return;
					}
				}
				break;
			case 23:
				if (stats[3] <= 0) {
					stats[3] = stats[10] >> 2;
					faceTowards(player);
					changeState(4);
				}
				stats[3]--;
				return;
			case 24: {
				int tile;
				if ((tile = GameWorld.collisionAt(posX, posY + 6144)) != 6 && tile != 7) {
					despawn();
					return;
				}
				break;
			}
			case 31: {
				if (isAnimationFinished())
					setAnimation(7);
				int limitX = (flags & 0x4000) == 0 ? wallX : altWallX;
				// wallX and altWallX are in whole units while posX has 10 fractional bits, hence
				// the shifts both ways. Flag 0x4000 selects altWallX.
				if ((posX >> 10) + 6 > limitX) {
					setHanging(true);
					posX = limitX << 10;
					changeState(32);
					return;
				}
				break;
			}
			case 32: {
				stats[3]--;
				climbStep();
				return;
			}
			case 33:
				if (!isAnimationFinished())
					return;
				changeState(34);
				return;
			case 34:
				stats[3]--;
				if (reachedTop()) {
					posY += 36864;
					setHanging(false);
					setAnimation(26);
					changeState(40);
					return;
				}
				// Keep climbing while more than 12 units below the player, for at most 12 extra
				// steps.
				if (posY < player.posY - 12288 && climbAttempts < 12) {
					setAnimation(68);
					climbAttempts++;
					return;
				}
				climbAttempts = 0;
				setAnimation(69);
				changeState(35);
				return;
			case 35:
				stats[3]--;
				if (isAnimationFinished() && !climbStep()) {
					changeState(32);
					return;
				}
				break;
			case 36:
				flags &= ~0x400;
				setAnimation(70);
				if (isAnimationFinished()) {
					stats[2] = 1;
					changeState(39);
					return;
				}
				break;
			case 37:
				setAnimation(71);
				if (isAnimationFinished()) {
					stats[3] = 35;
					changeState(32);
					return;
				}
				break;
			case 38:
				stats[3]--;
				setAnimation(73);
				if (isAnimationFinished()) {
					stats[3] = 25;
					changeState(32);
					player.takeDamage(20);
					return;
				}
				break;
			case 39:
				setAnimation(72);
				posY += 12288;
				if (GameWorld.collisionAt(posX, posY) != 0) {
					setHanging(false);
					takeDamage(stats[2]);
					settle();
					return;
				}
				break;
			case 40: {
				setAnimation(26);
				posY += 12288;
				int tile = GameWorld.collisionAt(posX, posY);
				if (tile != 0) {
					settle();
					changeState(1);
					return;
				}
				break;
			}
			case 50:
			case 81:
				if (GameWorld.collisionAt(posX, posY) == 1) {
					despawn();
					return;
				}
				posY += 12288;
				return;
			case 51:
				stats[2] = 1;
				if (isAnimationFinished()) {
					despawn();
					return;
				}
				break;
			case 52:
				// Ambush: the player is seized within 25 units across and 12 up or down, and only
				// on the listed map types.
				if (Math.abs(player.posX - posX) < 25600 && Math.abs(player.posY - posY) < 12288
						&& (mapType == 1 || mapType == 2 || mapType == 16 || mapType == 0 || mapType == 66)) {
					changeState(54);
					player.posX = offsetAhead(12);
					player.faceTowards(this);
					player.assignDirection(0, 93, 0);
					return;
				}
				if (stats[3] <= 0) {
					if (Math.abs(posX - player.posX) <= 24576 && Math.abs(posY - player.posY) <= 36864) {
						stats[3] = 10;
						return;
					}
					changeState(53);
					return;
				}
				stats[3]--;
				return;
			case 53:
				if (isAnimationFinished()) {
					changeState(4);
					return;
				}
				break;
			case 54:
				// The hold lasts while the player stays in command 93; afterwards the unit drops
				// 36 units and falls in state 50.
				if (player.command != 93) {
					posX = offsetAhead(-12);
					posY += 36864;
					changeState(50);
					return;
				}
				break;
			case 60:
				if (isAnimationFinished()) {
					// queuedRepeats counts extra animation loops before queuedState takes over;
					// queuedState is then reset to -1.
					if (queuedRepeats <= 0) {
						changeState(queuedState);
						queuedState = -1;
						return;
					}
					queuedRepeats--;
					return;
				}
				break;
			case 61:
				setAnimation(9);
				return;
			case 62:
				if (isAnimationFinished()) {
					changeState(0);
					return;
				}
				break;
			case 63:
				if (isAnimationFinished()) {
					advance();
					// This bypasses changeState.
					stats[0] = 4;
					return;
				}
				break;
			case 66: {
				boolean handled;
				if (GameWorld.tileType(GameWorld.tileIndexAt(posX, posY + 1024)) == 0) {
					if (GameWorld.collisionAt(posX, posY + 6144) == 0) {
						snapToRowY();
						int tile = GameWorld.collisionAt(posX, posY + 18432);
						if (command != 6 && command != 7 || tile == 0) {
							posX = offsetAhead(8);
							changeState(67);
						} else {
							queueState(66, 32, 0);
						}
					} else {
						landOnGround();
					}
					handled = true;
				} else {
					handled = false;
				}
				if (!handled) {
					if (posX >= player.posX - 36864) {
						changeState(12);
						return;
					}
					if (isAnimationFinished()) {
						setAnimation(7);
						return;
					}
				}
				break;
			}
			case 67:
				if (GameWorld.collisionAt(posX, posY) == 1) {
					landOnGround();
					changeState(12);
					return;
				}
				posY += 12288;
				return;
			case 80: {
				stats[3]--;
				int tile = GameWorld.collisionAt(posX, posY + 1024);
				posY += 2304;
				if (tile != 2) {
					changeState(81);
					return;
				}
				// An exact zero test: the timer must start positive to reach state 82.
				if (stats[3] == 0) {
					changeState(82);
					return;
				}
				break;
			}
			case 82:
				if (isAnimationFinished()) {
					changeState(80);
					return;
				}
				break;
			case 85:
			case 86:
				if (isAnimationFinished()) {
					despawn();
					return;
				}
				break;
			case 88:
				if (isAnimationFinished())
					changeState(0);
				break;
			default:
				break;
		}
	}

	// 與玩家的水平距離；高度差太大或中間有牆時回傳極大值
	private int distanceToPlayer() {
		int[] box = getBounds();
		int[] playerBox = player.getBounds();
		// Coordinates keep 10 fractional bits, so 24576 is 24 units. A centre height gap of 24
		// units or more returns the sentinel 1048576 (1024 units), which is far beyond every
		// literal threshold in update.
		if (Math.abs((box[1] + box[3] >> 1) - (playerBox[1] + playerBox[3] >> 1)) >= 24576) {
			// The result is also cached in stats[13] on every return path.
			stats[13] = 1048576;
			return stats[13];
		}
		int centerX = box[0] + box[2] >> 1;
		int playerCenterX = playerBox[0] + playerBox[2] >> 1;
		// Both tiles are sampled on one row, 34 units above this unit's feet, so the player's
		// height doesn't move the scan line.
		int fromTile = GameWorld.tileIndexAt(centerX, posY - 34816);
		int toTile = GameWorld.tileIndexAt(playerCenterX, posY - 34816);
		// Order the indices so the scan runs low to high on either side; any type-1 tile between
		// them blocks the line.
		if (fromTile > toTile) {
			int swap = fromTile;
			fromTile = toTile;
			toTile = swap;
		}
		for (int tile = fromTile; tile <= toTile; tile++) {
			if (GameWorld.tileType(tile) == 1) {
				stats[13] = 1048576;
				return stats[13];
			}
		}
		stats[13] = Math.abs(centerX - playerCenterX);
		return stats[13];
	}

	private boolean isTouchingPlayer() {
		// While the world is frozen, every unit counts as touching.
		if (GameWorld.frozen)
			return true;
		if (mapType == 66 && stats[0] != 20) {
			// Map type 66 reaches 24 units when the player faces this unit and 11 units otherwise.
			if (player.isFacing(this)) {
				if (Math.abs(posX - player.posX) < 24576 && Math.abs(posY - player.posY) < 24576)
					return true;
			} else if (Math.abs(posX - player.posX) < 11264 && Math.abs(posY - player.posY) < 24576) {
				return true;
			}
		}
		if (stats[0] != 20 && stats[0] != 89 && stats[0] != 17 && stats[0] != 21 && stats[0] != 22 && stats[0] != 50 && stats[0] != 51
				&& stats[0] != 18 && stats[0] != 11 && stats[0] != 10 && stats[0] != 52) {
			if (mapType != 50 && mapType != 51 && mapType != 52 && mapType != 49 && mapType != 53 && mapType != 66) {
				// Facing the unit on map types 54, 60 or 48, or in command 34, the player counts
				// as not touched.
				if (player.isFacing(this) && (mapType == 54 || mapType == 60 || mapType == 48 || player.command == 34))
					return false;
				if (mapType != 62 && (mapType < 30 || mapType > 32) && (mapType < 20 || mapType > 24) && mapType != 6 && mapType != 61) {
					if (player.command != 29 && player.command != 30 && player.command != 31 && player.command != 24 && player.command != 25
							&& player.command != 22 && player.command != 23 && player.command != 18) {
						if (player.isFacing(this)) {
							if (Math.abs(posX - player.posX) < 24576 && Math.abs(posY - player.posY) < 24576)
								return true;
						} else if (Math.abs(posX - player.posX) < 11264 && Math.abs(posY - player.posY) < 24576) {
							return true;
						}
						return false;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	final boolean reactToPlayer() {
		if (GameWorld.frozen)
			return true;
		// While a script timer runs, units ignore the player.
		if (scriptTimer >= 0)
			return false;
		if (GameWorld.bossRules && stats[1] == 4) {
			faceTowards(player);
		} else if ((flags & 1) == 0) {
			if (posX > player.posX)
				return false;
		} else if (posX < player.posX) {
			return false;
		}
		int distance;
		// Within 24 units it attacks at once; inside the tier's alert range it starts chasing
		// after a cooldown.
		if ((distance = distanceToPlayer()) <= 24576) {
			faceTowards(player);
			changeState(6);
			return true;
		}
		if (distance >= alertRanges[stats[11]] && (!GameWorld.bossRules || stats[1] != 4))
			return false;
		if (stats[11] >= 2)
			stats[3] = attackCooldowns[stats[11]];
		else
			stats[3] = 6;
		if (stats[1] == 4)
			stats[3] >>= 1;
		changeState(4);
		stats[15] = 1;
		return true;
	}

	// 前方有地面且上方指定格數內沒有牆
	private boolean hasClearLane(int height) {
		int aheadX;
		if ((flags & 1) == 0)
			aheadX = posX + 12288;
		else
			aheadX = posX - 12288;
		if (GameWorld.collisionAt(aheadX, posY + 6144) != 1)
			return false;
		for (int row = 0; row < height; row++) {
			// Each row is 12 units, so height 3 tests posY, posY-12288 and posY-24576; height 0
			// checks only the ground ahead.
			if (GameWorld.collisionAt(aheadX, posY - (row * 12 << 10)) == 1)
				return false;
		}
		return true;
	}

	private boolean returnToPost() {
		if (stats[1] == 4 && mapType != 48 && command != 36) {
			posX = homeX;
			posY = homeY;
			// The unit moves by offsetAhead(1) until there is collision just below it.
			while (GameWorld.collisionAt(posX, posY + 1024) == 0)
				posX = offsetAhead(1);
			// Within 48 units across and 12 up or down, it grabs the player again through state
			// 19.
			if (Math.abs(posX - player.posX) < 49152 && Math.abs(posY - player.posY) < 12288) {
				faceTowards(player);
				player.faceTowards(this);
				changeState(19);
			} else {
				changeState(4);
				stats[3] = 0;
			}
			return true;
		}
		return false;
	}

	private boolean isHittable() {
		if (dead)
			return false;
		if ((flags & 0x100) != 0)
			return false;
		// These states are never hittable. Other states also need positive health and a position
		// in view of GameWorld.viewAnchor.
		if (stats[0] != 20 && stats[0] != 21 && stats[0] != 22 && stats[0] != 7 && stats[0] != 51 && stats[0] != 52 && stats[0] != 8
				&& stats[0] != 9 && stats[0] != 10 && stats[0] != 14 && stats[0] != 11 && stats[0] != 18) {
			if (stats[2] <= 0)
				return false;
			if (!GameWorld.isInView(GameWorld.viewAnchor.posX, posX, posY, false))
				return false;
			return true;
		}
		return false;
	}
}
