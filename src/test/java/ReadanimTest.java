import static org.junit.jupiter.api.Assertions.* ;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test writes a page with its PARAMS (encoded by ../shared/params.py) in a temporary folder,
// beside a copy of the example's logo.png, opens it in AppletHost's window and paints the applet
// on the event thread into an image.
class ReadanimTest
	{
	static final int WHITE = 0xffffff, RED = 0xff0000, ORANGE = 0xff4000, BLUE = 0x0000ff, GRAY = 0x808080, LOGO = 0x2a6fdb ;

	// strings "Aé&<" at (2,12), "Serif", ":" with system font 3; image logo.png; colors white,
	// orange, blue, gray; fonts Serif bold 12 in orange, system font 3 italic 20 in blue; a root
	// sprite (type 0, 1 state) with 13 cells: blue FILL 20x20 at (0,0) layer 1, orange FILL 10x10
	// at (5,5) layer 0, then each 20x20 at y 0 every 30 pixels: BOX, OVAL, CIRC, LINE in orange,
	// RAISED, SUNK in gray; the 16x16 image at (0,30), and at (30,30) scaled by 200 in column 5;
	// STRING 0 in font 0 at (70,30); at (110,30) a sprite with origin (4,4) holding the orange
	// FILL at (4,4); the blue FILL at (-5,60)
	static final String DRAW = "'%0+A`%`2`4##)Serif##%:'$,logo.png(y0y0y0y0g###y0r*r*r*%$$-$%%5%112$/#$1##1##%##$##'))###(D#%##)c#'##*t(#(##+j*#)##,t+#*##-j-#+##.#D,#$.DD-#)j.##/t'D.##0t)D/##% )c0##%(88%'(..$()88$)*88$*+88$+'88$,,88'--88'.$44#/%D4$##0/#$$(($##'((#" ;
	// images "#img\\logo.png" and "missing.png"; an empty root sprite
	static final String LOADING = "#%1#img\\logo.png/missing.png$y0y0y0#$$##/#$####" ;
	// image "zz:logo.png", an unknown protocol; an empty root sprite
	static final String BAD_IMAGE = "#$/zz:logo.png$y0y0y0#$$##/#$####" ;
	// root type 0 with 3 states: a red 10x10 square whose x steps 0, 20, 40; at (0,20) a type 1
	// sprite with 2 states; two blue 5x5 squares at (60,0) with keyframes x 90, y 20, scale 200 at
	// state 2, the first with the loop bit
	static final String ANIMATION = "##'y0y0y0y0####y0#)))$/#'(##(#%%###$$8%$N##'#8$$'(c#%%$t(%%8%)j.#'(c#'%$t(%%8%)j.##%(..$'/$%$##$##(###(())%" ;
	// root type 0 with 4 states: a red 10x10 square whose x steps 0, 20, 40, 60, with action 13
	// (go to frame 3) at state 1, no stop flag
	static final String ACTION_ON_STATE = "##%y0y0y0y0###''$$/#($##$#(%###$$8%$N'$c$(1##%(..$" ;
	// root type 0 with 1 state: 20x20 red squares in a type 4 sprite (2 states) at (0,0), a type 3
	// sprite (4 states) at (40,0), and the same type 3 at (70,0) in a cell with action 6 and the
	// stop flag
	static final String BUTTONS = "##%y0y0y0y0###)))$/#$'##'##%#####'N#$%$'t'#%#(*##%/(%$##$##(###'/'($##$##(###((88$" ;
	// root type 0 with 2 states: a type 2 sprite at x 0, 40, 80, 120 in both states and at x 160
	// in state 1 only (source 0 in state 0); the sprite: a red 10x10 square at layer 0 over a blue
	// 30x30 one at layer 1
	static final String MANY = "##'y0y0y0y0####y0#))+$/#%)##)##%#####%N#$##%j(#%##%j*#'#$#j,#($#%##%/%$%##%##'#####(##$'(..$((DD%" ;
	// strings 0-2 "r" "suite.html" "_blank", 5 "son.wav", 6-8 "a" "http://www.example.org/b.html"
	// "top"; root type 2 with 6 states: 10x10 squares every 20 pixels at y 0, with the stop flag
	// and the actions next (5), previous (7), go to 2 (12), return to 5 (1015), open relative
	// (-10), open absolute (-16), sound (-5015), sound off (-10010); at (0,20) a type 0 sprite
	// with 3 states and squares every 20 pixels: pause (1), play (2), the root's next frame (8)
	static final String ACTIONS = "-##$r##.suite.html##*_blank########+son.wav##$a##Chttp://www.example.org/b.html##'top#%y0y0y0####((0$/%*-##-%$%####()%$%8#$#(+%$%N#%#(0%$%c#'#(yX%$%j(#(#( .%$%j)#)#( 4%$%j*#*#( yt0%$%j+#+#( tj?##'#8,##%(..$'/#''##'%$%####($%$%8#$#(%%$%N#%#(," ;

	@TempDir
	Path dir ;
	readanim applet ;

	void open( String params, int width, int height ) throws Exception
		{
		Files.copy( Path.of( "example/logo.png" ), dir.resolve( "logo.png" ) ) ;
		Files.writeString( dir.resolve( "index.html" ), "<APPLET code=readanim.class width=" + width + " height='" + height
			+ "'>\n<Param name=\"PARAMS\" value=\"" + params + "\">\n</APPLET>\n" ) ;
		applet = new AppletHost( dir.resolve( "index.html" ).toUri().toURL() ).open() ;
		}

	// no stop() here: Thread.stop() can land while the animation thread holds the event queue's
	// lock in repaint(); once the window is gone, that thread repaints nothing
	@AfterEach
	void close()
		{
		if( applet != null )
			((Frame)applet.getParent()).dispose() ;
		}

	// then runs on the event thread right after the paint, before the animation thread paints again
	BufferedImage paint( Runnable then ) throws Exception
		{
		BufferedImage image = new BufferedImage( applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB ) ;
		EventQueue.invokeAndWait( () -> { applet.paint( image.getGraphics() ) ; then.run() ; } ) ;
		return image ;
		}

	BufferedImage paint() throws Exception
		{
		return paint( () -> {} ) ;
		}

	BufferedImage paintLoaded() throws Exception
		{
		for( int i = 0; i < 200 && !applet.loaded; i++ )
			{
			paint() ;
			Thread.sleep( 10 ) ;
			}
		return paint() ;
		}

	void mouse( int id, int x, int y ) throws Exception
		{
		EventQueue.invokeAndWait( () -> applet.dispatchEvent( new MouseEvent( applet, id, 0, 0, x, y, 1, false ) ) ) ;
		}

	// press and release over (x,y), then one more paint to apply the state that an action queued
	void click( int x, int y ) throws Exception
		{
		mouse( MouseEvent.MOUSE_MOVED, x, y ) ;
		mouse( MouseEvent.MOUSE_PRESSED, x, y ) ;
		paint() ;
		mouse( MouseEvent.MOUSE_RELEASED, x, y ) ;
		paint() ;
		paint() ;
		}

	static int rgb( BufferedImage image, int x, int y )
		{
		return image.getRGB( x, y ) & 0xffffff ;
		}

	static int count( BufferedImage image, int color )
		{
		int n = 0 ;
		for( int x = 0; x < image.getWidth(); x++ )
			for( int y = 0; y < image.getHeight(); y++ )
				if( rgb( image, x, y ) == color )
					n++ ;
		return n ;
		}

	// cell 0 of the instance holds its state in [7] and its pause flag in [11]
	short[] instance( int source, int instance )
		{
		return applet.spriteCells[source][instance][0] ;
		}

	@Test
	void decodesParams() throws Exception
		{
		open( DRAW, 240, 80 ) ;
		paint() ;
		assertEquals( "Aé&<", applet.stringTable[0] ) ;
		assertArrayEquals( new int[] { 2, 12 }, applet.offsets[0] ) ;
		assertEquals( "logo.png", applet.imageNames[0] ) ;
		assertEquals( new Color( 255, 64, 0 ), applet.colors[1] ) ;
		assertEquals( new Font( "Serif", Font.BOLD, 12 ), applet.fonts[0] ) ;
		assertEquals( new Font( readanim.fontNames[3], Font.ITALIC, 20 ), applet.fonts[1] ) ;
		assertArrayEquals( new int[] { 3, 20, 20, 1 }, applet.spriteDefs[7] ) ;
		// SPRITE, type 0, 1 state, 13 cells, 13 slot rows, highest layer 12, 5 instances
		assertArrayEquals( new int[] { 11, 0, 0, 1, 13, 13, 12, 5, 0, 0, 0, 0 }, applet.spriteDefs[1] ) ;
		assertEquals( 4, applet.spriteDefs[12][10] ) ;
		assertEquals( 200, applet.frameData[9][0][5] ) ;
		assertEquals( -5, applet.frameData[12][0][1] ) ;
		}

	@Test
	void showsTheLoadingScreenWhileAnImageIsMissing() throws Exception
		{
		// a name written with a backslash, where the file separator is one too
		Files.createDirectories( dir.resolve( "img" ) ) ;
		Files.copy( Path.of( "example/logo.png" ), dir.resolve( "img/logo.png" ) ) ;
		String separator = System.getProperty( "file.separator" ) ;
		System.setProperty( "file.separator", "\\" ) ;
		try { open( LOADING, 200, 60 ) ; }
		finally { System.setProperty( "file.separator", separator ) ; }
		BufferedImage image = paint() ;
		for( int i = 0; i < 200 && rgb( image, 0, 0 ) != LOGO; i++ )
			{
			Thread.sleep( 10 ) ;
			image = paint() ;
			}
		assertEquals( LOGO, rgb( image, 0, 0 ) ) ;
		// 1 of 2 images: the bar from x 12 is (200-16)/2 = 92 pixels wide
		assertEquals( 0, rgb( image, 103, 25 ) ) ;
		assertEquals( WHITE, rgb( image, 104, 25 ) ) ;
		assertFalse( applet.loaded ) ;
		}

	@Test
	void showsTheErrorScreenForAnImageNameThatIsNoAddress() throws Exception
		{
		open( BAD_IMAGE, 300, 140 ) ;
		paint() ;
		BufferedImage image = paint() ;
		// the messages in the graphics' own white on black, with no loading screen's white ground
		assertEquals( 0, rgb( image, 1, 1 ) ) ;
		assertTrue( count( image, WHITE ) > 100 ) ;
		}

	@Test
	void drawsEachPrimitiveWithLayerZeroOnTop() throws Exception
		{
		open( DRAW, 240, 80 ) ;
		BufferedImage image = paintLoaded() ;
		assertEquals( ORANGE, rgb( image, 7, 7 ) ) ;
		assertEquals( BLUE, rgb( image, 17, 17 ) ) ;
		assertEquals( ORANGE, rgb( image, 30, 10 ) ) ;	// BOX: its edge, not its inside
		assertEquals( WHITE, rgb( image, 40, 10 ) ) ;
		assertEquals( ORANGE, rgb( image, 70, 10 ) ) ;	// OVAL
		assertEquals( ORANGE, rgb( image, 90, 10 ) ) ;	// CIRC: its edge, not its inside
		assertEquals( WHITE, rgb( image, 100, 10 ) ) ;
		assertEquals( ORANGE, rgb( image, 130, 10 ) ) ;	// LINE from (120,0) to (140,20)
		assertEquals( GRAY, rgb( image, 160, 10 ) ) ;	// RAISED
		assertEquals( GRAY, rgb( image, 190, 10 ) ) ;	// SUNK
		assertEquals( LOGO, rgb( image, 1, 31 ) ) ;		// IMAGE 16x16
		assertEquals( WHITE, rgb( image, 20, 31 ) ) ;
		assertEquals( LOGO, rgb( image, 61, 31 ) ) ;	// IMAGE scaled to 32x32
		assertTrue( count( image.getSubimage( 70, 30, 30, 16 ), ORANGE ) > 20 ) ;
		// the child at (110,30) plus its origin (4,4), its FILL at (4,4) less that origin
		assertEquals( ORANGE, rgb( image, 114, 34 ) ) ;
		assertEquals( WHITE, rgb( image, 112, 36 ) ) ;
		assertEquals( WHITE, rgb( image, 116, 32 ) ) ;
		assertEquals( BLUE, rgb( image, 14, 62 ) ) ;
		assertEquals( WHITE, rgb( image, 16, 62 ) ) ;
		}

	@Test
	void animatesStatesAndInterpolatesKeyframes() throws Exception
		{
		open( ANIMATION, 100, 40 ) ;
		Set<Integer> drawn = new HashSet<>() ;
		for( int i = 0; i < 9; i++ )
			{
			int[] states = new int[2] ;
			BufferedImage image = paint( () -> { states[0] = instance( 1, 0 )[7] ; states[1] = instance( 3, 0 )[7] ; } ) ;
			int shown = (states[0] + 2) % 3 ;	// the root stepped on after drawing
			assertEquals( RED, rgb( image, 20 * shown + 5, 5 ) ) ;
			assertEquals( shown % 2, states[1] ) ;
			drawn.add( shown ) ;
			}
		assertEquals( Set.of( 0, 1, 2 ), drawn ) ;
		assertEquals( 100, applet.tempo ) ;
		// state 1, between the keyframes at 0 and 2: halfway with the loop bit, held without it
		short[] looped = applet.frameData[2][1], stepped = applet.frameData[3][1] ;
		assertArrayEquals( new int[] { 75, 10, 100, 60, 0, 0 }, new int[] { looped[1], looped[2], looped[5], stepped[1], stepped[2], stepped[5] } ) ;
		}

	@Test
	void goesIdleUntilAMouseEventAndButtonsFollowThePointer() throws Exception
		{
		open( BUTTONS, 100, 40 ) ;
		paint() ;
		paint() ;
		assertEquals( 50, applet.tempo ) ;
		mouse( MouseEvent.MOUSE_MOVED, 10, 10 ) ;
		assertEquals( 100, applet.tempo ) ;
		paint() ;
		assertEquals( 1, instance( 2, 0 )[7] ) ;
		mouse( MouseEvent.MOUSE_MOVED, 50, 10 ) ;
		paint() ;
		assertEquals( 0, instance( 2, 0 )[7] ) ;
		assertEquals( 1, instance( 3, 0 )[7] ) ;
		mouse( MouseEvent.MOUSE_PRESSED, 50, 10 ) ;
		paint() ;
		assertEquals( 2, instance( 3, 0 )[7] ) ;
		mouse( MouseEvent.MOUSE_RELEASED, 50, 10 ) ;
		paint() ;
		assertEquals( 1, instance( 3, 0 )[7] ) ;
		mouse( MouseEvent.MOUSE_EXITED, 50, 10 ) ;
		paint() ;
		assertEquals( 0, instance( 3, 0 )[7] ) ;
		assertEquals( 3, instance( 3, 1 )[7] ) ;
		}

	@Test
	void actionWithoutStopFlagFiresWhenItsStateIsReached() throws Exception
		{
		open( ACTION_ON_STATE, 80, 20 ) ;
		Set<Integer> drawn = new HashSet<>() ;
		for( int i = 0; i < 12; i++ )
			{
			BufferedImage image = paint() ;
			for( int s = 0; s < 4; s++ )
				if( rgb( image, 20 * s + 5, 5 ) == RED )
					drawn.add( s ) ;
			}
		assertEquals( Set.of( 0, 1, 3 ), drawn ) ;
		}

	@Test
	void frameActionsWithStopFlagFireOnRelease() throws Exception
		{
		open( ACTIONS, 200, 40 ) ;
		paint() ;
		short[] root = instance( 1, 0 ) ;
		click( 5, 5 ) ;
		assertEquals( 1, root[7] ) ;
		click( 25, 5 ) ;
		click( 25, 5 ) ;
		assertEquals( 5, root[7] ) ;
		click( 5, 5 ) ;
		assertEquals( 0, root[7] ) ;
		click( 65, 5 ) ;	// return to 5, paused
		assertArrayEquals( new int[] { 5, 1 }, new int[] { root[7], root[11] } ) ;
		click( 45, 5 ) ;	// go to 2, playing
		assertArrayEquals( new int[] { 2, 0 }, new int[] { root[7], root[11] } ) ;
		click( 45, 25 ) ;	// the child's cell moves the root on
		assertEquals( 3, root[7] ) ;
		click( 5, 25 ) ;	// pauses the child
		short paused = instance( 3, 0 )[7] ;
		paint() ;
		paint() ;
		assertEquals( paused, instance( 3, 0 )[7] ) ;
		click( 25, 25 ) ;
		assertEquals( 0, instance( 3, 0 )[11] ) ;
		}

	@Test
	void readNumberSkipsFiveCharactersAndReadsSignsAndBase20() throws Exception
		{
		readanim reader = new readanim() ;
		reader.paramData = "#%'=?ai l$j$" ;
		int[] numbers = new int[9] ;
		for( int i = 0; i < 9; i++ )
			numbers[i] = reader.readNumber() ;
		assertArrayEquals( new int[] { 0, 2, 3, 24, 25, 58, 66, -22, 20 }, numbers ) ;
		}

	@Test
	void opensAnAddressThroughTheHost() throws Exception
		{
		open( ACTIONS, 200, 40 ) ;
		paint() ;
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		PrintStream console = System.out ;
		System.setOut( new PrintStream( out, true ) ) ;
		try
			{
			click( 85, 5 ) ;
			click( 105, 5 ) ;
			}
		finally
			{
			System.setOut( console ) ;
			}
		assertEquals( List.of( "showDocument " + dir.resolve( "suite.html" ).toUri().toURL() + " _blank",
				"showDocument http://www.example.org/b.html top" ),
			out.toString().lines().filter( line -> line.startsWith( "showDocument" ) ).toList() ) ;
		}

	@Test
	void playsAndDropsASound() throws Exception
		{
		open( ACTIONS, 200, 40 ) ;
		paint() ;
		click( 125, 5 ) ;
		assertNotNull( applet.ac ) ;
		click( 145, 5 ) ;
		assertNull( applet.ac ) ;
		}

	@Test
	void instancesKeepTheirLayersWhenTheTableGrows() throws Exception
		{
		open( MANY, 200, 40 ) ;
		for( int i = 0; i < 12; i++ )
			{
			BufferedImage image = paint() ;
			for( int x = 0; x < 160; x += 40 )
				{
				assertEquals( RED, rgb( image, x + 5, 5 ) ) ;
				assertEquals( BLUE, rgb( image, x + 20, 20 ) ) ;
				}
			}
		// the instance that cell 4 frees in state 0 is taken again in state 1: one growth, to 10
		assertEquals( 10, applet.spriteDefs[2][7] ) ;
		}

	@Test
	void stopEndsTheThreadAndStartMakesANewOne() throws Exception
		{
		open( BUTTONS, 100, 40 ) ;
		paint() ;
		paint() ;
		Thread.sleep( 200 ) ;	// idle, so the animation thread only sleeps when it is stopped
		Thread thread = applet.animThread ;
		applet.stop() ;
		thread.join( 1000 ) ;
		assertFalse( thread.isAlive() ) ;
		assertEquals( 0, rgb( paint(), 90, 30 ) ) ;	// nothing drawn: the ground would be white
		applet.start() ;
		assertEquals( WHITE, rgb( paint(), 90, 30 ) ) ;
		assertTrue( applet.animThread.isAlive() ) ;
		}
	}
