/*
 * Drives the map MIDlet through MicroEmulator's headless launcher: key presses and menu commands
 * go in through the emulator's display access, and results are read back from MapCanvas fields by
 * reflection, from the current screen, or from pixels painted into an off-screen image. The MIDlet
 * reacts on its own thread, so every check polls with awaitEquals instead of asserting at once.
 * All tests share one running MIDlet and canvas, so each first sets the pan, zoom or slots it
 * depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// What Virtual Pocket Map does, run from vpm in MicroEmulator without a window.
public class VpmTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/**
	 * The zoom limits that holding 1 and 3 reach, and the colour that both Controls and About draw
	 * at (170,170).
	 */
	private static final int MIN_ZOOM = 1120, MAX_ZOOM = 3342, CONTROLS_AND_ABOUT = 0xBDCEE3;

	@BeforeClass
	public static void start() {
		// Starts vpm once for the whole class, without a window and with record stores kept in
		// memory.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "vpm" });
	}

	@Test
	public void startLoadsTheTilesNearThePositionAndDisposesTheFarOnes() {
		final MapCanvas canvas = canvas();
		moveTo(canvas, 0, 0);
		// loadedTiles marks each of the nine texture slots loaded ('x') or empty ('.'), so six
		// tiles are loaded here.
		awaitEquals("xx.xx.xx.", () -> loadedTiles());
		moveTo(canvas, 3320, -3320);
		awaitEquals("....xx.xx", () -> loadedTiles());
		// A tile that fails to load stays out; the others load and the frames go on.
		final String[] tileNames = (String[]) get(canvas, "tileNames");
		final String name = tileNames[0];
		// With this name pointing at no resource, slot 0 stays empty while the others load;
		// restoring it makes slot 0 load on a later frame, so a failed load is tried again.
		tileNames[0] = "missing.bmp";
		moveTo(canvas, 0, 0);
		awaitEquals(".x.xx.xx.", () -> loadedTiles());
		tileNames[0] = name;
		awaitEquals("xx.xx.xx.", () -> loadedTiles());
	}

	@Test
	public void arrowsPanByAStepThatDependsOnTheZoom() {
		final MapCanvas canvas = canvas();
		set(canvas, "zoom", 3000);
		// At both zooms tested the step is a thirtieth of the zoom: 3000 gives 100, 1500 gives 50.
		awaitEquals(100, () -> get(canvas, "moveStep"));
		moveTo(canvas, 0, 0);
		tap(UP);
		awaitEquals(100, () -> get(canvas, "panY"));
		tap(LEFT);
		awaitEquals(-100, () -> get(canvas, "panX"));
		set(canvas, "zoom", 1500);
		awaitEquals(50, () -> get(canvas, "moveStep"));
		// DOWN takes the new step off panY (100 - 50 = 50) and RIGHT adds it to panX (-100 + 50 =
		// -50).
		tap(DOWN);
		awaitEquals(50, () -> get(canvas, "panY"));
		tap(RIGHT);
		awaitEquals(-50, () -> get(canvas, "panX"));
	}

	@Test
	public void oneAndThreeZoomWhileHeldWithinTheLimitsAndFireZoomsFullyIn() {
		final MapCanvas canvas = canvas();
		set(canvas, "zoom", 2000);
		key('1', true);
		awaitEquals(MIN_ZOOM, () -> get(canvas, "zoom"));
		key('1', false);
		key('3', true);
		awaitEquals(MAX_ZOOM, () -> get(canvas, "zoom"));
		key('3', false);
		// Once 3 is released the zoom stops changing.
		awaitEquals(0, () -> get(canvas, "zoomVelocity"));
		tap(FIRE);
		awaitEquals(MIN_ZOOM, () -> get(canvas, "zoom"));
	}

	@Test
	public void starTogglesFullScreen() {
		final MapCanvas canvas = canvas();
		final int height = canvas.getHeight();
		tap('*');
		// Full screen makes the canvas 220 pixels high here; a second tap restores the earlier
		// height.
		awaitEquals(220, () -> canvas.getHeight());
		tap('*');
		awaitEquals(height, () -> canvas.getHeight());
	}

	@Test
	public void saveToSlotKeepsTheCurrentPosition() {
		final MapCanvas canvas = canvas();
		for (int slot = 1; slot <= 3; ++slot) {
			moveTo(canvas, slot * 100, -slot * 10);
			menu("Save to slot " + slot);
			// Slot n is kept at values[1 + 2n] and values[2 + 2n]: slot 1 at 3 and 4, slot 3 at 7
			// and 8.
			assertEquals(slot * 100, canvas.saveData.values[1 + 2 * slot]);
			assertEquals(-slot * 10, canvas.saveData.values[2 + 2 * slot]);
		}
	}

	@Test
	public void poundMovesToTheSavedSlotsInTurn() {
		final MapCanvas canvas = canvas();
		final int[] values = canvas.saveData.values;
		for (int idx = 3; idx < 9; ++idx) {
			// Distinct values (333, 444, ... 888) so that each slot's position can be told apart.
			values[idx] = idx * 111;
		}
		for (int turn = 0; turn < 3; ++turn) {
			// The next slot cycles 1, 2, 3, 1: positionIndex 3 gives 3 % 3 + 1 = 1.
			final int slot = canvas.positionIndex % 3 + 1;
			tap('#');
			awaitEquals(slot, () -> canvas.positionIndex);
			assertEquals(values[1 + 2 * slot], get(canvas, "panX"));
			assertEquals(values[2 + 2 * slot], get(canvas, "panY"));
		}
	}

	@Test
	public void exitSavesThePositionAndTheNextStartResumesThere() {
		// Two rounds with different values show that a restart resumes the latest save, not the
		// first.
		for (int round = 1; round <= 2; ++round) {
			final MapCanvas canvas = canvas();
			moveTo(canvas, round * 1000, -round * 700);
			set(canvas, "zoom", 2000 + round);
			menu("Save to slot 2");
			final MapCanvas next = restart();
			assertNotSame(canvas, next);
			assertEquals(round * 1000, get(next, "panX"));
			assertEquals(-round * 700, get(next, "panY"));
			assertEquals(2000 + round, get(next, "zoom"));
			assertEquals(round * 1000, next.saveData.values[5]);
			assertEquals(-round * 700, next.saveData.values[6]);
		}
	}

	@Test
	public void controlsShowTheKeysAndExitGoesBackToTheMap() {
		final MapCanvas canvas = canvas();
		menu("Controls");
		awaitEquals(CONTROLS_AND_ABOUT, () -> pixel(canvas, 170, 170));
		exitToMap(canvas);
	}

	@Test
	public void aboutShowsThePlatformAndTheLogoAndExitGoesBackToTheMap() {
		final MapCanvas canvas = canvas();
		menu("About");
		awaitEquals(CONTROLS_AND_ABOUT, () -> pixel(canvas, 170, 170));
		// About also has a white pixel at (88,120).
		assertEquals(0xFFFFFF, pixel(canvas, 88, 120));
		exitToMap(canvas);
	}

	@Test
	public void upLeftAndRightHeldTogetherShowTheDebugMode() {
		final MapCanvas canvas = canvas();
		tap(UP, LEFT, RIGHT);
		// Up, left and right pressed within one frame switch to mode 4.
		awaitEquals(4, () -> get(canvas, "mode"));
		// The debug text is panX, two spaces, panY, three spaces, zoom.
		awaitEquals(Boolean.TRUE, () -> (get(canvas, "panX") + "  " + get(canvas, "panY") + "   " + get(canvas, "zoom")).equals(get(canvas, "debugText")));
		assertEquals("Fps:", canvas.fpsCounter.fpsText.substring(0, 4));
		exitToMap(canvas);
	}

	@Test
	public void searchListsTheStreetsAndMovesTheMapToTheChosenOne() {
		final MapCanvas canvas = canvas();
		searchBox();
		menu("Back");
		awaitEquals(canvas, () -> current());
		searchBox();
		// Listed names end with a space; "bé" matches one name, and choosing it moves the map to
		// (1658, -1658) and back to the canvas.
		assertEquals("Bartók Béla út ", names("bé"));
		final List list = search("bé");
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
		awaitEquals(canvas, () -> current());
		assertEquals(1658, get(canvas, "panX"));
		assertEquals(-1658, get(canvas, "panY"));
	}

	@Test
	public void searchReadsTheAccentedPairAndTheDoubleAcuteAndTakesAnEmptyQuery() {
		final MapCanvas canvas = restart();
		searchBox();
		// An empty query lists nothing.
		assertEquals("", names(""));
		// "a" also matches the name starting with Á, while "ás" matches only one name.
		assertEquals("Alkotás utca |Állatkerti út |Árpád fejedelem útja ", names("a"));
		assertEquals("Alkotás utca ", names("ás"));
		// The query with ő matches the name as it is stored, with õ.
		assertEquals("Üllõi út ", names("üllő"));
		menu("Back");
		awaitEquals(canvas, () -> current());
	}

	@Test
	public void minimizeLeavesTheMidletRunning() {
		final MapCanvas canvas = canvas();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		menu("Minimize");
		moveTo(canvas, 0, 0);
		tap(UP);
		// After Minimize the frame loop still runs, so UP still moves panY away from 0, and the
		// same MIDlet stays current.
		awaitEquals(Boolean.FALSE, () -> Integer.valueOf(0).equals(get(canvas, "panY")));
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	// The map screen of the running vpm, once it is shown.
	private static MapCanvas canvas() {
		awaitEquals(Boolean.TRUE, () -> MIDletBridge.getCurrentMIDlet() instanceof vpm && current() instanceof MapCanvas);
		return (MapCanvas) current();
	}

	// Exit on the map, then start vpm again as MicroEmulator's launcher does.
	private static MapCanvas restart() {
		menu("Exit");
		// The old vpm must be gone before initMIDlet starts a new one, or canvas() could return
		// the old map screen.
		awaitEquals(Boolean.FALSE, () -> MIDletBridge.getCurrentMIDlet() instanceof vpm);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return canvas();
	}

	private static void exitToMap(final MapCanvas canvas) {
		menu("Exit");
		// Exit on Controls, About or debug returns to mode 1, the map, on the same canvas.
		assertEquals(1, get(canvas, "mode"));
		assertSame(canvas, canvas());
	}

	private static void searchBox() {
		menu("Search");
		awaitEquals(Boolean.TRUE, () -> current() instanceof TextBox);
	}

	private static List search(final String query) {
		((TextBox) current()).setString(query);
		menu("Ok");
		awaitEquals(Boolean.TRUE, () -> current() instanceof List);
		return (List) current();
	}

	// The names that a search lists; then Back to the search box.
	private static String names(final String query) {
		final List list = search(query);
		final StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < list.size(); ++idx) {
			sb.append(idx == 0 ? "" : "|").append(list.getString(idx));
		}
		menu("Back");
		awaitEquals(Boolean.TRUE, () -> current() instanceof TextBox);
		return sb.toString();
	}

	private static String loadedTiles() {
		// textures is static, so it is read with no owner.
		final Object[] textures = (Object[]) get(null, "textures");
		final StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < textures.length; ++idx) {
			sb.append(textures[idx] == null ? '.' : 'x');
		}
		return sb.toString();
	}

	private static void moveTo(final MapCanvas canvas, final int x, final int y) {
		// Both fields change under the canvas lock, so code that locks the canvas sees both new
		// values or neither.
		synchronized (canvas) {
			set(canvas, "panX", x);
			set(canvas, "panY", y);
		}
	}

	private static int pixel(final MapCanvas canvas, final int x, final int y) {
		// Paints into an off-screen image under the canvas lock, so a frame cannot change state
		// mid-paint; the mask in the return drops the alpha byte.
		final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		synchronized (canvas) {
			canvas.paint(image.getGraphics());
		}
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	private static void key(final int code, final boolean pressed) {
		final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (pressed) {
			access.keyPressed(code);
		} else {
			access.keyReleased(code);
		}
	}

	// Pressed together and released within one frame.
	private static void tap(final int... codes) {
		// Holding the current screen's lock keeps code that locks it from running between the
		// presses and the releases.
		synchronized (current()) {
			for (int idx = 0; idx < codes.length; ++idx) {
				key(codes[idx], true);
			}
			for (int idx = 0; idx < codes.length; ++idx) {
				key(codes[idx], false);
			}
		}
	}

	// Chooses a command of the current screen's menu by its label, as the phone's menu does.
	private static void menu(final String label) {
		final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		final Vector commands = access.getCurrentUI().getCommandsUI();
		for (int idx = 0; idx < commands.size(); ++idx) {
			final Command command = ((CommandUI) commands.elementAt(idx)).getCommand();
			if (command.getLabel().equals(label)) {
				// The command goes to the current screen, as choosing it on the phone would send
				// it; a missing label fails the test.
				access.commandAction(command, access.getCurrent());
				return;
			}
		}
		throw new AssertionError(label + " is not in the menu");
	}

	private static Object get(final Object owner, final String name) {
		try {
			return field(name).get(owner);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	private static void set(final MapCanvas canvas, final String name, final int value) {
		try {
			synchronized (canvas) {
				field(name).setInt(canvas, value);
			}
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(final String name) throws NoSuchFieldException {
		// Fields are looked up on MapCanvas only and made accessible, so private ones can be read
		// and set.
		final Field field = MapCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void awaitEquals(final Object expected, final Supplier<Object> actual) {
		// Polls up to 100 times, 50 ms apart (about five seconds), then asserts once more so a
		// failure reports the last value seen.
		for (int tries = 0; tries < 100 && !expected.equals(actual.get()); ++tries) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
		assertEquals(expected, actual.get());
	}
}
