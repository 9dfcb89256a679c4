import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A gap of over 2 s between frames shows the suspended screen, and a key resumes where the game was. */
public class SuspendTest {

	@SuppressWarnings("deprecation")
	private static void freezeLoop(long ms) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
					t.suspend();
					Thread.sleep(ms);
					t.resume();
					return;
				}
		throw new AssertionError("no game loop");
	}

	@Test
	public void gapSuspendsAndAKeyResumes() throws Exception {
		Emu.start();
		Emu.toMenu();
		Emu.key(Emu.DOWN);
		freezeLoop(1000);
		Thread.sleep(300);
		assertEquals(1, Emu.num("GameCanvas", "state") & 3);
		freezeLoop(2500);
		Thread.sleep(300);
		assertEquals(3, Emu.num("GameCanvas", "state"));
		Emu.press(Emu.DOWN, 130);
		assertEquals(3, Emu.sel());
		Emu.key(Emu.DOWN);
		assertEquals(4, Emu.sel());
	}
}
