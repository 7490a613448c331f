/*
 * Renders a tile map on a game canvas and handles navigation on it. A center point in world units
 * and a power-of-two zoom choose the tiles fetched through ImageCache, and a missing tile is
 * replaced by a scaled-up part of a coarser one. Each paint draws the tiles and an optional
 * overlay layer, then whichever of the route polylines, place markers, direction arrow, GPS fix,
 * compass, status texts, menu and toolbar apply. Keys, taps and drags change the shared fields
 * centerX, centerY, zoom, provider and the selection, then ask for a repaint. A thread started by
 * startThread repaints once a zoom settles and reloads the current route after the view stays
 * still; static helpers convert longitude/latitude to world units and format coordinates and
 * distances.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import net.fenvatro.MapMain;

public class MapCanvas extends GameCanvas implements Runnable{
/**
 * Drawing offset added to screen positions of tiles, markers and texts; both stay 0 unless set
 * from outside.
 */
public int ox = 0,oy = 0;
public int width;
public int height;
public MapMain mapListener;
/**
 * Scratch arrays reused by drawImageTiles: one source row, one scaled output row and the
 * output-to-source column map.
 */
public int[] rowBuffer = null, rowPixels = null,columnIndex = null;
/**
 * Route polylines stored as pairs (y, x) in world units; drawPolyline stops at the array end or at
 * a -1 entry.
 */
public int[] routeLine = null,routeLineGreen = null;
public Place nearestElement = null;
/**
 * Places drawn on the map and searched by findNearest; showRoute replaces this vector with the
 * track's waypoints.
 */
public Vector elements = new Vector();
public Vector extraElements = new Vector();
/**
 * World units: lonToX maps the full longitude range onto 0..2^25, and one screen pixel covers
 * 2^zoom units.
 */
public int centerX = 8388608, centerY = 8388608; //Center coordinates of map 
public static int bufferSize = 128;
/**
 * Side of a tile in screen pixels; setBufferMode switches it between bufferSize and 256.
 */
public static int tileSize = 128;

/**
 * 0 is the finest level and 17 the coarsest; at 17 the whole 2^25-unit world spans 2^25/2^17 = 256
 * pixels.
 */
public int zoom = 17;
private Font smallFont;
public boolean satelliteMode = false;
public boolean showLatLon = false;
public boolean showCrosshair = false;
public boolean showScaleBar = true;
/**
 * Index into providerNames, 0 to 3; paint sets it to 4 for the duration of each overlay tile draw
 * and then restores it.
 */
public static int provider = 0; 
private String zoomLabel = "";
private String pendingMessage = null;
public GpsFix target = null;  //GPS target (auto-track)
public boolean hasGps;
/**
 * 0 shows the map, 1 the compass over it.
 */
public int viewMode = 0;
/**
 * Zoom level targeted by the zoom box while zoomingIn is true; finishZoom applies it.
 */
private int lastZoom = 0; //Last zoom level (0 on start)
private boolean zoomingIn = false; //True if we are zooming in
/**
 * Screen position of the zoom box center, moved 4 pixels per direction key.
 */
private int zoomCenterX,zoomCenterY;
public boolean allowTileLoad = true; 
/**
 * Set only when zooming out; for one second after it drawTile skips the coarse-tile fallback and
 * run then forces a repaint.
 */
private long lastZoomTime = 0; //Timer ref to set autoscale after click
public Place selectedElement = null;
public boolean menuOpen = false;
public boolean trackOn = true;
public boolean showRecording = false;
public boolean recordBlink = false;
private static Font plainLargeFont = null,boldLargeFont = null;
private static int fontHeight;
private boolean fullScreen = true;
private Track currentRoute = null;
public  Track statusRoute = null;
public String[] menuItems = new String[] {"Extended Menu:","'1' Enable/Dis Lat/Lon","'2' Enable Scale Bar","'3' AutoTrack (GPS)","'4' Record (GPS)","'5' Pause","'6' Do not use network"};
public String statusText = null;
private static String[] providerNames = new String[] {"Google","MSN","Ask.com","Yahoo"};
public boolean showMemory = true;
public int selectedButton = -1;
private Labeled overlayProvider = null;
public boolean running = true;
public static int buttonHeight = 20,rightEdge = 30;
public int dragX = 0,dragY = 0;
/**
 * For each toolbar button index 0 to 4, its left edge and width as last drawn; buttonAt searches
 * these.
 */
public int buttonBounds[][] = new int[5][2];
/**
 * Center and zoom seen at the previous checkIdle call, used to detect that the view stopped
 * moving.
 */
public int lastCenterX = -1,lastCenterY = -1;
public int lastZoomIdle = 0;
public long idleSince = 0;

/**
 * The start center is overwritten right away by the values below, so the field initializers for
 * centerX and centerY never show.
 */
public MapCanvas() {
	super(false);
    this.setFullScreenMode(true);
    width = this.getWidth();
    height = this.getHeight();
    centerX = 16994944;
    centerY = 11543168;
    
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL); 
    plainLargeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);
    boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE );
    // Default place box size is shared through static fields of Place, so the last canvas built
    // sets it for all places.
    Place.defaultWidth = width / 2;
    Place.defaultHeight = (this.height / 3);
 }

/**
 * The cache gets its listener before its worker starts, and the one-second timer thread of run
 * starts last.
 */
public final void startThread() {
	//Start tile loader thread
	ImageCache.setListener(this);
	ImageCache.startWorker();
	new Thread(this).start();	
}

/**
 * Clamps to 0..17 and returns early on an unchanged level, so the cache is only cleaned on a real
 * change.
 */
public final void setZoom(int z) {
	if(z < 0) z = 0;
	if(z > 17) z = 17;
	if(z == zoom) return;
	// A larger value means a coarser view, so only zooming out starts the one-second delay.
	if(z > zoom) lastZoomTime = System.currentTimeMillis();
	zoom = z;
	// Shows the inverse level: zoom 17 is labelled "Zoom:0" and zoom 0 "Zoom:17".
	zoomLabel = "Zoom:" + (17 - zoom);
	ImageCache.syncClean();
	lastZoom = zoom;
}

public static int getCacheLimit() {
	return ImageCache.maxImages;
}

/**
 * Switching modes changes tileSize, which changes how many tiles fit on screen, so the cache
 * limits are recomputed at the end.
 */
public final void setBufferMode(boolean active) {
	ImageCache.proxyFallback = active;
	if(active) {
		tileSize = bufferSize;
		ImageCache.direct = true;
	}
	else {
		tileSize = 256;
		ImageCache.direct = false;
	}
	resizeBuffers(ImageCache.maxImages);
}

public static boolean isBufferMode() {
	return ImageCache.proxyFallback;
}

public final void resizeBuffers(int count) {
	// Tiles on screen plus one extra row and column on each axis, doubled. Example: 240x320 with
	// 256-pixel tiles gives (0+2)*(1+2)*2 = 12.
	int visible = ((width / tileSize) + 2) * ((height / tileSize) + 2) * 2;
	System.out.println("Set buffer size:" + count + " Nb Vis:" + visible);
	// The requested count is raised to at least the visible count, so the cache can always hold
	// one full screen.
	if(visible > count) count = visible;
	ImageCache.setMaxImages(count);

	// A persistent cache keeps only a screen's worth in memory; otherwise the whole count may stay
	// visible.
	if(!ImageCache.persistent)
		ImageCache.setMaxVisible(count);
	else
		ImageCache.setMaxVisible(visible);
}

/**
 * Wakes once per second; running is cleared by stopLoading, so the loop ends after the current
 * sleep.
 */
public void run() {
	running = true;

	while(running) {
		try {
			Thread.sleep(1000);
			//Time to re-scale the picture?
			if(lastZoomTime != 0) {
				// Fires a single repaint after the zoom-out delay, which lets drawTile try its
				// coarse-tile fallback again.
				if((System.currentTimeMillis()-lastZoomTime) > 1000) {
					lastZoomTime = 0;
					repaint();
				}
			}
			// Runs every second, so the idle timeout of checkIdle is measured to within about one
			// second.
			checkIdle();
		}
		catch(Exception e) { e.printStackTrace(); }
	}
}

/**
 * The cache worker stops first; the timer thread exits at its next wake-up.
 */
public final void stopLoading() {
	ImageCache.stopWorker();
	running = false;
}

/**
 * Clears the shown overlays but keeps currentRoute, unlike clearAll.
 */
public final void clearOverlays() {
	elements = new Vector();
	routeLine = null;
	routeLineGreen = null;
	selectedElement = null;
	statusText = null;
}

