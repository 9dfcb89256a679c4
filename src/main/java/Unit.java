final class Unit
{
    static int state,advanceStep,pendingCount,pendingCounter,blockCount,counter,spawnTimer,spawnTarget,tick;
    private static int lastTargetX=-1,lastTargetY=-1;
    private static int anchorRow,cooldown,floorY,graceTimer,lastDelay,chaseLimit,ammoMax,armor,pullOffset,queuedArg,flagsPrimary,flagsSecondary;
    private static boolean canJump;
    static Unit chaser,chaser2,bossUnit;
    private static int[] hitboxes,cellCosts;
    static int frameCount=0,combo=0;
    static byte[] bias={1,0,0};
    static boolean bossMode,hidden,cornered;
    private static byte[] byteBuf;
    public static int lastEvent;
    static short followUpId,pendingEvent;
    static int[] countsByType;
    static short[] frameEvents;
    static int[][][] lookupTables;
    
    int posX,posY;
    private int homeCol;
    boolean dead;
    short animFrame,animFrame2;
    int flags;
    byte frame,animId;
    int[] stats;
    
    final boolean canRest()
    {
        if(World.paused)return true;
        int cell;
        byte kind;
        // 1024 is one unit in the 10-bit fixed point used for positions, so this is the cell just
        // below the feet.
        if((kind=World.getCell(cell=World.cellIndex(posX,posY+1024)))==0)
        {
            if(!cornered&&(state==0||state==1||state==2||state==16||state==7||state==3))
            {
                int clear=1;
                // The three cells below the empty one must also be empty before the unit turns
                // back or returns home.
                for(int row=1;row<4;row++)if(World.getCell(cell+(row*World.rowStride))!=0){clear=0;break;}
                int behind=offsetAhead(-12);
                if(clear!=0&&World.getTile(behind,posY+1024)==1)
                {
                    if(state==2){posX=homeCol;setState(0);
                        flagsPrimary=0;flagsSecondary=0;}
                    else{posX=behind;flags^=1;
                    snapToColumnMid();
                    setState(31);}
                    return true;
                }
            }
            if(World.getTile(posX,posY+6144)==0)
            {
                snapToColumnMid();
                int below=World.getTile(posX,posY+18432);
                if((animFrame2==6||animFrame2==7)&&below!=0)queueAction(0,32,0);
                else{posX=offsetAhead(8);setState(6);}
            }else clearPath();
            return true;
        }else if(kind==3){setState(6);return true;}
        else if(kind==2){lastDelay=0;setState(70);return true;}
        else if(kind==4)
        {
            if(state==0)setState(75);
            if(state!=75&&state!=76){triggerCellEvent();return true;}
        }
        else if(tryFall(posX,posY+1024))return true;
        return false;
    }
    final int findLedge(int offset)
    {
        if(World.paused)return 0;
        int[] maxMasks={1,3,7,15,31,63};
        int[] minMasks={1,2,4,8,16,32};
        int base=World.cellIndex(offsetAhead(offset),posY),next;
        // Bit 0 of flags is the facing: clear looks at the cell with index one lower, set at the
        // one with index one higher. Subtracting rowStride moves up one row.
        if((flags&1)==0)next=base-1;
        else next=base+1;
        // bit n of mask: the cell n rows above is solid
        byte mask=0;
        int row;
        for(row=0;row<6;row++)if(World.getCell(base-(row*World.rowStride))==1)mask|=(1<<row);
        // Only rows 0 to 4 can be returned. A solid cell in the neighbouring column at or below
        // the matched height aborts with -1. The match also needs the next cell one row higher to
        // be empty.
        for(row=0;row<5;row++)
        {
            if(World.getCell(next-(row*World.rowStride))==1)return-1;
            // The min and max masks accept row r only when the highest solid bit is r with a
            // contiguous solid run below it. For example, mask 7 (rows 0 to 2 solid) lies in [4,7]
            // and gives row 2. Mask 5 has a gap and fits no range.
            if(mask>=minMasks[row]&&mask<=maxMasks[row]){
                if(World.getCell(next-((row+1)*World.rowStride))==0)return row;
            }
        }
        return -1;
    }
    final boolean reachedGoal()
    {
        if(World.paused)return true;
        if(cooldown>0)return false;
        // 122880 is ten tiles below anchorRow.
        if(posY-anchorRow>122880)return false;
        // Probes at 20 and then 8. The next step to -4 ends the loop.
        int ahead=20,ledge;
        do
        {
            if((ledge=findLedge(ahead))>=1&&ledge<=3)
            {
                // Ledge height in fixed point, with one tile being 12<<10 = 12288. For example,
                // ledge 2 gives 3*12288 = 36864, a climb of three tiles.
                int rise=(ledge+1)*12<<10;
                int row=0;
                while(row<=4)
                {
                    // Five tiles starting at the ledge top must all be empty, or the climb is
                    // refused with nothing moved.
                    if(World.getTile(posX,posY-rise+(row*12<<10))!=0)return false;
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
    final boolean tryFall(int x,int y)
    {
        if(World.paused)return true;
        int tile;
        // Tile 6 ends in state 35 when facing bit set, tile 7 when it is clear; the other facing
        // gets 36. The unit is first lifted to the top of a run of same-typed tiles. True once the
        // unit is on the slope, as the callers expect.
        if((tile=World.getTile(x,y))==6)
        {
            int step;
            posX=x;posY=y;
            snapToColumnMid();
            snapToRowMid();
            posY-=1024;
            for(step=12<<10;World.getTile(posX,posY-step)==tile;)posY-=step;
            if((flags&1)!=0){setState(35);return true;}
        }else if(tile==7)
        {
            int step;
            posX=x;posY=y;
            snapToColumnMid();
            snapToRowMid();
            posY-=1024;
            for(step=12<<10;World.getTile(posX,posY-step)==tile;)posY-=step;
            if((flags&1)==0){setState(35);return true;}
        }else return false;
        setState(36);
        return true;
    }
    private boolean tryJumpUp(int y)
    {
        if(cooldown>0)return false;
        // Refused when more than nine tiles (108<<10) below anchorRow.
        if(y-anchorRow>108<<10)return false;
        if(World.getTile(posX,y)==3)
        {
            posY=y;
            snapToRowTop();
            posY+=1024;
            queueAction(40,39,0);
            return true;
        }
        return false;
    }
    final boolean seekTarget(int range,boolean idleFallback)
    {
        if(World.paused)return true;
        Unit behind=null,ahead=null,special=null;
        for(int index=0;index<World.unitCount;index++)
        {
            Unit other;
            if((other=World.units[index])!=null)
            {
                int dx,dy;
                dx=Math.abs(posX-other.posX);
                dy=Math.abs(posY-other.posY);
                
                if(dx>range||dy>12<<10)continue;
                if(other.stats[0]==52){special=other;continue;}
                if(!other.isInterruptible())continue;
                if(canReach(posX,posY,other.posX,other.posY,36,false))
                {
                    // Targets behind and ahead are tracked separately, each keeping the smallest
                    // horizontal distance.
                    if(isBehind(other))
                    {
                        if(behind!=null)
                        {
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
            // Close targets on both sides, each within three tiles, take precedence over every
            // other choice.
            if(behind.measureDistance()<36<<10&&ahead.measureDistance()<36<<10)
            {
                setState(49);return true;
            }
        }
        Unit target=behind;
        if(behind==null)target=ahead;
        if(target!=null&&pendingCount>0)
        {
            chaser2=target;
            faceTowards(chaser2);
            if(target.measureDistance()<=36<<10)setState(61);
            else{
                // armor and lastTargetX hold the same range and state the in-range branch would
                // use. State 66 is entered instead.
                chaser2.sendCommand(90);armor=36<<10;chaser=target;
                setState(66);lastTargetX=61;
            }
            return true;
        }
        if(special!=null)
        {
            faceTowards(special);
            armor=12<<10;
            chaser=special;
            setState(66);lastTargetX=0;
            return true;
        }
        // The sign bit is masked off, so the roll is 0..100. cellCosts[1] acts as a percent
        // chance, and 100 or more always engages.
        boolean engage=(World.random.nextInt()&0x7fffffff)%101<=cellCosts[1];
        if(!engage&&target!=null)
        {
            if(World.sameGroup(getZone(),target.getZone()))engage=true;
        }
        // Any positive blockCount vetoes engaging, even when the same zone or the roll allowed it.
        engage=blockCount>0?false:engage;
        if(target!=null&&engage)
        {
            faceTowards(target);
            if(target.measureDistance()<=ammoMax)
            {
                setState(45);
            }else{
                armor=ammoMax;chaser=target;
                setState(66);lastTargetX=45;
            }
            return true;
        }
        if(frameCount>=2&&combo>0&&target==null)
        {
            if(idleFallback)setState(56);
            return idleFallback;
        }
        if(frameCount==1&&combo>0&&target!=null)
        {
            if(target.measureDistance()<chaseLimit)setState(64);
            else{
                faceTowards(target);
                armor=chaseLimit;chaser=target;
                setState(66);lastTargetX=64;
            }
            return true;
        }
        // The % binds before <<, so choice is 0, 2 or 4. hitboxes is read as (range, state) pairs
        // at choice and choice+1.
        int choice=(World.random.nextInt()&0x7fffffff)%3<<1;
        if(target==null)
        {
            if(idleFallback)setState(hitboxes[choice+1]);
            return idleFallback;
        }
        faceTowards(target);
        if(choice!=0)
        {
            int landing=target.offsetAhead(queuedArg);
            // Variants 2 and 4 need the target's landing spot to be reachable. Otherwise the code
            // falls back to pair 0.
            if(!canReach(posX,posY,landing,posY,36,false))choice=0;
        }
        if(target.measureDistance()<=hitboxes[choice])
        {
            setState(hitboxes[choice+1]);
        }else{
            armor=hitboxes[choice];
            chaser=target;
            setState(66);
            lastTargetX=hitboxes[choice+1];
        }
        return true;
    }
    final boolean tryAttack()
    {
        if(World.paused)return true;
        if(cornered)return false;
        if(spawnTarget>=0)return false;
        if(blockCount>0&&seekTarget(44<<12,false))return true;
        // Without bit 5 or 16 of flagsSecondary, only the blockCount path can attack.
        if(((flagsSecondary&0x10020)==0))return false;
        if(pendingCount>0)return seekTarget(84<<10,true);
        if(canUseTile(80))return true;
        return seekTarget(84<<10,true);
    }
    final boolean tryDig()
    {
        if(World.paused)return true;
        if(spawnTarget>=0)return false;
        int reach=offsetAhead(12*2);
        for(int index=0;index<World.unitCount;index++)
        {
            Unit other;
            if((other=World.units[index])!=null&&other!=bossUnit&&canReach(posX,posY,other.posX,other.posY,36,false)&&other.isInterruptible()&&Math.abs(reach-other.posX)<12<<10&&Math.abs(posY-other.posY)<12<<10)
            {
                chaser2=other;
                setState(42);
                // The grabbed unit is turned to share this unit's facing and moved onto its
                // position.
                if((flags&1)==0)chaser2.flags&=~1;
                else chaser2.flags|=1;
                chaser2.posX=posX;chaser2.posY=posY;
                chaser2.sendCommand(8);
                addRage(cellCosts[2]+byteBuf[0]);
                return true;
            }
        }
        if(World.getTile(posX,posY-12288)==5&&!World.spawnBlocked)
        {
            queueAction(24,25,0);
            return true;
        }
        int front;
        if(World.getTile(front=offsetAhead(12),posY-12288)==5&&!World.spawnBlocked)
        {
            posX=front;
            queueAction(24,25,0);
            return true;
        }
        int ledge;
        // Ledges found at offset 0 step back a tile and ledges at 24 step forward a tile. This
        // leaves the ledge one tile ahead, the same spot the offset-12 case uses without moving.
        if((ledge=findLedge(0))>0)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if((flags&1)==0)posX-=12<<10;
            else posX+=12<<10;
            if(ledge==1)queueAction(0,30,0);
            else if(ledge==2)queueAction(0,31,0);
            else{
                // Heights of 3 or more record the top in floorY, e.g. ledge 3 gives floorY = posY
                // - 49152.
                floorY=posY-rise;
                queueAction(30,17,0);
            }
            return true;
        }
        if((ledge=findLedge(12))!=-1)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if(ledge==0)queueAction(0,29,0);
            else if(ledge==1)queueAction(0,30,0);
            else if(ledge==2)queueAction(0,31,0);
            else{
                floorY=posY-rise;
                queueAction(30,17,0);
            }
            return true;
        }
        if((ledge=findLedge(24))>0)
        {
            int rise=(ledge+1)*12<<10;
            snapToColumnMid();
            if((flags&1)==0)posX+=12<<10;
            else posX-=12<<10;
            if(ledge==1)queueAction(0,30,0);
            else if(ledge==2)queueAction(0,31,0);
            else{
                floorY=posY-rise;
                queueAction(30,17,0);
            }
            return true;
        }
        return false;
    }
    final boolean isIdle()
    {
        if(World.paused)return true;
        if(spawnTarget>=0)return false;
        // Only bit 7 is blocked while cornered. Bit 9 always applies and faces the other way.
        if(!cornered&&(flagsSecondary&128)!=0)
        {
            canJump=true;
            flags|=1;
            setState(7);
            return true;
        }
        if((flagsSecondary&1<<9)!=0)
        {
            canJump=true;
            flags&=~1;
            setState(7);
            return true;
        }
        return false;
    }
    
    private boolean tickRecover()
    {
        // -1 means unarmed. A zero flagsPrimary arms the timer at 3, and bit 8 or 24 while it is
        // armed fires state 23 and disarms it.
        if(graceTimer==-1&&flagsPrimary==0)
        {
            graceTimer=3;
            return false;
        }
        if(graceTimer>0&&(flagsPrimary&(1<<24|1<<8))!=0)
        {
            flags&=~1024;
            setState(23);
            graceTimer=-1;
            return true;
        }
        return false;
    }
    final boolean canUseTile(int chance)
    {
        if(World.paused)return true;
        Unit found=null,other;
        for(int index=0;index<World.unitCount;index++)
        {
            if((other=World.units[index])!=null&&other!=this)
            {
                if(canReach(posX,posY,other.posX,other.posY,36,false)){
                    int back=offsetAhead(-pullOffset);
                    if(canReach(posX,posY,back,posY,36,false)&&World.getTile(back,posY+6144)!=0)
                        if(other.stats[11]>=frameCount&&other.stats[11]!=0&&other.measureDistance()<24<<10)
                        {
                            found=other;break;
                        }
                }
            }
        }
        if(found==null)return false;
        if(!found.isInterruptible())return false;
        if(((World.random.nextInt()&0x7fffffff)%101)>chance)return false;
        // The unit must face the found unit. Otherwise nothing is consumed.
        if((posX>found.posX&&(flags&1)==0||posX<found.posX&&(flags&1)!=0))return false;
        setState(69);setPhase(found.stats[11],found.stats[12]);
        // Clearing stats[11] keeps the same unit from being used again until it is set again.
        found.stats[11]=0;
        found.sendCommand(16);found.posX=posX;
        if((flags&1)==0)found.flags|=1;
        else found.flags&=~1;
        chaser2=found;
        found.stats[3]=100;return true;
    }
    final Unit emitShots(int strength)
    {
        if(World.paused)return null;
        UnitDef def=World.unitDefs[animFrame];
        short shape=def.frameTable[animFrame2][frame];
        int x,y;
        if(def.offsetX[shape]==null)return null;
        for(int index=0;index<def.offsetX[shape].length;index++){
            // Offsets mirror horizontally with facing bit 0 and vertically with bit 1. The method
            // always returns null.
            if((this.flags&1)==0){x=posX+(def.offsetX[shape][index]<<10);}
            else{x=posX-(def.offsetX[shape][index]<<10);}
            if((this.flags&2)==0){y=posY+(def.offsetY[shape][index]<<10);}
            else{y=posY-(def.offsetY[shape][index]<<10);}
            applySplashDamage(x,y,strength,cellCosts[2]+byteBuf[0],this);
        }
        return null;
    }
    private static boolean isFast()
    {
        if(state!=7&&state!=15&&state!=16&&state!=53)return false;return true;
    }
    final boolean tryPush()
    {
        if(World.paused)return true;
        int reach=offsetAhead(12),landing;
        for(int index=0;index<World.unitCount;index++)
        {
            Unit other;
            if((other=World.units[index])!=null&&other.isInterruptible())
            {
                if(Math.abs(reach-other.posX)<12<<10&&Math.abs(posY-other.posY)<12<<10)
                {
                    // The landing is on the side of other away from this unit. The first
                    // overlapping unit decides the result; an unreachable landing returns false
                    // without trying others.
                    if(other.isBehind(this))landing=other.offsetAhead(queuedArg);
                    else landing=other.offsetAhead(-queuedArg);
                    if(!canReach(posX,posY,landing,posY,36,false))return false;
                    
                    chaser2=other;
                    queueAction(0,36,0);
                    chaser2.faceTowards(this);
                    chaser2.ejectFrom(10);
                    chaser2.sendCommand(14);
                    return true;
                }
            }
        }
        return false;
    }
}
