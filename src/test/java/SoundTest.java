/*
 * Replaces the game's GameConfig with a subclass that only notes each call. It also wraps the
 * emulator's Device in a proxy that notes vibrate before passing the call on. A DRAGON FIRE run
 * with a hit must give sounds 0 to 4 and a vibration of 15 with sound and vibra on, and no calls
 * at all once both are off. calls is a copy-on-write list because the game's thread adds to it
 * while the test reads it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** This machine has no audio device, so the game's GameConfig and the phone's vibrator note what the game asks of them. */
public class SoundTest extends GameHarness
{
	static final List<String> calls = new CopyOnWriteArrayList<>();
	static List<String> callsAtStart;

	public static class NotingGame extends CaveBabeDesert
	{
		public NotingGame()
		{
			// Set in the constructor, before the host calls startApp, so the game's calls through
			// gameConfig from its very start land in calls.
			gameConfig = new GameConfig()
			{
				public void playSound(int soundId)
				{
					calls.add("sound " + soundId);
				}

				public void enableMusic()
				{
					calls.add("music on");
				}

				public void disableMusic()
				{
					calls.add("music off");
				}
			};
		}
	}

	@BeforeClass
	public static void startGame()
	{
		launch("memory", "SoundTest$NotingGame");
		waitForMainMenu();
		// Copied before the proxy and setDifficulty, so it holds only the start-up calls.
		callsAtStart = new ArrayList<>(calls);
		Device phone = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("vibrate"))
				calls.add("vibrate " + args[0]);
			return method.invoke(phone, args);
		}));
		setDifficulty(20);
	}

	// DRAGON FIRE, standing still once the chaser is out, until it hits.
	static void runWithAHit()
	{
		calls.clear();
		startEvent(3);
		runWhile(() -> game.playerScreenX < 80);
		tap(FIRE);
		waitFor("a hit", () -> game.dying);
		finishRun();
		leaveResult();
	}

	@Test
	public void musicStartsWithTheGameAndAgainWithTheLoadedSettings()
	{
		assertEquals(Arrays.asList("music on", "music on"), callsAtStart);
	}

	@Test
	public void soundsAndVibrationFollowTheSettings()
	{
		open(2, 2);
		// Sound starts on and vibra off, so Select on row 2 of SETTINGS turns vibra on.
		open(2, 2);
		backToTheMainMenu();
		runWithAHit();
		for (String call : new String[] {"sound 0", "sound 1", "sound 2", "sound 3", "sound 4", "vibrate 15"})
			assertTrue(call + " in " + calls, calls.contains(call));

		open(2, 2);
		// Row 1 turns sound off, then row 2 turns vibra off again.
		open(1, 2);
		open(2, 2);
		backToTheMainMenu();
		runWithAHit();
		assertEquals(new ArrayList<String>(), calls);
	}
}
