package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A static class with some various stuff.
 */
public final class Utils {
	
	/**
	 * Tells whether images are built from an array of bytes instead of directly from the stream.
	 * It is set once creating an image from a stream has failed.
	 */
	public static boolean streamFallback = false;
	
	/**
	 * turns on some debug logging in the application if true
	 */
	public static boolean debug = false;
	/**
	 * Set by init from whether the GameCanvas class can be loaded; defaults to true until then.
	 */
	public static boolean gameCanvasAvailable = true;

	public static boolean cldc11Available = true;
	
	/**
	 * Collects appended log
	 */
	public static StringBuffer logBuffer = new StringBuffer();
	

	/**
	 * JSR179 availability flag
	 */
	public static boolean jsr179Available = false;
	
	/**
	 * JSR082 (Bluetooth) availability flag
	 */
	public static boolean jsr082Available = false;


	/**
	 * OBEX availability flag
	 */
	public static boolean obexAvailable = false;

	/**
	 * Set from the useOldForm setting
	 */
	public static boolean useOldForm = false;
	/**
	 * Set by init from whether the FileConnection class can be loaded.
	 */
	public static boolean jsr075Available = false;

	/**
	 * Assigned in init; showAlert and showError fail with a NullPointerException if called before
	 * init.
	 */
	public static Display display;

	public static Font font;
	public static MIDlet midlet;

	/**
	 * Checks for a given class availability.
	 * 
	 * @param className
	 * @return true if the given className identifies a loadable class
	 */
	private static boolean isClassAvailable( String className ) {
		// Any Throwable, including NoClassDefFoundError on a limited VM, counts as unavailable.
		boolean isAvailable = false;
		try {
			Class.forName( className );
			isAvailable = true;
		} catch( Throwable t ) {
			//no-op
		}
		return isAvailable;
	}

	/**
	 * The time is passed to Alert.setTimeout, so Alert.FOREVER keeps the alert up until dismissed.
	 */
	public static void showAlert( final String title, final String text, final AlertType type, final int time ) {
		Alert alert = new Alert( title, text, null, type );
		alert.setTimeout( time );
		//an alert cannot be followed by another alert, so a placeholder form is shown after it
		if( Utils.display.getCurrent() instanceof Alert ) {
			
			// Display.setCurrent(Alert, Displayable) rejects an Alert as the next screen, so a
			// plain form takes that place.
			Utils.display.setCurrent( alert, new Form( "bug" ) );
		} else {
			Utils.display.setCurrent( alert );
		}
	}

	// 
	// Static Methods
	//

	/**
	 * @param midlet
	 * @return true if GameCanvas is available
	 */
	public static boolean init( MIDlet midlet ) {
		// Must run before any method that uses display or midlet.
		Utils.midlet = midlet;
		Utils.display = Display.getDisplay( Utils.midlet );

		System.out.println( "JSR179 availibility:" + jsr179Available );

		jsr075Available = isClassAvailable( "javax.microedition.io.file.FileConnection" );
		System.out.println( "JSR075 availibility:" + jsr075Available );

		//see if GameCanvas is supported		
		gameCanvasAvailable = isClassAvailable( "javax.microedition.lcdui.game.GameCanvas" );

		// The small proportional plain font is shared through Utils.font.
		Utils.font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		return gameCanvasAvailable;
	}

	public static boolean isRimPlatform() {
		// Throws a NullPointerException if the platform property is unset.
		return System.getProperty( "microedition.platform" ).startsWith( "RIM" );
	}

	public static void appendLog( String s ) {
		logBuffer.append( s );
	}

