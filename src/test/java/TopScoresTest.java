import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TopScoresTest extends GameHarness
{
	// The event's name heads the page, one 8-pixel glyph a letter: counted on the screen.
	static int titleLetters()
	{
		Image screen = Image.createImage(176, 220);
		game.paint(screen.getGraphics());
		int[] row = new int[176];
		screen.getRGB(row, 0, 176, 0, 53, 176, 1);
		int glyphPixels = 0;
		for (int pixel : row)
			if ((pixel & 0xFFFFFF) == 0x282878)
				glyphPixels++;
		return glyphPixels / 8;
	}

	@Test
	public void sixAndFourPageThroughTheFourEventsAndBackOrFiveReturn()
	{
		open(1, 0);
		waitForTopScores();
		// ROLLING STONES, DINO JUMPING, CACTUS SLALOM, DRAGON FIRE
		int[] letters = {13, 11, 12, 10};
		assertEquals(letters[0], titleLetters());
		for (int page = 1; page <= 4; page++)
		{
			move(RIGHT);
			assertEquals(letters[page % 4], titleLetters());
		}
		move(LEFT);
		assertEquals(letters[3], titleLetters());
		backToTheMainMenu();

		open(1, 0);
		waitForTopScores();
		tap(FIRE);
		waitForMainMenu();
	}
}
