import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// The Movers MIDlet.  Starts the title screen and joins it to the game screen.

public class Movers extends MIDlet implements CommandListener
{
	// Levels as GameScreen.unpackLevel reads them: mover Y, 23 - X, Z, then end block
	// Y, 23 - X, Z, then 768 columns of crates (0x0091, type, count is a run of columns)
	static final short[][] levels =
	{
		// Walk, climb and drop along row X = 12
		{
			0, 11, 1,  6, 11, 0,
			0x0091, 0, 320,
			0, 7, 0, 1, 0x0091, 0, 28,
			1, 1, 3, 7, 3, 1, 1, 0x0091, 0, 409
		},
		// Push the crate against the wall as a step
		{
			0, 11, 1,  4, 11, 2,
			0x0091, 0, 320,
			1, 1, 0x0091, 0, 30,
			1, 3, 1, 7, 7, 0x0091, 0, 411
		},
		// Push the crate into the gap to bridge it
		{
			0, 11, 3,  5, 11, 2,
			0x0091, 0, 352,
			7, 15, 7, 1, 7, 7, 0x0091, 0, 410
		}
	};
	
	// Index of the level played on Start
	int level = 0;
	
	Display display;
	TitleScreen titleScreen;
	GameScreen gameScreen;
	
	/**
	 * Each command is a distinct object, and commandAction tells them apart by identity.
	 */
	Command startCommand = new Command("Start", Command.SCREEN, 1);
	Command exitCommand = new Command("Exit", Command.EXIT, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	
	protected void startApp()
	{
		// Resuming keeps the current screen
		if (display != null) return;
		
		display = Display.getDisplay(this);
		
		titleScreen = new TitleScreen();
		titleScreen.addCommand(startCommand);
		titleScreen.addCommand(exitCommand);
		titleScreen.setCommandListener(this);
		
		// The game screen exists before the width check, because that check asks this canvas for
		// its width.
		gameScreen = new GameScreen();
		gameScreen.addCommand(backCommand);
		gameScreen.setCommandListener(this);
		
		// Narrow screens get the small images
		if (gameScreen.getWidth() < 176) GameScreen.loadImages(false);
		
		display.setCurrent(titleScreen);
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == startCommand)
		{
			// Play the current level from its start
			GameScreen.unpackLevel(levels[level]);
			// The level is unpacked before the screen is shown, so it first appears with this
			// level.
			display.setCurrent(gameScreen);
		}
		else if (c == List.SELECT_COMMAND)
		{
			// Level solved: the next one, or the title after the last
			level = (level + 1) % levels.length;
			// The modulo wraps past the last level to 0, so the title shows and the next Start
			// replays the first level.
			if (level == 0)
				display.setCurrent(titleScreen);
			else
				GameScreen.unpackLevel(levels[level]);
		}
		else if (c == backCommand)
			display.setCurrent(titleScreen);
		else if (c == exitCommand)
			notifyDestroyed();
	}
}
