import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Title and game introduction screen class.  Display welcome screen.

class TitleScreen extends Canvas
{
	// Welcome screen image
	Image welcomeImage;
	
	int scrX, scrY;
	
	public TitleScreen()
	{
		// Loads the title image once, when the screen is built.
		try
		{
			// Load welcome screen image
			welcomeImage = Image.createImage("/images/title.png");
		}
		catch (IOException e) { }

	}
	
	/**
	 * Clears to black, then draws the title image centred on the screen.
	 */
	protected void paint(Graphics g)
	{
		// Clear screen to black
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Centre horizontally and vertically
		int scrXCentre = getWidth() / 2;
		int scrYCentre = getHeight() / 2;
		
		// Display welcome screen
		g.drawImage(welcomeImage, scrXCentre, scrYCentre, Graphics.HCENTER | Graphics.VCENTER);
	}
}
