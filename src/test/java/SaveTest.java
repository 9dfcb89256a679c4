import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The sound setting, the reached level and the high scores come back after a restart. */
public class SaveTest {

	@Test
	public void progressComesBackFromTheRecordStore() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
		Emu.start("--rms", "file");
		Emu.toQuestion();
		Emu.answer(Emu.RSK);
		Emu.set("GameCanvas", "savedLevelIndex", 3);
		((int[]) Emu.get("GameCanvas", "highScores"))[0] = 99999;
		// The Sound row saves the progress each time it is chosen.
		Emu.select(7);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.select(9);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		if (!Emu.until(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"), 5000))
			throw new AssertionError("the MIDlet did not end");

		Emu.start("--rms", "file");
		Emu.toQuestion();
		assertEquals(0, Emu.num("Hud", "soundEnabled"));
		assertEquals(3, Emu.num("GameCanvas", "savedLevelIndex"));
		assertEquals(99999, ((int[]) Emu.get("GameCanvas", "highScores"))[0]);
		Emu.answer(Emu.FIRE);
		// Continue is shown now.
		Emu.key(Emu.UP);
		assertEquals(1, Emu.sel());
	}
}
