final class Unit {

    static int parentUnitID;
    static int eventCounter;
    static int eventTimer;
    static int actCooldown;
    static int blockCount;
    private static int respawnFrames;
    private static boolean counterPending;
    private static int backStepSize;
    private static int backDst;
    private static int[] workBuffer;
    static int frameCount = 0;
    static int combo = 0;
    static byte[] rateBonus = {1, 0, 0};
    private static int[] rates;
    static int berserkCount;
    static int killCount;
    static boolean hidden;
    private static int timerWave;
    private static int waveCounter;
    static Unit targetUnit;
    static boolean targetLocked;
    public static int countdown;
    static int totalSkillPower;
    static int baseReward;
    private static int godWrathCount;
    private static int skillDamage;
    static Unit itemUnit;
    static int counterProb;
    static int spawnTimer;
    static Unit ownerUnit;
    private boolean acted;
    static int[] actionTable;
    private static int[] actionParams;
    private static int[] actionDelays;
    private int actionIndex = -1;
    int posX;
    int positionY;
    boolean active;
    short categoryId;
    short kind;
    int flags;
    short animId;
    short nextAnimId;
    byte animFrame;
    byte spMarkAlt;
    int[] stats;
    static Unit player;
    static short pendingCommand;
    static boolean cornered;
    static int scrollX;
    static int scrollY;
    private static int[] historyX;
    private static int[] historyY;
    private static int startIndex;
    static boolean exitReached;
    static boolean isHostile;
    static int waveLimit;
    static short[] commandQueue;
    static int[][][] damageSrc;
    static int[][] spawnPoints;
    static int groundLevel;

    static void initChances() {
        // With the initial bonus of 1, 0, 0 this gives rates of 29, 16 and 4; rates needs at least
        // three entries.
        rates[0] = rateBonus[0] * 7 + 22;
        rates[1] = rateBonus[1] * 6 + 16;
        rates[2] = rateBonus[2] * 1 + 4;
    }

    /**
     * Raises the berserk counter; the cap grows with the kill count.
     */
    private static void raiseBerserkCount(int raise) {
        if (berserkCount == 180) {
            return;
        }
        berserkCount += raise;
        // The cap is 59, 119 or 179 for kill counts 0, 1 or 2, and 180 from three kills on, so the
        // early return at 180 is only reachable after the third kill.
        int incorrectionl = killCount < 3 ? (killCount + 1) : 3;
        int max;
        if (killCount > 2) {
            max = 60 * incorrectionl;
        } else {
            max = 60 * incorrectionl - 1;
        }
        if (berserkCount > max) {
            berserkCount = max;
        }
    }

    /**
     * Resets to phase 0 only when no combo is running and a frame count is set.
     */
    private void clearCurrentAction() {
        if (combo == 0 && frameCount >= 1) {
            setPhase(0, 0);
        }
    }

    final boolean sequenceAct(Unit unit) {
        // A game-over state reports the action as handled so callers stop trying.
        boolean isFriendlyGame = Game.gameOver;
        if (isFriendlyGame) {
            return true;
        }
        boolean is_not_hostile_state = Game.isHostile;
        is_not_hostile_state = is_not_hostile_state && isHostile;
        if (is_not_hostile_state)  {
            return false;
        }
        int attack_probability;
        if (unit == player) {
            attack_probability = counterProb;
        } else {
            boolean isEnemyAttackState = parentUnitID == 42
                || parentUnitID == 43
                || parentUnitID == 44
                || parentUnitID >= 20 && parentUnitID <= 24
                || parentUnitID == 48
                || parentUnitID == 54
                || parentUnitID == 58
                || parentUnitID == 60
                || parentUnitID == 61;
            if (isEnemyAttackState) {
                return false;
            }
            attack_probability = rates[0];
        }
        // Masking the sign bit keeps the roll non-negative, giving 0 to 100; the action goes ahead
        // when the roll is at most the probability, so 29 passes 30 times in 101.
        int random_probability = (Game.rng.nextInt() & 0x7FFFFFFF) % 101;
        if (random_probability > attack_probability) {
            return false;
        }
        UnitDef current_step = Game.unitDefs[categoryId];
        // Step length of the first frame of animation 77, which is the animation command 63 plays,
        // shifted by 10 into the fixed-point position units.
        int base_step = current_step.stepSizes[current_step.frameIndices[77][0]] << 10;
        // Facing bit 0x1 set means the step is positive; the obstacle check covers the whole
        // distance the counter would move.
        int attack_step = (flags & 0x1) != 0 ? base_step : -base_step;
        if (!Game.checkMapObstacle(unit.posX, unit.posX + attack_step, positionY, true)) {
            return false;
        }
        faceTarget(unit);
        // The player goes through sendCommand so its command state changes; other units clear
        // counterPending and change state directly.
        if (unit != player) {
            counterPending = false;
            setState(62);
        } else {
            sendCommand(63);
        }
        return true;
    }