//Find nearest element by comparing pixel distances. Also draws the
//elements when a graphics context is given.
public final Place findNearest(Graphics g,int x,int y,int z,int d,boolean returnNearest ) {
	// Coordinates x and y are in world units, while d and the distances from pixelDistance are
	// compared as screen pixels at zoom z.
	Place nearest = null;
	int dist; //Distance to the given point
	// Only places strictly closer than d can be returned; with nothing in range the result is
	// null.
	int nearestDist = d; //Nearest found distance (give max distance at start)

	// The current nearest element is tested first, and later places must be strictly closer, so on
	// a tie the current choice is kept.
	if(nearestElement != null) {
		dist = nearestElement.pixelDistance(x, y, z);
		if(dist < nearestDist) {
			nearest = nearestElement;
			nearestDist  = dist; 
		}
	}
	
	//Calculate distance on each element to find nearest
	Enumeration en = elements.elements();
	while(en.hasMoreElements()){
		Place el = (Place)en.nextElement();
		if(el.mapView == null) el.mapView = this;
		if(g != null) el.drawMarker(g, centerX, centerY, ox, oy, width, height, z);
		// With returnNearest true the loop only draws markers, and the current nearestElement is
		// returned unchanged.
		if(!returnNearest) {
			dist = el.pixelDistance(x, y, z);
			if(dist < nearestDist) {
				nearestDist  = dist; 
				nearest = el;
			}
		}
	}
	en = extraElements.elements();
	while(en.hasMoreElements()){
		Place el = (Place)en.nextElement();
		if(el.mapView == null) el.mapView = this;
		if(g != null) el.drawMarker(g, centerX, centerY, ox, oy, width, height, z);
		if(!returnNearest) {
			dist = el.pixelDistance(x, y, z);
			if(dist < nearestDist) {
				nearestDist  = dist; 
				nearest = el;
			}
		}
	}
	// On pointer devices paint passes true, so a place chosen by tapping is not replaced by the
	// one nearest the screen center.
	if(returnNearest) nearest = nearestElement;
	return nearest;
}

/**
 * Only the stored size changes; cache limits computed by resizeBuffers are not updated here.
 */
public void sizeChanged(int w,int h) {
	width = w; height = h;
}

/**
 * Draws in layers, later ones on top: tiles, texts, routes, markers, status, GPS fix, compass,
 * zoom box, message, menu and toolbar.
 */
public void paint(Graphics g) {

	//Save current clipping region
	int clipx = g.getClipX(), clipy = g.getClipY();
	int clipw = g.getClipWidth(),cliph = g.getClipHeight();
	// The caller's clip is saved above and restored at the end, so drawing stays inside the map
	// area only during this paint.
	g.setClip(ox,oy, width, height);

	//Paint entire background at the widest zoom level
	if(zoom == 17) {
		g.setColor(0);
		g.fillRect(ox,oy, width, height);
	}
	
	fontHeight = g.getFont().getHeight();
	int softY = height - fontHeight - fontHeight - 10; //For left labels (provider) we place them a bit higher
	
	// World units per screen pixel at this zoom; at zoom 3 one pixel covers 8 units.
	int scale = (1 << zoom);

	//Upper left map point coordinates
	int mapX = centerX / scale - (width / 2);
	// Top-left corner of the view, in pixels of the current zoom level.
	int mapY = centerY / scale - (height / 2);
	//Draw map tiles
	int sy = oy - (mapY % tileSize);
	// The first tile row starts at or above the top edge. Example: mapY 300 with 256-pixel tiles
	// gives tileY 256 and sy = oy - 44.
	int tileY = mapY - (mapY % tileSize);
	// Do-while loops draw at least one row and one column even when the view is smaller than a
	// tile.
	do {
		int sx = ox - (mapX % tileSize);
		int tileX = mapX - (mapX % tileSize);
		do {
			// The overlay layer is fetched under provider 4, giving layer 8 or 9 in drawTile; the
			// old provider is put back after each tile.
			int oldProvider = provider;
			ImageCache.urlProvider = overlayProvider;
			if(overlayProvider == null || overlayProvider.isSelectable()) drawTile(g, sx, sy, tileX, tileY,zoom,false); //Draw map

			//If overlayProvider is non-null we have to overlay a second map layer.
			if(overlayProvider != null) {
				// Tile URLs for this layer come from overlayProvider, which was handed to
				// ImageCache just above.
				provider = 4;
				drawTile(g, sx, sy, tileX, tileY,zoom,true);
			}
			
			provider = oldProvider;
			sx += tileSize;
			tileX += tileSize;
		} while(sx < width);
		sy += tileSize;
		tileY += tileSize;
	} while(sy < height);

	// Fixed 20-pixel square marking the screen center, where findNearest measures from when there
	// is no pointer.
	if(showCrosshair) {
		g.setColor(0xFF0000);
		g.drawRect(ox + (width / 2) - 10, oy + (height / 2) - 10,20,20);
	}
	
	// While the network is blocked the load count is replaced by a reminder text.
	if(!ImageCache.blocked) {
		//Show number of tiles to load
		int nb = ImageCache.countToLoad();
		if(nb > 0) drawShadowText(g," To load:" + nb,ox + 10,oy + 1);
	}
	else
		drawShadowText(g,"Network disabled",ox + 10,oy + 1); //Display message to avoid forgeting
		
	// Texts stack downward from just below the top line, each line fontHeight + 1 pixels lower.
	int y = oy + 1 + fontHeight + 2;
	drawShadowText(g, zoomLabel,ox + 10,y);
	y += (fontHeight + 1);
	if(showLatLon) {
		//Display lat/lon
		drawShadowText(g, "Lon:" + formatCoordinate(true,getLongitude(), true),ox,y);
		y += (fontHeight + 1);
		drawShadowText(g, "Lat:" + formatCoordinate(false,getLatitude(), true),oy,y);
		y += (fontHeight + 1);
		
	}
	
	// Blue for routeLine and green for routeLineGreen; both use the same mapX, mapY and scale as
	// the tiles.
	if(routeLine != null) drawPolyline(g, routeLine,mapX,mapY,scale,0xff);
	if(routeLineGreen != null) drawPolyline(g, routeLineGreen,mapX,mapY,scale,0xff00);

	drawDirection(g);
	
	//Find nearest marker from screen center
	Place nearest = findNearest(g, centerX,centerY, zoom, 20,hasPointerEvents());
	
	// The nearest place is drawn again with its label on top of all markers, then stored as the
	// new nearest element.
	if(nearest != null) {
		nearest.drawMarker(g,centerX,centerY,ox,oy,width,height,zoom);
		nearest.drawLabel(g,centerX,centerY,ox,oy,width,height,zoom);
		setNearestElement(nearest);
	}
	else setNearestElement(null);

	//Write some known status
	drawGpsStatus(g,softY);
	// Provider name at the left edge on the same line as the GPS status at the right.
	drawShadowText(g, providerNames[provider], 1,softY);
	int bottomY = softY - fontHeight;
	// The scale bar sits above the provider line, and the status text goes above the bar when both
	// are shown.
	if(showScaleBar) {
		//Draw scale bar
		int screenMeters = pixelsToMeters(width);
		// Picks a bar length of 1, 2 or 5 times a power of ten. Example: a 600 m wide screen steps
		// 1, 10, 100 (600/100 = 6), then 6 > 4 doubles it to 200 m.
		int scalebarmetres = 1;
		// Stops at the first power of ten that leaves at most 10 lengths across the screen.
		while(screenMeters/scalebarmetres > 10) {
			scalebarmetres *= 10;
		}
		// Ratio 1 halves the length. Example: 1500 m gives 1000 m with ratio 1, so the bar shows
		// 500 m.
		if(screenMeters/scalebarmetres>4) scalebarmetres*=2;
		else if(screenMeters/scalebarmetres==1) scalebarmetres/=2;
		// Bar pixels in proportion to the screen. Example: 200 m of a 600 m, 240-pixel screen
		// gives 80 pixels.
		int barWidth = scalebarmetres * width / screenMeters;
		String scalebarstring = null;
		// From 1000 m the label switches to km, using integer division of the length by 1000.
		if (scalebarmetres < 1000) {
			scalebarstring = " m";
		} else {
			scalebarstring = " km";
			scalebarmetres/=1000;
		}
		
		g.setColor(0xffffff);
		g.fillRect(0, bottomY + fontHeight - 4, barWidth + 2, 5);
		g.setColor(0xff0000);
		g.fillRect(1, bottomY + fontHeight - 3, barWidth, 3);
		drawShadowText(g,scalebarmetres + scalebarstring,1,bottomY - 4);
		bottomY-=fontHeight;
	}
	
	// Usually the track name set by showRoute.
	if(statusText != null) drawShadowText(g,statusText, 1,bottomY);
	
	// The GPS fix is drawn after markers and arrow so it stays on top of them.
	if(target != null) drawGpsFix(g, target, centerX, centerY, width, height, zoom);
	if(viewMode == 1) drawCompass(g);

	
	// The box shows the area the zoom target would cover: 2^|zoom - lastZoom| times smaller than
	// the screen around zoomCenterX/Y.
	if(zoomingIn) {
		// Example: zoom 10 and lastZoom 8 give dz 4, so a 240x320 screen shows a 60x80 box.
		int dz;
		if(zoom > lastZoom)
			dz = (1 << (zoom - (lastZoom)));
		else
			dz = (1 << (-zoom + (lastZoom)));

		// Drawn twice, dark and offset by one pixel, then light, to stay visible on any map.
		g.setColor(0);
		g.drawRect(ox + zoomCenterX - 1 - (width/dz)/2,
				   oy + zoomCenterY - 1 - (height/dz)/2,
				   width/dz,height/dz);
		g.setColor(0xfffff);
		g.drawRect(ox + zoomCenterX - (width/dz)/2,
				   oy + zoomCenterY - (height/dz)/2,
				   width/dz,height/dz);


	}
	
	//Display and clean pending message if needed
	if(pendingMessage != null) {
		// A message is shown on one paint only because it is cleared right after.
		drawLabelBox(g,pendingMessage,10,height - 50,0x00,0xffffff);
		pendingMessage = null;
	}
	
	if(Utils.debug) drawShadowText(g, "Mem:" + Runtime.getRuntime().freeMemory(),0,90);
	drawMenu(g,menuItems);
	if(hasPointerEvents()) drawToolbar(g);
	
	//Display some stats stuffs
	if(showMemory) {
		String s;
		// Shown in Kb up to 900 Kb, then in Mb with the fraction as hundredths. Example: 1536 Kb
		// gives 1 and 153600/1024 % 100 = 50, so "1.50 Mb".
		int t = ImageCache.bytesLoaded / 1024; //Kb
		if(t > 900) {
			s = t / 1024 + "." + (t * 100 / 1024 % 100) + " Mb";
		}
		else
			s = t + " Kb";
	
		drawShadowText(g,s,10,y);
	}
	//Restore clip region
	g.setClip(clipx,clipy, clipw,cliph);
}

