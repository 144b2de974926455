/*
 * Points the home directory at a new temporary folder and launches on a file-backed record store.
 * It then changes the difficulty, sound and one table entry, drops a started run through the pause
 * menu, and exits with the right soft key. The single saved record is checked byte by byte, and a
 * second launch must load the same values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit saves into a record store on file, which the next start reads. */
public class ExitTest extends GameHarness
{
	@BeforeClass
	public static void startGame()
	{
		try
		{
			// The folder is made and set before the launch, so the file store of this run starts
			// there.
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		launch("file", "CaveBabeDesert");
		waitForMainMenu();
	}

	// Exit with the right soft key, which carries it: the MIDlet ends, and so do the game's threads.
	static void exitAndWaitForTheThreads() throws InterruptedException
	{
		// Both threads are read before the exit, because the test then checks that updateThread
		// has become null.
		Thread main = game.mainThread, timer = game.updateThread;
		game.keyPressed(-7);
		waitFor("the MIDlet to end", () -> midlet.gameCanvas == null);
		main.join(10000);
		assertFalse("the game's thread ends", main.isAlive());
		if (timer != null)
			timer.join(10000);
		assertNull("no frame timer is left running", game.updateThread);
	}

	@Test
	public void exitSavesTheTableAndSettingsAsOneRecordAndTheNextStartLoadsThem() throws Exception
	{
		setDifficulty(12);
		// In SETTINGS, 6 moves to SOUND and Select turns it off, which the second launch shows as
		// soundOn 0.
		open(2, 2);
		tap(RIGHT);
		command(midlet.selectCommand);
		backToTheMainMenu();
		game.highScoreNames[7] = "ZED";
		// Four distinct bytes make the stored byte order visible: the record must hold them as 4,
		// 3, 2, 1.
		game.highScores[7] = 0x01020304;

		// a run, dropped through the pause menu, before Exit
		startEvent(0);
		waitFor("the start signal", () -> game.introFrame > 25);
		command(midlet.menuCommand);
		waitForPauseMenu();
		command(midlet.selectCommand);
		waitForMainMenu();
		int score = game.score;
		exitAndWaitForTheThreads();
		assertEquals("no frame of the dropped run is played after Exit", score, game.score);

		RecordStore store = RecordStore.openRecordStore("CaveBabe1", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		// Each of the 20 entries takes 7 name bytes and 4 little-endian score bytes, which is 220
		// bytes, and four settings bytes follow. Entry 7 starts at 7 × 11 = 77, and 10000 is
		// 0x2710, stored as 16, 39, 0, 0. The first settings byte is the difficulty, 12.
		assertEquals(224, record.length);
		assertArrayEquals("NMF    ".getBytes("ISO-8859-1"), Arrays.copyOfRange(record, 0, 7));
		assertArrayEquals(new byte[] {16, 39, 0, 0}, Arrays.copyOfRange(record, 7, 11));
		assertArrayEquals("ZED    ".getBytes("ISO-8859-1"), Arrays.copyOfRange(record, 77, 84));
		assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOfRange(record, 84, 88));
		assertArrayEquals(new byte[] {12, 0, 0, 1}, Arrays.copyOfRange(record, 220, 224));

		launch("file", "CaveBabeDesert");
		waitForMainMenu();
		assertEquals("ZED    ", game.highScoreNames[7]);
		assertEquals(0x01020304, game.highScores[7]);
		assertEquals("NMF    ", game.highScoreNames[19]);
		assertEquals(10000, game.highScores[19]);
		assertEquals(12, game.difficulty);
		assertEquals(0, game.soundOn);
		// Follows from difficulty 12: (20 − 12) × 10 + 1 = 81.
		assertEquals(81, game.frameDelay);

		exitAndWaitForTheThreads();
	}
}
