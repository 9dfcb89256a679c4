import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level list starts reached levels only, and one finished from the list leads back to it. */
public class LevelSelectTest {

	@Test
	public void lockedLevelsStayAndReachedOnesLoad() throws Exception {
		Emu.start();
		Emu.reachLevelTwo();
		Emu.quitToMenu();
		byte[] list = Emu.openLevelList();
		assertEquals(1, list[1]);
		assertEquals(0, list[2]);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Thread.sleep(500);
		assertEquals(10, Emu.screen());
		assertEquals(6, Emu.mode());
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(0, Emu.num("GameCanvas", "currentLevel"));
		assertEquals(0, Emu.num("GameCanvas", "storyMode"));
		Emu.finishLevel();
		Emu.waitMode(6);
	}
}
