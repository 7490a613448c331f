/*
 * Displays a landmark as three focusable text items (name, formatted latitude and longitude, and
 * horizontal accuracy), each with a tooltip label, under an "Add this location" title bar. The
 * constructor reads everything it shows from the landmark's qualified coordinates up front. run()
 * later adds that same landmark to a landmark store and then drops the reference.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

/**
 * Shows a landmark's name, coordinates and accuracy, and stores the landmark when run.
 */
public class LocationForm extends MenuCanvas implements Runnable {
	
	public static final Logger logger = new Logger( LocationForm.class.getName(), 0 );
	
	public Font font;
	public Landmark landmark;
		
	
	public LocationForm(final Font font, final int bgColor, final Image bgImage, final Landmark landmark, Image labelImage, 
			Font labelFont ) {
		// The superclass receives an empty item array; the three real items are built below and
		// installed into items afterwards.
		super( null, new TextItem[ 0 ], bgColor, bgImage );
		
		this.font = font;
		this.landmark = landmark;

		String name = this.landmark.getName();
		double latitude = this.landmark.getQualifiedCoordinates().getLatitude();
		double longitude = this.landmark.getQualifiedCoordinates().getLongitude();
		double accuracy = this.landmark.getQualifiedCoordinates().getHorizontalAccuracy();

		TextItem[] texts = new TextItem[ 3 ];

		TextItem nameItem = new IconTextItem( 0x00C4CCD6, this.font, 0, 23, null );
		nameItem.setText( name );
		MenuLabel label = new MenuLabel( labelImage, labelFont, 0 );
		label.setLine1( "Name of" );
		label.setLine2( " location." );
		nameItem.setTooltip( label );
		texts[ 0 ] = nameItem;

		TextItem coordinatesItem = new IconTextItem( 0x00C4CCD6, this.font, 0, 23, null );
		coordinatesItem.setText( Geo.formatCoordinates( latitude, longitude ) );
		label = new MenuLabel( labelImage, labelFont, 0 );
		label.setLine1( "Location in latitude" );
		label.setLine2( " and longitude." );
		coordinatesItem.setTooltip( label );
		texts[ 1 ] = coordinatesItem;

		TextItem accuracyItem = new IconTextItem( 0x00C4CCD6, this.font, 0, 23, null );
		// JSR-179 reports an unknown horizontal accuracy as NaN, and the float cast keeps NaN, so
		// 12.5 shows as "12.5 meters" while NaN shows the fallback text.
		if(! Float.isNaN( (float) accuracy) ) {
			accuracyItem.setText( accuracy + " meters" );
		} else {
			accuracyItem.setText( "No accuracy set" );
		}
		label = new MenuLabel( labelImage, labelFont, 0 );
		label.setLine1( "Horizontal accuracy" );
		accuracyItem.setTooltip( label );
		texts[ 2 ] = accuracyItem;

		header = new TitleBar( 0x00C3C3C3, font, 0 );
		( ( TitleBar )header ).setTitle( "Add this location" );
		
		this.items = texts;
		
		selectedIndex = 0;
		// The first item starts focused; this indexing relies on the array built above never being
		// empty.
		items[ selectedIndex ].focused = true;
	
	}
	
	/**
	 * add landmark to store
	 */
	public void run() {
		try {
			// get the application's LandmarkStore
			LandmarkStore store = LandmarkStore.getInstance( "buddylocator" );

			// if there is no such store, create it and get it again;
			// fall back to the default store if it cannot be created
			if( store == null ) {
				try {
					// Creating the store does not return it, so it is looked up again by name.
					LandmarkStore.createLandmarkStore( "buddylocator" );
					store = LandmarkStore.getInstance( "buddylocator" );
				} catch( LandmarkException ex ) {
					logger.error( "Error while trying to store new landmark store [buddylocator] for adding new landmark. Using default store instead.", ex );
					// A null name asks for the device's default landmark store.
					store = LandmarkStore.getInstance( null );
				}
			}
			
			// add landmark to the LandmarkStore using 
			// null category
			if( store != null ) {
				store.addLandmark( landmark, null );
			}

		} catch( IOException ex ) {
			
			logger.error( "Got IOException while dealing with LandmarkStore", ex );

		} finally {
			// Cleared whether or not the add succeeded, so after run the form no longer holds the
			// landmark.
			landmark = null;
		}
	}
		
}
