/*
 * Runs the game thread and draws every screen of a 176x220 MIDP game from shared static state. The
 * constructor prepares the key queue, and run() then loops about every 65 ms: it turns queued key
 * presses into bitmasks, updates the current screen chosen by screenId, and ends each frame with a
 * synchronous repaint that paint() serves. Boot loading (screen 2) and level loading (screen 100)
 * advance one step per frame, so a progress bar can be drawn between steps. A level is built in a
 * fixed order: map header and tiles, tile set slices, tile types, unit file, entities, then the
 * HUD. Progress is saved by saveProgress and read back in boot step 2 in the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field holds bit flags: value 1 keeps run() looping, 3 is the suspended state in which
 * nothing updates, 4 is set by the constructor and is needed for auto-suspend, and 5 is normal
 * running after a resume.
 */
public final class GameCanvas extends Canvas implements Runnable {

	protected GameCanvas() {
	}

	/**
	 * The constructor publishes this canvas through static fields before anything runs. tickTime
	 * resets lastMillis so the first frame does not see a huge elapsed time, and bit 4 enables the
	 * auto-suspend check in run().
	 */
	public GameCanvas(GameMidlet midlet) {
		GameCanvas.midlet = midlet;
		instance = this;
		random = new Random();
		setFullScreenMode(true);
		initState();
		tickTime();
		state |= 4;
	}

