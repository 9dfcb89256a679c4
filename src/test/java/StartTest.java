import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts, shows its splash and boot screens, asks about sound and opens the main menu. */
public class StartTest {

	@Test
	public void reachesTheMainMenuWithItsLogo() throws Exception {
		Emu.start();
		Emu.toMenu();
		assertNotNull(Emu.get("GameCanvas", "logoImage"));
	}
}
