/*
 * Steps through the five main-menu entries with all four arrows, wrapping at both ends. It then
 * opens each entry by FIRE, Select or the left soft key, checks the menu or screen it reaches, and
 * returns with Back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHarness
{
	@Test
	public void arrowsCycleTheFiveEntriesAndFireOrSelectOpensEach()
	{
		String[] entries = {"START GAME", "TOP SCORE", "SETTINGS", "HELP", "ABOUT"};
		for (int i = 1; i <= 5; i++)
		{
			tap(RIGHT);
			// The index is taken mod 5, so the fifth tap wraps back to START GAME.
			assertEquals(entries[i % 5], selected());
		}
		tap(LEFT);
		assertEquals("ABOUT", selected());
		tap(UP);
		assertEquals("HELP", selected());
		tap(DOWN);
		tap(DOWN);
		assertEquals("START GAME", selected());

		tap(FIRE);
		waitForMenu(1);
		assertEquals("ROLLING STONES", selected());
		backToTheMainMenu();

		tap(RIGHT);
		command(midlet.selectCommand);
		waitForTopScores();
		assertEquals("TOP SCORE", game.menuTitle);
		backToTheMainMenu();

		open(2, 2);
		backToTheMainMenu();
		open(3, 20);
		backToTheMainMenu();

		// the left soft key carries Select
		tap(LEFT);
		game.keyPressed(-6);
		waitForMenu(28);
		backToTheMainMenu();
	}
}
