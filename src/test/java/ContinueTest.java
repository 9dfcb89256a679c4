import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Once a level was reached, Continue is shown in the main menu and loads that level. */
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

		// Level 11's overlay starts at row 1 and leaves its 255 cells to the map; its exit tile,
		// which only the overlay holds, stands on the ground at row 14 and has its image.
		Emu.quitToMenu();
		Emu.set("GameCanvas", "savedLevelIndex", 10);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(10, Emu.num("GameCanvas", "currentLevel"));
		assertEquals(10, ((byte[]) Emu.get("GameCanvas", "mapTiles"))[14 * 100 + 96]);
		assertNotNull(((Object[]) Emu.get("GameCanvas", "tileImageSet"))[10]);
	}
}