    final boolean act() {
        boolean isFriendlyGame0 = Game.gameOver;
        if (isFriendlyGame0) {
            return true;
        }
        if (actCooldown > 0) {
            return false;
        }
        boolean isFriendlyGame1 = Game.isHostile;
        isFriendlyGame1 = isFriendlyGame1 && isHostile;
        if (isFriendlyGame1)  {
            return false;
        }
        int random_probability = (Game.rng.nextInt() & 0x7FFFFFFF) % 101;
        if (random_probability > rates[0]) {
            return false;
        }
        // Only the first tracked unit meeting either condition acts, and only while timerWave is
        // 0.
        if (timerWave == 0) {
            for (int chaseLevel = 0; chaseLevel < Game.unitAttackUnits; chaseLevel += 1) {
                Unit reference = Game.attackSearchTrack[chaseLevel];
                boolean is_slow_leader = !isFast();
                is_slow_leader = is_slow_leader && reference.isWithin(this, 1);
                // 24576 is 24 units in the shifted scale; the fast branch also accepts negative
                // differences.
                is_slow_leader = is_slow_leader && positionY - reference.positionY > 24576;
                if (is_slow_leader) {
                    setTimerWaveAct(parentUnitID, 9, 6);
                    return true;
                }
                boolean is_fast_top = !reference.isWithin(this, 2);
                is_fast_top = is_fast_top && reference.isWithin(this, 4);
                is_fast_top = is_fast_top && positionY - reference.positionY < 24576;
                if (is_fast_top) {
                    setState(55);
                    return true;
                }
            }
        }
        return false;
    }

    private void updateSpecialMark() {
        boolean isSpecialAnim = exitReached;
        if (isSpecialAnim) {
            spMarkAlt = 0;
            return;
        }

        // Frames 1, 2 and 3 map to marks 14, 12 and 13; any other frame and reaching the exit
        // clear the mark.
        switch (frameCount) {
        case 1:
            spMarkAlt = 14;
            return;
        case 2:
            spMarkAlt = 12;
            return;
        case 3:
            spMarkAlt = 13;
            return;
        default:
            spMarkAlt = 0;
            return;
        }
    }

    final void setPhase(int frame, int comboCount) {
        frameCount = frame;
        combo = comboCount;
        Game.redraw();

        updateSpecialMark();
    }

    private void startTurn() {
        clearPath();

        boolean is_opposite = (flags & 0x1) == 0x0;
        if (is_opposite) {
            // Signs are the reverse of the attack step in sequenceAct, so the unit backs away
            // against its facing: 768 is 0.75 and 6144 is 6 in the shifted units.
            backDst = 768;
            backStepSize = 6144;
        } else {
            backDst = -768;
            backStepSize = -6144;
        }

        setState(75);
    }

    static void tickSpawn() {
        boolean isFriendlyGame = Game.gameOver;
        if (isFriendlyGame) {
            return;
        }

        boolean has_no_player = Game.playerUnit == null;
        if (has_no_player) {
            return;
        }

        boolean has_unit_carrying_item = itemUnit != null;
        if (has_unit_carrying_item) {
            // Runs every tick while an item unit exists.
            itemUnit.releaseCarried();
        }
    }

