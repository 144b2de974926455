import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's headless host, once for each test class (each runs in a
 * JVM of its own), and plays it through the keys and commands a player has.
 */
public abstract class GameHarness
{
	static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53;

	static CaveBabeDesert midlet;
	static GameScreen game;

	@BeforeClass
	public static void startGame()
	{
		launch("memory", "CaveBabeDesert");
		waitForMainMenu();
	}

	// The host creates the MIDlet and calls startApp, as a phone does.
	static void launch(String rms, String midletClass)
	{
		Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, midletClass});
		midlet = (CaveBabeDesert) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas;
	}

	static void waitForMainMenu()
	{
		waitFor("the main menu", () -> game.menuId == 0 && polling("menuLoop"));
	}

	static void waitForPauseMenu()
	{
		waitFor("the pause menu", () -> game.menuId == 10 && polling("menuLoop"));
	}

	static void waitForTopScores()
	{
		waitFor("the top scores", () -> polling("highScoreScreen"));
	}

	// A menu or screen of the given id, polling for input.
	static void waitForMenu(int menuId)
	{
		waitFor("menu " + menuId, () -> game.menuId == menuId && settled());
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			pause(1);
		}
	}

	static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	// The game's thread polls for input inside the named method (any, for null), and is not
	// drawing a screen that would clear that input.
	static boolean polling(String method)
	{
		Thread thread = game.mainThread;
		if (thread == null)
			return false;
		boolean top = true;
		for (StackTraceElement frame : thread.getStackTrace())
		{
			if (!frame.getClassName().equals("GameScreen"))
				continue;
			if (top && !"menuLoop highScoreScreen endLevel waitForFrame".contains(frame.getMethodName()))
				return false;
			top = false;
			if (method == null || method.equals(frame.getMethodName()))
				return true;
		}
		return false;
	}

	static boolean settled()
	{
		return polling(null);
	}

	static boolean keyTaken()
	{
		return game.leftPressed != 1 && game.rightPressed != 1 && game.upPressed != 1 && game.downPressed != 1 && game.firePressed != 1;
	}

	// Presses a key, waits until the game has seen it, and lets it go.
	static void tap(int keyCode)
	{
		waitFor("the game to poll", GameHarness::settled);
		game.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be seen", GameHarness::keyTaken);
		game.keyReleased(keyCode);
	}

	// A tap on a screen that clears the key once it sees the release (a run, the top scores, the
	// name grid): waits for that, as the grid moves its cursor only then.
	static void move(int keyCode)
	{
		tap(keyCode);
		waitFor("the release to be seen", () -> game.leftPressed + game.rightPressed + game.upPressed + game.downPressed == 0);
	}

	static void command(Command c)
	{
		waitFor("the game to poll", GameHarness::settled);
		midlet.commandAction(c, game);
		waitFor("the command to be seen", () -> game.firePressed == 0);
	}

	static String selected()
	{
		return game.menuItems[game.selectedIndex];
	}

	// Opens the row of the open list menu with Select.
	static void open(int row, int menuId)
	{
		while (game.selectedIndex != row)
			tap(RIGHT);
		command(midlet.selectCommand);
		waitForMenu(menuId);
	}

	// From the main or the pause menu: SETTINGS, SPEED, left or right until the difficulty is
	// reached, and back.
	static void setDifficulty(int difficulty)
	{
		int menuId = game.menuId;
		open(2, 2);
		open(0, 27);
		while (game.difficulty != difficulty)
			tap(game.difficulty < difficulty ? RIGHT : LEFT);
		command(midlet.backCommand);
		command(midlet.backCommand);
		waitForMenu(menuId);
	}

	// From the main menu: the event list and its row, until the run has begun.
	static void startEvent(int row)
	{
		open(0, 1);
		open(row, 1);
		waitFor("the run", () -> !game.menuOpen);
	}

	// Runs on until the finish has passed: alternate 4 and 6 with a jump now and then, or 6
	// held in CACTUS SLALOM. Returns the hits seen on the way.
	static int finishRun()
	{
		int hits = 0;
		boolean dying = false;
		long end = System.currentTimeMillis() + 60000;
		for (int taps = 0; !game.crashed; taps++)
		{
			assertTrue("waited in vain for the finish", System.currentTimeMillis() < end);
			if (game.gameMode == 3)
				holdRight();
			else
				runTap(taps % 2 == 0 ? LEFT : RIGHT);
			if (taps % 7 == 0 && game.gameMode % 2 == 0)
				runTap(FIRE);
			if (game.dying && !dying)
				hits++;
			dying = game.dying;
		}
		game.keyReleased(RIGHT);
		return hits;
	}

	// Keeps 6 down in CACTUS SLALOM: the game drops a press that comes while it clears the last
	// release, so it is pressed again then.
	static void holdRight()
	{
		if (game.rightPressed == 0)
			game.keyPressed(RIGHT);
		pause(1);
	}

	// Alternates 4 and 6 while the condition holds.
	static void runWhile(BooleanSupplier condition)
	{
		for (int taps = 0; condition.getAsBoolean(); taps++)
			runTap(taps % 2 == 0 ? LEFT : RIGHT);
	}

	// A tap during a run, given up once the finish has passed.
	static void runTap(int keyCode)
	{
		game.keyPressed(keyCode);
		waitFor("key " + keyCode + " to be seen", () -> keyTaken() || game.crashed);
		game.keyReleased(keyCode);
	}

	// From the result screen: OK, the event's top scores, OK, and the main menu.
	static void leaveResult()
	{
		waitFor("the result", () -> polling("endLevel"));
		command(midlet.okCommand);
		waitForTopScores();
		leaveTopScores();
	}

	static void backToTheMainMenu()
	{
		command(midlet.backCommand);
		waitForMainMenu();
	}

	// From an event's top scores after its result: OK, and the main menu.
	static void leaveTopScores()
	{
		command(midlet.okCommand);
		waitForMainMenu();
	}
}
