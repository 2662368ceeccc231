/*
 * Reads one encoded PARAMS applet parameter describing strings, image files, colors, fonts and a
 * tree of drawing definitions, then animates and draws that tree into an off-screen buffer. paint
 * drives everything: it parses the parameter once, waits for the images to load, turns queued
 * mouse input into the current pointer position, and draws from the root definition. drawSprite
 * and drawSlots share one flag: a first hit-testing pass visits layers front to back, and a render
 * pass draws them back to front. runAction changes a sprite's state by leaving a pending value
 * that the next drawSprite applies. A background thread keeps repainting at the tempo interval
 * until paint marks the scene idle.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;

public class readanim extends Applet implements Runnable
	{
	boolean debugMode = false ;
	
	/**
	 * Set whenever a sprite reloads its cells for a new state or a hover or click sets a button
	 * state; if it stays false and no click is queued, paint lets repainting stop.
	 */
	boolean redrawNeeded = false ;
	
	/**
	 * System font names; a font name of ':' followed by an encoded number picks an entry from this
	 * list.
	 */
	static String fontNames[] ;
	
	boolean loaded ;
	boolean running = true ;

	/**
	 * Encoded text being parsed; textPos is the read cursor that readNumber and readStrings
	 * advance, and buffer is scratch space for decoded strings, dropped once parsing ends.
	 */
	String 	paramData ;
	int	 	textPos ;
	char	buffer[] ;
	int		bufferLength ;

	int sheetCount;
	/**
	 * frameData[set][state][column] holds one cell's values per state: column 0 the child
	 * definition index, 1 and 2 x and y, 3 a slotTable row, 4 an action code, 5 a scale percent.
	 */
	short frameData[][][] ;
	int frameSetCount ;
	int frameIndex ;
	/**
	 * Flags per frame set, from bit 0 and from values above 1 of the flags number read in
	 * readSprite.
	 */
	boolean loopFlags[] ;
	boolean stopFlags[] ;

	URL 	baseUrl ;
	Image 	offscreenImage 	;
	Graphics offscreenGraphics ;
	/**
	 * Applet width and height, captured on the first paint that creates the buffer.
	 */
	int lgEcr, htEcr ;

	Thread animThread ;
	/**
	 * Sleep time of the repaint thread in milliseconds; the value 50 also means idle, and run
	 * skips repaint while it holds.
	 */
	public long tempo ;

	boolean ready = true ;
	boolean initialized ;

	String[]	stringTable ;
	/**
	 * Per-string x,y offsets, read only for stringTable, used when a STRING primitive draws each
	 * line.
	 */
	int[][]		offsets ;
	int			stringCount ;
	String[]	imageNames ;
	int			imageCount ;
	Image[]		images ;
	int[][]		imageSizes ;
	/**
	 * Index of the last image whose name began with '#'; only that image is drawn at the origin
	 * during loading.
	 */
	int			transparentIndex = -1 ;
	
	// caracteres codes dans PARAMS par '`' suivi de leur indice
	char 		accentChars[] = {   '\u00e0',
									'\u00e2',
									'\u00e9',
									'\u00e8',
									'\u00ea',
									'\u00eb',
									'\u00ee',
									'\u00ef',
									'\u00f4',
									'\u00f6',
									'\u00f9',
									'\u00fb',
									'\u00fc',
									'\u00e7',
									'&',
									'>',
									'<',
									'`',
									'"',
									'\u00b0',
	} ;

	Color[]		colors ;
	int			colorCount ;
	/**
	 * Per font: [0] stringTable index of the name, [1] color index, [2] size minus 3, [3] style.
	 */
	int[][]		fontSpecs ;
	int			fontCount ;
	Font[]		fonts ;

	/**
	 * First definition read; paint draws from it, and root-targeted actions act on its instance 0.
	 */
	int			rootIndex = -1 ;
	int			lastIndex ;

	int spriteCount ;
	int actionCount ;
	int spareCount ;
	short maxSlot ;
	int nextSlotRow ;
	int stateCount ;
	int spriteOrder[] ;
	int passCount = 4 ;
	/**
	 * Per definition index: for primitives the opcode followed by its arguments; for sprites a
	 * 12-int record with [2] type, [3] state count, [4] cell count, [5] slot rows, [6] highest
	 * layer, [7] instance count, [8] free-list head, [10] and [11] origin.
	 */
	int spriteDefs[][] ;
	/**
	 * Free-list links per sprite: entry k is the next free instance after k, or -1 at the end.
	 */
	int spareIndices[][] ;
	/**
	 * Per sprite, the frameData index of each cell, or -1 for an empty cell.
	 */
	short spriteFrames[][] ;
	/**
	 * slotTable[sprite][row] holds {layer, cell index}; column 3 of frameData stores the row.
	 */
	short slotTable[][][] ;
	/**
	 * spareTable[sprite][instance] maps each layer to the slotTable row drawn there, or -1.
	 */
	short spareTable[][][] ;
	/**
	 * spriteCells[sprite][instance][cell] holds 12 shorts: [1]..[6] mirror frameData columns 0..5;
	 * cell 0 also keeps [7] current state, [9] last loaded state, [10] pending state and [11]
	 * pause flag; [8] is the child instance.
	 */
	short spriteCells[][][][] ;
	short cellBuffer[][] ;
	
	int timeLimit = 1000 ;

	// nombre de valeurs lues pour chaque code d'operation
	static int opArgCounts[] = { 1, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 12, 1, 1, 1 } ;

	// codes des primitives graphiques
	final static int IMAGE        	= 1 ;
	final static int STRING       	= 2 ;
	final static int LINE         	= 3 ;
	final static int FILL         	= 4 ;
	final static int BOX          	= 5 ;
	final static int OVAL         	= 6 ;
	final static int CIRC         	= 7 ;
	final static int RAISED       	= 8 ;
	final static int SUNK         	= 9 ;
	final static int SPRITE			= 11 ;

	// codes d'action remplaces par une action sur le sprite racine
	int actionCodes[] =
		{
		0,0,0,1,2,0,0,0,5,7,
		0,0,0,0,0,0,10,11,12,13,
		14,15,0,0,0,0,0,0,0,0
		} ;

	/**
	 * Target of the latest runAction, replaced by the root's instance 0 for root-targeted codes.
	 */
	int currentSprite ;
	int currentFrame ;

	public void init()
		{
		System.out.println( "démarrage de 'readanim'" ) ;
		
		tempo = 100 ;
		loaded 				= false ;
		initialized 		= true ;
		
		// Loaded once into a static field, so a ':' font reference can index it during parsing.
		fontNames = Toolkit.getDefaultToolkit().getFontList() ;
		}

	public void start()
		{
		running = true ;
		}

	/**
	 * Calls paint directly, skipping the background clear that AWT's default update performs; the
	 * off-screen buffer already covers the whole area.
	 */
	public void update( Graphics g )
		{
		paint( g ) ;
		}

	/**
	 * Re-entry guard for paint; each normal return path resets it.
	 */
	private boolean busy = false ;
	private int errorCode ;
	private String[][]
	errorMessages = {
	{
	/* 0 */	"chargement d'images impossible",
	"veuillez contacter 'contact@mail.example'",
	"",
	"Pour ceux qui connaissent java : ",	
	"    getImage(getDocumanetBase(),nomImage)",
	"        => retourne 'null'...",
	"    Pourtant cette ligne fonctionne bien lors du test",
	"    et l'image existe : ",
	
	},
	{
	/* 1 */	"chargement d'images impossible",
	"veuillez contacter 'contact@mail.example'",
	"",
	"Pour ceux qui connaissent java : ",	
	"    getImage(getDocumanetBase(),nomImage)",
	"    génère une 'securityException'",
	"    Pourtant l'image existe : " }
	}
	;
	int pendingCount ;
	private String errorDetail ;
 

	public void paint( Graphics g )
		{
		int errL ;
		int i,y ;
		
		// errorCode 1 or 2 selects a row of errorMessages, drawn 14 pixels apart, followed by the
		// failing image name.
		if( errorCode > 0 )
			{
			errL = errorMessages[errorCode-1].length ;
			y = 10 ;
			for( i = 0; i < errL; i++ )
				{
				g.drawString( errorMessages[errorCode-1][i], 10, y ) ;
				y += 14 ;
				}
				
			if (errorDetail != null)
				g.drawString( "        => '" + errorDetail + "'", 10, y ) ;
			// Setting the idle tempo keeps run from scheduling further repaints.
			tempo = 50 ;
			return ;
			}
			
		if( running == false )
			return ;
		if( busy == true )
			return ;
		
		busy = true ;
		
		// The repaint thread starts lazily on the first paint and is created again after stop
		// clears it.
		if( animThread == null )
			{
			animThread = new Thread( this ) ;
			animThread.start() ;
			}
		
		// Parsing runs only once, while paramData is still null; the sections must appear in
		// exactly this order in the parameter.
		if( paramData == null )
			{
			if( (paramData = getParameter( "PARAMS" )) == null ) //READ CHAINES D'INITIALISATION
				{
				System.out.println( "parama == null" ) ;
				busy = false ;
				return ;
				}
			textPos	= 0 ;
			buffer	= new char[10000] ;
			
			stringTable		= readStrings( true );//READ TEXTE DES FONTES => READ CHAINES D'INIT + TEXTE
			imageNames		= readStrings( false );//READ NOMES DES IMAGES
			// readStrings leaves stringCount set even when it returns null, so an empty list gives
			// zero images.
			imageCount		= stringCount ;

			if( imageCount >= 0 )
				{
				images			= new Image[imageCount];
				imageSizes		= new int[imageCount][2];
				}
		
			// Each color is three numbers, red, green and blue; colors[0] later fills the
			// background.
			colorCount	= readNumber() ;//READ NOMBRE CNOULEURS
			if( colorCount >= 0 )
				{
				colors			=  new Color[colorCount] ;
				for( i = 0; i< colorCount; i++ )
					colors[i] = new Color( readNumber(), readNumber(), readNumber() ) ;
				}	
			fontCount = readNumber() ;
			loadingFonts = true ;
			if( fontCount >= 0 )
				{
				fontSpecs	= new int[fontCount][] ;
				fonts		= new Font[fontCount] ;
					
				for( i = 0; i < fontCount; i++ )
					{
					// Starting at index 0 fills all four entries of the font record.
					int fontSpec[] = readInts( 4,0 ) ; //LIS INFOS FONT
					
					System.out.println( "   new font[" + i + "](" + stringTable[fontSpec[0]]+ "," + fontSpec[3] + "," + (fontSpec[2] + 3) + ")" ) ;
	
					String fname = stringTable[fontSpec[0]] ;					
					if( fname.charAt(0) == ':' ) // ':' suivi du numero d'une fonte du systeme
						{
						// readNumber only reads paramData at textPos, so both are swapped to parse
						// the digits after ':' and then restored.
						String savedParams = paramData ;
						paramData = fname ;
						int savedPos = textPos ;
						textPos = 1 ;
						int numFonte = readNumber() ;
						System.out.println( "   new font[" + i + "] numFonte = " + numFonte + " nom='" + fontNames[numFonte] + "'" ) ;
						fname = fontNames[numFonte] ;
						paramData = savedParams ;
						textPos = savedPos ;
						// The resolved name replaces the entry, so fonts rebuilt at a new scale in
						// drawSlots use the real family.
						stringTable[fontSpec[0]] = fname ;
						}
					fonts[i] = new Font( fname, fontSpec[3], fontSpec[2] + 3 ) ;
					fontSpecs[i] = fontSpec ;
					}
				}			
			loadingFonts = false ;
			spriteCount	 		= readNumber() ; //lis nbsprites à charger
			int sourceImgCount 	= readNumber() ; //lis sourceimages à charger 

			// These arrays are indexed by definition index, so every index read below must be less
			// than spriteCount.
			spriteDefs	 	=	new int[spriteCount][] ;
			spriteCells		=	new short[spriteCount][][][] ;
			spareIndices	= 	new int[spriteCount][] ;
			spriteFrames 	= 	new short[spriteCount][] ;
			slotTable 	 	= 	new short[spriteCount][][] ;
			spareTable		= 	new short[spriteCount][][] ;                   

			frameSetCount = readNumber() ;
			frameData		= new short[frameSetCount][][] ;
			loopFlags		= new boolean[frameSetCount] ;
			stopFlags		= new boolean[frameSetCount] ;
			
			frameIndex 	= 0 ;
			// Each entry is a definition index, an opcode and then that opcode's arguments.
			for( i=0; i < sourceImgCount ; i++ ) //lecture des sources d'une images chargées
				{
		    	int sourceImgIndex = readNumber() ;//lis l'indice du sprite
		    	if( i == 0 )
		    		rootIndex = sourceImgIndex ;
		    		
		    	int thisOpCode = readNumber() ;
		    	
		    	// opArgCounts gives the record length, with slot 0 reserved for the opcode; an
		    	// IMAGE record is opcode, width, height, image index.
		    	int nbArgs = opArgCounts[thisOpCode] ;
		    	
		    	switch( thisOpCode )
		    		{
					case SPRITE: //lecture de la structure d'image
					    {
						spriteDefs[sourceImgIndex] = readSprite( sourceImgIndex ) ;
					    break ;
					    }
					default :
						spriteDefs[sourceImgIndex] = readInts( nbArgs,1 ) ;
						spriteDefs[sourceImgIndex][0] = thisOpCode ;
						break ;
					}
				}
			
			// The scratch buffer is needed only during parsing.
			buffer = null ;
			}
			
		if( offscreenImage == null )
			{
			Rectangle r = bounds() ; 
			lgEcr 	= r.width ;
			htEcr 	= r.height ;
				
			// The buffer is created only when both sides exceed 3 pixels; otherwise this paint
			// returns and a later one tries again.
			if( lgEcr > 3 && htEcr > 3 )
				offscreenImage = createImage( lgEcr, htEcr ) ;
			
			if( offscreenImage == null )
				{
				busy = false ;
				return ;
				}
			}
			
		if( offscreenGraphics == null )
			{
			offscreenGraphics = offscreenImage.getGraphics() ;
			if( offscreenGraphics == null )
				{
				busy = false ;
				return ;
				}
			}

		offscreenGraphics.setColor( colors[0] ) ;
		offscreenGraphics.fillRect( 0, 0, lgEcr, htEcr ) ;

		// Loading phase: every paint re-checks every image until all report complete.
		if( loaded == false )
			{
			frameTicks++ ;
			if( initialized == true ) // 1ere escquisse de l'ecran initial
				{
				initialized = false ;
				}
				
			loadedCount = 0 ;
			
			for( i = 0; i < imageCount; i++ )
				{
				String nomIm = imageNames[i] ;
				// A leading '#' is stripped once, and marks the image drawn visibly during
				// loading.
				if( nomIm.charAt(0) == '#' )
					{
					transparentIndex = i ;
					imageNames[i] = nomIm = nomIm.substring(1) ;
					}
				try {
					System.out.println( "nomIm='" + nomIm + "'" ) ;
					images[i]  = getImage( getDocumentBase(), (nomIm.replace('\\','/')));

					if( images[i] == null )
						{
						errorCode = 1 ;
						errorDetail = nomIm ;
						return ;
						}
					}
				catch( SecurityException x )
					{
					errorCode = 2 ;
					errorDetail = nomIm ;
					return ;
					}
                     
				// Drawing at x = -1000 starts the image loading without showing it on the buffer.
				int drawAt = -1000 ;
				if( i == transparentIndex )
					drawAt = 0 ;
					
				// drawImage returns true only when the image is fully available.
				if(	offscreenGraphics.drawImage( images[i], drawAt, 0, this ))              
					loadedCount ++ ;
				else
					{
					// frameTicks counts paints; after 300 without completion an image that is
					// still loading is flushed so its load restarts.
					if( frameTicks >= 300 )
						{
						images[i].flush() ;
						frameTicks = 0 ;
						}
				}
			}
			
			if( loadedCount < imageCount )
				{
				offscreenGraphics.setColor( Color.white ) ;
				offscreenGraphics.fillRect(10, 20, lgEcr-20, 10) ;
				offscreenGraphics.setColor( Color.black ) ;
				offscreenGraphics.drawString( "'www.site.example'", 10, 18 ) ;
				offscreenGraphics.drawRect( 10, 20, lgEcr-20, 10 ) ;				
				// Bar fill is proportional to the loaded count: 2 of 4 images with width 216 gives
				// 2*200/4 = 100 pixels.
				offscreenGraphics.fillRect( 12, 22, (loadedCount * (lgEcr-16))/imageCount, 7) ;
				
				offscreenGraphics.drawString( "chargement d'images", 10, 40 ) ;

				g.drawImage( offscreenImage, 0, 0, this ) ; //IMAGE DU BARE DE CHARGEMENT
				
				busy = false ;
				return ;
				}
			loaded = true ;
			}
		
		// Second guard, so a frame that is still drawing is never started again.
		if( drawing == true )
			{
			busy = false ;
			return ;
			} 
		drawing = true ;
		
		// A queued press or release wins over the latest move and is consumed exactly once.
		if( pendingButton != -1 )
			{
			lastX = pendingX ;
			lastY = pendingY ;
			lastButton = pendingButton ;
			pendingButton = -1 ;
			}
		else
			{
			lastX = moveX ;
			lastY = moveY ;
			lastButton = moveButton ;
			}

		redrawNeeded = false ;
		renderPass = false ;

		// The root is drawn as instance 0 with retour true, so only this top call can switch
		// renderPass on.
		drawSprite(	spriteDefs[rootIndex], rootIndex, 0, 0, 0, -1, false, 1.0f, true, offscreenGraphics, this ) ;//affichage ecran

		// Nothing changed and no click is waiting, so the idle tempo stops the repaint loop until
		// the next mouse event.
		if( redrawNeeded == false && animThread != null && pendingButton == -1 )
			tempo = 50 ;
	          
		g.drawImage( offscreenImage, 0, 0, this ) ; 
		
		busy = false;
		drawing = false;
		}

	int pendingX ;
	int pendingY ;
	int pendingButton = -1 ;
	
	// libere l'exemplaire currentFrame du sprite et le remet dans sa liste libre
	void freeSlot( int sourceImgIndex, int currentFrame )
		{
		// Returns an instance of a sprite to its free list, along with the child instances it
		// holds.
		short[][] cells = spriteCells[sourceImgIndex][currentFrame] ;
		int slotSize = spriteDefs[sourceImgIndex][4] ;
		if (cells.length > 0)
			{
			// A last-loaded state of -1 forces a full reload when the instance is reused, and the
			// state restarts at 0.
			cells[0][9] = -1 ;
			cells[0][7] = 0 ;
			}
		// Each cell is unpaused, any child sprite instance is freed recursively, and the child
		// index is reset to 0.
		for(int s = 0; s< slotSize; s++ )
			{
			short[] sl = cells[s] ;
			sl[11] = 0 ;
			int si = sl[1] ;
			if( spriteDefs[si][0] == SPRITE )
				freeSlot(si,sl[8]) ;
			sl[1] = 0 ;
			}
		// Pushes the instance onto the head of the free list stored in defs[8].
		spareIndices[sourceImgIndex][currentFrame] = spriteDefs[sourceImgIndex][8] ;
		spriteDefs[sourceImgIndex][8] = currentFrame ;
		}
	
	/**
	 * false during the hit-testing pass, true during the drawing pass.
	 */
	boolean renderPass ;

	/**
	 * Called twice per frame for each sprite instance: in the hit pass it applies state changes
	 * and returns whether the pointer hit anything; in the render pass it draws and then advances
	 * the animation state.
	 */
	public boolean drawSprite(	int[] defs, int si, int currentFrame, int destX, int destY, 
						int timeCount, boolean flipH, float scaleRate, boolean retour, 
						Graphics g, ImageObserver observer )
		{
		short[][] saveFrame = spriteCells[si][currentFrame]  ;
		
		// A sprite with no cells draws nothing and reports no hit.
		if( saveFrame.length <= 0 )
			return false ;

		short currentCell[] = saveFrame[0] ;
		int imageType = defs[2] ;

		// changement d'etat demande par une action
		if (currentCell[10] != -30999)
			{
			// Applies a state left by runAction; -30999 marks that nothing is pending.
			currentCell[7] = currentCell[10] ;
			currentCell[10] = -30999 ;
			}
			
		// Type 3 sprites are forced to state 3 while drawn mirrored, and drop back to 0 otherwise.
		if( imageType == 3 )
			{
			if (flipH)
				currentCell[7] = 3 ;
			else if (currentCell[7] == 3)
				currentCell[7] = 0 ;
			}			

		short currentState = currentCell[7] ;
		int cycleCount = defs[3] ;
		int cellCount = defs[4] ;
		
		short layers[] = spareTable[si][currentFrame] ;
		int ranges = layers.length ;
		// On a state change each cell is reloaded from frameData, and the layer table is rebuilt
		// so that layers[layer] names the slot row drawn at that layer.
		if( currentState !=  currentCell[9] )
			{
			redrawNeeded = true ;
			currentCell[9] = currentState ;
			for( int z = 0; z < ranges; z++ )
				layers[z] = -1 ;
			
			for( int i = 0; i < cellCount; i++ )
				{
				short saveImgIndex = spriteFrames[si][i] ;
				if( saveImgIndex != -1 )
					{
					short[] thisCell = saveFrame[i] ;
					// Column k of the frame set is compared with cell value k+1, and only changed
					// values are rewritten.
					for( int k = 0 ; k < 6; k++  )
						{
						short currentCellValue = frameData[saveImgIndex][currentState][k] ;
						short oldValue = thisCell[k+1] ;
						if( currentCellValue != oldValue )
							{
							// When the child definition changes, the old child instance is freed
							// and a new one is taken from the free-list head; an empty list grows
							// by 5 and the first new instance becomes the next head.
							if( k == 0 )
								{
								if( spriteDefs[oldValue][0] == SPRITE )
									freeSlot( oldValue, thisCell[8] ) ;
									
								if( spriteDefs[currentCellValue][0] == SPRITE )
									{
									int newSpareIdx = spriteDefs[currentCellValue][8] ;
									int nextFree = spareIndices[currentCellValue][newSpareIdx] ;
									if( nextFree < 0 )
										nextFree = growSprite( spriteDefs[currentCellValue], currentCellValue, 5 ) ;
									spriteDefs[currentCellValue][8] = nextFree ;
									thisCell[8] = (short)newSpareIdx ;
									}
								}
	                      	thisCell[k+1] = currentCellValue ;

							// Actions on state entry run only for frame sets without the stop
							// flag; clearing the stored code lets the same code fire again at a
							// later state that carries it.
							if( k == 4 && currentCellValue != 0 && stopFlags[saveImgIndex] == false  )
					  			{
					  			runAction( currentCellValue, si, currentFrame ) ;
					  			thisCell[5] = 0 ;
					  			}
							}
	                    }
					// Fills layers[layer] = slot row; when two cells share a layer, the later cell
					// takes it.
					layers[slotTable[si][saveFrame[i][4]][0]] = saveFrame[i][4] ;
					}
				}
			}

		// Parsed as (type 3 and not mirrored) or type 4.
		boolean isButton = imageType == 3 && !flipH || imageType == 4 ;
		// During the hit pass a button falls back to state 0, so it keeps a hover or press state
		// only while drawSlots sets one.
		if( isButton && !renderPass )
			{
			currentCell[9] = currentCell[7] ;
			currentCell[7] = 0 ;
			}

		boolean inSide = drawSlots(	defs, si, currentFrame, destX, destY, timeCount, flipH, scaleRate, 
	    						g, observer, layers, 0, ranges, retour, 
	    						saveFrame, isButton, currentState, imageType ) ;

		// After drawing, an unpaused sprite moves on: type 0 counts 0,1,...,cycleCount-1 and
		// wraps, so with 4 states it goes 0,1,2,3,0; type 1 follows the parent state passed as
		// timeCount, so state 7 with 3 states gives 1.
		if( renderPass && currentCell[11] != 1 )
			{
			switch( imageType )
				{
				case 0 :
					if( ++currentCell[7] == cycleCount )
						currentCell[7] = 0 ;
					break ;
				case 1 :
					currentCell[7] = (short)(timeCount % cycleCount) ;
					break ;
				default :
					break ;
				}
			}
		return inSide ;
		}

	// traite les emplacements a partir de slotCount : tests souris a l'aller, dessin au retour
	public boolean drawSlots(	int[] defs, int si, int currentFrame, int destX, int destY, 
						int timeCount, boolean flipH, float scaleRate, Graphics g, 
						ImageObserver observer, short[] layers, int slotCount, int ranges, 
						boolean retour, short[][] saveFrame, boolean isButton, 
						int currentState, int imageType )
		{
	    int repeat = -1 ;
	    boolean inSide = false ;
	    int saveOp = 0 ;
	    int[] sheet = null ;
	    float useScale = 0.0f ;
		int imageX = -30999 ;
		int imageY = -30999 ;
	    int imageWidth = -30999 ;
		int imageHeight = -30999 ;
	    short callSi = -1 ;
	    short[] cell = null ;
	    boolean flipChild = false ;

		if( layers.length <= 0 )
			return false ;

		// A layer with no cell in this state holds -1 and is skipped.
		short slotRef = layers[slotCount] ;
		if( slotRef != -1 )
			{
			short cellIndex = slotTable[si][slotRef][1] ;
			cell = saveFrame[cellIndex] ;
			callSi = cell[1] ;

			// Child index 0 is treated as empty.
			if( callSi > 0 )
				{
				sheet = spriteDefs[callSi] ;
				saveOp = sheet[0] ;
				
	           	if( saveOp != 0 )
	           		{
	                // Action value 6 in the cell draws the child mirrored.
	                flipChild = cell[5] == 6 ;
	                // Offsets are taken relative to the parent's origin, and a child sprite's own
	                // origin is added back.
	                int offX = cell[2] - defs[10] ;
					int offY = cell[3] - defs[11] ;
				
	                if( saveOp == SPRITE )
	                   	{
	                   	offX += sheet[10] ;
	                  	offY += sheet[11] ;
	                   	}         
	
	                if( scaleRate > 0.0f && scaleRate != 1.0f )
	                   	{
	                  	offX = (int)(offX*scaleRate) ;
	                   	offY = (int)(offY*scaleRate) ;
	                   	}
	                imageX = offX + destX ;
	               	imageY = offY + destY ;
	               	
	               	// The cell scale is a percentage applied on top of the inherited scale: 50
	               	// with scaleRate 2.0 gives 1.0; 0 keeps the inherited scale.
	               	float st = cell[6] ;
	               	if( st > 0.0f )
	               		useScale = st/100.0f*scaleRate ;
	               	else useScale = scaleRate ;

	               	if( saveOp != 0 && saveOp != SPRITE )
	        	       	{
	        	       	imageWidth  = (int)(sheet[1]*useScale) ;
	           			imageHeight = (int)(sheet[2]*useScale) ;
	        	      	}

	               	// Hit pass: a child sprite tests its own layers recursively, and a primitive
	               	// tests the pointer against its scaled rectangle.
	               	if( renderPass == false  )
		                 	{
		                 	int s = 0 ;
	   						if( saveOp == SPRITE ) //RECURSIF !!!!!
				    			{
				    			s = 1 ;
	                      		if( drawSprite( 
				    							sheet, 
				    							callSi, 
				    							cell[8], 
				    							imageX, 
				    							imageY, 
				    							currentState, 
				    							flipChild, 
				    							useScale, 
				    							false, 
				    							g, 
				    							observer 
				    				) )
				    				s = 2 ;
	                      		}
	                      			            
						if( s == 2 || (s == 0 && lastX != -30999 && lastX >= imageX && lastX < imageX + imageWidth
	           	&& lastY >= imageY && lastY < imageY + imageHeight ))
	         				{
	         				inSide = true ;
	         				// A primitive hit consumes the point by setting lastX to -30999, so
	         				// layers tested later cannot claim the same point.
	         				if( s == 0 )
	         					lastX = -30999 ;
	         				short saveImgIndex = spriteFrames[si][cellIndex] ;
	            			// Frame sets with the stop flag run their action on mouse release
	            			// instead of on state entry.
	            			if( lastButton == 3 && stopFlags[saveImgIndex] == true )
	            				runAction( frameData[saveImgIndex][currentState][4], si, currentFrame ) ;
	            			if( isButton == true  ) 
	                			switch( lastButton )
	                  				{
	                				// Button states: type 3 uses 1 for hover and 2 for pressed,
	                				// type 4 uses 1 for any pointer contact, and a release gives 1
	                				// for both.
	                				case 1 :
	                      				{
	                    				if( imageType == 3 )
	                    					repeat = 2 ; 
	                    				if( imageType == 4 )
	                    					repeat = 1 ;
		                             	break ;
	                					}
	               				case 2 :
	                    			{
									switch( imageType )
		                    			{
	                        			case 3 :
				                        	{
				                        	if( !mouseIsDown )
				                        		repeat = 1 ;
				                        	else repeat = 2 ;
				                        	break ;
				                            }
				                        case 4 :
				                         	repeat = 1 ;
		                          		break ;
	                        			}
	                        		break ;
		              				}
		                		case 3 :
		                			repeat = 1 ;
		                			break ;
	
		                		default :       
	          			  		}          
	    					}
	
	           			// The chosen state is stored in cell 0, and the render pass of drawSprite
	           			// reads and applies it.
	           			if( repeat >= 0 )
	               			{
	            			saveFrame[0][7] = (short) repeat ;
	            			redrawNeeded = true ;                             	
	            			}
	            		}
	           		}
				}
			}
			                      
		// The recursive call comes first in the expression, so the remaining layers are always
		// visited even after a hit.
		if( slotCount + 1 < ranges )
	    	inSide = drawSlots(	defs, si, currentFrame, destX, destY, timeCount, flipH, scaleRate, 
	    						g, observer, layers, slotCount + 1, ranges, retour, 
	    						saveFrame, isButton, currentState, imageType ) || inSide ;
	    else if( retour ==  true )
	    	renderPass = true ;
	
	    // Still in the hit pass: report the hit without drawing.
	    if( renderPass == false  )
	    	return inSide ;
	
		// Opcodes LINE through SUNK take their color from sheet[3].
		if( saveOp >= LINE && saveOp <= SUNK ) 
			g.setColor( colors[sheet[3]] ) ;
	          
		switch( saveOp )
			{
			case IMAGE :
				{
				Image img ;
				if(( img = images[sheet[3]] ) != null )
					{
					if( !(useScale <= 0.0f) && useScale != 1.0f )
						{
						g.drawImage( img, imageX, imageY, imageWidth, imageHeight, observer ) ;
						break ;
						}
					g.drawImage( img, imageX, imageY,  observer) ;
					}
				break ;
				}
				
			case STRING : 
				{
				int fontIndex = sheet[4] ;
				int[] fs = fontSpecs[fontIndex] ;
				Font myFont = fonts[fontIndex] ;
				// The scaled font size is scale times the base size plus 3, rounded: base 9 at
				// scale 2.0 gives (int)(18 + 3 + 0.5) = 21.
				if( useScale > 0.0f && useScale != 100.0f  )
					{
					int print_font_size = (int)( useScale * fs[2] + 3.0f + 0.5 ) ;
					myFont = new Font( stringTable[fs[0]], fs[3], print_font_size ) ;
					}
		
				g.setFont( myFont ) ;
				g.setColor( colors[fs[1]] ) ;
	
				int stringIndex = sheet[5] ;
				
				// Draws sheet[3] consecutive strings starting at index sheet[5], each at its own
				// scaled offset.
				for(int n=0; n<sheet[3]; n++ )
					{
					float xt = offsets[stringIndex][0] ; 
					float yt = offsets[stringIndex][1] ;
		
					if( useScale > 0.0f && useScale != 1.0f )
						{
						xt *= useScale ;
						yt *= useScale ;
						}
					g.drawString( stringTable[stringIndex], imageX + (int)(xt+.5), imageY + (int)(yt+.5)) ;
					stringIndex++ ;
					}
				break ;
				}
							
			case LINE :
				g.drawLine( imageX, imageY, imageX + imageWidth, imageY + imageHeight ) ;
				break ;
			
			case FILL :
				g.fillRect( imageX, imageY, imageWidth, imageHeight ) ;
				break ;
				
			case BOX :
				g.drawRect( imageX, imageY, imageWidth, imageHeight ) ;
				break ;
			
	    	case OVAL :
	    		g.fillOval( imageX, imageY, imageWidth, imageHeight ) ;
	        	break ;
	        
	    	case CIRC :
	        	g.drawOval( imageX, imageY, imageWidth, imageHeight ) ;
	        	break ;
	        
	    	case RAISED :
	      		// Two nested 3D rectangles give a double-width bevel; SUNK also fills the inside.
	      		g.fill3DRect( imageX, imageY, imageWidth+1, imageHeight+1, true ) ;
	   			g.fill3DRect( imageX+1, imageY+1, imageWidth-1, imageHeight-1, true ) ;
				break ;
	        
			case SUNK :
    	   		g.fill3DRect( imageX, imageY, imageWidth+1, imageHeight+1, false ) ;
	       		g.fill3DRect( imageX+1, imageY+1, imageWidth-1, imageHeight-1, false ) ;
		   		g.fillRect( imageX+2, imageY+2, imageWidth-3, imageHeight-3 ) ;
		   		break ;
	
			// Render pass of the child sprite; renderPass is already true, so the child only draws
			// and advances.
			case SPRITE :
				drawSprite(	
						sheet, 
						callSi, 
						cell[8], 
						imageX, 
						imageY, 
						currentState, 
						flipChild, 
						useScale, 
						false, 
						g, 
						observer 
				) ;
				break ;
	
			default :
			}
		// Reached only in the render pass, where hit results are no longer needed.
		return false ;
		}

	int lastX ;
	int lastY ;
	int lastButton = -1 ;
	boolean mouseIsDown = false ;
	AudioClip ac ;

	/**
	 * Repaints every tempo milliseconds unless idle; an interrupt only restarts the loop.
	 */
	public void run()
		{
		while(true)
			{
			try{
				while(true)
					{
					if( tempo != 50 )
						repaint() ;
					Thread.sleep( tempo ) ;
					}
				}
			catch( InterruptedException ignored ) {}
			}
		}
			                    
	public boolean mouseDown( Event e, int x, int y )  //PRESS
		{
		mouseIsDown = true ;
		System.out.println( "mouse_down" ) ;
		return queueMouseEvent(x,y,1,1 ) ;
		}
	
	public boolean mouseMove( Event e, int x, int y)  //MOVE
		{
		return queueMouseEvent( x, y, 0, 2 ) ;
		}
	
	public boolean mouseUp( Event e, int x, int y )  //RELEASE
		{
		mouseIsDown  = false ;
		return queueMouseEvent( x, y, 1, 3 ) ;
		}
	
	public boolean mouseDrag( Event e, int x, int y )  //DRAG
		{
		return queueMouseEvent( x, y, 0, 2 ) ;
		}

	/**
	 * Moves the pointer far outside the area, so no hit test can match.
	 */
	public boolean mouseExit( Event e, int x, int y )  //EXIT
		{
		return queueMouseEvent( -10000, -10000, 0, 2 ) ;
		}

	/**
	 * Any mouse event resets tempo to 100 so repainting resumes; presses and releases go to the
	 * pending fields so moves cannot overwrite them before paint reads them.
	 */
	private boolean queueMouseEvent( int x, int y, int option, int type )
		{
		if( animThread != null )
			tempo = 100 ;
	
		if( option == 1 )
			{
			pendingX = x ;
			pendingY = y ;
			pendingButton = type ;
			}
		else 
			{
			moveX = x ;
			moveY = y ;
			moveButton = type ;
			}
		return true ;
		}
	
	int moveX, moveY, moveButton = -1 ;
   
	int loadedCount ;
	private int frameTicks ;
	private boolean drawing ;
	int lastSelected = -1 ;
	boolean autoRepeat = true ;
	boolean loadingFonts = false ;

	/**
	 * Reads a count, then for each string optional x,y offsets, an encoded length and the raw
	 * characters, where '`' followed by a number inserts accentChars at that index.
	 */
	String[] readStrings( boolean get_xy )
		{
    	int i, numberOfChars, k, stringStart, stringEnd ;

		stringCount = readNumber() ;
		
		if( stringCount <= 0 )
			return null ;
		
		String strings[] = new String[stringCount] ;
		if( get_xy )
			offsets = new int[stringCount][2] ;
		
	
		for( i = 0; i < stringCount; i++ )
			{
			if( get_xy )
				{
				offsets[i][0] = readNumber() ;
				offsets[i][1] = readNumber() ;
				}
		
			numberOfChars = readNumber() ;
			stringStart = textPos ;
			// The length counts encoded characters, so the escape and its number are included.
			stringEnd = stringStart + numberOfChars ;
			bufferLength = 0 ;
		
			if( numberOfChars > 0 ) //lis une chaine de numberOfChars caracteres
				do {
					if( (paramData.charAt(textPos)) == '`' ) //si caractere accentue code
						{
						// Flushes the plain run before the escape, then restarts the run just
						// after the escape's number.
						if( stringStart < textPos )
							for( int j = stringStart; j < textPos; j++ )
								buffer[bufferLength++] = paramData.charAt(j) ;
							
						textPos++ ;
						int accentIndex = readNumber() ;
	
						buffer[bufferLength++] = accentChars[accentIndex] ;
						stringStart = textPos ;
						}
					else textPos++ ;
					}
				while( textPos < stringEnd ) ;
			
			// Copies the plain characters left after the last escape.
			for( k = stringStart; k < textPos; k++ )
				buffer[bufferLength++] = paramData.charAt(k) ;	 
			
			strings[i] = new String( buffer, 0, bufferLength ) ;
			}
		return strings ;
		}

	/**
	 * Reads type, state count, slot-row count, origin and cell count, then per cell its frame set
	 * with keyed values, filling every state by interpolation.
	 */
	int[] readSprite( int sourceImgIndex )
		{
		int defs[] = new int[12] ;

		defs[2] = readNumber() ;
		
		stateCount = readNumber() ;

		int timeSteps   = readNumber() ;
	
		defs[10] 		= readNumber() ;
		defs[11] 		= readNumber() ;
	
		int attrCount = readNumber() ;
		short cellRefs[] = new short[attrCount] ;
		// Each cell's initial layer and each key on column 3 uses one row, so timeSteps must cover
		// all of them.
		slotTable[sourceImgIndex] = new short[timeSteps][2] ;
	
		defs[0] = SPRITE ;
		defs[3] = stateCount ;
		defs[4] = attrCount ;
		defs[5] = timeSteps ;
		maxSlot = -1 ;
		nextSlotRow = 0 ;
	
		for( int a = 0; a < attrCount; a++ )
			{
			int flags ;
			
			// -1 marks a cell that never draws.
			if(( flags = readNumber() ) == -1 )
				cellRefs[a] = -1 ;
			else
				{
				// Flags 1 turn on interpolation of x, y and scale; 2 or more sets the stop flag; 3
				// does both.
				loopFlags[frameIndex] 	= flags % 2 > 0 ;
				stopFlags[frameIndex] 	= flags > 1 ;

				int keyCount = readNumber() ;

				cellRefs[a] = (short)(frameIndex) ;
				short stateRows[][] = new short[stateCount][6] ;
				int lastFrameInterps[] = new int[6] ;

				stateRows[0][0] = (short)readNumber() ;
				stateRows[0][1] = (short)readNumber() ;
				stateRows[0][2] = (short)readNumber() ;

				// The layer is stored as a slotTable row, which also records which cell the layer
				// belongs to.
				stateRows[0][3] = addSlotRef(
												(short)readNumber(), 
												a, 
												sourceImgIndex
				) ;

				stateRows[0][4] = 0 ;

				for( int sf = 0; sf < keyCount ; sf++ )
					{
					int frame = readNumber() ;
					int slot = readNumber() ;
					short slotVal = (short)readNumber() ;

					if( slot == 3 )
						slotVal = addSlotRef( slotVal, a, sourceImgIndex ) ;	
					stateRows[frame][slot] = slotVal ;

					// Fills the states between the previous key of this column and this key.
					interpolate( stateRows, lastFrameInterps[slot], frame, slot, false ) ;
					lastFrameInterps[slot] = frame ;
					}
			
				// Each column is carried on from its last key to the final state.
				for( int i = 0; i < 6; i++ )
					if( lastFrameInterps[i] < stateCount - 1 )
						interpolate( stateRows, lastFrameInterps[i], stateCount - 1, i, true ) ;
			
				frameData[frameIndex++] = stateRows ;
				}
	    	}
	
		// The layer tables get maxSlot+1 entries.
		defs[6] = maxSlot ;
		spriteFrames[sourceImgIndex]  = cellRefs ;
		// Creates the first 5 instances; the free-list head stays at the default 0.
		growSprite( defs, sourceImgIndex, 5 ) ;
		return defs ;
		}


	// agrandit de growBy exemplaires les tables du sprite j, renvoie l'indice du premier ajoute
	int growSprite( int[] defs, int j, int growBy )
		{
		// defs[7] is the current instance count, and also the first index added.
		int spareIdx = defs[7] ;
		int newRows  = growBy + spareIdx ;
		int nCells   = defs[4] ; 

		short[][][] newCells = new short[newRows][nCells][12] ;
		short oldTable[][] = spareTable[j] ;

		int spareLen = defs[6] ;
		spareTable[j] = new short[newRows][spareLen+1] ;
		int[] nextFree = new int[newRows] ;
	
		for(int spr = 0; spr < spareIdx; spr++ )
			{
			for( int slot = 0; slot < nCells; slot++ )
				for( int fv = 0; fv < 12; fv++ )
					newCells[spr][slot][fv] = spriteCells[j][spr][slot][fv] ;
	
			for (int i=0; i<=spareLen; i++ )
				spareTable[j][spr][i] = oldTable[spr][i] ;
	 
			nextFree[spr] = spareIndices[j][spr] ;
			}

		// New instances are chained a to a+1, and the last link becomes -1.
		for (int a=spareIdx; a<newRows; a++)
			{
			nextFree[a] = a+1 ;
			if( nCells > 0 )
				{
				// -1 forces a load on first draw, -30999 means no pending state, and 0 means
				// playing.
				newCells[a][0][9] = -1 ;
				newCells[a][0][10] 	= -30999 ;
				newCells[a][0][11] 	= 0 ;
				}
			}
	
	    nextFree[newRows - 1] = -1 ;
		defs[7] = newRows ;
		spriteCells[j] = newCells ;
		spareIndices[j] = nextFree ;

		return spareIdx ;
		}


	/**
	 * Appends {layer, cell} as the next slotTable row and returns that row; -1 is stored but does
	 * not raise maxSlot.
	 */
	short addSlotRef( short i, int n, int sourceImgIndex )
		{
		if( i != -1 && i > maxSlot )
			maxSlot = i ;
		slotTable[sourceImgIndex][nextSlotRow][0] = i ;
		slotTable[sourceImgIndex][nextSlotRow][1] = (short)n ; 
	 
		return (short)nextSlotRow++ ;
		}

	void interpolate( short[][] array, int i, int j, int col, boolean flag )
		{
		// The action column is filled only for frame sets with the stop flag, so otherwise actions
		// appear only at their key states.
		if( col == 4 && stopFlags[frameIndex] == false )
			return ;

		// With the flag set, the end row first takes the start value, so the span holds that
		// value.
		if( flag )
			array[j][col] = array[i][col] ;
		
    	boolean copy = col == 1 || col == 2 || col == 5 ;
    	boolean available = copy && loopFlags[frameIndex] ;
    	long begin = array[i][col] ;
    	long diff = 0 ;
    	if( available ) 
    		{
    		long end = array[j][col] ;
    		// Fixed point times 10000: begin 10 at state 0 and end 30 at state 4 give diff 50000,
    		// so states 1..3 become 15, 20, 25; without the interpolation flag they stay 10.
    		if( j - i != 0 )
	        	diff = (end - begin)*10000L / (j - i) ;
    		}
                        
	    for(int k=i+1;k<j;k++) 
			if( available )
				array[k][col]=(short)(begin + (diff*(k-i))/10000L) ;
	        else array[k][col] = (short)begin ;
		}

	/**
	 * Entries below index are left at 0.
	 */
	int[] readInts( int n, int index )
		{  // Read numbers into positions index..n-1
   		int[] newArray = new int[n] ;
   		
   		for(int i=index; i<n; i++) newArray[i] = readNumber() ;
   		
   		return newArray ;
   		}

	/**
	 * A character below 106 maps directly after skipping a few codes: '$' is 1, '0' is 12, 'A' is
	 * 27; a character from 'j' upward is a low digit followed by the rest times 20, so "k$" is
	 * 20*1+1 = 21; a leading space negates, so " $" is -1.
	 */
	int readNumber()
		{             // Read in a number; a leading space makes it negative
			int ch = paramData.charAt( textPos++ ) ;
	
			if( ch == ' ' )
				return -readNumber() ;
			else if( ch < 106 )
				{
					if (ch > 96)
						ch-- ;
					if (ch > 62)
						ch-- ;
					if (ch > 60)
						ch-- ;
					if (ch > 38)
						ch-- ;
					if (ch > 34)
						ch-- ;
			
					return ch-34 ;
				}
			else return 20*readNumber() + ch-106 ;
		}

	void runAction( int code_action, int nsi, int current_frame )  
		{        
		if( code_action == -1 )
			return ;

		int code ;	
		// Decoding: 0..9 is the code itself with no argument; 10 and above gives code
		// (v-10)/1000+10 with argument (v-10)%1000, so 1013 is code 11 with argument 3; -10 and
		// below gives 22 plus the thousands of |v+10|/5000, so -5012 is code 23 with argument 2.
		if( code_action <= -10 )
			code = -((code_action - -10) / 5000 ) + 22 ;
		else if( code_action < 10 ) 
			code = code_action ;
		else code = (code_action - 10) / 1000 + 10 ;
	
		int arg = -30999 ;
	
		if( code_action <= -10 )
			arg = -((code_action - -10) %5000) ;
		if (code_action >= 10)
			arg = (code_action - 10) %1000 ;
		
		currentSprite = nsi ;
		currentFrame = current_frame ;
	
		// These codes act on the root instead of the calling sprite.
		if (( code > 2 && code < 5 ) || ( code == 8 || code == 9 || code >= 16 ))
			{
			currentSprite = rootIndex ;
			currentFrame = 0 ; 
			}

		short sl[][] = spriteCells[currentSprite][currentFrame]  ;
		
		int mapped ;
		// actionCodes remaps root-targeted codes onto the basic ones, such as 3 to pause, 4 to
		// play and 16 to go to a state, applied to the root's cells.
		if( (mapped = actionCodes[code]) != 0 )
			{
			code = mapped ;
			sl = spriteCells[rootIndex][0] ;
			}
	
		short currentResult = sl[0][7] ;
		// frameCount comes from the targeted sprite's state count, used to wrap next and previous.
		short frameCount = (short)spriteDefs[currentSprite][3] ;
		
		switch( code )
			{
	    	case 1/*SS_PAUSE*/ :
				// Pause is checked in drawSprite, where it stops the state from advancing after
				// drawing.
				sl[0][11] = 1 ;
		    	break ;
	       
	    	case 2 /*SS_PLAY*/ :
				sl[0][11] = 0 ;
		    	break ;

	    	case 5 /*SS_NEXT_FRAME */:
				if( ++currentResult >= frameCount ) 
					currentResult = 0 ;
		    	break;

	    	case 7 /* SS_PREV_FRAME */ :
				if( --currentResult < 0 ) 
					currentResult = (short)(frameCount - 1) ;
				break;

	    	case 10 /*SS_GOTO_FRAME */:
				currentResult = (short)arg ;
				sl[0][11] = 0 ;
		    	break ;
	    
	    	case 11 /*SS_RETURN_FRAME*/ :
				currentResult = (short)arg  ;
				sl[0][11] = 1 ;
				break;

	       	case 22 /*SS_OPEN_URL*/ :
	       		{
	       		// Uses three consecutive strings: a flag string, the address and the target frame
	       		// name.
	       		String s2 = stringTable[arg + 1] ;
	           	try {
	           		URL url ;
	           		// A flag starting with 'r' resolves the address against the document base.
	           		if( stringTable[arg].charAt(0) == 'r' ) // adresse relative au document
						url = new URL(getDocumentBase(), s2) ;
					else url = new URL(s2) ;
	           		getAppletContext().showDocument(url, stringTable[arg + 2]) ;
	           		}
	          	catch( IOException except )
	              	{
	              	}
	           	break;
	       		}

	       	case 23 /*SS_SOUND_ON*/ :
	       		if( ac != null )
	       			ac.stop() ;
	       		// Any clip already playing is stopped first, so only one plays at a time.
	       		ac = getAudioClip( getDocumentBase(), stringTable[arg] ) ;
	       		if( ac != null )
	       			ac.play() ;
	       		break ;

	       	case 24 /*SS_SOUND_OFF*/ :
	       		if( ac != null )
	       			ac.stop() ;
	        	ac = null ;
	        	break;
					
			default :
			}
	    
		// A changed state is left pending and applied by the next drawSprite on that instance.
		if( currentResult != sl[0][7] )
			sl[0][10] = currentResult ;
		}

	public void stop()
		{
		// Halts drawing, and drops the thread so paint starts a new one later.
		running = false ;
		if( animThread != null )
			{
			animThread.stop() ;
			animThread = null ;
			}
		}
	}
