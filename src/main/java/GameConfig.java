import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameConfig
{
	private Player musicPlayer;

	// One short tone a sound id, a different note for each
	public void playSound( int soundId ) throws MediaException
	{
		Manager.playTone( 60 + soundId * 5, 100, 100 );
	}

	// The tune is made on first use and loops until disableMusic stops it.
	public void enableMusic() throws IOException, MediaException
	{
		if( musicPlayer == null )
		{
			musicPlayer = Manager.createPlayer( getClass().getResourceAsStream( "/sounds/music.mid" ), "audio/midi" );
			musicPlayer.setLoopCount( -1 );
		}
		musicPlayer.start();
	}

	public void disableMusic() throws MediaException
	{
		if( musicPlayer != null )
		{
			musicPlayer.stop();
		}
	}
}
