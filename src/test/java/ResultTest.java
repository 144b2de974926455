import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.function.IntFunction;

import org.junit.Test;

/** The result after a ROLLING STONES run, and the ranking of its time in the event's five. */
public class ResultTest extends GameHarness
{
	// Runs at the highest speed, and slows down through the pause menu shortly before the finish,
	// so that the result is taken at a player's pace. Then gives the event's five these names and
	// the times made from the run's time, and waits for the result.
	static int finishWithTable(String[] names, IntFunction<int[]> times)
	{
		setDifficulty(20);
		startEvent(0);
		runWhile(() -> game.distance < 4900);
		command(midlet.menuCommand);
		waitForPauseMenu();
		setDifficulty(10);
		command(midlet.backCommand);
		finishRun();
		int time = game.score;
		for (int i = 0; i < 5; i++)
		{
			game.highScoreNames[i] = names[i];
			game.highScores[i] = times.apply(time)[i];
		}
		waitFor("the result", () -> polling("endLevel"));
		return time;
	}

	@Test
	public void theGridEntersANameAndOkPutsItAndTheTimeIntoTheSlot()
	{
		int time = finishWithTable(new String[] {"A", "B", "C", "D", "E"}, t -> new int[] {10000, 10000, 10000, 10000, 10000});
		assertEquals(0, game.cursorX);
		assertEquals(0, game.cursorY);
		move(LEFT);
		move(UP);
		assertEquals("the cursor wraps to the last cell", 6, game.cursorX);
		assertEquals(3, game.cursorY);
		for (int i = 0; i < 8; i++)
			command(midlet.selectCommand);
		assertEquals("the last cell deletes", "", game.nameInput);
		move(DOWN);
		move(RIGHT);
		move(RIGHT);
		assertEquals(1, game.cursorX);
		assertEquals(0, game.cursorY);
		command(midlet.selectCommand);
		tap(FIRE);
		assertEquals("BB", game.nameInput);
		move(UP);
		for (int i = 0; i < 4; i++)
			move(RIGHT);
		for (int i = 0; i < 6; i++)
			command(midlet.selectCommand);
		assertEquals("at most seven, the blank cell adds a blank", "BB!!!!!", game.nameInput);
		move(RIGHT);
		command(midlet.selectCommand);
		command(midlet.okCommand);
		waitForTopScores();
		assertArrayEquals(new String[] {"BB!!!!", "A", "B", "C", "D"}, Arrays.copyOf(game.highScoreNames, 5));
		assertEquals(time, game.highScores[0]);
		assertEquals(10000, game.highScores[1]);
		leaveTopScores();
	}

	@Test
	public void aTimeGoesBelowBetterOnesAboveEqualOnesAndTheFifthDropsOut()
	{
		int time = finishWithTable(new String[] {"ONE", "TWO", "THREE", "FOUR", "FIVE"}, t -> new int[] {t - 1, t, t + 1, t + 2, t + 3});
		String name = game.nameInput;
		command(midlet.okCommand);
		waitForTopScores();
		assertArrayEquals(new String[] {"ONE", name, "TWO", "THREE", "FOUR"}, Arrays.copyOf(game.highScoreNames, 5));
		assertArrayEquals(new int[] {time - 1, time, time, time + 1, time + 2}, Arrays.copyOf(game.highScores, 5));
		leaveTopScores();
	}

	@Test
	public void aSlowerTimeShowsBadLuckUntilFireAndLeavesTheTable()
	{
		finishWithTable(new String[] {"Q", "R", "S", "T", "U"}, t -> new int[] {1, 2, 3, 4, 5});
		tap(FIRE);
		waitForTopScores();
		assertArrayEquals(new String[] {"Q", "R", "S", "T", "U"}, Arrays.copyOf(game.highScoreNames, 5));
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, Arrays.copyOf(game.highScores, 5));
		leaveTopScores();
	}
}
