/*
 * Drives the SETTINGS menu. On the SPEED screen each arrow moves the difficulty by one within 0 to
 * 20, and leaving it sets the frame delay. The SOUND and VIBRA rows flip on Select, and their
 * labels change with them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SettingsTest extends GameHarness
{
	@Test
	public void speedSoundAndVibra()
	{
		open(2, 2);
		assertArrayEquals(new String[] {"SPEED", "SOUND !ON", "VIBRA OFF"}, Arrays.copyOf(game.menuItems, 3));
		open(0, 27);
		int difficulty = game.difficulty;
		tap(LEFT);
		assertEquals(difficulty - 1, game.difficulty);
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(difficulty + 1, game.difficulty);
		command(midlet.backCommand);
		waitForMenu(2);
		// The frame delay is (20 − difficulty) × 10 + 1; from the default 11 plus one, that is 8 ×
		// 10 + 1 = 81.
		assertEquals((20 - difficulty - 1) * 10 + 1, game.frameDelay);

		tap(RIGHT);
		command(midlet.selectCommand);
		assertEquals(0, game.soundOn);
		assertEquals("SOUND OFF", selected());
		tap(RIGHT);
		command(midlet.selectCommand);
		assertEquals(1, game.vibrationOn);
		assertEquals("VIBRA !ON", selected());
		command(midlet.selectCommand);
		assertEquals(0, game.vibrationOn);
		backToTheMainMenu();
	}

	@Test
	public void difficultyStaysWithinZeroAndTwentyAndGivesTheFramePeriod()
	{
		// From any start, 21 taps reach the end of the range: 0 gives (20 − 0) × 10 + 1 = 201, and
		// 20 gives 1.
		int[][] presses = {{LEFT, 0, 201}, {RIGHT, 20, 1}};
		for (int[] press : presses)
		{
			open(2, 2);
			open(0, 27);
			for (int i = 0; i < 21; i++)
				tap(press[0]);
			assertEquals(press[1], game.difficulty);
			command(midlet.backCommand);
			waitForMenu(2);
			assertEquals(press[2], game.frameDelay);
			backToTheMainMenu();
		}
		// Puts back the starting difficulty 11.
		setDifficulty(11);
	}
}
