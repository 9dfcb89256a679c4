/**
 * Runs every object in the world through one class, chosen by the kind field: kind 0 runs
 * updateBase, kind 50 runs updateMonster, and kinds such as 11, 18, 60, 96, 97, 120 and the zone
 * kinds 100 to 115 have their own branches in runTick. The state machine in updateBase keys on the
 * static state field, changed through setState and setStateWith. Other units run a command machine
 * on params[0], changed through sendCommand, with params[3] as their countdown. Much data is
 * static and so shared by every instance: state, the key snapshots, the power timers,
 * berserkCount, and the wave, arena and scene flags. Positions are fixed point with 10 fractional
 * bits, and map cells are 12 pixels (12288 units). Zones start arenas, scenes and level ends
 * through triggerZone, updateScene and runEvent, and readFrom and writeTo save and restore
 * per-kind fields.
 */
final class Unit
{
    /**
     * These fields are static, so every unit shares them. state is the single value updateBase
     * switches on: setState on any unit rewrites it, and every test of state in enemy code reads
     * the same value. power1Timer and power3Timer count down once per updateBase tick. scriptIndex
     * is -1 outside a scene and selects the scene's tables inside one.
     */
    static int state,advanceStep,power1Timer,pendingCounter,power3Timer,counter,spawnTimer,scriptIndex,tick;
    /**
     * resumeState and holdTimer drive state 99. setStateWith stores them, and when the hold ends
     * resumeState is entered and set back to -1. States 37 and 66 also leave through resumeState.
     */
    private static int resumeState=-1,holdTimer=-1;
    /**
     * startRow is posY when a fall begins (setState(6) writes it), so posY - startRow is the fall
     * height that is compared with ten rows. grabDelay is set to 3 at the same moment and keeps
     * tryGrabLedge and tryGrabBar from catching anything for three ticks. heldKeys and pressedKeys
     * are the input snapshot copied at the top of updateBase.
     */
    private static int startRow,grabDelay,floorY,graceTimer,climbStep,chaseLimit,engageRange,approachRange,sideOffset,landingOffset,heldKeys,pressedKeys;
    /**
     * Set when tryRoll starts state 7 from a key. While it holds, the roll in state 7 outside
     * autoMode continues without a direction key until its animation ends.
     */
    private static boolean rollByKey;
    /**
     * approachTarget is the unit that state 66 walks toward until it is within approachRange.
     * targetUnit is the unit being held, thrown or finished in states 42, 43, 61 and 69, and
     * drawByKind draws it over the player.
     */
    static Unit approachTarget,targetUnit,leader;
    /**
     * attackChoices holds (range, state) pairs built by the kind 0 constructor and read by
     * seekTarget. skillRates holds the percent chances that initChances derives from skillLevels.
     */
    private static int[] attackChoices,skillRates=new int[3];
    /**
     * Changed together through setPower, which also asks for a redraw of the power display and
     * recolours the player through updatePalette.
     */
    static int powerLevel=0,powerUses=0;
    /**
     * A story-mode win in tickLevelEnd raises the slot named by GameCanvas.skillReward by one.
     */
    static byte[] skillLevels={1,0,0};
    /**
     * waveActive is set by triggerZone kinds 114 and 115. It is cleared when power2Timer or
     * power3Timer runs out while it holds, or when state 61 finishes. autoMode is switched on by
     * triggerZone kind 110; it sends the player's states into their autoMode branches and records
     * position history.
     */
    static boolean bossMode,waveActive,autoMode;
    /**
     * spawnChild indexes this by powerLevel, and the melee paths use index 0. With four entries,
     * powerLevel must stay within 0 to 3.
     */
    private static byte[] rageBonus=new byte[4];
    /**
     * bonus is the level-end countdown. startLevelEnd sets it to 24 and tickLevelEnd counts it
     * down to 0. setState(100) sets -1, which tickLevelEnd treats as idle, so the death animation
     * can finish before startLevelEnd runs.
     */
    public static int bonus;
    static short followUpId,pendingEvent;
    /**
     * Starting health, indexed by params[1]. It is read when escorts, gates and the first monster
     * params are created. params[16] keeps a copy, and the health bar divides by it.
     */
    static int[] monsterHealth={40,60,80,100,120};
    /**
     * scriptLimits[scriptIndex] is the tick count of a scene. scriptCommands[scriptIndex] holds
     * its events, each an int array that runEvent runs on the tick equal to its field 1.
     */
    static short[] scriptLimits;
    static int[][][] scriptCommands;
    static int depth2,spriteHeight,scriptCount;
    /**
     * noClipping is set only for the length of draw's call to drawOffset.
     */
    static boolean stuckFlag,noClipping;
    static Unit[] spawnQueue,triggerList;
    
    /**
     * Positions are fixed point: 1024 is one pixel and 12288 is one 12-pixel map cell, which is
     * why so many offsets here are multiples of 12288.
     */
    int posX,posY;
    /**
     * runTick saves prevX (and prevY) before the animation advances, so restoring them undoes this
     * tick's movement, frame offsets included.
     */
    private int prevX;
    boolean dead;
    short frameSetIndex,animId;
    /**
     * Bit 0 is the facing; set means toward decreasing X, as setFacing and offsetAhead show. Bit 1
     * mirrors frame offsets vertically, 0x400 freezes the animation in runTick, 0x800 marks a zone
     * as triggered, and the FLAG_ constants name the other bits.
     */
    int flags;
    byte frame,palette;
    /**
     * Per-kind data. For kind 50, params[0] is the command, params[2] health, params[3] a
     * countdown, params[5] and params[6] the walk bounds, params[11] the tier that indexes the
     * range tables, and params[16] the starting health. Other kinds give the slots their own
     * meanings.
     */
    int[] params;
    
