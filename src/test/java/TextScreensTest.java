/*
 * HELP turns nine lines a page, and selectedIndex holds each page's first line. With 30 lines the
 * last page starts at 27, where a further 6 stays. Select and Back both leave HELP and ABOUT for
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextScreensTest extends GameHarness
{
	@Test
	public void helpTurnsItsThirtyLinesNineAPageAndSelectOrBackReturns()
	{
		open(3, 20);
		assertEquals("HELP", game.menuTitle);
		assertEquals(30, game.itemCount);
		for (int first : new int[] {9, 18, 27, 27})
		{
			tap(RIGHT);
			assertEquals(first, game.selectedIndex);
		}
		tap(LEFT);
		assertEquals(18, game.selectedIndex);
		command(midlet.selectCommand);
		waitForMainMenu();
		open(3, 20);
		backToTheMainMenu();
	}

	@Test
	public void aboutShowsAndSelectOrBackReturns()
	{
		open(4, 28);
		assertEquals("ABOUT", game.menuTitle);
		command(midlet.selectCommand);
		waitForMainMenu();
		open(4, 28);
		backToTheMainMenu();
	}
}
