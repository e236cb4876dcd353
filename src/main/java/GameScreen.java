import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Screen on which the game is actually played

class GameScreen extends Canvas
{
	// Screen size, centre
	int scrWidth, scrHeight, scrXCentre, scrYCentre;
	
	// Crate images for each orientation
	static Image[] crate;
	
	// Mover images for each orientation
	static Image[] mover;
	
	// Flag indicating whether to use large or small images
	static boolean useLargeImages;
	
	// Flag indicating if joystick Fire button is pressed
	boolean heldPush = false;
	
	// Current view angle
	int viewAngle = 0;
	
	// 3D array holds crates in currently loaded level
	static int[][][] crateWorld;
	
	// Current mover X,Y,Z position;
	static int blockX, blockY, blockZ;
	
	// X,Y,Z position of end block
	static int endX, endY, endZ;
	
	// Form on which game screen is displayed
	Form gameForm;
	
	// Pointer to the listener responding to user input
	private CommandListener listener;
	
	public GameScreen()
	{
		// Get screen dimensions and centre screen point
		scrWidth = getWidth();
		scrHeight = getHeight();
		scrXCentre = scrWidth / 2;
		scrYCentre = scrHeight / 2;
		
		// Large images are the default; the static image arrays are shared by every GameScreen.
		loadImages(true);
	}
	
	public void setCommandListener(CommandListener listener)
		{
		// Make sure the visible Command buttons are updated
		super.setCommandListener(listener);
		
		// Save a pointer to the true listener
		this.listener = listener;
		}
	
	/**
	 * Loads four images per kind, one per view angle 0..3, e.g. "/images/crate2b.png" for a large
	 * crate at angle 2.
	 */
	static void loadImages(boolean large)
	{
		useLargeImages = large;
		
		String imageSize;
		if (large)
			imageSize = "b";
		else
			imageSize = "s";

		try
		{
			crate = new Image[4];
			mover = new Image[4];
			for(int i = 0; i < 4; i++)
			{
				crate[i] = Image.createImage("/images/crate" + i + imageSize + ".png");
				mover[i] = Image.createImage("/images/mover" + i + imageSize + ".png");
			}
		}
		catch (IOException e) { }
	}
	
	/**
	 * The mover's cell is cleared first so the checks below see it as empty; it is written back as
	 * 2 afterwards.
	 */
	protected void keyPressed(int keyCode)
	{
		int x, y, z;
		
		// Clear Mover from current position
		crateWorld[blockX][blockY][blockZ] = 0;
		
		// Work out which way to go
		int gameKey = getGameAction(keyCode);
		int deltaX = 0;
		int deltaY = 0;

		if (gameKey == Canvas.RIGHT) deltaY = 1;
		else if (gameKey == Canvas.LEFT) deltaY = -1;
		else if (gameKey == Canvas.UP) deltaX = 1;
		else if (gameKey == Canvas.DOWN) deltaX = -1;
		else if (gameKey == Canvas.GAME_A) rotateLevel(true);
		else if (gameKey == Canvas.GAME_B) rotateLevel(false);
		else if (gameKey == Canvas.FIRE) heldPush = true;
		
		// Has the player pressed joystick fire button and ready to push?
		if (heldPush && blockExists(blockX + deltaX, blockY + deltaY, blockZ))
			{
			// Result bits: 1 means the move is possible, 2 means one level up, 4 means one level
			// down. For example, 5 means move and drop one level.
			int moveResults = canBeMoved(blockX + deltaX, blockY + deltaY, blockZ, deltaX, deltaY, true);
			
			// Was it possible to move at least one block?
			if ((moveResults & 1) != 0)
				{
				// Position the pushed crate moves to
				x = blockX + (2 * deltaX);
				// The crate lands two steps from the mover, one beyond its old cell.
				y = blockY + (2 * deltaY);
				z = blockZ;
				
				// New crates Z position?
				if ((moveResults & 2) != 0) z++;  // One block higher
				if ((moveResults & 4) != 0) z--;  // One block lower
				
				// Move crate from X, Y, Z... to X + deltaX, Y + deltaY, Z + deltaZ
				crateWorld[x][y][z] = 1;
				// The crate moves before the mover, so the mover's own check below finds the
				// vacated cell.
				crateWorld[blockX + deltaX][blockY + deltaY][blockZ] = 0;
				
				// Slide down to bottom of any solid crates
				if (z > 0 && crateWorld[x][y][z - 1] == 0)
					do
						{
						crateWorld[x][y][z] = 0;
						crateWorld[x][y][--z] = 1;
						repaint();
						// A crate that slides down to level 0 is removed.
						if (z == 0) { crateWorld[x][y][z] = 0; break; } // Slide into oblivion!?
						}
					while (z > 0 && crateWorld[x][y][z - 1] == 0);
				}
		}
		
		// Can this move be made?
		int moveResults = canBeMoved(blockX, blockY, blockZ, deltaX, deltaY, false);
		
		if ((moveResults & 1) != 0)
			{
			blockX += deltaX;
			blockY += deltaY;
			
			// New Movers Z position?
			if ((moveResults & 2) != 0) blockZ++;  // One block higher
			if ((moveResults & 4) != 0) blockZ--;  // One block lower
			}
		
		// Reposition Mover
		crateWorld[blockX][blockY][blockZ] = 2;
		
		// Has the level been solved?
		if (blockX == endX && blockY == endY && blockZ == endZ + 1)
			{
			// The final position is drawn before the listener is told the level is done, using
			// SELECT_COMMAND as the signal.
			serviceRepaints();
			listener.commandAction(List.SELECT_COMMAND, this);
			}

		repaint();
	}
	
