import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit zone ends the level: countdown, results, and the next level in story mode. */
public class LevelEndTest {

	@Test
	public void exitLeadsToResultsAndTheNextLevel() throws Exception {
		Emu.start();
		Emu.newGame();
		Emu.moveTo(85);
		for (int i = 0; i < 20 && Emu.num("Unit", "bonus") <= 0; i++)
			Emu.hold(Emu.RIGHT, 300);
		assertTrue(Emu.num("Unit", "bonus") > 0);
		Emu.waitMode(14);
		assertEquals(1, Emu.num("GameCanvas", "savedLevelIndex"));
		assertTrue(Emu.num("GameCanvas", "savedScore") > 0);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(1, Emu.num("GameCanvas", "currentLevel"));
	}
}