    /**
     * Looks at the cell one pixel below the feet and reacts to it. It returns true when it moved
     * the unit or changed state, and false on standing ground so callers can go on. An empty cell
     * either turns the player back from a deep drop, steps it down onto nearby floor, hops it down
     * or starts a fall. Type 3 falls, type 2 starts state 70, type 4 slides, and slope tiles go to
     * tryEnterSlope. Paused reports handled.
     */
    final boolean checkGround()
    {
        if(GameCanvas.paused)return true;
        int cell;
        byte cellType;
        // cell keeps the row-major index, so the loop below can step down one row by adding
        // GameCanvas.mapWidth.
        if((cellType=GameCanvas.cellTypeAt(cell=GameCanvas.cellIndex(posX,posY+1024)))==0)
        {
            // Edge guard for the listed states outside autoMode. When the three cells under the
            // empty one are empty too, the drop is at least four rows, and if the cell 12 px
            // behind is solid the unit does not step off.
            if(!autoMode&&(state==0||state==1||state==2||state==16||state==7||state==3))
            {
                int clear=1;
                for(int row=1;row<4;row++)if(GameCanvas.cellTypeAt(cell+(row*GameCanvas.mapWidth))!=0){clear=0;break;}
                int behind=offsetAhead(-12);
                if(clear!=0&&GameCanvas.cellAt(behind,posY+1024)==1)
                {
                    // A unit in state 2 is put back where it was last tick and its input is
                    // dropped. Other states turn around onto the solid cell behind and play state
                    // 31.
                    if(state==2){posX=prevX;setState(0);
                        heldKeys=0;pressedKeys=0;}
                    else{posX=behind;flags^=1;
                    snapToColumnMid();
                    setState(31);}
                    return true;
                }
            }
            // With no floor within half a cell, and animation 6 or 7 showing with something 1.5
            // rows down, a hold on animation 32 hops down; otherwise the unit moves 8 px forward
            // and falls. Floor within half a cell is stepped onto with snapToFloor.
            if(GameCanvas.cellAt(posX,posY+6144)==0)
            {
                snapToColumnMid();
                int below=GameCanvas.cellAt(posX,posY+18432);
                if((animId==6||animId==7)&&below!=0)setStateWith(0,32,0);
                else{posX=offsetAhead(8);setState(6);}
            }else snapToFloor();
            return true;
        }else if(cellType==3){setState(6);return true;}
        else if(cellType==2){climbStep=0;setState(70);return true;}
        else if(cellType==4)
        {
            // From state 0, a type 4 cell enters state 75 directly, without startSlide setting
            // slideSpeed, and the method then reports false. States 75 and 76 also report false,
            // so the slide handlers keep control. Any other state starts a slide.
            if(state==0)setState(75);
            if(state!=75&&state!=76){startSlide();return true;}
        }
        else if(tryEnterSlope(posX,posY+1024))return true;
        // Reached on solid cells that are not slope tiles: the unit stands, and the caller may
        // continue.
        return false;
    }
    /**
     * Writes the shared state, sets or clears the freeze bit, records state-specific values, and
     * starts the animation whose number equals the state. State numbers therefore double as
     * animation ids, except for 99, 59 and 102.
     */
    final void setState(int s)
    {
        // 59 and 102 play once and lead back to state 0.
        if(s==59||s==102){setStateWith(0,s,0);return;}
        state=s;
        // 0x400 holds the animation.
        if(s==20||s==35||s==36)flags|=0x400;
        else flags&=~0x400;
        // Entering 6 records where the fall starts and blocks grabs for three ticks. Entering 100
        // sets bonus to -1, which tickLevelEnd ignores. Entering 101 records the row that state
        // 101 sinks from.
        if(s==6){startRow=posY;grabDelay=3;}
        else if(s==100)bonus=-1;
        else if(s==101)triggerRow=posY;
        // State 99 keeps the animation that setStateWith gives it.
        if(s!=99)setAnimation(s);
    }
    /**
     * Plays anim in hold state 99, then enters s. Case 99 of updateBase lowers holdTimer once per
     * completed loop, so n extra loops play: setStateWith(0, 9, 3) shows animation 9 four times
     * before state 0. setAnimation must come after setState(99), which leaves the animation
     * unchanged.
     */
    final void setStateWith(int s,int anim,int n)
    {
        resumeState=s;holdTimer=n;
        setState(99);
        setAnimation(anim);
    }
    /**
     * Picks the next state from held keys in a fixed priority: mask 0x400004 gives up, 0x1000100
     * gives down, the facing's forward mask gives fwd, the opposite mask gives back, and otherwise
     * none. Bit 0 set swaps 0x40010 and 0x100040 between forward and back. Choosing back flips the
     * facing first. With back -1 that key is ignored entirely, and a chosen -1 leaves the state
     * untouched.
     */
    final void chooseAction(int up,int down,int fwd,int back,int none)
    {
        int next;
        boolean left=(flags&1)!=0;
        if((heldKeys&0x400004)!=0)next=up;
        else if((heldKeys&0x1000100)!=0)next=down;
        else if((heldKeys&(left?0x40010:0x100040))!=0)next=fwd;
        else if((heldKeys&(left?0x100040:0x40010))!=0)
        {
            if(back==-1)return;
            flags^=1;next=back;
        }
        else next=none;
        if(next!=-1)setState(next);
    }
    /**
     * Called after a horizontal move. If posX's column holds a type 1 cell in the rows at and
     * above posY (two for the states isPlayerCrouched lists, three otherwise), posX goes back to
     * prevX, the box is marked stale and state s is entered. It returns whether it was blocked;
     * posY is not restored.
     */
    final boolean stopAtWall(int s)
    {
        // A crouched unit is two cells high, a standing one three.
        int rows=isPlayerCrouched()?2:3;
        for(int row=0;row<rows;row++)if(GameCanvas.cellAt(posX,posY-row*12288)==1)
        {
            posX=prevX;positionChanged=true;
            setState(s);
            return true;
        }
        return false;
    }
    /**
     * Runs on a type 5 cell. Leaving the cell starts a fall, 0x400004 chooses 21, 0x1000100
     * chooses 22, and no vertical key stays in 20.
     */
    private void chooseCoverAction()
    {
        if(GameCanvas.cellAt(posX,posY)!=5)setState(6);
        else if((heldKeys&0x400004)!=0)setState(21);
        else if((heldKeys&0x1000100)!=0)setState(22);
        else setState(20);
    }
    /**
     * Returns how many rows up a step in front is, or -1. mask marks the solid cells in six rows
     * of the column offset px ahead. For each row from 0 to 4, the column one step back toward the
     * unit must not be solid there, and row is returned when it is the highest solid cell ahead
     * and the back column is empty one row higher. Solid only at rows 0 and 1 gives mask 3: row 0
     * fails 3 <= 1, and row 1 matches 2 <= 3 <= 3. Paused returns 0.
     */
    final int findLedge(int offset)
    {
        if(GameCanvas.paused)return 0;
        int[] maxMasks={1,3,7,15,31,63};
        int[] minMasks={1,2,4,8,16,32};
        int base=GameCanvas.cellIndex(offsetAhead(offset),posY),next;
        // Bit 0 of flags is the facing: clear looks at the cell with index one lower, set at the
        // one with index one higher. Subtracting GameCanvas.mapWidth moves up one row.
        if((flags&1)==0)next=base-1;
        else next=base+1;
        // bit n of mask: the cell n rows above is solid
        byte mask=0;
        int row;
        for(row=0;row<6;row++)if(GameCanvas.cellTypeAt(base-(row*GameCanvas.mapWidth))==1)mask|=(1<<row);
        for(row=0;row<5;row++)
        {
            if(GameCanvas.cellTypeAt(next-(row*GameCanvas.mapWidth))==1)return-1;
            if(mask>=minMasks[row]&&mask<=maxMasks[row]){
                if(GameCanvas.cellTypeAt(next-((row+1)*GameCanvas.mapWidth))==0)return row;
            }
        }
        return -1;
    }
    /**
     * While falling, looks for a ledge 20 px and then 8 px ahead; ahead drops by 12 until it is no
     * longer positive. Only ledge rows 1 to 3 are grabbed, never after more than ten rows of fall
     * or while grabDelay runs. rise is (ledge+1) rows, so ledge 2 gives 36*1024 = 36864. Five
     * cells in posX's column, from rise above posY downward, must all be empty. The unit then
     * moves ahead to the ledge column, up by rise, onto the row bottom and into state 32.
     */
    final boolean tryGrabLedge()
    {
        if(GameCanvas.paused)return true;
        if(grabDelay>0)return false;
        // 122880 is ten tiles below startRow.
        if(posY-startRow>122880)return false;
        int ahead=20,ledge;
        do
        {
            if((ledge=findLedge(ahead))>=1&&ledge<=3)
            {
                int rise=(ledge+1)*12<<10;
                int row=0;
                while(row<=4)
                {
                    if(GameCanvas.cellAt(posX,posY-rise+(row*12<<10))!=0)return false;
                    row++;
                }
                if((flags&1)==0)posX+=ahead<<10;
                else posX-=ahead<<10;
                snapToColumnMid();
                posY-=rise;
                snapToRowBottom();
                setState(32);
                return true;
            }
            ahead-=12;
        }while(ahead>0);
        return false;
    }
    final boolean tryEnterSlope(int x,int y)
    {
        if(GameCanvas.paused)return true;
        int tile;
        // Tile 6 ends in state 35 when facing bit set, tile 7 when it is clear; the other facing
        // gets 36. The unit is first lifted to the top of a run of same-typed tiles. True once the
        // unit is on the slope, as the callers expect.
        if((tile=GameCanvas.cellAt(x,y))==6)
        {
            int step;
            // The probe point becomes the position before snapping, so a caller passing posY +
            // 1024 moves the unit onto the slope cell under its feet.
            posX=x;posY=y;
            snapToColumnMid();
            snapToRowMid();
            posY-=1024;
            for(step=12<<10;GameCanvas.cellAt(posX,posY-step)==tile;)posY-=step;
            if((flags&1)!=0){setState(35);return true;}
        }else if(tile==7)
        {
            int step;
            posX=x;posY=y;
            snapToColumnMid();
            snapToRowMid();
            posY-=1024;
            for(step=12<<10;GameCanvas.cellAt(posX,posY-step)==tile;)posY-=step;
            if((flags&1)==0){setState(35);return true;}
        }else return false;
        setState(36);
        return true;
    }
    /**
     * Catches a type 3 cell at height y; callers pass three rows above the feet, or one row below
     * from state 32. The unit moves to y and then to the row's top edge, because snapToRowTop
     * leaves it 1024 above the edge and the 1024 is added back. It holds animation 39 before state
     * 40.
     */
    private boolean tryGrabBar(int y)
    {
        if(grabDelay>0)return false;
        // Refused when more than nine tiles (108<<10) below startRow.
        if(y-startRow>108<<10)return false;
        if(GameCanvas.cellAt(posX,y)==3)
        {
            posY=y;
            snapToRowTop();
            posY+=1024;
            setStateWith(40,39,0);
            return true;
        }
        return false;
    }
    /**
     * Chooses the player's attack from the monsters within range horizontally and one row
     * vertically. behind collects the nearest faced unit with a clear path, ahead the nearest
     * unfaced one, and target prefers behind. The tests run in this order: both sides close,
     * power1Timer, a params[0] 52 unit, the engage roll, powerLevel 2 shots, powerLevel 1, then a
     * random attackChoices pair. It returns true whenever a state was set. With idleFallback false
     * and neither a target nor a params[0] 52 unit it returns false.
     */
    final boolean seekTarget(int range,boolean idleFallback)
    {
        if(GameCanvas.paused)return true;
        Unit behind=null,ahead=null,special=null;
        for(int index=0;index<GameCanvas.monsterCount;index++)
        {
            Unit other;
            if((other=GameCanvas.monsters[index])!=null)
            {
                int dx,dy;
                dx=Math.abs(posX-other.posX);
                dy=Math.abs(posY-other.posY);
                
                if(dx>range||dy>12<<10)continue;
                // A params[0] 52 unit is remembered whether or not it is hittable, and it is never
                // made the target.
                if(other.params[0]==52){special=other;continue;}
                if(!other.isHittable())continue;
                if(isPathClear(posX,posY,other.posX,other.posY,36,false))
                {
                    if(isFacing(other))
                    {
                        if(behind!=null)
                        {
                            // The smaller horizontal distance wins; on a tie the unit found first
                            // is kept.
                            if(Math.abs(posX-behind.posX)>dx)behind=other;
                        }else behind=other;
                    }else{
                        if(ahead!=null)
                        {
                            if(Math.abs(posX-ahead.posX)>dx)ahead=other;
                        }else ahead=other;
                    }
                }
            }
        }
        if(behind!=null&&ahead!=null)
        {
            // A candidate on each side, both within 36 px of the player, gives state 49 before any
            // timer or power is considered.
            if(behind.distanceToPlayer()<36<<10&&ahead.distanceToPlayer()<36<<10)
            {
                setState(49);return true;
            }
        }
        Unit target=behind;
        if(behind==null)target=ahead;
        // With power1Timer running, the target is finished with state 61 when it is within 36 px;
        // farther away it is sent command 90 first.
        if(target!=null&&power1Timer>0)
        {
            targetUnit=target;
            faceTowards(targetUnit);
            if(target.distanceToPlayer()<=36<<10)setState(61);
            else{
                // approachRange and resumeState hold the same range and state the in-range branch
                // would use. State 66 is entered instead.
                targetUnit.sendCommand(90);approachRange=36<<10;approachTarget=target;
                setState(66);resumeState=61;
            }
            return true;
        }
        // Reached only without a power1Timer target. The params[0] 52 unit is approached to within
        // 12 px, and then state 0 resumes.
        if(special!=null)
        {
            faceTowards(special);
            approachRange=12<<10;
            approachTarget=special;
            setState(66);resumeState=0;
            return true;
        }
        // The sign bit is masked off, so the roll is 0..100. skillRates[1] acts as a percent
        // chance, and 100 or more always engages.
        boolean engage=(GameCanvas.random.nextInt()&0x7fffffff)%101<=skillRates[1];
        if(!engage&&target!=null)
        {
            if(GameCanvas.rectsOverlap(getZone(),target.getZone()))engage=true;
        }
        // Any positive power3Timer vetoes engaging, even when the same zone or the roll allowed it.
        engage=power3Timer>0?false:engage;
        if(target!=null&&engage)
        {
            faceTowards(target);
            if(target.distanceToPlayer()<=engageRange)
            {
                setState(45);
            }else{
                approachRange=engageRange;approachTarget=target;
                setState(66);resumeState=45;
            }
            return true;
        }
        if(powerLevel>=2&&powerUses>0&&target==null)
        {
            if(idleFallback)setState(56);
            return idleFallback;
        }
        // powerLevel 1 with uses left closes to chaseLimit and then attacks with state 64, which
        // spends one use when its animation ends.
        if(powerLevel==1&&powerUses>0&&target!=null)
        {
            if(target.distanceToPlayer()<chaseLimit)setState(64);
            else{
                faceTowards(target);
                approachRange=chaseLimit;approachTarget=target;
                setState(66);resumeState=64;
            }
            return true;
        }
        // The % binds before <<, so choice is 0, 2 or 4. attackChoices is read as (range, state) pairs
        // at choice and choice+1.
        int choice=(GameCanvas.random.nextInt()&0x7fffffff)%3<<1;
        if(target==null)
        {
            if(idleFallback)setState(attackChoices[choice+1]);
            return idleFallback;
        }
        faceTowards(target);
        // Choices 2 and 4 both hold chaseLimit and state 51. They fall back to choice 0
        // (bossTrigger, state 63) when the path to the point landingOffset px along the target's
        // facing is blocked.
        if(choice!=0)
        {
            int landing=target.offsetAhead(landingOffset);
            if(!isPathClear(posX,posY,landing,posY,36,false))choice=0;
        }
        // Inside the range the attack starts at once. Farther away, state 66 walks until
        // approachTarget is within that range and then enters the pair's state.
        if(target.distanceToPlayer()<=attackChoices[choice])
        {
            setState(attackChoices[choice+1]);
        }else{
            approachRange=attackChoices[choice];
            approachTarget=target;
            setState(66);
            resumeState=attackChoices[choice+1];
        }
        return true;
    }
    /**
     * Attack entry used by the idle, slope, slide and other states. autoMode and scenes refuse.
     * power3Timer lets seekTarget run without input over 180224 (44<<12), and goes on to the key
     * checks when nothing is found. Otherwise bit 5 or 16 of pressedKeys is needed, and without
     * power1Timer tryTakeWeapon gets an 80 percent try before seekTarget.
     */
    final boolean tryAttack()
    {
        if(GameCanvas.paused)return true;
        if(autoMode)return false;
        if(scriptIndex>=0)return false;
        if(power3Timer>0&&seekTarget(44<<12,false))return true;
        // Without bit 5 or 16 of pressedKeys, only the power3Timer path can attack.
        if(((pressedKeys&0x10020)==0))return false;
        if(power1Timer>0)return seekTarget(84<<10,true);
        if(tryTakeWeapon(80))return true;
        return seekTarget(84<<10,true);
    }
    /**
     * Handles the 0x400004 keys from state 0. It first seizes a unit near the point 24 px ahead.
     * Next it tries a type 5 cell overhead or one cell ahead, then ledges at 0, 12 and 24 px
     * ahead, in that order. It returns true at the first one that applies; scenes refuse and
     * paused reports handled.
     */
    final boolean tryGrabOrClimb()
    {
        if(GameCanvas.paused)return true;
        if(scriptIndex>=0)return false;
        int reach=offsetAhead(12*2);
        for(int index=0;index<GameCanvas.monsterCount;index++)
        {
            Unit other;
            // A monster qualifies when it is not the leader, is hittable, has a clear path and is
            // within one cell of the point 24 px ahead on both axes; the first one in the list is
            // taken.
            if((other=GameCanvas.monsters[index])!=null&&other!=leader&&isPathClear(posX,posY,other.posX,other.posY,36,false)&&other.isHittable()&&Math.abs(reach-other.posX)<12<<10&&Math.abs(posY-other.posY)<12<<10)
            {
                targetUnit=other;
                setState(42);
                // The seized unit takes the player's facing bit and position and is sent command
                // 8. Seizing raises berserkCount by skillRates[2] plus rageBonus[0].
                if((flags&1)==0)targetUnit.flags&=~1;
                else targetUnit.flags|=1;
                targetUnit.posX=posX;targetUnit.posY=posY;
                targetUnit.sendCommand(8);
                raiseBerserkCount(skillRates[2]+rageBonus[0]);
                return true;
            }
        }
        // A type 5 cell one row up, or one row up and 12 px ahead, is entered through hold
        // animation 25 and then state 24, but not while an arena is locked.
        if(GameCanvas.cellAt(posX,posY-12288)==5&&!GameCanvas.arenaLocked)
        {
            setStateWith(24,25,0);
            return true;
        }
        int front;
        if(GameCanvas.cellAt(front=offsetAhead(12),posY-12288)==5&&!GameCanvas.arenaLocked)
        {
            posX=front;
            setStateWith(24,25,0);
            return true;
        }
        int ledge;
        // A ledge found at 0 or 24 px is first shifted one column back or forward, which puts it
        // 12 px ahead, as in the findLedge(12) case. Rows 0 to 2 use hold animations 29 to 31, and
        // row 0 only counts at 12 px. Taller ledges set floorY and rise through state 30 after
        // hold animation 17.
        if((ledge=findLedge(0))>0)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if((flags&1)==0)posX-=12<<10;
            else posX+=12<<10;
            if(ledge==1)setStateWith(0,30,0);
            else if(ledge==2)setStateWith(0,31,0);
            else{
                floorY=posY-rise;
                setStateWith(30,17,0);
            }
            return true;
        }
        if((ledge=findLedge(12))!=-1)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if(ledge==0)setStateWith(0,29,0);
            else if(ledge==1)setStateWith(0,30,0);
            else if(ledge==2)setStateWith(0,31,0);
            else{
                floorY=posY-rise;
                setStateWith(30,17,0);
            }
            return true;
        }
        if((ledge=findLedge(24))>0)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if((flags&1)==0)posX+=12<<10;
            else posX-=12<<10;
            if(ledge==1)setStateWith(0,30,0);
            else if(ledge==2)setStateWith(0,31,0);
            else{
                floorY=posY-rise;
                setStateWith(30,17,0);
            }
            return true;
        }
        return false;
    }
    /**
     * Starts roll state 7 from a key press. Bit 7 (outside autoMode) rolls with facing bit 0 set,
     * and bit 9 with it clear; bit 7 is checked first. Scenes refuse and paused reports handled.
     */
    final boolean tryRoll()
    {
        if(GameCanvas.paused)return true;
        if(scriptIndex>=0)return false;
        if(!autoMode&&(pressedKeys&128)!=0)
        {
            rollByKey=true;
            flags|=1;
            setState(7);
            return true;
        }
        if((pressedKeys&1<<9)!=0)
        {
            rollByKey=true;
            flags&=~1;
            setState(7);
            return true;
        }
        return false;
    }
    
    private boolean tickRecover()
    {
        // -1 means unarmed. A zero heldKeys arms the timer at 3, and bit 8 or 24 while it is
        // armed fires state 23 and disarms it.
        if(graceTimer==-1&&heldKeys==0)
        {
            graceTimer=3;
            return false;
        }
        // updateBase lowers graceTimer before this runs, so after the arming tick the keys must
        // come within the next two ticks, while it reads 2 or 1.
        if(graceTimer>0&&(heldKeys&(1<<24|1<<8))!=0)
        {
            flags&=~1024;
            setState(23);
            graceTimer=-1;
            return true;
        }
        return false;
    }
    /**
     * Looks for a unit to take from: the first other monster with a clear path, non-zero
     * params[11] of at least powerLevel, and within 24 px of the player. It also needs a clear
     * path sideOffset px behind the player with something half a cell under it. The unit must then
     * be hittable, pass the chance roll and be in front of the player. The player takes its level
     * and uses, and the unit goes into command 16 beside it.
     */
    final boolean tryTakeWeapon(int chance)
    {
        if(GameCanvas.paused)return true;
        Unit found=null,other;
        for(int index=0;index<GameCanvas.monsterCount;index++)
        {
            if((other=GameCanvas.monsters[index])!=null&&other!=this)
            {
                if(isPathClear(posX,posY,other.posX,other.posY,36,false)){
                    int back=offsetAhead(-sideOffset);
                    if(isPathClear(posX,posY,back,posY,36,false)&&GameCanvas.cellAt(back,posY+6144)!=0)
                        if(other.params[11]>=powerLevel&&other.params[11]!=0&&other.distanceToPlayer()<24<<10)
                        {
                            found=other;break;
                        }
                }
            }
        }
        if(found==null)return false;
        if(!found.isHittable())return false;
        // chance is a percent: 80 passes on rolls 0 to 80, which is 81 of the 101 possible values.
        if(((GameCanvas.random.nextInt()&0x7fffffff)%101)>chance)return false;
        if((posX>found.posX&&(flags&1)==0||posX<found.posX&&(flags&1)!=0))return false;
        // setPower takes the unit's params[11] as the level and params[12] as the number of uses.
        setState(69);setPower(found.params[11],found.params[12]);
        // Clearing params[11] keeps the same unit from being used again until it is set again.
        found.params[11]=0;
        found.sendCommand(16);found.posX=posX;
        if((flags&1)==0)found.flags|=1;
        else found.flags&=~1;
        targetUnit=found;
        found.params[3]=100;return true;
    }
    /**
     * Applies an attack at each hit point of the current frame. The pointX and pointY offsets are
     * mirrored by bit 0 and bit 1, scaled to fixed point, and passed to applyAttacks with the
     * strength and a rage of skillRates[2] plus rageBonus[0]. It returns null, including when
     * paused or when the frame has no points.
     */
    final Unit hitAtFramePoints(int strength)
    {
        if(GameCanvas.paused)return null;
        SpriteSet def=GameCanvas.frameSets[frameSetIndex];
        short shape=def.animFrames[animId][frame];
        int x,y;
        if(def.pointX[shape]==null)return null;
        for(int index=0;index<def.pointX[shape].length;index++){
            if((this.flags&1)==0){x=posX+(def.pointX[shape][index]<<10);}
            else{x=posX-(def.pointX[shape][index]<<10);}
            if((this.flags&2)==0){y=posY+(def.pointY[shape][index]<<10);}
            else{y=posY-(def.pointY[shape][index]<<10);}
            applyAttacks(x,y,strength,skillRates[2]+rageBonus[0],this);
        }
        return null;
    }
    /**
     * True only in states 7, 15, 16 and 53. It reads the shared state, so calling it from enemy
     * code tests the player.
     */
    private static boolean isPlayerCrouched()
    {
        if(state!=7&&state!=15&&state!=16&&state!=53)return false;return true;
    }
    /**
     * Finds the first hittable monster within a cell of the point 12 px ahead. Its landing point
     * is landingOffset px forward or back, depending on whether it faces the player. If that path
     * is blocked the method stops with false without trying other monsters. Otherwise the player
     * holds animation 36, the target takes 10 damage and command 14.
     */
    final boolean tryPush()
    {
        if(GameCanvas.paused)return true;
        int reach=offsetAhead(12),landing;
        for(int index=0;index<GameCanvas.monsterCount;index++)
        {
            Unit other;
            if((other=GameCanvas.monsters[index])!=null&&other.isHittable())
            {
                if(Math.abs(reach-other.posX)<12<<10&&Math.abs(posY-other.posY)<12<<10)
                {
                    if(other.isFacing(this))landing=other.offsetAhead(landingOffset);
                    else landing=other.offsetAhead(-landingOffset);
                    if(!isPathClear(posX,posY,landing,posY,36,false))return false;
                    
                    targetUnit=other;
                    setStateWith(0,36,0);
                    targetUnit.faceTowards(this);
                    targetUnit.takeDamage(10);
                    targetUnit.sendCommand(14);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Consecutive ticks that forward was held in state 1; at maxHolds the walk becomes state 2.
     */
    private static int walkTicks;
    static int playerHealth;
    static int power2Timer;
    /**
     * Set to 5 by takeDamage when shieldOnHit is on. While it is positive the player refuses
     * damage and enemy frame hits are skipped.
     */
    private static int shieldTimer;
    /**
     * Ticks left in state 43 before the held unit is released.
     */
    private static int returnDelay;
    /**
     * Each updateMonster ORs in its isTouchingPlayer result, and the end of updateBase clears it,
     * so it covers the enemies updated since the player's last full tick.
     */
    private static boolean touchedPlayer;
    /**
     * Horizontal speed in states 75 and 76, clamped to 6144 either way; slideAccel is the change
     * per tick in 76.
     */
    private static int slideSpeed;
    private static int slideAccel;
    /**
     * Half the length of animation 6, set by the kind 0 constructor.
     */
    private static int maxHolds;
    /**
     * dropColumn and dropRow are animation 15's summed X and Y offsets, which state 3 uses to
     * predict where a jump lands.
     */
    private static int dropColumn;
    private static int dropRow;
    /**
     * posY when state 101 began; the sink stops three rows below it.
     */
    private static int triggerRow;
    /**
     * The distance at which state 91 starts its attack on the leader; it is also the range of
     * attackChoices' first pair.
     */
    private static int bossTrigger;
    private static int idleDelay;
    static int berserkCount;
    static int comboTimer;
    static int comboCount;
    /**
     * The X where a scripted walk (state 1 with scriptIndex set) stops; runEvent case 0 writes it.
     */
    private static int walkTargetX;
    /**
     * Ticks spent in the listed autoMode states. spawnPursuer compares it with waitLimit and its
     * thirds.
     */
    static int waitTicks;
    /**
     * Scene id of the kind 107 zone that restarts when a params[1] 4 unit's health reaches 0; 255
     * means none.
     */
    static short leaderScript;
    /**
     * Per-command latch that sendCommand clears. Command 19 uses it so the player is seized only
     * once.
     */
    private boolean acted;
    private int prevY;
    /**
     * Starts true so the first getBounds computes the box. Code that moves the unit sets it to
     * invalidate the cached box.
     */
    private boolean positionChanged = true;
    private boolean animationFinished;
    short layer;
    private byte animTicks;
    /**
     * Unique id taken from slotCount. findActor, shots' params[2] and kind 97 links all refer to
     * units by this value.
     */
    short serial;
    static Unit player;
    static short slotCount;
    static int elapsedTotal;
    /**
     * Ring buffer of 50 positions, filled in autoMode whenever posX passes the last stored X.
     * historyIndex is -1 until the first entry.
     */
    private static int[] historyX;
    private static int[] historyY;
    private static int historyIndex;
    /**
     * Arena centre in pixels, set by initArena; leftLaneX and rightLaneX lie 60 px to either side.
     */
    private static int arenaCenterX;
    /**
     * Set when the player crosses arenaCenterX in state 80. It stops takeDamage from killing,
     * picks the exit marker layout, and makes enterArena bring the gates back.
     */
    static boolean exitReached;
    /**
     * The two gate units. enterArena places them, and drawConnections links them to their lanes.
     */
    static Unit leftGate;
    static Unit rightGate;
    /**
     * showGhost sets ghostVisible, and hideGhost clears it and sets autoMode2 in its place.
     */
    static boolean ghostVisible;
    static boolean autoMode2;
    static int fallbackTimer;
    static int animTimer;
    static boolean cinematic;
    static short[] scriptTriggers;
    static Unit lastEnemy;
    private static byte phaseFlag;
    private static byte phaseCounter;
    /**
     * State 84 sets bit 2 for the left gate and bit 1 for the right one; triggerZone kind 109
     * clears it at the exit.
     */
    static int collectedFlags;

    /**
     * One player tick. It copies input, runs the level-end countdown, undoes moves out of bounds,
     * records autoMode history, handles death, combo input and the power timers, then runs one
     * case of the state switch. setState inside a case changes the shared state, but the rest of
     * that case keeps using forwardKeys and tile as computed before the switch.
     */
    final void updateBase() {
        if (GameCanvas.paused) {
            return;
        }
        // Input is read once per tick. clearKeys zeroes these copies along with GameCanvas's.
        heldKeys = GameCanvas.currentKeys;
        pressedKeys = GameCanvas.keysPressed;
        // State 100 never advances the state machine. It waits for the animation and bonus
        // below 0, then resets the level.
        if (state == 100) {
            tickLevelEnd(false);
            if (isAnimationFinished() && bonus < 0) {
                // startLevelEnd sets bonus to 24, so from the next tick tickLevelEnd counts the
                // defeat down and this branch fires only once.
                startLevelEnd(false);
            }
            return;
        }
        // A win countdown keeps the player in state 0 until it ends. A defeat never gets here,
        // because state 100 returned above.
        if (tickLevelEnd(true)) {
            setState(0);
            return;
        }

        // Roll back to the previous position when frozen outside the allowed states or out of bounds
        if (touchedPlayer && (state < 80 || state > 87) && (state < 35 || state > 37)
                || this.posX <= 0 || this.posX >= 12288 * GameCanvas.mapWidth
                || GameCanvas.arenaLocked &&
                   (this.posX <= GameCanvas.arenaLeft << 10 || this.posX >= GameCanvas.arenaRight << 10)) {
            this.posX = this.prevX;
            this.posY = this.prevY;
            // An approach in state 66 is abandoned when its move was undone.
            if (state == 66) {
                setState(0);
            }
        }
        if (autoMode) {
            // The historyIndex == -1 test must come first so historyX[-1] is never read. A new slot is
            // written only when posX passes the last recorded X. The cursor wraps to 0 at the
            // array length, so the oldest entries are overwritten.
            if (historyIndex == -1 || this.posX > historyX[historyIndex]) {
                if (++historyIndex == historyX.length) {
                    historyIndex = 0;
                }
                historyX[historyIndex] = this.posX;
                historyY[historyIndex] = this.posY;
            }
        }
        // Health is checked after the rollback. setState(100) starts animation 100, and animation
        // 28 replaces it at once.
        if (playerHealth <= 0) {
            setState(100);
            setAnimation(28);
            return;
        }
        // Key bit 11 buys the next combo level while no power timer runs and berserkCount covers
        // 60 per level: the first press needs 60, and a second within the 20-tick window needs
        // 120. Each press restarts comboTimer, and the power starts when the timer reaches 0.
        if ((pressedKeys & 2048) != 0) {
            if (power1Timer == 0 && power2Timer == 0 && power3Timer == 0 &&
                    ((comboCount + 1) * 60 <= berserkCount)) {
                comboCount++;
                comboTimer = 20;
            }
        }
        if (comboTimer > 0) {
            if (--comboTimer == 0) {
                // The power depends on how many presses were counted: 1 gives power1Timer 150, 2
                // gives power2Timer 100 with bossMode, and 3 gives power3Timer 200.
                switch (comboCount) {
                case 1:
                    power1Timer = 150;
                    break;
                case 2:
                    power2Timer = 100;
                    bossMode = true;
                    break;
                case 3:
                    power3Timer = 200;
                    break;
                }
            }
        }
        // waitTicks counts the ticks spent in these five states while a wave runs.
        if (autoMode) {
            switch (state) {
            case 0:
            case 15:
            case 16:
            case 30:
            case 32:
                waitTicks++;
                break;
            }
        }
        // Unlike grabDelay and shieldTimer, graceTimer is decremented while it is 0 and so can
        // settle at -1. The != 0 tests below treat -1 as still running.
        if (graceTimer >= 0) {
            graceTimer--;
        }
        if (grabDelay > 0) {
            grabDelay--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        if (power1Timer > 0) {
            if (--power1Timer == 0) {
                // The 60 paid for level 1 is taken from berserkCount only when the escape effect runs
                // out.
                berserkCount -= 60;
                comboCount = 0;
            }
        }
        if (power2Timer > 0) {
            if (--power2Timer == 0) {
                // While a wave runs, power2Timer running out ends it with dialog 136, and a leader
                // still in command 90 is sent command 4.
                if (waveActive) {
                    GameCanvas.showDialog(new int[]{136}, 1000, false);
                    waveActive = false;
                    fallbackTimer = 0;
                    berserkCount = 120;
                    if ((leader != null) && (leader.params[0] == 90)) {
                        leader.sendCommand(4);
                    }
                } else {
                    // Without an active wave, the 120 that level 2 costs is charged on expiry. If
                    // a wave was active, berserkCount is set to 120 instead of reduced.
                    berserkCount -= 120;
                }
                bossMode = false;
                comboCount = 0;
            }
        }
        if (power3Timer > 0) {
            power3Timer--;
            // This reads leader whenever waveActive is true, so leader must be set for the
            // whole wave. The freeze ends early once params[2] drops more than 150 below params[16].
            if (waveActive && (leader.params[2] <
                               (leader.params[16] - 150))) {
                power3Timer = 0;
            }
            if (power3Timer == 0) {
                if (waveActive) {
                    GameCanvas.showDialog(new int[]{149}, 1000, false);
                    waveActive = false;
                    fallbackTimer = 0;
                    berserkCount = 180;
                } else {
                    // Without an active wave, the 180 that level 3 costs is charged here. If a
                    // wave was active, berserkCount is set to 180 instead.
                    berserkCount -= 180;
                }
                comboCount = 0;
            }
        }

        int forwardKeys;
        int backwardKeys;
        // These are the same masks chooseAction uses, 0x100040 and 0x40010 written in decimal,
        // swapped by the facing bit.
        if ((this.flags & 1) == 0) {
            forwardKeys = 1048640;
            backwardKeys = 262160;
        } else {
            forwardKeys = 262160;
            backwardKeys = 1048640;
        }

        // The tile under the current position is read once, after any rollback. Cases that move
        // posY call cellAt again rather than rely on this value.
        int tile = GameCanvas.cellAt(this.posX, this.posY);
        switch (state) {
        case 0:
            // idleDelay counts down every tick. When it is 0 at the end of a loop, animation 4
            // plays once and a new delay of 50 to 100 ticks is drawn; otherwise animation 0 is
            // restored.
            if (idleDelay > 0) {
                idleDelay--;
            }
            if (isAnimationFinished()) {
                if (idleDelay == 0) {
                    setAnimation(4);
                    idleDelay = 50 + ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 51);
                } else {
                    setAnimation(0);
                }
            }
            // In autoMode the idle player starts running at once unless a wall stands in the three
            // rows 20 px ahead.
            if (autoMode) {
                if (!isWallAhead(3)) {
                    setState(2);
                    break;
                }
            }
            // spawnPursuer runs only during a wave. Each later call runs only if the earlier ones
            // returned false.
            if ((autoMode && (spawnPursuer(16))) || tryAttack() ||
                    tryRoll()) {
                break;
            }
            // Only one of these actions is tried per tick, in the order 0x400004, 0x1000100,
            // forward.
            if ((heldKeys & 4194308) != 0) {
                if (tryGrabOrClimb()) {
                    break;
                }
            } else if ((heldKeys & 16777472) != 0) {
                // A type 5 cell one row and one pixel below lets the player drop into it through
                // hold animation 24 and state 24, unless an arena is locked.
                if (GameCanvas.cellAt(this.posX, this.posY + 13312) == 5) {
                    if (!GameCanvas.arenaLocked) {
                        snapToColumnMid();
                        setStateWith(24, 24, 0);
                        break;
                    }
                }
            } else if ((heldKeys & forwardKeys) != 0) {
                if (tryPush()) {
                    break;
                }
            }
            // autoMode has no back choice, so the player cannot turn. Outside it, back turns and
            // plays state 8, and 0x1000100 goes to 15 instead of 16.
            if (autoMode) {
                chooseAction(3, 16, 2, -1, -1);
            } else {
                chooseAction(3, 15, 1, 8, -1);
            }
            // Wall and ground checks are skipped while a vertical key is held; tryDodge runs every
            // idle tick regardless.
            if (((heldKeys & 4194308) == 0) &&
                    ((heldKeys & 16777472) == 0)) {
                if (!stopAtWall(0)) {
                    checkGround();
                }
            }
            tryDodge();
            break;
        case 1:
            // In a scene the walk ends at a wall, or once posX reaches walkTargetX in the facing
            // direction.
            if (scriptIndex >= 0) {
                if (!stopAtWall(0) && ((((this.flags & 1) == 0) &&
                        (walkTargetX <= this.posX)) ||
                        (((this.flags & 1) != 0) &&
                         (walkTargetX >= this.posX)))) {
                    setState(0);
                }
                break;
            }
            // walkTicks counts consecutive ticks with forward held, and each of those ticks
            // refills graceTimer to 3.
            if ((heldKeys & forwardKeys) == 0) {
                walkTicks = 0;
            } else {
                walkTicks++;
                graceTimer = 3;
            }
            // Holding forward for maxHolds ticks, half of animation 6, turns the walk into state
            // 2.
            if (walkTicks >= maxHolds) {
                setState(2);
                if (!stopAtWall(0)) {
                    checkGround();
                }
                break;
            }
            // After forward is released, graceTimer keeps the walk going: it reads 2, 1 and then 0
            // on the following ticks, and the walk ends at 0.
            if (graceTimer != 0) {
                if (isAnimationFinished()) {
                    chooseAction(3, -1, 2, 1, 0);
                }
                if (!stopAtWall(0)) {
                    checkGround();
                }
                break;
            }
            setState(0);
            break;
        case 2:
            // In autoMode the run does not end by itself. With none -1, chooseAction keeps state 2
            // unless 0x400004 (state 3) or 0x1000100 (state 7) is held.
            if (autoMode) {
                chooseAction(3, 7, 2, -1, -1);
                if (!stopAtWall(0)) {
                    checkGround();
                }
                break;
            }
            if (((heldKeys & forwardKeys) != 0)) {
                graceTimer = 3;
            } else if ((ghostVisible) || autoMode2) {
                graceTimer = 0;
            }
            if (graceTimer != 0) {
                if (isAnimationFinished()) {
                    chooseAction(3, -1, 2, 1, 0);
                }
                if (!stopAtWall(0)) {
                    checkGround();
                }
                break;
            }
            setState(0);
            break;
        case 3:
            // The tile under the feet, read at the start of the tick, is checked first for a type
            // 5 cell, a ladder (type 2) or a slide (type 4).
            if (tile == 5) {
                if (!GameCanvas.arenaLocked) {
                    setState(24);
                    break;
                }
            } else if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startSlide();
                break;
            }
            // A bar three rows up is caught first. Otherwise, when the animation ends, checkFree
            // tests whether the spot that animation 15's total movement reaches is a step to land
            // on (state 5). If it is not, state 10 starts with startRow reset to the current
            // height.
            if (!tryGrabBar(this.posY - 36864)) {
                if (isAnimationFinished()) {
                    if (checkFree(offsetAhead(dropColumn),
                                  this.posY + ((dropRow + 1) << 10))) {
                        setState(5);
                        stopAtWall(6);
                        return;
                    }
                    startRow = this.posY;
                    setState(10);
                    if (!tryGrabLedge()) {
                        stopAtWall(6);
                    }
                    if (GameCanvas.cellAt(this.posX, this.posY) == 4) {
                        startSlide();
                    }
                    return;
                }
                // Mid-animation, a type 5 cell one row up is entered and the player moves up that
                // row.
                if (GameCanvas.cellAt(this.posX, this.posY - 12288) == 5) {
                    if (!GameCanvas.arenaLocked) {
                        this.posY -= 12288;
                        setState(24);
                        break;
                    }
                }
                if (!tryGrabLedge()) {
                    stopAtWall(6);
                }
            }
            break;
        case 5:
            // tryHitBlock may switch to state 50; the rest of this case still runs in the same
            // tick.
            tryHitBlock(false);
            if (isAnimationFinished()) {
                setState(0);
                break;
            }
            if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startSlide();
                break;
            }
            if (!tryGrabLedge()) {
                stopAtWall(6);
            }
            break;
        case 6:
            tryHitBlock(false);
            // Inside a solid cell the horizontal move is undone and the player stands on the
            // floor.
            if (GameCanvas.cellAt(this.posX, this.posY) == 1) {
                this.posX = this.prevX;
                snapToFloor();
                setState(0);
                break;
            }
            // The fall moves one row per tick. After the slope check at the current position, posY
            // moves down a row and tileAhead is the cell there.
            if (!tryEnterSlope(this.posX, this.posY)) {
                this.posY += 12288;
                int tileAhead = GameCanvas.cellAt(this.posX, this.posY);
                if (!tryGrabBar(this.posY - 36864)) {
                    if (tryEnterSlope(this.posX, this.posY)) {
                        break;
                    }
                    if (tileAhead == 2) {
                        climbStep = 0;
                        setState(70);
                        break;
                    }
                }
                // This tests tile, which was read before the row was added.
                if (tile == 4) {
                    startSlide();
                    break;
                }
                // Landing on any cell other than empty, 3 or 5 ends the fall.
                if ((tileAhead != 3) && (tileAhead != 0) &&
                        (tileAhead != 5)) {
                    // The fall height is measured from startRow in 1024-unit steps. Under 120,
                    // which is 122880 or ten 12288 rows, the unit lands normally. At 120 or more
                    // it goes through takeDamage instead.
                    if ((this.posY - startRow) >> 10 < 120) {
                        if (!autoMode) {
                            setStateWith(0, 9, 3);
                        } else {
                            setState(0);
                        }
                    } else {
                        takeDamage(playerHealth);
                    }
                    snapToRowTop();
                }
                // The ledge grab is tried on every falling tick, including the landing tick.
                tryGrabLedge();
            }
            break;
        case 7:
            if (autoMode) {
                // In autoMode, pressing 0x400004 mid-roll jumps. At the animation's end, releasing
                // 0x1000100 runs on (state 2) when two... more precisely three rows ahead are
                // clear, or stands. Holding it restarts the roll unless a wall lies ahead.
                if ((pressedKeys & 4194308) != 0) {
                    setState(3);
                    break;
                }
                if (isAnimationFinished()) {
                    if (!((heldKeys & 16777472) != 0)) {
                        if (hasClearLane(3)) {
                            setState(2);
                            break;
                        }
                        setState(0);
                        break;
                    }
                    if (isWallAhead(2)) {
                        setState(0);
                        break;
                    }
                    resetAnimation();
                    break;
                }
                if (!stopAtWall(15)) {
                    checkGround();
                }
                break;
            }
            // Outside autoMode the roll ends in 15 when the animation ends, or when the facing's
            // keys are released and the roll did not come from a key. 0x100240 and 0x40090 are the
            // forward masks plus the tryRoll key that rolls that way: bit 9 for bit 0 clear, bit 7
            // for bit 0 set.
            if ((((this.flags & 1) == 0) && (heldKeys & 0x100240) == 0 &&
                    (!rollByKey)) ||
                    (((this.flags & 1) != 0) && (heldKeys & 0x40090) == 0 &&
                     (!rollByKey)) || isAnimationFinished()) {
                rollByKey = false;
                setState(15);
                break;
            }
            if (!stopAtWall(15)) {
                checkGround();
            }
            break;
        case 8:
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 9:
            // Same entry checks as state 3, but the animation's end simply stands the player.
            if (tile == 5) {
                if (!GameCanvas.arenaLocked) {
                    setState(24);
                    break;
                }
            } else if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startSlide();
                break;
            }
            if (!tryGrabBar(this.posY - 36864)) {
                // When the animation ends the player stands and checkGround runs, and the type 5
                // and ledge checks below still run in the same tick.
                if (isAnimationFinished()) {
                    setState(0);
                    checkGround();
                }
                if (GameCanvas.cellAt(this.posX, this.posY - 12288) == 5) {
                    if (!GameCanvas.arenaLocked) {
                        this.posY -= 12288;
                        setState(24);
                        break;
                    }
                }
                if (!tryGrabLedge()) {
                    stopAtWall(6);
                }
            }
            break;
        case 10:
            tryHitBlock(false);
            if (tile == 2) {
                climbStep = 0;
                setState(70);
                break;
            } else if (tile == 4) {
                startSlide();
                break;
            } else if (tile == 1) {
                if (GameCanvas.cellAt(this.posX, this.posY - 12288) != 1) {
                    snapToFloor();
                    if (!autoMode) {
                        setStateWith(0, 9, 3);
                    } else {
                        setState(0);
                    }
                    break;
                }
            }
            if (!tryGrabBar(this.posY - 36864)) {
                // At the animation's end the player moves down a row. Without a bar it falls with
                // grabDelay cleared, and startRow is put back because setState(6) overwrote it, so
                // the fall height still counts from where state 10 began.
                if (isAnimationFinished()) {
                    int savedStart = startRow;
                    this.posY += 12288;
                    if (!tryGrabBar(this.posY - 36864)) {
                        setState(6);
                        grabDelay = 0;
                        startRow = savedStart;
                    }
                    break;
                }
                if (!tryGrabLedge()) {
                    stopAtWall(6);
                }
            }
            break;
        case 15:
            // In autoMode, state 15 may hand over to the pursuer, and it rolls on when two rows
            // ahead are clear.
            if (autoMode) {
                if (spawnPursuer(5)) {
                    break;
                }
                if (hasClearLane(2)) {
                    rollByKey = false;
                    setState(7);
                    break;
                }
            } else if (((heldKeys & 65568) != 0) &&
                    ((!GameCanvas.leaderFight) || (!autoMode2))) {
                // Keys 0x10020 choose a shot (state 57) or state 53, except in a leader fight with
                // autoMode2.
                boolean blocked = false;
                for (int idx = 0; idx < GameCanvas.monsterCount; ++idx) {
                    Unit other;
                    if ((other = GameCanvas.monsters[idx]) != null) {
                        // Any listed unit within 36864 horizontally and 12288 vertically blocks
                        // state 57. State 57 also needs powerLevel of at least 2 and powerUses
                        // above 0.
                        if ((Math.abs(this.posX - other.posX) <= 36864) &&
                                (Math.abs(this.posY - other.posY) <= 12288)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if ((powerLevel >= 2) && (powerUses > 0) && !blocked) {
                    setState(57);
                } else {
                    setState(53);
                }
                break;
            }
            if (!tryRoll()) {
                if (((heldKeys & 16777472) != 0)) {
                    // The offsets -3 to 3 give (offset*12)/4 px, which is -9, -6, -3, 0, 3, 6 and
                    // 9, since integer division truncates toward zero. The first type 5 cell 13 px
                    // down, scanning from -9 upward, is entered.
                    for (int offset = -3; offset <= 3; ++offset) {
                        if (GameCanvas.cellAt(this.posX + (((offset * 12) /
                                                        4) << 10),
                                          this.posY + 13312) == 5) {
                            if (!GameCanvas.arenaLocked) {
                                this.posX += (((offset * 12) / 4) << 10);
                                snapToColumnMid();
                                setStateWith(24, 24, 0);
                                return;
                            }
                        }
                    }
                }
                // From 15, forward goes to 16, 0x400004 to 17, and back (outside autoMode) turns
                // and stays in 15.
                chooseAction(17, -1, 16, autoMode ? -1 : 15, -1);
                if (((heldKeys & 16777472) == 0) &&
                        ((heldKeys & 4194308) == 0)) {
                    if (!stopAtWall(15)) {
                        checkGround();
                    }
                }
                tryDodge();
            }
            break;
        case 16:
            // Mirrors state 2 for state 16: forward keeps graceTimer at 3, and each finished loop
            // restarts roll state 7 with rollByKey cleared.
            if (((heldKeys & forwardKeys) != 0)) {
                graceTimer = 3;
            }
            if (graceTimer != 0) {
                if (isAnimationFinished()) {
                    rollByKey = false;
                    setState(7);
                }
                if (!stopAtWall(15)) {
                    checkGround();
                }
                break;
            }
            setState(15);
            break;
        case 17:
            // Leaves after the animation ends or after three ticks of it, whichever comes first.
            if ((isAnimationFinished()) || (animTicks >= 3)) {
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
            stopAtWall(6);
            break;
        case 20:
            if (!tickRecover()) {
                chooseCoverAction();
                if (state != 20) {
                    // -1025 clears bit 1024, and only when chooseCoverAction has moved the unit out
                    // of state 20.
                    this.flags &= -1025;
                }
            }
            break;
        case 21:
            // If the cell three rows up is empty the player climbs out: up three rows onto the
            // floor, holding animation 22 before state 17.
            if (GameCanvas.cellAt(this.posX, this.posY - 36864) == 0) {
                this.posY -= 36864;
                snapToFloor();
                setStateWith(17, 22, 0);
            } else {
                chooseCoverAction();
            }
            break;
        case 22:
            if (!tickRecover()) {
                // A solid cell one row below is stepped down onto, with hold animation 19 before
                // state 0.
                if (GameCanvas.cellAt(this.posX, this.posY + 12288) == 1) {
                    this.posY += 12288;
                    snapToFloor();
                    setStateWith(0, 19, 0);
                } else {
                    chooseCoverAction();
                }
            }
            break;
        case 23:
            // Without input the cover choice is made again. With any key the player drops a row
            // per tick until it reaches a solid cell, then holds animation 23.
            if (heldKeys == 0) {
                chooseCoverAction();
            } else {
                this.posY += 12288;
                if (GameCanvas.cellAt(this.posX, this.posY) == 1) {
                    snapToRowTop();
                    this.flags &= -1025;
                    setStateWith(0, 23, 0);
                }
            }
            break;
        case 24:
            // State 24 follows a hold from setStateWith and moves straight on to 20, which sets
            // the freeze bit.
            setState(20);
            break;
        case 30:
            this.posY -= 12288;
            // Rising is 12288 per tick. An overshoot past floorY is clamped to it exactly.
            if (this.posY <= floorY) {
                snapToColumnMid();
                this.posY = floorY;
                setState(32);
            }
            break;
        case 31:
            if (isAnimationFinished()) {
                setState(32);
            }
            break;
        case 32:
            if (autoMode && spawnPursuer(6)) {
                return;
            }

            // Forward or 0x400004 climbs up. In autoMode it always uses hold 18 and then state 2.
            // Otherwise, a monster zone covering one row up at posX, sideX or midway blocks the
            // climb and plays state 46 instead.
            if ((heldKeys & (4194308 | forwardKeys)) != 0) {
                if (autoMode) {
                    setStateWith(2, 18, 0);
                } else {
                    boolean blocked = false;
                    int sideX;
                    if ((this.flags & 1) == 0) {
                        sideX = this.posX + sideOffset;
                    } else {
                        sideX = this.posX - sideOffset;
                    }

                    for (int idx = 0; idx < GameCanvas.monsterCount; ++idx) {
                        Unit other;
                        if ((other = GameCanvas.monsters[idx]) != null) {
                            // Three points one row toward -Y are checked: at posX, at sideX and
                            // midway. Setting idx to monsterCount ends the scan after the first hit.
                            if (other.zoneContains(this.posX, this.posY - 12288) ||
                                    other.zoneContains(sideX,
                                                    this.posY - 12288) ||
                                    other.zoneContains(
                                            (this.posX + sideX) >> 1,
                                            this.posY - 12288)) {
                                blocked = true;
                                idx = GameCanvas.monsterCount;
                            }
                        }
                    }

                    if (blocked) {
                        setState(46);
                    } else {
                        setStateWith(0, 18, 0);
                    }
                }
            } else if ((heldKeys & (16777472 | backwardKeys)) != 0) {
                // Down or back steps 20 px away from the facing. Back may catch a bar one row
                // below; otherwise the player drops three rows and falls, so startRow is recorded
                // at the lower height.
                if ((this.flags & 1) == 0) {
                    this.posX -= 20480;
                } else {
                    this.posX += 20480;
                }

                if ((heldKeys & backwardKeys) != 0) {
                    if (tryGrabBar(this.posY + 12288)) {
                        break;
                    }
                }

                this.posY += 36864;
                setState(6);
            }
            break;
        case 35:
            {
                // State 35 sets the freeze bit, so runTick does not advance this animation. It
                // moves only here while keys are held, and the horizontal distance of that frame's
                // offset is turned into an equal rise in posY.
                if ((heldKeys & (forwardKeys | 4194308)) != 0) {
                    int delta;
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                    advanceFrame();
                    delta = Math.abs(this.posX - this.prevX);
                    this.posY -= delta;
                } else if ((heldKeys & backwardKeys) != 0) {
                    this.flags ^= 1;
                    setState(36);
                }

                // Only after an enemy reported touching the player does the player strike. With a
                // hittable monster within a cell of the point 12 px ahead and one row up, it
                // enters 37 with animation 41 and comes back to 35 afterwards.
                if (touchedPlayer) {
                    int probeX = offsetAhead(12);
                    int probeY = this.posY - 12288;

                    for (int idx = 0; idx < GameCanvas.monsterCount; ++idx) {
                        Unit other;
                        if ((other = GameCanvas.monsters[idx]) != null) {
                            if (other.isHittable()) {
                                if ((Math.abs(probeX - other.posX) < 12288) &&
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

                // When neither this cell nor the one below is a slope tile, the player leaves the
                // slope: freeze bit cleared, 6 px forward, onto the floor, state 0.
                int tileHere = GameCanvas.cellAt(this.posX, this.posY);
                int tileBelow = GameCanvas.cellAt(this.posX, this.posY + 12288);
                if (((tileHere == 6) || (tileHere == 7)) ||
                        ((tileBelow == 6) || (tileBelow == 7))) {
                    break;
                }

                this.flags &= -1025;
                this.posX = offsetAhead(6);
                snapToFloor();
                setState(0);
                break;
            }
        case 36:
            {
                // Mirrors state 35 going down: forward moves posY down by the frame's horizontal
                // step, back turns into 35, and 0x400004 jumps with state 3.
                if ((heldKeys & forwardKeys) != 0) {
                    int delta;
                    this.prevX = this.posX;
                    this.prevY = this.posY;
                    advanceFrame();
                    delta = Math.abs(this.posX - this.prevX);
                    this.posY += delta;
                } else if ((heldKeys & backwardKeys) != 0) {
                    this.flags ^= 1;
                    setState(35);
                } else if ((heldKeys & 4194308) != 0) {
                    this.flags &= -1025;
                    setState(3);
                }

                if (touchedPlayer) {
                    int probeX = offsetAhead(12);
                    int probeY = this.posY + 12288;

                    for (int idx = 0; idx < GameCanvas.monsterCount; ++idx) {
                        Unit other;
                        if ((other = GameCanvas.monsters[idx]) != null) {
                            if (other.isHittable()) {
                                if ((Math.abs(probeX - other.posX) < 12288) &&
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

                int tileHere = GameCanvas.cellAt(this.posX, this.posY);
                int tileBelow = GameCanvas.cellAt(this.posX, this.posY + 12288);
                if (((tileHere == 6) || (tileHere == 7)) ||
                        ((tileBelow == 6) || (tileBelow == 7))) {
                    break;
                }

                this.flags &= -1025;
                this.posX = offsetAhead(6);
                snapToFloor();
                setState(0);
                break;
            }
        case 37:
            // Strength 20 hits are applied on every tick of the animation, and resumeState returns
            // to the slope state that started it.
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(resumeState);
                resumeState = -1;
            }
            break;
        case 40:
            // On a bar, 0x1000100 drops the player: posY moves three rows down and startRow
            // follows. Either horizontal key moves to 41, with back turning first.
            chooseAction(-1, 6, 41, 41, -1);
            if (state == 6) {
                this.posY += 36864;
                startRow = this.posY;
            }
            break;
        case 41:
            // Moving along the bar: at the next solid cell, the player turns back a column if a
            // wall is above, or otherwise climbs one row up into state 32. Off the bar it falls.
            if (tile == 3) {
                if (heldKeys == 0) {
                    setState(40);
                } else if (isAnimationFinished()) {
                    chooseAction(-1, 6, 41, 41, -1);
                    if (state == 6) {
                        this.posY += 36864;
                        startRow = this.posY;
                    }
                }
            } else if (tile == 1) {
                if (GameCanvas.cellAt(this.posX, this.posY - 12288) == 1) {
                    this.posX = offsetAhead(-12);
                    snapToColumnMid();
                    setState(40);
                } else {
                    snapToColumnMid();
                    this.posY -= 12288;
                    snapToRowBottom();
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
                // targetUnit must be non-null through states 42 and 43. Both paths out of 43 clear it.
                targetUnit.sendCommand(9);
                returnDelay = 20;
            }
            break;
        case 43:
            if ((pressedKeys & 0x10020) != 0) {
                setState(44);
                targetUnit.sendCommand(10);
                targetUnit = null;
                break;
            }

            --returnDelay;
            // returnDelay starts at 20 and is decremented before the test. The window therefore
            // lasts 20 ticks, and targetUnit is released on the 21st unless the input arrives
            // first.
            if (returnDelay >= 0) {
                break;
            }

            setState(0);
            // targetUnit is moved one row to this unit's facing side and given the opposite facing
            // bit before command 14.
            if ((this.flags & 1) == 0) {
                targetUnit.posX += 12288;
                targetUnit.flags |= 1;
            } else {
                targetUnit.posX -= 12288;
                targetUnit.flags &= -2;
            }

            targetUnit.sendCommand(14);
            targetUnit = null;
            break;
        case 44:
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 45:
            // Strength 40 is doubled to 80 by applyAttacks when the player in state 45 is the
            // attacker.
            hitAtFramePoints(40);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 46:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 48:
            if (isAnimationFinished()) {
                setState(0);
            }

            if (!stopAtWall(0)) {
                checkGround();
            }
            break;
        case 49:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 50:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 51:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                // States 51 and 63 send leader command 90 and hand over to each other while a
                // wave is active and power2Timer is running. The loop stops when either condition
                // ends.
                if (waveActive && (power2Timer > 0)) {
                    leader.sendCommand(90);
                    setState(63);
                } else {
                    setState(0);
                }
            }
            break;
        case 52:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(0);
            }
            break;
        case 53:
            hitAtFramePoints(20);
            if (isAnimationFinished()) {
                setState(15);
            }
            break;
        case 54:
            {
                int cellIdx;
                int targetX;
                // stopAtWall(54) keeps state 54 on a wall. The edge test below mirrors
                // checkGround's edge guard.
                if (!stopAtWall(54)) {
                    if ((GameCanvas.cellTypeAt(cellIdx = GameCanvas.cellIndex(this.posX, this.posY + 1024))) == 0) {
                        boolean clearFlag = true;

                        // cellIndex is row-major, so adding step × GameCanvas.mapWidth probes the
                        // three cells below. All four must be unoccupied for the step-ahead check
                        // to run.
                        for (int step = 1; step < 4; ++step) {
                            if (GameCanvas.cellTypeAt(cellIdx + (step * GameCanvas.mapWidth)) != 0) {
                                clearFlag = false;
                                break;
                            }
                        }

                        targetX = offsetAhead(12);
                        if ((clearFlag) &&
                                (GameCanvas.cellAt(targetX,
                                               this.posY +
                                               1024) ==
                                 1)) {
                            // A solid cell 12 px ahead puts the player onto it in state 32;
                            // otherwise the player steps 8 px back and falls.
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

                // stopAtWall can leave state 54, and tryAttack is tried only if the state is
                // still 54. The short-circuit skips it otherwise.
                if ((state != 54) || !tryAttack()) {
                    if (isAnimationFinished()) {
                        if (!checkGround()) {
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
            // At frame 1 a shot is spawned and a use is spent unless the ghost is shown or
            // autoMode2 holds. clearPowerIfEmpty drops the power once the last use is gone.
            if (frame == 1) {
                spawnChild(GameCanvas.player);
                if (ghostVisible || autoMode2) {
                } else {
                    --powerUses;
                }
                clearPowerIfEmpty();
                GameCanvas.requestPowerRedraw();
            }
            if (isAnimationFinished()) {
                setState(0);
                break;
            }
            if (frame > 1) {
                // In a leader fight with autoMode2, 0x1000100 cancels into state 15 after frame 1.
                if (GameCanvas.leaderFight) {
                    if (autoMode2) {
                        if ((heldKeys & 16777472) != 0) {
                            setState(15);
                        }
                    }
                }
            }
            break;
        case 57:
            if (frame == 1) {
                spawnChild(GameCanvas.player);
                if (ghostVisible || autoMode2) {
                } else {
                    --powerUses;
                }
                clearPowerIfEmpty();
                GameCanvas.requestPowerRedraw();
            }
            if (isAnimationFinished()) {
                setState(15);
            }
            break;
        case 60:
            // Wall and ground are checked every tick, and again when the animation ends, returning
            // to 0 only on plain ground.
            if (!stopAtWall(60)) {
                checkGround();
            }
            if (isAnimationFinished()) {
                if (!checkGround()) {
                    setState(0);
                }
            }
            break;
        case 61:
            // If either unit stands in a solid cell the finish is abandoned: the target starts
            // blinking out through startVanishing and the player stands.
            if ((GameCanvas.cellAt(this.posX, this.posY) == 1) ||
                    (GameCanvas.cellAt(targetUnit.posX, targetUnit.posY) == 1)) {
                setState(0);
                targetUnit.startVanishing();
                targetUnit = null;
            } else if (isAnimationFinished()) {
                // On completion a running wave ends with dialog 119 and berserkCount 60. The
                // player turns round, the leader faces it, and hold animation 6 leads to state 0.
                if (waveActive) {
                    GameCanvas.showDialog(new int[]{119}, 1000, false);
                    waveActive = false;
                    berserkCount = 60;
                    fallbackTimer = 0;
                }
                this.flags ^= 1;
                if (leader != null) {
                    leader.faceTowards(player);
                }
                setStateWith(0, 6, 0);
                targetUnit = null;
            }
            break;
        case 62:
            // Another attack is tried each tick, returning to 0 once the animation ends without
            // one.
            if ((!tryAttack()) && (isAnimationFinished())) {
                setState(0);
            }
            break;
        case 63:
            hitAtFramePoints(10);
            if (isAnimationFinished()) {
                if (waveActive && (power2Timer > 0)) {
                    leader.sendCommand(90);
                    setState(51);
                } else {
                    setState(0);
                }
            }
            break;
        case 64:
            hitAtFramePoints(15);
            if (isAnimationFinished()) {
                setState(0);
                // powerUses is decremented once, when the animation completes, and
                // clearPowerIfEmpty runs after that.
                --powerUses;
                clearPowerIfEmpty();
            }
            break;
        case 66:
            if (!stopAtWall(0)) {
                checkGround();
            }
            // approachTarget must be non-null while in state 66. It is cleared when the distance
            // drops to approachRange or less.
            if (approachTarget.distanceToPlayer() <= approachRange) {
                approachTarget = null;
                setState(resumeState);
                resumeState = -1;
            }
            break;
        case 69:
            if (isAnimationFinished()) {
                // The taken unit goes back to command 0 in a scene and to command 4 otherwise,
                // with params[3] 12 as its countdown.
                if (scriptIndex >= 0) {
                    targetUnit.sendCommand(0);
                } else {
                    targetUnit.sendCommand(4);
                }
                setAnimation(0);
                targetUnit.params[3] = 12;
                setState(0);
            }
            break;
        case 70:
            {
                // climbStep is 1152, 1.125 px, per tick: negative while 0x400004 is held and
                // positive otherwise.
                if ((heldKeys & 4194308) == 0) {
                    climbStep = 1152;
                } else {
                    climbStep = -1152;
                }

                int tileAhead = GameCanvas.cellAt(this.posX, this.posY + 1024);
                // 0x400004 does not move the player here; it only switches to 72 while the cell
                // one pixel below is still type 2.
                if ((heldKeys & 4194308) != 0) {
                    if (tileAhead == 2) {
                        setState(72);
                    }
                    break;
                }

                // Outside the 0x400004 branch climbStep is always +1152, so these moves go toward
                // +Y.
                if ((heldKeys & 262160) != 0 ||
                        (heldKeys & 1048640) != 0) {
                    this.posY += climbStep;
                    setState(71);
                    break;
                }

                this.posY += climbStep;
                // Only a move toward +Y can run off the end of the type-2 cells. The unit then
                // drops a full row and starts falling with grabDelay cleared.
                if (tileAhead != 2 && climbStep > 0) {
                    this.posY += 12288;
                    setState(6);
                    grabDelay = 0;
                }
                break;
            }
        case 71:
            {
                // sideCell is the cell one column against the facing, at the probe one pixel below
                // the feet.
                int nextTile = GameCanvas.cellAt(this.posX, this.posY + 1024);
                int sideCell = GameCanvas.cellIndex(this.posX, this.posY + 1024);
                if ((this.flags & 1) == 0) {
                    --sideCell;
                } else {
                    ++sideCell;
                }

                if (nextTile == 2) {
                    if ((heldKeys & 262160) != 0) {
                        this.posY += climbStep;
                        this.flags |= 1;
                    } else if ((heldKeys & 1048640) != 0) {
                        this.posY += climbStep;
                        this.flags &= -2;
                    } else {
                        this.posY += climbStep;
                        setState(70);
                    }
                    break;
                }

                // A type 3 cell below drops the player a row into a fall with grabDelay cleared.
                if (nextTile == 3) {
                    this.posY += 12288;
                    setState(6);
                    grabDelay = 0;
                    break;
                }

                // A type 2 cell in the side column enters 74, or state 0 when the player already
                // stands in a solid cell.
                if (GameCanvas.cellTypeAt(sideCell) == 2) {
                    setState(74);
                    if (GameCanvas.cellAt(this.posX, this.posY) == 1) {
                        snapToFloor();
                        setState(0);
                    }
                    break;
                }

                this.posY += 12288;
                setState(6);
                grabDelay = 0;
                break;
            }
        case 72:
            // While 0x400004 is held the player stays until the cell one pixel up is no longer
            // type 2, then snaps to the row bottom. Releasing returns to 70.
            if ((heldKeys & 4194308) != 0) {
                if (GameCanvas.cellAt(this.posX, this.posY - 1024) != 2) {
                    snapToRowBottom();
                    setState(70);
                }
            } else {
                setState(70);
            }
            break;
        case 73:
            {
                int nextTile = GameCanvas.cellAt(this.posX, this.posY + 1024);

                // An empty cell below keeps falling. Any cell other than 2 lands, or kills after
                // ten rows, the same height limit as state 6.
                if (nextTile == 0) {
                    setState(6);
                } else if ((nextTile != 0) && (nextTile != 2)) {
                    if (this.posY - startRow < 122880) {
                        setState(0);
                    } else {
                        takeDamage(playerHealth);
                    }
                    snapToRowTop();
                }

                tryGrabLedge();
                break;
            }
        case 74:
            {
                int nextTile = GameCanvas.cellAt(this.posX, this.posY + 1024);

                // Waits until the cell below is solid, then stands.
                if (nextTile == 1) {
                    snapToFloor();
                    setState(0);
                }
                break;
            }
        case 75:
            // The speed decays by 15/16 each tick: 6144 becomes 5760, then 5400.
            slideSpeed = (15 * slideSpeed) >> 4;
            this.posX += slideSpeed;
            this.positionChanged = true;
            if (!tryAttack()) {
                // Any horizontal key accelerates in state 76, with back turning first, and
                // 0x400004 gives state 9; both are skipped when tryAttack acts. Leaving type 4
                // cells stands.
                chooseAction(9, -1, 76, 76, -1);
                if (GameCanvas.cellAt(this.posX,
                                  this.posY + 1024) !=
                        4) {
                    setState(0);
                }
            }
            break;
        case 76:
            // Accelerates 768 per tick in the facing direction, clamped to 6144 either way. From
            // -6144, facing toward +X, it takes 16 ticks to reach +6144.
            if ((this.flags & 1) == 0) {
                slideAccel = 768;
            } else {
                slideAccel = -768;
            }

            slideSpeed += slideAccel;
            if (slideSpeed > 6144) {
                slideSpeed = 6144;
            }

            if (slideSpeed < -6144) {
                slideSpeed = -6144;
            }

            this.posX += slideSpeed;
            this.positionChanged = true;
            // With no key, the state returns to 75, where the speed decays.
            chooseAction(9, -1, 76, 76, 75);
            if (GameCanvas.cellAt(this.posX, this.posY + 1024) != 4) {
                setState(0);
            }
            break;
        case 80:
            // Animation 7 loops until posX passes arenaCenterX.
            if (isAnimationFinished()) {
                setAnimation(7);
            }
            // arenaCenterX is in 1024-unit columns, so posX is shifted before the comparison and
            // clamped back with << 10.
            if ((this.posX >> 10) > arenaCenterX) {
                // The player is clamped to the centre and holds animation 24 before waiting in 81.
                // exitReached resets the palette, and both gates enter the arena.
                this.posX = arenaCenterX << 10;
                setStateWith(81, 24, 0);
                exitReached = true;
                updatePalette();
                leftGate.enterArena();
                rightGate.enterArena();
            }
            break;
        case 81:
            // 0x1000100 goes to 82. A horizontal key sets the facing to match and plays 83 with
            // the freeze bit cleared.
            if (((heldKeys & 16777472) != 0)) {
                setState(82);
            } else if ((heldKeys & 1048640) != 0) {
                this.flags &= -2;
                this.flags &= -1025;
                setState(83);
            } else if ((heldKeys & 262160) != 0) {
                this.flags |= 1;
                this.flags &= -1025;
                setState(83);
            }
            break;
        case 82:
            // Once isFallen places the player below the exit depth, it drops three rows into a
            // fall, and exitReached and lastEnemy are cleared.
            if (isFallen()) {
                this.posY += 36864;
                setState(6);
                exitReached = false;
                lastEnemy = null;
                updatePalette();
            }
            if ((heldKeys & 16777472) == 0) {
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
            // 24576 (two rows) vertically. The matching bit of collectedFlags is set: 2 for left, 1
            // for right.
            if ((this.flags & 1) != 0) {
                if (leftGate.posY < this.posY + 24576 &&
                        leftGate.posY > this.posY - 24576) {
                    setStateWith(86, this.animId, 0);
                    collectedFlags |= 2;
                } else {
                    setState(85);
                }
            } else if (rightGate.posY < this.posY + 24576 &&
                       rightGate.posY > this.posY - 24576) {
                setStateWith(86, this.animId, 0);
                collectedFlags |= 1;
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
            // Falls a row per tick. Any non-empty cell calls takeDamage with the full health and
            // snaps the player to the row top.
            this.posY += 12288;
            this.positionChanged = true;
            if (GameCanvas.cellAt(this.posX, this.posY) != 0) {
                takeDamage(playerHealth);
                snapToRowTop();
            }
            break;
        case 90:
            // Waits until the leader is within 24576 of the player, then finishes it through state
            // 61.
            if (leader.distanceToPlayer() <= 24576) {
                targetUnit = leader;
                setState(61);
            }
            break;
        case 91:
            // Waits until the leader is within bossTrigger, then attacks with state 63 and puts
            // the leader into command 90.
            if (leader.distanceToPlayer() <= bossTrigger) {
                setState(63);
                leader.sendCommand(90);
            }
            break;
        case 99:
            if (isAnimationFinished()) {
                if (holdTimer <= 0) {
                    setState(resumeState);
                    resumeState = -1;
                } else {
                    --holdTimer;
                }
            }
            // A hold on animation 6 still checks walls and ground, so the player can fall or be
            // stopped during it.
            if (this.animId == 6) {
                if (!stopAtWall(0)) {
                    checkGround();
                }
            }
            break;
        case 101:
            // Sinks 3 px per tick until it is three rows below triggerRow.
            this.posY += 3072;
            if (this.posY >= triggerRow + 36864) {
                // Zeroing playerHealth sends the next update into the playerHealth <= 0 branch, which
                // sets state 100 and animation 28. From then on only the end countdown and the
                // reset run. Every other listed unit gets FLAG_INACTIVE and this one FLAG_HIDDEN.
                playerHealth = 0;
                this.flags |= FLAG_HIDDEN;
                for (int idx = 0; idx < GameCanvas.entityTotal; ++idx) {
                    if (GameCanvas.entities[idx] != this) {
                        GameCanvas.entities[idx].flags |= FLAG_INACTIVE;
                    }
                }
            }
            break;
        case 103:
            if (isAnimationFinished()) {
                // Only FLAG_NO_FRAME_OFFSET is cleared; the other flag bits stay.
                this.flags &= ~FLAG_NO_FRAME_OFFSET;
                setState(0);
            }
            break;
        }
        // touchedPlayer is cleared only here. Every early return above (GameCanvas.paused, state 100,
        // countdown, playerHealth, and the returns inside cases 3, 15 and 32) leaves it set for the
        // next tick.
        touchedPlayer = false;
    }
    private static int[] workBuffer;
    static int eventStage;
    /**
     * waitLimit is the waitTicks total at which spawnPursuer creates the pursuer; waitThird and
     * waitTwoThirds choose the chase marker's animation.
     */
    static int waitLimit;
    private static int waitThird;
    private static int waitTwoThirds;
    /**
     * Created by spawnPursuer and advanced through tickPursuer.
     */
    static Unit pursuer;
    /**
     * Percent chance for tryAmbush, and for tryCounter when the unit attacked is the player.
     */
    static int guardChance;
    static int leaderHealth;
    private static int[] pathCostB;
    /**
     * bandTable[actionIndex] is the distance at which command 5 attacks with
     * attackStates[actionIndex]. The kind 0 constructor builds its four entries.
     */
    private static int[] bandTable;
    /**
     * Index into bandTable and attackStates chosen by chooseIdleAction. sendCommand resets it to
     * -1, and tryMove sets 0 when the unit is too close to the player.
     */
    private int actionIndex = -1;
    short kind;
    static int scrollX;
    static int scrollY;
    /**
     * pathX[scriptIndex] and pathY[scriptIndex] hold scene positions, indexed by an event's field
     * 4.
     */
    static int[][] pathX;
    /**
     * focusX and focusY are the camera focus that runEvent case 4 sets; resetSequence sets both to
     * -1.
     */
    static int focusX;

    static void initChances() {
        // With the initial skillLevels of 1, 0, 0 this gives skillRates of 29, 16 and 4; skillRates
        // needs at least three entries.
        skillRates[0] = skillLevels[0] * 7 + 22;
        skillRates[1] = skillLevels[1] * 6 + 16;
        skillRates[2] = skillLevels[2] * 1 + 4;
    }

    /**
     * Raises the berserk counter; the cap grows with eventStage.
     */
    private static void raiseBerserkCount(int raise) {
        if (berserkCount == 180) {
            return;
        }
        berserkCount += raise;
        // The cap is 59, 119 or 179 for eventStage 0, 1 or 2, and 180 from eventStage 3 on, so the
        // early return at 180 is only reachable once eventStage is 3 or more.
        int tiers = eventStage < 3 ? (eventStage + 1) : 3;
        int max;
        if (eventStage > 2) {
            max = 60 * tiers;
        } else {
            max = 60 * tiers - 1;
        }
        // For eventStage 1, a count of 110 plus a raise of 20 gives 130, which is clamped to 119.
        if (berserkCount > max) {
            berserkCount = max;
        }
    }

    /**
     * Drops the power (setPower(0, 0)) only when powerUses is 0 and powerLevel is at least 1.
     */
    private void clearPowerIfEmpty() {
        if (powerUses == 0 && powerLevel >= 1) {
            setPower(0, 0);
        }
    }

    /**
     * Rolls a counter by this unit against unit's attack. When unit is the player, as in
     * escortPlayer's call on the leader, guardChance applies. When unit is an enemy, as in
     * tryCapture's call on the player, skillRates[0] applies and the busy values of the shared
     * state refuse. The counter also needs a clear sweep from unit.posX over the width of
     * animation 77's first frame, in this unit's facing direction.
     */
    final boolean tryCounter(Unit unit) {
        // While GameCanvas.paused is set the counter is reported as handled so callers stop trying.
        if (GameCanvas.paused) {
            return true;
        }
        if (GameCanvas.leaderFight && autoMode2) {
            return false;
        }
        int chance;
        if (unit == player) {
            chance = guardChance;
        } else {
            boolean busy = state == 42
                || state == 43
                || state == 44
                || state >= 20 && state <= 24
                || state == 48
                || state == 54
                || state == 58
                || state == 60
                || state == 61;
            if (busy) {
                return false;
            }
            chance = skillRates[0];
        }
        int roll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 101;
        if (roll > chance) {
            return false;
        }
        SpriteSet def = GameCanvas.frameSets[frameSetIndex];
        int base_step = def.boundsWidth[def.animFrames[77][0]] << 10;
        int attack_step = (flags & 0x1) != 0 ? base_step : -base_step;
        if (!GameCanvas.sweepClear(unit.posX, unit.posX + attack_step, posY, true)) {
            return false;
        }
        faceTowards(unit);
        // The player goes through sendCommand so its command state changes; other units clear
        // touchedPlayer and change state directly.
        if (unit != player) {
            touchedPlayer = false;
            setState(62);
        } else {
            sendCommand(63);
        }
        return true;
    }

    /**
     * A random dodge for the player against incoming shots while no key is held. The roll uses
     * skillRates[0]. power2Timer and an autoMode2 leader fight turn it off, and paused reports
     * handled.
     */
    final boolean tryDodge() {
        if (GameCanvas.paused) {
            return true;
        }
        if (power2Timer > 0) {
            return false;
        }
        if (GameCanvas.leaderFight && autoMode2) {
            return false;
        }
        int roll = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 101;
        if (roll > skillRates[0]) {
            return false;
        }
        // Only the first tracked unit meeting either condition acts, and only while heldKeys is
        // 0.
        if (heldKeys == 0) {
            for (int i = 0; i < GameCanvas.shotCount; i += 1) {
                Unit shot = GameCanvas.shots[i];
                // Duck: a player outside the isPlayerCrouched states, inside the band one width
                // ahead of the shot and more than 24 px below it, holds animation 9 in its current
                // state for six extra loops.
                boolean duck = !isPlayerCrouched();
                duck = duck && shot.coversSector(this, 1);
                // 24576 is 24 units in the shifted scale; the stepBack branch also accepts negative
                // differences.
                duck = duck && posY - shot.posY > 24576;
                if (duck) {
                    setStateWith(state, 9, 6);
                    return true;
                }
                // Step back: the player is in the fourth band but not the second, and not more
                // than 24 px below the shot, so state 55 plays.
                boolean stepBack = !shot.coversSector(this, 2);
                stepBack = stepBack && shot.coversSector(this, 4);
                stepBack = stepBack && posY - shot.posY < 24576;
                if (stepBack) {
                    setState(55);
                    return true;
                }
            }
        }
        return false;
    }

    private void updatePalette() {
        if (exitReached) {
            palette = 0;
            return;
        }

        // powerLevel 1, 2 and 3 map to palettes 14, 12 and 13; any other powerLevel and reaching
        // the exit set palette 0.
        switch (powerLevel) {
        case 1:
            palette = 14;
            return;
        case 2:
            palette = 12;
            return;
        case 3:
            palette = 13;
            return;
        default:
            palette = 0;
            return;
        }
    }

    /**
     * Every power change goes through here, so the display is redrawn and the palette follows
     * powerLevel.
     */
    final void setPower(int level, int uses) {
        powerLevel = level;
        powerUses = uses;
        GameCanvas.requestPowerRedraw();

        updatePalette();
    }

    private void startSlide() {
        snapToFloor();

        if ((flags & 1) == 0) {
            // Signs are the reverse of the attack step in tryCounter, so the unit backs away
            // against its facing: 768 is 0.75 and 6144 is 6 in the shifted units.
            slideAccel = 768;
            slideSpeed = 6144;
        } else {
            slideAccel = -768;
            slideSpeed = -6144;
        }

        setState(75);
    }

    /**
     * Advances the pursuer outside the entity loop; spawnPursuer does not add it with
     * GameCanvas.addEntity.
     */
    static void tickPursuer() {
        if (GameCanvas.paused) {
            return;
        }

        if (GameCanvas.player == null) {
            return;
        }

        if (pursuer != null) {
            // Runs every tick while the pursuer exists.
            pursuer.runTick();
        }
    }

    /**
     * Called from autoMode states with a margin in ticks. It updates the chase marker and, once
     * waitTicks plus updateCount reaches waitLimit, creates the pursuer from the position history.
     * True tells the caller to stop its own handling this tick.
     */
    private static boolean spawnPursuer(int updateCount) {
        // Checked from the highest tier down: above waitTwoThirds shows 13, above waitThird
        // shows 12, otherwise 11.
        if (waitTicks > waitTwoThirds) {
            GameCanvas.chaserMarker.setAnimation(13);
        } else if (waitTicks > waitThird) {
            GameCanvas.chaserMarker.setAnimation(12);
        } else {
            GameCanvas.chaserMarker.setAnimation(11);
        }

        // Returns true whenever the threshold is reached, even if pursuer already exists and
        // nothing new is created.
        if (waitTicks + updateCount >= waitLimit) {
            if (pursuer == null) {
                int spawningIndex = historyIndex;
                // 36864 is 36 units in the shifted scale, so the pursuer spawns behind the player at
                // 37 units back.
                int spawnX = GameCanvas.player.posX - 36864;
                // walk back through the position history to a point behind the player
                // At least one history entry must lie at or behind that point, or this loop never
                // ends; the index wraps from 0 to the last entry.
                while (historyX[spawningIndex] > spawnX) {
                    if (--spawningIndex < 0) {
                        spawningIndex = historyX.length - 1;
                    }
                }

                // candidatePos is the history entry before the one found, wrapping from 0 to the
                // last slot. The pursuer starts one row above that entry's Y and then snaps to the
                // floor.
                int candidatePos = spawningIndex == 0 ? historyX.length - 1 : spawningIndex - 1;
                int targetHeightPos = historyY[candidatePos] - 12288;
                // Kind 50 on frame set 0 with depth 1, placed 1 px behind spawnX. Command 66
                // starts its run.
                pursuer = new Unit(50, spawnX - 1024, targetHeightPos, 0, 0, 1);
                pursuer.setAnimation(0);
                pursuer.snapToFloor();
                pursuer.palette = 1;
                pursuer.sendCommand(66);
            }

            return true;
        }
        return false;
    }

    /**
     * Stops on the first object of kind 11 whose bounds contain the point 12 px ahead at the feet,
     * entering state 50. Paused reports handled.
     */
    final boolean tryHitBlock(boolean readyToChase) {
        if (GameCanvas.paused) {
            return true;
        }
        for (int i = 0; i < GameCanvas.objectCount; i += 1) {
            Unit reference = GameCanvas.objects[i];
            if (reference != null && reference.kind == 11 &&
                    reference.containsPoint(offsetAhead(12), posY)) {
                setState(50);
                return true;
            }
        }

        return false;
    }

    private static void startLevelEnd(boolean won) {
        // A win (the exit or the leader's death) uses a dark grey tint and the player's death a
        // dark red one; every unit except the player gets FLAG_INACTIVE.
        GameCanvas.coverColor = won ? 0x222222 : 0x800000;
        bonus = 24;
        for (int i = 0; i < GameCanvas.entityTotal; i += 1) {
            Unit unit = GameCanvas.entities[i];
            if (unit != GameCanvas.player) {
                unit.flags |= FLAG_INACTIVE;
            }
        }

        GameCanvas.player.snapToFloor();
    }

    /**
     * Counts the level-end countdown down. It returns true while the countdown ran, which makes
     * updateBase hold the player. won chooses the sound and what happens at 0.
     */
    private static boolean tickLevelEnd(boolean won) {
        if (bonus > 0) {
            // startLevelEnd sets countdown to 24, so the first call only counts down to 23 and the
            // intro and effect start on the second call.
            if (bonus == 23) {
                Hud.unloadLevel(won);
                if (won) {
                    Hud.playSound(0x8001, 1);
                } else {
                    Hud.playSound(0x8002, 1);
                }
            }
            bonus -= 1;
            // The level ends on the 24th call after startLevelEnd; a win (won) advances to the next
            // level and anything else schedules action 15.
            if (bonus == 0) {
                if (won) {
                    GameCanvas.resetPlay();
                    GameCanvas.menuMusicPending = true;
                    GameCanvas.resetInputState();
                    if (GameCanvas.storyMode) {
                        // Story mode opens menu 14; otherwise menu 6 opens with an unload pending.
                        GameCanvas.setMenu(14, 1, false);
                    } else {
                        GameCanvas.unloadPending = true;
                        GameCanvas.setMenu(6, 1, false);
                    }
                    // The bonus is 1950 per step below levelAttempts 5, floored at 500: levelAttempts 1
                    // gives 7800, 4 gives 1950, and 5 or more gives 500.
                    GameCanvas.levelBonus = 1950 * (5 - GameCanvas.levelAttempts);
                    if (GameCanvas.levelBonus < 500) {
                        GameCanvas.levelBonus = 500;
                    }
                    if (GameCanvas.storyMode) {
                        GameCanvas.savedScore += GameCanvas.levelBonus;
                        if (GameCanvas.skillReward != 0) {
                            // skillReward 1 to 3 maps to skillLevels index 0 to 2, and 0 means no
                            // slot; the raised level feeds back into skillRates through initChances.
                            skillLevels[GameCanvas.skillReward - 1] += 1;
                        }
                    }
                    GameCanvas.advanceStory();
                }
                else {
                    GameCanvas.resetPlay();
                    // A defeat resets play and opens menu 15.
                    GameCanvas.setMenu(15, 1, false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when both the cell 12 px behind and the target cell at targetYPos are solid, and the
     * two rows above the target (12 and 24 px up) are not.
     */
    private boolean checkFree(int targetXPos, int targetYPos) {
        int behindX = offsetAhead(-12);
        boolean is_free = GameCanvas.cellAt(behindX, targetYPos) == 1;
        is_free = is_free && GameCanvas.cellAt(targetXPos, targetYPos) == 1;
        is_free = is_free && GameCanvas.cellAt(targetXPos, targetYPos - (12 << 10)) != 1;
        is_free = is_free && GameCanvas.cellAt(targetXPos, targetYPos - (2 * 12 << 10)) != 1;
        return is_free;
    }

    /**
     * Says whether the shared state lets an enemy's frame hit the player: false in the listed
     * states or while power3Timer runs.
     */
    private static boolean isFree() {
        boolean cond_free = !(state == 42
                    || state == 48
                    || state == 54
                    || state == 58
                    || state == 60
                    || state == 46);
        cond_free = cond_free && !(state == 61
                                || state == 49
                                || state == 52
                                || state == 45);
        cond_free = cond_free && !(state == 62
                                || state == 6);

        if (cond_free) {
            // Any positive power3Timer also makes this false.
            if (power3Timer > 0) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Drops all input: the snapshots here, GameCanvas's held and pressed keys, and its six-entry
     * action queue.
     */
    static void clearKeys() {
        heldKeys = 0x0;
        pressedKeys = 0x0;
        GameCanvas.currentKeys = 0x0;
        GameCanvas.keysPressed = 0x0;

        for (int offset = 0x0; offset < 6; offset += 1) {
            GameCanvas.actionQueue[offset] = 0x0;
        }

        GameCanvas.actionCount = 0x0;
    }

    private boolean isWallAhead(int rows) {
        // Starts 20 units ahead and moves one row per step by subtracting GameCanvas.mapWidth; a
        // count of 0 or less returns false.
        int tileIndex = GameCanvas.cellIndex(offsetAhead(20), posY);
        for (int offset = 0x0; offset < rows; offset += 1) {
            if (GameCanvas.cellTypeAt(tileIndex - offset * GameCanvas.mapWidth) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to the given command and starts the animation that belongs to it.
     */
    final void sendCommand(int command) {
        if (GameCanvas.paused) {
            return;
        }

        // actionIndex is cleared on every call, including a repeat of the current command, which
        // otherwise changes nothing.
        actionIndex = -0x1;
        if (command == params[0]) {
            return;
        }

        // params[0] holds the current command and params[15] is reset for each new command.
        params[0] = command;
        params[15] = 0x0;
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
            // A player in the isPlayerCrouched states sets params[15] to 2, which drawByKind shows
            // as icon 21, and the current animation is kept.
            if (isPlayerCrouched()) {
                params[15] = 0x2;
                return;
            }
            break;
        case 6:
            // Capture uses animation 8 for tier 1, 41 while the player is in states 20 to 24, and
            // 42 otherwise. tryCapture may refuse and send command 4.
            if (params[11] == 0x1) {
                tryCapture(8);
                return;
            }
            if (state >= 20 && state <= 24) {
                tryCapture(41);
                return;
            }
            tryCapture(42);
            return;
        case 7:
            // The leader during a wave picks animation 61 or 35 on a coin flip; in an autoMode2
            // leader fight the animation is always 61.
            if (this == leader && waveActive) {
                if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
                    setAnimation(61);
                    return;
                }
                setAnimation(35);
                return;
            }
            if (GameCanvas.leaderFight && autoMode2) {
                setAnimation(61);
                return;
            }
            setAnimation(34);
            return;
        case 8:
            // tryAmbush may queue or send another command; only when it declines does animation 53
            // play.
            if (!tryAmbush()) {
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
            if (state == 61) {
                sendCommand(5);
                return;
            }
            if (!autoMode && isPlayerCrouched()) {
                if (autoMode2 && GameCanvas.leaderFight && params[1] == 4) {
                    // Command 15 is sent first and params[3] set after it, so the 6 is what
                    // remains.
                    sendCommand(15);
                    params[3] = 6;
                    return;
                }
                sendCommand(5);
                return;
            }
            if (params[11] == 0x3) {
                setAnimation(47);
                return;
            }
            setAnimation(46);
            return;
        case 13:
            if (state == 61) {
                sendCommand(5);
                return;
            }
            if (params[11] == 0x3) {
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
            // Animation 73 restarts, and the freeze bit stops runTick from advancing it.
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
            // A coin flip between capture animations 59 and 60.
            if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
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
            // params[3] 8 is the number of ticks that updateMonster's command 80 runs before
            // pausing in 82.
            params[3] = 0x8;
            setAnimation(57);
            return;
        case 81:
            setAnimation(72);
            return;
        case 82:
            setAnimation(75);
            return;
        case 85:
            // The flag is set before setAnimation, so the new animation's first frame offset does
            // not move the unit.
            flags |= FLAG_NO_FRAME_OFFSET;
            setAnimation(90);
            return;
        case 86:
            flags |= FLAG_NO_FRAME_OFFSET;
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
        int anim = 0;
        // 49152 is 48 units; closer than that, or with params[11] below 2, the idle animation is 0.
        if (params[11] >= 2 && distanceToPlayer() >= 49152) {
            switch (params[11]) {
            case 0x2:
                anim = 48;
                break;
            case 0x3:
                anim = 49;
                break;
            default:
                break;
            }
        }

        setAnimation(anim);
    }

    /**
     * Enemy attack. For each hit point of the current frame that lies inside the player's zone,
     * while isFree holds, shieldTimer is 0 and state is not 62, it spawns a spark, damages the
     * player (10 for command 41, 20 otherwise) and applies knockback. Paused and frames without
     * points do nothing.
     */
    final void hitPlayerAtFramePoints() {
        if (GameCanvas.paused) {
            return;
        }

        boolean playerHittable = isFree();

        SpriteSet def = GameCanvas.frameSets[frameSetIndex];
        short base_frame = def.animFrames[animId][frame];
        // A frame without offset data spawns nothing; pointY must have at least as many entries
        // as pointX for the frame.
        if (def.pointX[base_frame] == null) {
            return;
        }

        for (int offset = 0; offset < def.pointX[base_frame].length; offset += 1) {
            int hitX;
            if ((flags & 1) == 0) {
                hitX = posX + (def.pointX[base_frame][offset] << 10);
            } else {
                hitX = posX - (def.pointX[base_frame][offset] << 10);
            }
            int hitY;
            if ((flags & 2) == 0) {
                hitY = posY + (def.pointY[base_frame][offset] << 10);
            } else {
                hitY = posY - (def.pointY[base_frame][offset] << 10);
            }

            // After the first hit, takeDamage starts shieldTimer when shieldOnHit is on, so later
            // points of the same frame fail this test.
            if (playerHittable && GameCanvas.player.zoneContains(hitX, hitY) &&
                    shieldTimer == 0 && state != 62) {
                Unit spark = new Unit(15, hitX, hitY, 14, 16, 2, 0);
                spark.setAnimation(4);
                spark.faceTowards(this);

                GameCanvas.addEntity(spark);
                // Command 41 damages by 10 and any other command by 20.
                if (params[0] == 41) {
                    player.takeDamage(10);
                }
                else {
                    player.takeDamage(20);
                }

                // Knockback depends on the shared state. There is none in 99, 20 to 24 or 30 to
                // 32. On a bar the player drops three rows into a fall. States 70 to 74 and 80 to
                // 87 stay as they are. Other states face the attacker and play 59 for command 41
                // or 54 otherwise.
                if (state != 99 && !(state >= 20 && state <= 24) &&
                        !(state >= 30 && state <= 32)) {
                    boolean onBar = state >= 40 && state <= 41;
                    boolean onRope = state >= 80 && state <= 87;
                    boolean onLadder = state >= 70 && state <= 74;

                    if (onBar) {
                        player.posY += 36864;
                        player.setState(6);
                    } else if (!onRope && !onLadder) {
                        player.faceTowards(this);
                        if (params[0] == 41) {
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

    /**
     * The first kind 31 object whose bounds overlap this unit's zone plays animation 1, and this
     * unit takes command 20.
     */
    private boolean tryOpenDoor() {
        for (int i = 0; i < GameCanvas.objectCount; i += 1) {
            Unit reference = GameCanvas.objects[i];
            boolean is_door = reference != null;
            is_door = is_door && reference.kind == 31;
            is_door = is_door && GameCanvas.rectsOverlap(reference.getBounds(), getZone());

            if (is_door) {
                reference.setAnimation(1);
                sendCommand(20);
                return true;
            }
        }
        return false;
    }
	private static int frameCounter;
	static int spawnLimit;
	static int spawnCount;
	/**
	 * Attack cooldown in ticks, indexed by params[11] 0 to 3.
	 */
	private static int[] attackCooldowns = { 6, 6, 24, 16 };
	/**
	 * Distance within which reactToPlayer notices the player, indexed by params[11].
	 */
	private static int[] alertRanges = { 73728, 73728, 122880, 122880 };
	/**
	 * Chase range indexed by params[11]. Beyond it, command 5 gives up and command 4 stops aiming.
	 */
	private static int[] chaseRanges = { 98304, 98304, 147456, 147456 };
	/**
	 * The command that command 5 attacks with, indexed by actionIndex like bandTable.
	 */
	private static int[] attackStates = { 6, 41, 42, 43 };
	/**
	 * The command and remaining loops for command 60, set by queueCommand.
	 */
	private int queuedState = -1;
	private int queuedRepeats = -1;
	byte frameTicks;
	static Unit leftEscort;
	static Unit rightEscort;
	private static int leftLaneX;
	private static int rightLaneX;
	/**
	 * Counts command 34's repeated tries, capped at 12.
	 */
	private int climbAttempts = 0;
	private static boolean stageLocked;
	static int shakeX;

	/**
	 * Per-tick behaviour of a kind 50 unit: a command machine on params[0], with params[3] as its
	 * countdown. Most commands call tryMove first, which may undo the move, start a fall or hand
	 * over to another command, in which case the command returns. Death is handled before the
	 * switch: zero health sends command 21, and the end of 21 marks the unit dead or respawns it.
	 */
	final void updateMonster() {
		if (GameCanvas.paused)
			return;
		// Outside autoMode, a dead player freezes every enemy.
		if (!autoMode && playerHealth <= 0)
			return;
		// State 21 is the death animation. When it ends the unit is dead unless FLAG_RESPAWNS is set
		// and enterArena returns true.
		if (params[0] == 21 && isAnimationFinished()) {
			if ((flags & FLAG_RESPAWNS) != 0)
				dead = !enterArena();
			else
				dead = true;
			// A params[1] 4 unit dying outside a scene wins the level.
			if (params[1] == 4 && scriptIndex < 0)
				startLevelEnd(true);
			return;
		}
		// Health at or below 0 starts death command 21. Command 22 is excluded because it already
		// ends in dead.
		if (params[2] <= 0 && params[0] != 22) {
			sendCommand(21);
			return;
		}
		// touchedPlayer accumulates over the enemies updated between player ticks; updateBase
		// clears it.
		boolean touching = isTouchingPlayer();
		touchedPlayer |= touching;
		switch (params[0]) {
			case 0:
				// A unit that cannot stand where it is dies.
				if (!canStandAt(posX, posY)) {
					sendCommand(21);
					return;
				}
				if (GameCanvas.leaderFight && params[1] == 4 && tryAmbush())
					break;
				setIdleState();
				return;
			case 1:
				if (!tryMove())
					return;
				if (!reactToPlayer()) {
					// Bit 0 clear means heading toward increasing X and the params[6] bound. At a
					// bound the unit is clamped, given that side's wait, and run through state 2
					// in the same frame.
					if ((flags & 1) == 0 && posX >= params[6]) {
						posX = params[6];
						flags &= ~1;
						params[3] = params[8];
						sendCommand(2);
						// The recursive call runs command 2 in this same tick.
						updateMonster();
						return;
					}
					if ((flags & 1) != 0 && posX <= params[5]) {
						posX = params[5];
						flags |= 1;
						params[3] = params[7];
						sendCommand(2);
						updateMonster();
						return;
					}
					setAnimation(6);
					return;
				}
				break;
			case 2:
				if (!tryMove())
					return;
				if (tryAmbush())
					return;
				if (!reactToPlayer()) {
					if (params[3] <= 0) {
						// Unequal bounds mean a patrol, so turn and walk again. Equal bounds mean
						// a sentry: it waits params[8] with bit 0 clear and params[7] with it set,
						// and a zero wait keeps it from turning to that side.
						if (params[5] != params[6]) {
							flags ^= 1;
							sendCommand(1);
							return;
						}
						if ((flags & 1) != 0) {
							if (params[8] == 0) {
								params[3] = params[7];
								return;
							}
							flags ^= 1;
							params[3] = params[8];
							return;
						}
						if (params[7] == 0) {
							params[3] = params[8];
							return;
						}
						flags ^= 1;
						params[3] = params[7];
						return;
					}
					params[3]--;
					return;
				}
				break;
			case 3:
				if (scriptIndex < 0 && !tryMove())
					return;
				if (!reactToPlayer()) {
					if (GameCanvas.leaderFight && params[1] == 4) {
						if (tryAmbush())
							return;
						sendCommand(4);
					}
					// Outside its bounds widened by 6 px the unit walks back toward them; inside,
					// it resumes patrolling with command 1.
					if (posX < params[5] - 6144) {
						flags &= ~1;
					} else {
						if (posX <= params[6] + 6144) {
							sendCommand(1);
							return;
						}
						flags |= 1;
					}
					setAnimation(6);
					return;
				}
				break;
			case 4: {
				if (!tryMove())
					return;
				// Command 4 always faces the player and counts params[3] down to the next attack.
				faceTowards(player);
				if (GameCanvas.leaderFight && params[1] == 4 && tryAmbush())
					return;
				// Tiers below 2 in params[11] strike at once while the player is busy.
				if (isPlayerCrouched() && !autoMode2 && params[11] < 2)
					params[3] = 0;
				int distance = distanceToPlayer();
				if (GameCanvas.leaderFight && params[1] == 4 || distance <= chaseRanges[params[11]]) {
					if (!GameCanvas.leaderFight || !autoMode2) {
						// Within 48 px it shows animation 0, otherwise the tier's idle animation;
						// neither happens in an autoMode2 leader fight.
						if (distance < 49152)
							setAnimation(0);
						else
							setIdleState();
					}
					if (params[3] <= 0) {
						// Tier 2 and up fire from beyond 48 units. State 13 comes from a coin flip
						// and is never chosen for params[1] 1 or in boss power mode.
						if (params[11] >= 2 && distance > 49152) {
							if (params[1] != 1) {
								if ((GameCanvas.random.nextInt() & 0x7fffffff) % 2 != 0 && (!GameCanvas.leaderFight || !autoMode2)) {
									sendCommand(13);
									return;
								}
								sendCommand(12);
								return;
							}
							sendCommand(12);
							return;
						}
						// Otherwise the attack is command 5, which picks a melee choice and closes
						// in.
						sendCommand(5);
						return;
					}
					params[3]--;
					return;
				}
				sendCommand(15);
				// Lost the player: give up after 36 frames, or 18 for a params[1] 4 unit outside
				// power mode.
				params[3] = 36;
				if (params[1] == 4 && !autoMode2) {
					params[3] >>= 1;
					return;
				}
				break;
			}
			case 5: {
				// If the player lies between prevX and the current X, the step is undone so the
				// unit never passes through the player.
				if (prevX < player.posX && player.posX < posX)
					posX = prevX;
				if (prevX > player.posX && player.posX > posX)
					posX = prevX;
				if (!tryMove())
					return;
				if (GameCanvas.leaderFight && params[1] == 4 && tryAmbush())
					return;
				if (params[3] > 0) {
					params[3]--;
					setIdleState();
					return;
				}
				// Without ground 12 px ahead the unit gives up and returns to its post with
				// command 3.
				if (!canStandAt(offsetAhead(12), posY)) {
					sendCommand(3);
					return;
				}
				int distance;
				// actionIndex starts at -1 and must hold a valid index before this state runs. Map
				// type 66 never attacks from here.
				if ((distance = distanceToPlayer()) <= bandTable[actionIndex] && state != 66) {
					faceTowards(player);
					sendCommand(attackStates[actionIndex]);
					return;
				}
				if (this != leftEscort && this != rightEscort) {
					// Tier 2 and above switch to ranged command 4 beyond 120 px, unless the player
					// is in an isPlayerCrouched state.
					if (distance > 122880 && params[11] >= 2 && !isPlayerCrouched()) {
						sendCommand(4);
						return;
					}
					if (distance > chaseRanges[params[11]] && params[1] != 4) {
						sendCommand(15);
						params[3] = 36;
						if (params[1] == 4 && !autoMode2) {
							params[3] >>= 1;
							return;
						}
						break;
					}
				}
				// The unit walks toward the player with animation 7 for params[1] 4 and animation
				// 6 otherwise; touching the player undoes the step.
				if (posX < player.posX)
					flags &= ~1;
				else
					flags |= 1;
				if (params[1] == 4)
					setAnimation(7);
				else
					setAnimation(6);
				if (touching) {
					posX = prevX;
					posY = prevY;
					return;
				}
				break;
			}
			case 6:
			case 41:
			case 42:
			case 43:
				hitPlayerAtFramePoints();
				if (isAnimationFinished()) {
					// After an attack the cooldown is 6 frames, or 3 for params[1] 4.
					params[3] = 6;
					if (params[1] == 4)
						params[3] >>= 1;
					sendCommand(4);
					return;
				}
				break;
			case 7:
				if (!tryMove())
					return;
				if (tryOpenDoor())
					return;
				if (isAnimationFinished()) {
					// After a hurt animation the leader may act again at once, while others wait
					// 10 ticks.
					if (this == leader)
						params[3] = 0;
					else
						params[3] = 10;
					if (scriptIndex >= 0) {
						sendCommand(0);
						return;
					}
					sendCommand(4);
					return;
				}
				break;
			case 8:
				return;
			case 9:
				// A grab costs this unit 1 health per frame and ends at 1. For example, params[2]
				// 30 holds for 29 frames.
				params[2]--;
				if (params[2] <= 1) {
					params[2] = 1;
					player.setState(44);
					sendCommand(10);
					targetUnit = null;
					return;
				}
				break;
			case 10:
				if (tryOpenDoor())
					return;
				// Health is pinned to 1 so the death check cannot cut the animation short;
				// tryOpenDoor may end it first.
				params[2] = 1;
				if (isAnimationFinished()) {
					dieAt();
					return;
				}
				break;
			case 11:
				if (isAnimationFinished()) {
					// Each command 11 costs 100 when its animation ends. Health 150 becomes 50 and
					// the unit returns to command 4; health 80 would become -20, so it dies with
					// health 1.
					params[2] -= 100;
					if (params[2] <= 0) {
						params[2] = 1;
						dieAt();
						return;
					}
					sendCommand(4);
					return;
				}
				break;
			case 12:
				if (!tryMove())
					return;
				if (GameCanvas.leaderFight && autoMode2 && tryAmbush())
					break;
				// Outside autoMode the shot leaves at frame 1. In autoMode the end of the
				// animation damages the player directly instead.
				if (!autoMode && frame == 1)
					spawnChild(this);
				if (isAnimationFinished()) {
					// A scripted shot always deals 200 damage and requeues state 12 while playerHealth
					// is positive.
					if (autoMode) {
						player.takeDamage(200);
						if (playerHealth > 0) {
							queueCommand(12, 48, 7);
							return;
						}
						sendCommand(0);
						return;
					}
					// The cooldown depends on the tier and is halved for params[1] 4 outside
					// autoMode2; tier 2 gives 24, halved to 12.
					params[3] = attackCooldowns[params[11]];
					if (params[1] == 4 && !autoMode2)
						params[3] >>= 1;
					sendCommand(4);
					return;
				}
				break;
			case 13:
				if (!tryMove())
					return;
				// Frame 1 spawns the shot. Unlike command 12, the halving for params[1] 4 ignores
				// autoMode2.
				if (frame == 1)
					spawnChild(this);
				if (isAnimationFinished()) {
					params[3] = attackCooldowns[params[11]];
					if (params[1] == 4)
						params[3] >>= 1;
					sendCommand(4);
					return;
				}
				break;
			case 14:
				if (!tryMove())
					return;
				if (tryOpenDoor())
					return;
				if (isAnimationFinished()) {
					// The cooldown is a quarter of params[10]; for example 40 gives 10 frames.
					params[3] = params[10] >> 2;
					sendCommand(4);
					return;
				}
				break;
			case 15:
				if (!reactToPlayer()) {
					// When the give-up countdown runs out, the unit returns to its post, or chases
					// again in an autoMode2 leader fight.
					if (params[3] <= 0) {
						if (autoMode2 && GameCanvas.leaderFight && params[1] == 4)
							sendCommand(4);
						else
							sendCommand(3);
					}
					params[3]--;
					return;
				}
				break;
			case 16:
				// Command 16 is the unit taken by tryTakeWeapon. Without footing it dies and lets
				// the player stand.
				if (!canStandAt(posX, posY)) {
					player.setState(0);
					targetUnit = null;
					dieAt();
					return;
				}
				if (isAnimationFinished()) {
					setAnimation(0);
					return;
				}
				break;
			case 17:
				if (isAnimationFinished()) {
					// Takes 10 damage when the animation ends, then waits a quarter of params[10].
					takeDamage(10);
					params[3] = params[10] >> 2;
					sendCommand(4);
					return;
				}
				break;
			case 18:
				if (isAnimationFinished()) {
					dieAt();
					return;
				}
				break;
			case 19: {
				int[] box = getZone();
				int[] playerBox = player.getZone();
				// The player is grabbed only once.
				if (!acted && GameCanvas.rectsOverlap(box, playerBox)) {
					// Within 12 units the player is moved 24 units ahead of this unit, and the
					// player's prevX takes the new X.
					if (distanceToPlayer() < 12288)
						player.posX = offsetAhead(24);
					player.prevX = player.posX;
					touchedPlayer = false;
					player.faceTowards(this);
					player.setState(48);
					acted = true;
				}
				if (isAnimationFinished()) {
					sendCommand(5);
					params[3] = 0;
				}
				return;
			}
			case 20:
				if (isAnimationFinished()) {
					sendCommand(21);
					return;
				}
				break;
			case 22:
				// Blinks until the timer runs out.
				flags ^= FLAG_HIDDEN;
				params[3]--;
				// While FLAG_HIDDEN is set, isHittable fails, so the unit can't be hit on alternate
				// frames.
				if (params[3] <= 0) {
					dead = true;
					if (params[1] == 4) {
						startLevelEnd(true);
						return;
					}
				}
				break;
			case 23:
				// Repeats: every params[10]/4 ticks the unit faces the player and starts command
				// 4.
				if (params[3] <= 0) {
					params[3] = params[10] >> 2;
					faceTowards(player);
					sendCommand(4);
				}
				params[3]--;
				return;
			case 24: {
				int tile;
				// The unit stays while the cell half a cell below is a slope tile and dies
				// anywhere else.
				if ((tile = GameCanvas.cellAt(posX, posY + 6144)) != 6 && tile != 7) {
					dieAt();
					return;
				}
				break;
			}
			case 31: {
				if (isAnimationFinished())
					setAnimation(7);
				int limitX = (flags & FLAG_ALT_LANE) == 0 ? rightLaneX : leftLaneX;
				// rightLaneX and leftLaneX are in whole units while posX has 10 fractional bits, hence
				// the shifts both ways. FLAG_ALT_LANE selects leftLaneX.
				if ((posX >> 10) + 6 > limitX) {
					updateDirection(true);
					posX = limitX << 10;
					sendCommand(32);
					return;
				}
				break;
			}
			case 32: {
				// Counts params[3] into the negatives; tryEngage acts once it is below 0 and the
				// player is level with the unit.
				params[3]--;
				tryEngage();
				return;
			}
			case 33:
				if (!isAnimationFinished())
					return;
				sendCommand(34);
				return;
			case 34:
				params[3]--;
				// isFallen places the unit below the exit depth: it drops three rows, turns away
				// from its lane side and falls with command 40.
				if (isFallen()) {
					posY += 36864;
					updateDirection(false);
					setAnimation(26);
					sendCommand(40);
					return;
				}
				// While the unit is more than a row above the player (smaller Y), animation 68
				// repeats for up to 12 ticks; then animation 69 and command 35 follow.
				if (posY < player.posY - 12288 && climbAttempts < 12) {
					setAnimation(68);
					climbAttempts++;
					return;
				}
				climbAttempts = 0;
				setAnimation(69);
				sendCommand(35);
				return;
			case 35:
				params[3]--;
				// After the animation, tryEngage may attack; otherwise the unit goes back to
				// waiting in 32.
				if (isAnimationFinished() && !tryEngage()) {
					sendCommand(32);
					return;
				}
				break;
			case 36:
				flags &= ~0x400;
				// Animation 70 is forced every tick. At its end health becomes 1 and the unit
				// falls with command 39.
				setAnimation(70);
				if (isAnimationFinished()) {
					params[2] = 1;
					sendCommand(39);
					return;
				}
				break;
			case 37:
				setAnimation(71);
				if (isAnimationFinished()) {
					// After animation 71 the unit waits 35 ticks in 32.
					params[3] = 35;
					sendCommand(32);
					return;
				}
				break;
			case 38:
				params[3]--;
				setAnimation(73);
				if (isAnimationFinished()) {
					// Ends with 20 damage to the player and 25 ticks in 32.
					params[3] = 25;
					sendCommand(32);
					player.takeDamage(20);
					return;
				}
				break;
			case 39:
				setAnimation(72);
				// Falls a row per tick. On landing it turns and takes damage equal to its
				// remaining health.
				posY += 12288;
				if (GameCanvas.cellAt(posX, posY) != 0) {
					updateDirection(false);
					takeDamage(params[2]);
					snapToRowTop();
					return;
				}
				break;
			case 40: {
				setAnimation(26);
				// Falls a row per tick and patrols once it lands.
				posY += 12288;
				if (GameCanvas.cellAt(posX, posY) != 0) {
					snapToRowTop();
					sendCommand(1);
					return;
				}
				break;
			}
			case 50:
			case 81:
				// Falls until it is inside a solid cell, then dies.
				if (GameCanvas.cellAt(posX, posY) == 1) {
					dieAt();
					return;
				}
				posY += 12288;
				return;
			case 51:
				params[2] = 1;
				if (isAnimationFinished()) {
					dieAt();
					return;
				}
				break;
			case 52:
				// Ambush: the player is seized within 25 units across and 12 up or down, and only
				// on the listed player states.
				if (Math.abs(player.posX - posX) < 25600 && Math.abs(player.posY - posY) < 12288
						&& (state == 1 || state == 2 || state == 16 || state == 0 || state == 66)) {
					sendCommand(54);
					player.posX = offsetAhead(12);
					player.faceTowards(this);
					player.setStateWith(0, 93, 0);
					return;
				}
				if (params[3] <= 0) {
					// Near the player (24 px across and 36 px up or down) the ambush waits 10 more
					// ticks; otherwise it leaves with command 53.
					if (Math.abs(posX - player.posX) <= 24576 && Math.abs(posY - player.posY) <= 36864) {
						params[3] = 10;
						return;
					}
					sendCommand(53);
					return;
				}
				params[3]--;
				return;
			case 53:
				if (isAnimationFinished()) {
					sendCommand(4);
					return;
				}
				break;
			case 54:
				// The ambusher holds the player while the player's animation is 93. Afterwards it
				// steps back 12 px, drops three rows and falls.
				if (player.animId != 93) {
					posX = offsetAhead(-12);
					posY += 36864;
					sendCommand(50);
					return;
				}
				break;
			case 60:
				if (isAnimationFinished()) {
					// queuedRepeats extra loops play before queuedState is sent.
					if (queuedRepeats <= 0) {
						sendCommand(queuedState);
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
					sendCommand(0);
					return;
				}
				break;
			case 63:
				if (isAnimationFinished()) {
					setIdleState();
					// This bypasses sendCommand.
					params[0] = 4;
					return;
				}
				break;
			case 66: {
				boolean handled;
				// Same edge handling as checkGround: with no floor half a cell down, it either
				// hops down after animation 32 or steps 8 px forward and falls with command 67.
				if (GameCanvas.cellTypeAt(GameCanvas.cellIndex(posX, posY + 1024)) == 0) {
					if (GameCanvas.cellAt(posX, posY + 6144) == 0) {
						snapToColumnMid();
						int tile = GameCanvas.cellAt(posX, posY + 18432);
						if (animId != 6 && animId != 7 || tile == 0) {
							posX = offsetAhead(8);
							sendCommand(67);
						} else {
							queueCommand(66, 32, 0);
						}
					} else {
						snapToFloor();
					}
					handled = true;
				} else {
					handled = false;
				}
				if (!handled) {
					// On ground the unit shoots once posX is at least player.posX - 36864, meaning
					// no more than 36 px on the smaller-X side of the player or past it.
					if (posX >= player.posX - 36864) {
						sendCommand(12);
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
				if (GameCanvas.cellAt(posX, posY) == 1) {
					snapToFloor();
					sendCommand(12);
					return;
				}
				posY += 12288;
				return;
			case 80: {
				// Slides down type 2 cells at 2304 per tick. When params[3] from command 80
				// reaches 0 it pauses in 82, which restarts 80 with a new count of 8. Leaving type
				// 2 gives command 81, which falls.
				params[3]--;
				int tile = GameCanvas.cellAt(posX, posY + 1024);
				posY += 2304;
				if (tile != 2) {
					sendCommand(81);
					return;
				}
				if (params[3] == 0) {
					sendCommand(82);
					return;
				}
				break;
			}
			case 82:
				if (isAnimationFinished()) {
					sendCommand(80);
					return;
				}
				break;
			case 85:
			case 86:
				if (isAnimationFinished()) {
					dieAt();
					return;
				}
				break;
			case 88:
				if (isAnimationFinished())
					sendCommand(0);
				break;
			default:
				break;
		}
	}

	// The horizontal distance to the player; a very large value when the height difference is too big or a wall lies between.
	private int distanceToPlayer() {
		int[] box = getBounds();
		int[] playerBox = player.getBounds();
		// Vertical centres of the two bounding boxes 24 px or more apart give 1048576.
		if (Math.abs((box[1] + box[3] >> 1) - (playerBox[1] + playerBox[3] >> 1)) >= 24576) {
			// The result is also cached in params[13] on every return path.
			params[13] = 1048576;
			return params[13];
		}
		int centerX = box[0] + box[2] >> 1;
		int playerCenterX = playerBox[0] + playerBox[2] >> 1;
		// Cells are scanned along the row 34 px above this unit's feet, between the two centre
		// columns. cellIndex is row-major, so the indexes in between are that row's cells, and any
		// type 1 cell blocks.
		int fromTile = GameCanvas.cellIndex(centerX, posY - 34816);
		int toTile = GameCanvas.cellIndex(playerCenterX, posY - 34816);
		if (fromTile > toTile) {
			int swap = fromTile;
			fromTile = toTile;
			toTile = swap;
		}
		for (int tile = fromTile; tile <= toTile; tile++) {
			if (GameCanvas.cellTypeAt(tile) == 1) {
				params[13] = 1048576;
				return params[13];
			}
		}
		// Centres at 100000 and 130000, for example, give 30000.
		params[13] = Math.abs(centerX - playerCenterX);
		return params[13];
	}

	/**
	 * Decides whether this enemy bumps the player this tick. While the player is in state 66 the
	 * box test runs for any command but 20. Otherwise the listed commands, player states and
	 * player animations never touch. The box is 24 px each way when the player faces this unit,
	 * and 11 px across when it does not.
	 */
	private boolean isTouchingPlayer() {
		if (GameCanvas.paused)
			return true;
		if (state == 66 && params[0] != 20) {
			if (player.isFacing(this)) {
				if (Math.abs(posX - player.posX) < 24576 && Math.abs(posY - player.posY) < 24576)
					return true;
			} else if (Math.abs(posX - player.posX) < 11264 && Math.abs(posY - player.posY) < 24576) {
				return true;
			}
		}
		if (params[0] != 20 && params[0] != 89 && params[0] != 17 && params[0] != 21 && params[0] != 22 && params[0] != 50 && params[0] != 51
				&& params[0] != 18 && params[0] != 11 && params[0] != 10 && params[0] != 52) {
			if (state != 50 && state != 51 && state != 52 && state != 49 && state != 53 && state != 66) {
				// Facing the unit on player states 54, 60 or 48, or in command 34, the player counts
				// as not touched.
				if (player.isFacing(this) && (state == 54 || state == 60 || state == 48 || player.animId == 34))
					return false;
				if (state != 62 && (state < 30 || state > 32) && (state < 20 || state > 24) && state != 6 && state != 61) {
					if (player.animId != 29 && player.animId != 30 && player.animId != 31 && player.animId != 24 && player.animId != 25
							&& player.animId != 22 && player.animId != 23 && player.animId != 18) {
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

	/**
	 * Returns true when it switched the unit to an attack or chase. The unit only notices a player
	 * in front of it, except a params[1] 4 unit in a leader fight, which turns first. Scenes
	 * refuse and paused reports handled.
	 */
	final boolean reactToPlayer() {
		if (GameCanvas.paused)
			return true;
		if (scriptIndex >= 0)
			return false;
		if (GameCanvas.leaderFight && params[1] == 4) {
			faceTowards(player);
		} else if ((flags & 1) == 0) {
			if (posX > player.posX)
				return false;
		} else if (posX < player.posX) {
			return false;
		}
		int distance;
		// Within 24 px the unit attacks at once with command 6.
		if ((distance = distanceToPlayer()) <= 24576) {
			faceTowards(player);
			sendCommand(6);
			return true;
		}
		// Beyond the alert range for its tier the player is ignored, except by a params[1] 4 unit
		// in a leader fight.
		if (distance >= alertRanges[params[11]] && (!GameCanvas.leaderFight || params[1] != 4))
			return false;
		if (params[11] >= 2)
			params[3] = attackCooldowns[params[11]];
		else
			params[3] = 6;
		if (params[1] == 4)
			params[3] >>= 1;
		sendCommand(4);
		// params[15] 1 makes drawByKind blink icon 22.
		params[15] = 1;
		return true;
	}

	// There is ground ahead, and no wall within the given number of cells above it.
	private boolean hasClearLane(int height) {
		int aheadX;
		if ((flags & 1) == 0)
			aheadX = posX + 12288;
		else
			aheadX = posX - 12288;
		if (GameCanvas.cellAt(aheadX, posY + 6144) != 1)
			return false;
		for (int row = 0; row < height; row++) {
			if (GameCanvas.cellAt(aheadX, posY - (row * 12 << 10)) == 1)
				return false;
		}
		return true;
	}

	/**
	 * Only for params[1] 4 units, and not in player state 48 or this unit's animation 36. It
	 * undoes the move and steps 1 px at a time in the facing until ground is under it. It then
	 * seizes the player with command 19 when within 48 px across and a row vertically, or chases
	 * with no cooldown.
	 */
	private boolean returnToPost() {
		if (params[1] == 4 && state != 48 && animId != 36) {
			posX = prevX;
			posY = prevY;
			while (GameCanvas.cellAt(posX, posY + 1024) == 0)
				posX = offsetAhead(1);
			if (Math.abs(posX - player.posX) < 49152 && Math.abs(posY - player.posY) < 12288) {
				faceTowards(player);
				player.faceTowards(this);
				sendCommand(19);
			} else {
				sendCommand(4);
				params[3] = 0;
			}
			return true;
		}
		return false;
	}

	private boolean isHittable() {
		if (dead)
			return false;
		if ((flags & FLAG_HIDDEN) != 0)
			return false;
		// These states are never hittable. Other states also need positive health and a position
		// in view of GameCanvas.player.
		if (params[0] != 20 && params[0] != 21 && params[0] != 22 && params[0] != 7 && params[0] != 51 && params[0] != 52 && params[0] != 8
				&& params[0] != 9 && params[0] != 10 && params[0] != 14 && params[0] != 11 && params[0] != 18) {
			if (params[2] <= 0)
				return false;
			if (!GameCanvas.sweepClear(GameCanvas.player.posX, posX, posY, false))
				return false;
			return true;
		}
		return false;
	}
    private static int homeRadius;
    private static int homeRadiusY;
    private static int holdRange;
    private static int rallyX;
    private int[] bounds = new int[4];
    private int[] zoneBox = new int[4];
    byte depth;
    private static Unit arenaZone;
    private static int baseSpeed;
    private static boolean shieldOnHit = true;
    static int maxReach;
    static int focusY;
    static int spawnTimerDummy;

    // Checks the terrain around the unit after a move step. Returns false when
    // the move was handled here (position restored, command sent or the unit
    // stepped onto a ledge), true when the unit may keep going.
    final boolean tryMove() {

        if (GameCanvas.paused) {
            return true;
        }
        // For the escorts, the leader, or any unit during a leader fight, the arena limit applies
        // and the terrain checks below still run.
        if (arenaZone != null) {
            if (this == leftEscort
                    || this == rightEscort
                    || this == leader
                    || GameCanvas.leaderFight) {

                // Only outward moves are undone: moving left at or past arenaLeft, or right at or
                // past arenaRight. Both limits are in pixels, hence << 10.
                if (GameCanvas.arenaLocked
                        && (
                        posX <= GameCanvas.arenaLeft << 10 && posX - prevX < 0
                                || posX >= GameCanvas.arenaRight << 10
                                && posX - prevX > 0
                )) {
                    posX = prevX;
                    posY = prevY;
                    return false;
                }
            } else {

                // While an arena is locked, units other than the two escorts and the leader skip
                // all terrain checks unless leaderFight is set.
                return true;
            }
        }
        // Ambushers in command 52 skip the terrain checks.
        if (params[0] == 52) {
            return true;
        }

        // tBelow samples half a cell (6144 = 6 px << 10) below posY and tAbove half a cell above
        // it. Y grows downward, as snapToFloor shows.
        int tBelow = GameCanvas.cellAt(posX, posY + 6144);
        int tAbove = GameCanvas.cellAt(posX, posY - 6144);


        // A type 2 cell below starts slide command 80.
        if (tBelow == 2) {

            sendCommand(80);
            return false;
        }

        // Slope type 6 clears the facing bit and type 7 sets it. A slope cell above as well gives
        // command 20, otherwise command 24.
        if (tBelow == 6) {
            flags &= 0xFFFFFFFE;
            if (tAbove == 6) {
                sendCommand(20);
            } else {
                sendCommand(24);
            }
            return false;
        }
        if (tBelow == 7) {
            flags |= 1;
            if (tAbove == 7) {
                sendCommand(20);
            } else {
                sendCommand(24);
            }
            return false;
        }



        // On ground, a type 1 cell at the feet or in the two rows above undoes the move and hands
        // over to returnToPost or command 51.
        if (tBelow == 1 || tBelow == 5) {
            int stepY = 12288;
            for (int i = 0; i < 3; i++) {
                int yTest = posY - i * stepY;
                if (GameCanvas.cellAt(posX, yTest) == 1) {

                    posX = prevX;
                    posY = prevY;


                    if (!returnToPost()) {
                        sendCommand(51);
                    }
                    return false;
                }
            }
            // Closer than 12 px to the player the move is undone and actionIndex is forced to 0,
            // but the caller still carries on.
            if (distanceToPlayer() < 12288) {
                posX = prevX;
                posY = prevY;
                actionIndex = 0;
                return true;
            }
            return true;
        }



        // With no ground under the feet, a params[1] 4 unit goes back to its post.
        if (returnToPost()) {
            return false;
        }

        int shoulderStepPx = 12;
        // A step one cell behind (solid half a cell down, empty half a cell up) with two empty
        // rows under the unit makes it turn, move there, land and wait 10 ticks in command 52. The
        // same test is then made 12 px ahead without turning.
        int nextLX = offsetAhead(-shoulderStepPx);
        if (GameCanvas.cellAt(nextLX, posY + 6144) == 1
                && GameCanvas.cellAt(nextLX, posY - 6144) == 0) {
            if (GameCanvas.cellAt(posX, posY + 12288) == 0
                    && GameCanvas.cellAt(posX, posY + 24576) == 0) {
                flags ^= 1;
                posX = nextLX;
                snapToColumnMid();
                snapToFloor();
                sendCommand(52);
                params[3] = 10;
                return false;
            }
        }
        int nextRX = offsetAhead(shoulderStepPx);
        if (GameCanvas.cellAt(nextRX, posY + 6144) == 1
                && GameCanvas.cellAt(nextRX, posY - 6144) == 0) {
            if (GameCanvas.cellAt(posX, posY + 12288) == 0
                    && GameCanvas.cellAt(posX, posY + 24576) == 0) {
                posX = nextRX;
                snapToColumnMid();
                snapToFloor();
                sendCommand(52);
                params[3] = 10;
                return false;
            }
        }

        // With no step found, the unit falls with command 50.
        sendCommand(50);
        return false;
    }

    // True if a unit can stand at (x, y): floor cell below and no wall in
    // the three cells above.
    private static boolean canStandAt(int x, int y) {
        // Inside an arena every spot counts as standable.
        if (arenaZone != null) {
            return true;
        }
        int tAbove = GameCanvas.cellAt(x, y + 6144);
        if (tAbove != 1 && tAbove != 5) {
            return false;
        }
        int stepY = 12288;
        for (int i = 0; i < 3; i++) {
            int yTest = y - i * stepY;
            if (GameCanvas.cellAt(x, yTest) == 1) {
                return false;
            }
        }
        return true;
    }

    // Narrows the walk limits params[5] (left) and params[6] (right) to the
    // positions where the unit can still stand.
    final void scanLimits() {
        // Steps one pixel (1024) at a time and tests the foot 6 px beyond j. The first position
        // that cannot be stood on becomes the limit. The next j is then below params[5], which ends
        // the loop. The right side works the same way.
        for (int j = this.posX; j >= params[5]; j -= 1024) {
            int footX = j - 6144;
            if (!canStandAt(footX, posY)) {
                params[5] = j;
            }
        }
        for (int j = this.posX; j <= params[6]; j += 1024) {
            int footX = j + 6144;
            if (!canStandAt(footX, posY)) {
                params[6] = j;
            }
        }
    }

    /**
     * Blinking exit: command 22 toggles FLAG_HIDDEN for 15 ticks, while the freeze bit keeps the
     * animation still.
     */
    private void startVanishing() {
        sendCommand(22);
        flags |= 0x400;
        params[3] = 15;
    }

    // In sub-state 4, with a random chance of guardChance percent, reacts to
    // a unit that covers this one: aims from above or sends command 62.
    private boolean tryAmbush() {
        if (params[1] != 4) return false;

        if (power2Timer > 0) return false;

        // Masking the sign bit keeps the modulo non-negative, so rolled is 0..100. The check
        // passes for rolled <= guardChance, so guardChance 0 still passes 1 time in 101 and 100
        // always passes.
        int rolled = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 101;
        if (rolled > guardChance) return false;

        for (int j = 0; j < GameCanvas.monsterCount; j++) {
            Unit other = GameCanvas.monsters[j];
            // queueCommand plays animation 9 eight times (seven extra loops) and then sends
            // command 4.
            if (params[0] != 61 && other.coversSector(this, 1) && posY - other.posY > 24576) {
                queueCommand(4, 9, 7);

                return true;
            }
            if (other.coversSector(this, 3) && posY - other.posY < 24576) {
                sendCommand(62);

                return true;
            }

        }
        return false;
    }

    // Lets the owner unit follow the player when it is close enough and not
    // in state 20, 21 or 63.
    private static void escortPlayer() {
        if (leader == null) {
            return;
        }
        if (leader.params[0] == 21 || leader.params[0] == 20) {
            return;
        }
        if (leader.params[0] == 63) {
            return;
        }
        if (leader.distanceToPlayer() <= 24576) {
            leader.tryCounter(player);
        }
    }

    /**
     * Plays anim, or the idle animation for 0, under command 60, which sends command after
     * repeats+1 loops. Command 60 has no case in sendCommand, so the animation set just before it
     * survives.
     */
    private void queueCommand(int command, int anim, int repeats) {

        queuedRepeats = repeats;
        if (anim == 0) {
            setIdleState();
        } else {
            setAnimation(anim);
        }
        sendCommand(60);
        queuedState = command;
    }

    // Picks a random idle action: 0..3 in a leader fight in sub-state 4, 0 for
    // any sub-state other than 0, else 0..1.
    private void chooseIdleAction() {
        if (GameCanvas.leaderFight && params[1] == 4) {
            actionIndex = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4;
            return;
        }
        if (params[1] != 0) {
            actionIndex = 0;
            return;
        }
        actionIndex = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 2;
    }

    // Starts a capture of the player when allowed by the player state and the
    // player's current animation; otherwise sends command 4.
    private void tryCapture(int animKey) {
        // Together the first two ranges cover player states 0..24, plus 42..69.
        boolean canCapture = isHittable()
                && (
                (state >= 0 && state <= 19)
                        || (state >= 20 && state <= 24)
                        || (state >= 42 && state <= 69)
        );
        if (canCapture) {
            // Player animations 22 to 25 make the player uncatchable.
            if (player.animId == 24 || player.animId == 25) {
                canCapture = false;
            }
            if (player.animId == 22 || player.animId == 23) {
                canCapture = false;
            }
        }
        if (canCapture) {
            setAnimation(animKey);
            // Before the capture the player gets a tryCounter roll against this unit.
            player.tryCounter(this);
        } else {
            sendCommand(4);
        }

    }

    // Spawns a projectile (kind 60) in front of the parent's current frame.
    // For the player the shot is only added when the line of fire is clear.
    private void spawnChild(Unit parent) {

        int variant;
        if (parent == GameCanvas.player) {
            variant = (powerLevel == 2) ? 0 : 1;
        } else {
            variant = (parent.params[11] == 2) ? 0 : 1;
        }
        // variant sets the child's params[0] and picks sequence 78 (variant 0) or 79. The child's
        // depth is always 1.
        Unit child = new Unit(60, parent.posX, parent.posY, 0, 0, 1, variant);
        child.flags = parent.flags;
        // For the player, the shot value is skillRates[2] plus rageBonus[powerLevel]. powerLevel
        // must be a valid index into rageBonus.
        child.params[1] = (parent == GameCanvas.player) ? skillRates[2] + rageBonus[powerLevel] : 0;
        SpriteSet def = GameCanvas.frameSets[parent.frameSetIndex];
        short seq = def.animFrames[parent.animId][parent.frame];
        short anchorIdx = def.partIds[seq][0];
        int[] pb = parent.getBounds();
        int[] cb = child.getBounds();
        int cw = cb[2] - cb[0];
        // The shot starts one shot-width beyond the parent's front edge in the facing direction.
        child.posX = ((parent.flags & 1) == 0)
                ? (pb[2] + cw)
                : (pb[0] - cw);
        // Its Y is the parent's top plus the first part's Y offset and half that part's cell
        // height.
        child.posY = pb[1]
                + (def.offsetY[seq][0] << 10)
                + ((def.cellHeight[anchorIdx] >> 1) << 10);
        child.params[2] = parent.serial;
        child.params[3] = 0;
        // Shots from other units, or in a leader fight with autoMode2, skip the line-of-fire test.
        if ((GameCanvas.leaderFight && autoMode2) || parent != GameCanvas.player) {
            GameCanvas.addEntity(child);
            return;
        }

        int leftX = ((parent.flags & 1) != 0)
                ? child.posX
                : parent.posX;
        int rightX = ((parent.flags & 1) != 0)
                ? parent.posX
                : child.posX;
        // The player's shot is added only if the span between the player and the shot is clear at
        // this unit's Y.
        if (GameCanvas.sweepClear(leftX, rightX, posY, true)) {
            GameCanvas.addEntity(child);
        }
    }

    // True if the target's box meets the horizontal band `sector` widths in
    // front of this unit, at this unit's height.
    private boolean coversSector(Unit target, int sector) {
        // The band width is 15 px for params[0] 0 and 10 px otherwise. Sector n spans n to n+1
        // widths beyond the front edge, so sector 1 with 10 px bands covers 10 to 20 px ahead.
        int tw = params[0] == 0 ? 15360 : 10240;
        int[] bb = getBounds();
        if ((flags & 1) == 0) {
            return isInsideRect(bb[2] + sector * tw, bb[2] + (sector + 1) * tw, posY, target.getBounds());
        }
        return isInsideRect(bb[0] - (sector + 1) * tw, bb[0] - sector * tw, posY, target.getBounds());
    }

    /**
     * Used for kind 120 units by runTick. Behaviour 1 plays animation 6 and sets params[1] as a
     * countdown, 24 ticks or 1 in autoMode, after which runTick calls dieAt.
     */
    final void setBehavior(int behavior) {
        params[0] = behavior;
        switch (behavior) {
            case 0:
                setAnimation(5);
                return;
            case 1:
                setAnimation(6);
                if (autoMode) {
                    params[1] = 1;
                    return;
                }
                params[1] = 24;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves a kind 18 effect carrying 100, which checkCollisions applies as damage at the
     * effect's frame 3, and marks this unit dead.
     */
    private void dieAt() {
        spawnEffect(posX, posY, 100);
        dead = true;
    }

    // Idle wandering: turns around at random and, once the player comes near,
    // takes a random velocity away from the player and starts moving.
    final void updateWander() {
        if (GameCanvas.paused) {
            return;
        }
        switch (params[0]) {
            case 0:

                setAnimation(0);
                if ((GameCanvas.random.nextInt() & 0x7FFFFFFF) % 11 == 0) {
                    flags ^= 1;
                }
                if (Math.abs(posX - GameCanvas.player.posX) < 60 << 10
                        && Math.abs(posY - GameCanvas.player.posY) < 72 << 10) {
                    // Speeds are 2 to 10 px per tick (2048 to 10240). params[2] is negative, so
                    // the unit moves toward smaller Y and dies at the top edge; X runs away from
                    // the player.
                    params[2] = -(2048 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 8193);
                    params[1] = 2048 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 8193;
                    flags &= 0xFFFFFFFE;
                    if (posX < GameCanvas.player.posX) {
                        params[1] = -params[1];
                        flags |= 1;
                    }
                    params[0] = 1;
                    return;
                }
                break;
            case 1:
                setAnimation(1);
                posX += params[1];
                posY += params[2];
                if (posY <= 0) {
                    dead = true;
                }
                break;
            default:
                break;
        }
    }

    // Sets params[0]; mode 1 also plays animation 1 and activates the linked
    // marker.
    private void setMode(int newMode) {
        params[0] = newMode;
        switch (newMode) {
            case 0:
                // Modes 0 and 2 reset params[2], the tick count that runTick's kind 97 mode 2
                // reads.
                params[2] = 0;
                break;
            case 1:
                setAnimation(1);
                propagateLink(true);
                return;
            case 2:
                params[2] = 0;
                return;
            default:
                break;
        }
    }

    // Finds the kind-97 unit whose params[1] refers to this unit's serial,
    // puts it into mode 2 with this unit's posY and continues down the chain.
    // When shouldSwap is set, this unit's params[1] is handed over to it.
    private void propagateLink(boolean shouldSwap) {
        Unit link = null;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Unit other = GameCanvas.objects[i];
            if (other == null) continue;
            if (other.kind == 97 && other.params[1] == serial) {
                link = other;
                break;
            }
        }
        if (link != null) {
            link.setMode(2);
            link.params[3] = posY;
            link.propagateLink(false);

            if (shouldSwap) {
                link.params[1] = params[1];
                params[1] = -1;
            }
        }
    }

    // Places this unit on top of the kind-97 unit it links to through
    // params[1], after placing that one first; without a link it drops to the
    // ground.
    final void syncLink() {
        Unit link = null;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Unit other = GameCanvas.objects[i];
            if (other == null) continue;
            if (other.kind == 97 && params[1] == other.serial) {
                link = other;
                break;
            }
        }

        if (link == null) {
            snapToFloor();
        } else {
            link.syncLink();
            int[] lb = link.getBounds();
            // This unit rests 1 px below the top of the linked unit's box.
            posY = lb[1] + 1024;
        }
        positionChanged = true;
    }

    // Walks from (x1, y1) to (x2, y2) in steps of at most one cell and returns
    // false as soon as a wall lies in the three cells above any step.
    private static boolean isPathClear(int x1, int y1, int x2, int y2, int unused, boolean useLeftEdge) {
        int step = 12288;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int steps;
        if (dx > dy) {
            // steps is one more than the whole cells along the longer axis, so dx 30000 gives 3
            // steps of 10000. The start point itself is never tested, but the end point is.
            steps = dx / step + 1;
        } else {
            steps = dy / step + 1;
        }
        int sx = (x2 - x1) / steps;
        int sy = (y2 - y1) / steps;

        for (int k = 0; k < steps; k++) {
            x1 += sx;
            y1 += sy;
            // Tests the rows at the point and 12 and 24 px above it.
            for (int m = 0; m < 12 * 3; m += 12) {
                int sampleY = y1 - (m << 10);
                int cell = GameCanvas.cellAt(x1, sampleY);
                if (cell == 1) return false;
            }
        }
        return true;
    }

    /**
     * A bare unit with no frame set and kind -1, which writeTo skips; it still takes a serial.
     */
    Unit() {
        this.posX = 0;
        this.posY = 0;
        this.frameSetIndex = -1;
        this.kind = -1;
        this.flags = 0;
        this.palette = 0;
        this.dead = false;
        this.serial = slotCount++;
    }

    private Unit(int kind, int posX, int posY, int frameSetIndex, int layer, int depth, int variant) {
        this.posX = posX;
        // slotCount++ gives each unit its own serial. propagateLink and syncLink use that
        // value as the link id that a kind-97 unit's params[1] refers to.
        this.posY = posY;
        this.frameSetIndex = (short) frameSetIndex;
        this.kind = (short) kind;
        this.flags = 0;
        this.animId = 0;
        this.layer = (short) layer;
        this.frame = 0;
        this.frameTicks = 0;
        this.animationFinished = false;
        this.palette = 0;
        this.depth = (byte) depth;
        this.dead = false;
        this.serial = slotCount++;
        // Per-kind setup of params and defaults. Kind 0 also resets the player's shared values.
        switch (kind) {
            case 0:

                playerHealth = 200;
                // Reach values come from the frame set's animations: summed offsets, or the
                // largest hit point X of a given animation.
                maxHolds = GameCanvas.frameSets[this.frameSetIndex].getAnimLength(6) / 2;
                dropColumn = GameCanvas.frameSets[this.frameSetIndex].sumDx(15);
                dropRow = GameCanvas.frameSets[this.frameSetIndex].sumDy(15);
                homeRadius = GameCanvas.frameSets[this.frameSetIndex].sumDx(84);
                homeRadiusY = GameCanvas.frameSets[this.frameSetIndex].sumDy(84);
                holdRange = GameCanvas.frameSets[this.frameSetIndex].maxPointX(42);
                chaseLimit = GameCanvas.frameSets[this.frameSetIndex].maxPointX(41);
                power1Timer = 0;
                power2Timer = 0;
                power3Timer = 0;
                berserkCount = 0;
                engageRange = GameCanvas.frameSets[this.frameSetIndex].maxPointX(43);
                rallyX = GameCanvas.frameSets[this.frameSetIndex].maxPointX(97);
                comboTimer = 0;
                comboCount = 0;
                bossTrigger = GameCanvas.frameSets[this.frameSetIndex].maxPointX(60);
                sideOffset = GameCanvas.frameSets[this.frameSetIndex].peakDx(3) - 24;
                landingOffset = GameCanvas.frameSets[this.frameSetIndex].peakDx(34) - 12;
                triggerRow = -1;
                shieldTimer = 0;
                // Each band is an attack reach plus 6 px; command 5 attacks with
                // attackStates[actionIndex] inside it.
                bandTable = new int[]{
                        holdRange + 6144, bossTrigger + 6144, engageRange + 6144, chaseLimit + 6144
                };
                attackChoices = new int[]{
                        bossTrigger, 63, chaseLimit, 51, chaseLimit, 51
                };
                // The average per-frame X movement of animation 7 plus 2, which stepAcceleration
                // uses as the ghost's top speed and which sets the colour of the kind 96 cross.
                baseSpeed = GameCanvas.frameSets[this.frameSetIndex].sumDx(7) / GameCanvas.frameSets[this.frameSetIndex].getAnimLength(7) + 2;
                bossMode = false;

                break;
            case 11:
                this.params = new int[3];
                this.params[1] = 6 * 1536;

                break;
            case 12:
                this.params = new int[3];
                break;
            case 16:
                snapToFloor();
                break;
            case 18:
                this.params = new int[2];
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
                // Seventeen slots, so that params[16] can hold the starting health.
                this.params = new int[17];
                this.params[2] = monsterHealth[0];
                break;
            case 60:
                this.params = new int[4];
                // The health that takeDamage reduces starts at monsterHealth[0].
                this.params[0] = variant;
                this.animId = (short) (this.params[0] == 0 ? 78 : 79);
                break;
            case 97:
                this.params = new int[4];
                this.positionChanged = true;
                break;
            case 100:
            case 101:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 110:
                this.params = new int[3];
                this.positionChanged = true;
                break;
            case 107:
                this.params = new int[4];
                this.positionChanged = true;
                break;
            case 109:
                this.params = new int[4];
                this.positionChanged = true;
                break;
            case 114:
                this.params = new int[5];
                this.positionChanged = true;
                break;
            case 115:
                this.params = new int[6];
                this.positionChanged = true;
                // A new kind 115 zone clears any previous arena and its escorts.
                arenaZone = null;
                leftEscort = null;
                rightEscort = null;
                break;
            case 120:
                this.params = new int[2];
                break;
            case 200:
                this.params = new int[4];
                break;
            default:
                break;
        }
    }

    Unit(int kind, int posX, int posY, int frameSetIndex, int layer, int depth) {
        this(kind, posX, posY, frameSetIndex, layer, depth, -1);
    }

    // Moves the unit vertically to the surface: down to the floor when in an
    // empty cell, otherwise up out of solid cells. Returns the cell below.
    final int snapToFloor() {
        if (GameCanvas.cellAt(posX, posY) == 0) {


            // The downward search stops at the map's bottom edge, then steps back to the last
            // empty pixel, one pixel above the floor.
            while (posY < 12 * GameCanvas.mapHeight << 10 && GameCanvas.cellAt(posX, posY) == 0) {
                posY += 1024;
            }
            posY -= 1024;
            return GameCanvas.cellAt(posX, posY + 1024);
        }
        // The upward search leaves solid cells but stops at a type 5 cell or at the top.
        while (posY > 0 && GameCanvas.cellAt(posX, posY) != 0 && GameCanvas.cellAt(posX, posY) != 5) {
            posY -= 1024;
        }
        return GameCanvas.cellAt(posX, posY + 1024);
    }

    /**
     * For posY 30000 (row start 24576), row top gives 23552, row bottom 35840 and row mid 30720;
     * column mid of posX 30000 gives 30720.
     */
    private void snapToRowTop() {
        posY = posY / 12288 * 12288 - 1024;
    }

    private void snapToRowBottom() {
        posY = posY / 12288 * 12288 + 12 * 1024 - 1024;
    }

    private void snapToRowMid() {
        posY = posY / 12288 * 12288 + 6144;
    }

    private void snapToColumnMid() {
        posX = posX / 12288 * 12288 + 6144;
    }

    /**
     * Sets command 1 directly, without sendCommand, so neither the animation nor the countdown
     * changes.
     */
    final void startPatrol(int __unused) {
        this.params[0] = 1;
    }

    private void faceTowards(Unit target) {
        setFacing(target.posX);
    }

    /**
     * A target at the same X clears bit 0.
     */
    private void setFacing(int targetX) {
        if (targetX < posX) {
            flags |= 1;
        } else {
            flags &= 0xFFFFFFFE;
        }
    }

    // True if the target lies in the direction the unit faces.
    private boolean isFacing(Unit target) {
        // Equal X counts as facing in either direction.
        if ((flags & 1) == 0) {
            return posX <= target.posX;
        }
        return posX >= target.posX;
    }

    // Applies damage to the player unit (kind 0) or an enemy (kind 50).
    // Returns true when the hit was taken.
    private boolean takeDamage(int amount) {
        switch (kind) {
            case 0:
                // While shieldTimer runs, hits are refused. It is only started when shieldOnHit is on.
                if (shieldTimer > 0) {
                    return false;
                }
                if (shieldOnHit) {
                    shieldTimer = 5;
                }
                playerHealth -= amount;
                if (playerHealth <= 0) {
                    playerHealth = 0;
                    // After the exit is reached the player keeps 1 health and switches to fall
                    // state 87.
                    if (exitReached) {
                        playerHealth = 1;
                        setState(87);
                    } else {
                        if (state == 32) {
                            // On player state 32 the player drops three cells (36864 = 3 * 12288), and
                            // this unit is pushed one cell against its facing.
                            player.posY += 36864;
                            if ((flags & 1) == 0) {
                                posX -= 12288;
                            } else {
                                posX += 12288;
                            }
                        }
                        // Solid ground one row below plays death animation 28. Otherwise animation
                        // 27 plays, after players in states 20 to 22 drop onto the next solid row.
                        if (GameCanvas.cellAt(posX, posY + 12288) == 1) {
                            setStateWith(100, 28, 0);
                        } else {
                            if (state == 21 || state == 22 || state == 20) {
                                while (GameCanvas.cellAt(posX, posY) != 1) {
                                    posY += 12288;
                                }
                                snapToRowTop();
                            }
                            setStateWith(100, 27, 0);
                        }
                    }
                }

                return true;
            case 50: {
                // Commands 7, 17 and 20 ignore damage and report false, so applyAttacks spawns no
                // spark for them.
                if (params[0] == 7 || params[0] == 17 || params[0] == 20) {
                    return false;
                }
                params[2] -= amount;

                if (params[2] <= 0) {
                    params[2] = 0;

                    // A sub-state 4 enemy at zero health survives with 1 while leaderScript is not
                    // 255. leaderFight is cleared and the first kind-107 mob whose params[3] equals
                    // leaderScript restarts its sequence.
                    if (params[1] == 4 && leaderScript != 255) {
                        GameCanvas.leaderFight = false;
                        params[2] = 1;
                        for (int i = 0; i < GameCanvas.zoneCount; i++) {
                            if (GameCanvas.zones[i] == null) continue;
                            if (GameCanvas.zones[i].kind == 107
                                    && GameCanvas.zones[i].params[3] == leaderScript) {
                                GameCanvas.zones[i].resetSequence();
                                break;
                            }
                        }

                        return true;
                    }

                    sendCommand(20);
                } else {

                    if (params[0] != 8 && params[0] != 9
                            && params[0] != 10 && params[0] != 16) {
                        // A hit during player state 63 sends command 17 and advances past frame 0
                        // at once. Other commands, except the held ones 8, 9, 10 and 16, go to
                        // hurt command 7.
                        if (state == 63) {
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
    // Kinds 100..115 use their size from params[1]/params[2]; other units take
    // it from the current frame of their SpriteSet, mirrored by facing. The box
    // is cached until it is marked dirty.
    final int[] getBounds() {
        if (!positionChanged) {
            return bounds;
        }
        if (kind >= 100 && kind <= 115) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[1] << 10);
            bounds[3] = posY + (params[2] << 10);
            positionChanged = false;
            return bounds;
        }

        // Without a frame set the box is the point itself, and it stays uncached.
        if (frameSetIndex == -1) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX;
            bounds[3] = posY;
            return bounds;
        }
        SpriteSet def = GameCanvas.frameSets[frameSetIndex];


        int frameIdx = frame;
        int seqIdx = animId;


        // For bounds only, sequences 0x2F and 4 are measured as sequence 0 frame 0, and 0x57 as
        // sequence 9 frame 0, while the ghost player is shown or autoMode2 holds in a leader fight.
        if ((ghostVisible && this == player) || (autoMode2 && GameCanvas.leaderFight)) {
            if (seqIdx == 0x2F || seqIdx == 4) {
                frameIdx = 0;
                seqIdx = 0;
            } else if (seqIdx == 0x57) {
                frameIdx = 0;
                seqIdx = 9;
            }
        }


        int seq = def.animFrames[seqIdx][frameIdx];
        // The box is mirrored when the facing bit differs from the frame's own flag bit.
        if (((flags ^ def.animFlags[seqIdx][frameIdx]) & 1) == 0) {
            bounds[0] = posX - (def.minOffsetX[seq] << 10);
        } else {
            bounds[0] = posX - ((def.boundsWidth[seq] - def.minOffsetX[seq]) << 10);
        }
        bounds[1] = posY - (def.minOffsetY[seq] << 10);
        bounds[2] = bounds[0] + (def.boundsWidth[seq] << 10);
        bounds[3] = bounds[1] + (def.boundsHeight[seq] << 10);
        positionChanged = false;
        return bounds;
    }

    private boolean containsPoint(int px, int py) {
        return isPointInRect(px, py, getBounds());
    }

    // True if the horizontal span [lx, rx] at height py meets the box b.
    private static boolean isInsideRect(int lx, int rx, int py, int[] b) {
        if (py < b[1] || py > b[3]) {
            return false;
        }
        if (rx < b[0] || lx > b[2]) {
            return false;
        }
        return true;
    }

    private boolean zoneContains(int px, int py) {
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
        SpriteSet def = GameCanvas.frameSets[frameSetIndex];
        short seq = def.animFrames[animId][frame];
        zoneBox[0] = posX - 12 * 1024 / 2;
        zoneBox[2] = zoneBox[0] + 12 * 1024;
        short h = 3 * 12;
        if (def.boundsHeight[seq] < h) {
            h = def.boundsHeight[seq];
        }
        // When the frame's minOffsetY is within 12 px of its height the sprite hangs above posY,
        // so the zone is placed above.
        if (Math.abs(def.minOffsetY[seq] - def.boundsHeight[seq]) < 12) {

            zoneBox[1] = posY - (h << 10);
            zoneBox[3] = posY;
        } else {

            zoneBox[1] = posY;
            zoneBox[3] = posY + (h << 10);
        }
        return zoneBox;
    }

    // X position `offset` pixels ahead in the facing direction.
    private int offsetAhead(int offset) {
        if ((flags & 1) == 0) {
            return posX + (offset << 10);
        } else {
            return posX - (offset << 10);
        }
    }
    static int boundsIdx;
    static Unit ghost;
    static int[][] pathY;
    private static int[] allowedMask;
    private static byte debugLevel;

    // Melee hit test over the given span; returns how many targets were hit.
    private int hitSpan(int fromX, int toX, int y, Unit source) {
        // Swaps the span so fromX <= toX. This recurses at most once.
        if (fromX > toX) {
            return hitSpan(toX, fromX, y, source);
        }
        // The shooter is found by the serial that spawnChild stored in params[2]; it may be gone,
        // which gives null.
        Unit shooter = findActor(source.params[2]);
        // A hit does 20 when this unit's params[0] is 0, and 30 otherwise.
        int power = this.params[0] == 0 ? 20 : 30;
        int results = 0;
        // The player can be hit only while power3Timer is 0 or below. Whatever happens to the
        // player, the loop below still looks for at most one unit to hit.
        if (power3Timer <= 0 && isInsideRect(fromX, toX, y, player.getBounds())) {
            results = 1;
            if (state == 61 && playerHealth > 0) {
                player.takeNonLethalDamage(true, power);
            } else {
                // When autoMode2 holds, shieldOnHit is forced off for the damage call and left true
                // afterwards, whatever it held before.
                if (autoMode2) {
                    shieldOnHit = false;
                }
                player.takeDamage(power);
                if (autoMode2) {
                    shieldOnHit = true;
                }
                // Knockback: on a bar the player drops into a fall. In states 3, 5 and 55, or when
                // player and shooter share a facing bit, checkGround runs and 59 plays when it
                // returns false. Near slope cells 59 plays. Otherwise command-0 shots give 60 and
                // others give 54.
                if (playerHealth > 0 && state != 99 && (state < 20 || state > 24) && (state < 30 || state > 32)) {
                    if (state >= 40 && state <= 41) {
                        player.posY += 36864;
                        player.setState(6);
                    } else if ((state < 80 || state > 87) && (state < 70 || state > 74) && (state < 35 || state > 37) && shooter != null) {
                        int groundTile = GameCanvas.cellAt(player.posX, player.posY + 6144);
                        int length = (player.flags & 1) == 0 ? player.posX - 24576 : player.posX + 24576;
                        int aheadTile = GameCanvas.cellAt(length, player.posY + 18432);
                        if (state == 3 || state == 5 || state == 55) {
                            if (!player.checkGround()) {
                                player.setState(59);
                            }
                        } else if ((player.flags & 1) == (shooter.flags & 1)) {
                            if (!player.checkGround()) {
                                player.setState(59);
                            }
                        } else if (groundTile == 6 || groundTile == 7 || aheadTile == 6 || aheadTile == 7) {
                            player.setState(59);
                        } else if (source.params[0] == 0) {
                            player.setState(60);
                        } else {
                            player.setState(54);
                        }
                    }
                }
            }
        }
        int nearest = -1;
        // bestEdge starts at the far end for the shot's direction: MAX_VALUE when it faces +X and
        // 0 otherwise.
        int bestEdge = (source.flags & 1) == 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0; i < GameCanvas.monsterCount; i++) {
            Unit other = GameCanvas.monsters[i];
            if (other != null && other.params[0] != 62 && !other.dead && other.params[0] != 20 && other.params[0] != 21 && other.params[0] != 22) {
                int[] bounds = other.getBounds();
                if (isInsideRect(fromX, toX, y, bounds)) {
                    // keep the unit nearest in the facing direction
                    if ((source.flags & 1) == 0) {
                        if (bounds[0] < bestEdge) {
                            bestEdge = bounds[0];
                            nearest = i;
                        }
                    } else if (bounds[2] > bestEdge) {
                        bestEdge = bounds[2];
                        nearest = i;
                    }
                }
            }
        }
        if (nearest != -1) {
            Unit unit = GameCanvas.monsters[nearest];
            results++;
            // A command 11 unit takes non-lethal damage; others face the shooter and take full
            // damage.
            if (unit.params[0] == 11) {
                unit.takeNonLethalDamage(false, power);
            } else {
                if (shooter != null) {
                    unit.faceTowards(shooter);
                }
                unit.takeDamage(power);
            }
            // Player shots carry skillRates[2] plus rageBonus in params[1], which feeds
            // berserkCount on a hit.
            if (source.params[1] > 0) {
                raiseBerserkCount(source.params[1]);
            }
        }
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Unit obj = GameCanvas.objects[i];
            if (obj != null && (obj.flags & FLAG_HIDDEN) == 0) {
                // Objects in the span: kind 16 is destroyed with an effect, and kind 97 switches
                // to mode 1 unless the ghost is shown.
                if (obj.kind == 16 && isInsideRect(fromX, toX, y, obj.getBounds())) {
                    results++;
                    obj.dead = true;
                    spawnEffect(obj.posX, obj.posY, 100);
                } else if ((!ghostVisible && obj.kind == 97 && obj.params[0] != 1) && isInsideRect(fromX, toX, y, obj.getBounds())) {
                    results++;
                    obj.setMode(1);
                }
            }
        }
        return results;
    }

    // Hits the player and the units at the given point; returns how many were hit.
    private int applyAttacks(int x, int y, int power, int rage, Unit attacker) {
        int results = 0;
        if (attacker == player && state == 45) {
            power <<= 1;
        }
        // The attacker never hits itself, and power3Timer protects the player.
        if (power3Timer <= 0 && player != attacker && player.zoneContains(x, y)) {
            results++;
            player.takeDamage(power);
        }
        for (int i = 0; i < GameCanvas.monsterCount; i++) {
            Unit other = GameCanvas.monsters[i];
            if (other != null && other != attacker && other.params[0] != 63 && other.isHittable() && other.zoneContains(x, y)) {
                results++;
                other.faceTowards(this);
                // Sparks, berserk gain and camera shake happen only when takeDamage accepted the
                // hit.
                if (other.takeDamage(power)) {
                    if (rage > 0) {
                        raiseBerserkCount(rage);
                    }
                    Unit spark = new Unit(15, x, y, 14, 16, 2, 0);
                    spark.setAnimation(4);
                    GameCanvas.addEntity(spark);
                    if (attacker == player && state == 45) {
                        GameCanvas.camShakeY = 12288;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Adds a kind 18 effect whose params[1] checkCollisions uses as damage. Paused returns null
     * and adds nothing.
     */
    static Unit spawnEffect(int x, int y, int amount) {
        if (GameCanvas.paused) {
            return null;
        }
        Unit effect = new Unit(18, x, y, 34, 39, 10, 0);
        effect.setAnimation(0);
        effect.params[1] = amount;
        GameCanvas.addEntity(effect);
        return effect;
    }

    /**
     * A linear search by serial over all entities. It returns null when none matches, and runEvent
     * checks for that.
     */
    static Unit findActor(int id) {
        for (int i = 0; i < GameCanvas.entityTotal; i++) {
            Unit actor = GameCanvas.entities[i];
            if (actor != null && actor.serial == id) {
                return actor;
            }
        }
        return null;
    }

    // Lowers the player's or this unit's value, never below 1.
    private void takeNonLethalDamage(boolean onPlayer, int amount) {
        if (onPlayer) {
            if ((playerHealth -= amount) <= 0) {
                playerHealth = 1;
            }
            return;
        }
        this.params[2] -= amount;
        if (this.params[2] <= 0) {
            this.params[2] = 1;
        }
    }

    /**
     * Starting 34 on kind 0 or 50 switches to 61 when a type 1 cell lies one or two columns away
     * in the three rows from the unit's cell upward. dir is -1 for bit 0 clear, the direction
     * opposite to offsetAhead.
     */
    final void setAnimation(int anim) {
        if (anim == 34) {
            if (this.kind == 0 || this.kind == 50) {
                int dir = (this.flags & 1) == 0 ? -1 : 1;
                int cell = GameCanvas.cellIndex(this.posX, this.posY);
                boolean found = false;
                // look up to three rows up, one and two cells ahead, for a cell of kind 1
                for (int row = 0; row < 3 && !found; row++) {
                    for (int step = 1; step <= 2; step++) {
                        if (GameCanvas.cellTypeAt(cell + dir * step) == 1) {
                            found = true;
                            break;
                        }
                    }
                    cell -= GameCanvas.mapWidth;
                }
                if (found) {
                    anim = 61;
                }
            }
        }
        // Asking for the current animation does nothing, so loops are not restarted.
        if (anim != this.animId) {
            this.animId = (short) anim;
            this.animTicks = 0;
            this.frame = 0;
            this.frameTicks = 0;
            this.animationFinished = false;
            // Unless FLAG_NO_FRAME_OFFSET is set, the first frame's offset moves the unit.
            if ((this.flags & FLAG_NO_FRAME_OFFSET) == 0) {
                applyFrameOffset();
            }
        }
    }

    /**
     * Restarts the current animation without applying any frame offset.
     */
    final void resetAnimation() {
        this.animTicks = 0;
        this.frame = 0;
        this.frameTicks = 0;
        this.animationFinished = false;
    }

    /**
     * Moves the unit by the current frame's dx and dy in pixels, mirrored by bit 0 and bit 1, and
     * invalidates the cached box.
     */
    final void applyFrameOffset() {
        SpriteSet t = GameCanvas.frameSets[this.frameSetIndex];
        if ((this.flags & 1) == 0) {
            this.posX += t.animDx[this.animId][this.frame] << 10;
        } else {
            this.posX -= t.animDx[this.animId][this.frame] << 10;
        }
        if ((this.flags & 2) == 0) {
            this.posY += t.animDy[this.animId][this.frame] << 10;
        } else {
            this.posY -= t.animDy[this.animId][this.frame] << 10;
        }
        this.positionChanged = true;
    }

    /**
     * Each frame lasts animTimes ticks. With durations 2 and 3, frame 1 starts after 2 ticks, and
     * after 5 ticks the animation finishes and wraps to frame 0.
     */
    final void advanceFrame() {
        if (this.frameSetIndex < 0) {
            return;
        }
        SpriteSet def = GameCanvas.frameSets[this.frameSetIndex];
        short n = def.animTimes[this.animId][this.frame];
        // A duration of 0 holds the frame. Because animTicks is reset each tick, isAnimationFinished
        // stays true.
        if (n == 0) {
            this.animTicks = 0;
            this.animationFinished = true;
            return;
        }
        this.animTicks++;
        this.frameTicks++;
        // Durations must fit frameTicks's byte range, up to 127.
        if (this.frameTicks >= n) {
            this.frameTicks = 0;
            this.frame++;
            if (this.frame >= def.animLengths[this.animId]) {
                this.animationFinished = true;
                this.animTicks = 0;
                this.frame = 0;
                this.frameTicks = 0;
            }
            // Every frame change, the wrap included, moves the unit by the new frame's offset.
            applyFrameOffset();
        }
    }

    final boolean isAnimationFinished() {
        // After a wrap this is true only until the next advanceFrame, which increments animTicks.
        if (this.animTicks == 0 && this.animationFinished) {
            return true;
        }
        return false;
    }

    // The panel's units: drawn like drawOffset, with SpriteSet's own cropping set by the flag.
    final void draw(ClipState buf, boolean noCrop) {
        noClipping = noCrop;
        drawOffset(buf);
        noClipping = false;
    }

    // Only units within 88 px of the 176x182 view are updated: scripts, units coming in, shots.
    final boolean isOnScreen() {
        int[] b = getBounds();
        return b[0] <= GameCanvas.cameraX + (264 << 10) && b[2] >= GameCanvas.cameraX - (88 << 10)
                && b[1] <= GameCanvas.cameraY + (270 << 10) && b[3] + (94 << 10) >= GameCanvas.cameraY;
    }

    final void drawOffset(ClipState buf) {
        if (this.frameSetIndex < 0) {
            return;
        }
        // Converts to screen pixels relative to the camera, with a fixed 6-pixel downward shift.
        // drawAbsolute draws at world pixels without the camera.
        int x = (this.posX - GameCanvas.cameraX) >> 10;
        int y = ((this.posY - GameCanvas.cameraY) >> 10) + 6;
        GameCanvas.frameSets[this.frameSetIndex].currentTable = this.palette;
        GameCanvas.frameSets[this.frameSetIndex].imageIndex = this.layer;
        GameCanvas.frameSets[this.frameSetIndex].paintAnimFrame(buf, this.animId, this.frame, x, y, this.flags);
    }

    /**
     * Draws at world pixels, without the camera or the 6 px shift.
     */
    final void drawAbsolute(ClipState buf) {
        if (this.frameSetIndex < 0) {
            return;
        }
        int x = this.posX >> 10;
        int y = this.posY >> 10;
        GameCanvas.frameSets[this.frameSetIndex].currentTable = this.palette;
        GameCanvas.frameSets[this.frameSetIndex].imageIndex = this.layer;
        GameCanvas.frameSets[this.frameSetIndex].paintAnimFrame(buf, this.animId, this.frame, x, y, this.flags);
    }

    /**
     * Draws according to kind and skips hidden units; kinds without a case draw nothing.
     */
    final void drawByKind(ClipState buf) {
        if ((this.flags & FLAG_HIDDEN) != 0) {
            return;
        }
        switch (this.kind) {
            case 0:
                // The clip is saved and restored around the player's drawing, so the held
                // targetUnit is drawn over it with the same clip.
                int ox = buf.clipX;
                int oy = buf.clipY;
                int ow = buf.clipWidth;
                int oh = buf.clipHeight;
                drawOffset(buf);
                buf.setClip(ox, oy, ow, oh);
                if (targetUnit != null) {
                    targetUnit.drawOffset(buf);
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
                int barX = (this.posX - GameCanvas.cameraX) >> 10;
                int barY = ((rect[1] - GameCanvas.cameraY) >> 10) - 4;
                buf.graphics.setClip(buf.clipX, buf.clipY, buf.clipWidth, buf.clipHeight);
                if (!(this.params[0] == 21 || this.params[0] == 20 || this.params[0] == 22 || this.params[0] == 18 || this.params[0] == 8)) {
                    // When scriptIndex is 0 or more, this returns before the blinking icon as well
                    // as the bar.
                    if (scriptIndex >= 0) {
                        return;
                    }
                    buf.graphics.setColor(16777215);
                    buf.graphics.drawRect((barX - 7) - 1, (barY - 1) - 1, 15 + 1, 2 + 1);
                    // The bar is 15 pixels wide at full params[16]. For example, 30 of 60 gives
                    // (30*15)/60 = 7 pixels. params[16] must not be 0.
                    int barW = (this.params[2] * 15) / this.params[16];
                    buf.graphics.setColor(65280);
                    buf.graphics.fillRect(barX - 7, barY - 1, barW, 2);
                }
                // The icon blinks, shown on two frames out of every four.
                if (GameCanvas.frameCounter % 4 < 2) {
                    if (this.params[15] == 1) {
                        GameCanvas.frameSets[14].paintAnimFrame(buf, 22, 0, barX, barY, 0);
                        return;
                    } else if (this.params[15] == 2) {
                        GameCanvas.frameSets[14].paintAnimFrame(buf, 21, 0, barX, barY, 0);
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
                buf.setClip(0, 0, 176, 182);
                // Three 1 px rings of radius 25 to 27 around the ghost, plus a 21 px cross.
                int cx = (ghost.posX - GameCanvas.cameraX) >> 10;
                int cy = ((ghost.posY - GameCanvas.cameraY) >> 10) + 6;
                buf.graphics.setColor(40704);
                buf.graphics.drawArc(cx - 25, cy - 25, 50, 50, 0, 360);
                buf.graphics.drawArc(cx - 26, cy - 26, 52, 52, 0, 360);
                buf.graphics.drawArc(cx - 27, cy - 27, 54, 54, 0, 360);
                // The cross is red while baseSpeed is above 0, and green otherwise.
                if (baseSpeed > 0) {
                    buf.graphics.setColor(16711680);
                } else {
                    buf.graphics.setColor(65280);
                }
                buf.graphics.drawLine(cx - 10, cy, cx + 10, cy);
                buf.graphics.drawLine(cx, cy - 10, cx, cy + 10);
                return;
            case 100:
                drawConnections(buf);
                return;
            case 101:
                drawConnections(buf);
                return;
            case 104:
                drawConnections(buf);
                return;
            case 108:
                getBounds();
                boolean visible = true;
                int[] bounds = getBounds();
                // Culled against the 176 by 182 view.
                if (bounds[0] > GameCanvas.cameraX + 176 * 1024 || bounds[2] < GameCanvas.cameraX || (bounds[1] > GameCanvas.cameraY + 182 * 1024 || bounds[3] + 6144 < GameCanvas.cameraY)) {
                    visible = false;
                }
                if (visible) {
                    // The saved-clip stack holds 32 entries. When it is full, the current clip is
                    // not saved before setClip.
                    if (buf.clipStackTop < 32) {
                        buf.clipStackX[buf.clipStackTop] = buf.clipX;
                        buf.clipStackY[buf.clipStackTop] = buf.clipY;
                        buf.clipStackW[buf.clipStackTop] = buf.clipWidth;
                        buf.clipStackH[buf.clipStackTop] = buf.clipHeight;
                        buf.clipStackTop++;
                    }
                    // Tiles are 12 pixels, one more than fits in the size. For example, params[1] =
                    // 30 gives 30/12+1 = 3 columns.
                    int cols = this.params[1] / 12 + 1;
                    int rows = this.params[2] / 12 + 1;
                    // 12288 is one 12-pixel tile in fixed-point, so cornerX and cornerY snap to the
                    // tile corner.
                    int cornerX = this.posX - this.posX % 12288;
                    int cornerY = this.posY - this.posY % 12288;
                    int screenX = (this.posX - GameCanvas.cameraX) >> 10;
                    int screenY = ((this.posY - GameCanvas.cameraY) >> 10) + 6;
                    int clipW = this.params[1];
                    int clipH = this.params[2];
                    // The clip is the patch's on-screen rectangle trimmed to the current clip.
                    if (screenX < buf.clipX) {
                        clipW -= buf.clipX - screenX;
                        screenX = buf.clipX;
                    }
                    if (screenX + clipW > buf.clipRight) {
                        clipW = buf.clipRight - screenX;
                    }
                    if (screenY < buf.clipY) {
                        clipH -= buf.clipY - screenY;
                        screenY = buf.clipY;
                    }
                    if (screenY + clipH > buf.clipBottom) {
                        clipH = buf.clipBottom - screenY;
                    }
                    if (screenY > buf.clipBottom) {
                        clipH = 0;
                    }
                    buf.setClip(screenX, screenY, clipW, clipH);
                    int tileX = (cornerX - GameCanvas.cameraX) >> 10;
                    int tileY = (cornerY - GameCanvas.cameraY) >> 10;
                    // Map tiles under the patch are redrawn from the row-major index, one row at a
                    // time.
                    int index = GameCanvas.cellIndex(this.posX, this.posY);
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            GameCanvas.drawTile(buf.graphics, GameCanvas.mapTiles[index + col], tileX + (col * 12), tileY + (row * 12));
                        }
                        index += GameCanvas.mapWidth;
                    }
                    if (buf.clipStackTop != 0) {
                        buf.clipStackTop--;
                        buf.setClip(buf.clipStackX[buf.clipStackTop], buf.clipStackY[buf.clipStackTop], buf.clipStackW[buf.clipStackTop], buf.clipStackH[buf.clipStackTop]);
                        return;
                    }
                    return;
                }
                return;
            case 109:
                drawConnections(buf);
                return;
            default:
                return;
        }
    }
	private static int tickBase;
	private static int tickStep;
	private static int tickLimit;
	private static int tickOffset;
	private static int maxWait = 90;
	private static int minWait = 60;
	static int heightThird;
	private static int targetY;
	private static int targetX;
	private static int playerDwellTicks;
	private static int idleLimit;
	private static Unit activeTarget;
	private static Unit lastTarget;
	private static boolean isOnPlayer;
	private boolean isPinned = false;
	private static int speedX;
	private static int speedY;
	private static int[] visibleRect;
	private static int[] coverRect;
	private static int driftStep;
	private static boolean isDrifting;
	private static boolean isShielded;
	private static int dwellTicks;
	private static int rangeBonus = 15;
	private static int rangeLimit = 15;
	private static int[] markerKeys = { 0x400004, 0x1000100, 0x40010, 0x100040, 0x10020, 0x1000, 0x4000 };
	private static int[] markerAnims = { 18, 19, 24, 25, 21, 22, 25 };
	static Unit alertUnit;
	static Unit guardUnit;

	/**
	 * The per-tick entry for every unit. Inactive units are skipped. The animation advances unless
	 * bit 0x400 is set, with prevX and prevY saved first. A per-kind handler then runs, and kinds
	 * 20 and 97 update isPinned for the ghost's cover search.
	 */
	final void runTick() {
		if ((flags & FLAG_INACTIVE) != 0)
			return;
		// While power2Timer is positive, kind 50 in any state not listed only checks for obstacles
		// on seven ticks out of eight, so it runs at an eighth of the speed.
		if (power2Timer > 0 && GameCanvas.frameCounter % 8L != 0L) {
			switch (kind) {
			case 50:
				if (params[0] != 8 && params[0] != 9 && params[0] != 10 && params[0] != 11 && params[0] != 16 && params[0] != 7
						&& params[0] != 20 && params[0] != 21 && params[0] != 22 && params[0] != 18) {
					touchedPlayer |= isTouchingPlayer();
					return;
				}
				break;
			default:
				break;
			}
		}
		// With 0x400 set, neither prevX and prevY nor the frame change this tick; the slope states
		// advance their frame themselves.
		if ((flags & 0x400) == 0) {
			prevX = posX;
			prevY = posY;
			advanceFrame();
		}
	tick:
		switch (kind) {
		case 0:
			updateBase();
			break;
		case 11:
			// A pushed block: mode 1 plays animation 74 and then moves, mode 3 slides with
			// params[2] as its speed, mode 4 falls, and modes 2 and 5 rest.
			switch (params[0]) {
			case 0:
				setAnimation(6);
				break;
			case 1:
				setAnimation(74);
				if (isAnimationFinished())
					params[0] = 3;
				break;
			case 2:
				setAnimation(73);
				break;
			case 3: {
				if (params[2] < 0)
					flags |= 0x1;
				else
					flags &= ~0x1;
				setAnimation(72);
				positionChanged = true;
				// 1000 becomes 980. Small speeds drop by one per tick (2, then 1, then 0), and at
				// 0 the block rests in mode 2.
				params[2] = params[2] * 49 / 50;
				if (params[2] == 0) {
					params[0] = 2;
					break;
				}
				int[] box = getBounds();
				int edge;
				if (params[2] < 0)
					edge = box[0];
				else
					edge = box[2];
				// Its leading edge hits with strength 10, and any hit stops it.
				if (applyAttacks(edge, box[1], 10, 0, this) > 0) {
					params[0] = 2;
					break;
				}
				int belowLeft = GameCanvas.cellAt(box[0], box[3] + 12288);
				int belowRight = GameCanvas.cellAt(box[2], box[3] + 12288);
				// With no solid or type 4 cell under either bottom corner one row down, the block
				// falls.
				if (belowLeft != 1 && belowRight != 1 && belowLeft != 4 && belowRight != 4) {
					params[0] = 4;
					break;
				}
				// A solid cell at the edge plus the next step stops it.
				if (GameCanvas.cellAt(edge + params[2], posY) == 1) {
					params[0] = 5;
					break;
				}
				posX += params[2];
				break;
			}
			case 4: {
				positionChanged = true;
				int[] box = getBounds();
				if (GameCanvas.cellAt(box[0], box[3] + 12288) == 1 && GameCanvas.cellAt(box[2], box[3] + 12288) == 1) {
					params[0] = 5;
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
			updateWander();
			break;
		case 15:
			if (isAnimationFinished())
				dead = true;
			break;
		case 18:
			checkCollisions();
			break;
		case 25:
			// Animation 15 heals the player to 200 when touched while not at full health;
			// animation 16 then plays and the pickup is removed.
			if (animId == 15 && player.containsPoint(posX, posY) && playerHealth < 200 && playerHealth > 0) {
				playerHealth = 200;
				setAnimation(16);
			}
			if (animId == 16 && isAnimationFinished())
				dead = true;
			break;
		case 31:
			if (animId == 1 && isAnimationFinished())
				dead = true;
			break;
		case 50:
			updateMonster();
			break;
		case 60: {
			// While power2Timer is positive the reach is cut to an eighth, for example 15360 becomes
			// 1920. Outside the camera span plus the reach, the unit dies.
			int reach = params[0] == 0 ? 15360 : 10240;
			if (power2Timer > 0)
				reach /= 8;
			// The shot lives while it is within reach of the camera's 176 px span.
			if (posX >= GameCanvas.cameraX - reach && posX <= GameCanvas.cameraX + 180224 + reach) {
				positionChanged = true;
				int[] box = getBounds();
				int fromX;
				int toX;
				int nextX;
				if ((flags & 0x1) == 0) {
					// On the first tick (params[3] == 0) the hit span also covers the unit's own
					// body. After that it covers only the part ahead of it.
					fromX = params[3] == 0 ? box[0] : box[2];
					toX = box[2] + reach;
					nextX = posX + reach;
				} else {
					fromX = box[0] - reach;
					toX = params[3] == 0 ? box[2] : box[0];
					nextX = posX - reach;
				}
				if (hitSpan(fromX, toX, posY, this) > 0) {
					dead = true;
					break;
				}
				int[] bounds = getBounds();
				// The cells under the shot's box are scanned row by row; the +6 rounds the rows to
				// the nearest 12 px.
				int firstCol = (bounds[0] >> 10) / 12;
				int lastCol = (bounds[2] >> 10) / 12;
				int firstRow = ((bounds[1] >> 10) + 6) / 12;
				int lastRow = ((bounds[3] >> 10) + 6) / 12;
				int index = GameCanvas.cellIndex(bounds[0], bounds[1] + 6144);
				boolean blocked = false;
				// any solid tile under the covered cells stops the movement
			scan:
				for (int row = firstRow; row <= lastRow; row++) {
					for (int col = 0; col <= lastCol - firstCol; col++) {
						if (GameCanvas.cellTypeAt(index + col) == 1) {
							blocked = true;
							break scan;
						}
					}
					index += GameCanvas.mapWidth;
				}
				if (blocked) {
					dead = true;
					break;
				}
				// Each tick moves a full reach, and params[3] counts the ticks.
				posX = nextX;
				params[3]++;
				break;
			}
			dead = true;
			break;
		}
		case 96:
			// The ghost aims at the part of the player not covered by pinned units. When the
			// player is fully covered, it homes in on the covering unit and may act on it after a
			// dwell.
			if (ghostVisible) {
				if (GameCanvas.chaserMarker.isAnimationFinished())
					GameCanvas.chaserMarker.setAnimation(11);
				lastTarget = activeTarget;
				activeTarget = null;
				// avoidObstacle sets activeTarget as a side effect when something covers the
				// player.
				if ((visibleRect = avoidObstacle(player.getBounds(), 0)) != null) {
					targetX = visibleRect[0] + visibleRect[2] >> 1;
					// targetY is left as it was in states 3, 5, 9 and 10.
					if (state != 3 && state != 5 && state != 10 && state != 9)
						targetY = visibleRect[1] + visibleRect[3] >> 1;
					isDrifting = false;
					isShielded = false;
				} else {
					isOnPlayer = false;
					coverRect = activeTarget.getBounds();
					if (lastTarget != activeTarget || activeTarget.kind == 97)
						isDrifting = false;
					// dwellTicks counts consecutive ticks over the same cover. Past rangeLimit for
					// kind 97, or rangeBonus otherwise, a kind 97 unit is switched to mode 1 and
					// others start the drift.
					if (activeTarget.containsPoint(ghost.posX, ghost.posY) && lastTarget == activeTarget)
						dwellTicks++;
					else
						dwellTicks = 0;
					if (dwellTicks > (activeTarget.kind == 97 ? rangeLimit : rangeBonus)) {
						spawnCursorEffect();
						if (activeTarget.kind == 97) {
							isShielded = true;
							activeTarget.setMode(1);
						} else
							isDrifting = true;
						dwellTicks = 0;
					}
					if (!isDrifting) {
						targetX = coverRect[0] + coverRect[2] >> 1;
						targetY = coverRect[1] + coverRect[3] >> 1;
					} else {
						// The drift sweeps 2 px per tick between 100 px before and 76 px after the
						// player, and moves targetY toward smaller Y until it is within 48 px of
						// the camera top.
						if (driftStep == -2 && targetX <= player.posX - 102400)
							driftStep = 2;
						else if (driftStep == 2 && targetX >= player.posX + 77824)
							driftStep = -2;
						targetX += driftStep << 10;
						if (targetY > GameCanvas.cameraY + 49152)
							targetY -= 2048;
					}
				}
				if (isOnPlayer) {
					ghost.posX = targetX;
					ghost.posY = targetY;
				} else {
					// stepAcceleration ramps the speed on each axis in pixels per tick.
					int distanceX = targetX - ghost.posX;
					if (distanceX < 0)
						distanceX = -distanceX;
					speedX = stepAcceleration(distanceX, speedX);
					if (targetX > ghost.posX)
						ghost.posX += speedX << 10;
					else
						ghost.posX -= speedX << 10;
					int distanceY = Math.abs(targetY - ghost.posY);
					speedY = stepAcceleration(distanceY, speedY);
					if (targetY > ghost.posY)
						ghost.posY += speedY << 10;
					else
						ghost.posY -= speedY << 10;
				}
				if (ghost.posY == targetY)
					speedY = 0;
				if (ghost.posX == targetX)
					speedX = 0;
				if (visibleRect != null) {
					if (player.containsPoint(ghost.posX, ghost.posY)) {
						isOnPlayer = true;
						playerDwellTicks++;
					} else {
						isOnPlayer = false;
						playerDwellTicks = 0;
					}
					// The ghost must sit on the player for more than 15 consecutive ticks before
					// the player is hit. shieldOnHit is false only for the duration of the
					// takeDamage call.
					if (playerDwellTicks > 15) {
						spawnCursorEffect();
						playerDwellTicks = 0;
						shieldOnHit = false;
						player.takeDamage(GameCanvas.hardMode ? 30 : 25);
						shieldOnHit = true;
						idleLimit = 2;
					}
				} else
					playerDwellTicks = 0;
				if (idleLimit > 0)
					idleLimit--;
			}
			break;
		case 97:
			switch (params[0]) {
			case 1:
				if (isAnimationFinished())
					dead = true;
				break;
			case 2:
				// From the tick where params[2] is 4, the unit moves by bonus for two ticks. From 6
				// on, it snaps to params[3] and switches back to mode 0.
				if (params[2] >= 4) {
					if (params[2] < 6)
						posY += heightThird;
					else {
						posY = params[3];
						setMode(0);
					}
				}
				params[2]++;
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
			int[] box = getBounds();
			// inside tests the player's position point, not its box.
			int inside = player.posX >= box[0]
					&& player.posY >= box[1]
					&& player.posX <= box[2]
					&& player.posY <= box[3]
					? 1 : 0;
			switch (kind) {
			case 107:
				if (params[0] > 0) {
					updateScene();
					break tick;
				}
				break;
			case 109:
				// Only the most recent marker zone (lastEnemy) runs. After the player leaves its
				// box or presses its key, the marker lingers for 12 ticks.
				if (scriptIndex < 0) {
					if (this != lastEnemy)
						break;
					if (phaseFlag == 0) {
						if (exitReached) {
							posY = player.getBounds()[1] + 24576;
							if (state == 81 || state == 82) {
								alertUnit.posY = posY;
								guardUnit.posY = posY;
							}
						} else if (inside == 0 || (GameCanvas.keysPressed & markerKeys[params[3]]) != 0)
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
				if (arenaZone == this) {
					if (params[3] == 0) {
						if (leftEscort == null && rightEscort == null) {
							arenaZone = null;
							GameCanvas.arenaLocked = false;
							if (GameCanvas.leaderFight)
								GameCanvas.leaderFight = false;
						}
						break;
					}
					if (leftEscort != null && rightEscort != null)
						break;
					// params[3] counts the escorts still to place. The first goes to the left edge
					// as leftEscort, the second to the right edge as rightEscort.
					params[3]--;
					int leftCol = GameCanvas.arenaLeft;
					int rightCol = GameCanvas.arenaRight;
					int savedY = player.posY;
					player.snapToFloor();
					// The lane columns move inward 12 px at a time until the 48 px span next to
					// each edge is clear at the player's floor height in both sweep modes.
					for (; !GameCanvas.sweepClear(leftCol - 12 << 10, leftCol + 36 << 10, player.posY, true)
							|| !GameCanvas.sweepClear(leftCol - 12 << 10, leftCol + 36 << 10, player.posY, false); leftCol += 12)
						;
					for (; !GameCanvas.sweepClear(rightCol - 36 << 10, rightCol << 10, player.posY, true)
							|| !GameCanvas.sweepClear(rightCol - 36 << 10, rightCol << 10, player.posY, false); rightCol -= 12)
						;
					player.posY = savedY;
					Unit escort;
					if (leftEscort == null) {
						// A value of 4 in params[4] or params[5] reuses leader instead of
						// creating a new unit. Only newly created escorts are configured and added
						// to the world.
						if (params[4] == 4) {
							escort = leader;
							escort.posX = leftCol + 12 << 10;
						} else {
							escort = new Unit(50, leftCol << 10, player.posY, 0, 0, player.depth);
							escort.params[1] = params[4];
						}
					} else if (params[5] == 4) {
						escort = leader;
						escort.posX = rightCol - 12 << 10;
					} else {
						escort = new Unit(50, rightCol << 10, player.posY, 0, 0, player.depth);
						escort.params[1] = params[5];
					}
					if (escort != leader) {
						escort.snapToFloor();
						escort.palette = GameCanvas.monsterPalettes[escort.params[1]];
						escort.faceTowards(player);
						// Through the command, so that it also picks the attack.
						escort.sendCommand(5);
						escort.params[2] = monsterHealth[escort.params[1]];
						escort.params[16] = escort.params[2];
						escort.params[5] = leftCol << 10;
						escort.params[6] = rightCol << 10;
						escort.params[9] = escort.posY;
						escort.scanLimits();
						escort.setIdleState();
						GameCanvas.addEntity(escort);
					}
					if (leftEscort == null) {
						leftEscort = escort;
						break;
					}
					rightEscort = escort;
				}
				break;
			default:
				break;
			}
			// inside uses inclusive bounds. Kinds 107 (with params[0] > 0) and 109 leave the switch
			// before reaching this point.
			if (inside == 0) {
				// Leaving the zone re-arms it by clearing 0x800, except for kinds 100, 103, 114
				// and 115.
				if (kind != 103 && kind != 115 && kind != 114 && kind != 100)
					flags &= ~0x800;
				break;
			}
			triggerZone();
			break;
		}
		case 120:
			switch (params[0]) {
			case 0: {
				// Fires when the player is within 30 px across and its feet are within 4 px of
				// this unit, except in states 3 and 5.
				int dx = player.posX - posX >> 10;
				int dy = player.getBounds()[3] - posY >> 10;
				if (Math.abs(dx) < 30 && Math.abs(dy) <= 4 && state != 3 && state != 5)
					setBehavior(1);
				break;
			}
			case 1:
				params[1]--;
				if (params[1] == 0)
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
			// While the ghost is shown, a kind 20 or 97 unit deeper than the player with its
			// top-left corner on screen counts as pinned.
			if (ghostVisible && depth > player.depth) {
				int[] box = getBounds();
				if (box[0] > GameCanvas.cameraX
						&& box[0] < GameCanvas.cameraX + 180224
						&& box[1] > GameCanvas.cameraY
						&& box[1] < GameCanvas.cameraY + 186368) {
					isPinned = true;
					return;
				}
				isPinned = false;
			}
		}
	}

	/**
	 * Kind 18 effects. On each tick of frame 3, the box damages an overlapping player by
	 * params[1], then monsters whose origin it contains (or, in an autoMode2 leader fight, the
	 * leader and kind 16 objects), and kind 120 units. The effect dies when its animation ends.
	 */
	final void checkCollisions() {
		if (GameCanvas.paused)
			return;
		if (!isAnimationFinished() && frame == 3) {
			player.positionChanged = true;
			int[] playerBox = player.getBounds();
			positionChanged = true;
			int[] ownBounds = getBounds();
			if (GameCanvas.rectsOverlap(playerBox, ownBounds)) {
				if (state == 61) {
					player.takeNonLethalDamage(true, params[1]);
				} else {
					player.takeDamage(params[1]);
					if (playerHealth > 0) {
						// In state 32 the hit pushes the player 20 px against its facing, drops it
						// three rows and starts a fall.
						if (state == 32) {
							if ((player.flags & 0x1) == 0)
								player.posX -= 20480;
							else
								player.posX += 20480;
							player.posY += 36864;
							player.setState(6);
						} else if (state < 35 || state > 37) {
							if (!autoMode)
								player.faceTowards(this);
							// In states 7, 15 and 16, knockback needs two open cells 35 px above
							// the box bottom.
							if (state != 15 && state != 16 && state != 7) {
								player.setState(54);
							} else {
								int[] playerBounds = player.getBounds();
								int midX = playerBounds[0] + playerBounds[2] - 12288 >> 1;
								if (GameCanvas.cellAt(midX, playerBounds[3] - 35840) != 1
										&& GameCanvas.cellAt(midX + 12288, playerBounds[3] - 35840) != 1)
									player.setState(54);
							}
						}
					}
				}
			}
			// In an autoMode2 leader fight the effect kills the leader outright and destroys kind
			// 16 objects instead of hitting monsters.
			if (GameCanvas.leaderFight && autoMode2) {
				if (leader != null)
					leader.takeDamage(leader.params[2]);
				for (int i = 0; i < GameCanvas.objectCount; i++) {
					Unit unit = GameCanvas.objects[i];
					if (unit.kind == 16 && GameCanvas.rectsOverlap(unit.getBounds(), ownBounds)) {
						unit.dead = true;
						spawnEffect(unit.posX, unit.posY, 100);
					}
				}
			} else {
				for (int i = 0; i < GameCanvas.monsterCount; i++) {
					Unit enemy = GameCanvas.monsters[i];
					if (enemy != null && containsPoint(enemy.posX, enemy.posY)) {
						if (enemy.params[0] == 11)
							enemy.takeNonLethalDamage(false, params[1]);
						else
							enemy.takeDamage(params[1]);
					}
				}
			}
			for (int i = 0; i < GameCanvas.entityTotal; i++) {
				Unit object = GameCanvas.entities[i];
				if (object != null && object.kind == 120 && containsPoint(object.posX, object.posY))
					object.dieAt();
			}
		}
		if (isAnimationFinished())
			dead = true;
	}

	// Triggers the zone's effect once; flag 0x800 marks it as already triggered.
	private void triggerZone() {
		if ((flags & 0x800) != 0)
			return;
		flags |= 0x800;
		switch (kind) {
		case 100:
			flags |= FLAG_HIDDEN;
			// Checkpoint: saves the level state and shows icon 20, and the zone hides.
			GameCanvas.checkpointState = GameCanvas.writeLevelState();
			GameCanvas.checkpointIcon = new Unit(15, 6144, 6144, 14, 16, 0);
			GameCanvas.checkpointIcon.setAnimation(20);
			break;
		case 103:
			// Clearing 0x800 lets kind 103 fire again on every tick the player is inside it.
			clearKeys();
			flags &= ~0x800;
			break;
		case 104:
			player.setStateWith(80, player.animId, 0);
			break;
		case 105:
			showGhost();
			break;
		case 106:
			clearKeys();
			startLevelEnd(true);
			break;
		case 107:
			resetSequence();
			break;
		case 108:
			// Skipped in player state 31 or animation 18; otherwise the player starts sinking in
			// state 101.
			if (state == 31 || player.animId == 18)
				break;
			player.setState(101);
			break;
		case 109: {
			// Marker zones are skipped in hardMode. A new one replaces lastEnemy and shows
			// markerAnims[params[3]] at the zone centre; pressing markerKeys[params[3]] starts its
			// 12-tick fade.
			if (GameCanvas.hardMode)
				break;
			if (lastEnemy != null)
				lastEnemy.dead = true;
			int[] box = getBounds();
			lastEnemy = this;
			alertUnit.posX = box[0] + box[2] >> 1;
			alertUnit.posY = box[1] + box[3] >> 1;
			alertUnit.setAnimation(markerAnims[params[3]]);
			phaseCounter = 12;
			phaseFlag = 0;
			// At the exit, both markers flank the arena centre 36 px out on either side.
			if (exitReached) {
				collectedFlags = 0;
				guardUnit = new Unit(20, 0, 0, 14, 16, 4);
				guardUnit.setAnimation(markerAnims[6]);
				alertUnit.posX = (arenaCenterX << 10) - 24576 - 12288;
				guardUnit.posX = (arenaCenterX << 10) + 24576 + 12288;
			}
			break;
		}
		case 110:
			waitLimit = GameCanvas.hardMode ? minWait : maxWait;
			// With a waitLimit of 90, waitThird is 30 and waitTwoThirds is 60.
			waitThird = waitLimit / 3;
			waitTwoThirds = waitLimit * 2 / 3;
			autoMode = true;
			waitTicks = 0;
			// The history restarts empty for the new chase.
			historyX = new int[50];
			historyY = new int[50];
			historyIndex = 0xffffffff;
			GameCanvas.resetInputState();
			// The chase gauge that spawnPursuer draws is made by loadHud.
			GameCanvas.loadHud();
			break;
		case 114:
			// The arena bounds come from params[3] and params[4], in pixels.
			GameCanvas.leaderFight = true;
			GameCanvas.arenaLocked = true;
			GameCanvas.arenaLeft = params[3];
			GameCanvas.arenaRight = params[4];
			leader.faceTowards(player);
			// Stages advance only in order: 0 to 1 when leader.params[14] is 3, then 1 to 2 when
			// it is 4.
			if (leader.params[14] == 3 && eventStage == 0) {
				player.faceTowards(leader);
				leader.faceTowards(player);
				leader.sendCommand(90);
				player.snapToFloor();
				player.setState(90);
				power1Timer = 0;
				power2Timer = 0;
				power3Timer = 0;
				comboTimer = 0;
				waveActive = true;
				fallbackTimer = 0;
				berserkCount = 60;
				eventStage = 1;
			} else if (leader.params[14] == 4 && eventStage == 1) {
				player.faceTowards(leader);
				leader.faceTowards(player);
				leader.sendCommand(90);
				player.snapToFloor();
				player.setState(91);
				power2Timer = 50;
				power1Timer = 0;
				power3Timer = 0;
				comboTimer = 0;
				bossMode = true;
				waveActive = true;
				fallbackTimer = 0;
				berserkCount = 120;
				eventStage = 2;
			}
			break;
		case 115: {
			int[] box = getBounds();
			// The arena is 176 px wide, aligned to 12 px, around the zone's middle: a middle of
			// 300 gives left 204 and right 380.
			int middle = (box[0] + box[2] >> 10) >> 1;
			GameCanvas.arenaLocked = true;
			GameCanvas.arenaLeft = (middle - 88) / 12 * 12;
			GameCanvas.arenaRight = GameCanvas.arenaLeft + 176;
			arenaZone = this;
			// The last stage needs the leader slot in params[4] or params[5], leader.params[14] 5
			// and eventStage 2. A running power2Timer is charged its 120 before berserkCount
			// becomes 180.
			if ((params[4] == 4 || params[5] == 4)
					&& leader.params[14] == 5
					&& eventStage == 2) {
				GameCanvas.leaderFight = true;
				faceTowards(leader);
				leader.faceTowards(player);
				leader.sendCommand(90);
				player.snapToFloor();
				player.setState(0);
				power3Timer = 100;
				power1Timer = 0;
				comboTimer = 0;
				if (power2Timer > 0) {
					power2Timer = 0;
					bossMode = false;
					comboCount = 0;
					berserkCount -= 120;
				}
				waveActive = true;
				fallbackTimer = 0;
				berserkCount = 180;
				eventStage = 2;
			}
			break;
		}
		default:
			break;
		}
	}
	private static boolean initialized;
	static Unit activeUnit;
	static boolean linkPending;
	private static int baseY;
	private static int exitOffset;
	private static boolean stalled;
	private static int frameIndex;
	static boolean sceneSkipped;
	private static byte phase;

	/**
	 * State machine on params[0]: 1 ramps animTimer to 3, 2 plays timed events, 3 ramps animTimer
	 * past 6, 4 finishes and marks this unit dead.
	 */
	final void updateScene() {
		if (GameCanvas.paused) return;
		switch (params[0]) {
		case 1:
			animTimer++;
			if (animTimer >= 3) {
				params[0] = 2;
				frameIndex = -1;
			}
			GameCanvas.requestPowerRedraw();
			break;
		case 2:
			frameIndex++;
			if (frameIndex >= scriptLimits[scriptIndex]) {
				params[0] = 3;
			} else {
				// Key bit 0x4000 or sceneSkipped skips the scene. Events at or after the current frame
				// are then applied with skipping set, so everything lands in its end state in one
				// tick.
				if ((GameCanvas.currentKeys & 0x4000) == 0 && !sceneSkipped) {
					for (int i = 0; i < scriptCommands[scriptIndex].length; i++) {
						int[] subEvent = scriptCommands[scriptIndex][i];
						if (subEvent[1] == frameIndex) Unit.runEvent(subEvent, false);
					}
				} else {
					// Skip requested: run all remaining events at once
					for (int i = 0; i < scriptCommands[scriptIndex].length; i++) {
						int[] subEvent = scriptCommands[scriptIndex][i];
						if (subEvent[1] >= frameIndex) Unit.runEvent(subEvent, true);
					}
					params[0] = 3;
					player.flags &= ~Unit.FLAG_NO_FRAME_OFFSET;
				}
			}
			break;
		case 3:
			animTimer++;
			if (animTimer > 6) params[0] = 4;
			GameCanvas.requestPowerRedraw();
			break;
		case 4:
			if (scriptTriggers[scriptIndex] != 255) {
				Unit.findActor(scriptTriggers[scriptIndex]).triggerZone();
			}
			scriptIndex = -1;
			dead = true;
			player.flags &= ~Unit.FLAG_NO_FRAME_OFFSET; // 0x2000
			GameCanvas.requestPowerRedraw();
			break;
		}
		// cinematic holds only while params[0] is 1 or 2.
		cinematic = params[0] >= 1 && params[0] <= 2;
	}

	static void drawLetterbox(ClipState buf) {
		buf.setClip(0, 0, 176, 208);
		// Triangle ramp: animTimer 0 to 3 gives 0 to 3, then 4, 5 and 6 give 2, 1 and 0, so the
		// overlay offset peaks at 36.
		int c = (animTimer > 3) ? 6 - animTimer : animTimer;
		GameCanvas.drawFillBar(buf.graphics, c * 12, false, (cinematic && !sceneSkipped));
	}

	public static final int FLAG_HIDDEN = 0x100;
	public static final int FLAG_INACTIVE = 0x200;
	public static final int FLAG_NO_FRAME_OFFSET = 0x2000;
	public static final int FLAG_ALT_LANE = 0x4000;
	public static final int FLAG_RESPAWNS = 0x8000;

	/**
	 * Only kind 104 draws. A lane links to its unit only while that unit's params[0] is 32 to 38;
	 * otherwise a straight drop is drawn.
	 */
	private void drawConnections(ClipState buf) {
		if (this.kind == 104) {
			buf.graphics.setClip(0, 0, 176, 182);
			buf.graphics.setColor(4606009);
			if (exitReached) {
				drawLink(buf, arenaCenterX, player);
			} else {
				drawLink(buf, arenaCenterX, null);
			}
			if (leftGate.params[0] >= 32 && leftGate.params[0] <= 38) {
				drawLink(buf, leftLaneX, leftGate);
			} else {
				drawLink(buf, leftLaneX, null);
			}
			if (rightGate.params[0] >= 32 && rightGate.params[0] <= 38) {
				drawLink(buf, rightLaneX, rightGate);
				return;
			}
			drawLink(buf, rightLaneX, null);
		}
	}

	private static void hideGhost() {
		if (ghostVisible) {
			ghostVisible = false;
			autoMode2 = true;
			ghost.flags |= FLAG_HIDDEN | FLAG_INACTIVE;
		}
		linkPending = false;
		GameCanvas.progressGauge = null;
		GameCanvas.playerMarker = null;
		GameCanvas.chaserMarker = null;
	}

	@SuppressWarnings("UnusedReturnValue")
	final int readFrom(byte[] data, int cur, boolean restoreHp) {
		int initialCursor = cur;
		this.flags = GameCanvas.readInt(data, cur);
		cur += 4;
		this.flags &= ~0x400;
		this.dead = false;
		switch (this.kind) {
		case 0:
			this.posX = GameCanvas.readShort(data, cur) << 10;
			cur += 2;
			this.posY = GameCanvas.readShort(data, cur) << 10;
			cur += 2;
			playerHealth = 200;
			berserkCount = GameCanvas.readShort(data, cur);
			cur += 2;
			eventStage = data[cur++];
			setState(0);
			this.snapToFloor();
			// Center the camera on the unit, clamped to the level bounds
			GameCanvas.cameraX = this.posX - 132 * 1024;
			GameCanvas.cameraY = this.posY - 91 * 1024;
			if (GameCanvas.cameraX < 0) GameCanvas.cameraX = 0;
			if (GameCanvas.cameraX > GameCanvas.camMaxX) GameCanvas.cameraX = GameCanvas.camMaxX;
			if (GameCanvas.cameraY < 0) GameCanvas.cameraY = 0;
			if (GameCanvas.cameraY > GameCanvas.camMaxY) GameCanvas.cameraY = GameCanvas.camMaxY;
			break;
		case 96:
			activeTarget = null;
			this.posX = (GameCanvas.readShort(data, cur) - 48) << 10;
			cur += 2;
			this.posY = (GameCanvas.readShort(data, cur) - 48) << 10;
			cur += 2;
			// Only a stored 1 sets restoreGhost. Any other value leaves it as it was.
			if (GameCanvas.readShort(data, cur) == 1) GameCanvas.restoreGhost = true;
			cur += 2;
			GameCanvas.restoreAutoMode2 = !GameCanvas.restoreGhost;
			break;
		case 97:
			// With restoreHp false the params[1] field is not consumed, so the returned length is 2
			// bytes shorter.
			if (restoreHp) {
				this.params[1] = GameCanvas.readShort(data, cur);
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
		cur = writeShort(data, cur, this.serial);
		data[cur++] = (byte) this.kind;
		int flags = this.flags;
		data[cur++] = (byte) flags;
		data[cur++] = (byte) (flags >> 8);
		data[cur++] = (byte) (flags >> 16);
		data[cur++] = (byte) (flags >> 24);
		switch (this.kind) {
		case 0:
			cur = writeShort(data, cur, this.posX >> 10);
			cur = writeShort(data, cur, this.posY >> 10);
			cur = writeShort(data, cur, berserkCount);
			data[cur++] = (byte) eventStage;
			break;
		case 96:
			cur = writeShort(data, cur, this.posX >> 10);
			cur = writeShort(data, cur, this.posY >> 10);
			if (ghostVisible) {
				cur = writeShort(data, cur, 1);
			} else {
				cur = writeShort(data, cur, 0);
			}
			break;
		case 97:
			cur = writeShort(data, cur, this.params[1]);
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

	private static void drawLink(ClipState buf, int x, Unit target) {
		int x1 = x - (GameCanvas.cameraX >> 10);
		int y1 = baseY - (GameCanvas.cameraY >> 10) + 6;
		buf.graphics.fillRect(x1 - 1, y1 - 1, 4, 5);
		if (target == null) {
			buf.graphics.drawLine(x1, y1, x1, y1 + exitOffset);
			x1++;
			buf.graphics.drawLine(x1, y1, x1, y1 + exitOffset);
			return;
		}
		int x2 = target.posX - GameCanvas.cameraX >> 10;
		int y2 = (target.posY - GameCanvas.cameraY >> 10) + 6;
		buf.graphics.drawLine(x1, y1, x2, y2);
		buf.graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		if (x1 == x2) {
			buf.graphics.drawLine(x1, y2, x2, y1 + exitOffset);
			buf.graphics.drawLine(x1 + 1, y2, x2 + 1, y1 + exitOffset);
			return;
		}
		int width = x2 - x1;
		int drop = exitOffset + baseY - (target.posY >> 10);
		int startAngle = 0;
		if (width < 0) {
			x1 += width;
			width = -width;
			startAngle = 270;
		}
		int radius = drop - (width >> 1);
		buf.graphics.drawArc(x1, y2 - radius, width, radius << 1, startAngle, -90);
		buf.graphics.drawArc(x1 + 1, y2 - radius + 1, width, radius << 1, startAngle, -90);
	}

	public static void initArena(int x1, int y1, int w, int h) {
		baseY = (y1 >> 10) + h;
		// Lanes sit 60 px either side of the center. E.g. x1 10240 (10 px) and w 100 give arenaCenterX
		// 60 and lanes at 0 and 120.
		arenaCenterX = (x1 >> 10) + (w >> 1);
		leftLaneX = arenaCenterX - 60;
		rightLaneX = arenaCenterX + 60;
		exitReached = false;
		int exitY = y1 + ((h + 24) << 10);
		int ground = 0;
		// Scan downwards until ground is found
		while (ground == 0) {
			ground = GameCanvas.cellAt(x1, exitY);
			exitY += 0x3000;
		}
		exitOffset = (exitY - y1 - ((h + 24) << 10)) >> 10;
	}

	public static Unit createGate(boolean leftLane, int x) {
		Unit gate = new Unit(50, x, 0, 0, 0, 1);
		gate.flags |= FLAG_RESPAWNS;
		gate.setAnimation(0);
		gate.palette = 1;
		gate.sendCommand(30);
		gate.flags |= FLAG_HIDDEN;
		int laneX;
		if (leftLane) {
			gate.flags |= FLAG_ALT_LANE;
			laneX = leftLaneX;
		} else {
			laneX = rightLaneX;
		}
		gate.params[5] = (laneX - 48) << 10;
		gate.params[6] = (laneX + 48) << 10;
		gate.params[7] = 30;
		gate.params[8] = 60;
		gate.params[2] = Unit.monsterHealth[gate.params[1]];
		// params[16] keeps the starting count so enterArena can restore params[2].
		gate.params[16] = gate.params[2];
		return gate;
	}

	private boolean enterArena() {
		if (!exitReached) return false;
		flags &= ~FLAG_HIDDEN;
		if (GameCanvas.cameraY >> 10 > (baseY)) {
			int laneX = ((flags & FLAG_ALT_LANE) == 0) ? rightLaneX : leftLaneX;
			posX = laneX << 10;
			posY = GameCanvas.cameraY - 72 * 1024;
			this.params[2] = this.params[16];
			this.sendCommand(33);
			updateDirection(true);
		} else {
			posX = (arenaCenterX - 176) << 10;
			posY = (baseY - 24) << 10;
			this.snapToFloor();
			this.params[2] = this.params[16];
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
		// Engagement needs a negative params[3] and a y within 12 px of the player's. A unit more
		// than 12 px above the player gets command 33 instead.
		if (params[3] < 0 && posY <= player.posY + 12 * 1024 && posY >= player.posY - 12 * 1024) {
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
		if ((posY >> 10) > baseY + exitOffset - 84) return true;
		return false;
	}

	public static void showGhost() {
		if (ghostVisible) return;
		ghostVisible = true;
		GameCanvas.player.setPower(3, 500);
		GameCanvas.requestPowerRedraw();
		ghost.posX = player.posX - 36 * 1024;
		ghost.posY = player.posY - 36 * 1024;
		ghost.flags &= ~FLAG_INACTIVE;
		ghost.flags &= ~FLAG_HIDDEN;
		speedY = 0;
		speedX = 0;
		GameCanvas.loadHud();
	}

	private static final int X1 = 0;
	private static final int Y1 = 1;
	private static final int X2 = 2;
	private static final int Y2 = 3;

	private static int[] validRect(final int[] rect) {
		if (rect == null) return null;
		if (rect[X1] + 1024 < rect[X2] && rect[Y1] + 1024 < rect[Y2]) {
			return rect;
		} else {
			return null;
		}
	}

	private static int[] avoidObstacle(int[] target, int index) {
		int[] blocker = null;
		int blockerId = 0;
		for (int i = index; i < GameCanvas.entityTotal; ++i) {
			if (GameCanvas.entities[i] == null || !GameCanvas.entities[i].isPinned) continue;
			blocker = GameCanvas.entities[i].getBounds();
			blockerId = i;
			break;
		}
		if (blocker == null) return validRect(target);
		if (blocker[Y1] >= target[Y2] || blocker[Y2] <= target[Y1]
		|| target[X1] >= blocker[X2] || target[X2] <= blocker[X1]
		|| target[X1] >= blocker[X2] || target[X2] <= blocker[X1]) {
			return avoidObstacle(target, blockerId + 1);
		}
		// Only the first overlapping blocker of a pass sets activeTarget; deeper recursion leaves
		// it as it is.
		if (activeTarget == null) {
			activeTarget = GameCanvas.entities[blockerId];
			if (activeTarget.kind == 97) {
				if (stalled) {
					// Pick a random eligible unit of the same kind
					int picks = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 6;
					Unit best = null;
					// Masking with 0x7fffffff keeps picks from 1 to 6. The array is walked
					// cyclically, each eligible kind-97 unit with params[0] other than 1 using up
					// one pick; a full pass with none found ends with null.
					for (int i = 0; picks > 0; ++i) {
						if (i == GameCanvas.entities.length) {
							i = 0;
							if (best == null)
								break;
						}
						if (GameCanvas.entities[i] == null || !GameCanvas.entities[i].isPinned || GameCanvas.entities[i].kind != 97) continue;
						if (GameCanvas.entities[i].params[0] == 1) continue;
						best = GameCanvas.entities[i];
						--picks;
					}
					activeTarget = best;
					stalled = false;
				} else if (lastTarget != null && lastTarget.kind == 97 && lastTarget.params[0] == 0) {
					activeTarget = lastTarget;
				}
			} else {
				stalled = true;
			}
		}
		// Computing top
		int[] top = new int[4];
		int[] left = new int[4];
		int[] right = new int[4];
		for (int i = 0; i < 4; ++i) {
			right[i] = target[i];
			left[i] = right[i];
			top[i] = left[i];
		}
		if ((blocker[X1] >= top[X1] && blocker[X1] <= top[X2])
		|| (blocker[X2] >= top[X1] && blocker[X2] <= top[X2])
		|| (blocker[X1] <= top[X1] && blocker[X2] >= top[X2])) {
			if (top[Y2] > blocker[Y1]) {
				top[Y2] = blocker[Y1];
			}
		}
		top = top[Y1] >= top[Y2] ? null : avoidObstacle(top, blockerId + 1);
		if (top != null) return validRect(top);
		// Computing left
		if (left[X2] > blocker[X1]) {
			left[X2] = blocker[X1];
		}
		left = left[X1] >= left[X2] ? null : avoidObstacle(left, blockerId + 1);
		if (left != null) return validRect(left);
		// Computing right
		if (right[X1] < blocker[X2]) {
			right[X1] = blocker[X2];
		}
		right = right[X1] >= right[X2] ? null : avoidObstacle(right, blockerId + 1);
		return validRect(right);
	}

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
		Unit effect = new Unit(15, ghost.posX, ghost.posY, 14, 16, 2, 0);
		effect.setAnimation(17);
		GameCanvas.addEntity(effect);
		// GameCanvas.chaserMarker must be set here; hideGhost clears it.
		GameCanvas.chaserMarker.setAnimation(13);
		speedY = 0;
		speedX = 0;
	}

	private void resetSequence() {
		params[0] = 1;
		animTimer = 0;
		scriptIndex = params[3];
		focusX = -1;
		focusY = -1;
		sceneSkipped = false;
	}

	/**
	 * When skipping is set, actions jump to their end result (dead, state 0, final x), and cases 2
	 * and 8 do nothing.
	 */
	static void runEvent(int[] subEvent, boolean skipping) {
		if (GameCanvas.paused) return;
		// subEvent holds the type at 0, the frame at 1, an actor id at 3, a table index at 4 and a
		// second actor id at 5. actor may be null.
		Unit actor = Unit.findActor(subEvent[3]);
		switch (subEvent[0]) {
		case 0:
			int x = pathX[scriptIndex][subEvent[4]];
			if (actor != null) {
				actor.snapToFloor();
				if (actor.kind == 50) {
					if (skipping) {
						actor.params[0] = 2;
					} else {
						actor.params[0] = 3;
					}
					actor.params[5] = x;
					actor.params[6] = x;
					if (actor.posX < x) {
						actor.params[7] = 0;
						actor.params[8] = 12;
					} else {
						actor.params[7] = 12;
						actor.params[8] = 0;
					}
				} else if (actor.kind == 0) {
					actor.setFacing(x);
					if (skipping) {
						actor.setState(0);
					} else {
						Unit.walkTargetX = x;
						actor.setState(1);
					}
				}
				if (skipping) actor.posX = x;
			}
			break;
		case 2:
			if (!skipping) {
				GameCanvas.showDialog(new int[] {subEvent[2]}, subEvent[3], false);
			}
			break;
		case 4:
			x = pathX[scriptIndex][subEvent[4]];
			int y = pathY[scriptIndex][subEvent[4]];
			focusX = x - 88 * 1024;
			focusY = y - 91 * 1024;
			if (focusY << 10 < 0) focusY = 0;
			break;
		case 5:
			if (skipping) {
				player.setState(0);
			} else {
				player.setState(102);
			}
			break;
		case 6:
			if (skipping) {
				player.setState(0);
			} else {
				player.setState(103);
			}
			if (actor != null) {
				if (skipping) {
					actor.dead = true;
				} else {
					actor.sendCommand(85);
				}
			}
			Unit secondActor = Unit.findActor(subEvent[5]);
			if (secondActor != null) {
				if (skipping) {
					secondActor.dead = true;
				} else {
					secondActor.flags &= ~1;
					secondActor.sendCommand(86);
				}
			}
			break;
		case 7:
			if (actor != null) {
				if (actor.kind == 0) {
					actor.setState(2);
				} else {
					actor.sendCommand(87);
				}
			}
			break;
		case 8:
			if (skipping) break;
			if (actor != null) {
				actor.sendCommand(90);
				actor.setAnimation(46);
			}
			break;
		case 9:
			if (actor != null) {
				if (skipping) {
					actor.dead = true;
				} else {
					actor.sendCommand(20);
				}
			}
			break;
		case 10:
			if (actor != null) {
				actor.setState(15);
			}
			break;
		case 11:
			if (actor != null) {
				actor.snapToFloor();
				if (actor.kind == 0) {
					actor.setState(0);
				} else {
					actor.sendCommand(0);
				}
			}
			break;
		case 12:
			if (actor != null) {
				actor.dead = true;
			}
			break;
		case 13:
			if (actor != null) {
				actor.flags ^= 1;
			}
			break;
		case 14:
			if (actor != null) {
				actor.triggerZone();
			}
			break;
		case 15:
			if (actor != null) {
				if (skipping) {
					actor.sendCommand(0);
				} else {
					actor.sendCommand(88);
				}
			}
			break;
		case 16:
			if (actor != null) {
				actor.sendCommand(89);
			}
			break;
		case 17:
			if (actor != null) {
				actor.flags |= FLAG_HIDDEN;
			}
			break;
		}
	}
}