/**
 * Texts are placed right to left from 10 pixels before the right edge, each one moving x further
 * left by its own width.
 */
public final void drawGpsStatus(Graphics g,int y) {
	int x  = this.getWidth() - 10;
	if(hasGps) {
		x -= g.getFont().stringWidth("GPS");
		drawShadowText(g,"GPS", x,y);
		if(trackOn) {
			x -= g.getFont().stringWidth("TRACK/");
			drawShadowText(g,"TRACK/", x,y);
			x-= 4;
		}
		// Recording shows the track sequence number in red, followed by a stop square when
		// recordBlink is set or by a play triangle otherwise.
		if(showRecording) {
			g.setColor(0xff0000);
			g.drawString(Integer.toString(Track.sequence), x - fontHeight - 6, y, Graphics.TOP | Graphics.RIGHT);
			if(recordBlink) {
				g.fillRoundRect(x - fontHeight - 4, y, fontHeight, fontHeight, 5, 5);
				g.setColor(0);
				g.drawRoundRect(x - fontHeight - 4, y, fontHeight, fontHeight, 5, 5);
			}
			else {
				g.fillTriangle(x - (fontHeight + 4),height - (fontHeight + 4), x - (fontHeight + 4),height - 4,x - 4,height - (4 + fontHeight / 2));  //Play icon
				g.drawLine(x - (fontHeight + 4),y, x - (fontHeight + 4),y + fontHeight);  //Play icon
				g.drawLine(x - (fontHeight + 4),y + fontHeight, x - 4,y + fontHeight / 2);  //Play icon
				g.drawLine(x - (fontHeight + 4),y, x - 4,y + fontHeight / 2);  //Play icon
			}
		}
	}
}

/**
 * Approximate the meters covered by a pixel distance at the current zoom
 * and latitude (Mercator projection).
 */
public final int pixelsToMeters(int dist) {
	// meters per pixel at the equator for the finest zoom level
	double metersPerPixel = 1.194302913224441;
	// Scales the equator value by 2^zoom pixels and by the cosine of a latitude taken from
	// centerY. Example: zoom 3 and 100 pixels at the equator give about 1.194 * 8 * 100 = 955 m.
	return (int) (metersPerPixel * Math.cos(Math.toRadians(yToLat(centerY + zoom * (this.height / 2)))) * ((1 << zoom) * dist));
}

//Calculate an approximate distance of a vector without square root
public static int approxDistance(int x,int y) {
	// An octagon estimate, min(max*256, (x+y)*179), scaled by 354/512, since the integer 65536/666
	// is 98; the result grows with the length but is not the length in pixels.
	if (x < 0) x = -x;
	if (y < 0) y = -y;
	
	// Example: (3, 4) gives max 4*256 = 1024 and 7*179 = 1253, so k is 1024 and the result is
	// 1024*354/512 = 708.
	long k = ((x > y) ? x : y) << 8;
	long d = (x + y) * 179L;
	if (d < k) k = d;
	return (int) (k * (256 + 65536/(1024 - 2 * 179)) / 512);
}

/**
 * Each segment is filled as two triangles forming a band, because the graphics API has no wide
 * lines.
 */
public final void drawPolyline(Graphics g,int[] polyline,int mapX,int mapY,int scale,int color) {
	int prevx = 0,prevy = 0;
	int x,y;
	g.setColor(color);
	// The array holds pairs y then x; a -1 in a y slot ends the line before the array does.
	for(int i = 0;i<polyline.length && polyline[i]!=-1;i+=2) {
		// World units become pixels of the current zoom, relative to the top-left view corner from
		// paint.
		x = (polyline[i+1]/scale) - mapX; //Screen coordinates
		y = (polyline[i]/scale) - mapY; //Screen coordinates
		// The first point only sets the start, so a line needs two points before anything is
		// drawn.
		if(i > 0) {  //Only draw if not at beginning of line (line of 2 points min)
			int d = approxDistance(prevx-x,prevy-y);
			// Two equal points would divide by zero below; 256 keeps the band offsets small
			// instead.
			if(d == 0) d = 256; //Force to a arbitray max distance
			
			
			int W = 2;
			int xx,yy;
			// Segments whose estimate reaches 0x10000 are not drawn; their end point still becomes
			// the next start.
			if(d < 0x10000) {
				// The offset (xx, yy) is perpendicular to the segment, (dy, -dx) scaled by
				// W*256/d, and sets half the band width on each side.
				xx = (y - prevy) * W * 256 / d;
				yy = -(x - prevx) * W * 256 / d;
				g.fillTriangle(prevx - xx,prevy - yy, x - xx,y - yy,x + xx,y + yy);
				g.fillTriangle(prevx - xx,prevy - yy, prevx + xx,prevy + yy,x + xx,y + yy);
			}
		}
		prevx = x;
		prevy = y;
	}
	
}

/*
 * Draw a label in a box, horizontally centered on the screen
 */
public final void drawLabelBox(Graphics g,String msg,int x,int y,int color1,int color2) {

	// These local width and height shadow the canvas fields and measure only the text.
	int width = g.getFont().stringWidth(msg);
	int height = g.getFont().getHeight();
	// The given x is ignored: the box is always centered horizontally on the canvas.
	x = (this.getWidth() - width) / 2; //Center the box
	g.setColor(color2);
	g.fillRoundRect(x - 2,y - 2,width + 4,height + 4,5,5);
	g.setColor(color1);
	g.drawRoundRect(x - 2,y - 2,width + 4,height + 4,5,5);
	g.drawString(msg,x,y,Graphics.TOP | Graphics.LEFT);
}

