import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * After the last story level come the ending and the high score, and the level
 * list's hard column unlocks, whose levels give monsters half as much health again.
 */
public class EndingTest {

	@Test
	public void lastLevelEndsTheStoryAndUnlocksHardLevels() throws Exception {
		Emu.start();
		Emu.toQuestion();
		Emu.set("GameCanvas", "savedLevelIndex", 11);
		Emu.answer(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		assertEquals(11, Emu.num("GameCanvas", "currentLevel"));
		Emu.set("GameCanvas", "savedScore", 90000);
		Emu.finishLevel();
		Emu.waitMode(14);
		Emu.key(Emu.FIRE);
		Emu.waitMode(16);
		assertTrue(((int[]) Emu.get("GameCanvas", "highScores"))[0] > 90000);
		Emu.key(Emu.FIRE);
		Emu.waitMode(3);
		byte[] list = Emu.openLevelList();
		assertEquals(2, list[1]);
		assertEquals(2, list[12]);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.inLevel();
		int base = ((int[]) Emu.get("Unit", "monsterHealth"))[0];
		Object[] monsters = (Object[]) Emu.get("GameCanvas", "monsters");
		Field params = monsters[0].getClass().getDeclaredField("params");
		params.setAccessible(true);
		assertEquals(base * 3 / 2, ((int[]) params.get(monsters[0]))[2]);
	}
}
