import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level's opening scene and key 0 open the dialog box; select pages on, the right soft key closes it. */
public class DialogTest {

	@Test
	public void sceneAndKeyZeroOpenTheDialogBox() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.key(Emu.FIRE);
		if (!Emu.until(() -> Emu.screen() == 20, 20000))
			throw new AssertionError("the opening scene shows no dialog");
		assertTrue(Emu.num("Unit", "scriptIndex") >= 0);
		Emu.inLevel();
		Emu.key('0');
		assertEquals(20, Emu.screen());
		assertTrue(Emu.num("GameCanvas", "hudLineTotal") > Emu.num("GameCanvas", "visibleLines"));
		// The box takes keys once it has opened.
		Emu.until(() -> Emu.num("GameCanvas", "dialogPhase") == 1, 2000);
		Emu.key(Emu.FIRE);
		assertTrue(Emu.until(() -> Emu.num("GameCanvas", "hudScrollPos") > 0, 1000));
		Emu.key(Emu.RSK);
		assertEquals(101, Emu.screen());
	}
}
