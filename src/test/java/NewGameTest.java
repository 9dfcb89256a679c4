import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game asks first when progress exists, shows the loading bar and plays level 1. */
public class NewGameTest {

	@Test
	public void newGameConfirmsLoadsAndPlaysLevelOne() throws Exception {
		Emu.start();
		Emu.toQuestion();
		Emu.set("GameCanvas", "savedLevelIndex", 2);
		Emu.answer(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.waitMode(4);
		Emu.key(Emu.FIRE);
		assertTrue(Emu.until(() -> Emu.screen() == 100, 2000));
		Emu.inLevel();
		assertEquals(0, Emu.num("GameCanvas", "currentLevel"));
		int x = Emu.of(Emu.player(), "posX");
		Emu.hold(Emu.RIGHT, 600);
		assertTrue(Emu.of(Emu.player(), "posX") > x);
	}
}
