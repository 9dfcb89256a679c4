import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Texts, sounds and the save record for GameCanvas.
 *
 * Stand-in: main-menu rows 4-6 (enabled, rowTextIds, selectOption) and Hud screens 3, 4 and 5
 * (updateBootScreen, updateExitScreen, updateOptionScreen, drawScreen) belong to a publisher's
 * online service, which cannot be reached here. They use no network: each screen shows one text
 * for 1.5 s (96 after boot, 95 for a row, 97 on exit) and then lets the game go on.
 *
 * There is one text set, Hud takes no keys and never takes over the frame (pendingTransition stays
 * 0), so selectItem, updateMenu, setItemCount, loadAll, tickAll, unloadAll, saveAll, drawFrame,
 * drawTransition and pressKey have nothing to do.
 */
final class Hud {

	static int lineHeight;

	static boolean flagA = true;

	static boolean soundEnabled = true;

	static int pendingTransition;

	static boolean autoSuspend = true;

	static boolean[] enabled;

	static int[] rowTextIds = { 92, 93, 94 };

	static int itemStride = 1;

	static int selectedIndex;

	static int[] itemIds = { 0 };

	private static Font font;

	private static String[] texts = new String[256];

	private static RecordStore store;

	private static Player player;

	private static int playing;

	private static int looped;

	private static int paused;

	private static int shown;

	private static long timer;

	static void initFont() {
		font = Font.getDefaultFont();
		lineHeight = font.getHeight() + 1;
	}

	static void selectItem(int set) {
	}

	static void updateMenu() {
	}

	static void setItemCount(int n) {
	}

	static void loadAll() {
	}

	static void tickAll() {
	}

	static void unloadAll() {
	}

	static void saveAll() {
	}

	static void drawFrame() {
	}

	static void drawTransition(Graphics g) {
	}

	static void pressKey(int mask) {
	}

	/**
	 * Bank n is t<n>.txt in UTF-8, one "id=text" line per text. Its ids overwrite those of the
	 * banks loaded before.
	 */
	static void loadTexts(int bank) throws IOException {
		DataInputStream in = GameCanvas.openResource(new StringBuffer().append("t")
				.append(bank).append(".txt").toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;)
			out.write(c);

		in.close();
		String s = new String(out.toByteArray(), "UTF-8");
		for (int i = 0, j; i < s.length(); i = j + 1) {
			if ((j = s.indexOf('\n', i)) < 0)
				j = s.length();
			int k = s.indexOf('=', i);
			texts[Integer.parseInt(s.substring(i, k))] = s.substring(k + 1, j);
		}

	}

	private static String text(int id) {
		return texts[id] == null ? "" : texts[id];
	}

	static int textWidth(int id) {
		return font.stringWidth(text(id));
	}

	static void drawItem(Graphics g, int id, int x, int y, int anchor) {
		drawText(g, text(id), x, y, anchor);
	}

	/**
	 * An anchor that names one axis only gets LEFT or TOP for the other.
	 */
	static void drawText(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & 13) == 0)
			anchor |= 4;
		if ((anchor & 112) == 0)
			anchor |= 16;
		g.setFont(font);
		g.setColor(16777215);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Breaks at spaces so that each line fits the width. A word wider than the width stays whole.
	 */
	private static Vector wrap(int id, int w) {
		String s = text(id);
		Vector lines = new Vector();
		for (int i = 0, j; i < s.length(); i = j + 1) {
			for (j = i; j < s.length();) {
				int k;
				if ((k = s.indexOf(' ', j + 1)) < 0)
					k = s.length();
				if (j > i && font.substringWidth(s, i, k - i) > w)
					break;
				j = k;
			}

			lines.addElement(s.substring(i, j));
		}

		return lines;
	}

	static int countLines(int id, int w) {
		return wrap(id, w).size();
	}

	/**
	 * Flag 1 centres the lines.
	 */
	static void drawWrapped(Graphics g, int id, int x, int y, int w, int h, int first, int flags) {
		Vector lines = wrap(id, w);
		for (int i = first; i < lines.size() && h > 0; i++, y += lineHeight, h -= lineHeight)
			drawText(g, (String) lines.elementAt(i), (flags & 1) == 1 ? x + (w >> 1) : x, y,
					(flags & 1) == 1 ? 1 : 4);

	}

	/**
	 * Sound 0x800n is s<n>.wav. A missing audio device only leaves the game silent.
	 */
	static void playSound(int id, int loops) {
		stop();
		if (!soundEnabled)
			return;
		playing = id;
		looped = loops < 0 ? id : 0;
		try {
			player = Manager.createPlayer(GameCanvas.openResource(new StringBuffer()
					.append("s").append(id & 15).append(".wav").toString()), "audio/x-wav");
			if (loops != 1)
				player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
		}
	}

	static void stopSound(int id) {
		if (playing == id)
			stop();
	}

	private static void stop() {
		playing = 0;
		looped = 0;
		try {
			if (player != null)
				player.close();
		} catch (Throwable t) {
		}
		player = null;
	}

	static void setSound(boolean a, boolean on) {
		soundEnabled = on;
		if (!on)
			stop();
	}

	static void unloadLevel(boolean b) {
		stop();
	}

	static void reset() {
		stop();
	}

	/**
	 * Suspend: a looped sound starts again on resume. GameCanvas replays the others itself.
	 */
	static void pauseSound() {
		paused = looped;
		stop();
	}

	static void resumeSound() {
		if (paused != 0)
			playSound(paused, -1);
	}

	/**
	 * Slot n is record n+1 of the record store "save".
	 */
	static ByteArrayInputStream loadSave(int slot) {
		try {
			return new ByteArrayInputStream(open().getRecord(slot + 1));
		} catch (Exception e) {
			return null;
		}
	}

	static void saveRecord(int slot, ByteArrayOutputStream out) {
		try {
			byte[] b = out.toByteArray();
			if (open().getNumRecords() > slot)
				store.setRecord(slot + 1, b, 0, b.length);
			else
				store.addRecord(b, 0, b.length);
		} catch (Exception e) {
		}
	}

	private static RecordStore open() throws Exception {
		if (store == null)
			store = RecordStore.openRecordStore("save", true);
		return store;
	}

	static void closeStore() {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		store = null;
	}

	static void initRows() {
		enabled = new boolean[] { true, true, true };
	}

	static void showBootScreen() {
		shown = 96;
	}

	static void selectOption(int k) {
		shown = 95;
	}

	static void showExitScreen() {
		shown = 97;
	}

	static boolean updateBootScreen(long ms) {
		return done(ms);
	}

	static boolean updateOptionScreen(long ms) {
		return done(ms);
	}

	static boolean updateExitScreen(long ms) {
		return done(ms);
	}

	private static boolean done(long ms) {
		if ((timer += ms) < 1500L)
			return false;
		timer = 0L;
		shown = 0;
		return true;
	}

	/**
	 * Paints the stand-in screen; in play nothing is shown.
	 */
	static void drawScreen(Graphics g) {
		if (shown == 0)
			return;
		g.setClip(0, 0, 176, 220);
		g.setColor(1123957);
		g.fillRect(0, 0, 176, 220);
		drawWrapped(g, shown, 8, 103, 160, 220, 0, 1);
	}

}
