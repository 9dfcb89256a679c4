import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as its users start it, then presses the
 * phone's keys and reads the game's state. The emulator loads the MIDlet's classes through its
 * own class loader, so they are reached by reflection.
 */
final class Emu {

	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LSK = -6, RSK = -7;

	private static ClassLoader loader;

	static void start(String... args) throws Exception {
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "GameMidlet";
		Headless.main(all);
		for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet")); i++)
			Thread.sleep(50);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Object get(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String cls, String name, Object value) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static int num(String cls, String name) throws Exception {
		Object v = get(cls, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static int screen() throws Exception {
		return num("GameCanvas", "screenId");
	}

	static int mode() throws Exception {
		return num("GameCanvas", "menuMode");
	}

	static int sel() throws Exception {
		return num("GameCanvas", "menuSelection");
	}

	/** Moves the menu selection down to the given row. */
	static void select(int row) throws Exception {
		for (int i = 0; i < 12 && sel() != row; i++)
			key(DOWN);
	}

	static void key(int code) throws Exception {
		hold(code, 130);
	}

	static void hold(int code, long ms) throws Exception {
		awake();
		press(code, ms);
	}

	/** Presses a key as it is, also on the suspended screen. */
	static void press(int code, long ms) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(ms);
		display.keyReleased(code);
		Thread.sleep(130);
	}

	/**
	 * A frame that takes over two seconds, as on a busy machine, suspends the game until a key is
	 * pressed, and that key does nothing else. A user presses one; so does this.
	 */
	static void awake() throws Exception {
		if ((num("GameCanvas", "state") & 3) == 3)
			press(RSK, 130);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static boolean until(Check c, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (c.ok())
				return true;
			awake();
		}
		return c.ok();
	}

	static void waitMode(int mode) throws Exception {
		if (!until(() -> mode() == mode, 5000))
			throw new AssertionError("mode " + mode() + ", not " + mode);
	}

	/** Waits for the level to play, closing its opening dialog and skipping its opening scene. */
	static void inLevel() throws Exception {
		if (!until(() -> screen() == 101 || screen() == 20, 20000))
			throw new AssertionError("no level, screen " + screen());
		for (int i = 0; i < 40 && (screen() == 20 || num("Unit", "scriptIndex") >= 0); i++)
			key(RSK);
		if (screen() != 101)
			throw new AssertionError("not in play, screen " + screen());
	}

	static Object player() throws Exception {
		return get("GameCanvas", "player");
	}

	/** Reads an instance field of a unit. */
	static int of(Object unit, String name) throws Exception {
		Field f = unit.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(unit);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** Puts the player on the ground (its top is at y 180) at the given map column, as if it had walked there. */
	static void moveTo(int column) throws Exception {
		Object p = player();
		for (String name : new String[] { "posX", "prevX", "posY", "prevY" }) {
			Field f = p.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(p, name.endsWith("X") ? (column * 12 + 6) << 10 : 179 << 10);
		}
		// The camera follows a few pixels a frame.
		for (int i = 0, x = -1; i < 40 && x != (x = num("GameCanvas", "cameraX")); i++)
			Thread.sleep(300);
	}

	/** Walks the player into the level's exit, which is at its right end, and waits for the menu after it. */
	static void finishLevel() throws Exception {
		moveTo(92);
		for (int i = 0; i < 20 && screen() == 101; i++)
			hold(RIGHT, 300);
		if (!until(() -> screen() == 10, 5000))
			throw new AssertionError("the level did not end, screen " + screen());
	}

	/** From the start to level 1 in play. */
	static void newGame() throws Exception {
		toMenu();
		key(FIRE);
		inLevel();
	}

	/** Finishes level 1 and goes on to level 2, so that a level was reached. */
	static void reachLevelTwo() throws Exception {
		newGame();
		finishLevel();
		waitMode(14);
		key(FIRE);
		inLevel();
	}

	/** From play back to the main menu through the pause menu and its confirmation. */
	static void quitToMenu() throws Exception {
		key(LSK);
		waitMode(12);
		select(5);
		key(FIRE);
		waitMode(17);
		key(FIRE);
		waitMode(3);
	}

	/** Opens "Select level" from the main menu; each entry of the list is 0 locked, 1 normal, 2 also hard. */
	static byte[] openLevelList() throws Exception {
		select(3);
		key(FIRE);
		waitMode(6);
		return (byte[]) get("GameCanvas", "levelUnlocks");
	}

	/** Types a number on the keypad. */
	static void type(String digits) throws Exception {
		for (char c : digits.toCharArray())
			key(c);
	}

	/** From the start to the sound question: splash, boot, Hud's screen. */
	static void toQuestion() throws Exception {
		if (!until(() -> screen() == 10 && mode() == 1 && num("GameCanvas", "subState") >= 16, 30000))
			throw new AssertionError("no sound question, screen " + screen() + " mode " + mode());
	}

	/**
	 * Answers the sound question with the given key and waits for the main menu. A key pressed
	 * while a frame stalls for over two seconds, as on a busy machine, is dropped with that frame
	 * when the game suspends; a user then presses it again.
	 */
	static void answer(int code) throws Exception {
		for (int i = 0; i < 3 && mode() == 1; i++) {
			key(code);
			until(() -> mode() == 3, 3000);
		}
		if (mode() != 3)
			throw new AssertionError("no main menu, mode " + mode());
	}

	static void toMenu() throws Exception {
		toQuestion();
		answer(FIRE);
	}
}