	/**
	 * Returns null when decoding fails; a stream failure only switches later calls to byte mode,
	 * so this call's image is lost.
	 */
	public static Image createImage( InputStream is ) {
		Image image = null;
		byte[] b = null;
		if( Utils.streamFallback ) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			try {
				int ch;
				// Reads one byte at a time until end of stream; the whole image is held in memory
				// before decoding.
				while( ( ch = is.read() ) != -1 ) {
					bOut.write( ch );
				}
				b = bOut.toByteArray();
				image = Image.createImage( b, 0, b.length );
			} catch( Exception e ) {
				e.printStackTrace();
				System.out.println( "CA MERDE... length:" + ( b != null ? b.length : -1 ) );
			}
		} else {
			try {
				image = Image.createImage( is );
			} catch( IOException e ) {
				// From now on every call reads the stream into a byte array first.
				streamFallback = true;
				System.out.println( "GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode" );
			}
		}
		return image;
	}

	/**
	 * Loads an image from a URL, following up to 10 redirects
	 * 
	 * @param url image url
	 * @return Image the loaded image
	 */
	public static Image loadImageFromUrl( String url ) {
		Image image = null;
		HttpConnection conn = null;
		InputStream conIs = null;

		try {
			int responseCode = -1;

			int redirectCount = 0;
			// At most 10 connections are opened; after the tenth redirect the loop ends with a
			// redirect code and no image is loaded.
			while( redirectCount++ < 10 ) {
				conn = ( HttpConnection )Connector.open( url );
				conn.setRequestMethod( HttpConnection.GET );

				responseCode = conn.getResponseCode();
				if( responseCode == HttpConnection.HTTP_TEMP_REDIRECT
						|| responseCode == HttpConnection.HTTP_MOVED_TEMP
						|| responseCode == HttpConnection.HTTP_MOVED_PERM ) {
					// A missing Location header makes the next open fail, which showError then
					// reports.
					url = conn.getHeaderField( "Location" );
					conn.close();
				} else {
					break;
				}
			}

			// Only a 200 response is decoded; any other final code returns null without an alert.
			if( responseCode == HttpConnection.HTTP_OK ) {
				conIs = conn.openInputStream();
				image = Utils.createImage( conIs );
			}

		} catch( Exception exc ) {
			Utils.showError( exc );
		} finally {
			try {
				if( conIs != null ) {
					conIs.close();
				}
				if( conn != null ) {
					conn.close();
				}
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}

		return image;
	}

	/**
	 * Sets a gauge as the indicator for the alert, except on RIM platforms and on phones that
	 * refuse the gauge.
	 * 
	 * @param alert alert
	 * @param gauge gauge to be set as the indicator for the alert
	 */
	public static void setAlertIndicator( Alert alert, Gauge gauge ) {
		if( Utils.isRimPlatform() == false ) {
			try {
				alert.setIndicator( gauge );
			} catch( IllegalArgumentException e ) {
				// MicroEmulator 2.0.4 refuses every gauge; the alert then shows without one
			}
		}
	}

	/**
	 * Sets a gauge as the "busy gauge".
	 * 
	 * @param gauge gauge
	 */
	public static void setBusyGauge( Gauge gauge ) {
		// A CONTINUOUS_IDLE or INCREMENTAL_UPDATING value only takes effect on a gauge with
		// indefinite range.
		gauge.setValue( Gauge.INCREMENTAL_UPDATING );
	}

	/**
	 * Splits the given string on occurences of '!'
	 * 
	 * @param raw string
	 * @return the raw string split on '!'
	 */
	public static String[] splitByBang( String raw ) {
		return Utils.split( raw, '!' );
	}

	/**
	 * Splits the given string on occurences of the given character
	 * 
	 * @param raw string
	 * @param separator seperator character
	 * @return the string split on separator's
	 */
	private static String[] split( final String raw, final char separator ) {
		// Empty tokens are kept: "a!!b" gives {"a", "", "b"}, "" gives {""} and "a!" gives {"a",
		// ""}.
		Vector tokens = new Vector();
		int nextStartingIndex = 0;
		do {
			int nextBangIndex;
			String token;
			// When no separator is left, nextBangIndex is -1, so nextStartingIndex becomes 0 below
			// and ends the loop.
			if( ( nextBangIndex = raw.indexOf( separator, nextStartingIndex ) ) != -1 ) {
				token = raw.substring( nextStartingIndex, nextBangIndex );
			} else {
				token = raw.substring( nextStartingIndex );
			}
			if( debug ) {
				System.out.println( "----------Explode:" + token );
			}
			//next search should start one character after current bang position
			nextStartingIndex = nextBangIndex + 1;
			tokens.addElement( token );
		} while( nextStartingIndex != 0 );
		String[] tokenArray = new String[ tokens.size() ];
		for( int i = 0; i < tokenArray.length; i++ ) {
			tokenArray[ i ] = ( String )tokens.elementAt( i );
		}
		return tokenArray;
	}

	/**
	 * Joins the given label with those of the first five elements of the given ChoiceGroup
	 * that differ from it, separated by '!'
	 * 
	 * @param group
	 * @param noElementsLabel leading label, also skipped among the elements
	 * @return String a '!' separated string of the label and the elements
	 */
	public static String joinChoices( ChoiceGroup group, String noElementsLabel ) {
		String label = noElementsLabel;
		// Only indexes 0 to 4 are looked at, so a skipped match still uses up one of the five.
		for( int i = 0; i < group.size() && i < 5; i++ ) {
			String choice = group.getString( i );
			if( !choice.equals( noElementsLabel ) ) {
				label += "!" + choice;
			}
		}
		return label;
	}

	/**
	 * Error handler
	 * 
	 * @param e exception
	 */
	public static void showError( Exception e ) {
		e.printStackTrace();
		Utils.showAlert( "ERROR", e.toString(), AlertType.ALARM, Alert.FOREVER );
	}

	/**
	 * Asks the platform to handle the given URL.
	 * 
	 * @param url
	 * @throws ConnectionNotFoundException
	 */
	public static void openUrl( final String url ) throws ConnectionNotFoundException {
		midlet.platformRequest( url );
	}

	/**
	 * Nearest-neighbour scaling keeping the aspect ratio; returns the new image only when g is
	 * null, otherwise draws into g and returns null.
	 */
	public static Image drawScaledImage( Graphics g, int xStart, int yStart, Image original, int scaledWidth ) {
		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();
		// For example, 200x100 scaled to width 50 gives height 50*100/200 = 25; a zero width or
		// height throws ArithmeticException.
		int scaledHeight = scaledWidth * original.getHeight() / original.getWidth();

		/*
		* Off-screen image of the scaled size, only used when no graphics context is given.
		*/
		Image scaled = null;

		/*
		* Without a graphics context the scaled image is drawn into a new image,
		* which is then returned.
		*/
		if( g == null ) {
			scaled = Image.createImage( scaledWidth, scaledHeight );
			g = scaled.getGraphics();
			xStart = 0;
			yStart = 0;
		}

		/*
		* <code>rgb_scan</code> holds one row of pixels read from the original image,
		* <code>rgb_draw</code> the same row scaled to the new width.
		*/
		int[] rgb_scan = new int[ originalWidth ];
		int[] rgb_draw = new int[ scaledWidth ];
		int[] col_translate = new int[ scaledWidth ];
		for( int i = 0; i < scaledWidth; i++ ) {
			// Source column for each target column; with widths 200 to 50 this gives 0, 4, 8, and
			// so on.
			col_translate[ i ] = i * originalWidth / scaledWidth;
		}

		/*
		* <code>last_y</code> is the y coordinate in the original image of the pixel row
		* which is stored currently in <code>rgb_scan</code>.
		*/
		int last_y = -1;
		int y;

		/*
		* Each scaled row is taken from the matching row of the original image. A row
		* that has already been read is re-used as often as needed.
		*/
		for( int row = 0; row < scaledHeight; row++ ) {
			// When scaling up, several target rows map to the same y, so the row is read and
			// mapped once and redrawn.
			if( ( y = originalHeight * row / scaledHeight ) != last_y ) {
				//new row in original image, so have to read pixels from it
				original.getRGB( rgb_scan, 0, originalWidth, 0, y, originalWidth, 1 );
				last_y = y;
				for( int i = 0; i < scaledWidth; i++ ) {
					rgb_draw[ i ] = rgb_scan[ col_translate[ i ] ];
				}
			}

			// Alpha is processed, so transparent pixels stay transparent.
			g.drawRGB( rgb_draw, 0, scaledWidth, xStart, yStart + row, scaledWidth, 1, true );
		}
		return scaled;
	}

	/**
	 * Percent-encodes spaces and the characters &amp;:@()?
	 * 
	 * @param s string
	 * @return String the encoded string
	 */
	public static String urlEncode( String s ) {
		// Every encoded character is below 0x80, so toHexString gives exactly two digits, e.g. ' '
		// becomes %20. Other characters, including '%', pass unchanged.
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch( c ) {
				case '&':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case ':':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case '@':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case '(':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case ')':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case '?':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				case ' ':
					sb.append( "%" + Integer.toHexString( c ) );
					break;
				default:
					sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Converts a float to its string form.
	 * 
	 * @param f float.
	 * @return String the float as a string.
	 */
	public static String floatToString( float f ) {
		return Float.toString( f );
	}

	/**
	 * Replaces one occurence of the specified portion with the specified substitued text.
	 * 
	 * @param source raw string.
	 * @param toReplace portion to replace.
	 * @param replacement replacement.
	 * @return String the newly modified string.
	 */
	public static String replaceFirstInt( String source, String toReplace, int replacement ) {
		String result = source;
		int replaceIndex = source.indexOf( toReplace );
		if( replaceIndex != -1 ) {
			// Only the first match is replaced. An empty toReplace matches at index 0, so the
			// value is prepended.
			result = source.substring( 0, replaceIndex ) + Integer.toString( replacement ) + source.substring( replaceIndex + toReplace.length() );
		}
		return result;
	}

	/**
	 * Replaces one occurence of the specified portion with the specified substitued text.
	 *
	 * @param source raw string.
	 * @param toReplace portion to replace.
	 * @param replacement replacement.
	 * @return String the newly modified string.
	 */
	public static String replaceFirst( String source, String toReplace, String replacement ) {
		String result = source;
		int replaceIndex = source.indexOf( toReplace );
		if( replaceIndex != -1 ) {
			result = source.substring( 0, replaceIndex ) + replacement + source.substring( replaceIndex + toReplace.length() );
		}
		return result;
	}
	/**
	 * Replaces one occurence of the specified portion with the specified substitued text.
	 * 
	 * @param source raw string.
	 * @param toReplace portion to replace.
	 * @param replacement replacement.
	 * @return String the newly modified string.
	 */
	public static String replaceFirstFloat( String source, String toReplace, float replacement ) {
		String result = source;
		int replaceIndex = source.indexOf( toReplace );
		if( replaceIndex != -1 ) {
			result = source.substring( 0, replaceIndex ) + Float.toString( replacement ) + source.substring( replaceIndex + toReplace.length() );
		}
		return result;
	}
	/**
	 * decodes a few simple HTML entities
	 * 
	 * @param raw string possibly containing HTML entities
	 * @return string with the entities decoded
	 */
	private static String decodeEntities( final String raw ) {
		// Returns null for null input and the input unchanged if it has no '&'.
		String decoded = null;
		if( raw != null ) {
			if( raw.indexOf( '&' ) == -1 ) {
				return raw;
			}
			int startStrippedIndex = 0;
			StringBuffer buff = new StringBuffer();
			int entityStartIndex = -1;
			do {
				entityStartIndex = raw.indexOf( '&', startStrippedIndex );
				if( entityStartIndex == -1 ) {
					buff.append( raw.substring( startStrippedIndex ) );
				} else {
					//add directly the prefix of the raw text
					buff.append( raw.substring( startStrippedIndex, entityStartIndex ) );
					int entityEndIndex = raw.indexOf( ';', entityStartIndex );
					// One '&' without a later ';' makes the whole string come back undecoded, even
					// entities already handled.
					if( entityEndIndex == -1 ) {
						//some other & character which isn't a true entity. just return the original string
						return raw;
					}
					
					String entityText = raw.substring( entityStartIndex, entityEndIndex );
					// Unknown entities such as "&nbsp;" are dropped entirely. Prefix tests mean
					// "&ampx;" also decodes to "&".
					String decodedEntityText = "";
					if( entityText.startsWith( "&#39" ) ) {
						decodedEntityText = "'";
					}
					if( entityText.startsWith( "&amp" ) ) {
						decodedEntityText = "&";
					}
					if( entityText.startsWith( "&lt" ) ) {
						decodedEntityText = "<";
					}
					if( entityText.startsWith( "&quot" ) ) {
						decodedEntityText = "\"";
					}
					if( entityText.startsWith( "&gt" ) ) {
						decodedEntityText = ">";
					}
					if( entityText.startsWith( "&hellip" ) ) {
						decodedEntityText = "...";
					}
					buff.append( decodedEntityText );
					//skip the ending ';'
					startStrippedIndex = entityEndIndex + 1;
				}
			} while( entityStartIndex != -1 );
			decoded = buff.toString();
		}
		return decoded;
	}


	/**
	 * strips simple HTML tags from strings and decodes their entities
	 * 
	 * @param raw string containing one or more HTML tags
	 * @return string containing the string with HTML tags removed
	 */
	public static String stripTags( final String raw ) {
		String stripped = null;
		if( raw != null ) {
			StringBuffer buff = new StringBuffer();
			// With no '<' the text is only entity-decoded.
			if( raw.indexOf( '<' ) == -1 ) {
				return decodeEntities( raw );
			} else {
				//there is some HTML in the string
				boolean addCurrentChar = true;
				for( int i = 0; i < raw.length(); i++ ) {
					char ch = raw.charAt( i );
					// Everything from '<' through the next '>' is dropped; an unclosed '<' drops
					// the rest of the string, and a lone '>' is dropped too.
					if( ch == '<' ) {
						addCurrentChar = false;
					} else {
						if( ch == '>' ) {
							addCurrentChar = true;
						} else {
							//only add non-HTML characters
							if( addCurrentChar ) {
								buff.append( ch );
							}
						}
					}
				}
				stripped = buff.toString();
			}
			
		}
		return decodeEntities( stripped );
	}
}
