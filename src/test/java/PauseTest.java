/*
 * Starts ROLLING STONES at the top speed and pauses it three ways: the Menu command, the host's
 * pauseApp and hideNotify. The score must stand still while paused and grow again after Back. Each
 * pause-menu entry is opened and left, and QUIT GAME ends at the main menu with no run to resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest extends GameHarness
{
	@BeforeClass
	public static void fastest()
	{
		setDifficulty(20);
	}

	static void backToThePauseMenu()
	{
		command(midlet.backCommand);
		waitForPauseMenu();
	}

	@Test
	public void menuPausesTheRunItsEntriesComeBackToItBackResumesAndQuitDropsTheRun()
	{
		startEvent(0);
		runWhile(() -> game.distance < 500);
		command(midlet.menuCommand);
		waitForPauseMenu();
		assertEquals("QUIT GAME", selected());
		int score = game.score;
		int distance = game.distance;
		// At a frame delay of 1, 200 ms would change the score if frames were still being played.
		pause(200);
		assertEquals("the run stands still", score, game.score);

		command(midlet.backCommand);
		waitFor("the run to go on", () -> game.score > score);
		assertTrue(game.distance >= distance);

		// the host pausing the MIDlet, or hiding its screen
		midlet.pauseApp();
		waitForPauseMenu();
		command(midlet.backCommand);
		waitFor("the run to go on", () -> !game.menuOpen);
		game.hideNotify();
		waitForPauseMenu();

		tap(RIGHT);
		command(midlet.selectCommand);
		waitForTopScores();
		backToThePauseMenu();
		open(2, 2);
		backToThePauseMenu();
		open(3, 20);
		backToThePauseMenu();
		open(4, 28);
		backToThePauseMenu();

		// Row 0 is QUIT GAME, which leads to menu 0.
		open(0, 0);
		assertEquals("START GAME", selected());
		assertEquals(false, game.resumeAvailable);
	}
}
