/*
 * Boots the VGPS MIDlet in MicroEmulator with no window, stops its own loop thread, and drives its
 * MapCanvas from the test thread through keyPressed, pointerPressed, commandAction and
 * processAction. Private MapCanvas fields are read by reflection to check cursor, view, zoom, menu
 * and status state, and the back buffer is sampled pixel by pixel to check what was drawn. Every
 * test begins with start(). restart() reuses the emulator and its "data" record store, so what one
 * run saves is what the next run reads. Form commands go through command(), which waits in
 * settle() until the host has handled the display changes they queue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts VGPS in MicroEmulator as the host does, with no window, and drives it through its keys,
 * taps and forms. The test thread stands in for the loop of VGPS's thread: it calls processAction
 * after each key.
 */
public class VGPSTest {
	/**
	 * Keypad digits serve as the four directions and fire; each direction moves the cursor 20
	 * pixels while it stays on screen.
	 */
	private static final int RIGHT = Canvas.KEY_NUM6, LEFT = Canvas.KEY_NUM4, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;
	/**
	 * Menu entry indexes in menuIndex order; two UP presses from entry 1 land on EXIT, so there
	 * are nine entries and the index wraps.
	 */
	private static final int ZOOM_IN = 0, ZOOM_OUT = 1, SEARCH_STREET = 2, SEARCH_POINT = 3, WAYPOINTS = 4, ROUTE = 5, NMEA = 6, SETTINGS = 7, EXIT = 8;

	private VGPS app;
	private MapCanvas canvas;

	private void start() throws Exception {
		// The system class loader lets the cast in attach see the same VGPS class the test
		// compiles against.
		Headless.main(new String[] {"--quiet", "--usesystemclassloader", "VGPS"});
		attach();
	}