//Draw a scaled-up part of a lower resolution tile, one pixel row at a time
public final void drawImageTiles(Graphics g,Image tile,int x,int y,int cx,int cy,int sourceSize,int tileSize) {
	//Reuse buffers between calls to avoid allocations
	if(Utils.debug) System.out.println("size:" + cx + " " + cy + " " + sourceSize);
	// Buffers are reallocated only when a size changes, so repeated calls at the same sizes
	// allocate nothing.
	if(rowBuffer == null || rowBuffer.length != sourceSize)
		rowBuffer = new int[sourceSize];
	
	if(rowPixels == null || rowPixels.length != tileSize) {
		rowPixels = new int[tileSize];
	}
	//Prepare column index
	
	if(columnIndex == null || columnIndex.length != tileSize) {
		columnIndex = new int[tileSize];
	}
	// Maps each output column to a source column by nearest neighbour. With sourceSize 64 and tileSize
	// 256, each source pixel repeats 4 times. The modulo keeps the index below sourceSize.
	for(int i=0;i<tileSize;i++) columnIndex[i] = (i*sourceSize/tileSize) % sourceSize;

	// Output rows that map to the same source row reuse the previous scaled row instead of reading
	// the image again.
	int oldIY = -1;
	for (int ty = 0; ty < tileSize; ty++) {
		// Rows outside the canvas height are skipped before any pixel is read.
		if(y + ty < 0 || y + ty >= height) continue; //Outside screen?
		// Nearest-neighbour row pick. Example: sourceSize 64 and tileSize 256 read each source row
		// for 4 output rows.
		int iY = cy + (ty * sourceSize / tileSize);
		if (iY != oldIY) {
			tile.getRGB(rowBuffer, 0,sourceSize,cx, iY, sourceSize, 1);
			oldIY = iY;
			for (int tx = 0; tx < tileSize; tx++) {
				rowPixels[tx] = rowBuffer[columnIndex[tx]];
			}
		}
		try {
			// With a negative x the row is cut on the left: the first -x pixels are skipped and
			// tileSize + x are drawn from column 0.
			if(x < 0) //Case when we start at a negative coordinates
				g.drawRGB(rowPixels, -x, tileSize, 0, y + ty, tileSize + x , 1, false);
			else
				g.drawRGB(rowPixels, 0, tileSize, x, y + ty, tileSize, 1, false);
		}
		catch (Exception e) {
		}
	}
}

/**
 * Here x and y are screen positions, while mapX and mapY are pixel positions at this zoom, snapped
 * to the tile grid below.
 */
private void drawTile(Graphics g,int x,int y,int mapX,int mapY,int zoom,boolean live) {
	//Calculate tile origin
	int ox = mapX - (mapX % tileSize);
	int oy = mapY - (mapY % tileSize);
	int cx = 0,cy = 0,csize = tileSize,czoom = zoom;
	// Two layers per provider: even for map, odd for satellite. Example: provider 2 in satellite
	// mode uses layer 5.
	int layer = (satelliteMode ? 1 : 0) + MapCanvas.provider * 2;

	ImageCache tile;
	// startTile keeps the exact tile, while tile may be replaced by a coarser ancestor in the loop
	// below.
	ImageCache startTile = tile = ImageCache.get(ox, oy, zoom, layer, tileSize);

	//If the tile is missing, try to scale up a tile from a lower zoom level
	if(allowTileLoad && (System.currentTimeMillis()-lastZoomTime) > 1000)  {
	// Climbs one zoom level per step until a tile with an image is found, level 17 is reached or
	// the crop would fall under one pixel.
	for (; ((tile==null || tile.image==null) && czoom < 17) && csize > 1; csize = csize / 2) {
	    czoom++;
	    int pox = ox/2;
	    int poy = oy/2;
	    // Tracks where the original tile lies inside the coarser tile. Example: tile (768, 512)
	    // with 256-pixel tiles becomes parent (256, 256) at one level up, crop at (128, 0), 128
	    // pixels wide.
	    cx = cx / 2 + ((pox) % tileSize);
	    cy = cy / 2 + ((poy) % tileSize);
	    ox = (pox / tileSize) * tileSize;
	    oy = (poy / tileSize) * tileSize;
	    ImageCache otile = ImageCache.getOrLoad(ox, oy, czoom, layer, tileSize, false);
	    if(otile != null) tile = otile;
	}
	// Only a missing exact image triggers the scaled copy; after drawing it the method returns, so
	// the status overlays below are skipped.
	if(startTile.image == null && tile != null && tile.image != null) { //Low resolution substitute tile?
		drawImageTiles(g,tile.image,x,y,cx,cy,csize,tileSize);
		tile.state = 1;
		return;
	}
	}
	// Reached with the exact tile, or when no fallback ran or found nothing.
	if(tile != null && tile.image != null) {
		g.drawImage(tile.image, x, y, Graphics.TOP | Graphics.LEFT);
		if(Utils.debug) drawShadowText(g, "" + ImageCache.count, x, y);
		// State 4 is painted as a dark red square labelled as not available, covering the tile
		// image.
		if(tile.state == 4) {
			g.setColor(0x800000);
			g.fillRect(x, y, tileSize, tileSize);
			drawShadowText(g,"NOT AVAILABLE",x + 50,y + tileSize/2);
		}

		// In debug mode the tile status and id are drawn over the image.
		if(Utils.debug && tile.status != null) {
			g.setColor(0xff0000);
			g.drawString(tile.status,x,y + 10,Graphics.TOP | Graphics.LEFT);
			g.drawString("id:" + tile.rmsId + " " + tile.state,x,y + 20,Graphics.TOP | Graphics.LEFT);
			return;
		}
	}
	else if(!live) {
		//Display placeholder
		if(satelliteMode)
			g.setColor(0,0,0);
		else
			g.setColor(255,255,255);
			
		// Missing base-layer tiles get a crossed placeholder, grey while in state 2 with a loading
		// text; a missing overlay tile draws nothing, so the base layer shows through.
		if(tile != null && tile.state == 2)  //Loading feedback
			g.setColor(0x808080);
		g.fillRect(x, y, tileSize, tileSize);
		g.setColor(255,0,0);
		g.drawLine(x,y,x + tileSize,y + tileSize);
		g.drawLine(x,y + tileSize,x + tileSize,y);
		g.drawLine(x,y,x + tileSize,y);
		g.drawLine(x,y,x,y + tileSize);
		if(tile != null && tile.state == 2) {
			drawShadowText(g,"Loading...",x + 50,y + tileSize/2);
		}
	}
}

/**
 * Builds a hemisphere letter, whole degrees and a degree sign; zero counts as W or S since only
 * values above zero give E or N.
 */
public static String formatCoordinate(boolean lon,float coordinate, boolean withSeconds) {
	StringBuffer strBuffer = new StringBuffer();

	if (lon) {
		strBuffer.append((coordinate > 0 ? 'E' : 'W'));
	} else {
		strBuffer.append((coordinate > 0 ? 'N' : 'S'));
	}
	if (coordinate < 0) {
		coordinate = -coordinate;
	}
	strBuffer.append(' ');
	strBuffer.append(Integer.toString((int) coordinate));
	strBuffer.append((char) 0xb0);

	int hundredths = 0;

	int minutes;
	int seconds;
	// Example with seconds: 2.5 has fraction 0.5, so 30 minutes, 0 seconds and hundredths 00 give
	// "E 2°30'0.00".
	float fraction = coordinate - (int) coordinate;
	if (withSeconds) {
		float minutesFloat = fraction * 60;
		minutes = (int) Math.floor(minutesFloat);
		seconds = (int) ((minutesFloat - minutes) * 60);
		hundredths = (int) ((minutesFloat - minutes) * 60 * 100) % 100;
	} else {
		// Without seconds the fraction's decimal digits are printed, not minutes: 2.5 gives 50 and
		// 0, so "E 2°50'0".
		minutes = (int) (fraction * 100);
		seconds = (int) (fraction * 100000) % 1000;
	}

	String hundredthsStr = Integer.toString(hundredths);

	strBuffer.append("" + minutes + "'" + seconds);
	// Hundredths are padded to two digits so that 5 prints as "05".
	while (hundredthsStr.length() < 2) {
		hundredthsStr = '0' + hundredthsStr;
	}
	if (withSeconds) {
		strBuffer.append("." + hundredthsStr);
	}
	return strBuffer.toString();
}

/*
 * Return distance to selected element in meters.
 * Return -1 if no element is selected
 */
public final int getDistanceMeters() {
	return getDistance(true);
}

/** 
 * Return distance to selected element. -1 is no element has been selected.
 * @param getMeters  True is distance in meters is requested in return (zoom corrected)
 * @return Distance, either in meters (if getMeters is true) or in map units 
 */
public final int getDistance(boolean getMeters) {
	// Stays -1 without a selection, and also when the selection sits exactly on the reference
	// point.
	long distance = -1;
	
	if(this.selectedElement != null) {
		int x = centerX;
		int y = centerY;
		//If we are on autotrack we use at GPS fix as reference
		if(target != null) {
			x = target.x;
			y = target.y;
		}
		// Distance is measured in world units from the GPS fix when there is one, else from the
		// map center.
		x = selectedElement.screenX - x;
		y = selectedElement.screenY - y;
		if(x!=0 || y!=0) {
			double dx = x;
			double dy = y;
			distance = (int) Math.sqrt(dx*dx + dy*dy);
			// World units are turned into pixels here and back into meters inside pixelsToMeters,
			// so the result does not depend on the zoom beyond rounding.
			if(getMeters) 
				distance = pixelsToMeters((int)distance / (1 << zoom));
		}
	}
	return (int) distance;
}

