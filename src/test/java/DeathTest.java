import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fall into the pit or a monster's blows kill the player; game over offers a retry or the menu. */
public class DeathTest {

	@Test
	public void pitAndMonsterKillThenRetryOrMenu() throws Exception {
		Emu.start();
		Emu.newGame();
		Emu.moveTo(38);
		Emu.hold(Emu.RIGHT, 900);
		Emu.hold(Emu.DOWN, 600);
		// The fall below the ground, then the death animation.
		assertTrue(Emu.until(() -> Emu.of(Emu.player(), "posY") > 180 << 10, 2000));
		if (!Emu.until(() -> Emu.num("Unit", "state") == 100, 3000))
			throw new AssertionError("no death animation");
		Emu.waitMode(15);
		// Game over takes keys once its flash has run.
		Emu.until(() -> Emu.num("Unit", "bonus") < 0, 3000);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(1, Emu.num("GameCanvas", "levelAttempts"));
		// Next to the monster's walk, with little health left.
		Emu.moveTo(19);
		Emu.set("Unit", "playerHealth", 5);
		if (!Emu.until(() -> Emu.mode() == 15, 20000))
			throw new AssertionError("the monster did not kill the player");
		Emu.until(() -> Emu.num("Unit", "bonus") < 0, 3000);
		Emu.key(Emu.RSK);
		Emu.waitMode(17);
		Emu.key(Emu.FIRE);
		Emu.waitMode(3);
	}
}
