import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Plays the Movers MIDlet in MicroEmulator's headless phone

public class MoversTest
{
	// Colour of the mover placeholder images
	static final int MOVER_COLOUR = 0x30C030;
	
	static Movers midlet;
	static Display display;
	static GameScreen game;
	
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// Start the MIDlet once, as the phone does, and wait for the title
		Headless.main(new String[] {"--usesystemclassloader", "Movers"});
		midlet = (Movers) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// Wait up to 200 × 25 ms = 5 s for the title to appear.
		for (int i = 0; i < 200 && display.getCurrent() == null; i++)
			Thread.sleep(25);
		assertSame(midlet.titleScreen, display.getCurrent());
		game = midlet.gameScreen;
	}
	
	// Choose Start on the title with the given level next
	static void play(int level)
	{
		// Setting level directly skips the title, and commandAction runs on the test thread.
		midlet.level = level;
		midlet.commandAction(midlet.startCommand, midlet.titleScreen);
	}
	
	static void press(int gameAction)
	{
		// Each key is released again, so no held key carries over into the next move.
		game.keyPressed(game.getKeyCode(gameAction));
		game.keyReleased(game.getKeyCode(gameAction));
	}
	
	// Move while Fire is held
	static void push(int gameAction)
	{
		// Fire stays held across the whole move and is released only afterwards.
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		press(gameAction);
		game.keyReleased(game.getKeyCode(Canvas.FIRE));
	}
	
	// The display changes screen on the emulator's thread
	static void assertShows(Displayable screen) throws InterruptedException
	{
		// Wait up to 200 × 10 ms = 2 s.
		for (int i = 0; i < 200 && display.getCurrent() != screen; i++)
			Thread.sleep(10);
		assertSame(screen, display.getCurrent());
	}
	
	static void assertMover(int x, int y, int z)
	{
		assertEquals("mover X", x, GameScreen.blockX);
		assertEquals("mover Y", y, GameScreen.blockY);
		assertEquals("mover Z", z, GameScreen.blockZ);
		// The mover's own cell holds 2, while crates hold 1.
		assertEquals(2, GameScreen.crateWorld[x][y][z]);
	}
	
	static int centreColour()
	{
		Image image = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, game.getWidth() / 2, game.getHeight() / 2, 1, 1);
		// The mask drops the alpha byte, leaving only RGB to compare.
		return rgb[0] & 0xFFFFFF;
	}
	
	@Test
	public void startShowsLevelOneAndBackTheTitle() throws Exception
	{
		play(0);
		assertShows(game);
		// Level 0 stores 11 as 23 - X, so X = 23 - 11 = 12.
		assertMover(12, 0, 1);
		// The phone is 176 pixels wide: the large images
		assertTrue(GameScreen.useLargeImages);
		assertEquals(MOVER_COLOUR, centreColour());
		midlet.commandAction(midlet.backCommand, game);
		assertShows(midlet.titleScreen);
	}
	
	@Test
	public void eachLevelSolvesToTheNextThenTheTitle() throws Exception
	{
		play(0);
		// The end block of level 0 is at Y 6, six steps right from Y 0.
		for (int i = 0; i < 6; i++)
			press(Canvas.RIGHT);
		assertEquals(1, midlet.level);
		assertShows(game);
		assertMover(12, 0, 1);
		
		// Level 1 starts at Y 0: one push reaches Y 1, then three steps reach the end at Y 4.
		push(Canvas.RIGHT);
		for (int i = 0; i < 3; i++)
			press(Canvas.RIGHT);
		assertEquals(2, midlet.level);
		assertShows(game);
		assertMover(12, 0, 3);
		
		// Level 2: two pushes reach Y 2, then three steps reach the end at Y 5.
		push(Canvas.RIGHT);
		push(Canvas.RIGHT);
		for (int i = 0; i < 3; i++)
			press(Canvas.RIGHT);
		assertEquals(0, midlet.level);
		assertShows(midlet.titleScreen);
	}
	
	@Test
	public void pushingMovesRestsOrDropsCrates()
	{
		// Without Fire the mover climbs onto the crate
		play(1);
		press(Canvas.RIGHT);
		assertMover(12, 1, 2);
		assertEquals(1, GameScreen.crateWorld[12][1][1]);
		
		// With Fire the crate moves one step and the mover follows
		play(1);
		// Fire stays held across both presses, so each press pushes.
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		press(Canvas.RIGHT);
		assertEquals(1, GameScreen.crateWorld[12][2][1]);
		assertMover(12, 1, 1);
		
		// A crate with the wall behind it stays, the mover climbs onto it
		press(Canvas.RIGHT);
		game.keyReleased(game.getKeyCode(Canvas.FIRE));
		assertEquals(1, GameScreen.crateWorld[12][3][1]);
		assertMover(12, 2, 2);
		assertEquals(1, GameScreen.crateWorld[12][2][1]);
		
		// Pushed off the floor, the crate falls out of the world
		play(1);
		press(Canvas.UP);
		press(Canvas.RIGHT);
		push(Canvas.DOWN);
		assertMover(12, 1, 1);
		// Column Y 1 at X 11 is empty on every layer, Z 0 to 8.
		for (int z = 0; z <= 8; z++)
			assertEquals(0, GameScreen.crateWorld[11][1][z]);
		
		// Pushed over a gap, the crate slides down and rests in it
		play(2);
		push(Canvas.RIGHT);
		push(Canvas.RIGHT);
		assertMover(12, 2, 3);
		assertEquals(1, GameScreen.crateWorld[12][3][1]);
		assertEquals(0, GameScreen.crateWorld[12][3][2]);
		assertEquals(0, GameScreen.crateWorld[12][3][3]);
	}
	
	@Test
	public void noClimbOntoTwoCratesNorDropOfTwo()
	{
		play(0);
		press(Canvas.RIGHT);
		press(Canvas.UP);
		assertMover(12, 1, 1);
		
		press(Canvas.RIGHT);
		press(Canvas.RIGHT);
		assertMover(12, 3, 3);
		press(Canvas.UP);
		assertMover(12, 3, 3);
	}
	
	@Test
	public void gameKeysTurnTheLevelAQuarterAndBack()
	{
		play(0);
		// A block on the top layer, as an end block with Z 8, turns with the rest
		GameScreen.crateWorld[12][6][8] = 2;
		// Copy each Z column, so the snapshot stays as it was even if the turn rewrites the arrays
		// in place.
		int[][][] before = new int[32][32][];
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				before[x][y] = (int[]) GameScreen.crateWorld[x][y].clone();
		int angle = game.viewAngle;
		
		press(Canvas.GAME_A);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				for (int z = 0; z <= 8; z++)
					assertEquals(before[x][y][z], GameScreen.crateWorld[y][31 - x][z]);
		assertMover(0, 19, 1);
		assertEquals(6, GameScreen.endX);
		assertEquals(19, GameScreen.endY);
		// The mask wraps the angle from 3 back to 0.
		assertEquals((angle + 1) & 3, game.viewAngle);
		
		press(Canvas.GAME_B);
		assertTrue(java.util.Arrays.deepEquals(before, GameScreen.crateWorld));
		assertEquals(angle, game.viewAngle);
	}
	
	@Test
	public void smallImagesPaintTheMoverAtTheCentre() throws Exception
	{
		// Images change while the game screen is hidden, as the MIDlet changes them
		play(0);
		midlet.commandAction(midlet.backCommand, game);
		assertShows(midlet.titleScreen);
		GameScreen.loadImages(false);
		try
		{
			assertEquals(MOVER_COLOUR, centreColour());
		}
		finally
		{
			// Restore the large images so later tests see the 176-pixel phone's state.
			GameScreen.loadImages(true);
		}
	}
}
