/*
 * Drives the emulated game from the main menu into row 8's menu, mode 13, and checks that help
 * scrolls one full page per down press and that the next two rows open modes 9 and 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help, high scores and about open from "More", and a long help page scrolls. */
public class HelpTest {

	@Test
	public void morePagesOpenAndHelpScrolls() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.select(8);
		Emu.key(Emu.FIRE);
		Emu.waitMode(13);
		String[] texts = (String[]) Emu.get("Hud", "texts");
		for (int id : new int[] { 48, 38, 37 })
			assertTrue("text " + id, texts[id] != null && texts[id].length() > 0);
		Emu.key(Emu.FIRE);
		Emu.waitMode(8);
		int page = Emu.num("GameCanvas", "visibleLines");
		assertTrue(Emu.num("GameCanvas", "hudLineTotal") > page);
		Emu.key(Emu.DOWN);
		// One down press moves hudScrollPos to visibleLines, a whole page rather than one line.
		assertEquals(page, Emu.num("GameCanvas", "hudScrollPos"));
		Emu.key(Emu.RSK);
		Emu.waitMode(13);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitMode(9);
		Emu.key(Emu.RSK);
		Emu.waitMode(13);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitMode(11);
	}
}
