/*
 * Loads and holds the game's fonts, sprites, sound and splash images in static arrays that are
 * shared for the whole run. allocateArrays must run before any load or getter, because every slot
 * is written into arrays it creates. openResourceArchive must run before loadSounds, loadImage and
 * loadSplashes, which read from archive, while fonts come from a separate stream. loadAllResources
 * fills fonts, sprites and then the sound, moving the intro progress from 10 to 60, and releaseAll
 * empties every slot again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources implements Constants
{

	// resources
	public static ResourceArchive archive = null;
	// resources
	private static Image[] splashes;
	private static Player[] sounds;
	private static AnimatedImage[] sprites;
	private static FontRenderer[] fonts;


	
	/**
	 * The array sizes match the fixed indexes used by the loaders and by the loops in releaseAll.
	 */
	public static void allocateArrays() {
		sounds = new Player[1];
		sprites = new AnimatedImage[6];
		fonts = new FontRenderer[4];
		splashes = new Image[3];
	}
	
	public static void openResourceArchive() {
		if( archive==null )
			archive = new ResourceArchive("/data/res.irf");
	}

	/**
	 * A failure stops the remaining steps and is only logged, so later slots stay null.
	 */
	public static void loadAllResources() {
		try {
			loadFonts();			
			loadSprites();
			loadSounds();
		} catch ( Exception e ) {
			DebugLog.addMessage( "loadAllResources failure..." + e.toString() );
		}
	}

	public static String resourcePath(String filename) {	
		return "/data/" + filename;
	}

	private static AnimatedImage newTileStrip(String filename, int ncols, int nrows) {
		return new AnimatedImage(filename, ncols, nrows);
	}
	
	//=======================================================
	
	private static void loadFonts() throws IOException {
		// The four font sets are stored one after another in a single stream and must be read in
		// order.
		DataInputStream in = new DataInputStream( GameLogic.getInstance().getClass().getResourceAsStream( "/data/fonts.res" ) );
		fonts[0] = readFontSet(in);
		IntroScreen.setProgress(10);
		fonts[1] = readFontSet(in);
		IntroScreen.setProgress(20);
		fonts[2] = readFontSet(in);
		IntroScreen.setProgress(30);
		fonts[3] = readFontSet(in);	
		IntroScreen.setProgress(40);
		in.close();
	}
	
	private static void loadSprites() {
		sprites[0] = newTileStrip("menu_back",1,3);
		sprites[1] = newTileStrip("table_back",1,1);
		sprites[2] = newTileStrip("checkers",5,2);		
		sprites[3] = newTileStrip("dices",6,4);		
		IntroScreen.setProgress(50);
		sprites[4] = newTileStrip("tools",3,3);		
		sprites[5] = newTileStrip("softkeys",10,1);		
		IntroScreen.setProgress(60);
	}
	
	private static void loadSounds() throws Exception {
		sounds[0] = readSound( archive.open("sound"));		
	}

	/**
	 * Reads a type byte (0 midi, 1 amr, 2 wav), a loop-count byte and an int length, followed by
	 * that many bytes of audio.
	 */
	private static Player readSound( DataInputStream in ) throws Exception {
		int type = in.readByte();
		int playCount = in.readByte();		
		int size = in.readInt();
		byte[] data = readBytes( in, size );
		String format = null;
		
		switch( type ) {
			case 0:
				format = "audio/midi";
				break;
			case 1:
				format = "audio/amr";
				break;
			case 2:
				format = "audio/x-wav";
				break;
		}

		ByteArrayInputStream bain = new ByteArrayInputStream(data);
		Player p = Manager.createPlayer(bain,format);
	
		// The player is realized and prefetched here so that playback later does not have to load
		// first.
		p.realize();
		p.prefetch();
		p.setLoopCount(playCount);
		FeedbackManager.setVolume(SettingsStore.getSoundLevel(),p);
		return p;
	}
	
	/**
	 * An IOException stops loading silently, which leaves the remaining splash slots null.
	 */
	public static void loadSplashes() {
		try {
			splashes[0] = loadImage("logo");
			splashes[1] = loadImage("splash");
			splashes[2] = loadImage("field");
		} catch ( IOException e ) {		
		}
	}

	public static Image loadImage( String filename ) throws IOException {
		int id = archive.indexOf(filename );
		return loadImageById( id );
	}

	private static Image loadImageById( int id ) throws IOException {

		int size = archive.sizeOf(id);
		// Reads exactly the entry's stored size, then decodes the image from those bytes.
		Image image = Image.createImage( readBytes(archive.openEntry(id), size), 0, size);
		System.gc();
		return image;

	}

	/**
	 * The image data is stored with an int length prefix, followed by the encoded bytes.
	 */
	public static Image readImage( DataInputStream in ) throws IOException {
		int size = in.readInt();
		Image image = Image.createImage( readBytes(in, size), 0, size);
		System.gc();
		return image;
	}

	/**
	 * read can return fewer bytes than requested, so the loop keeps reading until the buffer is
	 * full or the stream reports its end.
	 */
	private static final byte[] readBytes( DataInputStream in, int size ) throws IOException {
		byte[] data = new byte[size];
		int totalReaded = 0, r;
		do { 
			r = in.read( data, totalReaded, size - totalReaded );
			totalReaded += r;
		}
		while( r >= 0 && totalReaded < data.length );
		return data;
	}

	/**
	 * Each set is a count byte followed by glyph blocks of first char, last char, width and
	 * height, per-char width bytes, and a length-prefixed image; for example, chars 32 to 126 give
	 * 95 width bytes.
	 */
	private static FontRenderer readFontSet( DataInputStream in ) throws IOException {
		FontRenderer font = new FontRenderer();
		int count = in.readByte();
		while( count-- > 0 ) {
			int firstCh = in.readShort();
			int lastCh = in.readShort();
			int w = in.readShort();
			int h = in.readShort();
			int[] charWidths = new int[ lastCh - firstCh + 1];
			for( int i = 0, c = charWidths.length; c-- > 0; )
				charWidths[i++] = in.readByte();
			font.addFont( new Glyph( readImage(in), charWidths, firstCh, lastCh, w, h ) );
		}
		return font;
	}
	
	//=======================================================

	public static AnimatedImage getSprite( int ID ) {
			// Returns copy() of the stored strip, not the shared instance.
			return sprites[ID].copy();
	}

	public static Image getSplash( int index ) {
		if( index != 0 )
			return splashes[index];
		else
			return splashes[index];
	}

	public static FontRenderer getFont( int index ) {
		return fonts[index];
	}

	public static Player getSound( int index ) {
		return sounds[index];
	}
	
	public static void releaseSplash(int index) {
		splashes[index] = null;
		System.gc();
	}
	
	/**
	 * Exceptions from closing the sound are ignored, so the slot is always cleared.
	 */
	public static void releaseAll() {
		for (int i = 0; i < 6; i ++) {
			sprites[i] = null;
		}
		for (int i = 0; i < 4; i ++) {
			fonts[i] = null;
		}
		for (int i = 0; i < 3; i ++) {
			splashes[i] = null;
		}
		for (int i = 0; i < 1; i ++) {
			try {
				sounds[0].close();
			} catch (Exception e) {
			}
			sounds[0] = null;
		}
	}

}
//===============================================================
