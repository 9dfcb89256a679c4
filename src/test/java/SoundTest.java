import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sound question and the Sound row switch Hud's sound, and music plays only when on. */
public class SoundTest {

	@Test
	public void soundRowSwitchesMusic() throws Exception {
		Emu.start();
		Emu.toQuestion();
		Emu.answer(Emu.RSK);
		assertEquals(0, Emu.num("Hud", "soundEnabled"));
		assertEquals(0, Emu.num("Hud", "playing"));
		Emu.select(7);
		Emu.key(Emu.FIRE);
		assertEquals(1, Emu.num("Hud", "soundEnabled"));
		assertEquals(0x8000, Emu.num("Hud", "playing"));
		Emu.key(Emu.FIRE);
		assertEquals(0, Emu.num("Hud", "soundEnabled"));
		assertEquals(0, Emu.num("Hud", "playing"));
	}
}
