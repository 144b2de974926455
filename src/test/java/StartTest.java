/*
 * Launches without waiting for the main menu and watches loading reach step 7. It then presses 6
 * on the logo after 300 ms and measures the time until the main menu polls, which must stay under
 * 3 seconds. The test then checks the table and settings a fresh memory store starts with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameHarness
{
	static long logoTime;

	// A key pressed on the logo skips it.
	@BeforeClass
	public static void startGame()
	{
		launch("memory", "CaveBabeDesert");
		waitFor("the last loading step", () -> game.loadStep == 7);
		long loaded = System.currentTimeMillis();
		pause(300);
		game.keyPressed(RIGHT);
		waitForMainMenu();
		// Released only once the main menu is up, so the press is held for as long as the logo
		// shows.
		game.keyReleased(RIGHT);
		logoTime = System.currentTimeMillis() - loaded;
	}

	@Test
	public void loadsInSevenStepsShowsTheLogoAndOpensTheMainMenuWithTheDefaultTable()
	{
		assertEquals(7, game.loadStep);
		assertNotNull(game.logoImage);
		assertTrue("the key skipped the logo after " + logoTime + " ms", logoTime < 3000);
		assertEquals("START GAME", selected());
		for (int i = 0; i < 20; i++)
		{
			assertEquals("NMF    ", game.highScoreNames[i]);
			assertEquals(10000, game.highScores[i]);
		}
		assertEquals(11, game.difficulty);
		assertEquals(1, game.soundOn);
		assertEquals(0, game.vibrationOn);
		assertEquals(1, game.musicOn);
		assertEquals(91, game.frameDelay);
	}
}
