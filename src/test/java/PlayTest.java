import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player walks with the camera, climbs a step, is healed by the pick-up and fights a
 * monster to its death, which fills the panel's gauge; monsters patrol meanwhile.
 */
public class PlayTest {

	@Test
	public void walkClimbHealAndFight() throws Exception {
		Emu.start();
		Emu.newGame();
		Object monster = ((Object[]) Emu.get("GameCanvas", "monsters"))[0];
		int monsterX = Emu.of(monster, "posX");
		int x = Emu.of(Emu.player(), "posX");
		Emu.hold(Emu.RIGHT, 1500);
		assertTrue(Emu.of(Emu.player(), "posX") > x);
		assertTrue(Emu.num("GameCanvas", "cameraX") > 0);
		// The step at column 9 stops the walk; up climbs it.
		int y = Emu.of(Emu.player(), "posY");
		Emu.key(Emu.UP);
		assertTrue(Emu.until(() -> Emu.of(Emu.player(), "posY") < y, 2000));
		assertTrue(Emu.of(monster, "posX") != monsterX);
		Emu.until(() -> Emu.num("Unit", "state") == 0, 2000);

		Emu.set("Unit", "playerHealth", 120);
		Emu.moveTo(16);
		Emu.hold(Emu.RIGHT, 600);
		assertTrue(Emu.until(() -> Emu.num("Unit", "playerHealth") > 120, 2000));

		Emu.moveTo(72);
		int monsters = Emu.num("GameCanvas", "monsterCount");
		for (int i = 0; i < 60 && Emu.num("GameCanvas", "monsterCount") == monsters; i++)
			Emu.key(Emu.FIRE);
		assertTrue(Emu.num("GameCanvas", "monsterCount") < monsters);
		assertTrue(Emu.num("Unit", "berserkCount") > 0);
	}
}
