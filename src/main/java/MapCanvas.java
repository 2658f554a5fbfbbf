/*
 * Draws a vector city map into an off-screen image and lets the user pan, zoom, search, set two
 * waypoints, trace a route between them and replay recorded GPS sentences. Map extents, per-block
 * bounding boxes and point positions are read once from the city.map resource. Each street, area
 * and point name is read on demand from its own small resource whenever it is drawn, snapped to or
 * routed over. render() paints areas, streets, points and waypoints into backBuffer, and paint()
 * copies that image to the screen and overlays the cursor, the highlighted target and the menu.
 * Key presses only record an action, which processAction() applies when it is called. Items drawn
 * in the last render are marked by negating an x coordinate, and zoom-in redraws, routing and
 * cursor snapping all read those marks.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MapCanvas extends Canvas implements CommandListener {
	
	private VGPS app;
	
	private Command cancelCommand;
	private Command searchPointCommand;
	private Command searchStreetCommand;
	private Command applySettingsCommand;
	private Command applyWaypointCommand;
	
	/**
	 * Canvas game action to apply next, such as RIGHT, LEFT, UP, DOWN or FIRE; keyPressed maps the
	 * number keys 6, 4, 2, 8 and 5 onto these before storing.
	 */
	private int keyAction;
	/**
	 * Volatile so that a press recorded by keyPressed is seen by the thread running processAction
	 * or a long computeRoute loop, which returns early when it finds the flag set.
	 */
	private volatile boolean keyPending = false;
	
	private MenuForm dialog;
	private String[] menuLabels;
	private byte menuSize;
	/**
	 * Highlighted menu row; processAction moves it with wraparound, and pointerPressed sets it
	 * directly from a tap.
	 */
	private byte menuIndex = 0;
	/**
	 * Multiplier from map units to screen pixels. zoomIn stops at 10 and zoomOut at 1; for
	 * example, map x 150 at zoom 3 becomes 450 in zoomed units before viewX is subtracted.
	 */
	private byte zoomLevel;
	private boolean menuOpen = false;
	
	boolean showLabels;
	boolean showStreetNames;
	boolean showNearestLabel;
	boolean showAreas;
	/**
	 * When set, the arrow keys scroll the view by a quarter screen and leave the cursor still;
	 * commandAction moves the cursor to the screen center when this is switched on.
	 */
	boolean centered;
	
	private boolean hasMessage = false;
	private boolean pointerHeld = false;
	/**
	 * Set whenever the view itself moves; snapToNearest returns at once while it is true, and only
	 * a cursor-only pan step clears it again.
	 */
	private boolean needsRedraw = false;
	/**
	 * Set by zoomIn for exactly one render so that only items marked in the previous pass are
	 * tested; clampBlock clears it when the active block changes.
	 */
	private boolean redrawMarkedOnly = false;
	private long expiryTime;
	private byte zoomThreshold;
	private byte defaultZoom;
	
	private boolean keepZoom = false;
	
	/**
	 * Screen size in pixels, taken after full-screen mode is set; backBuffer and all clipping
	 * tests use these sizes.
	 */
	private int viewWidth;
	private int viewHeight;
	private Image backBuffer;
	private Graphics backGraphics;
	/**
	 * Color table: 0 is the background, 7 the street label, 8 the point label and 9 the cursor;
	 * areas use colors[type+1] and streets colors[type+2].
	 */
	int[] colors;
	byte colorScheme;
	private Font labelFont;
	private int fontHeight;
	private int spaceWidth;
	
	/**
	 * Whole-map extent in map units; pan methods multiply it by zoomLevel to stop the view at the
	 * map edge.
	 */
	private short minX, minY, maxX, maxY;
	/**
	 * Offsets and scales used only by parseNmea to turn a GPS fix into map units.
	 */
	private int lonOffset, latOffset;
	private int lonScale, latScale;
	/**
	 * Four spatial blocks, each with its own extent, point positions and street and area bounding
	 * boxes.
	 */
	private MapData[] blocks;
	/**
	 * Block whose items are drawn, snapped and routed; it is also the first digit of every
	 * per-item resource name.
	 */
	private byte blockIndex;
	private short poiCount;
	private int streetCount;
	/**
	 * Shared decode buffer for the vertices of one street or area at a time, sized vertexCapacity
	 * (at least 10); each reader overwrites it.
	 */
	short[] pointsX;
	short[] pointsY;
	/**
	 * Raw vertex bytes, four per vertex; loading and saving also reuse it for record store values.
	 */
	private byte[] byteBuffer;
	/**
	 * Squared pixel distance of the best snap candidate so far; parseNmea and the settings handler
	 * reuse it as a temporary.
	 */
	private int scratchDist;
	/**
	 * Set when snapToNearest picks something or when a route finishes; paint shows the target ring
	 * and statusText while this or hasMessage is true.
	 */
	private boolean found;
	private String statusText;
	/**
	 * Map-unit position of the highlighted item; paint converts it to pixels with zoomLevel, viewX
	 * and viewY.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Cursor position in screen pixels from the top-left corner.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * iconType, labelText and vertexCount hold the result of the last item resource read and are
	 * shared by drawing, snapping and routing; a failed read leaves the previous values in place.
	 */
	private byte iconType;
	private String labelText;
	private String[] labelLines = new String[3];
	private short vertexCount;
	private byte flagged;
	/**
	 * Waypoints in map units; -1 in startX or endX means that waypoint is not set.
	 */
	int startX = -1;
	private int startY;
	int endX = -1;
	private int endY;
	private int viewX;
	private int viewY;
	private short shapeCount;
	private short vertexCapacity;
	
	/**
	 * Order matters: full-screen mode first, so getWidth and getHeight give the size used for
	 * backBuffer; then loadMapData, which needs that size for default settings; then block choice,
	 * font setup and a first render.
	 */
	public MapCanvas(VGPS app) {
		this.app = app;
		
		setFullScreenMode(true);
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		// All map drawing goes into backBuffer; paint only copies it and adds overlays, so moving
		// the cursor never needs a full redraw.
		backBuffer = Image.createImage(viewWidth, viewHeight);
		backGraphics = backBuffer.getGraphics();
		
		// The two Search and two Apply commands share labels but are separate objects, and
		// commandAction tells them apart by identity.
		cancelCommand = new Command("Cancel", Command.ITEM, 1);
		searchPointCommand = new Command("Search", Command.OK, 1);
		searchStreetCommand = new Command("Search", Command.OK, 1);
		applySettingsCommand = new Command("Apply", Command.OK,  1);
		applyWaypointCommand = new Command("Apply", Command.OK,  1);
		
		/**********************************************************************
		*** Initialize range for menu.
		**********************************************************************/
		
		menuSize = 9;
		menuLabels = new String[menuSize];
		menuIndex = defaultZoom;
		
		// loadMapData sets defaultZoom, zoomThreshold, viewX, viewY and blocks, so every step
		// below depends on it having run.
		loadMapData();
		
		zoomLevel = defaultZoom;
		
		// Picks the first of blocks 0 to 2 whose extent holds both the view's top-left corner
		// (viewX, viewY) and its opposite corner; block 3 is used when none of them does.
		blockIndex = 0;
		while (blockIndex < 3 && (blocks[blockIndex].xMin > viewX || viewX > blocks[blockIndex].xMax || blocks[blockIndex].yMin > viewY || viewY > blocks[blockIndex].yMax ||
				blocks[blockIndex].xMin > viewX+viewWidth || viewX+viewWidth > blocks[blockIndex].xMax || blocks[blockIndex].yMin > viewY-viewHeight || viewY-viewHeight > blocks[blockIndex].yMax))
			blockIndex++;
		
		// fontHeight spaces label lines and menu rows, and spaceWidth sets the padding of street
		// names.
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = labelFont.getHeight();
		spaceWidth = labelFont.stringWidth(" ");
		backGraphics.setFont(labelFont);
		
		if (keepZoom)
			zoomLevel = zoomThreshold;
		
		// Fills backBuffer before the first paint so the first frame already shows the map.
		render();
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Applies the action recorded by keyPressed once. The pending flag is cleared before acting,
	 * so a key pressed during a long action queues a new one. Left and right only pan while the
	 * menu is closed; up and down pan or move the menu selection; FIRE opens or runs the menu.
	 */
	public void processAction() {
		if (!keyPending)
			return;
		
		// Any handled key clears the status message so the next paint stops showing it.
		hasMessage = false;
		keyPending = false;
		
		if (!menuOpen && keyAction == RIGHT)
			panRight();
		
		else if (!menuOpen && keyAction == LEFT)
			panLeft();
		
		else if (keyAction == UP) {
			if (!menuOpen)
				panUp();
			
			else {
				// Moving up from the first row, which is defaultZoom here, wraps to the last row,
				// menuSize-1.
				if (menuIndex > defaultZoom)
					menuIndex--;
				else
					menuIndex = (byte) (menuSize - 1);
				repaint();
				serviceRepaints();
			}
			
		} else if (keyAction == DOWN) {
			if (!menuOpen)
				panDown();
			
			else {
				// Moving down from the last row wraps back to defaultZoom.
				if (menuIndex < menuSize -1)
					menuIndex++;
				else
					menuIndex = defaultZoom;
				repaint();
				serviceRepaints();
			}
			
		} else if (keyAction == FIRE)
			selectMenu();
	}
	
	/**
	 * Reads city.map in one pass with a fixed layout: header, four block headers, then all points
	 * of blocks 0 to 3, all street boxes, all area boxes and the menu labels. A failed read is
	 * swallowed and leaves the remaining fields at their defaults. It then seeds or loads the
	 * saved settings from the record store.
	 */
	private void loadMapData() {
		DataInputStream dis = null;
		
		blocks = new MapData[4];
		
		/**********************************************************************
		*** Read map extents, offsets, scales and counts.
		**********************************************************************/
		
		dis = new DataInputStream(getClass().getResourceAsStream("city.map")); 
		try {
			// The leading string is read and not kept.
			dis.readUTF();
			minX = dis.readShort();
			minY = dis.readShort();
			lonOffset = dis.readInt();
			latOffset = dis.readInt();
			maxX = dis.readShort();
			maxY = dis.readShort();
			lonScale = dis.readInt();
			latScale = dis.readInt();
			// expiryTime is the stored long plus the int that follows it.
			expiryTime = dis.readLong();
			expiryTime += dis.readInt();
			zoomThreshold = dis.readByte();
			defaultZoom = dis.readByte();
			poiCount = dis.readShort();
			streetCount = dis.readInt();
			shapeCount = dis.readShort();
			vertexCapacity = dis.readShort();
			
			/******************************************************************
			*** Read each block's extent and element counts.
			******************************************************************/
			
			for (blockIndex = 0; blockIndex < 4; blockIndex++) {
				// Each block header gives its extent followed by three counts, and the counts size
				// the arrays filled below.
				blocks[blockIndex] = new MapData();
				blocks[blockIndex].xMin = dis.readShort();
				blocks[blockIndex].yMin = dis.readShort();
				
				blocks[blockIndex].xMax = dis.readShort();
				blocks[blockIndex].yMax = dis.readShort();
				blocks[blockIndex].pointCount = dis.readShort();
				blocks[blockIndex].streetCount = dis.readInt();
				blocks[blockIndex].areaCount = dis.readShort();
			}
			
			/******************************************************************
			*** Read each block's POIs
			******************************************************************/
			
			for (blockIndex = 0; blockIndex < 4; blockIndex++) {
				blocks[blockIndex].pointX = new short[blocks[blockIndex].pointCount];
				blocks[blockIndex].pointY = new short[blocks[blockIndex].pointCount];
				
				for (int i = 0; i < blocks[blockIndex].pointCount; i++) {
					blocks[blockIndex].pointX[i] = dis.readShort();
					blocks[blockIndex].pointY[i] = dis.readShort();
				}
			}
			
			/**********************************************************************
			*** Keep the zoom level only while the map has not expired.
			**********************************************************************/
			
			if (expiryTime > app.startTime)
				keepZoom = !menuOpen;
				
			/**********************************************************************
			*** Read each block's street extents.
			**********************************************************************/
			
			for (blockIndex = 0; blockIndex < 4; blockIndex++) {
				// Street boxes are in map units. render later negates streetMinX to mark a drawn
				// street, so that marking relies on stored minimums above zero.
				blocks[blockIndex].streetMinX = new short[blocks[blockIndex].streetCount];
				blocks[blockIndex].streetMinY = new short[blocks[blockIndex].streetCount];
				blocks[blockIndex].streetMaxX = new short[blocks[blockIndex].streetCount];
				blocks[blockIndex].streetMaxY = new short[blocks[blockIndex].streetCount];
				
				for (int i = 0; i < blocks[blockIndex].streetCount; i++) {
					blocks[blockIndex].streetMinX[i] = dis.readShort();
					blocks[blockIndex].streetMinY[i] = dis.readShort();
					blocks[blockIndex].streetMaxX[i] = dis.readShort();
					blocks[blockIndex].streetMaxY[i] = dis.readShort();
				}
			}
			
			/**********************************************************************
			*** Read each block's area data.
			**********************************************************************/
			
			for (blockIndex = 0; blockIndex < 4; blockIndex++) {
				blocks[blockIndex].areaMinX = new short[blocks[blockIndex].areaCount];
				blocks[blockIndex].areaMinY = new short[blocks[blockIndex].areaCount];
				blocks[blockIndex].areaMaxX = new short[blocks[blockIndex].areaCount];
				blocks[blockIndex].areaMaxY = new short[blocks[blockIndex].areaCount];
				
				for (int i = 0; i < blocks[blockIndex].areaCount; i++) {
					blocks[blockIndex].areaMinX[i] = dis.readShort();
					blocks[blockIndex].areaMinY[i] = dis.readShort();
					blocks[blockIndex].areaMaxX[i] = dis.readShort();
					blocks[blockIndex].areaMaxY[i] = dis.readShort();
				}
			}
			
			/******************************************************************
			*** Read menu labels, which are stored reversed.
			******************************************************************/
			
			for (int i = 0; i < menuSize; i++)
				menuLabels[i] = new StringBuffer().append(dis.readUTF()).reverse().toString();
			
			dis.close();
			
			// The buffers get at least 10 vertices even when the file gives a smaller capacity.
			if (vertexCapacity < 10)
				vertexCapacity = 10;
			pointsX = new short[vertexCapacity];
			pointsY = new short[vertexCapacity];
			
		} catch (Exception e) {
		}
		
		// colors stays all zero until the record store fills it; defaultColors is copied in only
		// when the store is first seeded.
		colors = new int[10];
		colorScheme = 0;
		
		int[] defaultColors = {
			0xccffcc, // background
			0x99cc66,
			0x66cccc,
			0xffffcc,
			0xffff80,
			0xffcc33,
			0xcccccc,
			0x0000ff, // street label
			0x0080ff, // POI label
			0x333333  // cursor
		};
		
		/**********************************************************************
		*** Fill the "data" record store on first run and load user settings.
		**********************************************************************/
		
		RecordStore rs = null;
		try {
			// Record ids: 2 cursorX, 3 cursorY, 4 and 5 the map point under the cursor, 6 the five
			// flags, 7 to 16 the colors, 17 colorScheme.
			rs = RecordStore.openRecordStore("data", true);  
			// Seeding happens only when the store holds exactly one record, so that with ids
			// handed out in sequence the added records follow it in the order read below.
			if (rs.getNumRecords() == 1) {
				// Default cursor is the screen center. The default anchor is (maxX - viewWidth)/2
				// by (maxY + viewHeight)/2; for example maxX 1000 and width 240 give 380.
				byteBuffer = Integer.toString(viewWidth/2).getBytes();
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
				byteBuffer = Integer.toString(viewHeight/2).getBytes();
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
				byteBuffer = Integer.toString((maxX - viewWidth)/2).getBytes();
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
				byteBuffer = Integer.toString((maxY + viewHeight)/2).getBytes();
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
				
				byteBuffer = new byte[5];
				byteBuffer[0] = 1; // showLabels
				byteBuffer[1] = 1; // showStreetNames
				byteBuffer[2] = 1; // showNearestLabel
				byteBuffer[3] = 1; // showAreas
				byteBuffer[4] = 0; // centered
				
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
				for (int i = 0; i < 10; i++)
					colors[i] = defaultColors[i];
				
				for (int i = 0; i < 10; i++) {
					byteBuffer = Integer.toString(colors[i]).getBytes();
					rs.addRecord(byteBuffer, 0, byteBuffer.length);
				}
				byteBuffer = Integer.toString(colorScheme).getBytes();
				rs.addRecord(byteBuffer, 0, byteBuffer.length);
			}
			
			// Numeric records are ASCII decimal strings, turned back into text by casting each
			// byte to a char.
			byteBuffer = new byte[rs.getRecordSize(2)];
			rs.getRecord(2, byteBuffer, 0);
			StringBuffer sb = new StringBuffer(); 
			for (int i = 0; i < byteBuffer.length; i++)
				sb.append((char) byteBuffer[i]); 
			cursorX = Integer.parseInt(sb.toString());
			
			byteBuffer = new byte[rs.getRecordSize(3)];
			rs.getRecord(3, byteBuffer, 0);
			sb = new StringBuffer(); 
			for (int i = 0; i < byteBuffer.length; i++)
				sb.append((char) byteBuffer[i]); 
			cursorY = Integer.parseInt(sb.toString());
			
			byteBuffer = new byte[rs.getRecordSize(4)];
			rs.getRecord(4, byteBuffer, 0);
			sb = new StringBuffer(); 
			for (int i = 0; i < byteBuffer.length; i++)
				sb.append((char) byteBuffer[i]); 
			// Record 4 is the x under the cursor, so subtracting cursorX gives the left edge; for
			// example 380 with cursorX 120 gives viewX 260.
			viewX = Integer.parseInt(sb.toString()) - cursorX;
			
			byteBuffer = new byte[rs.getRecordSize(5)];
			rs.getRecord(5, byteBuffer, 0);
			sb = new StringBuffer(); 
			for (int i = 0; i < byteBuffer.length; i++)
				sb.append((char) byteBuffer[i]); 
			// Map y grows upward, so the top edge is the stored y plus cursorY.
			viewY = Integer.parseInt(sb.toString()) + cursorY;
			
			byteBuffer = new byte[rs.getRecordSize(6)];
			rs.getRecord(6, byteBuffer, 0);
			
			// Only a byte of exactly 1 turns a flag on.
			showLabels = byteBuffer[0] == 1;
			showStreetNames = byteBuffer[1] == 1;
			showNearestLabel = byteBuffer[2] == 1;
			showAreas = byteBuffer[3] == 1;
			centered = byteBuffer[4] == 1;
			
			for (int i = 0; i < 10; i++) {
				int index = 7 + i;
				byteBuffer = new byte[rs.getRecordSize(index)];
				rs.getRecord(index, byteBuffer, 0);
				sb = new StringBuffer(); 
				for (int j = 0; j < byteBuffer.length; j++)
					sb.append((char) byteBuffer[j]); 
				colors[i] = Integer.parseInt(sb.toString());
			}
			
			byteBuffer = new byte[rs.getRecordSize(17)];
			rs.getRecord(17, byteBuffer, 0);
			sb = new StringBuffer(); 
			for (int i = 0; i < byteBuffer.length; i++)
				sb.append((char) byteBuffer[i]); 
			colorScheme = (byte) Integer.parseInt(sb.toString());
			
			rs.closeRecordStore();
			rs = null;
			
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
		
		// Allocated last because byteBuffer was reused for record values above; four bytes per
		// vertex let a street or area of vertexCapacity vertices fit.
		byteBuffer = new byte[vertexCapacity * 4];
	}
		
	/**
	 * Draws point index of the active block at its zoomed screen position. It reads the name and
	 * icon type from the point's resource, draws a roughly 9-pixel icon centered there, and at
	 * zoom above 2 with labels on writes the name in up to three centered lines. Icon types
	 * without a branch get a small filled circle. render has already checked that the point is in
	 * view.
	 */
	private void drawPoi(int index) {
		int x = 0;
		int y = 0;
		int j = 0;
		
		DataInputStream dis = null;
		
		// Resource names join block and index with no separator. Example: block 1, index 23 gives
		// "/p/123". blockIndex stays within 0..3, a single digit. A failed read keeps labelText
		// and iconType from the previous item.
		dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/p/").append(Integer.toString(blockIndex)).append(Integer.toString(index)).toString())); 
		try{
			labelText = dis.readUTF();
			iconType = dis.readByte();
			dis.close();
			
		} catch (Exception e) { 
		}
		
		// Screen y is flipped because map y grows upward.
		x = blocks[blockIndex].pointX[index] * zoomLevel - viewX;
		y = viewY - blocks[blockIndex].pointY[index] * zoomLevel;
		
		// Default icon color; branches that need their own colors set them again.
		backGraphics.setColor(0xd214d2);
		
		if (iconType == 0) {
			backGraphics.drawLine(x-4, y-3, x-3, y-3);
			backGraphics.drawLine(x+4, y-3, x+3, y-3);
			backGraphics.drawLine(x-4, y-2, x+4, y-2);
			backGraphics.drawLine(x-3, y-1, x+3, y-1);
			backGraphics.drawLine(x-3, y+1, x+3, y+1);
			backGraphics.drawLine(x-4, y+2, x+4, y+2);
			backGraphics.drawLine(x+4, y+3, x+3, y+3);
			backGraphics.drawLine(x-4, y+3, x-3, y+3);
			
		} else if (iconType == 1) {
			backGraphics.setColor(0xff0000);
			backGraphics.drawRect(x-3, y-4, 4, 3);
			backGraphics.drawRect(x+1, y-2, 2, 6);
			backGraphics.fillRect(x-3, y, 4, 4);
			backGraphics.drawLine(x-4, y+4, x+3, y+4);
			
		} else if (iconType == 2) {
			backGraphics.setColor(0x0000ff);
			backGraphics.fillRect(x-4, y-4, 9, 10);
			backGraphics.setColor(0xffffff);
			backGraphics.drawLine(x-1, y-2, x-1, y+3);
			backGraphics.drawLine(x, y-2, x+1, y-2);
			backGraphics.drawLine(x, y+1, x+1, y+1);
			backGraphics.drawLine(x+2, y-1, x+2, y);
			
		} else if (iconType == 4) {
			backGraphics.setColor(0xff0000);
			backGraphics.drawRect(x-3, y-4, 6, 2);
			backGraphics.drawRect(x-4, y+1, 8, 2);
			backGraphics.drawLine(x-4, y-3, x-4, y);
			backGraphics.drawLine(x+4, y-3, x+4, y);
			backGraphics.drawLine(x-1, y+2, x+1, y+2);
			backGraphics.drawLine(x-3, y+4, x-2, y+4);
			backGraphics.drawLine(x+2, y+4, x+3, y+4);
			
		} else if (iconType == 5) {
			backGraphics.setColor(0xff0000);
			backGraphics.drawLine(x-4, y-4, x-4, y-2);
			backGraphics.drawLine(x-2, y-4, x-2, y+4);
			backGraphics.drawLine(x, y-4, x, y-2);
			backGraphics.drawLine(x-3, y-1, x-1, y-1);
			backGraphics.drawLine(x+2, y-3, x+2, y);
			backGraphics.drawLine(x+3, y-4, x+3, y+4);
			
		} else if (iconType == 6) {
			backGraphics.drawLine(x, y-4, x, y);
			backGraphics.drawLine(x, y+2, x, y+4);
			backGraphics.drawLine(x-1, y-3, x+1, y-3);
			backGraphics.drawLine(x-2, y-2, x+2, y-2);
			backGraphics.drawLine(x-4, y, x-3, y);
			backGraphics.drawLine(x+3, y, x+4, y);
			backGraphics.drawRect(x-3, y-1, 6, 5);
			
		} else if (iconType == 7) { // dollar
			// The dollar icon is drawn as text in the label font, its baseline half a line below
			// the point.
			backGraphics.drawString("$", x, y+fontHeight/2, Graphics.HCENTER | Graphics.BASELINE);
			
		} else if (iconType == 8) {
			backGraphics.setColor(0xff0000);
			backGraphics.fillRect(x, y-2, 2, 6);
			backGraphics.fillRect(x-2, y, 6, 2);
			backGraphics.drawRect(x-4, y-4, 9, 9);
			
		} else if (iconType == 9) {
			backGraphics.setColor(0x800040);
			backGraphics.drawLine(x-2, y-2, x+4, y-2);
			backGraphics.drawLine(x-2, y-1, x+1, y-1);
			backGraphics.drawLine(x-3, y, x-1, y);
			backGraphics.fillRect(x-4, y+1, 4, 2);
			
		} else if (iconType == 10) {
			backGraphics.setColor(0xff0000);
			backGraphics.fillRect(x-5, y+1, 6, 4);
			backGraphics.fillRect(x+1, y+2, 5, 3);
			backGraphics.drawLine(x+2, y+1, x+4, y+1);
			backGraphics.setColor(0x0000ff);
			
			backGraphics.drawLine(x-5, y, x, y-5);
			backGraphics.drawLine(x-2, y, x+3, y-5);
			backGraphics.drawLine(x-3, y-1, x-2, y-1);
			backGraphics.drawLine(x-1, y-3, x, y-3);
			backGraphics.drawLine(x+1, y-5, x+2, y-5);
			backGraphics.drawLine(x-4, y+5, x-3, y+5);
			backGraphics.drawLine(x+2, y+5, x+3, y+5);
			
		} else if (iconType == 11) {
			backGraphics.drawRect(x-4, y-3, 8, 6);
			backGraphics.drawLine(x-4, y-3, x, y);
			backGraphics.drawLine(x, y, x+4, y-3);
			
		} else if (iconType == 12 || iconType == 14) {
			backGraphics.setColor(0xff0000);
			backGraphics.drawLine(x-3, y-4, x-2, y-4);
			backGraphics.drawLine(x+2, y-4, x+3, y-4);
			backGraphics.drawLine(x-1, y-3, x+1, y-3);
			backGraphics.drawLine(x-4, y+2, x-2, y+2);
			backGraphics.drawLine(x+2, y+2, x+4, y+2);
			backGraphics.drawLine(x-4, y+3, x+4, y+3);
			backGraphics.drawLine(x-2, y+4, x+2, y+4);
			backGraphics.drawLine(x-4, y-3, x-4, y+1);
			backGraphics.drawLine(x+4, y-3, x+4, y+1);
			backGraphics.drawLine(x, y-2, x, y+2);
			
		} else if (iconType == 13) {
			backGraphics.setColor(0xff0000);
			backGraphics.drawLine(x, y-5, x-4, y-1);
			backGraphics.drawLine(x-4, y-1, x+4, y-1);
			backGraphics.drawLine(x+4, y-1, x, y-5);
			backGraphics.drawLine(x-3, y, x-3, y+3);
			backGraphics.drawLine(x-1, y, x-1, y+3);
			backGraphics.drawLine(x+1, y, x+1, y+3);
			backGraphics.drawLine(x+3, y, x+3, y+3);
			backGraphics.drawLine(x-4, y+4, x+4, y+4);
			
		} else if (iconType == 15) {
			// Icon type 15 draws a cross when the name contains CHURCH and a different shape
			// otherwise.
			if (labelText.indexOf("CHURCH", 0) > -1) { // cross for churches
				backGraphics.fillRect(x, y-2, 2, 8);
				backGraphics.fillRect(x-2, y, 6, 2);
				
			} else {
				backGraphics.setColor(0xff0000);
				backGraphics.drawRect(x-3, y-1, 6, 5);
				backGraphics.drawLine(x-2, y-4, x-2, y-4);
				backGraphics.drawLine(x+2, y-4, x+2, y-4);
				backGraphics.drawLine(x-1, y-3, x+1, y-3);
				backGraphics.drawLine(x-4, y-2, x-4, y-2);
				backGraphics.drawLine(x-2, y-2, x-2, y-2);
				backGraphics.drawLine(x+2, y-2, x+2, y-2);
				backGraphics.drawLine(x+4, y-2, x+4, y-2);
				backGraphics.drawLine(x-4, y, x+4, y);
				backGraphics.drawLine(x-4, y+4, x+4, y+4);
			}
			
		} else if (iconType == 16) {
			backGraphics.setColor(0x004040);
			backGraphics.fillRect(x-1, y-5, 2, 3);
			backGraphics.fillRect(x-2, y-2, 4, 7);
			backGraphics.drawLine(x-3, y+5, x+2, y+5);
			
		} else if (iconType == 17) {
			backGraphics.drawLine(x+3, y-4, x+4, y-4);
			backGraphics.drawRect(x-3, y-3, 6, 4);
			backGraphics.drawLine(x-1, y-2, x-1, y+1);
			backGraphics.drawLine(x+1, y-2, x+1, y+1);
			backGraphics.drawLine(x+3, y+2, x+3, y+2);
			backGraphics.drawLine(x-4, y+3, x+4, y+3);
			backGraphics.drawLine(x-3, y+4, x-2, y+4);
			backGraphics.drawLine(x+3, y+4, x+4, y+4);
			
		} else if (iconType == 18) {
			backGraphics.setColor(0x004040);
			backGraphics.drawLine(x-1, y-5, x+1, y-5);
			backGraphics.drawLine(x-2, y-4, x-1, y-4);
			backGraphics.drawLine(x+2, y-4, x+2, y-3);
			backGraphics.drawLine(x-5, y-2, x+4, y-2);
			backGraphics.drawLine(x-4, y-1, x+3, y-1);
			backGraphics.drawLine(x-3, y, x+2, y);
			backGraphics.drawLine(x-3, y+1, x-3, y+2);
			backGraphics.fillRect(x-1, y+1, 2, 4);
			backGraphics.drawLine(x-2, y+3, x+1, y+3);
			backGraphics.drawLine(x-3, y+5, x+2, y+5);
			
		} else if (iconType == 19) {
			backGraphics.setColor(0xff0000);
			backGraphics.fillRect(x-4, y-4, 4, 6);
			backGraphics.drawLine(x-3, y+2, x+1, y+2);
			backGraphics.drawLine(x-2, y+3, x, y+3);
			backGraphics.drawLine(x-1, y+4, x, y+4);
			backGraphics.setColor(0xffff00);
			backGraphics.fillRect(x, y-4, 5, 6);
			backGraphics.drawLine(x-3, y-2, x-2, y-2);
			backGraphics.drawLine(x+2, y+2, x+3, y+2);
			backGraphics.drawLine(x+1, y+3, x+2, y+3);
			backGraphics.drawLine(x+1, y+4, x+1, y+4);
			backGraphics.setColor(0xff0000);
			backGraphics.drawLine(x+1, y-2, x+2, y-2);
			
		} else if (iconType == 20) {
			backGraphics.setColor(0x0000ff);
			backGraphics.fillRect(x-4, y-4, 2, 2);
			backGraphics.fillRect(x-1, y-4, 2, 2);
			backGraphics.fillRect(x-4, y-1, 5, 4);
			backGraphics.drawLine(x-3, y-2, x-1, y-2);
			backGraphics.drawLine(x+1, y, x+1, y+1);
			backGraphics.drawLine(x+2, y-1, x+2, y+2);
			backGraphics.setColor(0xffff00);
			backGraphics.drawLine(x+3, y, x+3, y+1);
			backGraphics.drawLine(x+4, y-1, x+4, y+2);
			backGraphics.drawLine(x+5, y-3, x+5, y+4);
			
		} else if (iconType == 21) {
			backGraphics.setColor(0x0000ff);
			backGraphics.drawRect(x-4, y-4, 6, 7);
			backGraphics.drawLine(x-3, y-3, x+4, y-3);
			backGraphics.drawLine(x+3, y+3, x+4, y+3);
			backGraphics.drawLine(x-3, y+4, x+1, y+4);
			backGraphics.drawLine(x-2, y-2, x-2, y+2);
			backGraphics.drawLine(x, y-2, x, y+2);
			backGraphics.drawLine(x+5, y-2, x+5, y+2);
			
		} else
			backGraphics.fillArc(x-2, y-2, 4, 4, 0, 360);
			
		// Names are drawn only at zoom above 2, with labels on and a non-empty name.
		if (showLabels && zoomLevel > 2 && labelText.length() != 0) {
			int end = labelText.length();
			int i = 0;
			
			// Splits at spaces, with i counting lines. Example "CITY HALL": the first pass finds
			// the space at 4 and stores CITY, then j becomes 5; the second finds none, so j
			// becomes 9 and HALL is stored; the loop ends with i = 2.
			while (j < end && i < 3) {
				i++;
				int start = j;
				j = labelText.indexOf(' ', j);
				if (j == -1)
					j = end;
				
				// The third line takes the whole remainder, spaces included, so long names stay on
				// three lines.
				if (i == 3) // bypass space check for final label on multiline labels
					labelLines[i-1] = labelText.substring(start, end);
				else
					labelLines[i-1] = labelText.substring(start, j);
				
				// Steps past the space only if at least two characters follow it; otherwise j
				// jumps to the end. Example "AB C": the space at 2 gives 4, which is not below 4,
				// so the loop ends after AB.
				if (j + 2 < end)
					j++;
				else
					j = end;
			}
			backGraphics.setColor(colors[8]);
			
			// One line sits half a line below the point, two lines at y and y+fontHeight, and
			// three lines at half a line above, half below and one and a half below.
			if (i == 1)
				backGraphics.drawString(labelLines[0], x, y+fontHeight/2, Graphics.HCENTER | Graphics.BASELINE);
				
			else if (i == 2) {
				backGraphics.drawString(labelLines[0], x, y, Graphics.HCENTER | Graphics.BASELINE);
				backGraphics.drawString(labelLines[1], x, y+fontHeight, Graphics.HCENTER | Graphics.BASELINE);
				
			} else if (i == 3) {
				backGraphics.drawString(labelLines[0], x, y-fontHeight/2, Graphics.HCENTER | Graphics.BASELINE);
				backGraphics.drawString(labelLines[1], x, y+fontHeight/2, Graphics.HCENTER | Graphics.BASELINE);
				backGraphics.drawString(labelLines[2], x, y+fontHeight*3/2, Graphics.HCENTER | Graphics.BASELINE);
				
			} else
				backGraphics.drawString(labelText, x, y+fontHeight/2, Graphics.HCENTER | Graphics.BASELINE);
		}
	}
		
	/**
	 * Decodes street index of the active block, draws each segment that overlaps the view with a
	 * width chosen by zoom and type, tracks the longest drawn segment, and then writes the name
	 * letter by letter along that segment.
	 */
	private void drawStreet(int index) {
		int k = 0;
		int longestX1 = 0;
		int longestY1 = 0;
		int longestX2 = 0;
		int longestY2 = 0;
		int x11 = 0;
		int y11 = 0;
		int x12 = 0;
		int y12 = 0;
		
		DataInputStream dis = null;
		
		// Street files are spread over ten folders by the last digit of the index. Example: index
		// 123 in block 2 reads "/l3/2123".
		dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(Integer.toString(index % 10)).append("/").append(Integer.toString(blockIndex)).append(Integer.toString(index)).toString())); 
		// Resource layout: the name, a signed short header, then four bytes per vertex.
		try{
			labelText = dis.readUTF();
			vertexCount = dis.readShort();
			
			// The header's sign is a flag, its thousands digit the type and the rest the vertex
			// count; for example -2045 gives flagged 1, type 2 and 45 vertices.
			if (vertexCount < 0) {
				vertexCount = (short) -vertexCount;
				flagged = 1;
			} else
				flagged = 0;
			
			iconType = (byte) (vertexCount/1000);
			vertexCount -= iconType * 1000;
			// Reads exactly four bytes per vertex into byteBuffer, which must be large enough to
			// hold them.
			dis.readFully(byteBuffer, 0, vertexCount * 4);
			dis.close();
			
			// Each coordinate is two big-endian unsigned bytes rebuilt into a short; for example
			// bytes 0x01 and 0x2C give 256 + 44 = 300.
			for (int i = 0; i < vertexCount; i++) {
				pointsX[i] = (short) ( (byteBuffer[4*i]<0 ? 256+byteBuffer[4*i] : byteBuffer[4*i])*256 +
				                        (byteBuffer[4*i+1]<0 ? 256+byteBuffer[4*i+1] : byteBuffer[4*i+1]));
				pointsY[i] = (short) ( (byteBuffer[4*i+2]<0 ? 256+byteBuffer[4*i+2] : byteBuffer[4*i+2])*256 +
				                        (byteBuffer[4*i+3]<0 ? 256+byteBuffer[4*i+3] : byteBuffer[4*i+3]));
			}
		} catch (Exception e) {
		}
		
		// The type picks colors[type+2]; a failed read keeps the previous iconType and vertex
		// data.
		backGraphics.setColor(colors[iconType + 2]);
		
		// A segment is drawn when, on each side of the view, at least one endpoint lies on the
		// inner side, all compared in zoomed units with y growing upward.
		for (int j = 0; j < vertexCount-1; j++)
			if ((pointsX[j] * zoomLevel > viewX || pointsX[j+1] * zoomLevel > viewX) && (pointsX[j] * zoomLevel < viewX + viewWidth || pointsX[j+1] * zoomLevel < viewX +  viewWidth) &&
				(pointsY[j] * zoomLevel > viewY - viewHeight || pointsY[j+1] * zoomLevel > viewY - viewHeight) && (pointsY[j] * zoomLevel < viewY || pointsY[j+1] * zoomLevel < viewY)) {
				x11 = pointsX[j] * zoomLevel - viewX;
				y11 = viewY - pointsY[j] * zoomLevel;
				x12 = pointsX[j+1] * zoomLevel - viewX;
				y12 = viewY - pointsY[j+1] * zoomLevel;
				
				// Zoom 1 or type 0 draws one-pixel lines.
				if (zoomLevel == 1 || iconType == 0)
					backGraphics.drawLine(x11, y11, x12, y12);
				
				else if (zoomLevel == 2) {
					// At zoom 2, five offset lines form a three-pixel plus-shaped brush.
					backGraphics.drawLine(x11+0, y11-1, x12+0, y12-1);
					backGraphics.drawLine(x11-1, y11+0, x12-1, y12+0);
					backGraphics.drawLine(x11+0, y11+0, x12+0, y12+0);
					backGraphics.drawLine(x11+1, y11+0, x12+1, y12+0);
					backGraphics.drawLine(x11+0, y11+1, x12+0, y12+1);
				
				} else if (zoomLevel > 2 || iconType == 4) {
					// Above zoom 2, type 4 keeps the three-pixel brush.
					if (iconType == 4) {
						backGraphics.drawLine(x11+0, y11-1, x12+0, y12-1);
						backGraphics.drawLine(x11-1, y11+0, x12-1, y12+0);
						backGraphics.drawLine(x11+0, y11+0, x12+0, y12+0);
						backGraphics.drawLine(x11+1, y11+0, x12+1, y12+0);
						backGraphics.drawLine(x11+0, y11+1, x12+0, y12+1);
					
					} else { // wide lines of other types
						// Other types draw 21 offset lines in rows of 3, 5, 5, 5 and 3, giving a
						// five-pixel rounded brush.
						backGraphics.drawLine(x11-1, y11-2, x12-1, y12-2);
						backGraphics.drawLine(x11+0, y11-2, x12+0, y12-2);
						backGraphics.drawLine(x11+1, y11-2, x12+1, y12-2);
						
						backGraphics.drawLine(x11-2, y11-1, x12-2, y12-1);
						backGraphics.drawLine(x11-1, y11-1, x12-1, y12-1);
						backGraphics.drawLine(x11+0, y11-1, x12+0, y12-1);
						backGraphics.drawLine(x11+1, y11-1, x12+1, y12-1);
						backGraphics.drawLine(x11+2, y11-1, x12+2, y12-1);
						
						backGraphics.drawLine(x11-2, y11+0, x12-2, y12+0);
						backGraphics.drawLine(x11-1, y11+0, x12-1, y12+0);
						backGraphics.drawLine(x11+0, y11+0, x12+0, y12+0);
						backGraphics.drawLine(x11+1, y11+0, x12+1, y12+0);
						backGraphics.drawLine(x11+2, y11+0, x12+2, y12+0);
						
						backGraphics.drawLine(x11-2, y11+1, x12-2, y12+1);
						backGraphics.drawLine(x11-1, y11+1, x12-1, y12+1);
						backGraphics.drawLine(x11+0, y11+1, x12+0, y12+1);
						backGraphics.drawLine(x11+1, y11+1, x12+1, y12+1);
						backGraphics.drawLine(x11+2, y11+1, x12+2, y12+1);
						
						backGraphics.drawLine(x11-1, y11+2, x12-1, y12+2);
						backGraphics.drawLine(x11+0, y11+2, x12+0, y12+2);
						backGraphics.drawLine(x11+1, y11+2, x12+1, y12+2);
					}
				}
				
				// Segments are compared by Manhattan length |dx| + |dy|, and a tie keeps the
				// earlier segment.
				if (Math.abs(longestX2 - longestX1) + Math.abs(longestY2 - longestY1) < Math.abs(x12 - x11) + Math.abs(y12 - y11)) {
					longestX1 = x11;
					longestY1 = y11;
					longestX2 = x12;
					longestY2 = y12;
				}
			}
		
		// Names need zoom above 1, the setting on, and a non-empty name. If no segment was drawn,
		// all four longest values stay 0 and the size tests below fail.
		if (zoomLevel != 1 && showStreetNames && labelText.length() != 0) {
			// Two leading spaces keep the first letter off the end of the segment.
			String label = new StringBuffer().append("  ").append(labelText).toString();
			int count = -1;
			
			// The horizontal fit needs the segment width to reach the label plus three spaces, and
			// count is the spare width in pairs of spaces. Example: width 90, label 60 pixels,
			// space 3 gives (90 - 60) / 6 = 5. Otherwise a steep segment is tried, needing
			// fontHeight-2 pixels of height per letter.
			if (longestX2 - longestX1 >= labelFont.stringWidth(new StringBuffer().append("  ").append(label).append(" ").toString()))
				count = (longestX2 - longestX1 - labelFont.stringWidth(label)) / (2 * spaceWidth);
			
			else if (Math.abs(longestY2 - longestY1) >= label.length() * (fontHeight-2))
				count = (Math.abs(longestY2 - longestY1) - label.length() * (fontHeight-2)) / (2 * (fontHeight-2));
			
			if (count == -1) // segment is too short
				return;
			
			// Counts 1 to 5 pad both sides to spread the letters; 0 or more than 5 leave the label
			// as it is.
			if (count == 1)
				label = new StringBuffer().append(" ").append(label).append(" ").toString();
				
			else if (count == 2)
				label = new StringBuffer().append("  ").append(label).append("  ").toString();
				
			else if (count == 3)
				label = new StringBuffer().append("   ").append(label).append("   ").toString();
				
			else if (count == 4)
				label = new StringBuffer().append("     ").append(label).append("    ").toString();
			
			else if (count == 5)
				label = new StringBuffer().append("      ").append(label).append("     ").toString();
			
			int minX = 0;
			int minY = 0;
			int maxX = 0;
			int maxY = 0;
			
			// Orders the endpoints so letters run left to right, or top to bottom on screen when
			// the segment is vertical.
			if (longestX1 < longestX2) {
				minX = longestX1;
				minY = longestY1;
				maxX = longestX2;
				maxY = longestY2;
				
			} else if (longestX1 > longestX2) {
				minX = longestX2;
				minY = longestY2;
				maxX = longestX1;
				maxY = longestY1;
			
			} else  if (longestY1 < longestY2) {
				minX = longestX1;
				minY = longestY1;
				maxX = longestX2;
				maxY = longestY2;
			
			} else {
				minX = longestX2;
				minY = longestY2;
				maxX = longestX1;
				maxY = longestY1;
			}
			
			backGraphics.setColor(colors[7]);
			
			for (k = 0; k < label.length(); k++) {
				// Letter k is placed k/len of the way from one end to the other, multiplying
				// before dividing. Example: 10 letters from x 20 to 120 put letter 3 at (200 +
				// 300) / 10 = 50; the +5 drops the baseline below the line.
				int x = (minX * label.length() + (maxX - minX) * k) / label.length();
				int y = (minY * label.length() + (maxY - minY) *k) / label.length() + 5;
				backGraphics.drawSubstring(label, k, 1, x, y, Graphics.HCENTER | Graphics.BASELINE);
			}
		}
	}
	
	/**
	 * Areas are stored as a flat list of triangles, three vertices each, and each triangle is
	 * filled if it may touch the screen.
	 */
	private void drawArea(int index) {
		int x21 = 0;
		int y21 = 0;
		int x22 = 0;
		int y22 = 0;
		int x23 = 0;
		int y23 = 0;
		
		DataInputStream dis = null;
		
		dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/g/").append(Integer.toString(blockIndex)).append(Integer.toString(index)).toString())); 
		try{
			labelText = dis.readUTF();
			vertexCount = dis.readShort();
			// Uses the same thousands-digit type encoding as streets but with no sign flag; the
			// color is colors[type+1].
			iconType = (byte) (vertexCount/1000);
			vertexCount -= iconType * 1000;
			dis.readFully(byteBuffer, 0, vertexCount * 4);
			dis.close();
			
			for (short i = 0; i < vertexCount; i++) {
				pointsX[i] = (short) ((byteBuffer[4*i]<0 ? 256+byteBuffer[4*i] : byteBuffer[4*i])*256 +
				                       (byteBuffer[4*i+1]<0 ? 256+byteBuffer[4*i+1] : byteBuffer[4*i+1]));
				pointsY[i] = (short) ((byteBuffer[4*i+2]<0 ? 256+byteBuffer[4*i+2] : byteBuffer[4*i+2])*256 +
				                       (byteBuffer[4*i+3]<0 ? 256+byteBuffer[4*i+3] : byteBuffer[4*i+3]));
			}
		} catch (Exception e) {
		}
		
		backGraphics.setColor(colors[iconType + 1]);
		
		// vertexCount/3 triangles are drawn, so one or two trailing vertices are ignored.
		for (short i = 0; i < vertexCount/3; i++) {
			x21 = pointsX[i*3+0] * zoomLevel - viewX;
			y21 = viewY - pointsY[i*3+0] * zoomLevel;
			x22 = pointsX[i*3+1] * zoomLevel - viewX;
			y22 = viewY - pointsY[i*3+1] * zoomLevel;
			x23 = pointsX[i*3+2] * zoomLevel - viewX;
			y23 = viewY - pointsY[i*3+2] * zoomLevel;
			
			// Each side test needs any vertex on the visible side, so a triangle is skipped only
			// when all three vertices lie past the same screen edge.
			if ((x21 >= 0 || x22 >= 0 || x23 >= 0) && (x21 <= viewWidth || x22 <= viewWidth || x23 <= viewWidth) && (y21 >= 0 || y22 >= 0 || y23 >= 0) && (y21 <= viewHeight || y22 <= viewHeight || y23 <= viewHeight))
				backGraphics.fillTriangle(x21, y21, x22, y22, x23, y23);
		}
	}
	
	/**
	 * Stores the map point under the cursor; for example viewX 260, cursorX 120 and zoom 2 give
	 * startX 190.
	 */
	private void setStartWaypoint() {
		startX = (viewX+cursorX) / zoomLevel;
		startY = (viewY-cursorY) / zoomLevel;
	}
	
	private void setEndWaypoint() {
		endX = (viewX+cursorX) / zoomLevel;
		endY = (viewY-cursorY) / zoomLevel;
	}
	
	/**
	 * Draws each set waypoint only when its zoomed position is inside the view, as a flag whose
	 * pole ends at the point: start is an orange block, end a white and blue checker of 2-pixel
	 * squares.
	 */
	private void drawWaypoints() {
		int x = 0;
		int y = 0;
		
		if (startX != -1 && startX * zoomLevel >= viewX && startX * zoomLevel <= viewX + viewWidth && startY * zoomLevel >= viewY - viewHeight && startY * zoomLevel <= viewY) {
			x = startX * zoomLevel - viewX;
			y = viewY - startY * zoomLevel;
			
			backGraphics.setColor(0xff8040);
			backGraphics.fillRect(x - 6, y - 12, 7, 6);
			backGraphics.drawLine(x, y - 6, x, y);
		}
		if (endX != -1 && endX * zoomLevel >= viewX && endX * zoomLevel <= viewX + viewWidth && endY * zoomLevel >= viewY - viewHeight && endY * zoomLevel <= viewY) {
			x = endX * zoomLevel - viewX;
			y = viewY - endY * zoomLevel;
			
			backGraphics.setColor(0xffffff);
			backGraphics.fillRect(x - 4, y - 12, 2, 2);
			backGraphics.fillRect(x - 6, y - 10, 2, 2);
			backGraphics.fillRect(x - 2, y - 10, 2, 2);
			backGraphics.fillRect(x - 4, y - 8, 2, 2);
			
			backGraphics.setColor(0x0080ff);
			backGraphics.fillRect(x - 6, y - 12, 2, 2);
			backGraphics.fillRect(x - 2, y - 12, 2, 2);
			backGraphics.fillRect(x - 4, y - 10, 2, 2);
			backGraphics.fillRect(x - 6, y - 8, 2, 2);
			backGraphics.fillRect(x - 2, y - 8, 2, 2);
			
			backGraphics.drawLine(x, y - 12, x, y);
		}
	}
	
	/**
	 * Walks greedily from the start waypoint toward the end over streets drawn in the current
	 * view. Each pass scans every marked street of the active block except types 0 and 4. It
	 * picks, among vertices (and quarter points at zoom above 2), the one nearest the current
	 * position that is also nearer the end. It then hops there, recenters and re-renders so the
	 * marks follow the new view, and finally centers on the end waypoint.
	 */
	private void computeRoute() {
		int currentX = startX;
		int currentY = startY;
		int goalX = endX;
		int goalY = endY;
		// The best point starts at the end, so if the first pass finds no candidate the hop lands
		// on the end and the distance test ends the loop.
		int bestX = goalX;
		int bestY = goalY;
		DataInputStream dis = null;
		byte idlePasses = 0;
		
		// Stops within 20 map units of the end (squared distance 400), or once two passes in a row
		// find no better point. idlePasses counts passes since the last hop, and every hop
		// resets it to 0.
		while ((goalX - currentX) * (goalX - currentX) + (goalY - currentY) * (goalY - currentY) > 20 * 20 && idlePasses < 2) {
			// Any key press stops the walk; keyPending stays set, so processAction still handles
			// that key afterwards.
			if (keyPending)
				return;
			
			idlePasses++;
			// Example: current (0,0) and end (100,0) give 10000. Vertex (30,5) is 4925 from the
			// end and 925 from current, so it becomes best; a later (10,0) is 8100 from the end
			// and 100 from current, so it replaces it.
			int bestDistance = (goalX - currentX) * (goalX - currentX) + (goalY - currentY) * (goalY - currentY);
			hasMessage = false;
			
			// Only streets marked by the last render, with negative streetMinX, are read.
			for (int k = 0; k < blocks[blockIndex].streetCount; k++)
				if (blocks[blockIndex].streetMinX[k] < 0) {
					dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(Integer.toString(k % 10)).append("/").append(Integer.toString(blockIndex)).append(Integer.toString(k)).toString())); 
					
					try {
						labelText = dis.readUTF();
						vertexCount = dis.readShort();
						
						if (vertexCount < 0)
							vertexCount = (short) -vertexCount;
						
						iconType = (byte) (vertexCount/1000);
						// Streets of type 0 and 4 are closed and skipped, as is any street whose
						// read fails.
						if (iconType == 0 || iconType == 4) {
							dis.close();
							continue;
						}
						
						vertexCount -= iconType * 1000;
						dis.readFully(byteBuffer, 0, vertexCount * 4);
						dis.close();
						
						for (int i = 0; i < vertexCount; i++) {
							pointsX[i] = (short) ( (byteBuffer[4*i]<0 ? 256+byteBuffer[4*i] : byteBuffer[4*i])*256 + 
						                        (byteBuffer[4*i+1]<0 ? 256+byteBuffer[4*i+1] : byteBuffer[4*i+1]));
							pointsY[i] = (short) ( (byteBuffer[4*i+2]<0 ? 256+byteBuffer[4*i+2] : byteBuffer[4*i+2])*256 + 
						                        (byteBuffer[4*i+3]<0 ? 256+byteBuffer[4*i+3] : byteBuffer[4*i+3]));
						}
					} catch (Exception e) {
						continue;
					}
					
					for (int i = 0; i < vertexCount - 1; i++) {
						int x = pointsX[i];
						int y = pointsY[i];
						
						// A candidate must be nearer the end than the current position is, and
						// nearer the current position than the best found so far. bestDistance
						// starts at the current-to-end distance and shrinks with each better
						// candidate.
						if ((x-goalX)*(x-goalX)+(y-goalY)*(y-goalY) < (goalX-currentX)*(goalX-currentX)+(goalY-currentY)*(goalY-currentY))
							if ((x-currentX)*(x-currentX)+(y-currentY)*(y-currentY) < bestDistance) {
								hasMessage = true;
								statusText = labelText;
								bestDistance = (x-currentX)*(x-currentX)+(y-currentY)*(y-currentY);
								bestX = x;
								bestY = y;
								idlePasses = 0;
							}
						
						// Above zoom 2 the quarter, middle and three-quarter points of each
						// segment are also tried, allowing shorter hops.
						if (zoomLevel > 2) {
							x = (3*pointsX[i] + pointsX[i+1]) / 4;
							y = (3*pointsY[i] + pointsY[i+1]) / 4;
							
							if ((x-goalX)*(x-goalX)+(y-goalY)*(y-goalY) < (goalX-currentX)*(goalX-currentX)+(goalY-currentY)*(goalY-currentY))
								if ((x-currentX)*(x-currentX)+(y-currentY)*(y-currentY) < bestDistance) {
									hasMessage = true;
									statusText = labelText;
									bestDistance = (x-currentX)*(x-currentX)+(y-currentY)*(y-currentY);
									bestX = x;
									bestY = y;
									idlePasses = 0;
								}
								
							x = (pointsX[i] + pointsX[i+1]) / 2;
							y = (pointsY[i] + pointsY[i+1]) / 2;
							
							if ((x-goalX)*(x-goalX)+(y-goalY)*(y-goalY) < (goalX-currentX)*(goalX-currentX)+(goalY-currentY)*(goalY-currentY))
								if ((x-currentX)*(x-currentX)+(y-currentY)*(y-currentY) < bestDistance) {
									hasMessage = true;
									statusText = labelText;
									bestDistance = (x-currentX)*(x-currentX)+(y-currentY)*(y-currentY);
									bestX = x;
									bestY = y;
									idlePasses = 0;
								}
								
							x = (pointsX[i] + 3*pointsX[i+1]) / 4;
							y = (pointsY[i] + 3*pointsY[i+1]) / 4;
							
							if ((x-goalX)*(x-goalX)+(y-goalY)*(y-goalY) < (goalX-currentX)*(goalX-currentX)+(goalY-currentY)*(goalY-currentY))
								if ((x-currentX)*(x-currentX)+(y-currentY)*(y-currentY) < bestDistance) {
									hasMessage = true;
									statusText = labelText;
									bestDistance = (x-currentX)*(x-currentX)+(y-currentY)*(y-currentY);
									bestX = x;
									bestY = y;
									idlePasses = 0;
								}
						}
						x = pointsX[i+1];
						y = pointsY[i+1];
						
						if ((x-goalX)*(x-goalX)+(y-goalY)*(y-goalY) < (goalX-currentX)*(goalX-currentX)+(goalY-currentY)*(goalY-currentY))
							if ((x-currentX)*(x-currentX)+(y-currentY)*(y-currentY) < bestDistance) {
								hasMessage = true;
								statusText = labelText;
								bestDistance = (x-currentX)*(x-currentX)+(y-currentY)*(y-currentY);
								bestX = x;
								bestY = y;
								idlePasses = 0;
							}
					}
				}
			// A pass with no candidate leaves best at the previous hop, so current does not move
			// and idlePasses grows.
			currentX = bestX;
			currentY = bestY;
			targetX = bestX;
			targetY = bestY;
			// Recenters in zoomed units and redraws; render re-marks the streets around the new
			// position for the next pass, and needsRedraw keeps snapping off.
			centerOn(targetX*zoomLevel, targetY*zoomLevel);
			needsRedraw = true;
			render();
			repaint();
			serviceRepaints();
		}
		
		// Unless a key stopped the walk, the view and cursor always end on the end waypoint, and
		// found lets paint ring it.
		centerOn(endX*zoomLevel, endY*zoomLevel);
		needsRedraw = true;
		found = true;
		statusText = "Waypoint End";
		targetX = endX;
		targetY = endY;
		
		render();
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Turns one NMEA RMC sentence with a valid fix into map units in targetX and targetY, and when
	 * the fix lies inside the map sets hasMessage and a status line with position and speed. The
	 * fixed character offsets expect minutes with four decimals, of which three are used.
	 */
	private void parseNmea(String nmeaString) {
		hasMessage = false;
		int fixX = 0;
		int fixY = 0;
		
		// Only $GPRMC sentences containing ",A," are used; any other leaves hasMessage false.
		if (nmeaString.indexOf("$GPRMC") > -1 && nmeaString.indexOf(",A,") > -1) {
			// labelText is reused to hold the sentence from the latitude onward, for example
			// "4807.0380,N,01131.0000,E,022.4,...".
			labelText = nmeaString.substring(nmeaString.indexOf(",A,") + 3);
			
			// Longitude in thousandths of a minute: degrees*60000 + minutes*1000 + thousandths;
			// "01131.0000" gives 11*60000 + 31*1000 + 0 = 691000.
			fixX = Integer.parseInt(labelText.substring(12, 15)) * 60000 + Integer.parseInt(labelText.substring(15, 17)) * 1000 + Integer.parseInt(labelText.substring(18, 21));
			// Equals fix*lonScale/60000 - lonOffset, computed in one division.
			fixX = (fixX *lonScale - 60000 * lonOffset) / 60000;
			
			// Latitude is built the same way from offsets 0 to 7; "4807.0380" gives 48*60000 +
			// 7*1000 + 38 = 2887038.
			fixY = Integer.parseInt(labelText.substring(0, 2)) * 60000 + Integer.parseInt(labelText.substring(2, 4)) * 1000 + Integer.parseInt(labelText.substring(5, 8));
			fixY = (fixY * latScale - 60000 * latOffset) / 60000;
			
			targetX = fixX;
			targetY = fixY;
			
			// Speed in tenths of a knot from offsets 25 to 29; "022.4" gives 22*10 + 4 = 224.
			int knots = Integer.parseInt(labelText.substring(25, 28)) * 10 + Integer.parseInt(labelText.substring(29, 30));
			// 1852 m per knot: 224*1852 = 414848, so kmh is 41 and the remainder 4848 later gives
			// the tenth digit 4, shown as 41.4.
			int kmh = knots * 1852 / 10000;
			scratchDist = knots * 1852 % 10000;
			
			// A fix outside the map extent is still stored in targetX and targetY, but hasMessage
			// stays false, so paint does not show it and replayNmea does not recenter.
			if (minX <= fixX && minY <= fixY && fixX <= maxX && fixY <= maxY) { // within map bounds
				hasMessage = true;
				// Builds text such as "N48°07.038' E011°31.000'   V = 41.4 km/h" from the
				// hemisphere letters at offsets 10 and 23.
				statusText = new StringBuffer().append(labelText.substring(10, 11)).append(labelText.substring(0, 2)).append('\u00b0')
					.append(labelText.substring(2, 4)).append(".").append(labelText.substring(5, 8))
					.append("' ").append(labelText.substring(23, 24)).append(labelText.substring(12, 15))
					.append('\u00b0').append(labelText.substring(15, 17))
					.append(".").append(labelText.substring(18, 21))
					.append("'   V = ").append(Integer.toString(kmh))
					.append(".").append(Integer.toString(scratchDist / 1000))
					.append(" km/h").toString();
			}
		}
	}
	
	/**
	 * Plays back stored sentences, recentering and redrawing after each usable fix. The loop ends
	 * only when readUTF throws at the end of the data, and the catch absorbs that and closes the
	 * stream.
	 */
	private void replayNmea() {
		DataInputStream dis = null;
		
		dis = new DataInputStream(getClass().getResourceAsStream("NMEASentences.dat"));
		try {
			// The leading int is read and not used.
			dis.readInt();
			String s = dis.readUTF();
			
			while (s != null) {
				parseNmea(s);
				// Only fixes inside the map recenter and redraw the view.
				if (hasMessage) {
					centerOn(targetX*zoomLevel, targetY*zoomLevel);
					needsRedraw = true;
					render();
					repaint();
					serviceRepaints();
				}
				s = dis.readUTF();
			}
			dis.close();
			
		} catch (Exception e) {
			try { dis.close(); } catch (Exception e2) {}
		}
	}
	
	/**
	 * Picks what the cursor points at within 20 pixels (squared 400), in order: waypoints, then
	 * drawn points, then drawn streets only if nothing was found yet. force is set after a tap and
	 * overrides the showNearestLabel setting. This runs on every paint.
	 */
	private void snapToNearest(boolean force) {
		// 400 is the starting squared radius of 20 pixels; each accepted candidate lowers it, so
		// later ones must be closer.
		scratchDist = 20 * 20;
		found = false;
		
		if (zoomLevel == 1 || needsRedraw || hasMessage || menuOpen) // no snapping at the widest zoom, after a view move, with a message or with the menu open
			return;
		if (!force && !(showNearestLabel && zoomLevel != 1 && !hasMessage && !menuOpen))
			return;
		
		// A cheap 20-pixel box test comes before the squared distance. The start waypoint is
		// checked first, and the end replaces it only if it is nearer.
		if (startX != -1 && startX * zoomLevel >= viewX+cursorX - 20 && startX * zoomLevel <= viewX + cursorX + 20 && startY * zoomLevel >= viewY - cursorY - 20 && startY * zoomLevel <= viewY - cursorY + 20 &&
			(startX * zoomLevel - viewX - cursorX) * (startX * zoomLevel - viewX - cursorX) + (viewY - startY * zoomLevel - cursorY) * (viewY - startY * zoomLevel - cursorY) < scratchDist) {
			scratchDist = (startX * zoomLevel - viewX - cursorX) * (startX * zoomLevel - viewX - cursorX) + (viewY - startY * zoomLevel - cursorY) * (viewY - startY * zoomLevel - cursorY);
			found = true;
			statusText = "Waypoint Start";
			targetX = startX;
			targetY = startY;
		}
		
		if (endX != -1 && endX * zoomLevel >= viewX+cursorX - 20 && endX * zoomLevel <= viewX + cursorX + 20 && endY * zoomLevel >= viewY - cursorY - 20 && endY * zoomLevel <= viewY - cursorY + 20 &&
			(endX * zoomLevel - viewX - cursorX) * (endX * zoomLevel - viewX - cursorX) + (viewY - endY * zoomLevel - cursorY) * (viewY - endY * zoomLevel - cursorY) < scratchDist) {
			scratchDist = (endX * zoomLevel - viewX - cursorX) * (endX * zoomLevel - viewX - cursorX) + (viewY - endY * zoomLevel - cursorY) * (viewY - endY * zoomLevel - cursorY);
			found = true;
			statusText = "Waypoint End";
			targetX = endX;
			targetY = endY;
		}
		
		// Points are searched at zoom 2, or above 2 while labels are hidden.
		if (zoomLevel == 2 || (zoomLevel > 2 && !showLabels)) {
			int nearestPoint = -1;
			
			// Only points marked by the last render, with negative pointX, qualify, and -pointX
			// restores their real x.
			for (int k = 0; k < blocks[blockIndex].pointCount; k++)
				if (blocks[blockIndex].pointX[k] < 0 && Math.abs(blocks[blockIndex].pointX[k]) * zoomLevel >= viewX+cursorX - 20 && Math.abs(blocks[blockIndex].pointX[k]) * zoomLevel <= viewX+cursorX + 20 &&
					blocks[blockIndex].pointY[k] * zoomLevel >= viewY-cursorY - 20 && blocks[blockIndex].pointY[k] * zoomLevel <= viewY-cursorY + 20 && (-blocks[blockIndex].pointX[k] * zoomLevel - viewX - cursorX) * (-blocks[blockIndex].pointX[k] * zoomLevel - viewX - cursorX)+(viewY - blocks[blockIndex].pointY[k] * zoomLevel - cursorY)*(viewY -blocks[blockIndex].pointY[k] * zoomLevel -  cursorY) < scratchDist) {
					scratchDist = (-blocks[blockIndex].pointX[k] * zoomLevel - viewX - cursorX) * (-blocks[blockIndex].pointX[k] * zoomLevel - viewX - cursorX) + (viewY - blocks[blockIndex].pointY[k] * zoomLevel - cursorY) * (viewY - blocks[blockIndex].pointY[k] * zoomLevel - cursorY);
					nearestPoint = k;
					found = true;
					targetX = -blocks[blockIndex].pointX[k];
					targetY = blocks[blockIndex].pointY[k];
				}
			
			// Only the winning point's name is read, once, after the loop.
			if (nearestPoint != -1) {
				DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/p/").append(Integer.toString(blockIndex)).append(Integer.toString(nearestPoint)).toString())); 
				try{
					statusText = dis.readUTF();
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		
		// A waypoint or point match ends the search; streets are scanned only when nothing was
		// found.
		if (found)
			return;
		// Marked streets whose box, widened by 20 pixels, contains the cursor; Math.abs undoes the
		// mark on streetMinX.
		for (int k = 0; k < blocks[blockIndex].streetCount; k++) if (blocks[blockIndex].streetMinX[k] < 0 && blocks[blockIndex].streetMaxX[k] * zoomLevel > viewX+cursorX - 20 && Math.abs(blocks[blockIndex].streetMinX[k]) * zoomLevel < viewX+cursorX + 20 && blocks[blockIndex].streetMaxY[k] * zoomLevel > viewY-cursorY -  20 && blocks[blockIndex].streetMinY[k] * zoomLevel < viewY-cursorY + 20) {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(Integer.toString(k % 10)).append("/").append(Integer.toString(blockIndex)).append(Integer.toString(k)).toString())); 
			try{
				labelText = dis.readUTF();
				vertexCount = dis.readShort();
				if (vertexCount < 0)
					vertexCount = (short) -vertexCount;
				
				iconType = (byte) (vertexCount/1000);
				vertexCount -= iconType * 1000;
				dis.readFully(byteBuffer, 0, vertexCount * 4);
				dis.close();
				
				for (int i = 0; i < vertexCount; i++) {
					pointsX[i] = (short) ( (byteBuffer[4*i]<0 ? 256+byteBuffer[4*i] : byteBuffer[4*i])*256 + 
					                      (byteBuffer[4*i+1]<0 ? 256+byteBuffer[4*i+1] : byteBuffer[4*i+1]));
					pointsY[i] = (short) ( (byteBuffer[4*i+2]<0 ? 256+byteBuffer[4*i+2] : byteBuffer[4*i+2])*256 + 
					                      (byteBuffer[4*i+3]<0 ? 256+byteBuffer[4*i+3] : byteBuffer[4*i+3]));
				}
			} catch (Exception e) {
			}
			
			for (int j = 0; j < vertexCount-1; j++)
				if ((pointsX[j]*zoomLevel > viewX+cursorX - 20 || pointsX[j+1]*zoomLevel > viewX+cursorX - 20) && (pointsX[j]*zoomLevel < viewX+cursorX+20 || pointsX[j+1]*zoomLevel < viewX+cursorX + 20) &&
					(pointsY[j]*zoomLevel > viewY-cursorY - 20 || pointsY[j+1]*zoomLevel > -cursorY - 20) && (pointsY[j]*zoomLevel < viewY-cursorY + 20 || pointsY[j+1]*zoomLevel < viewY-cursorY + 20)) {
					// Five candidates per segment are tried in screen pixels: start, quarter,
					// middle, three-quarter and end, while target keeps the same point in map
					// units. Example: segment (100,0) to (140,0) at zoom 1 gives x 100, 110, 120,
					// 130 and 140.
					int x = pointsX[j]*zoomLevel - viewX;
					int y = viewY - pointsY[j]*zoomLevel;
					if ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY) < scratchDist) {
						scratchDist = (x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY);
						found = true;
						statusText = labelText;
						targetX = pointsX[j];
						targetY = pointsY[j];
					}
					
					x = (3*pointsX[j]+pointsX[j+1])*zoomLevel / 4 - viewX;
					y = viewY - (3*pointsY[j]+pointsY[j+1])*zoomLevel / 4;
					if ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY) < scratchDist) {
						scratchDist = (x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY);
						found = true;
						statusText = labelText;
						targetX = (3*pointsX[j]+pointsX[j+1]) / 4;
						targetY = (3*pointsY[j]+pointsY[j+1]) / 4;
					}
					
					x = (pointsX[j]+pointsX[j+1])*zoomLevel / 2 - viewX;
					y = viewY - (pointsY[j]+pointsY[j+1])*zoomLevel / 2;
					if ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY) < scratchDist) {
						scratchDist = (x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY);
						found = true;
						statusText = labelText;
						targetX = (pointsX[j]+pointsX[j+1]) / 2;
						targetY = (pointsY[j]+pointsY[j+1]) / 2;
					}
					
					x = (pointsX[j]+3*pointsX[j+1])*zoomLevel / 4 - viewX;
					y = viewY - (pointsY[j]+3*pointsY[j+1])*zoomLevel / 4;
					if ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY) < scratchDist) {
						scratchDist = (x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY);
						found = true;
						statusText = labelText;
						targetX = (pointsX[j]+3*pointsX[j+1]) / 4;
						targetY = (pointsY[j]+3*pointsY[j+1]) / 4;
					}
					
					x = pointsX[j+1]*zoomLevel - viewX;
					y = viewY - pointsY[j+1]*zoomLevel;
					if ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY) < scratchDist) {
						scratchDist = (x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY);
						found = true;
						statusText = labelText;
						targetX = pointsX[j+1];
						targetY = pointsY[j+1];
					}
				}
		}
	}
	
	/**
	 * Redraws all of backBuffer: background, areas if enabled, streets, points above
	 * zoomThreshold, then waypoints. Each drawn street and point is marked by negating its x
	 * coordinate, and every tested item that is not drawn ends up positive.
	 */
	private void render() {
		int k = 0;
		// Filling with the background first wipes the previous frame.
		backGraphics.setColor(colors[0]); // background
		backGraphics.fillRect(0 ,0 ,viewWidth ,viewHeight);
		
		// Area bounds are in map units before zoom.
		if (showAreas)
			for (k = 0; k < blocks[blockIndex].areaCount; k++)
				if (blocks[blockIndex].areaMaxX[k] * zoomLevel > viewX && blocks[blockIndex].areaMinX[k] * zoomLevel < viewX + viewWidth && blocks[blockIndex].areaMaxY[k] * zoomLevel > viewY - viewHeight && blocks[blockIndex].areaMinY[k] * zoomLevel < viewY)
					drawArea(k);
		
		// a negative street start marks a street drawn in the previous pass
		if (redrawMarkedOnly) {
			// The shortcut reconsiders only items marked in the last pass. Each mark is cleared
			// before the test and set again only if the item is still in view.
			for (k = 0; k < blocks[blockIndex].streetCount; k++)
				if (blocks[blockIndex].streetMinX[k] < 0) {
					// Unmarks first so the bounds test sees the real minimum; the mark is set
					// again only if the street is drawn.
					blocks[blockIndex].streetMinX[k] = (short) -blocks[blockIndex].streetMinX[k];
					// Street bounds are in map units before zoom.
					if (blocks[blockIndex].streetMaxX[k] * zoomLevel > viewX && blocks[blockIndex].streetMinX[k] * zoomLevel < viewX + viewWidth && blocks[blockIndex].streetMaxY[k] * zoomLevel > viewY - viewHeight && blocks[blockIndex].streetMinY[k] * zoomLevel < viewY) {
						drawStreet(k);
						blocks[blockIndex].streetMinX[k] = (short) -blocks[blockIndex].streetMinX[k];
					}
				}
		} else {
			// The full pass unmarks every street and marks only those drawn, so afterward the
			// marks match exactly this view.
			for (k = 0; k < blocks[blockIndex].streetCount; k++) {
				if (blocks[blockIndex].streetMinX[k] < 0)
					blocks[blockIndex].streetMinX[k] = (short) -blocks[blockIndex].streetMinX[k];
				// Box overlap in zoomed units: the box reaches past the left, bottom and top edges
				// and starts before the right edge.
				if (blocks[blockIndex].streetMaxX[k] * zoomLevel > viewX && blocks[blockIndex].streetMinX[k] * zoomLevel < viewX + viewWidth && blocks[blockIndex].streetMaxY[k] * zoomLevel > viewY - viewHeight && blocks[blockIndex].streetMinY[k] * zoomLevel < viewY) {
					drawStreet(k);
					blocks[blockIndex].streetMinX[k] = (short) -blocks[blockIndex].streetMinX[k];
				}
			}
		}
		
		// Points appear only above zoomThreshold. At zoom 2 the marked-only shortcut is not used
		// for them.
		if (zoomLevel > zoomThreshold) {
			if (redrawMarkedOnly && zoomLevel != 2) {
				for (k = 0; k < blocks[blockIndex].pointCount; k++)
					if (blocks[blockIndex].pointX[k] < 0) {
						blocks[blockIndex].pointX[k] = (short) -blocks[blockIndex].pointX[k];
						if (blocks[blockIndex].pointX[k] * zoomLevel >= viewX && blocks[blockIndex].pointX[k] * zoomLevel <= viewX + viewWidth && blocks[blockIndex].pointY[k] * zoomLevel >= viewY - viewHeight && blocks[blockIndex].pointY[k] * zoomLevel <= viewY) {
							drawPoi(k);
							blocks[blockIndex].pointX[k] = (short) -blocks[blockIndex].pointX[k];
						}
					}
			} else {
				for (k = 0; k < blocks[blockIndex].pointCount; k++) {
					if (blocks[blockIndex].pointX[k] < 0)
						blocks[blockIndex].pointX[k] = (short) -blocks[blockIndex].pointX[k];
					// Points use inclusive bounds, so a point exactly on a screen edge is still
					// drawn and marked.
					if (blocks[blockIndex].pointX[k] * zoomLevel >= viewX && blocks[blockIndex].pointX[k] * zoomLevel <= viewX + viewWidth && blocks[blockIndex].pointY[k] * zoomLevel >= viewY - viewHeight && blocks[blockIndex].pointY[k] * zoomLevel <= viewY) {
						drawPoi(k);
						blocks[blockIndex].pointX[k] = (short) -blocks[blockIndex].pointX[k];
					}
				}
			}
		}
		// Waypoints are drawn last so they sit on top of streets and points.
		drawWaypoints();
		// redrawMarkedOnly lasts for one render only; zoomIn is what sets it.
		redrawMarkedOnly = false;
	}
	
	/**
	 * Copies the prebuilt map, draws the cursor, runs snapping, then adds the status and menu on
	 * top. Because snapping runs here, each repaint may read street resources near the cursor.
	 */
	protected void paint(Graphics g) {
		g.setFont(labelFont);
		
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		// Crosshair: four 10-pixel arms starting 3 pixels from the center, plus a 12-pixel circle,
		// in colors[9].
		g.setColor(colors[9]);
		g.drawLine(cursorX, cursorY - 3, cursorX, cursorY - 12);
		g.drawLine(cursorX, cursorY + 3, cursorX, cursorY + 12);
		g.drawLine(cursorX - 12, cursorY, cursorX - 3, cursorY);
		g.drawLine(cursorX + 12, cursorY, cursorX + 3, cursorY);
		g.drawArc(cursorX - 6, cursorY - 6, 12, 12, 0, 360);
		
		// pointerHeld passes a tap to snapping as force for this one paint only.
		snapToNearest(pointerHeld);
		pointerHeld = false;
		
		if (hasMessage || found) {
			g.setColor(0xff0000);
			// Rings the target with a red 8-pixel circle converted to pixels; the status text sits
			// at the top left, its baseline one line down.
			g.drawArc(targetX * zoomLevel - viewX - 4, viewY - targetY *  zoomLevel - 4, 8, 8, 0, 360);
			g.drawString(statusText, 0, fontHeight, Graphics.LEFT | Graphics.BASELINE);
		}
		
		if (menuOpen)
			drawMenu(g);
	}
	
	/**************************************************************************************************************************
	*** Draw the menu panel while the menu is open, including labels for each command.
	**************************************************************************************************************************/
	
	private void drawMenu(Graphics g) {
		// Rows are w = fontHeight+2 tall in a panel half the screen wide, 5 pixels from the left
		// and bottom edges. Row i starts at viewHeight - w*(menuSize-i) - 5; for example height
		// 320, w 16 and 9 rows put row 0 at 171 and row 8 at 299.
		byte i = 0;
		int w = fontHeight + 2;
		int l = viewWidth / 2;
		
		g.setColor(0x90c4e0);
		g.fillRect(5, viewHeight - w * menuSize - 5, l, w * menuSize);
		
		for (i = 0; i < menuSize; i++) {
			if (i == menuIndex) {
				g.setColor(0xf8fcf8);
				// The selected row is drawn inverted: light fill with text in the panel color.
				g.fillRect(5, viewHeight - w * (menuSize - i) - 5, l, w);
				g.setColor(0x90c4e0);
			} else
				g.setColor(0xf8fcf8);
			
			// The baseline works out to fontHeight-1 below the row top.
			g.drawString(menuLabels[i], 10, viewHeight - w * (menuSize - i) + fontHeight - 6, Graphics.LEFT | Graphics.BASELINE);
			
			// A light line just below each row border and a grey line on it give a bevelled look.
			g.setColor(0xf8fcf8);
			g.drawLine(5, viewHeight - w * (menuSize - i) - 5 + 1, 5 + l - 1, viewHeight - w * (menuSize - i) - 5 + 1);
			g.drawLine(5, viewHeight - w * (menuSize - i) - 5 + w + 1, 5 + l - 1, viewHeight - w * (menuSize - i) - 5 + w + 1);
			
			g.setColor(0x808080);
			g.drawLine(5, viewHeight - w * (menuSize - i) - 5, 5 + l - 1, viewHeight - w * (menuSize - i) - 5);
			g.drawLine(5, viewHeight - w * (menuSize - i) - 5 + w, 5 + l - 1, viewHeight - w * (menuSize - i) - 5 + w);
		}
		g.drawLine(5, viewHeight - w * menuSize - 5, 5, viewHeight - 5);
		g.drawLine(5 + l, viewHeight - w * menuSize - 5, 5 + l, viewHeight - 5);
	}
	
	/**************************************************************************************************************************
	*** Applies X and Y offset to view.
	**************************************************************************************************************************/
	
	private void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}
	
	/**************************************************************************************************************************
	*** Select the first block whose extent contains the view.
	**************************************************************************************************************************/
	
	private void clampBlock() {
		// Remembered so that a change of block can cancel the marked-only shortcut.
		byte lastBlock = blockIndex;
		blockIndex = 0;
		// Same choice as in the constructor, with block extents scaled by zoomLevel: the first of
		// blocks 0 to 2 holding both view corners, else block 3.
		while (blockIndex < 3 && (blocks[blockIndex].xMin * zoomLevel > viewX || viewX > blocks[blockIndex].xMax*zoomLevel || blocks[blockIndex].yMin*zoomLevel > viewY || viewY > blocks[blockIndex].yMax * zoomLevel || 
			blocks[blockIndex].xMin*zoomLevel > viewX+viewWidth || viewX+viewWidth > blocks[blockIndex].xMax*zoomLevel || blocks[blockIndex].yMin*zoomLevel > viewY-viewHeight || viewY-viewHeight > blocks[blockIndex].yMax*zoomLevel))
			blockIndex++;
		// The marks of the last pass belong to the block it drew; in another block every item is
		// tested again.
		redrawMarkedOnly &= blockIndex == lastBlock;
	}
	
	/**************************************************************************************************************************
	*** Center the view on global X and Y and put the cursor there.
	**************************************************************************************************************************/
	
	private void centerOn(int x, int y) {
		// Example: width 240, height 320 and point (1000, 800) give viewX 880 and viewY 960, with
		// the cursor at (120, 160), the screen center.
		setView(x - viewWidth / 2, y + viewHeight / 2);
		cursorX = x - viewX;
		cursorY = viewY - y;
		clampBlock();
	}
	
	/**
	 * Keeps the map point under the cursor at the same screen spot. Example: zoom 2, viewX 100 and
	 * cursorX 60 give x0 80; at zoom 3 viewX becomes 240 - 60 = 180, and 180 + 60 is still 80*3.
	 */
	private void zoomIn() {
		int x0, y0;
		
		// At zoom 10 nothing changes apart from a repaint.
		if (zoomLevel < 10) {
			// Zooming in around a fixed screen point shows part of the area seen before, apart
			// from rounding, so only items marked in the last pass need testing; set before
			// clampBlock so a block change can cancel it.
			redrawMarkedOnly = true;
			needsRedraw = true;
			x0 = (viewX+cursorX) / zoomLevel;
			y0 = (viewY-cursorY) / zoomLevel;
			zoomLevel++;
			setView(x0*zoomLevel - cursorX, y0*zoomLevel + cursorY);
			clampBlock();
			render();
		}
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Same anchoring as zoomIn; no marked-only shortcut, because the view grows and may show
	 * unmarked items.
	 */
	private void zoomOut() {
		int x0, y0;
		
		if (zoomLevel > 1) {
			needsRedraw = true;
			x0 = (viewX+cursorX) / zoomLevel;
			y0 = (viewY-cursorY) / zoomLevel;
			
			zoomLevel--;
			setView(x0*zoomLevel - cursorX, y0*zoomLevel + cursorY);
			clampBlock();
			render();
		}
		repaint();
		serviceRepaints();
	}
	
	/**************************************************************************************************************************
	*** Center display or move cursor to right side of screen.
	**************************************************************************************************************************/
	
	private void panRight() {
		// In centered mode the view scrolls a quarter screen, capped so its right edge stops at
		// maxX*zoom. Example: width 240, map edge 1000 and viewX 720 give 1020, so viewX becomes
		// 760.
		if (centered) {
			if (viewX + (viewWidth/4) + viewWidth > maxX * zoomLevel) {
				setView(maxX * zoomLevel - viewWidth, viewY);
				clampBlock();
			} else {
				setView(viewX + (viewWidth/4),viewY);
				clampBlock();
			}
			
			render();
			repaint();
			serviceRepaints();
			return;
		}
		
		// In cursor mode the cursor steps 20 pixels; when a step would pass the right edge, the
		// cursor pins to the edge and the view scrolls instead.
		if (cursorX + 20 > viewWidth) {
			needsRedraw = true;
			cursorX = viewWidth;
			
			if (viewX + (viewWidth/4) + viewWidth > maxX*zoomLevel) {
				setView(maxX*zoomLevel - viewWidth, viewY);
				clampBlock();
			} else {
				setView(viewX + (viewWidth/4), viewY);
				clampBlock();
			}
			render();
		
		} else {
			// A cursor-only step clears needsRedraw, which turns snapping back on.
			needsRedraw=false;
			cursorX = cursorX+20;
		}
		
		if (app.startTime > expiryTime)
			zoomLevel = defaultZoom;
		
		repaint();
		serviceRepaints();
	}
	
	/**************************************************************************************************************************
	*** Center display or move cursor to left side of screen.
	**************************************************************************************************************************/
	
	private void panLeft() {
		if (centered) {
			// The view's left edge is capped at minX*zoom.
			if (viewX - (viewWidth/4) < minX * zoomLevel) {
				setView(minX * zoomLevel, viewY);
				clampBlock();
			} else {
				setView(viewX - (viewWidth/4),viewY);
				clampBlock();
			}
			
			render();
			repaint();
			serviceRepaints();
			return;
		}
		
		// Same as panRight, pinning the cursor at the left edge and scrolling left.
		if (cursorX - 20 < 0) {
			needsRedraw = true;
			cursorX = 0;
			
			if (viewX - (viewWidth/4) < minX * zoomLevel) {
				setView(minX * zoomLevel, viewY);
				clampBlock();
			} else {
				setView(viewX - (viewWidth/4), viewY);
				clampBlock();
			}
			render();
		
		} else {
			needsRedraw = false;
			cursorX = cursorX - 20;
		}
		
		repaint();
		serviceRepaints();
	}
	
	/**************************************************************************************************************************
	*** Center display or move cursor to upper part of screen.
	**************************************************************************************************************************/
	
	private void panUp() {
		if (centered) {
			// The top edge viewY is capped at maxY*zoom.
			if (viewY + (viewHeight/4) > maxY * zoomLevel) {
				setView(viewX, maxY * zoomLevel);
				clampBlock();
			} else {
				setView(viewX, viewY + (viewHeight/4));
				clampBlock();
			}
			
			render();
			repaint();
			serviceRepaints();
			return;
		}
		
		// Same pattern with the cursor pinned at the top edge.
		if (cursorY - 20 < 0) {
			needsRedraw = true;
			cursorY = 0;
			
			if (viewY + (viewHeight/4) > maxY * zoomLevel) {
				setView(viewX, maxY * zoomLevel);
				clampBlock();
			} else {
				setView(viewX,  viewY + (viewHeight/4));
				clampBlock();
			}
			
			render();
		
		} else {
			needsRedraw = false;
			cursorY = cursorY-20;
		}
		
		repaint();
		serviceRepaints();
	}
	
	/**************************************************************************************************************************
	*** Center display or move cursor to lower part of screen.
	**************************************************************************************************************************/
	
	private void panDown() {
		if (!keepZoom)
			zoomLevel = defaultZoom;
		
		if (centered) {
			// Keeps the bottom edge, viewY - viewHeight, at or above minY*zoom; for example
			// minY*zoom 0 and height 320 cap viewY at 320.
			if (viewY - (viewHeight/4) - viewHeight < minY * zoomLevel) {
				setView(viewX, minY * zoomLevel + viewHeight);
				clampBlock();
			} else {
				setView(viewX, viewY - (viewHeight/4));
				clampBlock();
			}
			
			render();
			repaint();
			serviceRepaints();
			return;
		}
		
		// Same pattern with the cursor pinned at the bottom edge.
		if (cursorY + 20 > viewHeight) {
			needsRedraw = true;
			cursorY = viewHeight;
			
			if (viewY - (viewHeight/4) - viewHeight < minY * zoomLevel) {
				setView(viewX, minY * zoomLevel + viewHeight);
				clampBlock();
			} else {
				setView(viewX, viewY - (viewHeight/4));
				clampBlock();
			}
			
			render();
		
		} else {
			needsRedraw = false;
			cursorY = cursorY + 20;
		}
		
		repaint();
		serviceRepaints();
	}
	
	/**
	 * FIRE toggles the menu: when it is open, it closes and runs the highlighted entry; when it is
	 * closed, it opens. Dialog entries hand the screen to a MenuForm whose buttons come back
	 * through commandAction.
	 */
	private void selectMenu() {
		if (menuOpen) { // closing menu
			
			if (!keepZoom)
				zoomLevel = defaultZoom;
			
			// The menu flag is cleared before the action so the renders and paints it triggers run
			// with the menu closed.
			menuOpen = !menuOpen;
			
			if (menuIndex == defaultZoom)
				zoomIn();
			
			else if (menuIndex == zoomThreshold)
				zoomOut();
			
			else if (menuIndex == 2) { // search streets
				// MenuForm gets a title, an item count and this canvas; setting this as listener
				// routes its buttons to commandAction.
				dialog = new MenuForm("Search Street", streetCount, this);
				dialog.addCommand(searchStreetCommand);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				app.display.setCurrent(dialog);
			
			} else if (menuIndex == 3) { // search points
				dialog = new MenuForm("Search Point", poiCount, this);
				dialog.addCommand(searchPointCommand);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				app.display.setCurrent(dialog);
			
			} else if (menuIndex == 4) { // waypoints
				dialog = new MenuForm("Waypoints", 0, this);
				dialog.addCommand(applyWaypointCommand);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				app.display.setCurrent(dialog);
			
			} else if (menuIndex == 5) { // compute route
				// A route needs both waypoints. The view first centers on the start and renders,
				// so the marks cover the streets around the start before computeRoute reads them.
				if (startX != -1 && endX != -1) {
					centerOn(startX * zoomLevel, startY * zoomLevel);
					needsRedraw = true;
					render();
					repaint();
					serviceRepaints();
					computeRoute();
				
				} else {
					hasMessage = true;
					statusText = "Please set waypoints";
					repaint();
					serviceRepaints();
				}
				
			} else if (menuIndex == 6) { // replay NMEA sentences
				replayNmea();
			
			} else if (menuIndex == 7) { // settings
				dialog = new MenuForm("Settings", 0, this);
				dialog.addCommand(applySettingsCommand);
				dialog.addCommand(cancelCommand);
				dialog.setCommandListener(this);
				app.display.setCurrent(dialog);
			
			} else { // exit
				// Any index not matched above saves the state and then exits.
				saveRecords();
				app.exit();
			}
			
		} else { // opening menu
			if (expiryTime < app.startTime)
				zoomLevel = defaultZoom;
			
			// Opening only flips the flag and repaints; the menu is drawn in paint over the
			// existing backBuffer.
			menuOpen = !menuOpen;
			
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * Record ids must match those used in loadMapData. setRecord on a missing id throws, and the
	 * save is silently abandoned and the store closed.
	 */
	private void saveRecords() {
		RecordStore rs = null;
		int i = 0;
		
		try { 
			rs = RecordStore.openRecordStore("data", true);
			byteBuffer = Integer.toString(cursorX).getBytes();
			rs.setRecord(2, byteBuffer, 0, byteBuffer.length);
			byteBuffer = Integer.toString(cursorY).getBytes();
			rs.setRecord(3, byteBuffer, 0, byteBuffer.length);
			// Stores the map point under the cursor in map units, which loadMapData rebuilds into
			// viewX and viewY.
			byteBuffer = Integer.toString((viewX+cursorX) / zoomLevel).getBytes();
			rs.setRecord(4, byteBuffer, 0, byteBuffer.length);
			byteBuffer = Integer.toString((viewY-cursorY) / zoomLevel).getBytes();
			rs.setRecord(5, byteBuffer, 0, byteBuffer.length);
			
			// Flags are stored as bytes 0 or 1 in the order loadMapData reads them.
			byteBuffer = new byte[5];
			byteBuffer[0] = (byte) ((showLabels) ? 1 : 0);
			byteBuffer[1] = (byte) ((showStreetNames) ? 1 : 0);
			byteBuffer[2] = (byte) ((showNearestLabel) ? 1 : 0);
			byteBuffer[3] = (byte) ((showAreas) ? 1 : 0);
			byteBuffer[4] = (byte) ((centered) ? 1 : 0);
			
			rs.setRecord(6, byteBuffer, 0, byteBuffer.length);
			
			for (i = 0; i < 10; i++) {
				int k = 7 + i;
				byteBuffer = Integer.toString(colors[i]).getBytes();
				rs.setRecord(k, byteBuffer, 0, byteBuffer.length);
			}
			
			byteBuffer = Integer.toString(colorScheme).getBytes();
			rs.setRecord(17, byteBuffer, 0, byteBuffer.length);
			
			rs.closeRecordStore();
			rs = null;
			
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	/**
	 * With the menu open, a tap inside the panel picks the row under it, using drawMenu's
	 * geometry, and runs it; any other tap is ignored. With the menu closed, a tap moves the
	 * cursor there and the next paint forces a snap.
	 */
	protected void pointerPressed(int x, int y) {
		if (menuOpen) { // pick a menu entry
			// The panel spans x from 5 to half the screen width.
			if (5 <= x && x <= viewWidth/2) {
				// Row ranges include both borders, so a tap on a shared border matches the upper
				// row, which is tested first.
				for (byte i = 0; i < menuSize; i++)
					if (viewHeight-(fontHeight+2)*(menuSize-i)-5 <= y && y <= viewHeight-(fontHeight+2)*(menuSize-i)-5+(fontHeight+2)) {
						menuIndex = i;
						repaint();
						serviceRepaints();
						selectMenu();
						return;
					}
			}
			return;
		}
		
		cursorX = x;
		cursorY = y;
		// Consumed and cleared by the next paint.
		pointerHeld = true;
		
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Runs on the key event thread and only records the action; processAction does the work.
	 */
	protected void keyPressed(int i) {
		keyAction = getGameAction(i);
		
		// Number keys override the game action; any other key keeps what getGameAction returned.
		if (i == KEY_NUM6)
			keyAction = RIGHT;
		else if (i == KEY_NUM4)
			keyAction = LEFT;
		else if (i == KEY_NUM2)
			keyAction = UP;
		else if (i == KEY_NUM8)
			keyAction = DOWN;
		else if (i == KEY_NUM5)
			keyAction = FIRE;
		
		// Written after keyAction, the order processAction relies on when it reads the action.
		keyPending = true;
	}
	
	/**
	 * Dispatches on command identity, and each branch returns the display to this canvas.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand)
			app.display.setCurrent(this);
			
		else if (c == searchPointCommand || c == searchStreetCommand) {
			hasMessage = false;
			
			// A result is taken only when the list holds more than defaultZoom entries. The
			// selected text, upper-cased, becomes the status; the target comes from pointsX and
			// pointsY at the same index, and the view centers there.
			if (dialog.choices.size() > defaultZoom) {
				hasMessage = true;
				statusText = dialog.choices.getString(dialog.choices.getSelectedIndex()).toUpperCase();
				targetX = pointsX[dialog.choices.getSelectedIndex()];
				targetY = pointsY[dialog.choices.getSelectedIndex()];
				centerOn(targetX * zoomLevel, targetY * zoomLevel);
				needsRedraw = true;
				render();
				repaint();
				serviceRepaints();
			}
			
			dialog = null;
			app.display.setCurrent(this);
		
		} else if (c == applySettingsCommand) {
			// The checkbox order matches the five flags stored in record 6.
			showLabels = dialog.settingsGroup.isSelected(0);
			showStreetNames = dialog.settingsGroup.isSelected(1);
			showNearestLabel = dialog.settingsGroup.isSelected(2);
			showAreas = dialog.settingsGroup.isSelected(3);
			centered = dialog.settingsGroup.isSelected(4);
			
			// Centered mode keeps the cursor at the screen middle.
			if (centered) {
				cursorX = viewWidth / 2;
				cursorY = viewHeight / 2;
			}
			
			// The list index picks a color slot. Index 10 restores all defaults; 0 to 9 take a hex
			// value from labelField, so "ff8000" stores 0xff8000, while unparsable or out-of-range
			// text leaves the slot unchanged.
			colorScheme = (byte) dialog.choices.getSelectedIndex();
			if (colorScheme == 10) {
				int[] defaultColors = {
					0xccffcc, // background
					0x99cc66,
					0x66cccc,
					0xffffcc,
					0xffff80,
					0xffcc33,
					0xcccccc,
					0x0000ff, // street label
					0x0080ff, // POI label
					0x333333  // cursor
				};
				
				for(int i = 0; i < 10; i++)
					colors[i] = defaultColors[i];
			} else {
				try {
					scratchDist = Integer.parseInt(dialog.labelField.getString(), 16);
					if (0 <= scratchDist && scratchDist <= 0xffffff)
						colors[colorScheme] = scratchDist;
				} catch (Exception e) {
				}
			}
			dialog = null;
			render();
			repaint();
			serviceRepaints();
			app.display.setCurrent(this);
		
		} else if (c == applyWaypointCommand) {
			// The action is chosen by searching the selected text. Set stores the map point under
			// the cursor; Go to centers on the stored waypoint.
			if (dialog.choices.getString(dialog.choices.getSelectedIndex()).indexOf("Set Waypoint Start") > -1) {
				setStartWaypoint();
				statusText = "Waypoint Start";
			
			} else if (dialog.choices.getString(dialog.choices.getSelectedIndex()).indexOf("Set Waypoint End") > -1) {
				setEndWaypoint();
				statusText = "Waypoint End";
			
			} else if (dialog.choices.getString(dialog.choices.getSelectedIndex()).indexOf("Go to Waypoint Start") > -1) {
				statusText = "Waypoint Start";
				targetX = startX;
				targetY = startY;
				centerOn(startX * zoomLevel, startY * zoomLevel);
				needsRedraw = true;
			
			} else if (dialog.choices.getString(dialog.choices.getSelectedIndex()).indexOf("Go to Waypoint End") > -1) {
				statusText = "Waypoint End";
				targetX = endX;
				targetY = endY;
				centerOn(endX * zoomLevel, endY * zoomLevel);
				needsRedraw = true;
			}
			
			// The status is shown for every choice; the render also draws a newly set flag.
			hasMessage = true;
			
			render();
			repaint();
			serviceRepaints();
			
			dialog = null;
			app.display.setCurrent(this);
		}
	}
}
