import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, then Yes, shows Hud's exit screen and the MIDlet destroys itself. */
public class ExitTest {

	@Test
	public void exitShowsTheExitScreenAndEnds() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.select(9);
		Emu.key(Emu.FIRE);
		Emu.waitMode(10);
		Emu.key(Emu.FIRE);
		assertEquals(4, Emu.screen());
		assertEquals(97, Emu.num("Hud", "shown"));
		// The host goes back to its launcher once the MIDlet has destroyed itself.
		if (!Emu.until(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"), 5000))
			throw new AssertionError("the MIDlet is still running");
		assertEquals(0, Emu.num("GameCanvas", "state"));
	}
}
