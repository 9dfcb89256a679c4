import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: once a level was reached, Continue is shown in the main menu and loads that level. */
public class ContinueTest {

	@Test
	public void continueLoadsTheReachedLevel() throws Exception {
		Emu.start();
		Emu.reachLevelTwo();
		Emu.quitToMenu();
		Emu.key(Emu.UP);
		assertEquals(1, Emu.sel());
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(1, Emu.num("GameCanvas", "currentLevel"));
		assertEquals(1, Emu.num("GameCanvas", "storyMode"));
	}
}