/**
 * Return bearing to selected element in degrees.
 * @return Bearing in Degree to selected target or NaN if no target
 */
public final double getBearing() {
	double angle = Double.NaN;
	if(this.selectedElement != null) {
		int x = centerX;
		int y = centerY;
		//If we are on autotrack we use at GPS fix as reference
		if(target != null) {
			x = target.x;
			y = target.y;
		}
		// Both components are negated, so the angle is that of the vector from the selection back
		// to the reference point.
		float dy = -(float)(selectedElement.screenY - y);
		float dx = -(float)(selectedElement.screenX - x);

		double norm = Math.sqrt(dx*dx + dy*dy);
		// A zero-length vector leaves the angle as NaN, like having no selection.
		if(norm != 0) {
			angle = -MathUtil.acos(dx / norm);
			// The value from acos lies in one half-turn, so a negative dy mirrors it to cover the
			// full circle before conversion to degrees.
			if(dy < 0) angle = Math.PI - angle;
			angle = Math.toDegrees(angle);
		}				
	}
	
	return angle;
}

public static String formatDistance(int meters) {
	String message = null;
	
	// Example: 1500 gives "1500 m", 2345 gives "2.3 km" and 250000 gives "250 km" with no decimal.
	if(meters > 1999) {
		//Format on Km
	    if(meters > 200000) message = (meters/1000) + " km";
	    else message = (meters/1000) + "." + (meters/100 % 10)  + " km";
	}
	else {
		//Under 2000m we display in meters
		message = meters + " m";
	}
	return message;
}

/*
 * Display distance and an arrow pointing to the selected element
 */
public final void drawDirection(Graphics g) {
	if(selectedElement != null) {
		// Offsets are in world units and become pixels by dividing by 2^zoom, so a selection less
		// than one pixel away counts as under the reference point.
		int x = selectedElement.screenX - centerX;
		int y = selectedElement.screenY - centerY;
		//If we are on autotrack we use at GPS fix as reference
		if(target != null) {
			x = selectedElement.screenX - target.x;
			y = selectedElement.screenY - target.y;
		}
		
		//Convert to screen coordinate
		x /=  (1 << zoom);
		y /=  (1 << zoom);
		
		//If Waypoint is under me, draw a circle instead of a direction
		if(x == 0 && y == 0) {
			g.setColor(0xff);
			g.drawArc(ox + (width/2) - 20, this.oy + (height/2) - 20, 40, 40, 0, 360);
			g.drawArc(this.oy + (width/2) - 19, this.oy + (height/2) - 19, 38, 38, 0, 360);
		}
		else {
			// The pixel length, turned into meters for the label drawn above the center.
			int d = (int)Math.sqrt(x*x + y*y);
			int meters = pixelsToMeters(d);
			String message;
			if(meters > 1999) {
				if(meters > 200000) message = "Dist:" + (meters/1000) + " km";
				else message = "Dist:" + (meters/1000) + "." + (meters/100 % 10) + " km";
			}
			else
				message = "Dist:" + meters + " m";
			g.setColor(0);
			g.drawString(message, this.ox + width/2 + 1, this.oy + 40 + 1,Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x00ffffff);
			g.drawString(message, this.ox + width/2, this.oy + 40,Graphics.TOP | Graphics.HCENTER);
			// Scales the direction to a 20-pixel vector, so the arrow has the same size at any
			// distance.
			x = x * 20 / d;
			y = y * 20 / d;
			//Draw an arrow
			g.setColor(0x0000ff);

			// The arrow starts 20 pixels from the screen center in the selection's direction.
			int startX = MapCanvas.this.ox + (width/2 + x);
			int startY = MapCanvas.this.oy + (height/2 + y);
			int len = d;
			if(d == 0) len = 1;
			
			// Pulls the arrow in for near targets. Example: len 30 and x 20 shift startX by
			// 20*30/20 - 3*20 = -30.
			if(len < 60) { //Short distance: move arrow towards the center 
				startX += (x * len / 20 - 3 * x);
				startY += (y * len / 20 - 3 * y);
			}
			
			//Draw arrow line
			g.fillTriangle(startX - y / 4,startY + x / 4,
					startX + x - y/4,startY + y + x/4,
					startX + x + y/4,startY + y - x/4);
			// The shaft is two triangles spanning a quarter-width of the vector on each side.
			g.fillTriangle(startX - y / 4,startY + x / 4,
					startX + x + y / 4,startY + y - x / 4,
					startX + y/4,startY - x/4);
			//Add arrow end
			startX += x; startY += y;
			// The head points along the vector from the shaft end, with corners at half the vector
			// width on each side.
			g.fillTriangle(startX + x,startY + y,
					startX + (-y/2),startY + (x/2),
					startX + (y/2),startY + (-x/2));
			//Draw edges (mainly for contrast on white)
			g.setColor(0);

			// Outlines are drawn from the shaft start, so the move to the shaft end is undone
			// first.
			startX -= x;
			startY -= y;

			g.drawLine(startX - y / 4,startY + x / 4,
					startX + x - y/4,startY + y + x/4);

			g.drawLine(startX + x - y/4,startY + y + x/4,
					startX + x + (-y/2),startY + y + (x/2));
			g.drawLine(startX + 2*x,startY + 2*y,
					startX + x + (-y/2),startY + y + (x/2));
			g.drawLine(startX + 2*x,startY + 2*y,
					startX + x + (y/2),startY + y + (-x/2));
			g.drawLine(startX + x + y/4,startY + y - x/4,
					startX + x + (y/2),startY + y + (-x/2));

			g.drawLine(startX + y / 4,startY - x / 4,
					startX + x + y/4,startY + y - x/4);
			g.drawLine(startX + y / 4,startY - x / 4,
					startX - y/4,startY + x / 4);
		}
		// The selected marker is drawn again so it stays above the arrow.
		selectedElement.drawMarker(g, centerX, centerY, ox, oy, width, height, zoom);
		g.setColor(0xffff00);
	}
}

public final void drawMenu(Graphics g,String[] items) {
	if(menuOpen) {
		int width = 0;
		// Starts as the item count and is then turned into the box height in pixels.
		int height = items.length;
		Font font = g.getFont();
		//Calculate max width
		for(int i = 0;i<height;i++) {
			int w = font.stringWidth(items[i]);
			if(w > width) width = w;
		}
		width = width + 4;
		height = (font.getHeight() * height) + 4;
		
		g.setColor(0xffffff);
		// The box is anchored to the bottom-left corner of the canvas.
		g.fillRoundRect(0,this.height - height,width, height, 6, 6);
		g.setColor(0x00000000);
		g.drawRoundRect(0,this.height - height,width, height, 6, 6);
		//Write menu item
		for(int i = 0;i<items.length;i++) {
			g.drawString(items[i], 2, this.height - height + 2 + (i * font.getHeight()),Graphics.TOP | Graphics.LEFT);
		}
	}
}

public final void fitToElements() {
	fitBounds(100);
}

/**
 * Set center and zoom of the map so that pins (or the route) are visible.
 */
public final void fitBounds(int space) {
	// Keeps the center of the bounding box and picks the finest zoom, at most 16, that fits it
	// into space percent of the screen.
	int y;
	// Start values outside the 0..2^25 world range, so the first point always replaces them.
	int maxy = -0x2000000, maxx = -0x2000000, miny = 0x2000000, minx = 0x2000000;
	// The route is measured only when there are no places; when both exist only the places count.
	if (elements.size() == 0) {
		if(routeLine == null) return;
		for (int i = 0; i < routeLine.length; i += 2) {
			if (routeLine[i + 1] > maxx)
				maxx = routeLine[i + 1];
			if (routeLine[i + 1] < minx)
				minx = routeLine[i + 1];
			y = routeLine[i];
			if (y > maxy)
				maxy = y;
			if (y < miny)
				miny = y;
		}
	}
	//Calculate elements bounds
	Enumeration en = elements.elements();
	// Place positions are read from screenX and screenY, in the same world units as centerX and
	// centerY.
	while (en.hasMoreElements()) {
		Place el = (Place)en.nextElement();
		//Calculate max & min coordinates
		if (el.screenX > maxx)
			maxx = el.screenX;
		if (el.screenY > maxy) {
			maxy = el.screenY;
		}
		if (el.screenX < minx)
			minx = el.screenX;
		if (el.screenY < miny)
			miny = el.screenY;
	}
	
	//Calculate center of route and zoom
	centerX = (maxx + minx) / 2;
	// The center is set even if no point was found, which gives the middle of the start values.
	centerY = (maxy + miny) / 2;
	//Calculate max zoom
	int dx = (int)((maxx - minx) * 1000L / (width * space)); //space: space percent on center
	int dy = (int)((maxy - miny) * 1000L / (height * space)); //space: space percent on center
	
	int d = dx;
	
	if(dy > dx) d = dy;
	
	// Rounds to whole units per pixel; the loop then takes the smallest z with 2^z at least s.
	int s = (d + 5) / 10;
	int z = 0;
	while((1 << z) < s) z++;
	
	// Example: a span of 1,000,000 units, width 200 and space 100 give dx 50000, s 5000 and z 13,
	// since 8192 is at least 5000.
	if(z > 16) z = 16;
	setZoom(z);
	if(Utils.debug) System.out.println("zoomx:" + dx + " zoomy:" + dy + " rz:" + z);
}

