import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: once a level was reached, Continue is shown in the main menu and loads that level. */
public class ContinueTest {

	@Test
	public void continueLoadsTheReachedLevel() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		Emu.finishLevel();
		Emu.waitMode(14);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		Emu.key(Emu.LSK);
		Emu.waitMode(12);
		Emu.select(5);
		Emu.key(Emu.FIRE);
		Emu.waitMode(17);
		Emu.key(Emu.FIRE);
		Emu.waitMode(3);
		Emu.key(Emu.UP);
		assertEquals(1, Emu.sel());
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(1, Emu.num("GameCanvas", "currentLevel"));
		assertEquals(1, Emu.num("GameCanvas", "storyMode"));
	}
}