	protected void keyReleased(int keyCode)
	{
		// Releasing Fire ends push mode.
		if (getGameAction(keyCode) == Canvas.FIRE) heldPush = false;
	}

	private boolean blockExists(int x, int y, int z)
	{
		// The world is 32 by 32 columns with nine levels, 0..8.
		if (x < 0 || x > 31 || y < 0 || y > 31 || z < 0 || z > 8) return false;
		if (crateWorld[x][y][z] == 0) return false;
		else return true;
	}

	void rotateLevel(boolean direction)
	{
		int newX, newY;
		// Each layer is copied first because rotating in place would overwrite cells still to be
		// read.
		int[][] level = new int[32][32];
		
		// Rotate this level by 90 degrees
		for (int z = 0; z <= 8; z++)
			{
			// Copy crate/mover coordinates
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 32; y++)
					level[x][y] = crateWorld[x][y][z];
			
			// Logical rotation
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 32; y++)
					if (direction)
						{
						// Rotate clockwise
						crateWorld[x][y][z] = level[31 - y][x];
						}
					else
						{
						// Rotate anti-clockwise
						crateWorld[x][y][z] = level[y][31 - x];
						}
			}
		
		// Rotate mover and end block position
		if (direction)
			{
				
			// Rotate clockwise
			newX = blockY;
			// Matches the grid rotation: old (0,5) becomes (5,31) clockwise.
			newY = 31 - blockX;
			blockX = newX;
			blockY = newY;
			
			newX = endY;
			newY = 31 - endX;
			endX = newX;
			endY = newY;
			
			viewAngle++;
			}
		else
			{
			// Rotate anti-clockwise
			newX = 31 - blockY;
			newY = blockX;
			blockX = newX;
			blockY = newY;
			
			newX = 31 - endY;
			newY = endX;
			endX = newX;
			endY = newY;
			
			viewAngle--;
			}
		
		// Keeps the angle in 0..3, e.g. -1 & 3 gives 3.
		viewAngle = viewAngle & 3;
	}
	
	/**
	 * Returns 0 if blocked, 1 for a level move, 3 to step up one crate, or 5 to drop one level. A
	 * pushed crate (moving) never climbs and must rest on something.
	 */
	protected int canBeMoved(int x, int y, int z, int deltaX, int deltaY, boolean moving)
		{
		int newX = x + deltaX;
		int newY = y + deltaY;
		int newZ = z;
		int success = 0;
		int deltaZ = 0;
		
		// Is the new position inside the world?
		if (newX >= 0 && newX <= 31 && newY >= 0 && newY <= 31 && newZ >= 0 && newZ <= 8)
			{
			// Empty position to move to?
			if (crateWorld[newX][newY][newZ] == 0)
				{
				// Do we need to move the Mover instantly down Z axis?
				if (newZ > 0)
					{
					// Crate beneath the empty position, or are we trying to push it?
					if (crateWorld[newX][newY][newZ - 1] != 0 || moving)
						{
						success = 1;  // Move can be made
						}
					else  // There is nothing beneath this empty position, so we should drop down 1
						{
						// There should be a crate two levels below the new position
						if (newZ > 1 && crateWorld[newX][newY][newZ - 2] != 0)
							{
							success = 1;
							deltaZ = 4;
							}
						}
					}
				else
					success = 1;    // Move can be made along Z axis, as it is empty
				}
			else
				{
				// We have to move crate up Z axis... Nothing above it?
				if (crateWorld[newX][newY][newZ + 1] == 0 && !moving)
					{
					success = 1;
					deltaZ = 2;
					}
				}
			}
		
		// Is the block beneath the pushed crate empty?
		if (moving && crateWorld[x][y][z - 1] == 0)
			success = 0;
		
		return success + deltaZ;
		}

	/**
	 * Layers are drawn bottom up, and x and y are drawn from high to low, so nearer blocks
	 * overdraw farther ones.
	 */
	protected void paint(Graphics g)
		{
		int screenX, screenY;
		
		// Clear the sceen to black
		g.setColor(0x0);
		g.fillRect(0, 0, scrWidth, scrHeight);
		
		// Traverse each crate in the crateWorld
		for (int z = 0; z <= 8; z++)
			for (int x = 31; x >= 0; x--)
				for (int y = 31; y >= 0; y--)
					if (crateWorld[x][y][z] != 0)
						{
						// Convert X, Y, Z to screen X and Y
						int deltaX = blockX - x;
						// Positions are relative to the mover, so the mover always sits at the
						// screen centre.
						int deltaY = blockY - y;
						int deltaZ = blockZ - z;
						
						// Convert our 3D (Z,Y,X) co-ordinates into 2D isometric ones
						if (useLargeImages)
							{
							// For large images, deltaX 1 gives (centre+6, centre+3), and each
							// level below the mover adds 7 pixels down.
							screenX = (6 * -deltaY) + (6 *  deltaX) + scrXCentre;
							screenY = (3 * deltaX) + (3 * deltaY) + deltaZ * 7 + scrYCentre;
							}
						else
							{
							screenX = (4 * -deltaY) + (4 *  deltaX) + scrXCentre;
							screenY = (2 * deltaX) + (2 * deltaY) + deltaZ * 4 + scrYCentre;
							}
						
						// Only paint if we'll show on screen
						if (screenX > -6 && screenX < scrWidth + 6)
							if (screenY > -6 && screenY < scrHeight + 6)
								{
								// Draw a single Movers block at (X, Y, Z)
								if (crateWorld[x][y][z] == 1)
									g.drawImage(crate[viewAngle], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
								else if (crateWorld[x][y][z] == 2)
									g.drawImage(mover[viewAngle], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
							}
					}
		}
	
	// Unpack level binary data and store it in the 3D array
	static void unpackLevel(short[] levelData)
		{
		int j;
		int x = 0;  // X axis
		int y = 0;  // Y axis
		int z = 0;  // Z axis
		int c;
		
		// Bitmask array for Z axis
		int[] bitMask = {1, 2, 4, 8, 16, 32, 64, 128};
		
		// Temporary array to hold position of all movers & crates
		int[] worldArray = new int[768];
		
		// Initialise crateWorld
		crateWorld = new int[32][32][9];
		
		// Get Mover's starting position in X, Y and Z
		blockX = 23 - levelData[1];
		// Layout: [0..2] give the mover's Y, mirrored X and Z; [3..5] give the same for the end
		// block. RLE data starts at [6].
		blockY = levelData[0];
		blockZ = levelData[2];
		
		// Get Mover's destination in X, Y and Z
		endX = 23 - levelData[4];
		endY = levelData[3];
		endZ = levelData[5];
		
		// Start filling in the World array
		j = 0;
		
		// Start with the first compressed RLE block of data
		c = 6;
		do
			{
			// Get the current short from the level binary data
			short levelShort = levelData[c];
			
			// Depending on the value, process further shorts
			if (levelShort == 0x0091)
				{
				// 0x0091 is followed by a value and a count, e.g. 0x0091, 0, 10 gives ten empty
				// columns.
				c++;
				short rleRunType = levelData[c];
				c++;
				short rleRunSize = levelData[c];
				
				// Write however many blocks were specified by the RLE code
				for (short k = 1; k <= rleRunSize; k++)
					{
					worldArray[j] = rleRunType;
					j++;
					}
				
				// Now move to the next part of the level binary data
				c++;
				}
			else
				{
				// A non-RLE short, process like normal
				worldArray[j] = levelShort;
				j++;
				c++;
				}
			}
		while (j <= 767);
		
		// Unpack the 768 shorts that tell us where all the movable blocks are
		j = 0;
		// 768 = 24 x 32 columns, with x filled from 23 down to 0. Each value is a bitmask of
		// levels 0..7, e.g. 5 puts crates at levels 0 and 2. X 24..31 and level 8 stay empty.
		x = 23;
		do
			{
			y = 0;
			do
				{
				z = 0;
				do
					{
					if ((bitMask[z] & worldArray[j]) != 0)
						crateWorld[x][y][z] = 1;  // Crate
					else
						crateWorld[x][y][z] = 0;  // No crate
					z++;
					}
				while (z <= 7);
				
				y++;
				j++;
				}
			while (y <= 31);
			
			x--;
			}
		while (x >= 0);
		
		// Place Mover and destination markers
		crateWorld[blockX][blockY][blockZ] = 2;
		// The end block is stored as 2, so it draws with the mover image.
		crateWorld[endX][endY][endZ] = 2;
		}
}