/**
 * One-pixel black shadow under white text keeps labels readable on both light and dark tiles.
 */
public static void drawShadowText(Graphics g,String s,int x,int y) {
	g.setColor( 0,0,0 );
	g.drawString( s,x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
	g.setColor( 255,255,255 );
	g.drawString( s,x,y, Graphics.TOP | Graphics.LEFT );
}

public final void parseLocation(String loc) {
	// Expects four space-separated fields, longitude, latitude, zoom and a satellite flag, as in
	// "10.0 20.0 5 true"; with fewer than three spaces substring or parsing throws.
	int s = loc.indexOf(' '),s1 = loc.indexOf(' ',s + 1),s2 = loc.indexOf(' ',s1 + 1); 
	float x = Float.parseFloat(loc.substring(0,s)); 
	float y = Float.parseFloat(loc.substring(s + 1,s1)); 
	int zoom = Integer.parseInt(loc.substring(s1 + 1,s2));
	// Any last field starting with "true" turns satellite mode on; anything else turns it off.
	boolean satellite = loc.substring(s2 +1).startsWith("true");
	goTo(x,y,zoom,satellite);
}

public final void centerOn(Place el) {
	goTo(el.lon,el.lat,el.zoom,el.satellite);
}

/**
 * Keeps the current satellite mode rather than taking one from the caller.
 */
public final void centerOn(float lon,float lat,int zoom,int viewMode) {
	goTo(lon,lat,zoom,satelliteMode);
	setViewMode(viewMode);
}

public final void setDefaultZoom() {
	setZoom(17);
}

//Step through the view modes, the last one wrapping to the first
public final void setViewMode(int mode) {
	// Adding 2 keeps -1 from giving a negative remainder: -1 gives 1, 0 gives 0, 2 gives 0.
	viewMode = (mode + 2) % 2;
	repaint();
}

//Draw a north-up compass with the heading of the GPS fix and the direction and distance of the
//selected element
public final void drawCompass(Graphics g) {
	// Radius is a third of the smaller screen side, centered on the map area.
	int r = Math.min(width, height) / 3;
	int cx = ox + width / 2, cy = oy + height / 2;
	g.setColor(0xffffff);
	g.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
	g.setColor(0);
	g.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
	g.drawString("N", cx, cy - r, Graphics.TOP | Graphics.HCENTER);
	if(target != null && !Double.isNaN(target.heading)) {
		// Heading is in degrees clockwise from north; screen y grows downward, so the cosine term
		// is subtracted.
		double a = Math.toRadians(target.heading);
		g.setColor(0x00a000);
		g.drawLine(cx, cy, cx + (int)(Math.sin(a) * r), cy - (int)(Math.cos(a) * r));
	}
	if(selectedElement != null) {
		// The red line uses the same reference point as getDistance: the GPS fix if present, else
		// the map center.
		int x = selectedElement.screenX - (target != null ? target.x : centerX);
		int y = selectedElement.screenY - (target != null ? target.y : centerY);
		// Doubles avoid int overflow when squaring world-unit offsets.
		double d = Math.sqrt((double)x * x + (double)y * y);
		if(d > 0) {
			g.setColor(0xff0000);
			g.drawLine(cx, cy, cx + (int)(x * r / d), cy + (int)(y * r / d));
		}
		g.setColor(0);
		g.drawString(formatDistance(getDistanceMeters()), cx, cy + r + 2, Graphics.TOP | Graphics.HCENTER);
	}
}

public static int lonToX(float lon) {
	// Longitude -180..180 maps linearly to 0..2^25, with 0 degrees at 2^24.
	return (int) (1.6777216E7f * (lon + 180.0f) / 180.0f);
}

public static int latToY(float lat) {
	// Clamped because the Mercator term grows without limit toward the poles.
	if(lat < -89.0f) lat = -89.0f;
	if(lat > 89.0f) lat = 89.0f;
	double sin = Math.sin(Math.toRadians(lat));
	// Mercator: latitude 0 gives 2^24, and northern latitudes give smaller y, matching the
	// screen's downward y.
	return (int) ((1.0 + -MathUtil.log((1.0 + sin) / (1.0 - sin)) / (2 * Math.PI)) * 1.6777216E7);
}

public final void goTo(float lon,float lat,int zoom,boolean satellite) {
	if(Utils.debug){  System.out.println("Goto  lon:" + lon + " lat:" + lat); }
	int oldcx = centerX;
	int oldcy = centerY;
	
	int scale = (1 << zoom);
	centerX = lonToX(lon);
	centerY = latToY(lat);
	setZoom(zoom);
	satelliteMode = satellite;
	//Check if we loose track
	if(Math.abs((oldcx-centerX) / scale) > getWidth() || Math.abs((oldcy-centerY) / scale) > height)
		ImageCache.syncClean(); //we loose completely the current map.
}


public final float getLongitude() {
	return xToLon(centerX);
}

public static float xToLon(int x) {
	// Inverse of lonToX: 2^24 maps back to 0 degrees.
	return x * 180.0f / 1.6777216E7f - 180.0f;
}

public final float getLatitude() {
	return yToLat(centerY);
}

public static float yToLat(int y) {
	// Inverse of latToY; the divisor equals 2^24 divided by pi.
	return (float) Math.toDegrees(MathUtil.atan(MathUtil.exp((y - 1.6777216E7f) / -5340353.715440872)) * 2.0
			- Math.PI / 2);
}

public final boolean selectNext(int direction) {
	// Returns false and changes nothing when there are no places.
	if(elements.size() == 0) return false;
	int newPos = 0;
	// A nearest element missing from the list gives index -1, so direction 1 selects the first
	// place and -1 the last.
	if(nearestElement != null)  newPos = elements.indexOf(nearestElement) + direction;
	// Wraps at both ends, so the selection cycles through all places.
	if(newPos >= elements.size()) newPos = 0;
	if(newPos < 0) newPos = elements.size()-1;
	setNearestElement((Place)elements.elementAt(newPos));
	if(Utils.debug) System.out.println("new pos:" + newPos);
	// Centers on the place at the current zoom, without its stored zoom and satellite flag.
	goTo(nearestElement.lon,nearestElement.lat,zoom,satelliteMode);
	selectedElement = nearestElement;
	// Stops GPS auto-track so the map stays on the chosen place.
	if(hasGps) trackOn = false;
	repaint();
	return true;
}

public final void showMessage(String msg) {
	pendingMessage = msg;
	// Drawn at once on the canvas graphics and also kept so the next paint draws it one more time.
	drawLabelBox(getGraphics(),pendingMessage,10 + ox,height - 50,0x00,0xffffff);
}

//Draw a toolbar button right-aligned at x, remember its bounds and return its width
public final int drawButton(Graphics g,int index,String label,int x,int y) {
	// Width is the label plus 8 pixels, and the button's right edge ends 2 pixels past x.
	int w = g.getFont().stringWidth(label) + 8;
	int left = x - (w - 2);
	g.setColor(0);
	g.fillRoundRect(left, y, w, buttonHeight, 6, 6);
	g.setColor(0xffffff);
	g.drawRoundRect(left, y, w, buttonHeight, 6, 6);
	g.drawString(label, left + w / 2, y, Graphics.TOP | Graphics.HCENTER);
	// Bounds are recorded on each draw, so buttonAt only knows buttons drawn at least once.
	buttonBounds[index][0] = left;
	buttonBounds[index][1] = w;
	return w;
}

public final void drawToolbar(Graphics g) {
	g.setFont(smallFont);
	// Button height follows the small font, and buttonAt uses the same value.
	buttonHeight = g.getFont().getHeight();
	rightEdge = ox + width - 4;
	int right = rightEdge;
	int top = 4 + oy;
	// Buttons are laid out right to left with 4-pixel gaps: X, +, -, Sat/Map, then >.
	int x1 = right - (drawButton(g, 0, "X", right, top) + 4);
	int x2 = x1 - (drawButton(g, 1, "+", x1, top) + 4);
	int x3 = x2 - (drawButton(g, 2, "-", x2, top) + 4);
	// Button 4 is drawn last because its position depends on the width returned for button 3.
	drawButton(g, 4, ">", x3 - (drawButton(g, 3, satelliteMode ? "Map" : "Sat", x3, top) + 4), top);
}

//Return the index of the toolbar button at the given position, -1 if none
public final int buttonAt(int x,int y) {
	// Only the y band from 4 to 4 + buttonHeight counts, then the first button whose recorded
	// range holds x wins.
	if(y >= 4 && y <= 4 + buttonHeight) {
		for(int i = 0;i < buttonBounds.length;i++) {
			if(x >= buttonBounds[i][0] && x <= buttonBounds[i][0] + buttonBounds[i][1]) {
				return i;
			}
		}
	}
	return -1;
}

public void pointerPressed(int x,int y) {
	// -1 means the tap missed the toolbar and is treated as a map tap below.
	int button = buttonAt(x, y);
	switch(button) {
		case 0:
			fullScreen = !fullScreen;
			setFullScreenMode(fullScreen);
			if(fullScreen) {
				showMessage("FullScreen");
				break;
			}
			showMessage("Normal");
			break;
		case 1:
			showMessage("Zoom +");
			// "+" lowers the zoom value, which is the finer view.
			setZoom(zoom - 1);
			break;
		case 2:
			showMessage("Zoom -");
			setZoom(zoom + 1);
			break;
		case 3:
			toggleSatellite();
			break;
		case 4:
			// Same as key '0', which switches to the next provider.
			handleKey('0');
			break;
		default:
			break;
	}
	if(button == -1) {
		// The tap point also starts a drag that pointerDragged continues from.
		dragX = x;
		dragY = y;
		Place oldNearest = nearestElement;
		// The tap becomes world units relative to the center and finds the nearest place within 10
		// pixels.
		setNearestElement(findNearest(null, centerX + (dragX - width / 2) * (1 << zoom), centerY + (dragY - height / 2) * (1 << zoom), zoom, 10, false));
		System.out.println("old Loc:" + oldNearest + " current:" + nearestElement);
		//A second tap on the same element selects it
		if(oldNearest == nearestElement) {
			// A tap-again on a route waypoint is first offered to the route; details open only
			// when the route does not accept it.
			boolean notify = true;
			if(currentRoute != null && currentRoute.waypoints.contains(nearestElement)) {
				notify = !currentRoute.accept(nearestElement);
			}
			// Two taps that both miss every place leave null as nearest, so no details open.
			if(mapListener != null && nearestElement != null && notify) {
				mapListener.showPlaceDetails(this, nearestElement);
			}
		}
	}
	repaint();
}

//Reload the current route once the map has not moved for 3 seconds
public final void checkIdle() {
	// checkIdle runs once per second from run; any change of center or zoom restarts the idle
	// timer.
	if(centerX == lastCenterX && centerY == lastCenterY && lastZoomIdle == zoom) {
		// After more than 3 seconds unchanged, idleSince is cleared, so the route reloads once per
		// stop.
		if(idleSince != 0 && System.currentTimeMillis() - idleSince > 3000) {
			idleSince = 0;
			// Only refresh mode 1 reloads on idle; showRoute handles other nonzero modes when a
			// new track is shown.
			if(currentRoute != null && currentRoute.refreshMode == 1) {
				currentRoute.reload(this);
			}
		}
	}
	else {
		idleSince = System.currentTimeMillis();
	}
	lastCenterX = centerX;
	lastCenterY = centerY;
	lastZoomIdle = zoom;
}

public final void setNearestElement(Place element) {
	// Assigns only when the value differs.
	if(element != nearestElement) {
		if(element != null && currentRoute != null) {
			currentRoute.waypoints.contains(element);
		}
		nearestElement = element;
	}
}

public void pointerDragged(int x,int y) {
	if(Utils.debug) System.out.println("dragged:" + x + " " + y);
	int dx = x - dragX;
	int dy = y - dragY;
	// The map moves by the finger's pixel delta times 2^zoom in the opposite direction, so the
	// content follows the finger.
	centerX -= dx * (1 << zoom);
	centerY -= dy * (1 << zoom);
	dragX = x;
	dragY = y;
	repaint();
}

public void keyRepeated(int keyCode) {}

public void keyPressed(int keyCode) {
	// The listener sees each key first; the canvas handles it only when the listener returns true
	// or there is no listener.
	if(mapListener == null || mapListener.handleKey(this, keyCode)) {
		handleKey(keyCode);
	}
	super.keyPressed(keyCode);
}

public final void handleKey(int key) {
	int gameAction = getGameAction(key);
	if(Utils.debug) System.out.println("code :" + key + "(" + (char) key + ") action:" + gameAction);
	// Panning keys move the center 20 pixels, or 20 * scale world units.
	int scale = 1 << zoom;
	boolean handled = false;
	// With the extended menu open any key closes it, after doing the matching menu action if there
	// is one.
	if(menuOpen) {
		//Extended menu entries
		switch(key) {
			case '1':
				showLatLon = !showLatLon;
				if(showLatLon)
					showMessage("Display Lat/Lon");
				else
					showMessage("Hide Lat/Lon");
				if(Utils.debug) ImageCache.dumpState();
				break;
			case '2':
				showScaleBar = !showScaleBar;
				if(showScaleBar) {
					showMessage("Show scale bar");
					break;
				}
				showMessage("Remove scale bar");
				break;
			case '3':
				trackOn = !trackOn;
				break;
			case '4':
				showRecording = !showRecording;
				if(!showRecording) {
					showSavingMessage();
					break;
				}
				// Starting a recording creates a new named track for the status display; stopping
				// shows the saving message instead.
				statusRoute = Track.createNamed(null, "");
				break;
			case '5':
				if(showRecording) recordBlink = !recordBlink;
				break;
			case '6':
				ImageCache.blocked = !ImageCache.blocked;
				if(ImageCache.blocked) {
					showMessage("Network disabeld");
					break;
				}
				showMessage("Network enabeld");
				break;
			case '7':
				ImageCache.dumpState();
				break;
			default:
				break;
		}
		menuOpen = false;
		repaint();
		return;
	}
	switch(key) {
		case ' ':
		case '5':
			// While the zoom box is open, key '5' or space applies it instead of toggling
			// satellite mode.
			if(!zoomingIn) {
				toggleSatellite();
				handled = true;
				break;
			}
			finishZoom();
			handled = true;
			break;
		case '#':
		case 'q':
			showScaleBar = !showScaleBar;
			if(showScaleBar)
				showMessage("Show scale bar");
			else
				showMessage("Remove scale bar");
			ImageCache.dumpState();
			handled = true;
			break;
		case '*':
		case 'a':
		case 'm':
			// Leaves handled false, so the key's game action, if any, still applies below.
			menuOpen = !menuOpen;
			break;
		case '+':
		case '3':
		case 'i':
			// Opens the zoom box at the screen center on first press; each press lowers the target
			// level by one.
			if(zoom > -2) {
				if(!zoomingIn) {
					zoomCenterX = width / 2;
					zoomCenterY = height / 2;
					lastZoom = zoom;
				}
				// lastZoom can reach -1 here; setZoom clamps it to 0 when the box is applied.
				if(lastZoom > -2) lastZoom--;
				zoomingIn = true;
				showMessage("Zoom in...");
			}
			handled = true;
			break;
		case '-':
		case '1':
		case 'u':
			if(zoom < 17) {
				// With the box open, zooming out raises the target back and closes the box once it
				// equals the current zoom.
				if(zoomingIn) {
					lastZoom++;
					if(lastZoom == zoom) zoomingIn = false;
				}
				else
					setZoom(zoom + 1);
				showMessage("Zoom out...");
			}
			handled = true;
			break;
		case '0':
		case 'd':
			// setProvider wraps modulo 4, so provider 3 is followed by 0.
			setProvider(getProvider() + 1);
			switch(getProvider()) {
				case 0:
					showMessage("Using Google data");
					break;
				case 1:
					showMessage("Using VirtualEarth data");
					break;
				case 2:
					showMessage("Using Ask.com data");
					break;
				case 3:
					showMessage("Using Yahoo.com data");
					break;
				default:
					break;
			}
			// A provider change cancels any open zoom box.
			zoomingIn = false;
			handled = true;
			break;
		case '7':
		case 'o':
			if(selectNext(-1))
				showMessage("Sel previous element...");
			else
				showMessage("No element to select.");
			handled = true;
			break;
		case '9':
		case 'p':
			if(selectNext(1))
				showMessage("Sel next element...");
			else
				showMessage("No element to select.");
			handled = true;
			break;
		default:
			break;
	}
	// Keys without their own action fall back to their game action: panning the map, or moving the
	// zoom box while it is open.
	if(!handled) {
		if(!zoomingIn) {
			//Move the map
			switch(gameAction) {
				case Canvas.UP:
					centerY -= 20 * scale;
					break;
				case Canvas.LEFT:
					centerX -= 20 * scale;
					break;
				case Canvas.RIGHT:
					centerX += 20 * scale;
					break;
				case Canvas.DOWN:
					centerY += 20 * scale;
					break;
				case Canvas.FIRE:
					// A route that accepts the nearest waypoint ends handling here, without the
					// detail view or repaint.
					if(currentRoute != null && currentRoute.waypoints.contains(nearestElement) && currentRoute.accept(nearestElement)) {
						return;
					}
					if(mapListener != null && nearestElement != null) {
						mapListener.showPlaceDetails(this, nearestElement);
					}
					break;
				default:
					break;
			}
		}
		else {
			//Move the zoom box
			switch(gameAction) {
				case Canvas.UP:
					zoomCenterY -= 4;
					break;
				case Canvas.LEFT:
					zoomCenterX -= 4;
					break;
				case Canvas.RIGHT:
					zoomCenterX += 4;
					break;
				case Canvas.DOWN:
					zoomCenterY += 4;
					break;
				case Canvas.FIRE:
					finishZoom();
					break;
				default:
					break;
			}
		}
	}
	repaint();
}

//Apply the zoom box: center on it and use its zoom level
public final void finishZoom() {
	zoomingIn = false;
	// Uses the scale before the zoom changes, since the box position is in pixels of the current
	// level.
	int scale = 1 << zoom;
	// The box center becomes the new map center. Example: box 10 pixels right of center at zoom 4
	// moves centerX by 160.
	centerX += (zoomCenterX - width / 2) * scale;
	centerY += (zoomCenterY - height / 2) * scale;
	setZoom(lastZoom);
}

public final boolean toggleSatellite() {
	satelliteMode = !satelliteMode;
	// The tile layer index changes with satellite mode, so cached tiles of the old layer are
	// dropped.
	ImageCache.syncClean();
	if(satelliteMode)
		showMessage("Switching to satellite mode");
	else
		showMessage("Switching to map mode");
	return satelliteMode;
}

public static int getProvider() {
	return provider;
}

public static void setProvider(int p) {
	// Wraps the value, so setProvider(4) selects provider 0.
	int newProvider = p % 4;
	if(newProvider != provider) {
		provider = newProvider;
		ImageCache.syncClean();
	}
}

public final void repaintNow() {
	repaint();
}

//Draw the GPS position arrow, or a circle when there is no heading
public static void drawGpsArrow(Graphics g,GpsFix fix,int x,int y,int color) {
	g.setColor(color);
	// With a heading the arrow is two triangles from the fix's side and tip offsets, outlined in
	// black; without one it is a double circle of radius 20.
	if(!Double.isNaN(fix.heading)) {
		g.fillTriangle(x, y, x + fix.sideX, y + fix.sideY, x + fix.tipX, y + fix.tipY);
		g.fillTriangle(x, y, x - fix.sideY, y + fix.sideX, x + fix.tipX, y + fix.tipY);
		g.setColor(0);
		g.drawLine(x, y, x + fix.sideX, y + fix.sideY);
		g.drawLine(x, y, x - fix.sideY, y + fix.sideX);
		g.drawLine(x + fix.tipX, y + fix.tipY, x - fix.sideY, y + fix.sideX);
		g.drawLine(x + fix.tipX, y + fix.tipY, x + fix.sideX, y + fix.sideY);
		return;
	}
	g.drawArc(x - 20, y - 20, 39, 39, 0, 360);
	g.drawArc(x - 20, y - 20, 40, 40, 0, 360);
}

public final void drawGpsFix(Graphics g,GpsFix fix,int cx,int cy,int w,int h,int z) {
	// Fix position relative to the center in world units, divided by 2^z, gives pixels from the
	// screen middle.
	int x = w / 2 + (fix.x - cx) / (1 << z);
	int y = h / 2 + (fix.y - cy) / (1 << z);
	g.setColor(0xffffff);
	// Drawn first in black at (-1, +2) as a shadow under the colored arrow.
	drawGpsArrow(g, fix, x - 1, y + 2, 0);
	if(fix.valid) {
		drawGpsArrow(g, fix, x, y, 0x00ff00);
	}
	else {
		drawGpsArrow(g, fix, x, y, 0x808080);
		drawLabelBox(g, "No valid positionning data", 10, 10, 0xff0000, 0xffffff);
	}
	// Speed is drawn large at the right middle, bold black then plain white, and the caller's font
	// is restored after.
	if(!Double.isNaN(fix.speed)) {
		String s = Integer.toString((int) fix.speed);
		g.setColor(0);
		Font font = g.getFont();
		g.setFont(boldLargeFont);
		g.drawString(s, width, height / 2, Graphics.BASELINE | Graphics.RIGHT);
		g.setColor(0xffffff);
		g.setFont(plainLargeFont);
		g.drawString(s, width - 1, height / 2 + 1, Graphics.BASELINE | Graphics.RIGHT);
		g.setFont(font);
	}
}

public final void showSavingMessage() {
	showMessage("Saving " + Track.sequence + " datas...");
}

public final void redraw() {
	repaint();
}

public void showRoute(Track track,boolean reload) {
	clearOverlays();
	// A track is reloaded only when it differs from the current route and has a nonzero refresh
	// mode.
	if (currentRoute != track && track.refreshMode != 0)
		track.reload(this);
	routeLine = track.getCoords();
	// The track's waypoints become the places shown and searched by findNearest.
	elements = track.getWaypoints();
	statusText = track.name;
	currentRoute = track;
	// With reload set the view is fitted to the places, or to the route line when there are none.
	if (reload) {
		fitToElements();
		return;
	}
	repaint();
}

/** Compare if data info is the current loaded route */
public final boolean isCurrentRoute(Track track) {
	// Compares by identity, so an equal but distinct track object is not current.
	if (currentRoute == track)
		return true;
	else
		return false;
}

public final void clearAll() {
	clearOverlays();
	// Forgetting the route also stops idle reloads from checkIdle.
	currentRoute = null;
}

/* Replace all !tags! and [tags] with the position and bounds of the map view
 */
public final String expandTemplate(String request) {
	// Fills tags in a request template with the view position, the bounding box and the zoom.
	request = Utils.replaceFirstFloat(request, "!lat!", getLatitude());
	request = Utils.replaceFirstFloat(request, "!lon!", getLongitude());

	// The box spans 90% of the view, in world units at the current zoom.
	int cx =  centerX,
	cy = centerY,
	spanX = width * (1 << zoom) * 9 / 10,
	spanY = height * (1 << zoom) * 9 / 10;
	
	float minLat = yToLat(cy - spanY / 2);
	float maxLat = yToLat(cy + spanY / 2);
	// y grows southward, so the top edge gives the larger latitude; swapping makes minLat the
	// southern one.
	if (minLat > maxLat) {
		float swap = minLat;
		minLat = maxLat;
		maxLat = swap;
	}

	request = Utils.replaceFirstFloat(request, "!minlon!", xToLon(cx - spanX / 2));
	request = Utils.replaceFirstFloat(request, "!minlat!", minLat);
	request = Utils.replaceFirstFloat(request, "!maxlon!", xToLon(cx + spanX / 2));
	request = Utils.replaceFirstFloat(request, "!maxlat!", maxLat);
	// Uses the same inverted level as the zoom label, 17 - zoom.
	request = Utils.replaceFirstInt(request, "!zoom!", 17 - zoom);
	
	//Alternate templates
	request = Utils.replaceFirstFloat(request, "[bboxWest]", xToLon(cx - spanX / 2));
	request = Utils.replaceFirstFloat(request, "[bboxSouth]", minLat);
	request = Utils.replaceFirstFloat(request, "[bboxEast]", xToLon(cx + spanX / 2));
	request = Utils.replaceFirstFloat(request, "[bboxNorth]", maxLat);
	
	//Kml template for googleearth
	request = Utils.replaceFirstFloat(request,"[lookatLon]", getLongitude());
	request = Utils.replaceFirstFloat(request,"[lookatLat]", getLatitude());
	request = Utils.replaceFirst(request,"[lookatTilt]", "0.0");
	request = Utils.replaceFirst(request,"[lookatHeading]", "0.0");
	// A range that doubles with each coarser zoom step: zoom 0 gives 2000 and zoom 3 gives 16000.
	request = Utils.replaceFirstInt(request,"[lookatRange]", 2000 * (1 << zoom));

	return request;
}

}
