/**
 * Maps small integer codes to fixed display text for status lines, result screens and menus, and
 * gives the row count of each menu. It keeps no state: each method is a chain of comparisons with
 * a fallback value. getLabel and getItemCount accept the same menu ids, so a caller can fetch rows
 * 0 up to the count minus one, with -1 as each menu's title.
 */
public class StringTable
{
	/**
	 * Codes 0 to 3 each have a text; any other code gives an empty string.
	 */
	public String getStatusMessage( int type )
	{
		if( type == 0 )
			return  "Loading...";

		if( type == 1 )
			return  "Please wait!";

		if( type == 2 )
			return " LOADING GAME ]]] ";

		if( type == 3 )
			return " QUITING GAME ]]] ";

		return "";
	}

	/**
	 * Codes -1 to 8 each have one fixed text; any other code returns a single space.
	 */
	public String getResultMessage( int type )
	{
		if( type == -1 )
			return "FINISH";

		if( type == 0 )
			return "YOUR TIME^ ";

		if( type == 1 )
			return "THIS IS ";

		if( type == 2 )
			return "TIME";

		if( type == 3 )
			return "IN ALL CAVE WORLD]";

		if( type == 4 )
			return "ENTER YOUR NAME^";
	
		if( type == 5 )
			return "BAD LUCK";
	
		if( type == 6 )
			return "THIS TIME IS ";
	
		if( type == 7 )
			return "NOT SO GOOD]";
	
		if( type == 8 )
			return "TRY AGAIN]";

		return " ";
	}

	public String getLabel( byte menuId , int type )
	{
		// The fallback return covers every row past 3, so with five items row 4 reads ABOUT.
		if( menuId == 0 )
		{
			if( type == -1 )		 		
				return "MENU";

			if( type == 0)
				return "START GAME";

			if( type == 1 )
				return "TOP SCORE";
		
			if( type == 2 )
				return "SETTINGS";
		
			if( type == 3 )
				return "HELP";

			return "ABOUT";
		}

		// Four items, rows 0 to 3; row 3 comes from the fallback.
		if( menuId == 1 )
		{
			if( type == -1 )
				return "START GAME";
	
			if( type == 0 )
				return "ROLLING STONES";
	
			if( type == 1 )
				return "DINO JUMPING";
	
			if( type == 2 )
				return "CACTUS SLALOM";

			return "DRAGON FIRE";
		}

		if( menuId == 2 )
		{	
			if( type == -1 )
				return "SETTINGS";					
	
			if( type == 0 )
				return "SPEED";
	
			if( type == 1 )
				return "SOUND ";
	
			if( type == 2 )
				return "VIBRA ";
	
			if( type == 3 )
				return "LIGHT ";	
	
			// Rows 4 and up lie past the four counted items; type 4 gives OFF and any higher type
			// gives the fallback text.
			if( type == 4 )
				return "OFF";
	
			return "!ON";	
		}
		
		// Matches menu 0 except row 0, which reads QUIT GAME instead of START GAME.
		if( menuId == 10 )
		{
			if( type == -1 )		 		
				return "MENU";

			if( type == 0)
				return "QUIT GAME";

			if( type == 1 )
				return "TOP SCORE";
		
			if( type == 2 )
				return "SETTINGS";
		
			if( type == 3 )
				return "HELP";

			return "ABOUT";
		}

		// Thirty rows are sparse: rows with no match come back empty, and one text serves several
		// rows, for example rows 2, 11 and 29 all read TO RUN^.
		if( menuId == 20 )
		{
			if( type == -1 )	
				return "HELP";
	
			if( type == 0 )	
				return "ROLLING STONES";	
								
			if( type == 2 || type == 11 || type == 29 )	
				return "TO RUN^";	

			if( type == 3 || type == 12 || type == 30 )	
				return " REPEAT PRESSING";		

			if( type == 4 || type == 13 || type == 31 )	
				return " 4\\LEFT";		

			if( type == 5 || type == 14 || type == 32 )	
				return " 6\\RIGHT";		
									
			if( type == 9 )	
				return "DINO JUMPING";	
									
			if( type == 16 || type == 34 )	
				return "TO JUMP^ 5\\FIRE";	
									
			if( type == 18 )	
				return "CACTUS SLALOM";	
									
			if( type == 20 )	
				return "TO RUN  ^ 6\\RIGHT";		
									
			if( type == 22 )	
				return "TO BRAKE^ 4\\LEFT";		
									
			if( type == 7 || type == 24 )	
				return "TO MOVE UP\\DOWN^";	

			if( type == 8 || type == 25 )	
				return " 2\\UP AND 8\\DOWN";	

			if( type == 27 )	
				return "DRAGON FIRE";			

			return "";
		}

		// Rows 0 and 1 are the two speed names.
		if( menuId == 27 )
		{
			if( type == -1 )		 	
				return "SPEED";

			if( type == 0)
				return "SLOW";

			if( type == 1 )
				return "FAST";

			return " ";
		}

		if( menuId == 28 )
		{
			if( type == -1 )	
				return "ABOUT";

			if( type == 0 )	
				return "CAVEBABE";	
								
			if( type == 1 )	
				return "DESERT SPORTS";	
								
			if( type == 3 )	
				return "VERSION 1]0";	
								
			if( type == 5 )	
				return "CREATED BY";
								
			if( type == 6 )	
				return "ACME SOFTWORKS";
								
			if( type == 8 )	
				return "WWW]ACMESOFTWORKS]EXAMPLE";	
								
			if( type == 11 )	
				return "COPYRIGHT 2005]";
								
			return " ";
		}

		return "";	
	}
	
	public byte getItemCount( byte menuId )
	{
		if( menuId == 0 )
			return 5;		
		
		if( menuId == 1 )
			return 4;		
		
		if( menuId == 2 )
			return 4;
		
		if( menuId == 10 )
			return 5;		
			
		if( menuId == 20 )
			return 30;		
			
		if( menuId == 27 )
			return 1;		

		if( menuId == 28 )
			return 10;		
			
		// An unknown menu id counts as one row, while getLabel gives it an empty label.
		return 1;
	}
}