	/** Starts the MIDlet again in the same emulator, on the same record store. */
	private void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	private void attach() throws Exception {
		app = (VGPS) MIDletBridge.getCurrentMIDlet();
		canvas = app.canvas;
		// VGPS's thread ends once it finds no canvas; the test then calls processAction itself.
		Thread loop = null;
		// Polls every 10 ms for up to about 5 s for a thread whose stack is inside VGPS.run; if
		// none turns up, loop stays null and the next line fails the test.
		for (int i = 0; i < 500 && loop == null; i++, Thread.sleep(10))
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().equals("VGPS") && frame.getMethodName().equals("run"))
						loop = thread.getKey();
		// Keeps whatever the loop throws as it stops from reaching the default handler.
		loop.setUncaughtExceptionHandler((thread, e) -> { });
		// The test keeps its own reference in canvas, read just before, so clearing the field only
		// stops the loop.
		app.canvas = null;
		loop.join(5000);
		// From here the test thread is the only caller of processAction, so no step races with
		// VGPS's thread.
		assertFalse(loop.isAlive());
		settle();
	}

	/** Waits until the host has handled every display change queued so far. */
	private void settle() throws InterruptedException {
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after every display event queued before it, so the latch only opens
		// once those are handled; a wait of over 5 s fails the test.
		app.display.callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
	}

	private void key(int code) {
		canvas.keyPressed(code);
		canvas.processAction();
	}

	private void keys(int code, int times) {
		for (int i = 0; i < times; i++)
			key(code);
	}

	/**
	 * FIRE opens the menu, DOWN steps until menuIndex matches, and FIRE picks; entry must be 0 to
	 * 8, or the loop never ends.
	 */
	private void menu(int entry) throws Exception {
		key(FIRE);
		while (num("menuIndex") != entry)
			key(DOWN);
		key(FIRE);
	}

	private MenuForm form() throws Exception {
		return (MenuForm) get("dialog");
	}

	private void command(String name) throws Exception {
		// Looks up the Command field by name and passes the open dialog as the displayable it came
		// from.
		canvas.commandAction((Command) get(name), form());
		settle();
	}

	private void type(MenuForm form, String text) {
		// Setting a value in code does not notify the form's ItemStateListener, so type and choose
		// call itemStateChanged themselves.
		form.labelField.setString(text);
		form.itemStateChanged(form.labelField);
	}

	private void choose(MenuForm form, int index) {
		form.choices.setSelectedIndex(index, true);
		form.itemStateChanged(form.choices);
	}

	private void waypoint(int choice) throws Exception {
		menu(WAYPOINTS);
		choose(form(), choice);
		command("applyWaypointCommand");
	}

	private Object get(String name) throws Exception {
		// getDeclaredField only finds fields declared in MapCanvas itself, not ones it inherits.
		Field f = MapCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	private boolean flag(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	private void assertAt(int x, int y) throws Exception {
		// Map x grows right and map y grows up, so screen y is subtracted. At start, viewX 144
		// plus cursorX 88 over zoom 1 gives 232, and viewY 460 minus cursorY 110 gives 350;
		// integer division rounds toward zero.
		assertEquals(x, (num("viewX") + num("cursorX")) / num("zoomLevel"));
		assertEquals(y, (num("viewY") - num("cursorY")) / num("zoomLevel"));
	}

	private int screenX(int x) throws Exception {
		// Inverse of assertAt: at start, map x 160 is screen x 16 and map y 350 is screen y 110.
		return x * num("zoomLevel") - num("viewX");
	}

	private int screenY(int y) throws Exception {
		return num("viewY") - y * num("zoomLevel");
	}

	private int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the result compares with the 24-bit values in
		// canvas.colors.
		return rgb[0] & 0xffffff;
	}

	private int count(int color, int x0, int y0, int x1, int y1) throws Exception {
		// Counts over the half-open rectangle from x0,y0 up to but not including x1,y1.
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (pixel(x, y) == color)
					n++;
		return n;
	}

	private String record(RecordStore rs, int id) throws Exception {
		return new String(rs.getRecord(id));
	}

	@Test
	public void startSeedsTheStoreAndDrawsTheMap() throws Exception {
		start();
		RecordStore rs = RecordStore.openRecordStore("data", false);
		// Record 1 holds the first-launch time in seconds; records 2 to 17 hold the seeded values
		// checked below.
		assertEquals(17, rs.getNumRecords());
		assertEquals(Long.toString(app.startTime), record(rs, 1));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - app.startTime) < 600);
		String[] seeded = {"88", "110", "232", "350", "\1\1\1\1\0", "13434828", "10079334", "6737100", "16777164", "16777088", "16763955", "13421772", "255", "33023", "3355443", "0"};
		for (int i = 0; i < seeded.length; i++)
			assertEquals(seeded[i], record(rs, i + 2));
		rs.closeRecordStore();
		assertSame(canvas, app.display.getCurrent());
		// A 176 by 220 screen puts its centre at 88,110, where the cursor starts.
		assertEquals(176, canvas.getWidth());
		assertEquals(220, canvas.getHeight());
		// MAIN STREET, a large street, crosses the first view at map y 350; CITY PARK lies above it.
		assertEquals(canvas.colors[4], pixel(screenX(160), screenY(350)));
		assertEquals(canvas.colors[1], pixel(screenX(240), screenY(380)));
		assertEquals(canvas.colors[0], pixel(screenX(220), screenY(300)));
	}

	@Test
	public void keysMoveTheCursorAndScrollTheMap() throws Exception {
		start();
		key(RIGHT);
		assertEquals(108, num("cursorX"));
		key(LEFT);
		assertEquals(88, num("cursorX"));
		key(UP);
		assertEquals(90, num("cursorY"));
		key(DOWN);
		assertEquals(110, num("cursorY"));
		// The view does not move while the cursor stays inside the screen.
		assertEquals(144, num("viewX"));
		assertEquals(0, num("blockIndex"));

		keys(RIGHT, 5);
		// The fifth step pins the cursor at the right edge and scrolls the view by 44, a quarter
		// of the screen width.
		assertEquals(176, num("cursorX"));
		assertEquals(144 + 44, num("viewX"));
		assertEquals(0, num("blockIndex"));
		key(RIGHT);
		// This scroll carries the view into another block.
		assertEquals(3, num("blockIndex"));
		keys(RIGHT, 10);
		// Ten more presses stop the view at 464 however far the cursor is pushed.
		assertEquals(640 - 176, num("viewX"));

		menu(SETTINGS);
		// Box 4 is the centred mode: the cursor returns to the screen centre and each key then
		// scrolls the view by 44, so 464 becomes 420 and five more reach 200.
		form().settingsGroup.setSelectedIndex(4, true);
		command("applySettingsCommand");
		assertEquals(88, num("cursorX"));
		key(LEFT);
		assertEquals(88, num("cursorX"));
		assertEquals(464 - 44, num("viewX"));
		keys(LEFT, 5);
		assertEquals(200, num("viewX"));
		assertEquals(0, num("blockIndex"));
	}

	@Test
	public void menuOpensMovesWrapsAndPicks() throws Exception {
		start();
		key(FIRE);
		assertTrue(flag("menuOpen"));
		key(DOWN);
		assertEquals(1, num("menuIndex"));
		key(UP);
		key(UP);
		assertEquals(8, num("menuIndex"));
		key(DOWN);
		assertEquals(0, num("menuIndex"));
		// While the menu is open, left and right do not move the cursor.
		key(RIGHT);
		assertEquals(88, num("cursorX"));
		key(FIRE);
		assertFalse(flag("menuOpen"));
		assertEquals(2, num("zoomLevel"));

		key(FIRE);
		int row = num("fontHeight") + 2;
		// Rows are fontHeight + 2 tall and stacked up from the bottom edge with a 5-pixel margin;
		// this aims at the middle of the ZOOM_OUT row, 9 - 1 = 8 rows up.
		canvas.pointerPressed(20, 220 - row * (9 - ZOOM_OUT) - 5 + row / 2);
		assertFalse(flag("menuOpen"));
		assertEquals(1, num("zoomLevel"));

		// With the menu closed, a tap moves the cursor to the tapped point.
		canvas.pointerPressed(50, 60);
		assertEquals(50, num("cursorX"));
		assertEquals(60, num("cursorY"));
	}

	@Test
	public void zoomKeepsTheMapPointUnderTheCursor() throws Exception {
		start();
		// ST MARY CHURCH draws a cross in 0xd214d2 at its point, but only above zoom 1.
		assertNotEquals(0xd214d2, pixel(screenX(220), screenY(330)));
		menu(ZOOM_IN);
		assertEquals(2, num("zoomLevel"));
		// The map point under the cursor stays at 232,350 across zoom in and zoom out.
		assertAt(232, 350);
		assertEquals(0xd214d2, pixel(screenX(220), screenY(330)));
		menu(ZOOM_OUT);
		assertEquals(1, num("zoomLevel"));
		assertAt(232, 350);
		assertNotEquals(0xd214d2, pixel(screenX(220), screenY(330)));
	}

	@Test
	public void searchStreetCentresOnThePickedMatch() throws Exception {
		start();
		menu(SEARCH_STREET);
		MenuForm form = form();
		type(form, "street");
		// The match ignores case, and "street" matches four names.
		assertEquals(4, form.choices.size());
		assertEquals("ELM STREET", form.choices.getString(1));
		choose(form, 1);
		assertEquals("ELM STREET", form.labelField.getString());
		command("searchStreetCommand");
		assertEquals("ELM STREET", get("statusText"));
		assertAt(290, 400);

		int viewX = num("viewX");
		menu(SEARCH_STREET);
		type(form(), "OAK");
		command("cancelCommand");
		assertEquals(viewX, num("viewX"));

		menu(SEARCH_STREET);
		type(form(), "NOWHERE");
		// With no match the command leaves the view alone and posts no message.
		assertEquals(0, form().choices.size());
		command("searchStreetCommand");
		assertEquals(viewX, num("viewX"));
		assertFalse(flag("hasMessage"));
	}

	@Test
	public void searchPointReadsTheIconByte() throws Exception {
		start();
		menu(SEARCH_POINT);
		type(form(), "hotel");
		assertEquals(1, form().choices.size());
		command("searchPointCommand");
		assertEquals("GRAND HOTEL", get("statusText"));
		assertAt(180, 365);
	}

	@Test
	public void waypointsAreSetAtTheCursorAndGoneTo() throws Exception {
		start();
		menu(WAYPOINTS);
		// Before any waypoint is set only the two set entries are offered; the go-to entries
		// appear once a waypoint exists.
		assertEquals(2, form().choices.size());
		choose(form(), 0);
		command("applyWaypointCommand");
		assertEquals(232, canvas.startX);
		keys(RIGHT, 2);
		menu(WAYPOINTS);
		assertEquals("Go to Waypoint Start", form().choices.getString(2));
		choose(form(), 1);
		command("applyWaypointCommand");
		// Two RIGHT presses at zoom 1 move the cursor 40 map units, from 232 to 272.
		assertEquals(272, canvas.endX);
		menu(WAYPOINTS);
		assertEquals(4, form().choices.size());
		choose(form(), 2);
		command("applyWaypointCommand");
		assertEquals("Waypoint Start", get("statusText"));
		assertAt(232, 350);
	}

	@Test
	public void routeStepsAlongStreetsToTheEndWaypoint() throws Exception {
		start();
		menu(ROUTE);
		assertEquals("Please set waypoints", get("statusText"));
		assertTrue(flag("hasMessage"));

		waypoint(0);
		// Two LEFT and three UP presses at zoom 1 place the end at 192,410.
		keys(LEFT, 2);
		keys(UP, 3);
		waypoint(1);
		assertEquals(192, canvas.endX);
		menu(ROUTE);
		// The last step came from a street vertex within reach of the end.
		assertTrue(flag("hasMessage"));
		assertEquals("Waypoint End", get("statusText"));
		assertAt(192, 410);
	}

	@Test
	public void nmeaReplayEndsOnTheLastValidFix() throws Exception {
		start();
		menu(NMEA);
		// The replay leaves the cursor on the last fix and shows its position and speed in the
		// status line.
		assertAt(260, 350);
		assertEquals("N48\u00b007.350' E011\u00b031.389'   V = 41.4 km/h", get("statusText"));
	}

	@Test
	public void settingsSetFlagsAndColours() throws Exception {
		start();
		menu(SETTINGS);
		MenuForm form = form();
		boolean title = false;
		for (int i = 0; i < form.size(); i++)
			title |= form.get(i) instanceof StringItem && "Sample Town (VGPS demo map)".equals(((StringItem) form.get(i)).getText());
		assertTrue(title);
		// Boxes in the order showLabels, showStreetNames, showNearestLabel, showAreas, centered,
		// as compared below.
		boolean[] boxes = {false, true, false, true, true};
		form.settingsGroup.setSelectedFlags(boxes);
		choose(form, 3);
		// Picking a colour shows its value as six uppercase hex digits.
		assertEquals("FFFFCC", form.labelField.getString());
		form.labelField.setString("ff0000");
		command("applySettingsCommand");
		assertArrayEquals(boxes, new boolean[] {canvas.showLabels, canvas.showStreetNames, canvas.showNearestLabel, canvas.showAreas, canvas.centered});
		assertEquals(0xff0000, canvas.colors[3]);
		assertEquals(3, canvas.colorScheme);

		// Text that is not hex, and a negative value, are both rejected and leave colour 3 as it
		// was.
		for (String bad : new String[] {"XYZ", "-1"}) {
			menu(SETTINGS);
			assertEquals("FF0000", form().labelField.getString());
			form().labelField.setString(bad);
			command("applySettingsCommand");
			assertEquals(0xff0000, canvas.colors[3]);
		}

		menu(SETTINGS);
		choose(form(), 10);
		// Entry 10 shows an empty field, and applying it brings colour 3 back to the FFFFCC shown
		// earlier.
		assertEquals("", form().labelField.getString());
		command("applySettingsCommand");
		assertEquals(0xffffcc, canvas.colors[3]);
	}

	@Test
	public void exitSavesAndTheNextStartRestores() throws Exception {
		start();
		key(RIGHT);
		key(UP);
		menu(SETTINGS);
		form().settingsGroup.setSelectedIndex(0, false);
		choose(form(), 5);
		form().labelField.setString("123456");
		command("applySettingsCommand");
		menu(EXIT);
		// After EXIT the emulator no longer runs VGPS.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof VGPS);

		restart();
		assertEquals(108, num("cursorX"));
		assertEquals(90, num("cursorY"));
		// The saved cursor and view restore one RIGHT and one UP from 232,350.
		assertAt(252, 370);
		assertFalse(canvas.showLabels);
		assertTrue(canvas.showStreetNames);
		assertEquals(0x123456, canvas.colors[5]);
		assertEquals(5, canvas.colorScheme);
	}

	@Test
	public void tapNamesTheNearestObject() throws Exception {
		start();
		menu(SETTINGS);
		// Clearing box 2 turns off showNearestLabel, so cursor moves name nothing and found stays
		// false; a tap still names the object nearest to it.
		form().settingsGroup.setSelectedIndex(2, false);
		command("applySettingsCommand");
		menu(ZOOM_IN);
		key(RIGHT);
		assertFalse(flag("found"));
		canvas.pointerPressed(screenX(220) + 3, screenY(330) + 4);
		assertEquals("ST MARY CHURCH", get("statusText"));
		canvas.pointerPressed(screenX(200) + 2, screenY(378));
		assertEquals("OAK AVENUE", get("statusText"));
	}

	@Test
	public void expiredMapHoldsTheDefaultZoom() throws Exception {
		start();
		menu(ZOOM_IN);
		key(RIGHT);
		key(DOWN);
		assertEquals(2, num("zoomLevel"));

		// The test's own first-launch time, after the map's expiry (2030-01-01).
		RecordStore rs = RecordStore.openRecordStore("data", false);
		byte[] late = "1900000000".getBytes();
		// Overwrites record 1 so the next start reads this time as its first launch.
		rs.setRecord(1, late, 0, late.length);
		rs.closeRecordStore();
		restart();
		assertEquals(1900000000L, app.startTime);
		assertEquals(0, num("zoomLevel"));
		key(RIGHT);
		// Zoom stays at 0 even after keys are pressed.
		assertEquals(0, num("zoomLevel"));
	}

	@Test
	public void labelsSplitIntoLinesAndStreetNamesFitTheirSegments() throws Exception {
		start();
		menu(ZOOM_IN);
		// At zoom 2 street names are laid in colour 7: MAIN STREET along its row, OAK AVENUE down
		// its column; MARKET STREET's visible segment is too short for its name.
		int blue = canvas.colors[7];
		int fontHeight = num("fontHeight");
		int mainY = screenY(350), oakX = screenX(200), marketX = screenX(240);
		// Searches for colour 7 right of OAK AVENUE along MAIN STREET's row, then down OAK
		// AVENUE's column below it, then in a strip around MARKET STREET that must stay empty.
		assertTrue(count(blue, oakX + 10, mainY, 176, mainY + fontHeight) > 0);
		assertTrue(count(blue, oakX - 5, mainY + fontHeight, oakX + 6, 220) > 0);
		assertEquals(0, count(blue, marketX - 8, mainY + fontHeight, marketX + 9, 220));

		menu(SEARCH_POINT);
		type(form(), "SQUARE");
		command("searchPointCommand");
		menu(ZOOM_IN);
		assertEquals(3, num("zoomLevel"));
		// At zoom 3 a long name is split into lines at its spaces, with the last two words kept
		// together here.
		assertArrayEquals(new String[] {"OLD", "TOWN", "HALL SQUARE"}, (String[]) get("labelLines"));
		menu(SEARCH_POINT);
		type(form(), "GRAND");
		command("searchPointCommand");
		String[] lines = (String[]) get("labelLines");
		assertEquals("GRAND", lines[0]);
		assertEquals("HOTEL", lines[1]);
	}
}