    private static boolean spawnBoss(int updateCount) {
        // Checked from the highest tier down: above skillDamage shows 13, above godWrathCount
        // shows 12, otherwise 11.
        if (totalSkillPower > skillDamage) {
            Game.hud.setAnimation(13);
        } else if (totalSkillPower > godWrathCount) {
            Game.hud.setAnimation(12);
        } else {
            Game.hud.setAnimation(11);
        }

        // Returns true whenever the threshold is reached, even if itemUnit already exists and
        // nothing new is created.
        boolean activate_cond = totalSkillPower + updateCount >= baseReward;
        if (activate_cond) {
            boolean is_not_spawned = itemUnit == null;
            if (is_not_spawned) {
                int spawningIndex = startIndex;
                // 36864 is 36 units in the shifted scale, so the item spawns behind the player at
                // 37 units back.
                int eliminate_base = Game.playerUnit.posX - 36864;
                // walk back through the position history to a point behind the player
                boolean is_prev_candidate_coliding = historyX[spawningIndex] > eliminate_base;

                // At least one history entry must lie at or behind that point, or this loop never
                // ends; the index wraps from 0 to the last entry.
                while (is_prev_candidate_coliding) {
                    if (--spawningIndex < 0) {
                        spawningIndex = historyX.length - 1;
                    }

                    is_prev_candidate_coliding = historyX[spawningIndex] > eliminate_base;
                }

                boolean exceed_index = spawningIndex == 0x0;
                // Uses the entry one step older than the one found, wrapping the same way, and
                // takes its height less 12 units.
                int candidatePos = exceed_index ? historyX.length - 1 : spawningIndex - 0x1;
                int targetHeightPos = historyY[candidatePos] - 12288;
                itemUnit = new Unit(50, eliminate_base - 1024, targetHeightPos, 0, 0, 1);
                itemUnit.setAnimation(0);
                itemUnit.clearPath();
                itemUnit.spMarkAlt = 1;
                itemUnit.sendCommand(66);
            }

            return true;
        }
        return false;
    }

    final boolean searchForItem(boolean readyToChase) {
        boolean isFriendlyGame = Game.gameOver;
        if (isFriendlyGame) {
            return true;
        }
        for (int i = 0; i < Game.objectCount; i += 1) {
            Unit reference = Game.objects[i];
            boolean is_out_object = reference != null;
            is_out_object = is_out_object && reference.kind == 11;
            // Only the first type 11 object that contains the point 12 units ahead triggers state
            // 50.
            is_out_object = is_out_object && reference.containsPoint(offsetAhead(12), positionY);
            if (is_out_object) {
                setState(50);
                return true;
            }
        }

        return false;
    }

    private static void resetLevel(boolean is_gameover) {
        // Game over uses a dark grey tint and any other reset a dark red one; every unit except
        // the player gets flag 0x200.
        Game.tint = is_gameover ? 0x222222 : 0x800000;
        countdown = 24;
        for (int i = 0; i < Game.unitCount; i += 1) {
            Unit unit = Game.units[i];
            boolean is_not_player = unit != Game.playerUnit;
            if (is_not_player) {
                Game.units[i].flags = Game.units[i].flags | 0x200;
            }
        }

        Game.playerUnit.clearPath();
    }

    private static boolean processGameOver(boolean rewind) {
        boolean is_final_game = countdown > 0;
        if (is_final_game) {
            // resetLevel sets countdown to 24, so the first call only counts down to 23 and the
            // intro and effect start on the second call.
            boolean is_goal = countdown == 23;
            if (is_goal) {
                Game.playLevelIntro(rewind);
                if (rewind) {
                    Game.showEffect(0x8001, 1);
                } else {
                    Game.showEffect(0x8002, 1);
                }
            }
            countdown -= 1;
            boolean is_final_time = countdown == 0;
            // The level ends on the 24th call after resetLevel; a rewind advances to the next
            // level and anything else schedules action 15.
            if (is_final_time) {
                if (rewind) {
                    Game.clearBoard();
                    Game.levelDone = true;
                    Game.resetTimers();
                    boolean is_ingame_exc = Game.scoringEnabled;
                    if (is_ingame_exc) {
                        Game.scheduleAction(14, 1, false);
                    } else {
                        Game.bonusPending = true;
                        Game.scheduleAction(6, 1, false);
                    }
                    // Reward is 1950 per step below multiplier 5, floored at 500: multiplier 1
                    // gives 7800, multiplier 4 gives 1950, and multiplier 5 or more gives 500.
                    Game.reward = 1950 * (5 - Game.multiplier);
                    int pre_min_penalty = 500;
                    boolean is_min_penalty = Game.reward < pre_min_penalty;
                    if (is_min_penalty) {
                        Game.reward = pre_min_penalty;
                    }
                    if (Game.scoringEnabled) {
                        Game.score += Game.reward;
                        if (Game.selectedSlot != 0) {
                            // selectedSlot 1 to 3 maps to rateBonus index 0 to 2, and 0 means no
                            // slot; the raised bonus feeds back into rates through initChances.
                            rateBonus[Game.selectedSlot - 1] += 1;
                        }
                    }
                    Game.nextLevel();
                }
                else {
                    Game.clearBoard();
                    Game.scheduleAction(15, 1, false);
                }
            }
            return true;
        }
        return false;
    }

