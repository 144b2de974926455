/*
 * Starts the game as a MIDlet and turns every soft-key press into writes on fields of the one
 * shared game screen. The constructor builds five commands and the string and config objects, and
 * startApp makes the screen only once and shows it. commandAction folds the five commands into two
 * ids, and sendCommand picks fire codes or menu flags from the screen's current menu and load
 * state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CaveBabeDesert extends MIDlet implements CommandListener
{
	/**
	 * Static, so it lives across instances; destroyApp sets it to null.
	 */
	private static Display display;
	public GameScreen gameCanvas;
	public Command exitCommand, menuCommand, selectCommand, backCommand, okCommand;
	public GameConfig gameConfig;
	public StringTable stringTable;

	public CaveBabeDesert()
	{
		// All five commands share type and priority, so the host, not this code, decides where
		// each one is placed.
		exitCommand = new Command( "Exit", Command.HELP, 1 );
		menuCommand = new Command( "Menu", Command.HELP, 1 );
		selectCommand = new Command( "Select", Command.HELP, 1 );
		backCommand = new Command( "Back", Command.HELP, 1 );
		okCommand = new Command( "OK", Command.HELP, 1 );
		display = Display.getDisplay( this );
		gameConfig = new GameConfig();
		stringTable = new StringTable();
	}
	public void startApp() throws MIDletStateChangeException
	{
		// The screen starts loading its images at once, so it is made when the MIDlet starts: the
		// host finds the suite's resources only from then on. A resume keeps it.
		if( gameCanvas == null )
		{
			gameCanvas  = new GameScreen( this );
			gameCanvas.setCommandListener( this );
		}
		display.setCurrent( gameCanvas );
	}
	protected void pauseApp()
	{
		try
		{
			// The catch absorbs the NullPointerException raised if the host pauses before startApp
			// has made the screen.
			gameCanvas.menuOpen		= true;
		}catch( Exception e ){}
	}

	public void destroyApp( boolean unconditional )
	{
		// The screen is taken off the display before its game is stopped and dropped.
		display.setCurrent(null);
		gameCanvas.stopGame();
		gameCanvas				= null;
		display					= null;
		this.notifyDestroyed();
		System.gc();
	}
	public void commandAction( Command c, Displayable d )
	{
		// Exit, Menu, Back and OK all map to id 2, so only Select differs.
		if( c == exitCommand )
		{			
			sendCommand( 2 );
		}else if( c == selectCommand  )
		{
			sendCommand( 1 );
		}else if( c == menuCommand || c == backCommand || c == okCommand  )
		{
			sendCommand( 2 );
		}
	}
	// id 1 selects the current entry; any other id backs out of the menu or opens it during play
	private void sendCommand( int id )
	{
  		// Both direction fields are cleared in each branch, so only the fire code stays pending.
  		if( gameCanvas.menuOpen == true )
		{
			if( id == 1 )
			{
				gameCanvas.leftPressed		= 0;
				gameCanvas.rightPressed		= 0;				
				gameCanvas.firePressed		= 5;

			}else
			{
				gameCanvas.rightPressed		= 0;
				gameCanvas.leftPressed		= 0;				
				gameCanvas.firePressed		= 6;
			}			
		}else
		{
			if( id == 1 )
			{
				gameCanvas.leftPressed		= 0;
				gameCanvas.rightPressed		= 0;				
				gameCanvas.firePressed		= 1;

			}else if( gameCanvas.gameLoaded==true )
			{
				gameCanvas.rightPressed		= 0;
				gameCanvas.leftPressed		= 0;				
				gameCanvas.introRunning		= true;
				gameCanvas.levelSelected	= true;
				gameCanvas.menuOpen 		= true;
			}
		}

	}
}
