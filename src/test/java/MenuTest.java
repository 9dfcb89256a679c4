import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The selection moves and skips hidden rows, a row's action runs, back pops the menu stack. */
public class MenuTest {

	@Test
	public void selectionSkipsHiddenRowsAndBackReturns() throws Exception {
		Emu.start();
		Emu.toMenu();
		assertEquals(2, Emu.sel());
		// Continue (row 1) is hidden while no level was reached.
		Emu.key(Emu.UP);
		assertEquals(9, Emu.sel());
		Emu.key(Emu.DOWN);
		assertEquals(2, Emu.sel());
		Emu.select(8);
		Emu.key(Emu.FIRE);
		Emu.waitMode(13);
		Emu.key(Emu.FIRE);
		Emu.waitMode(8);
		Emu.key(Emu.RSK);
		Emu.waitMode(13);
		Emu.key(Emu.RSK);
		Emu.waitMode(3);
		assertEquals(8, Emu.sel());
	}
}
