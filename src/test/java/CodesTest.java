import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 84832626 typed in the menus unlocks every level in the list, 62623848 locks them again. */
public class CodesTest {

	@Test
	public void codesUnlockAndLockTheLevelList() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.type("84832626");
		byte[] list = Emu.openLevelList();
		assertEquals(2, list[1]);
		assertEquals(2, list[12]);
		Emu.key(Emu.RSK);
		Emu.waitMode(3);
		Emu.type("62623848");
		list = Emu.openLevelList();
		assertEquals(0, list[1]);
	}
}
