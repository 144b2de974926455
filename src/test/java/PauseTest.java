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
		waitFor("the pause menu", () -> game.menuId == 10 && polling("menuLoop"));
	}

	@Test
	public void menuPausesTheRunItsEntriesComeBackToItBackResumesAndQuitDropsTheRun()
	{
		startEvent(0);
		for (int taps = 0; game.distance < 500; taps++)
			runTap(taps % 2 == 0 ? LEFT : RIGHT);
		command(midlet.menuCommand);
		waitFor("the pause menu", () -> game.menuId == 10 && polling("menuLoop"));
		assertEquals("QUIT GAME", selected());
		int score = game.score;
		int distance = game.distance;
		pause(200);
		assertEquals("the run stands still", score, game.score);

		command(midlet.backCommand);
		waitFor("the run to go on", () -> game.score > score);
		assertTrue(game.distance >= distance);

		// the host pausing the MIDlet, or hiding its screen
		midlet.pauseApp();
		waitFor("the pause menu", () -> game.menuId == 10 && polling("menuLoop"));
		command(midlet.backCommand);
		waitFor("the run to go on", () -> !game.menuOpen);
		game.hideNotify();
		waitFor("the pause menu", () -> game.menuId == 10 && polling("menuLoop"));

		tap(RIGHT);
		command(midlet.selectCommand);
		waitFor("the top scores", () -> polling("highScoreScreen"));
		backToThePauseMenu();
		open(2, 2);
		backToThePauseMenu();
		open(3, 20);
		backToThePauseMenu();
		open(4, 28);
		backToThePauseMenu();

		open(0, 0);
		assertEquals("START GAME", selected());
		assertEquals(false, game.resumeAvailable);
	}
}
