import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu resumes, restarts after its confirmation, switches sound, opens help and leaves to the main menu. */
public class PauseTest {

	@Test
	public void pauseMenuRows() throws Exception {
		Emu.start();
		Emu.newGame();
		Emu.key(Emu.LSK);
		Emu.waitMode(12);
		Emu.key(Emu.FIRE);
		assertEquals(101, Emu.screen());
		Emu.key(Emu.LSK);
		Emu.waitMode(12);
		Emu.select(2);
		Emu.key(Emu.FIRE);
		Emu.waitMode(18);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(1, Emu.num("GameCanvas", "levelAttempts"));
		Emu.key(Emu.LSK);
		Emu.waitMode(12);
		Emu.select(3);
		Emu.key(Emu.FIRE);
		assertEquals(0, Emu.num("Hud", "soundEnabled"));
		Emu.select(4);
		Emu.key(Emu.FIRE);
		Emu.waitMode(13);
		Emu.key(Emu.RSK);
		Emu.waitMode(12);
		Emu.select(5);
		Emu.key(Emu.FIRE);
		Emu.waitMode(17);
		Emu.key(Emu.FIRE);
		Emu.waitMode(3);
	}
}