    private boolean checkFree(int targetXPos, int targetYPos) {
        int another_relative_xPos = offsetAhead(-12);
        // The tile 12 units behind the unit's own X and the target tile must both be type 1, and
        // the two tiles 12 and 24 units above the target must not be.
        boolean is_free = Game.tileAt(another_relative_xPos, targetYPos) == 1;
        is_free = is_free && Game.tileAt(targetXPos, targetYPos) == 1;
        is_free = is_free && Game.tileAt(targetXPos, targetYPos - (12 << 10)) != 1;
        is_free = is_free && Game.tileAt(targetXPos, targetYPos - (2 * 12 << 10)) != 1;
        return is_free;
    }

    private static boolean isFree() {
        boolean cond_free = !(parentUnitID == 42
                    || parentUnitID == 48
                    || parentUnitID == 54
                    || parentUnitID == 58
                    || parentUnitID == 60
                    || parentUnitID == 46);
        cond_free = cond_free && !(parentUnitID == 61
                                || parentUnitID == 49
                                || parentUnitID == 52
                                || parentUnitID == 45);
        cond_free = cond_free && !(parentUnitID == 62
                                || parentUnitID == 6);

        if (cond_free) {
            // Any positive blockCount also makes this false.
            boolean free_greater_block_counts = blockCount > 0x0;
            if (free_greater_block_counts) {
                return false;
            }

            return true;
        }
        return false;
    }

    static void resetCounters() {
        timerWave = 0x0;
        waveCounter = 0x0;
        Game.comboCount = 0x0;
        Game.killCount = 0x0;

        for (int offset = 0x0; offset < 6; offset += 1) {
            Game.tally[offset] = 0x0;
        }

        Game.tallyExtra = 0x0;
    }