	/**
	 * pause() clears state, which ends the run() loop on its next test, and only then is the
	 * MIDlet told it is destroyed. Any exception is swallowed so that quitting cannot fail.
	 */
	public static void quit() {
		try {
			pause();
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * Resources are looked up through the GameMidlet class with a leading slash, so "a.bin"
	 * becomes "/a.bin". A missing resource is turned into an IOException, and rethrow lets that
	 * checked exception leave without a throws clause; callers such as loadBytes and splashUpdate
	 * catch Exception.
	 */
	public static DataInputStream openResource(String name) {
		try {
			String path = new StringBuffer().append("/").append(name).toString();
			InputStream in;
			if ((in = Class.forName("GameMidlet").getResourceAsStream(path)) == null)
				throw new IOException(new StringBuffer()
						.append("File not found: ").append(path).toString());
			return new DataInputStream(in);
		} catch (Throwable x) {
			// rethrow never returns normally; the throw keyword only tells the compiler that the
			// method ends here.
			throw rethrow(x);
		}
	}

	/**
	 * Each pass is one frame: pace to the frame time, collect key actions, update the current
	 * screen, clear the one-shot keys, then paint synchronously. The loop ends once pause() or
	 * quit() clears bit 1 of state.
	 */
	public final void run() {
		while ((state & 1) == 1) {
			try {
				// State 3 is the suspended state; the thread only polls every 100 ms until
				// keyPressed sets state back to 5.
				if ((state & 3) == 3) {
					Thread.sleep(100L);
					continue;
				}
			} catch (Exception e) {
			}
			// A zero lastMillis or nextFrameTime marks the very first frame; seeding both with now
			// makes that frame's elapsed 0 with no wait.
			nowMillis = System.currentTimeMillis();
			if (lastMillis == 0L)
				lastMillis = nowMillis;
			if (nextFrameTime == 0L)
				nextFrameTime = nowMillis;
			long wait;
			// Sleeps only for what is left until nextFrameTime and then reads the clock again, so
			// elapsed includes the sleep.
			if ((wait = nextFrameTime - nowMillis) > 0L) {
				try {
					Thread.sleep(wait);
				} catch (Exception e) {
				}
				nowMillis = System.currentTimeMillis();
			}
			long elapsed = nowMillis - lastMillis;
			// The next frame is scheduled 65 ms after this one starts, not after the previous
			// target, so a slow frame never causes a burst of catch-up frames.
			nextFrameTime = nowMillis + 65L;
			// A gap of more than 2000 ms between frames, for example after the device held the
			// thread, suspends the game when Hud.autoSuspend is set: sound is paused and state
			// becomes 3 until a key is pressed.
			if ((state & 4) == 4 && elapsed > 2000L
					&& (state & 4) == 4 && Hud.autoSuspend
					&& (state & 1) == 1
					&& (state & 3) != 3 && (state & 8) != 8) {
				state |= 8;
				Hud.pauseSound();
				state = 3;
			}
			// keyPressed runs on the UI thread, so the queue is read under the same class lock.
			// Entries whose time has come are copied into actionQueue, at most 6. A fresh press
			// has time 0 and fires at once, then its time is moved 10 ms past now, so a held key
			// fires again on the next frame.
			synchronized (GameCanvas.class) {
				if (keyCodes != null) {
					for (int i = 0; i < pendingKeys && actionCount < 6; i++)
						if (keyTimes[i] <= nowMillis) {
							actionQueue[actionCount++] = keyQueue[i];
							if (keyRepeatMode == 1 || keyTimes[i] == 0L)
								keyTimes[i] += nowMillis - keyTimes[i] + 10L;
						}

					// In mode 0, used by the menu screen, the queue is emptied after each frame,
					// so each press acts exactly once.
					if (keyRepeatMode == 0)
						pendingKeys = 0;
				}
			}
			// While a Hud transition is pending, only Hud.drawFrame runs and no screen logic or
			// input is processed.
			if (Hud.pendingTransition != 0)
				Hud.drawFrame();
			else if ((state & 3) != 3) {
				// currentKeys is the OR of this frame's queued group masks. keysPressed keeps only
				// bits that were not set on the previous frame: holding a key gives keysPressed
				// that bit on the first frame and 0 on the next.
				currentKeys = 0;
				for (int i = 0; i < actionCount; i++)
					currentKeys |= actionQueue[i];

				keysPressed = currentKeys & ~prevKeys;
				prevKeys = currentKeys;
				// keyLock counts frames during which all input is dropped.
				if (keyLock > 0) {
					keyLock--;
					currentKeys = 0;
					keysPressed = 0;
				}
				try {
					// Digits typed for the cheat codes only add up on the menu screen in mode 3;
					// every other frame resets the count.
					if (screenId != 10 || menuMode != 3)
						typedDigits = 0;
					// Screens: 0 font setup, 1 splash images, 2 boot loading, 3 to 5 Hud screens,
					// 10 menus, 20 dialog, 100 level loading, 101 play, 102 quit.
					switch (screenId) {
					case 0:
						Hud.initFont();
						setScreen(1);
						break;

					case 1:
						if (splashUpdate(elapsed)) {
							setScreen(2);
							// bootSteps is the denominator paint() uses for the boot progress bar.
							bootSteps = 16;
						}
						break;

					case 2: {
						boolean finished = false;
						switch (subState) {
						case 0:
							Unit.stuckFlag = false;
							setKeys(menuKeys);
							setKeyMode(2);
							break;

						case 1:
							Hud.selectItem(0);
							Hud.updateMenu();
							break;

						// Reads the save record in the order saveProgress writes it: two flag
						// bytes, storyFinished, unlockedLevels, savedLevelIndex, depth2, the
						// 4-byte little-endian savedScore, scoreCount, then that many 4-byte
						// scores.
						case 2:
							ByteArrayInputStream stream;
							if ((stream = Hud.loadSave(0)) != null
									&& stream.available() != 0) {
								Hud.flagA = stream.read() == 1;
								Hud.soundEnabled = stream.read() == 1;
								// Only storyFinished is written back. A hardUnlocked forced by the digit
								// flags is never stored.
								hardUnlocked = storyFinished = (byte) stream.read();
								unlockedLevels = stream.read();
								savedLevelIndex = stream.read();
								Unit.depth2 = stream.read();
								savedScore = readIntStream(stream);
								scoreCount = stream.read();
								for (int i = 0; i < scoreCount; i++)
									highScores[i] = readIntStream(stream);

								readIntStream(stream);
							} else {
								// With no save record, defaults are used and a table of six
								// descending scores is made up. With the 12 entries of
								// levelNumbers the first is 12*3/4*9750 = 87750, and each later
								// one is 6*9750 = 58500 plus a random amount up to the previous
								// score minus 58500, so each score is at most the one before it.
								Hud.soundEnabled = true;
								Hud.flagA = true;
								storyFinished = 0;
								hardUnlocked = 0;
								highScores[scoreCount++] = levelNumbers.length * 3 / 4 * 9750;
								for (int i = 1; i < 6; i++) {
									scoreCount++;
									highScores[i] = (levelNumbers.length >> 1)
											* 9750
											+ (random.nextInt() & 0x7fffffff)
											% (highScores[i - 1]
													- (levelNumbers.length >> 1)
													* 9750 + 1);
								}
							}
							// setSound also rewrites the sound label item in the pause and main
							// menus, so it must follow the read of soundEnabled.
							setSound(Hud.soundEnabled);
							tickTime();
							break;

						case 3:
							Hud.loadAll();
							Hud.tickAll();
							break;

						case 4:
							Hud.unloadAll();
							Hud.saveAll();
							break;

						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
							// Boot steps 5 to 11 map to 0 to 6 here; step 10 has no case and only
							// uses up a frame.
							switch (subState - 5) {
							case 0:
								Hud.loadTexts(0);
								break;

							case 1:
								Hud.selectItem(Hud.itemIds[Hud.selectedIndex]);
								break;

							case 2:
								Hud.loadTexts(2);
								break;

							case 3:
								Hud.loadTexts(1);
								break;

							case 4:
								Hud.setItemCount(Hud.selectedIndex);
								break;

							case 6:
								try {
									System.gc();
									Thread.sleep(800L);
								} catch (Exception e) {
								}
								break;
							}
							break;

						case 13:
							loadLogo(false);
							break;

						case 14:
							loadAssets();
							break;

						case 15:
							// visibleLines is how many text lines of the current font fit in the
							// 134 px text area.
							visibleLines = 134 / Hud.lineHeight;
							setMenu(1, 1, true);
							Hud.selectItem(Hud.itemIds[Hud.selectedIndex]);
							Hud.initRows();
							// Rows 4 to 6 of menu 3 are hidden by setting bit 0x80 when Hud
							// reports them disabled; the menu code skips any item with that bit.
							for (int j = 0; j < 3; j++)
								if (!Hud.enabled[j])
									menuTexts[3][j + 4] |= 0x80;

							menuRefresh();
							Hud.showBootScreen();
							// Screen 3 is set before saveProgress, so the record just read, or the
							// defaults just built, is written straight back.
							setScreen(3);
							saveProgress();
							break;

						case 16:
							tickTime();
							finished = true;
							break;
						}
						// the last loading step ends without advancing the step counter
						if (!finished) {
							// One boot step per frame. drawProgressBar shows subState out of 16.
							subState++;
							tickTime();
						}
						// Only moves to the menu if no earlier step has already switched screens.
						if (finished && screenId == 2)
							setScreen(10);
						break;
					}

					case 3:
						if (Hud.updateBootScreen(elapsed))
							setScreen(10);
						break;

					case 4:
						if (Hud.updateExitScreen(elapsed)) {
							Hud.closeStore();
							setScreen(102);
						}
						break;

					case 5:
						if (Hud.updateOptionScreen(elapsed))
							setScreen(10);
						break;

					case 10:
						frameCounter++;
						// In menu mode 15 with bonus between 1 and 19, each frame only advances
						// the cover animation drawn by drawCover; at 20 bonus becomes -1 and
						// normal menu input resumes.
						if (menuMode == 15 && Unit.bonus < 20
								&& Unit.bonus > 0) {
							if (++Unit.bonus == 20)
								Unit.bonus = -1;
							break;
						}
						// blinkCounter cycles 0 to 10; paint hides item 4 of menu 3 while it is
						// below 5.
						if (++blinkCounter > 10)
							blinkCounter = 0;
						// A cheatFlags value with bit 2 set clears both low bits on the next menu
						// frame.
						if ((cheatFlags & 2) != 0)
							cheatFlags &= ~3;
						// Group mask 0x400004 combines key '2' (bit 2) with key code -1 (bit 22).
						// Moving up skips items with bit 0x80 and wraps from item 1 to the last
						// selectable one, length - 3, since index 0 is the title and the last two
						// entries belong to the soft keys.
						if (enabledCount > 0) {
							if ((keysPressed & 0x400004) != 0) {
								do {
									if (--menuSelection <= 0)
										menuSelection = menuItems.length - 3;
								} while ((menuItems[menuSelection] & 0x80) != 0);
								hardMode = false;
							} else if ((keysPressed & 0x1000100) != 0) {
								do {
									if (++menuSelection > menuItems.length - 3)
										menuSelection = 1;
								} while ((menuItems[menuSelection] & 0x80) != 0);
								hardMode = false;
							} else if ((keysPressed & 0x40010) != 0)
								hardMode = false;
							else if ((keysPressed & 0x100040) != 0
									&& hardUnlocked == 1)
								hardMode = true;
						} else if (menuMode == 9) {
							if ((keysPressed & 0x400004) != 0) {
								if (menuSelection > 0)
									menuSelection--;
							} else if ((keysPressed & 0x1000100) != 0
									&& menuSelection < scoreCount - pageRows)
								menuSelection++;
						} else if (hudLineTotal > visibleLines) {
							if (hudScrollPos < hudLineTotal - visibleLines
									&& (keysPressed & 0x1000100) != 0)
								hudScrollPos += visibleLines;
							else if (hudScrollPos > 0
									&& (keysPressed & 0x400004) != 0)
								hudScrollPos -= visibleLines;
						}
						// The last two entries of each menuActions row are the actions of the two
						// soft keys.
						if ((keysPressed & 0x1000) != 0) {
							runAction(menuActions[menuMode][menuItems.length - 2]);
							break;
						}
						// The select group runs the selected item's action, or the left soft key's
						// action when the item has none (action 0).
						if ((keysPressed & 0x10020) != 0) {
							if (menuActions[menuMode][menuSelection] != 0) {
								runAction(menuActions[menuMode][menuSelection]);
								break;
							}
							runAction(menuActions[menuMode][menuItems.length - 2]);
							break;
						}
						// The right soft key runs the last action of the row, except while a game
						// is active and the selected item's action is 18.
						if ((keysPressed & 0x4000) != 0
								&& (!gameActive || menuActions[menuMode][menuSelection] != 18))
							runAction(menuActions[menuMode][menuItems.length - 1]);
						break;

					case 20:
						updateGame();
						break;

					case 100:
						// The load runs one step per frame, and runAction sets loadStep to -1 so
						// the first frame is step 0. Step numbers with no case just take a frame.
						// The bar is drawn out of 23.
						switch (++loadStep) {
						// Step 0 releases Hud level data and waits a second after garbage
						// collection, so memory is free before the level arrays are allocated.
						case 0:
							Hud.unloadLevel(true);
							hudMenuFlag3 = true;
							try {
								System.gc();
								Thread.sleep(1000L);
							} catch (Exception e) {
							}
							break;

						case 1:
							Unit.bonus = 0;
							unloadLevel();
							Hud.closeStore();
							resetMenu();
							tickTime();
							resetPlay();
							Hud.loadTexts(3 + currentLevel);
							break;

						// The level file "l<n>.bin" starts with a header-length byte and header
						// fields: [0] tile set, [2] skill reward, [3] overlay flag, [4] tile
						// palette frame, [5] sprite palette, [6..8] skill levels, [9] depth2. Then
						// come the layer count, map width and height, two ignored bytes, the map
						// tiles and the optional overlay.
						case 2: {
							gameActive = true;
							levelPos = 0;
							hasOverlay = false;
							short count;
							short[] levelHeader = new short[count = nextByte(levelBytes = loadBytes(new StringBuffer()
									.append("l").append(levelNumbers[currentLevel]).append(".bin").toString()))];
							for (int j = 0; j < count; j++)
								levelHeader[j] = nextByte(levelBytes);

							hasOverlay = levelHeader[3] == 1;
							layerCount = nextByte(levelBytes);
							if (hasOverlay)
								layerCount--;
							skillReward = (byte) levelHeader[2];
							tileSetIndex = levelHeader[0];
							tileSetFrame = levelHeader[4];
							short palette;
							paletteChanged = (palette = levelHeader[5]) != paletteFrame;
							paletteFrame = palette;
							// In story mode the header sets the skill levels outright; in free
							// play a level can only raise them.
							if (storyMode || levelHeader[6] > Unit.skillLevels[0])
								Unit.skillLevels[0] = (byte) levelHeader[6];
							if (storyMode || levelHeader[7] > Unit.skillLevels[1])
								Unit.skillLevels[1] = (byte) levelHeader[7];
							if (storyMode || levelHeader[8] > Unit.skillLevels[2])
								Unit.skillLevels[2] = (byte) levelHeader[8];
							if (storyMode || levelHeader[9] > Unit.depth2)
								Unit.depth2 = levelHeader[9];
							tileDepthLevel = 0;
							tileMapW = nextByte(levelBytes);
							tileMapH = nextByte(levelBytes);
							nextByte(levelBytes);
							nextByte(levelBytes);
							mapTiles = new byte[tileMapW * tileMapH];
							decodeTiles();
							tileDepthLevel = 1;
							if (hasOverlay) {
								overlayWidth = nextByte(levelBytes);
								overlayHeight = nextByte(levelBytes);
								overlayX = nextByte(levelBytes);
								overlayY = nextByte(levelBytes);
								overlayTiles = new byte[overlayWidth * overlayHeight];
								decodeTiles();
							}
							// The tile set's own entry in tileImages is dropped, because its tiles
							// are built separately into tileImageSet by the following steps.
							tileImages[tileSetIndex] = null;
							levelBytes = null;
							break;
						}

						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
							// Steps 3 to 12 call loadTileSet with modes 0 to 9: mode 0 parses the
							// set and marks used tiles, and the other nine each build one slice of
							// tile images, which keeps each frame short.
							loadTileSet(tileSetIndex, tileSetFrame, loadStep - 3);
							break;

						case 13:
							try {
								System.gc();
								Thread.sleep(800L);
							} catch (Exception e) {
							}
							break;

						case 14:
							tileTypes = loadBytes(new StringBuffer()
									.append("l").append(levelNumbers[currentLevel])
									.append("col.bin").toString());
							break;

						case 15:
							// The first byte of the unit file "lo<n>.bin" is the horizontal repeat
							// count; applyTileLayer needs the map already decoded in step 2.
							mapRepeats = readUByte(unitBytes = loadBytes(new StringBuffer()
									.append("lo").append(levelNumbers[currentLevel])
									.append(".bin").toString()), 0);
							applyTileLayer();
							break;

						case 16:
							try {
								System.gc();
								Thread.sleep(800L);
							} catch (Exception e) {
							}
							break;

						case 17: {
							gateZone = null;
							restoreGhost = false;
							restoreAutoMode2 = false;
							leaderFight = false;
							arenaLocked = false;
							Unit.leader = null;
							Unit.cinematic = false;
							checkpointIcon = null;
							Unit.leaderScript = 255;
							Unit.pursuer = null;
							Unit.autoMode = false;
							Unit.waitTicks = 0;
							Unit.ghostVisible = false;
							Unit.autoMode2 = false;
							updatingEntities = false;
							// Fresh arrays are allocated with the sizes addEntity checks against:
							// 250 entities, 50 monsters, 3 shots, 100 objects, 50 zones and 400
							// static items.
							entities = new Unit[250];
							entityTotal = 0;
							pendingEntities = new Unit[64];
							pendingCount = 0;
							monsters = new Unit[50];
							monsterCount = 0;
							shots = new Unit[3];
							shotCount = 0;
							objects = new Unit[100];
							objectCount = 0;
							zones = new Unit[50];
							zoneCount = 0;
							levelItemCount = 0;
							levelSheet = new byte[400];
							levelAnim = new byte[400];
							levelImage = new byte[400];
							levelX = new short[400];
							levelY = new short[400];
							levelDepth = new byte[400];
							// The false pass loads only the sprite sheets and images the file
							// names; the true pass then creates units. Type 97 units read
							// frameSets while being built, so this order is required.
							loadLevel(false);
							loadLevel(true);
							keysPressed = 0;
							currentKeys = 0;
							// restore the saved state of a level that is being re-entered
							if (checkpointState != null) {
								// Every entity is marked dead first; only those whose serial
								// matches a stored record are rewritten by readFrom, and entities
								// still marked dead are removed by the first updateGame pass.
								byte[] bytes = checkpointState;
								int pos = 0;
								if (bytes != null) {
									for (int j = 0; j < entityTotal; j++)
										if (entities[j] != null)
											entities[j].dead = true;

									// Each record is a 2-byte serial, a kind byte, then state
									// bytes whose length readFrom returns. A serial with no
									// matching entity is read into a throwaway Unit so the
									// position still advances.
									while (pos < bytes.length) {
										short serial = readShort(bytes, pos);
										pos += 2;
										byte kind = bytes[pos++];
										int found = 0;
										for (int j = 0; j < entityTotal; j++)
											if (entities[j] != null
													&& entities[j].serial == serial) {
												pos += entities[j].readFrom(
														bytes, pos, true);
												found = 1;
												j = entityTotal;
											}

										if (found == 0)
											pos += (new Unit(kind, 0, 0,
													0, 0, 0)).readFrom(
													bytes, pos, false);
									}
									// Kind 97 entities that survived the restore rebuild their
									// links once all records are read.
									for (int j = 0; j < entityTotal; j++)
										if (entities[j].kind == 97
												&& !entities[j].dead)
											entities[j].syncLink();

								}
							}
							unloadPending = false;
							Unit.powerLevel = 0;
							Unit.powerUses = 0;
							Unit.scriptIndex = -1;
							Unit.focusX = -1;
							Unit.focusY = -1;
							Unit.lastEnemy = null;
							// A new alert unit is created for each level, so none of the previous
							// level's state carries over.
							Unit.alertUnit = new Unit(20, 0, 0, 14,
									16, 4);
							break;
						}

						case 18:
							// hudInit must come first, because requestPowerRedraw writes into
							// panelUnits[1].
							hudInit();
							if (restoreGhost) {
								restoreGhost = false;
								Unit.showGhost();
							}
							if (restoreAutoMode2) {
								Unit.autoMode2 = true;
								player.setPower(3, 500);
							}
							requestPowerRedraw();
							break;

						case 19:
							Unit.initChances();
							break;

						case 21:
							try {
								System.gc();
								Thread.sleep(800L);
							} catch (Exception e) {
							}
							break;

						case 22:
							Hud.unloadLevel(true);
							hudMenuFlag3 = false;
							tickTime();
							break;

						// The final step switches to play and runs one update so the camera and
						// HUD are placed before the first paint. Clearing the queue drops keys
						// pressed during loading.
						case 24:
							setScreen(101);
							updateGame();
							Unit.clearKeys();
							synchronized (GameCanvas.class) {
								pendingKeys = 0;
							}
							break;
						}
						// Each load step resets lastMillis, so time spent loading is not counted
						// as elapsed game time.
						tickTime();
						break;

					case 101:
						updateGame();
						break;

					case 102:
						quit();
						break;
					}
					// An unload requested during this frame runs only after the screen update has
					// finished with the level data.
					if (unloadPending) {
						unloadLevel();
						unloadPending = false;
					}
				} catch (Exception e) {
				}
			}
			// Soft keys are removed from the queue every frame, so they act once per press even in
			// repeat mode 2.
			lastMillis = nowMillis;
			for (int i = 0; i < softKeys.length; i++)
				removeKey(softKeys[i]);

			actionCount = 0;
			if ((state & 8) == 8) {
				while ((state & 3) != 3)
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				if (screenId == 101)
					requestPowerRedraw();
				state &= ~8;
			}
			// serviceRepaints makes paint() finish before the next frame starts, so paint never
			// sees state from a later update.
			if ((state & 1) == 1) {
				repaint();
				serviceRepaints();
			}
		}
	}

	public final void paint(Graphics g) {
		// A pending Hud transition replaces all other drawing.
		if (Hud.pendingTransition != 0) {
			Hud.drawTransition(g);
			return;
		}
		// While suspended (state 3) the screens are skipped and only the pause overlay below is
		// drawn.
		if ((state & 3) != 3)
			switch (screenId) {
			case 0:
				fillScreen(g, 16777215);
				break;

			case 1:
				if (splashIndex >= 0 && splashImage != null) {
					g.setClip(0, 0, 176, 220);
					g.setColor(splashColor);
					g.fillRect(0, 0, 176, 220);
					// Anchor 3 centres the splash image on the screen, over the colour read from
					// the image file.
					g.drawImage(splashImage, 88, 110, 3);
				}
				break;

			case 2:
				drawProgressBar(g, subState, bootSteps);
				break;

			case 3:
			case 4:
			case 5:
				Hud.drawScreen(g);
				break;

			case 10: {
				g.setClip(0, 0, 176, 220);
				g.setColor(1123957);
				g.fillRect(0, 0, 176, 220);
				// The logo is drawn centred at the top. A title entry of 78 counts as empty:
				// nothing is drawn, and the rows move up one line.
				g.drawImage(logoImage, 88, 0, 17);
				int y = 55;
				int itemId;
				if ((itemId = menuItems[0] & 0x7f) != 78)
					Hud.drawItem(g, itemId, 88, 55, 1);
				else
					y = 55 - Hud.lineHeight;
				// Mode 6 rows sit 1 px below the title instead of 3, and items 72 and 73 are drawn
				// at the left and right edges of that line.
				int rowY = y + (Hud.lineHeight + (menuMode == 6 ? 1 : 3));
				if (menuMode == 6) {
					g.setClip(0, 0, 176, 220);
					Hud.drawItem(g, 72, 2, rowY, 4);
					Hud.drawItem(g, 73, 174, rowY, 8);
				}
				rowY += Hud.lineHeight;
				int startIdx = 1;
				// pick the first visible row so that the selection stays centred
				if (enabledCount > pageRows) {
					int half = pageRows >> 1;
					// picks holds enabled item indexes up to the selection, most recent first, so
					// picks[0] is the selection itself. With pageRows 5 (half 2) and at least 2
					// enabled items after the selection, the list starts at picks[2], two rows
					// above it; near the end it starts at picks[pageRows - after - 1] so the last
					// page stays full.
					int[] picks = new int[pageRows];
					int before = 0;
					int after = 0;
					for (int idx = firstEnabledItem; idx < menuItems.length - 2; idx++) {
						if ((menuItems[idx] & 0x80) == 0) {
							if (idx <= menuSelection) {
								before++;
								for (int k = picks.length - 1; k > 0; k--)
									picks[k] = picks[k - 1];

								picks[0] = idx;
							} else {
								after++;
							}
							if (firstEnabledItem == -1)
								firstEnabledItem = idx;
						}
					}

					if (after >= pageRows - half - 1)
						if (before > half)
							startIdx = picks[half];
						else
							startIdx = picks[before - 1];
					else
						startIdx = picks[pageRows - after - 1];
				}
				// Draws up to pageRows enabled items from startIdx, skipping hidden ones; the last
				// two entries are soft key labels and are never drawn as rows.
				for (byte shown = 0; startIdx < menuItems.length - 2
						&& shown < pageRows; startIdx++) {
					int code;
					if (((code = menuItems[startIdx]) & 0x80) == 0) {
						shown++;
						// The selected row gets a full-width highlight bar one pixel shorter than
						// a line.
						if (menuSelection == startIdx) {
							Hud.textWidth(code);
							g.setClip(0, 0, 176, 220);
							g.setColor(745602);
							g.fillRect(0, rowY, 176,
									Hud.lineHeight - 1);
						}
						// Item 4 of menu 3 blinks, shown only for the second half of each
						// blinkCounter cycle.
						if (menuMode != 3 || startIdx != 4 || blinkCounter >= 5) {
							// Rows 4 to 6 of menu 3 take their text from Hud.rowTextIds, one block
							// of itemStride entries per row, indexed by the selected item.
							if (menuMode == 3 && startIdx >= 4 && startIdx < 7)
								Hud.drawItem(g, Hud.rowTextIds[(startIdx - 4)
										* Hud.itemStride + Hud.itemIds[Hud.selectedIndex]], 88, rowY, 1);
							else
								Hud.drawItem(g, code, 88, rowY, 1);
							if (menuMode == 6) {
								g.setClip(0, 0, 176, 220);
								int level = startIdx;
								int top = rowY;
								int side = 0;
								int sx = 2;
								// Two boxes per level row. A lock is drawn on box side when
								// levelUnlocks <= side, so 0 locks both, 1 locks the right one and 2
								// neither.
								while (side < 2) {
									g.setColor(14969092);
									g.setClip(0, 0, 176, 220);
									g.drawRect(sx + 4, top + 3,
											Hud.lineHeight - 8,
											Hud.lineHeight - 8);
									if (levelUnlocks[level] <= side)
										g.drawImage(lockImage, sx + 5, top + 4, 20);
									side++;
									sx = 176 - Hud.lineHeight - 2;
								}

								// On the selected unlocked level, arrows are drawn on both sides
								// of its name when both boxes are open, and a filled marker goes
								// in the left box or, with hardMode, the right box. The marker is
								// lineHeight - 11 wide but never less than 3 px.
								if (levelUnlocks[level] != 0 && level == menuSelection) {
									int w = Hud.textWidth(menuItems[level]);
									if (levelUnlocks[level] > 1) {
										frameSets[14].paintAnimFrame(surface, 24,
												0, (176 - w >> 1) - 2, top
														+ Hud.lineHeight, 0);
										frameSets[14].paintAnimFrame(surface, 25, 0,
												(w + 176 >> 1) + 3 + (w & 1), top
														+ Hud.lineHeight, 0);
									}
									g.setClip(0, 0, 176, 220);
									int px = hardMode ? 176 - Hud.lineHeight - 2 + 6 : 8;
									g.setColor(16225820);
									int size = Hud.lineHeight - 11 < 3 ? 3
											: Hud.lineHeight - 11;
									g.fillRect(px, top + 5, size, size);
								}
							}
						}
						rowY += Hud.lineHeight + 1;
					}
				}

				// Text laid out by layoutTexts is drawn from y 75 and scrolled by hudScrollPos.
				drawTextLines(g, 2, 75, 172, visibleLines);
				// The score list shows rank and score for pageRows entries starting at
				// menuSelection, which here serves as the scroll position.
				if (menuMode == 9) {
					int yy = 55 + Hud.lineHeight + 3;
					for (int idx = menuSelection; idx < scoreCount
							&& idx - menuSelection < pageRows; idx++) {
						Hud.drawText(g, "" + (idx + 1), 20, yy, 1);
						Hud.drawText(g, "" + highScores[idx], 156, yy, 8);
						yy += Hud.lineHeight + 1;
					}

				}
				// Each drawStat call returns the y of the next line, so the calls nest to stack
				// the three skills, then the level bonus and, in story mode, the score.
				if (menuMode == 14) {
					int yy = 55 + Hud.lineHeight + 3;
					yy += 7;
					int statY = drawStat(g, drawStat(g, drawStat(g, yy, 86,
									Unit.skillLevels[0], true), 87,
									Unit.skillLevels[1], true), 88,
							Unit.skillLevels[2], true);
					statY += 7;
					int yy2 = drawStat(g, statY, 89, levelBonus, false);
					if (storyMode)
						drawStat(g, yy2, 90, savedScore, false);
				}
				g.setClip(0, 0, 176, 220);
				// An entry of 78 hides a soft key. In mode 6 the left key is also hidden on a
				// locked level, and in mode 12 the right key is hidden while item 1 is selected;
				// modes 1, 4, 10, 17 and 18 use button image 3 on the right.
				int last = menuItems.length - 2;
				if (menuItems[last] != 78
						&& (menuMode != 6 || levelUnlocks[menuSelection] != 0))
					drawSoftKey(g, 0, 0);
				if (menuItems[last + 1] != 78
						&& (menuMode != 12 || menuMode == 12
								&& menuSelection != 1))
					drawSoftKey(g, 2, menuMode != 4 && menuMode != 17
							&& menuMode != 18 && menuMode != 1
							&& menuMode != 10 ? 1 : 3);
				if (menuMode == 9)
					drawArrows(g, menuSelection > 0,
							menuSelection < scoreCount - pageRows);
				else if (hudLineTotal > visibleLines)
					drawArrows(g, hudScrollPos > 0,
							hudScrollPos < hudLineTotal - visibleLines);
				if (enabledCount > pageRows)
					drawArrows(g, true, true);
				if (menuMode == 15 && Unit.bonus < 20 && Unit.bonus > 0)
					drawCover(g);
				break;
			}

			case 20: {
				g.setClip(0, 0, 176, 220);
				// The dialog box grows over dialogScale 0..3 frames: drawn size is dialogScale thirds of
				// the full size, and the offset keeps it centred.
				int ya = 54 * dialogScale;
				int yb = dialogHeightStep * dialogScale;
				// Phase 0 grows the box and phase 2 shrinks it, both over the map with letterbox
				// bars. Phase 1 draws the full box with its tail and pages through the text by
				// pointing hudScrollPos at dialogPageStart.
				drawMap(g);
				switch (dialogPhase) {
				case 0:
				case 2:
					drawFillBar(g, 36, false,
							dialogPhase == 0 || !Unit.sceneSkipped);
					drawBox(g, 6 + ((3 - dialogScale) * 54 >> 1),
							dialogY + (dialogHeightStep * (3 - dialogScale) >> 1),
							ya, yb);
					break;

				case 1:
					drawFillBar(g, 36, true, Unit.scriptIndex >= 0
							|| dialogPageStart + dialogPageLines < hudLineTotal);
					drawBubbleTail(g);
					drawBox(g, 6, dialogY, 164, dialogHeight);
					hudScrollPos = dialogPageStart;
					textFlags = 0;
					drawTextLines(g, 8, dialogY + 2, 160, dialogPageLines);
					break;

				default:
					break;
				}
				break;
			}

			case 100: {
				// The level progress bar is measured against 23 steps.
				drawProgressBar(g, loadStep, 23);
				Hud.drawItem(g, 111, 22, 203, 32);
				break;
			}

			case 101:
				// Play draws the map, then the HUD, the script letterbox, the bonus cover, and
				// cinematic bars that grow by 12 px per animTimer step, with the Hud layer on top.
				drawMap(g);
				drawHud(surface);
				if (Unit.scriptIndex >= 0)
					Unit.drawLetterbox(surface);
				if (Unit.bonus < 20 && Unit.bonus > 0)
					drawCover(g);
				if (Unit.cinematic)
					drawFillBar(g, 12 * Unit.animTimer, false, false);
				Hud.drawScreen(g);
				break;

			default:
				break;
			}
		// The suspended screen is black with item 83 centred on it.
		if ((state & 3) == 3) {
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(16777215);
			Hud.drawItem(g, 83, 88, 110, 17);
		}
	}

	/**
	 * Mode 0 also drops every queued key, so switching to the menu screen discards held keys.
	 */
	private static synchronized void setKeyMode(int mode) {
		if ((keyRepeatMode = (byte) mode) == 0)
			pendingKeys = 0;
	}

	/**
	 * The key's position in keyTable is its bit number: '0' to '9' give bits 0 to 9, and codes -6
	 * and -7 give bits 12 and 14 (masks 0x1000 and 0x4000). A code not in the table maps to bit
	 * 26.
	 */
	private static int keyIndex(int key) {
		for (int i = 0; i < keyTable.length; i++)
			if (keyTable[i] == key)
				return i;

		return 26;
	}

	/**
	 * Removes every queued entry whose group mask contains this key's bit and closes the gap in
	 * both parallel arrays, rechecking the same index after each removal.
	 */
	private static synchronized void removeKey(int key) {
		if (keyCodes == null)
			return;
		int mask = 1 << keyIndex(key);
		for (int i = 0; i < pendingKeys; i++)
			if ((keyQueue[i] & mask) > 0) {
				if (i < 5) {
					System.arraycopy(keyQueue, i + 1, keyQueue, i, (pendingKeys - i) - 1);
					System.arraycopy(keyTimes, i + 1, keyTimes, i, (pendingKeys - i) - 1);
				}
				pendingKeys--;
				i--;
			}

	}

	/**
	 * While suspended, any key resumes the game: sound is restarted, keys are cleared, and state
	 * goes to 5. The key itself is not queued.
	 */
	public final void keyPressed(int key) {
		if ((state & 3) == 3) {
			if ((state & 3) == 3) {
				Hud.resumeSound();
				if (screenId == 101)
					requestPowerRedraw();
				Unit.clearKeys();
				pendingKeys = 0;
				// Sound 32770 restarts only when play is in Unit state 100 or the menu is in mode
				// 15.
				if (screenId == 101 && Unit.state == 100 || menuMode == 15)
					Hud.playSound(32770, 1);
				state = 1;
				state = 5;
				tickTime();
			}
			return;
		}
		// digit sequences typed on the keypad unlock the cheat flags
		if (key >= 48 && key <= 57) {
			// typedDigits is kept modulo 10^8, so only the last eight digits typed are compared.
			typedDigits *= 10;
			typedDigits += key - 48;
			// keyModulus is 10^8, set in initState.
			switch (typedDigits = typedDigits % keyModulus) {
			case 62623848:
				cheatFlags |= 2;
				typedDigits = 0;
				break;

			case 84832626:
				cheatFlags |= 1;
				typedDigits = 0;
				break;
			}
		}
		// Hud gets the raw key bit. The queue gets every group mask from keyCodes that contains
		// this bit, so one key such as '2' queues the whole group 0x400004 and code tests can
		// match either key of the group.
		int mask = 1 << keyIndex(key);
		Hud.pressKey(mask);
		if (keyCodes == null)
			return;
		synchronized (GameCanvas.class) {
			for (int i = 0; i < keyCodes.length && pendingKeys < 6; i++)
				if ((keyCodes[i] & mask) > 0) {
					keyQueue[pendingKeys] = keyCodes[i];
					keyTimes[pendingKeys] = 0L;
					pendingKeys++;
				}

		}
	}

	public final void keyRepeated(int key) {
	}

	/**
	 * Releases matter only in the repeat modes; in mode 0 the queue is emptied every frame anyway.
	 */
	public final void keyReleased(int key) {
		if (keyRepeatMode != 0)
			removeKey(key);
	}

	/**
	 * keyModulus becomes 10^8, so typedDigits keeps eight digits. The three key arrays hold 6
	 * entries, the limit both queue loops check.
	 */
	private static void initState() {
		keyModulus = 1;
		cheatFlags = 0;
		typedDigits = 0;
		for (int i = 0; i < 8; i++)
			keyModulus *= 10;

		keyTimes = new long[6];
		keyQueue = new int[6];
		actionQueue = new int[6];
	}

	/**
	 * Installs a new set of group masks and empties both queues, so no key from the old set
	 * carries over.
	 */
	public static synchronized void setKeys(int[] codes) {
		keyCodes = codes;
		queueHead = 0;
		actionCount = 0;
		pendingKeys = 0;
	}

	public static int[] getKeys() {
		return keyCodes;
	}

	/**
	 * Clearing state ends the run() loop; a state that is already 0 is left alone.
	 */
	public static void pause() {
		if ((state & 1) == 1)
			state = 0;
	}

	/**
	 * Moves lastMillis to now, so the next frame's elapsed leaves out any long work done just
	 * before.
	 */
	private static long tickTime() {
		long elapsed = (nowMillis = System.currentTimeMillis()) - lastMillis;
		lastMillis = nowMillis;
		return elapsed;
	}

	/**
	 * Each splash image stays 2000 ms. splashIndex starts at -1, so the first call loads
	 * "spl0.png" at once. A key with bit 26 quits, and the splash sequence ends as soon as the
	 * next numbered image cannot be loaded.
	 */
	private static boolean splashUpdate(long elapsed) {
		splashElapsed += elapsed;
		for (int i = 0; i < actionCount; i++)
			if ((actionQueue[i] & 0x4000000) > 0)
				quit();

		if (splashElapsed >= 2000L || splashIndex == -1) {
			splashElapsed = 0L;
			splashIndex++;
			splashImage = null;
			int color = 0;
			// the background colour is the first entry of the PNG's PLTE chunk
			DataInputStream stream = null;
			try {
				int chunkLen = 0;
				String name = new StringBuffer().append("spl").append(splashIndex)
						.append(".png").toString();
				(stream = openResource(name)).skip(8L);
				// Skips the 8-byte signature, then reads chunk lengths and types, skipping each
				// chunk's data plus its 4-byte CRC, until the wanted chunk type is found; its
				// first three bytes become the RGB colour.
				for (int type = 0; type != 1347179589; type = stream.readInt()) {
					stream.skip(chunkLen);
					chunkLen = stream.readInt() + 4;
				}

				for (int i = 0; i < 3; i++)
					color = (color << 8) + stream.readUnsignedByte();
			} catch (Exception e) {
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e) {
				}
			}
			splashColor = color;
			try {
				splashImage = Image.createImage(new StringBuffer()
						.append("/spl").append(splashIndex).append(".png")
						.toString());
			} catch (Exception e) {
			}
			tickTime();
			if (splashImage == null)
				return true;
		}
		return false;
	}

	/**
	 * Returns the byte as 0 to 255.
	 */
	static short readUByte(byte bytes[], int pos) {
		return (short) (bytes[pos] & 0xff);
	}

	/**
	 * Little-endian, and the result is signed: bytes 0xFF 0xFF give -1, while 0x34 0x12 give
	 * 0x1234.
	 */
	static short readShort(byte bytes[], int pos) {
		return (short) ((bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8));
	}

	/**
	 * Little-endian 32-bit value: bytes 01 00 00 00 give 1.
	 */
	static int readInt(byte bytes[], int pos) {
		return bytes[pos] & 0xff | (bytes[pos + 1] & 0xff) << 8
				| (bytes[pos + 2] & 0xff) << 16
				| (bytes[pos + 3] & 0xff) << 24;
	}

	/**
	 * The file starts with a 4-byte little-endian length, then that many bytes are read fully; a
	 * header of 10 00 00 00 gives a 16-byte array. Any failure returns null.
	 */
	private static byte[] loadBytes(String name) {
		byte[] bytes = null;
		try {
			bytes = new byte[((resourceStream = openResource(name)).read() & 0xff)
					+ ((resourceStream.read() & 0xff) << 8)
					+ (((resourceStream.read() & 0xff)
							+ ((resourceStream.read() & 0xff) << 8)) << 16)];
			new DataInputStream(resourceStream).readFully(bytes);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		return bytes;
	}

	static Image loadImage(String name, int frame) {
		return loadImageFrame(name, frame, null, false, false);
	}

	/**
	 * Names containing "i" have the 4-byte length prefix of loadBytes files, which is skipped.
	 * Then come a byte whose low 5 bits are the frame count, a 4-byte PNG size, a 2-byte palette
	 * block size, the PNG, and one palette block for each frame after the first.
	 */
	private static Image loadImageFrame(String name, int frame, Image image, boolean flipX, boolean flipY) {
		try {
			resourceStream = openResource(name);
			if (name.indexOf("i") != -1) {
				resourceStream.read();
				resourceStream.read();
				resourceStream.read();
				resourceStream.read();
			}
			int frameInfo = resourceStream.read() & 0xff;
			int frameCount = frameInfo & 0x1f;
			// A frame past the last one is clamped to the last.
			if (frame >= frameCount)
				frame = frameCount - 1;
			int dataSize;
			dataSize = (resourceStream.read() & 0xff)
					+ ((resourceStream.read() & 0xff) << 8)
					+ ((resourceStream.read() & 0xff) << 16)
					+ ((resourceStream.read() & 0xff) << 24);
			short frameBytes = (short) ((resourceStream.read() & 0xff) + ((resourceStream
					.read() & 0xff) << 8));
			byte[] bytes = new byte[(dataSize + 10)
					+ (frameCount - 1) * frameBytes];
			// Reads until the buffer is full or the stream ends; the PNG is decoded from the first
			// dataSize bytes whatever else arrived.
			for (int got = 0, n; got < bytes.length
					&& (n = resourceStream.read(bytes, got, bytes.length - got)) > 0;)
				got += n;
			resourceStream.close();
			resourceStream = null;
			// frames other than the first replace the palette bytes of the PNG
			if (frame != 0 && frame < frameCount) {
				// Offset 33 is just past the 8-byte PNG signature and the 25-byte header chunk, so
				// the frame's block replaces the chunk that follows them. Frame 2 is read from
				// dataSize + frameBytes.
				int offset = dataSize + (frame - 1) * frameBytes;
				for (int i = 0; i < frameBytes; i++)
					bytes[i + 33] = bytes[offset + i];

			}
			return Image.createImage(bytes, 0, dataSize);
		} catch (Exception e) {
		}
		return null;
	}

	private static void ensureTileImage(int index, int frame) {
		if (tileImages[index] != null)
			return;
		// Tile images are cached; "i<n>" for index n-1 is loaded only while its slot is null.
		tileImages[index] = loadImage(new StringBuffer().append("i")
				.append(index + 1).toString(), frame);
	}

	/**
	 * Mode 0 parses the set: palette count and size, each palette block (the chosen frame's block
	 * goes at offset 33 of tileHead), a 33-byte head, a 12-byte tail, then the tile count. Modes 1
	 * to 9 each read the next slice of tiles, each stored as a 2-byte size and data.
	 */
	private static void loadTileSet(int index, int frame, int mode) {
		int start = 0;
		int end = 0;
		// Slice bounds are fractions of tileCount. With 80 tiles, modes 1 to 9 cover 0-5, 5-10,
		// 10-20, 20-30, 30-40, 40-50, 50-60, 60-70 and 70-80, so the modes must run in order
		// because dataPos only moves forward.
		if (mode > 0)
			start = end = tileCount;
		switch (mode) {
		case 0:
			tileSetBytes = loadBytes(new StringBuffer().append("i")
					.append(index + 1).toString());
			dataPos = 0;
			// Only the low 7 bits of the first byte count the palettes.
			int count = tileSetBytes[dataPos++] & 0x7f;
			if (frame >= count)
				frame = count - 1;
			short size;
			byte[] buf = new byte[size = (short) ((tileSetBytes[dataPos++] & 0xff) + ((tileSetBytes[dataPos++] & 0xff) << 8))];
			tileHead = new byte[size + 33];
			tileTail = new byte[12];
			for (int i = 0; i < count; i++) {
				dataPos = copyBytes(tileSetBytes, buf, dataPos);
				if (i == frame)
					System.arraycopy(buf, 0, tileHead, 33, size);
			}

			byte[] head = new byte[33];
			dataPos = copyBytes(tileSetBytes, head, dataPos);
			dataPos = copyBytes(tileSetBytes, tileTail, dataPos);
			System.arraycopy(head, 0, tileHead, 0, 33);
			// Only tiles that the map or the overlay actually reference get an Image. So
			// decodeTiles must already have filled mapTiles and overlayTiles before mode 0 runs.
			tileUsed = new boolean[tileCount = tileSetBytes[dataPos++] & 0xff];
			tileImageSet = new Image[tileCount];
			for (int i = 0; i < mapTiles.length; i++)
				tileUsed[mapTiles[i] & 0xff] = true;

			if (hasOverlay) {
				for (int i = 0; i < overlayTiles.length; i++)
					if (overlayTiles[i] != -1)
						tileUsed[overlayTiles[i] & 0xff] = true;

			}
			return;

		case 1:
			start = 0;
			end >>= 4;
			break;

		case 2:
			start >>= 4;
			end >>= 3;
			break;

		case 3:
			start >>= 3;
			end >>= 2;
			break;

		case 4:
			start >>= 2;
			end = (end * 3) >> 3;
			break;

		case 5:
			start = (start * 3) >> 3;
			end >>= 1;
			break;

		case 6:
			start >>= 1;
			end = (end * 5) >> 3;
			break;

		case 7:
			start = (start * 5) >> 3;
			end = (end * 3) >> 2;
			break;

		case 8:
			start = (start * 3) >> 2;
			end = (end * 7) >> 3;
			break;

		case 9:
			start = (start * 7) >> 3;
			break;
		}
		// Every tile's bytes are consumed to keep dataPos in step, but only used tiles are joined
		// with head and tail into a PNG and decoded.
		for (int i = start; i < end; i++) {
			short size;
			byte[] buf = new byte[size = (short) ((tileSetBytes[dataPos++] & 0xff) + ((tileSetBytes[dataPos++] & 0xff) << 8))];
			dataPos = copyBytes(tileSetBytes, buf, dataPos);
			if (tileUsed[i]) {
				byte[] merged = new byte[(tileHead.length + buf.length + tileTail.length)];
				System.arraycopy(tileHead, 0, merged, 0, tileHead.length);
				System.arraycopy(buf, 0, merged, tileHead.length, size);
				System.arraycopy(tileTail, 0, merged,
						tileHead.length + size, tileTail.length);
				tileImageSet[i] = Image.createImage(merged, 0, merged.length);
			}
		}

		// The last slice drops the source and scratch buffers. Calling any mode 1-9 after this
		// would fail on the null tileSetBytes.
		if (mode == 9) {
			tileSetBytes = null;
			tileUsed = null;
			tileHead = null;
			tileTail = null;
		}
		System.gc();
	}

	/**
	 * Fills dst completely from src at pos and returns the position just after the copied bytes.
	 */
	private static int copyBytes(byte src[], byte dst[], int pos) {
		System.arraycopy(src, pos, dst, 0, dst.length);
		return pos + dst.length;
	}

	/**
	 * Screen 20 runs the dialog phases; screen 101 moves the camera, ticks units, removes dead
	 * ones, adds units created during the tick and moves the HUD units. Positions are fixed point
	 * with 10 fractional bits, so 1024 is one pixel.
	 */
	private static void updateGame() {
		frameCounter++;
		switch (screenId) {
		case 20:
			// The left soft key opens pause menu 12, and lastScreen lets action 18 come back to
			// the dialog.
			if ((keysPressed & 0x1000) != 0) {
				lastScreen = 20;
				setMenu(12, 1, true);
			}
			switch (dialogPhase) {
			case 0:
				// Phase 0 grows dialogScale by one per frame up to 3. The right soft key skips
				// straight to shrinking from scale 1.
				if ((keysPressed & 0x4000) != 0) {
					dialogScale = 1;
					dialogPhase = 2;
					Unit.sceneSkipped = true;
					return;
				}
				if (++dialogScale >= 3) {
					dialogScale = 3;
					dialogPhase = 1;
				}
				return;

			case 1:
				// The right soft key closes the box only when more pages follow or a script runs;
				// a full-screen dialog also closes on bit 0, the '0' key.
				if ((keysPressed & 0x4000) != 0
						&& (dialogPageStart + dialogPageLines < hudLineTotal || Unit.scriptIndex >= 0)
						|| dialogFullScreen && (keysPressed & 1) != 0) {
					dialogPhase = 2;
					Unit.sceneSkipped = true;
					return;
				}
				// Select shows the next page by moving dialogPageStart one page on, or starts
				// shrinking after the last page.
				if ((keysPressed & 0x10020) != 0) {
					if (dialogPageStart + dialogPageLines < hudLineTotal) {
						dialogPageStart += dialogPageLines;
						return;
					}
					dialogPhase = 2;
				}
				return;

			case 2:
				if (--dialogScale <= 0) {
					setScreen(101);
					requestPowerRedraw();
				}
				return;

			default:
				return;
			}

		case 101: {
			// The left soft key pauses and bit 0 opens help, both only when no bonus cover is
			// running; help also waits for any script to finish.
			if ((keysPressed & 0x1000) != 0 && Unit.bonus <= 0) {
				lastScreen = 101;
				setMenu(12, 1, true);
			} else if ((keysPressed & 1) != 0 && Unit.bonus <= 0 && Unit.scriptIndex < 0) {
				int[] pages = helpTexts;
				if (Unit.autoMode)
					pages = chaseHelpTexts;
				showDialog(pages, -1, true);
			} else {
				int targetX;
				int targetY;
				// A running script can point the camera at a fixed focus point; otherwise the
				// target keeps the player at a set distance from the left edge.
				if (Unit.scriptIndex >= 0 && Unit.focusX >= 0 && Unit.focusY >= 0) {
					targetX = Unit.focusX;
					targetY = Unit.focusY;
				} else {
					player.getBounds();
					// These offsets are pixel counts times 1024: 90112 is 88 px, 36864 is 36 px,
					// 59392 is 58 px, 119808 is 117 px and 180224 is 176 px. Flag bit 0 of the
					// player picks the wider offset, and the target y puts the player's centre 97
					// px (99328) below the top.
					if (Unit.state >= 20 && Unit.state <= 24
							|| Unit.state >= 80 && Unit.state <= 87)
						targetX = player.posX - 90112;
					else if (Unit.autoMode)
						targetX = player.posX - 36864;
					else if (leaderFight && Unit.autoMode2) {
						if ((player.flags & 1) == 0)
							targetX = player.posX;
						else
							targetX = player.posX - 180224;
					} else if ((player.flags & 1) == 0)
						targetX = player.posX - 59392;
					else
						targetX = player.posX - 119808;
					int[] bounds;
					targetY = ((bounds = player.getBounds())[1] + bounds[3])
							/ 2 - 99328;
				}
				if (targetX < 0)
					targetX = 0;
				if (targetX > camMaxX)
					targetX = camMaxX;
				if (targetY < 0)
					targetY = 0;
				if (targetY > camMaxY)
					targetY = camMaxY;
				// The target may move at most 48 px (49152) from the current camera in one frame.
				if (targetX > cameraX && targetX - cameraX > 49152)
					targetX = cameraX + 49152;
				if (targetX < cameraX && cameraX - targetX > 49152)
					targetX = cameraX - 49152;
				if (Unit.autoMode)
					cameraX = 2 * cameraX + (targetX << 1) >> 2;
				else
					cameraX = 3 * cameraX + targetX >> 2;
				cameraY = 3 * cameraY + targetY >> 2;
				cameraX += camShakeX;
				cameraY += camShakeY;
				// Shake flips sign and shrinks to three quarters each frame: 4096, -3072, 2304 and
				// so on.
				camShakeX = -(3 * camShakeX) >> 2;
				camShakeY = -(3 * camShakeY) >> 2;
				// Keeps the view inside the column range arenaLeft..arenaRight, given in pixels,
				// 176 px wide.
				if (arenaLocked) {
					if (cameraX < arenaLeft << 10)
						cameraX = arenaLeft << 10;
					if (cameraX + 180224 > arenaRight << 10)
						cameraX = (arenaRight - 176) << 10;
				}
				// Clearing the low 10 bits snaps the camera to whole pixels so tiles are drawn
				// without jitter.
				cameraX &= ~0x3ff;
				cameraY &= ~0x3ff;
				if (cameraX < 0)
					cameraX = 0;
				if (cameraY < 0)
					cameraY = 0;
				if (cameraX > camMaxX - 176)
					cameraX = camMaxX - 176;
				if (cameraY > camMaxY - 194)
					cameraY = camMaxY - 194;
				camPixelX = cameraX >> 10;
				camPixelY = cameraY >> 10;
			}
			// While this flag is set, addEntity parks new units in pendingEntities instead of
			// moving entities that are still being iterated.
			updatingEntities = true;
			// Zones of kind 107 tick first, then every other on-screen unit; the player ticks last
			// and always, even off screen.
			for (int i = 0; i < zoneCount; i++)
				if (zones[i] != null && zones[i].kind == 107
						&& zones[i].isOnScreen())
					zones[i].runTick();

			for (int i = 0; i < entityTotal; i++)
				if (entities[i] != null && entities[i] != player
						&& entities[i].kind != 107
						&& entities[i].isOnScreen())
					entities[i].runTick();

			player.runTick();
			if (Unit.autoMode)
				Unit.tickPursuer();
			// A dead unit is shifted out of entities and out of the kind list it was registered
			// in; i is stepped back so the unit moved into its slot is checked too.
			for (int i = 0; i < entityTotal; i++) {
				if (entities[i] != null && entities[i].dead) {
					Unit unit = entities[i];
					int j = 0;
					while (j < entityTotal) {
						if (entities[j] != unit) {
							j++;
							continue;
						}
						for (int k = ++j; k < entityTotal; k++)
							entities[k - 1] = entities[k];

						entityTotal--;
						entities[entityTotal] = null;
						if (unit.kind == 50) {
							if (unit == Unit.leftEscort)
								Unit.leftEscort = null;
							if (unit == Unit.rightEscort)
								Unit.rightEscort = null;
							for (int k = 0; k < monsterCount; k++)
								if (monsters[k] == unit) {
									for (int m = k + 1; m < monsterCount; m++)
										monsters[m - 1] = monsters[m];

									monsterCount--;
									monsters[monsterCount] = null;
									break;
								}

						}
						if (unit.kind == 60) {
							for (int k = 0; k < shotCount; k++)
								if (shots[k] == unit) {
									for (int m = k + 1; m < shotCount; m++)
										shots[m - 1] = shots[m];

									shotCount--;
									shots[shotCount] = null;
									break;
								}

						}
						if (unit.kind >= 100 && unit.kind <= 115) {
							for (int k = 0; k < zoneCount; k++)
								if (zones[k] == unit) {
									for (int m = k + 1; m < zoneCount; m++)
										zones[m - 1] = zones[m];

									zoneCount--;
									zones[zoneCount] = null;
									break;
								}

						}
						if (unit.kind == 16 || unit.kind == 11
								|| unit.kind == 31 || unit.kind == 97) {
							for (int k = 0; k < objectCount; k++)
								if (objects[k] == unit) {
									for (int m = k + 1; m < objectCount; m++)
										objects[m - 1] = objects[m];

									objectCount--;
									objects[objectCount] = null;
									break;
								}

						}
						break;
					}
					i--;
				}
			}

			updatingEntities = false;
			// Inserts the units parked during the update now that updatingEntities is false again.
			for (int i = 0; i < pendingCount; i++) {
				addEntity(pendingEntities[i]);
				pendingEntities[i] = null;
			}

			pendingCount = 0;
			if (Unit.cinematic && Unit.animTimer < 3)
				Unit.animTimer++;
			if (progressGauge != null) {
				if (hudPulse > 0)
					hudPulse--;
				// The player's map position is scaled onto a 140 px gauge starting 12 px in: at
				// 412 px with camMaxX at 824 px the marker is at 412*140/824 + 12 = 82.
				playerMarkerX = (playerMarkerX = (player.posX >> 10) * 140
						/ (camMaxX >> 10)) + 12;
				if (Unit.autoMode) {
					// The chaser marker trails the player marker by up to 24 px in proportion to
					// the wait left: with waitLimit 100 and waitTicks 25 it sits 18 px behind.
					if ((chaserMarkerX = (playerMarkerX += 12) - (Unit.waitLimit - Unit.waitTicks) * 24
							/ Unit.waitLimit) > playerMarkerX)
						chaserMarkerX = playerMarkerX;
					chaserMarker.posX = cameraX + (chaserMarkerX << 10);
					chaserMarker.posY = cameraY
							+ ((12 - hudPulse - 6) << 10);
					chaserMarker.runTick();
				}
				progressGauge.posX = cameraX;
				// hudPulse counts down from 26, sliding the gauge and markers down into view.
				progressGauge.posY = cameraY - ((hudPulse + 6) << 10);
				progressGauge.runTick();
				playerMarker.posX = cameraX + (playerMarkerX << 10);
				playerMarker.posY = cameraY
						+ ((12 - hudPulse - 6) << 10);
				playerMarker.runTick();
			}
			// The panel units sit 188 px below the camera top (194 px minus 6 px, both times
			// 1024).
			int rowY = cameraY + 198656 - 6144;
			for (int i = 0; i < 4; i++) {
				panelUnits[i].posX = cameraX;
				panelUnits[i].posY = rowY;
			}

			panelUnits[1].setAnimation(1 + Unit.powerLevel);
			panelUnits[1].runTick();
			if (checkpointIcon != null) {
				checkpointIcon.advanceFrame();
				if (checkpointIcon.isAnimationFinished())
					checkpointIcon = null;
			}
			return;
		}

		default:
			break;
		}
	}

	/**
	 * The menu screen uses key mode 0, one action per press; every other screen uses mode 2, in
	 * which held keys repeat every frame.
	 */
	private static void setScreen(int id) {
		screenId = id;
		if (id == 10) {
			setKeyMode(0);
			return;
		}
		setKeyMode(2);
	}

	/**
	 * Tiles are 12 px squares drawn in the 176x194 play area. The loops go up to 188 and 208 px so
	 * the partly visible column and row at the right and bottom edges are drawn too.
	 */
	private static void drawMap(Graphics graphics) {
		graphics.setClip(0, 0, 176, 194);
		int firstCol = camPixelX / 12;
		int row = camPixelY / 12;
		int offX = camPixelX % 12;
		int offY = camPixelY % 12;
		int y = 0;
		for (; row < tileMapH && y < 208; row++, y += 12) {
			int base = row % tileMapH * tileMapW;
			int x = 0;
			for (int col = firstCol; col < tileMapW && x < 188; col++, x += 12)
				drawTile(graphics, mapTiles[col + base], x - offX, y - offY);
		}
		graphics.setClip(0, 0, 176, 220);
		graphics.setClip(0, 0, 176, 194);
		surface.setGraphics(graphics);
		ClipState ctx = surface;
		// static items are interleaved with the entities by depth
		int item = 0;
		// Entities and static items are both kept in ascending depth order, so static items below
		// each entity's depth are drawn before it, like one step of a merge.
		for (int i = 0; i < entityTotal; i++) {
			if (entities[i] != null) {
				for (; item < levelItemCount && levelDepth[item] < entities[i].depth; item++)
					drawStaticItem(ctx, item);
				entities[i].drawByKind(ctx);
			}
		}
		for (; item < levelItemCount; item++)
			drawStaticItem(ctx, item);
	}

	/**
	 * The byte order here must match the read in boot step 2: two flags, storyFinished,
	 * unlockedLevels, savedLevelIndex, depth2, a little-endian score, scoreCount and the scores.
	 */
	private static void saveProgress() {
		ByteArrayOutputStream stream;
		(stream = new ByteArrayOutputStream(150)).write(Hud.flagA ? 1 : 0);
		stream.write(Hud.soundEnabled ? 1 : 0);
		stream.write(storyFinished);
		stream.write(unlockedLevels);
		stream.write(savedLevelIndex);
		stream.write(Unit.depth2);
		writeIntStream(stream, savedScore);
		stream.write(scoreCount);
		for (int i = 0; i < scoreCount; i++)
			writeIntStream(stream, highScores[i]);
		Hud.saveRecord(0, stream);
		tickTime();
	}

	/**
	 * Writes the low byte first; write() keeps only the low 8 bits of each shifted value.
	 */
	private static void writeIntStream(ByteArrayOutputStream stream, int value) {
		stream.write(value);
		stream.write(value >> 8);
		stream.write(value >> 16);
		stream.write(value >> 24);
	}

	/**
	 * Reads the 4 bytes back in little-endian order.
	 */
	private static int readIntStream(ByteArrayInputStream stream) {
		return stream.read() & 0xff | (stream.read() & 0xff) << 8 | (stream.read() & 0xff) << 16
				| (stream.read() & 0xff) << 24;
	}

	/**
	 * Keeps at most 10 descending scores. A new score goes before the first lower entry and the
	 * rest shift down: 500, 300, 100 plus 400 gives 500, 400, 300, 100. Scores of zero or less are
	 * ignored.
	 */
	private static void addHighScore(int score) {
		if (score <= 0)
			return;
		if (scoreCount < 10)
			scoreCount++;
		for (int i = 0; i < scoreCount; i++) {
			if (highScores[i] < score) {
				for (int j = Math.min(scoreCount, 10) - 1; j > i; j--)
					highScores[j] = highScores[j - 1];
				highScores[i] = score;
				return;
			}
		}
	}

	/**
	 * The six parallel arrays stay sorted by depth. An item is appended when it is deeper than the
	 * last one, otherwise it goes before the first item of equal or greater depth. The list holds
	 * at most 400 items.
	 */
	private static boolean addStaticItem(byte sheet, byte anim, byte layer, short x, short y, byte depth) {
		if (levelItemCount >= 400)
			return false;
		if (levelItemCount != 0 && levelDepth[levelItemCount - 1] >= depth) {
			int pos;
			for (pos = 0; pos < levelItemCount - 1 && levelDepth[pos] < depth; pos++) {
			}
			for (int i = levelItemCount; i >= pos + 1; i--) {
				levelSheet[i] = levelSheet[i - 1];
				levelAnim[i] = levelAnim[i - 1];
				levelImage[i] = levelImage[i - 1];
				levelX[i] = levelX[i - 1];
				levelY[i] = levelY[i - 1];
				levelDepth[i] = levelDepth[i - 1];
			}
			levelSheet[pos] = sheet;
			levelAnim[pos] = anim;
			levelImage[pos] = layer;
			levelX[pos] = x;
			levelY[pos] = y;
			levelDepth[pos] = depth;
		} else {
			levelSheet[levelItemCount] = sheet;
			levelAnim[levelItemCount] = anim;
			levelImage[levelItemCount] = layer;
			levelX[levelItemCount] = x;
			levelY[levelItemCount] = y;
			levelDepth[levelItemCount] = depth;
		}
		levelItemCount++;
		return true;
	}

	/**
	 * Returns false when the unit was not taken: null, the 250-entity cap, or kind 22. Units added
	 * during an update are queued and inserted afterwards by updateGame.
	 */
	static boolean addEntity(Unit unit) {
		if (unit == null)
			return false;
		// sprites of sheets that never animate are kept as static items
		if (unit.frameSetIndex >= 0 && !animatedSheets[unit.frameSetIndex])
			return addStaticItem((byte) unit.frameSetIndex, (byte) unit.animId, (byte) unit.layer,
					(short) (unit.posX >> 10), (short) (unit.posY >> 10), unit.depth);
		if (entityTotal == 250)
			return false;
		if (unit.kind == 22)
			return false;
		if (updatingEntities) {
			pendingEntities[pendingCount++] = unit;
			return true;
		}
		// Entities are kept sorted by ascending depth for drawing; a unit at an existing depth
		// goes before the first entity of that depth.
		if (entityTotal == 0) {
			entities[0] = unit;
		} else if (entities[entityTotal - 1].depth < unit.depth) {
			entities[entityTotal] = unit;
		} else {
			int pos;
			for (pos = 0; pos < entityTotal - 1 && entities[pos].depth < unit.depth; pos++) {
			}
			for (int i = entityTotal; i >= pos + 1; i--)
				entities[i] = entities[i - 1];
			entities[pos] = unit;
		}
		entityTotal++;
		// Kinds 50, 60, 100 to 115, and 11, 16, 31 and 97 are also listed as monsters, shots,
		// zones and objects, each list with its own cap.
		if (unit.kind == 50) {
			if (monsterCount != 50)
				monsters[monsterCount++] = unit;
		}
		if (unit.kind == 60) {
			if (shotCount != 3)
				shots[shotCount++] = unit;
		}
		if (unit.kind >= 100 && unit.kind <= 115) {
			if (zoneCount != 50)
				zones[zoneCount++] = unit;
		}
		if (unit.kind == 16 || unit.kind == 11 || unit.kind == 31 || unit.kind == 97) {
			if (objectCount != 100)
				objects[objectCount++] = unit;
		}
		return true;
	}

	/**
	 * Both passes read the whole unit list and must consume the same bytes for each record. Only
	 * the true pass creates units and reads the script section; only the false pass loads sprite
	 * sheets and tile images. Byte 0 holds the map repeat count and byte 2 the unit count.
	 */
	static void loadLevel(boolean spawn) {
		int pos = 2;
		short count = readUByte(unitBytes, 2);
		pos++;
		Unit.slotCount = 0;
		boolean[] usedSheets = new boolean[45];
		boolean[] usedImages = new boolean[50];
		short linkId = 0;
		for (int i = 0; i < count; i++) {
			short type = readUByte(unitBytes, pos);
			pos++;
			short x = readShort(unitBytes, pos);
			pos += 2;
			short y = readShort(unitBytes, pos);
			pos += 2;
			// Stored y values are 6 px lower than the unit origin. drawStaticItem adds the 6 back
			// for static items.
			short unitY = (short) (y - 6);
			short anim;
			short sheet;
			short image;
			short depth;
			// Zone records carry no anim, sheet, image or depth bytes.
			if (type >= 100 && type <= 115) {
				anim = 0;
				sheet = -1;
				image = -1;
				depth = 0;
			} else {
				anim = readUByte(unitBytes, pos);
				pos++;
				sheet = readUByte(unitBytes, pos);
				pos++;
				image = readUByte(unitBytes, pos);
				pos++;
				depth = readUByte(unitBytes, pos);
				pos++;
				if (type == 97) {
					linkId = readShort(unitBytes, pos);
					pos += 2;
				}
				// Type 11 always uses sheet 6, anim 6 and image 8, whatever the file says.
				if (type == 11) {
					anim = sheet = 6;
					image = 8;
				}
				if (type != 21) {
					usedSheets[sheet] = true;
					usedImages[image] = true;
				}
			}
			if (type == 105)
				Unit.ghostVisible = false;
			switch (type) {
			case 0:
				if (spawn) {
					// The player's record adds a facing byte (1 sets flag bit 0) and a starting
					// state byte. The camera starts 132 px (135168) left of and 97 px above the
					// player, clamped to the map.
					Unit.player = player = new Unit(0, x << 10,
							unitY << 10, sheet, image, depth);
					player.snapToFloor();
					cameraX = player.posX - 135168;
					cameraY = player.posY - 99328;
					if (cameraX < 0)
						cameraX = 0;
					if (cameraX > camMaxX)
						cameraX = camMaxX;
					if (cameraY < 0)
						cameraY = 0;
					if (cameraY > camMaxY)
						cameraY = camMaxY;
					addEntity(player);
					if (unitBytes[pos++] == 1)
						player.flags |= 1;
					Unit.state = 0;
					player.setState(readUByte(unitBytes, pos++));
				} else {
					// The false pass skips the same two extra bytes.
					pos += 2;
				}
				break;

			case 11:
			case 31:
			case 70:
			case 97:
				if (spawn) {
					Unit unit = new Unit(type, x << 10, unitY << 10, sheet, image, depth);
					// A zero link id is stored as -1. spriteHeight is taken once, from the first
					// type 97 unit's frame, and heightThird is a third of it in fixed point.
					if (type == 97) {
						if (linkId != 0)
							unit.params[1] = linkId;
						else
							unit.params[1] = -1;
						unit.syncLink();
						if (Unit.spriteHeight == 0)
							Unit.spriteHeight = frameSets[unit.frameSetIndex].boundsHeight[unit.frame];
						Unit.heightThird = (Unit.spriteHeight << 10) / 3;
					} else {
						unit.snapToFloor();
					}
					unit.setAnimation(anim);
					addEntity(unit);
				}
				break;

			// Types 12, 13, 21, 40 and 101 create nothing here and are only counted in slotCount.
			case 12:
				if (spawn)
					Unit.slotCount++;
				break;

			case 13:
				if (spawn)
					Unit.slotCount++;
				break;

			case 21:
				if (spawn)
					Unit.slotCount++;
				break;

			case 25:
				if (spawn) {
					Unit unit;
					(unit = new Unit(25, x << 10, unitY << 10,
							sheet, image, depth)).snapToFloor();
					addEntity(unit);
				}
				break;

			// Type 30 records create units of kind 20.
			case 30:
				if (spawn) {
					Unit unit;
					(unit = new Unit(20, x << 10, unitY << 10,
							sheet, image, depth)).setAnimation(anim);
					addEntity(unit);
				}
				break;

			case 40:
				if (spawn)
					Unit.slotCount++;
				pos += 2;
				break;

			// Monster records carry level, patrol length in tiles, speed, delay and two more
			// bytes. The level is capped at 4 for health and leader rules, while the raw value
			// picks the palette from monsterPalettes.
			case 50: {
				short level = readUByte(unitBytes, pos);
				pos++;
				short rawLevel = level;
				if (level > 4)
					level = 4;
				short patrolTiles = readUByte(unitBytes, pos);
				pos++;
				short speed = readUByte(unitBytes, pos);
				pos++;
				short delay = readUByte(unitBytes, pos);
				pos++;
				short param11 = readUByte(unitBytes, pos);
				pos++;
				short param12 = readUByte(unitBytes, pos);
				pos++;
				short guardChance = 0;
				short leaderHealth = 0;
				short leaderScript = 0;
				// Level-4 records carry five more bytes: chance, one skipped byte, a 2-byte health
				// value and a script index.
				if (level == 4) {
					guardChance = readUByte(unitBytes, pos);
					pos++;
					pos++;
					leaderHealth = readShort(unitBytes, pos);
					pos += 2;
					leaderScript = readUByte(unitBytes, pos);
					pos++;
				}
				if (spawn) {
					Unit unit;
					(unit = new Unit(50, x << 10, unitY << 10,
							sheet, image, depth)).params[1] = level;
					unit.snapToFloor();
					unit.palette = monsterPalettes[rawLevel];
					unit.startPatrol(1);
					unit.params[5] = unit.posX;
					// The patrol runs from the spawn x to patrolTiles tiles to the right: 5 tiles
					// is 60 px, or 61440 in fixed point. Speed and delay are stored times 10.
					unit.params[6] = unit.posX + (patrolTiles * 12 << 10);
					unit.params[7] = speed * 10;
					unit.params[8] = delay * 10;
					unit.params[9] = unit.posY;
					unit.params[11] = param11;
					unit.params[12] = param12;
					unit.scanLimits();
					unit.params[2] = Unit.monsterHealth[level];
					// Adds half again to health when hardMode is set, so 40 becomes 60.
					if (hardMode)
						unit.params[2] += unit.params[2] * 50 / 100;
					// Only the first level-4 monster in the file becomes the leader. Its health
					// then comes from the health value.
					if (Unit.leader == null && level == 4) {
						Unit.guardChance = guardChance;
						Unit.leaderHealth = leaderHealth;
						Unit.leaderScript = leaderScript;
						unit.params[2] = Unit.leaderHealth;
						unit.params[14] = rawLevel - 4;
						Unit.leader = unit;
					}
					// params[16] keeps the starting health after the hard mode and leader changes.
					unit.params[16] = unit.params[2];
					addEntity(unit);
				}
				break;
			}

			case 75:
				if (spawn) {
					Unit unit;
					(unit = new Unit(type, x << 10, unitY << 10,
							sheet, image, depth)).setAnimation(anim);
					addEntity(unit);
				}
				break;

			case 96:
				if (spawn) {
					Unit unit = new Unit(96, x << 10, unitY << 10,
							sheet, image, depth);
					Unit.ghost = unit;
					unit.flags |= Unit.FLAG_HIDDEN | Unit.FLAG_INACTIVE;
					addEntity(Unit.ghost);
				}
				break;

			case 100:
			case 103:
			case 104:
			case 105:
			case 106:
			case 108:
			case 109:
			case 110:
			case 114:
			case 115:
				if (spawn) {
					// Type 108 zones always get depth 3.
					if (type == 108)
						depth = 3;
					Unit unit = new Unit(type, x << 10, unitY << 10, -1,
							-1, depth);
					short param1 = readUByte(unitBytes, pos);
					pos++;
					short param2 = readUByte(unitBytes, pos);
					pos++;
					unit.params[1] = param1;
					unit.params[2] = param2;
					addEntity(unit);
					// A type 104 zone sets up the arena and is remembered, so gates are placed
					// around it after all records are read.
					if (type == 104) {
						Unit.initArena(unit.posX, unit.posY, unit.params[1],
								unit.params[2]);
						gateZone = unit;
					}
					if (type == 109)
						unit.params[3] = unitBytes[pos++];
					if (type == 114) {
						leaderFight = false;
						arenaLocked = false;
						unit.params[3] = readShort(unitBytes, pos);
						pos += 2;
						unit.params[4] = readShort(unitBytes, pos);
						pos += 2;
						// Both bounds are rounded down to a tile edge: 50 becomes 48.
						unit.params[3] = (unit.params[3] / 12) * 12;
						unit.params[4] = (unit.params[4] / 12) * 12;
					}
					if (type == 115) {
						unit.params[3] = readUByte(unitBytes, pos);
						pos++;
						unit.params[4] = readUByte(unitBytes, pos);
						pos++;
						unit.params[5] = readUByte(unitBytes, pos);
						pos++;
					}
					break;
				}
				// The false pass skips the two param bytes plus the extra bytes of types 109, 114
				// and 115.
				pos += 2;
				if (type == 109)
					pos++;
				if (type == 114)
					pos += 4;
				if (type == 115)
					pos += 3;
				break;

			case 101:
				if (spawn)
					Unit.slotCount++;
				pos += 2;
				break;

			case 120:
				if (spawn) {
					Unit unit;
					(unit = new Unit(type, x << 10, unitY << 10,
							sheet, image, depth)).snapToFloor();
					unit.setBehavior(0);
					addEntity(unit);
				}
				break;

			default:
				if (spawn) {
					// Sheets that never animate become static items instead of units.
					if (sheet >= 0 && !animatedSheets[sheet]) {
						Unit.slotCount++;
						addStaticItem((byte) sheet, (byte) anim, (byte) image, x, unitY,
								(byte) depth);
						break;
					}
					Unit unit;
					(unit = new Unit(type, x << 10, unitY << 10, sheet,
							image, depth)).setAnimation(anim);
					addEntity(unit);
				}
				break;
			}
		}

		// scripted groups with their paths and commands
		if (spawn) {
			// Each script group has a trigger unit at depth 10 with params p1, p2 and its own
			// index, a path of points stored in fixed point, and commands of 6 ints each: type, a
			// short, then fields that depend on the type.
			Unit.scriptTriggers = new short[Unit.scriptCount = unitBytes[pos++]];
			Unit.scriptLimits = new short[Unit.scriptCount];
			Unit.pathX = new int[Unit.scriptCount][];
			Unit.pathY = new int[Unit.scriptCount][];
			Unit.scriptCommands = new int[Unit.scriptCount][][];
			for (int i = 0; i < Unit.scriptCount; i++) {
				short type = readUByte(unitBytes, pos);
				pos++;
				short x = readShort(unitBytes, pos);
				pos += 2;
				short y = readShort(unitBytes, pos);
				pos += 2;
				int p1 = unitBytes[pos++] & 0xff;
				int p2 = unitBytes[pos++] & 0xff;
				Unit.scriptTriggers[i] = readShort(unitBytes, pos);
				pos += 2;
				Unit.scriptLimits[i] = readShort(unitBytes, pos);
				pos += 2;
				Unit unit;
				(unit = new Unit(type, x << 10, y << 10, -1
						, -1, 10)).params[1] = p1;
				unit.params[2] = p2;
				unit.params[3] = i;
				addEntity(unit);
				short pointCount = readUByte(unitBytes, pos);
				pos++;
				Unit.pathX[i] = new int[pointCount];
				Unit.pathY[i] = new int[pointCount];
				for (int k = 0; k < pointCount; k++) {
					Unit.pathX[i][k] = readShort(unitBytes, pos) << 10;
					pos += 2;
					Unit.pathY[i][k] = readShort(unitBytes, pos) << 10;
					pos += 2;
				}

				short commandCount = readUByte(unitBytes, pos);
				pos++;
				Unit.scriptCommands[i] = new int[commandCount][6];
				for (int k = 0; k < commandCount; k++) {
					int command[];
					(command = Unit.scriptCommands[i][k])[0] = readUByte(
							unitBytes, pos);
					pos++;
					command[1] = readShort(unitBytes, pos);
					pos += 2;
					switch (command[0]) {
					case 0:
						command[3] = readShort(unitBytes, pos);
						pos += 2;
						command[4] = readUByte(unitBytes, pos);
						pos++;
						break;

					case 2:
						command[2] = readUByte(unitBytes, pos);
						pos++;
						command[3] = readShort(unitBytes, pos);
						pos += 2;
						break;

					case 4:
						command[4] = readUByte(unitBytes, pos);
						pos++;
						break;

					case 6:
						command[3] = readShort(unitBytes, pos);
						pos += 2;
						command[5] = readShort(unitBytes, pos);
						pos += 2;
						break;

					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
						command[3] = readShort(unitBytes, pos);
						pos += 2;
						break;

					default:
						break;
					}
				}

			}

		}
		// The HUD and menu sheets 18, 14 and 34 and images 20, 16 and 39 are always marked used.
		// Only sheets not yet built are created from "a.bin", and the raw data is dropped right
		// after.
		if (!spawn) {
			loadSpriteData();
			usedSheets[18] = true;
			usedImages[20] = true;
			usedSheets[14] = true;
			usedImages[16] = true;
			usedSheets[34] = true;
			usedImages[39] = true;
			for (int i = 0; i < 45; i++)
				if (usedSheets[i] && frameSets[i] == null) {
					frameSets[i] = new SpriteSet();
					frameSets[i].load(frameSetBytes,
							frameSetOffsets[i]);
				}

			releaseBytes();
			// Images 13, 41, 23 and 24 and the tile set's own index are left as they are. Used
			// images are loaded with the level's palette frame, reloaded when that frame changed,
			// and unused ones are dropped.
			for (int i = 0; i < 50; i++) {
				if (i == 13 || i == 41 || i == 23 || i == 24
						|| i == tileSetIndex)
					continue;
				if (usedImages[i]) {
					if (paletteChanged)
						tileImages[i] = null;
					ensureTileImage(i, paletteFrame);
				} else {
					tileImages[i] = null;
				}
			}

		}
		// Gates go 88 px (90112) and 58 px (59392) left of the gate zone.
		if (spawn && gateZone != null) {
			addEntity(Unit.leftGate = Unit.createGate(true,
					gateZone.posX - 90112));
			addEntity(Unit.rightGate = Unit.createGate(false,
					gateZone.posX - 59392));
		}
	}

	/**
	 * Items are culled against the screen using the bounds of their first frame. The sheet's
	 * imageIndex is set before painting because one sheet serves items with different images.
	 */
	private static void drawStaticItem(ClipState ctx, int index) {
		int x = levelX[index] - (cameraX >> 10);
		int y = (levelY[index] - (cameraY >> 10)) + 6;
		byte sheet = levelSheet[index];
		byte anim = levelAnim[index];
		short frame = frameSets[sheet].animFrames[anim][0];
		int px = x - frameSets[sheet].minOffsetX[frame];
		int py = y - frameSets[sheet].minOffsetY[frame];
		if (px > 176 || py > 220)
			return;
		short w = frameSets[sheet].boundsWidth[frame];
		short h = frameSets[sheet].boundsHeight[frame];
		if (px + w < 0 || py + h < 0)
			return;
		frameSets[sheet].imageIndex = levelImage[index];
		frameSets[sheet].paintAnimFrame(ctx, anim, 0, x, y, 0);
	}

	static void resetPlay() {
		if (player != null)
			player.resetAnimation();
		gameActive = false;
		resetMenu();
		progressGauge = null;
		playerMarker = null;
		chaserMarker = null;
	}

	/**
	 * Two passes: the first only adds up record sizes, writing each into a 100-byte probe buffer,
	 * so a single entity's record must fit in 100 bytes; the second fills an array of the exact
	 * size.
	 */
	static byte[] writeLevelState() {
		int total = 0;
		byte[] probe = new byte[100];
		for (int i = 0; i < entityTotal; i++)
			if (entities[i] != null)
				total += entities[i].writeTo(probe, 0);

		byte[] out = new byte[total];
		int pos = 0;
		for (int i = 0; i < entityTotal; i++)
			if (entities[i] != null)
				pos += entities[i].writeTo(out, pos);

		return out;
	}

	/**
	 * Writes into mapTiles while tileDepthLevel < layerCount and into overlayTiles once they are
	 * equal. The caller steps tileDepthLevel from 0 to 1 between the two calls.
	 */
	private static void decodeTiles() {
		int count;
		if (tileDepthLevel == layerCount)
			count = overlayWidth * overlayHeight;
		else
			count = tileMapW * tileMapH;
		// A value of 255 leaves a map cell at 0 but marks an overlay cell as -1, which
		// applyTileLayer treats as transparent.
		for (int i = 0; i < count; i++) {
			short value = nextByte(levelBytes);
			if (value != 255) {
				if (tileDepthLevel < layerCount)
					mapTiles[i] = (byte) value;
				else
					overlayTiles[i] = (byte) value;
			} else if (tileDepthLevel >= layerCount)
				overlayTiles[i] = -1;
		}

	}

	private static void applyTileLayer() {
		// the map is repeated horizontally mapRepeats times
		if (mapRepeats > 1) {
			// Each source row is written mapRepeats times side by side. A 10-wide map with
			// limit 3 becomes 30 wide, and row r reads r0 r0 r0.
			byte[] expanded = new byte[(tileMapW * tileMapH)
					* mapRepeats];
			int pos = 0;
			for (int r = 0; r < tileMapH; r++)
				for (int c = 0; c < mapRepeats; c++) {
					System.arraycopy(mapTiles, r * tileMapW, expanded,
							pos, tileMapW);
					pos += tileMapW;
				}

			mapTiles = expanded;
			tileMapW *= mapRepeats;
		}
		mapWidth = tileMapW;
		mapHeight = tileMapH;
		// The camera limits are the map size minus the view (176x194 px), in fixed point.
		camMaxX = (mapWidth * 12) - 176 << 10;
		camMaxY = (mapHeight * 12) - 194 << 10;
		// the overlay is placed into the last repetition
		if (hasOverlay) {
			// The overlay's column is counted from the start of the last copy: a 10-wide map
			// repeated 3 times with overlayX 2 starts at column 22.
			int startX = (mapWidth / mapRepeats)
					* (mapRepeats - 1) + overlayX;
			int endY = overlayY + overlayHeight;
			int idx = 0;
			for (int row = overlayY; row < endY; row++)
				for (int col = startX; col < startX + overlayWidth; col++) {
					int cell = row * mapWidth + col;
					if (overlayTiles[idx] != -1)
						mapTiles[cell] = overlayTiles[idx];
					idx++;
				}

			overlayTiles = null;
		}
	}

	/**
	 * Reads the next byte of levelBytes as 0 to 255 and moves the shared levelPos cursor on.
	 */
	private static short nextByte(byte bytes[]) {
		short value = bytes[levelPos];
		levelPos++;
		if (value < 0)
			value += 256;
		return value;
	}

	static void drawTile(Graphics graphics, byte tile, int x, int y) {
		// Anchor 20 places the tile by its top-left corner.
		graphics.drawImage(tileImageSet[tile & 0xff], x, y, 20);
	}

	/**
	 * Converts fixed-point coordinates to a map index: x 30720 (30 px) is column 2. Any point off
	 * the map gives -100.
	 */
	static int cellIndex(int x, int y) {
		int col = (x >> 10) / 12;
		int row = (y >> 10) / 12;
		if (col >= 0 && col < tileMapW) {
			if (row < 0)
				return -100;
			if (row >= tileMapH)
				return -100;
			return tileMapW * row + col;
		}
		return -100;
	}

	/**
	 * Returns bits 5 to 7 of the tile's type byte, so 0x45 gives 2. An index below the map is
	 * empty (0), one past the end is solid (1), columns outside a locked arena are solid, and tile
	 * 255 is empty.
	 */
	static byte cellTypeAt(int index) {
		if (index < 0)
			return 0;
		if (index >= mapTiles.length)
			return 1;
		int x;
		if (arenaLocked && ((x = index % tileMapW * 12) < arenaLeft || x > arenaRight))
			return 1;
		int tile;
		if ((tile = mapTiles[index] & 0xff) == 255)
			return 0;
		return (byte) (7 & tileTypes[tile] >> 5);
	}

	/**
	 * Same result as cellTypeAt for a fixed-point point: above the map is empty (0), below it or
	 * beside it is solid (1).
	 */
	static int cellAt(int x, int y) {
		int px = x >> 10;
		if (arenaLocked && (px < arenaLeft || px > arenaRight))
			return 1;
		int py = y >> 10;
		byte info;
		if (arenaLocked && (px < arenaLeft || px > arenaRight)) {
			info = 1;
		} else {
			int col = px / 12;
			int row = py / 12;
			if (col >= 0 && col < tileMapW) {
				if (row < 0) {
					info = 0;
				} else if (row >= tileMapH) {
					info = 1;
				} else {
					int index = tileMapW * row + col;
					int tile;
					info = (tile = mapTiles[index] & 0xff) == 255 ? 0 : tileTypes[tile];
				}
			} else {
				info = 1;
			}
		}
		return 7 & info >> 5;
	}

	/**
	 * Steps 12 px (12288) at a time from from to to and always ends exactly on to: from 0 to 30000
	 * it tests 12288, 24576 and 30000.
	 */
	static boolean sweepClear(int from, int to, int fixedY, boolean checkWalls) {
		int cur = from;
		do {
			if (to > from) {
				cur += 12288;
				if (cur > to)
					cur = to;
			} else {
				cur -= 12288;
				if (cur < to)
					cur = to;
			}
			// With checkWalls, any solid cell (type 1) at fixedY fails the sweep. Otherwise the row one tile
			// lower must not be type 0, 6 or 7 anywhere along the sweep.
			if (checkWalls) {
				if (cellAt(cur, fixedY) == 1)
					return false;
			} else if (cellAt(cur, fixedY + 12288) == 0
					|| cellAt(cur, fixedY + 12288) == 6
					|| cellAt(cur, fixedY + 12288) == 7)
				return false;
		} while (cur != to);
		return true;
	}

	/**
	 * Rectangles are {left, top, right, bottom} with inclusive edges, so rectangles that only
	 * touch count as overlapping.
	 */
	static boolean rectsOverlap(int[] a, int[] b) {
		if (b[0] <= a[2] && b[2] >= a[0] && b[1] <= a[3]
				&& b[3] >= a[1])
			return true;
		return false;
	}

	/**
	 * Created once per level. Later calls return at once while progressGauge exists.
	 */
	static void loadHud() {
		if (progressGauge != null)
			return;
		(progressGauge = new Unit(200, 0, 0, 18, 20, 1))
				.setAnimation(14);
		(playerMarker = new Unit(200, 0, 0, 18, 20, 1))
				.setAnimation(11);
		if (Unit.autoMode || Unit.ghostVisible)
			(chaserMarker = new Unit(200, 0, 0, 18, 20, 1))
					.setAnimation(11);
		SpriteSet fs;
		short frame = (fs = frameSets[playerMarker.frameSetIndex]).animFrames[playerMarker.animId][0];
		// The marker size comes from the first frame of the marker's animation and sizes the round
		// dot drawn behind it.
		markerWidth = fs.boundsWidth[frame];
		markerHeight = fs.boundsHeight[frame];
		hudPulse = 26;
	}

	private static void hudInit() {
		for (int i = 0; i < 4; i++)
			panelUnits[i] = new Unit(200, 0, 0, 18, 20, 1);

		panelUnits[0].setAnimation(0);
		panelUnits[1].params[1] = Unit.powerLevel;
		panelUnits[3].setAnimation(16);
	}

	/**
	 * The value is clamped to 0 to 60 and scaled onto 23 px, and the rest of the bar is drawn in a
	 * dark colour: 30 gives 11 px. The three bars get berserkCount, minus 60 and minus 120, so
	 * they fill one after another up to 180.
	 */
	private static void drawStatBar(Graphics graphics, int color, int x, int value) {
		if (value < 0)
			value = 0;
		if (value > 60)
			value = 60;
		int width = (value * 23) / 60;
		graphics.setColor(color);
		graphics.fillRect(x, 212, width, 3);
		if (width < 23) {
			graphics.setColor(20817);
			graphics.fillRect(x + width, 212, 23 - width, 3);
		}
	}

	/**
	 * Asks drawHud to redraw the power icon once; drawHud clears the flag after drawing.
	 */
	static void requestPowerRedraw() {
		panelUnits[1].params[3] = 1;
	}

	private static void drawHud(ClipState ctx) {
		int color1 = 41120, color2 = 41120, color3 = 41120;
		if (progressGauge != null) {
			progressGauge.draw(ctx, true);
			ctx.graphics.setClip(0, 0, 176, 194);
			ctx.graphics.setColor(65280);
			ctx.graphics.fillArc(playerMarkerX - (markerWidth >> 1), 12 - hudPulse - 6
					+ (markerHeight >> 1), markerWidth - 1, markerHeight - 1, 0, 360);
			playerMarker.drawOffset(ctx);
			if (Unit.autoMode) {
				ctx.graphics.setClip(0, 0, 176, 194);
				ctx.graphics.setColor(16711680);
				ctx.graphics.fillArc(chaserMarkerX - (markerWidth >> 1), 12 - hudPulse
						- 6 + (markerHeight >> 1), markerWidth - 1, markerHeight - 1, 0, 360);
				chaserMarker.draw(ctx, true);
			}
		}

		// While a script runs with its letterbox fully closed, the bottom panel is not drawn.
		if (Unit.scriptIndex >= 0 && Unit.animTimer == 3)
			return;
		ctx.setClip(0, 194, 176, 26);
		int x = 0;
		// Draws six 2-px colour bands inside a 13-px window at x 28; a band that crosses the end
		// of the window is split and continues from its start.
		for (int i = 0; i < 6; i++) {
			int nx = x + 2;
			ctx.graphics.setColor(hudPalette[i]);
			if (nx >= 13) {
				nx %= 13;
				ctx.graphics.fillRect(x + 28, 197, 13 - x, 10);
				ctx.graphics.fillRect(28, 197, nx, 10);
			} else {
				ctx.graphics.fillRect(x + 28, 197, 2, 10);
			}
			x = nx;
		}

		if (!Unit.ghostVisible || hudPulse > 0) {
			if (panelUnits[1].params[3] == 1) {
				panelUnits[1].draw(ctx, true);
				if (Unit.powerUses > 0 && Unit.powerLevel >= 2) {
					panelUnits[2].setAnimation(7
							+ Math.min(Unit.powerUses - 1, 3));
					panelUnits[2].draw(ctx, true);
				}
				panelUnits[1].params[3] = 0;
			}
			if (Unit.berserkCount >= 60)
				color1 = 65535;
			if (Unit.berserkCount >= 120)
				color2 = 65535;
			if (Unit.berserkCount >= 180)
				color3 = 65535;
			boolean blink = false;
			// The bars blink while a combo timer runs, or while a power timer runs and the timers
			// add up to less than 20; a larger sum keeps them red.
			if (Unit.comboTimer > 0) {
				if (frameCounter % 4L < 2L)
					blink = true;
			} else {
				int sum;
				if ((sum = Unit.power1Timer + Unit.power2Timer
						+ Unit.power3Timer) > 0)
					if (sum < 20)
						blink = frameCounter % 4L < 2L;
					else
						blink = true;
			}
			if (blink) {
				color1 = 16711680;
				if (Unit.comboCount > 1)
					color2 = 16711680;
				if (Unit.comboCount > 2)
					color3 = 16711680;
			}
			drawStatBar(ctx.graphics, color1, 42, Unit.berserkCount);
			drawStatBar(ctx.graphics, color2, 67,
					Unit.berserkCount - 60);
			drawStatBar(ctx.graphics, color3, 92,
					Unit.berserkCount - 120);
			panelUnits[0].draw(ctx, true);
		}
		ctx.setClip(0, 194, 176, 26);
		int barW;
		int barPercent;
		int edgeColor;
		int midColor;
		// The health bar is 69 px for 200 health, and the colour band depends on the filled
		// percentage: health 100 gives 34 px, 49%, which falls in the above-40 band.
		if ((barPercent = (barW = (69 * Unit.playerHealth) / 200) * 100 / 69) > 75) {
			edgeColor = 45074;
			midColor = 7143179;
		} else if (barPercent > 40) {
			edgeColor = 11179264;
			midColor = 13747712;
		} else if (barPercent > 12) {
			edgeColor = 11941888;
			midColor = 16731648;
		} else {
			edgeColor = 8912896;
			midColor = 15597568;
		}
		ctx.graphics.setColor(edgeColor);
		ctx.graphics.fillRect(44, 198, barW, 2);
		ctx.graphics.setColor(midColor);
		ctx.graphics.fillRect(44, 200, barW, 4);
		ctx.graphics.setColor(edgeColor);
		ctx.graphics.fillRect(44, 204, barW, 2);
		ctx.graphics.setColor(267538);
		ctx.graphics.fillRect(barW + 44, 198, 69 - barW, 8);
		panelUnits[3].drawOffset(ctx);
		if (checkpointIcon != null) {
			ctx.setClip(0, 0, 176, 220);
			checkpointIcon.drawAbsolute(ctx);
		}
		int palStep = 1;
		int palPos = hudColorIndex;
		int extra = 0;
		// extra pushes the top flash lines below the letterbox, which grows by 12 px per animTimer
		// step up to 3 and shrinks back over steps 4 to 6.
		int shift = (12 * (Unit.animTimer > 3 ? 6
				- Unit.animTimer : Unit.animTimer));
		if (Unit.scriptIndex >= 0 || Unit.cinematic)
			extra = shift;
		if (Unit.bossMode) {
			ctx.setClip(0, 0, 176, 220);
			int lines = 0;
			int step = 0;
			// The boss flash draws matching lines from the top and up from y 193, bouncing through
			// flashColors; the gap between lines grows by one every four lines, and the start
			// colour moves on each frame.
			for (int y = 0; y < 26; y += step) {
				ctx.graphics.setColor(flashColors[palPos]);
				if (palPos == flashColors.length - 1)
					palStep = -1;
				else if (palPos == 0)
					palStep = 1;
				palPos += palStep;
				if (lines % 4 == 0)
					step++;
				ctx.graphics.drawLine(0, extra + y, 176, extra + y);
				ctx.graphics.drawLine(0, (194 - y) - 1, 176,
						(194 - y) - 1);
				lines++;
			}

			hudColorIndex = (hudColorIndex + 1) % flashColors.length;
		}
	}

	/**
	 * Lays the text out at 160 px, into the same textLines the menus use. Full-screen dialogs use
	 * as many lines as fit in 190 px, target 1000 uses 5, and other dialogs show up to 3 lines,
	 * placed 48 px above their unit when there is room and at y 6 otherwise.
	 */
	static void showDialog(int[] layout, int target, boolean fullScreen) {
		dialogFullScreen = fullScreen;
		setScreen(20);
		dialogPhase = 0;
		dialogScale = 0;
		dialogTexts = layout;
		textFlags = 0;
		layoutTexts(dialogTexts, 160);
		dialogPageStart = 0;
		dialogY = 6;
		dialogTarget = target;
		if (!dialogFullScreen && dialogTarget != 1000) {
			dialogPageLines = Math.min(3, hudLineTotal);
			dialogHeight = Hud.lineHeight * dialogPageLines + 7;
			if (dialogTarget >= 0 && dialogTarget != 1000) {
				int[] bounds;
				int cx = ((bounds = Unit.findActor(dialogTarget).getBounds())[2] + bounds[0]
						>> 1) - cameraX >> 10;
				int cy;
				int ty;
				if ((ty = (cy = (bounds[1] - cameraY >> 10) + 6) - 48 - dialogHeight) > 0)
					dialogY = ty;
				int baseY = dialogY + dialogHeight;
				// the speech bubble tail runs from the unit to the box
				for (int i = 0; i < 3; i++) {
					// The three tail dots lie at one, two and three quarters of the way from the
					// unit to the box's bottom centre (x 88): with the unit at x 40 they sit at x
					// 52, 64 and 76.
					tailDotX[i] = (cx * (3 - i) + 88 * (i + 1)) / 4;
					tailDotY[i] = (cy * (3 - i) + baseY * (i + 1)) / 4;
				}

			}
		} else {
			if (fullScreen)
				dialogPageLines = 190 / Hud.lineHeight;
			else
				dialogPageLines = 5;
			dialogHeight = Hud.lineHeight * dialogPageLines + 4;
		}
		// The grow and shrink phases draw the box in thirds of this height.
		dialogHeightStep = dialogHeight / 3;
	}

	private static void drawBubbleTail(Graphics graphics) {
		if (dialogTarget < 0 || dialogTarget == 1000)
			return;
		graphics.setColor(4229562);
		// Dots are 4, 8 and 12 px squares centred on their points, growing towards the box.
		for (int i = 0; i < 3; i++)
			drawBox(graphics, tailDotX[i] - (i + 1 << 1), tailDotY[i]
					- (i + 1 << 1), (i + 1) << 2, (i + 1) << 2);

	}

	private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
		// Fills every second row for a scanline look, then adds an inner and an outer outline.
		for (int row = y; row < y + h; row += 2) {
			graphics.setColor(5397347);
			graphics.drawLine(x + 1, row, (x + w) - 1, row);
		}

		graphics.setColor(9786);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(4229562);
		graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
	}

	/**
	 * Draws black bars of the given height at the top and bottom; soft keys are drawn only once
	 * the bars are at least 14 px tall.
	 */
	static void drawFillBar(Graphics graphics, int height, boolean centreKey, boolean rightKey) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 176, 220);
		graphics.fillRect(0, 0, 176, height);
		graphics.fillRect(0, 220 - height, 176, height);
		if (height < 14)
			return;
		drawSoftKey(graphics, 0, 2);
		if (centreKey)
			drawSoftKey(graphics, 1, 4);
		if (rightKey)
			drawSoftKey(graphics, 2, 3);
	}

	static void resetInputState() {
		Hud.unloadLevel(true);
		hudMenuFlag3 = false;
		tickTime();
	}

	/**
	 * Loads "/logo<selectedIndex>.png" only while no logo is held.
	 */
	private static void loadLogo(boolean flag) {
		if (logoImage != null)
			return;
		if (logoImage != null) {
			logoImage = null;
			System.gc();
		}
		try {
			logoImage = Image.createImage(new StringBuffer().append("/logo")
					.append(Hud.selectedIndex).append(".png").toString());
		} catch (Exception e) {
		}
	}

	/**
	 * "a.bin" starts with a 2-byte set count followed by one 4-byte offset per set; SpriteSet.load
	 * reads each set from its offset.
	 */
	private static void loadSpriteData() {
		if (frameSets == null)
			frameSets = new SpriteSet[45];
		frameSetBytes = loadBytes("a.bin");
		int pos = 0;
		short count = readShort(frameSetBytes, 0);
		pos += 2;
		frameSetOffsets = new int[count];
		for (int i = 0; i < count; i++) {
			frameSetOffsets[i] = readInt(frameSetBytes, pos);
			pos += 4;
		}

	}

	private static void releaseBytes() {
		frameSetBytes = null;
		frameSetOffsets = null;
		System.gc();
	}

	/**
	 * Sheet 14, which the menu arrows and level select use, and image 16 are kept loaded across
	 * levels; unloadLevel spares exactly these two.
	 */
	private static void loadAssets() {
		if (frameSets == null || frameSets[14] == null)
			loadSpriteData();
		if (frameSets[14] == null) {
			frameSets[14] = new SpriteSet();
			frameSets[14].load(frameSetBytes, frameSetOffsets[14]);
			frameSets[14].imageIndex = 16;
			ensureTileImage(16, 0);
		}
		try {
			if (lockImage == null)
				lockImage = Image.createImage("/lock.png");
			if (buttonImages[0] == null) {
				buttonImages[0] = Image.createImage("/check.png");
				buttonImages[1] = Image.createImage("/back.png");
				buttonImages[2] = Image.createImage("/pause.png");
				buttonImages[3] = Image.createImage("/cancel.png");
				buttonImages[4] = Image.createImage("/play.png");
			}
		} catch (Exception e) {
		}

		releaseBytes();
		tickTime();
	}

	private static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 176, 220);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0, 0, 0);
	}

	private static void resetMenu() {
		menuSelection = -1;
		menuMode = -1;
		for (int i = 0; i < 3; i++) {
			selectionStack[i] = -1;
			modeStack[i] = -1;
		}

	}

	/**
	 * The stacks hold 3 entries, newest first; pushing drops the oldest.
	 */
	private static void pushItem(int value, int stack[]) {
		for (int i = stack.length - 1; i >= 1; i--)
			stack[i] = stack[i - 1];

		stack[0] = value;
	}

	/**
	 * Popping an empty slot (-1) gives 3, so going back from an empty stack lands in menu 3.
	 */
	private static int popItem(int stack[]) {
		int first = stack[0];
		for (int i = 0; i < stack.length - 1; i++)
			stack[i] = stack[i + 1];

		if (first < 0)
			return 3;
		return first;
	}

	/**
	 * Chooses menuTexts and menuActions rows by mode and resets scrolling. With push, the current
	 * mode and selection are saved for action 14 to go back to.
	 */
	public static void setMenu(int mode, int sel, boolean push) {
		if ((mode == 50 || mode == 17) && !hudMenuFlag3) {
			Hud.unloadLevel(true);
			hudMenuFlag3 = true;
			tickTime();
		}
		if (push)
			pushItem(menuMode, modeStack);
		int prev = menuMode;
		menuMode = mode;
		if (push)
			pushItem(menuSelection, selectionStack);
		menuSelection = sel;
		menuItems = menuTexts[menuMode];
		hudScrollPos = 0;
		hudLineTotal = 0;
		setScreen(10);
		// pageRows is how many rows fit under the title: with lineHeight 16 that is 118/17 = 6,
		// plus one when the title is empty.
		pageRows = (134 - Hud.lineHeight) / (Hud.lineHeight + 1);
		if ((menuItems[0] & 0x7f) == 78)
			pageRows++;
		switch (mode) {
		case 1:
			layoutText(74);
			textFlags = 1;
			break;

		case 3:
			gameActive = false;
			// The item at index 1 of menu 3 is shown only when a saved level exists.
			if (savedLevelIndex != 0)
				menuTexts[3][1] &= ~0x80;
			else
				menuTexts[3][1] |= 0x80;
			if (menuMusicPending) {
				menuMusicPending = false;
				Hud.playSound(32768, -1);
			}
			if (Hud.enabled == null)
				Hud.initRows();
			break;

		case 4:
			layoutText(36);
			textFlags = 1;
			break;

		case 6:
			Hud.stopSound(32770);
			hardMode = false;
			if (levelUnlocks == null)
				levelUnlocks = new byte[menuItems.length];
			for (int i = 1; i < menuItems.length - 2; i++) {
				if ((cheatFlags & 1) != 0)
					hardUnlocked = 1;
				else
					hardUnlocked = storyFinished;
				// Level item i is unlocked when i <= unlockedLevels, so unlockedLevels 3 unlocks items 1-3.
				// Flag bit 0 or a non-zero hardUnlocked sets every level to 2.
				if ((cheatFlags & 1) == 0 && i - 1 > unlockedLevels - 1)
					levelUnlocks[i] = 0;
				else
					levelUnlocks[i] = 1;
				if ((cheatFlags & 1) == 1)
					Unit.depth2 = 2;
				if (hardUnlocked != 0)
					levelUnlocks[i] = 2;

			}
			break;

		case 9:
		case 14:
			textFlags = 1;
			break;

		case 10:
			layoutText(39);
			textFlags = 1;
			break;

		case 12:
			Hud.reset();
			loadLogo(false);
			break;

		case 15: {
			loadLogo(false);
			layoutTexts(gameOverTexts, 172);
			textFlags = 1;
			if (prev != 17)
				Unit.bonus = 1;
			break;
		}

		case 16: {
			loadLogo(false);
			layoutTexts(endingTexts, 172);
			textFlags = 1;
			break;
		}

		case 17:
			layoutText(43);
			textFlags = 1;
			break;

		case 18:
			layoutText(44);
			textFlags = 1;
			break;

		default:
			textFlags = 0;
			break;
		}
		menuRefresh();
	}

	/**
	 * Counts selectable items between the title and the two soft key entries and records the first
	 * one; paint uses both to decide scrolling.
	 */
	private static void menuRefresh() {
		enabledCount = 0;
		firstEnabledItem = -1;
		for (int i = 1; i <= menuItems.length - 3; i++)
			if ((menuItems[i] & 0x80) == 0) {
				if (firstEnabledItem == -1)
					firstEnabledItem = i;
				enabledCount++;
			}

	}

	private static void layoutText(int id) {
		singleText[0] = id;
		layoutTexts(singleText, 172);
	}

	/**
	 * Each text id takes as many textLines rows as its wrapped lines, up to 105 in total.
	 */
	private static void layoutTexts(int[] ids, int width) {
		// Each row records its text id and line number, so drawTextLines can start a text partway
		// through after scrolling.
		hudLineTotal = 0;
		for (int i = 0; i < ids.length; i++) {
			int count = Hud.countLines(ids[i], width);
			for (int j = 0; j < count; j++) {
				textLines[hudLineTotal + j][0] = ids[i];
				textLines[hudLineTotal + j][1] = j;
			}

			hudLineTotal += count;
		}

	}

	/**
	 * Each text is drawn once, from its first visible line, with a height limit of the rows that
	 * are left; later rows of the same text only move y on.
	 */
	private static void drawTextLines(Graphics graphics, int x, int y, int w, int lineCount) {
		int lastId = -1;
		for (int idx = hudScrollPos; idx < hudScrollPos + lineCount
				&& idx < hudLineTotal; idx++) {
			if (textLines[idx][0] != lastId) {
				lastId = textLines[idx][0];
				Hud.drawWrapped(graphics, textLines[idx][0], x, y, w,
						(hudScrollPos + lineCount - idx) * Hud.lineHeight,
						textLines[idx][1], textFlags);
			}
			y += Hud.lineHeight;
		}
	}

	/**
	 * Skill values are shown out of 4, as "value/4"; other stats as plain numbers.
	 */
	private static int drawStat(Graphics graphics, int y, int label, int value, boolean slash) {
		Hud.drawItem(graphics, label, 2, y, 4);
		if (slash)
			Hud.drawText(graphics, new StringBuffer().append(value).append("/")
					.append(4).toString(), 174, y, 8);
		else
			Hud.drawText(graphics, new StringBuffer().append("").append(value)
					.toString(), 174, y, 8);
		return y + Hud.lineHeight + 3;
	}

	private static void drawArrows(Graphics graphics, boolean up, boolean down) {
		surface.setGraphics(graphics);
		if (up)
			frameSets[14].paintAnimFrame(surface, 18, 0, 88, 220, 0);
		if (down)
			frameSets[14].paintAnimFrame(surface, 19, 0, 88, 220, 0);
	}

	/**
	 * The same label id goes to slot 3 of pause menu 12 and to the fifth-from-last slot of menu 3.
	 */
	private static void setSound(boolean on) {
		Hud.setSound(on, on);
		int row = Hud.soundEnabled ? 75 : 76;
		menuTexts[12][3] = row;
		menuTexts[3][menuTexts[3].length - 5] = row;
	}

	private static void startLevel(boolean hard) {
		hardMode = hard;
		setScreen(100);
	}

	/**
	 * Action ids come from menuActions. Any action that ends on screen 100 resets loadStep to -1
	 * so loading starts at step 0, and the keys are cleared so the press is not handled again by
	 * the new screen.
	 */
	private static void runAction(int action) {
		hudPulse = 26;
		switch (action) {
		case 3:
			setMenu(4, 0, true);
			// When the index 1 item of menu 3 is hidden, the confirm screen is passed over and
			// action 22 starts a new story at once.
			if ((menuTexts[3][1] & 0x80) != 0)
				runAction(22);
			break;

		case 4:
			storyMode = true;
			currentLevel = savedLevelIndex;
			checkpointState = null;
			startLevel(false);
			levelAttempts = 0;
			break;

		case 5:
			setMenu(6, 1, true);
			break;

		case 6:
			setMenu(9, 0, true);
			break;

		case 8:
			setMenu(8, 0, true);
			layoutTexts(helpTexts, 172);
			break;

		case 9:
			setMenu(11, 0, true);
			layoutTexts(new int[] { 69, 70, 68, 71 }, 172);
			break;

		case 11:
			setMenu(10, 0, true);
			break;

		case 12:
			if (levelUnlocks[menuSelection] != 0) {
				storyMode = false;
				// Item i of the level list plays level i - 1.
				currentLevel = menuSelection - 1;
				checkpointState = null;
				startLevel(hardMode);
				levelAttempts = 0;
			}
			break;

		case 14:
			if (menuMode != 12) {
				// Action 14 goes back to the previous menu, or from pause menu 12 resumes like
				// action 18.
				setMenu(popItem(modeStack), popItem(selectionStack), false);
				break;
			}
			runAction(18);
			break;

		case 18:
			hudPulse = 26;
			setScreen(lastScreen);
			// Resuming play also restarts sound 32770 when Unit.state is 100 and asks for a power
			// icon redraw.
			if (screenId == 101) {
				if (Unit.state == 100)
					Hud.playSound(32770, 1);
				requestPowerRedraw();
			} else {
				// textLines is shared with the menus, so the dialog text must be laid out again
				// before returning. dialogPageStart is snapped to a page start: 7 lines with 3 per page
				// gives 6.
				layoutTexts(dialogTexts, 160);
				if (dialogPageStart >= hudLineTotal)
					dialogPageStart = hudLineTotal / dialogPageLines * dialogPageLines;
			}
			if (Unit.state != 100 && Unit.power3Timer <= 0 && !arenaLocked) {
			}
			break;

		case 19:
			// From the results menu 15 in free play, the level is unloaded after the frame and the
			// level list is shown without pushing.
			if (menuMode == 15 && !storyMode) {
				unloadPending = true;
				setMenu(6, 1, false);
				Hud.playSound(32768, -1);
			} else {
				setMenu(17, 0, true);
			}
			if (modeStack[0] == 16)
				runAction(22);
			loadLogo(false);
			break;

		case 21:
			runAction(menuActions[menuMode][menuSelection]);
			break;

		case 22:
			// Action 22 confirms, with the result depending on the menu: sound on in menu 1, a new
			// story in 4, exit in 10, back to the main menu in 17, retry in 18.
			switch (menuMode) {
			case 1:
				Hud.soundEnabled = true;
				setSound(true);
				saveProgress();
				Hud.playSound(32768, -1);
				setMenu(3, 2, true);
				break;

			case 4:
				storyMode = true;
				currentLevel = 0;
				// A new story stores the old score in the table, resets progress and skills, and
				// saves at once.
				unlockedLevels = 0;
				addHighScore(savedScore);
				checkpointState = null;
				startLevel(false);
				levelAttempts = 0;
				savedScore = 0;
				savedLevelIndex = 0;
				Unit.skillLevels[0] = 1;
				Unit.skillLevels[1] = 0;
				Unit.skillLevels[2] = 0;
				Unit.depth2 = 0;
				saveProgress();
				break;

			case 10:
				Hud.reset();
				if (gameActive)
					unloadLevel();
				Hud.initRows();
				Hud.showExitScreen();
				setScreen(4);
				break;

			case 17:
				unloadPending = true;
				Hud.playSound(32768, -1);
				setMenu(3, 2, true);
				if (savedLevelIndex == 0)
					savedScore = 0;
				break;

			case 18:
				checkpointState = null;
				startLevel(false);
				levelAttempts++;
				break;

			default:
				break;
			}
			break;

		case 23:
			if (menuMode == 1) {
				Hud.soundEnabled = false;
				setSound(false);
				saveProgress();
				setMenu(3, 2, true);
				break;
			}
			setMenu(popItem(modeStack), popItem(selectionStack), false);
			break;

		case 24:
			// After free-play results it returns to the level list, with menu 3 pushed under it so
			// going back reaches the main menu.
			if (menuMode == 14 && !storyMode) {
				Hud.playSound(32768, -1);
				setMenu(3, 2, true);
				setMenu(6, 1, true);
				break;
			}
			if (currentLevel == 0) {
				setMenu(16, 1, true);
				break;
			}
			checkpointState = null;
			startLevel(false);
			levelAttempts = 0;
			break;

		case 25:
			setMenu(13, 1, true);
			break;

		case 26:
			setMenu(18, 0, true);
			break;

		case 27:
			startLevel(hardMode);
			levelAttempts++;
			break;

		case 28:
			setSound(!Hud.soundEnabled);
			if (Hud.soundEnabled && menuMode != 1 && !gameActive)
				Hud.playSound(32768, -1);
			saveProgress();
			break;

		case 30:
			Hud.selectOption(menuSelection - 4);
			setScreen(5);
			break;

		default:
			break;
		}
		if (screenId == 100)
			loadStep = -1;
		keysPressed = 0;
		currentKeys = 0;
	}

	/**
	 * Covers the screen with four rectangles around a centred opening that widens as bonus rises:
	 * bonus 1 covers everything (88 px each side), bonus 19 leaves 8 px each side.
	 */
	private static void drawCover(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(coverColor);
		int ix = (176 * (20 - Unit.bonus + 1)) / 20 >> 1;
		int iy = (220 * (20 - Unit.bonus + 1)) / 20 >> 1;
		graphics.fillRect(0, 0, ix, 220);
		graphics.fillRect(176 - ix, 0, 176, 220);
		graphics.fillRect(ix, 0, 176 - ix, iy);
		graphics.fillRect(ix, 220 - iy, 176 - ix, 220);
	}

	public static void showHelp() {
		loadLogo(false);
	}

	/**
	 * In story mode, finishing a level unlocks and saves the next one. Finishing the last level
	 * shows the ending, adding text 25 the first time, moves the score into the table and starts
	 * over at level 0.
	 */
	public static void advanceStory() {
		if (storyMode) {
			if (currentLevel < levelNumbers.length - 1) {
				int next = currentLevel + 1;
				currentLevel = next;
				unlockedLevels = next;
				savedLevelIndex = next;
			} else {
				if (storyFinished == 0) {
					endingTexts = new int[] { 24, 25 };
					storyFinished = 1;
				} else {
					endingTexts = new int[] { 24 };
				}
				currentLevel = 0;
				savedLevelIndex = 0;
				addHighScore(savedScore);
			}
			saveProgress();
		}
	}

	/**
	 * Slots 0, 1 and 2 sit at x 0, 87 and 175 along the bottom edge, anchored left, centre and
	 * right.
	 */
	public static void drawSoftKey(Graphics graphics, int slot, int image) {
		int anchor;
		if (slot == 0)
			anchor = 4;
		else if (slot == 1)
			anchor = 1;
		else
			anchor = 8;
		graphics.drawImage(buttonImages[image], slot * 175 >> 1,
				220, anchor | 0x20);
	}

	/**
	 * The bar is 132 px wide for max: 8 of 16 fills 66 px.
	 */
	private static void drawProgressBar(Graphics graphics, int value, int max) {
		fillScreen(graphics, 1123957);
		graphics.setColor(16711680);
		graphics.fillRect(22, 205, (value * 132) / max, 4);
		graphics.setColor(16777215);
		graphics.drawRect(22, 205, 132, 4);
	}

	/**
	 * Drops the map, tiles, units, static items and HUD units, along with every sprite sheet but
	 * 14 and every image but 16, then reloads the logo and menu assets.
	 */
	private static void unloadLevel() {
		int i;
		mapTiles = null;
		if (tileImageSet != null) {
			for (i = 0; i < tileImageSet.length; i++)
				tileImageSet[i] = null;

			tileImageSet = null;
		}
		tileTypes = null;
		unitBytes = null;
		levelSheet = null;
		levelAnim = null;
		levelImage = null;
		levelX = null;
		levelY = null;
		levelDepth = null;
		Unit.pursuer = null;
		entityTotal = 0;
		entities = null;
		player = null;
		monsterCount = 0;
		monsters = null;
		shotCount = 0;
		shots = null;
		objectCount = 0;
		objects = null;
		zoneCount = 0;
		zones = null;
		pendingCount = 0;
		pendingEntities = null;
		Unit.spawnQueue = null;
		Unit.triggerList = null;
		levelItemCount = 0;
		Unit.leftGate = null;
		Unit.rightGate = null;
		System.gc();
		for (i = 0; i < 4; i++)
			panelUnits[i] = null;

		if (frameSets != null) {
			for (i = 0; i < 45; i++)
				if (i != 14)
					frameSets[i] = null;

		}
		if (tileImages != null) {
			for (i = 0; i < 50; i++)
				if (i != 16)
					tileImages[i] = null;

		}
		loadLogo(false);
		loadAssets();
		System.gc();
		tickTime();
	}

	/**
	 * T is inferred as an unchecked type at the call site, so a checked exception leaves without a
	 * throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
			throws T {
		throw (T) throwable;
	}

	/**
	 * Group masks for the current screen; a key press queues each mask that contains its bit.
	 */
	private static int[] keyCodes = null;

	private static int typedDigits;

	private static int keyModulus;

	/**
	 * Time at which each queued entry fires next; 0 means at once.
	 */
	private static long keyTimes[];

	private static int keyQueue[];

	/**
	 * Entries used in keyQueue and keyTimes, at most 6; written under the class lock from both
	 * threads.
	 */
	private static int pendingKeys = 0;

	/**
	 * 0 clears the queue each frame, so each press acts once; 2 keeps held keys firing every frame
	 * until released.
	 */
	private static byte keyRepeatMode;

	/**
	 * The two soft key codes are removed from the queue every frame.
	 */
	private static int softKeys[] = { -6, -7 };

	private static int queueHead;

	/**
	 * Index in this table is the key's bit number; the 0 entries hold the odd positions after the
	 * soft keys.
	 */
	private static final short[] keyTable = { 48, 49, 50, 51, 52, 53, 54, 55,
			56, 57, 35, 42, -6, 0, -7, 0, -5, 0, -3, 0, -4, 0, -1, 0, -2, 0,
			-32766, 0 };

	public static int actionQueue[];

	public static int actionCount = 0;

	private static int cheatFlags;

	public static GameCanvas instance;

	private static long nextFrameTime = 0L;

	private static long nowMillis;

	private static long lastMillis = 0L;

	/**
	 * Bit flags: 1 running, 3 suspended, 4 set once constructed, 8 auto-suspend.
	 */
	private static int state = 1;

	public static Random random;

	private static long splashElapsed = 0L;

	private static Image splashImage = null;

	private static short splashIndex = -1;

	private static int splashColor;

	public static GameMidlet midlet;

	private static byte hardUnlocked;

	private static byte storyFinished;

	public static boolean hardMode;

	private static int unlockedLevels;

	static int savedScore;

	static int levelBonus;

	static int levelAttempts;

	private static int savedLevelIndex;

	private static int scoreCount;

	/**
	 * Up to 10 scores in descending order.
	 */
	private static int highScores[];

	private static int screenId;

	private static int lastScreen;

	private static int subState;

	private static int bootSteps;

	static long frameCounter;

	static boolean paused;

	static int currentKeys;

	static int keysPressed;

	private static int prevKeys;

	private static int keyLock;

	private static Image logoImage;

	private static Image buttonImages[];

	private static Image lockImage;

	private static InputStream resourceStream;

	static Image tileImages[];

	private static int crcTable[];

	private static byte tileSetBytes[];

	private static boolean tileUsed[];

	private static int tileCount;

	private static byte tileHead[];

	private static byte tileTail[];

	private static int dataPos;

	private static ClipState surface;

	private static boolean animatedSheets[];

	static final byte monsterPalettes[];

	private static byte frameSetBytes[];

	private static int frameSetOffsets[];

	static int entityTotal;

	static Unit entities[];

	static int monsterCount;

	static Unit monsters[];

	static int shotCount;

	static Unit shots[];

	static int objectCount;

	static Unit objects[];

	static int zoneCount;

	static Unit zones[];

	private static int levelItemCount;

	private static byte levelSheet[];

	private static byte levelAnim[];

	private static byte levelImage[];

	private static short levelX[];

	private static short levelY[];

	private static byte levelDepth[];

	private static boolean updatingEntities;

	private static int pendingCount;

	private static Unit pendingEntities[];

	static Unit player;

	/**
	 * Camera position in fixed point, 1024 per pixel.
	 */
	static int cameraX;

	static int cameraY;

	static int camMaxX;

	static int camMaxY;

	private static int camShakeX;

	static int camShakeY;

	static SpriteSet frameSets[];

	private static byte unitBytes[];

	static byte checkpointState[];

	static byte skillReward;

	static boolean leaderFight;

	static boolean arenaLocked;

	static int arenaLeft;

	static int arenaRight;

	private static int currentLevel;

	static boolean storyMode;

	static boolean unloadPending;

	private static int levelNumbers[];

	private static int menuKeys[];

	private static Unit gateZone;

	static boolean restoreGhost;

	static boolean restoreAutoMode2;

	/**
	 * One byte per cell, row-major, tileMapW cells per row; 255 is empty.
	 */
	static byte mapTiles[];

	/**
	 * Per tile type byte whose bits 5 to 7 give the collision type.
	 */
	private static byte tileTypes[];

	static short mapWidth;

	static short mapHeight;

	private static short layerCount;

	private static short tileMapW;

	private static short tileMapH;

	private static Image tileImageSet[];

	private static int tileSetIndex;

	private static int tileSetFrame;

	private static int paletteFrame;

	private static boolean paletteChanged;

	private static int camPixelX;

	private static int camPixelY;

	private static int levelPos;

	private static byte levelBytes[];

	private static int tileDepthLevel;

	private static int mapRepeats;

	private static boolean hasOverlay;

	private static byte overlayTiles[];

	private static short overlayWidth;

	private static short overlayHeight;

	private static short overlayX;

	private static short overlayY;

	private static int hudPalette[];

	private static Unit panelUnits[];

	static Unit progressGauge;

	static Unit playerMarker;

	static Unit chaserMarker;

	private static int playerMarkerX;

	private static int chaserMarkerX;

	private static int hudPulse;

	private static int markerWidth;

	private static int markerHeight;

	static Unit checkpointIcon;

	private static int flashColors[];

	private static int hudColorIndex;

	private static boolean dialogFullScreen;

	private static int dialogPhase;

	private static int dialogScale;

	private static int dialogTexts[];

	private static int dialogTarget;

	private static int dialogHeight;

	private static int dialogHeightStep;

	private static int dialogPageLines;

	private static int dialogPageStart;

	private static int tailDotX[];

	private static int tailDotY[];

	private static int dialogY;

	private static boolean hudMenuFlag3;

	/**
	 * The current menu row: index 0 is the title, the last two are soft key labels, and bit 0x80
	 * hides an item.
	 */
	private static int menuItems[];

	private static int enabledCount;

	private static int menuSelection;

	private static int selectionStack[];

	private static int menuMode;

	private static int modeStack[];

	private static int hudScrollPos;

	private static int hudLineTotal;

	/**
	 * One row per laid-out text line: text id and line number within that text, 105 rows in all.
	 */
	private static int textLines[][];

	private static int textFlags;

	private static int singleText[];

	/**
	 * Per level item: 0 locked, 1 unlocked, 2 both boxes unlocked.
	 */
	private static byte levelUnlocks[];

	static int coverColor;

	private static boolean gameActive;

	static boolean menuMusicPending;

	private static int gameOverTexts[];

	private static int endingTexts[];

	private static int visibleLines;

	private static int blinkCounter;

	private static int pageRows;

	private static int firstEnabledItem;

	private static int menuTexts[][];

	private static byte menuActions[][];

	private static int chaseHelpTexts[];

	private static int helpTexts[];

	private static int loadStep;

	static {
		// Static defaults. Fixed tables follow: menu rows indexed by mode with parallel action
		// rows, level file numbers, and key group masks.
		savedScore = 0;
		levelBonus = 0;
		levelAttempts = 0;
		savedLevelIndex = 0;
		scoreCount = 0;
		highScores = new int[10];
		subState = 0;
		frameCounter = 0L;
		currentKeys = 0;
		keysPressed = 0;
		prevKeys = 0;
		keyLock = 0;
		buttonImages = new Image[5];
		resourceStream = null;
		tileImages = new Image[50];
		// CRC-32 lookup table
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int j = i;
			for (int k = 8; k > 0; k--)
				if ((j & 1) == 1)
					j = j >>> 1 ^ 0xedb88320;
				else
					j >>>= 1;

			crcTable[i] = j;
		}

		tileSetBytes = null;
		surface = new ClipState();
		// One flag per sprite sheet; false sheets are placed as static items.
		animatedSheets = (new boolean[] { true, false, false, true, false, false,
				true, false, false, true, false, true, false, false, true, true,
				true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, true, true,
				true, true, true, false, true, true, false, true, true, true });
		// Palette per raw monster level 0 to 10.
		monsterPalettes = new byte[] { 5, 2, 1, 3, 6, 9, 10, 4, 7, 8, 11 };
		frameSetBytes = null;
		frameSetOffsets = null;
		entities = null;
		monsters = null;
		shots = null;
		objects = null;
		zones = null;
		levelSheet = null;
		levelAnim = null;
		levelImage = null;
		levelX = null;
		levelY = null;
		levelDepth = null;
		pendingEntities = new Unit[128];
		player = null;
		leaderFight = false;
		arenaLocked = false;
		// File numbers used in "l<n>.bin", "l<n>col.bin" and "lo<n>.bin"; the index is
		// currentLevel.
		levelNumbers = (new int[] { 0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13 });
		// Each entry is a group mask of key bits: 4194308 is 0x400004, key '2' together with code
		// -1.
		menuKeys = (new int[] { 4194308, 16777472, 262160, 1048640,
				128, 512, 4096, 16384, 2048, 65568, 1, 1, 67108864,
				134217728 });
		restoreGhost = false;
		restoreAutoMode2 = false;
		tileImageSet = null;
		tileSetIndex = 0;
		tileSetFrame = 0;
		paletteFrame = 0;
		levelBytes = null;
		mapRepeats = 1;
		hasOverlay = false;
		hudPalette = (new int[] { 474627, 2191893, 8299567, 2191893,
				474627, 474627 });
		panelUnits = new Unit[4];
		playerMarkerX = 0;
		chaserMarkerX = 0;
		flashColors = (new int[] { 10170, 14079, 2776575 });
		hudColorIndex = 0;
		tailDotX = new int[3];
		tailDotY = new int[3];
		hudMenuFlag3 = false;
		menuSelection = -1;
		selectionStack = (new int[] { -1, -1, -1 });
		menuMode = -1;
		modeStack = (new int[] { -1, -1, -1 });
		textLines = new int[105][2];
		singleText = new int[1];
		gameOverTexts = (new int[] { 79, 80 });
		firstEnabledItem = -1;
		// Row n is the item list of menu mode n; 78 marks an empty title or soft key.
		menuTexts = (new int[][] { (new int[0]), { 78, 81, 82 }, (new int[0]),
				{ 78, 158, 35, 46, 78, 78, 78, 51, 55, 32, 34, 78 },
				{ 78, 81, 82 }, (new int[0]), { 47, 56, 57, 58, 59, 60, 61, 62,
						63, 64, 65, 66, 67, 34, 91 }, (new int[0]),
				{ 48, 78, 91 }, { 38, 78, 91 }, { 78, 81, 82 },
				{ 37, 78, 91 }, { 40, 45, 41, 51, 55, 42, 32, 34, 91 },
				{ 55, 48, 38, 37, 34, 91 }, { 85, 34, 91 }, { 78, 34, 91 },
				{ 78, 34, 78 }, { 78, 81, 82 }, { 78, 81, 82 },
				{ 40, 78, 91 } });
		// Parallel to menuTexts: the action run for each item, with the last two entries for the
		// left and right soft keys.
		menuActions = (new byte[][] { (new byte[0]), { 0, 22, 23 },
				(new byte[0]), { 0, 4, 3, 5, 30, 30, 30, 28, 25, 11, 21, 0 },
				{ 0, 22, 23 }, { 0, 12, 12, 12, 14 },
				{ 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 14 },
				(new byte[0]), { 0, 0, 14 }, { 0, 0, 14 }, { 0, 22, 23 },
				{ 0, 0, 14 }, { 0, 18, 26, 28, 25, 19, 11, 21, 14 },
				{ 0, 8, 6, 9, 21, 14 }, { 0, 24, 19 }, { 0, 27, 19 },
				{ 0, 19, 0 }, { 0, 22, 23 }, { 0, 22, 23 }, { 0, 0, 29 } });
		chaseHelpTexts = (new int[] { 11, 17, 18 });
		helpTexts = (new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 20, 12,
				13, 14, 15, 16, 17, 18 });
		loadStep = -1;
	}

}
