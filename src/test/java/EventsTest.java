/*
 * Plays each of the four events from the main menu at the top speed, checks one control of each,
 * then lets finishRun play it to the end. finishAndRecord checks the run ended in the event's own
 * mode on the list's last obstacle with at least one hit. It then walks through the result and top
 * scores back to the main menu and reads the time from that event's block of the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four desert events, each run to its finish at the highest speed. */
public class EventsTest extends GameHarness
{
	@BeforeClass
	public static void fastest()
	{
		// Difficulty 20 is the highest the SPEED screen allows and gives a frame delay of 1, so
		// each run takes little wall time.
		setDifficulty(20);
	}

	static void finishAndRecord(int mode)
	{
		int hits = finishRun();
		assertEquals(mode, game.gameMode);
		assertTrue("the finish is the list's last entry", game.currentObstacle == game.obstacleCount - 1);
		assertTrue("hits on the way", hits > 0);
		int time = game.score;
		leaveResult();
		// The table keeps five entries an event, so mode 1 reads slot 0 and mode 4 reads slot 15.
		assertEquals(time, game.highScores[(mode - 1) * 5]);
	}

	@Test
	public void rollingStonesStepsUpAndDownAndRunsToTheFinish()
	{
		startEvent(0);
		waitFor("the start signal", () -> game.introFrame > 25);
		move(UP);
		int up = game.playerY;
		assertTrue(up < 65);
		move(DOWN);
		assertTrue(game.playerY > up);
		finishAndRecord(1);
	}

	@Test
	public void dinoJumpingJumpsAndRunsToTheFinish()
	{
		startEvent(1);
		waitFor("the start signal", () -> game.introFrame > 25);
		tap(RIGHT);
		tap(FIRE);
		assertTrue("in the air", game.inJump && game.playerY < 65);
		finishAndRecord(2);
	}

	@Test
	public void cactusSlalomSpeedsUpBrakesAndChangesRowsToTheFinish()
	{
		startEvent(2);
		// Keeps 6 held until the speed reaches 12, failing after 60 seconds.
		for (long end = System.currentTimeMillis() + 60000; game.speed < 12; holdRight())
			assertTrue("waited in vain for 6 held to speed up", System.currentTimeMillis() < end);
		game.keyReleased(RIGHT);
		int speed = game.speed;
		tap(LEFT);
		assertTrue("4 brakes", game.speed < speed);
		tap(UP);
		assertTrue(game.playerY < 82);
		finishAndRecord(3);
	}

	@Test
	public void dragonFireOutrunsTheChaserJumpsItsFireAndRunsToTheFinish()
	{
		startEvent(3);
		runWhile(() -> game.playerScreenX < 80);
		tap(FIRE);
		assertEquals("the jump", 65, game.playerY);
		finishAndRecord(4);
	}
}