    private boolean raycast(int advanceXPos) {
        // Starts 20 units ahead and moves one row per step by subtracting rowStride; a count of 0
        // or less returns false.
        int tileIndex = Game.indexOf(offsetAhead(20), positionY);
        for (int offset = 0x0; offset < advanceXPos; offset += 1) {
            boolean sufficient_length = Game.tileFlagAt(tileIndex - offset * Game.rowStride) == 0x1;
            if (sufficient_length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to the given command and starts the animation that belongs to it.
     */
    final void sendCommand(int command) {
        boolean isFriendlyGame = Game.gameOver;
        if (isFriendlyGame) {
            return;
        }

        actionIndex = -0x1;
        // Repeating the current command does nothing except clear actionIndex, which is reset
        // before this check.
        boolean has_no_delay = command == stats[0];
        if (has_no_delay) {
            return;
        }

        // stats[0] holds the current command and stats[15] is reset for each new command.
        stats[0] = command;
        stats[15] = 0x0;
        acted = false;
        switch (command) {
        case 0:
            setIdleState();
            return;
        case 1:
            return;
        case 2:
            setAnimation(0);
            return;
        case 3:
            return;
        case 4:
            setIdleState();
            return;
        case 5:
            chooseIdleAction();
            boolean is_fast_slow_goal = isFast();
            if (is_fast_slow_goal) {
                stats[15] = 0x2;
                return;
            }
            // Commands 5 and 8 can leave the switch without setting an animation.
            break;
        case 6:
            if (stats[11] == 0x1) {
                tryCapture(8);
                return;
            }
            if (parentUnitID >= 20 && parentUnitID <= 24) {
                tryCapture(41);
                return;
            }
            tryCapture(42);
            return;
        case 7:
            boolean is_position_validated = this == ownerUnit;
            is_position_validated = is_position_validated && hidden;
            if (is_position_validated) {
                if ((Game.rng.nextInt() & 0x7FFFFFFF) % 2 == 0) {
                    setAnimation(61);
                    return;
                }
                setAnimation(35);
                return;
            }
            boolean is_anomalized = Game.isHostile;
            is_anomalized = is_anomalized && isHostile;
            if (is_anomalized) {
                setAnimation(61);
                return;
            }
            setAnimation(34);
            return;
        case 8:
            boolean is_capture_fail = !canProceed();
            if (is_capture_fail) {
                setAnimation(53);
                return;
            }
            break;
        case 9:
            setAnimation(55);
            return;
        case 10:
            setAnimation(96);
            return;
        case 11:
            setAnimation(100);
            return;
        case 12:
            if (parentUnitID == 61) {
                sendCommand(5);
                return;
            }
            boolean is_fast_leader_done = !cornered;
            is_fast_leader_done = is_fast_leader_done && isFast();
            if (is_fast_leader_done) {
                boolean has_cooldown = isHostile;
                has_cooldown = has_cooldown && Game.isHostile;
                has_cooldown = has_cooldown && stats[1] == 0x4;
                if (has_cooldown) {
                    // Command 15 is sent first and stats[3] set after it, so the 6 is what
                    // remains.
                    sendCommand(15);
                    stats[3] = 6;
                    return;
                }
                sendCommand(5);
                return;
            }
            if (stats[11] == 0x3) {
                setAnimation(47);
                return;
            }
            setAnimation(46);
            return;
        case 13:
            if (parentUnitID == 61) {
                sendCommand(5);
                return;
            }
            if (stats[11] == 0x3) {
                setAnimation(87);
                return;
            }
            setAnimation(51);
            return;
        case 14:
            setAnimation(34);
            return;
        case 15:
            setIdleState();
            return;
        case 16:
            setAnimation(3);
            return;
        case 17:
            setAnimation(61);
            return;
        case 18:
            setAnimation(80);
            return;
        case 19:
            setAnimation(36);
            return;
        case 20:
        case 89:
            setAnimation(28);
            return;
        case 21:
            flags &= ~0x400;
            setAnimation(28);
            return;
        case 23:
            setAnimation(1);
            return;
        case 24:
            setAnimation(98);
            return;
        case 31:
            setAnimation(7);
            return;
        case 32:
            setAnimation(73);
            resetAnimation();
            // Command 32 sets flag 0x400 and command 21 clears it again.
            flags = flags | 0x400;
            return;
        case 33:
            setAnimation(67);
            return;
        case 36:
            setAnimation(70);
            return;
        case 37:
            setAnimation(71);
            return;
        case 38:
            setAnimation(73);
            return;
        case 39:
            setAnimation(72);
            return;
        case 40:
            setAnimation(26);
            return;
        case 41:
            // Even roll chooses capture 59 and odd roll chooses 60, each half the time.
            boolean is_capture_success = (Game.rng.nextInt() & 0x7FFFFFFF) % 2 == 0;
            if (is_capture_success) {
                tryCapture(59);
                return;
            }
            tryCapture(60);
            return;
        case 42:
            tryCapture(43);
            return;
        case 43:
            tryCapture(41);
            return;
        case 50:
            setAnimation(33);
            return;
        case 51:
            setAnimation(27);
            return;
        case 52:
            setAnimation(40);
            return;
        case 53:
            setAnimation(18);
            return;
        case 54:
            setAnimation(95);
            return;
        case 61:
            setAnimation(9);
            return;
        case 62:
            setAnimation(12);
            return;
        case 63:
            setAnimation(77);
            return;
        case 66:
            setAnimation(7);
            return;
        case 67:
            setAnimation(26);
            return;
        case 80:
            stats[3] = 0x8;
            setAnimation(57);
            return;
        case 81:
            setAnimation(72);
            return;
        case 82:
            setAnimation(75);
            return;
        case 85:
            flags |= 0x2000;
            setAnimation(90);
            return;
        case 86:
            flags |= 0x2000;
            setAnimation(91);
            return;
        case 87:
            setAnimation(7);
            return;
        case 88:
            setAnimation(101);
            return;
        case 90:
            setIdleState();
            break;
        default:
            break;
        }
    }

    private void setIdleState() {
        int checkingb = 0;
        boolean is_not_cornered = stats[11] >= 2;
        // 49152 is 48 units; closer than that, or with stats[11] below 2, the idle animation is 0.
        is_not_cornered = is_not_cornered && measureDistance() >= 49152;
        if (is_not_cornered) {
            switch (stats[11]) {
            case 0x2:
                checkingb = 48;
                break;
            case 0x3:
                checkingb = 49;
                break;
            default:
                break;
            }
        }

        setAnimation(checkingb);
    }

    final void spawnBullets() {
        boolean isFriendlyGame = Game.gameOver;
        if (isFriendlyGame) {
            return;
        }

        boolean unitNeedRemove = isFree();

        UnitDef def = Game.unitDefs[categoryId];
        short base_frame = def.frameIndices[animId][animFrame];
        // A frame without offset data spawns nothing; offsetsY must have at least as many entries
        // as offsetsX for the frame.
        boolean has_no_data = def.offsetsX[base_frame] == null;
        if (has_no_data) {
            return;
        }

        for (int offset = 0; offset < def.offsetsX[base_frame].length; offset += 1) {
            int bulletXPos;
            // Bits 0x1 and 0x2 mirror the X and Y offsets before they are shifted into position
            // units.
            if ((flags & 1) == 0) {
                bulletXPos = posX + (def.offsetsX[base_frame][offset] << 10);
            } else {
                bulletXPos = posX - (def.offsetsX[base_frame][offset] << 10);
            }
            int bulletYPos;
            if ((flags & 2) == 0) {
                bulletYPos = positionY + (def.offsetsY[base_frame][offset] << 10);
            } else {
                bulletYPos = positionY - (def.offsetsY[base_frame][offset] << 10);
            }

            // Each offset point is tested on its own, so one frame can spawn several hits.
            boolean is_bullet_on_player = unitNeedRemove;
            is_bullet_on_player = is_bullet_on_player && Game.playerUnit.isHitAt(bulletXPos, bulletYPos);
            is_bullet_on_player = is_bullet_on_player && respawnFrames == 0x0;
            is_bullet_on_player = is_bullet_on_player && parentUnitID != 62;

            if (is_bullet_on_player) {
                Unit bullet = new Unit(15, bulletXPos, bulletYPos, 14, 16, 2, 0);
                bullet.setAnimation(4);
                bullet.faceTarget(this);

                Game.addUnit(bullet);
                // Command 41 ejects by 10 and any other command by 20.
                if (stats[0] == 41) {
                    player.ejectFrom(10);
                }
                else {
                    player.ejectFrom(20);
                }

                boolean is_fuzzy_target = parentUnitID != 99;
                is_fuzzy_target = is_fuzzy_target && !(parentUnitID >= 20 && parentUnitID <= 24);
                is_fuzzy_target = is_fuzzy_target && !(parentUnitID >= 30 && parentUnitID <= 32);

                if (is_fuzzy_target) {
                    boolean is_high_level_death = parentUnitID >= 40 && parentUnitID <= 41;
                    boolean is_non_holding = parentUnitID >= 80 && parentUnitID <= 87;
                    boolean is_non_capable = parentUnitID >= 70 && parentUnitID <= 74;

                    // IDs 40 and 41 push the player 36 units along Y into state 6; 70 to 74 and 80
                    // to 87 leave the player's state alone.
                    if (is_high_level_death) {
                        player.positionY += 36864;
                        player.setState(6);
                    } else if (!is_non_holding && !is_non_capable) {
                        player.faceTarget(this);
                        if (stats[0] == 41) {
                            player.setState(59);
                        }
                        else {
                            player.setState(54);
                        }
                    }
                }
            }
        }
    }

    private boolean tryOpenDoor() {
        for (int i = 0; i < Game.objectCount; i += 1) {
            Unit reference = Game.objects[i];
            boolean is_door = reference != null;
            is_door = is_door && reference.kind == 31;
            // Only the first door whose bounds pass against the unit's zone opens.
            is_door = is_door && Game.canPass(reference.getBounds(), getZone());

            if (is_door) {
                reference.setAnimation(1);
                sendCommand(20);
                return true;
            }
        }
        return false;
    }
}
