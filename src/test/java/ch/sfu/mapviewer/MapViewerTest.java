/*
 * Exercises the viewer end to end: start runs main on its own thread and answers the folder
 * chooser, open waits for the map frame, and the tests type keys into it. They then check the
 * title, the shown image and the exported PNGs against colours from color. Tiles are written once
 * per class; each test gets its own frame, which is disposed afterwards.
 */
package ch.sfu.mapviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.sfu.mapviewer.maptiles.MapTilesInfoLoader;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the program as a user does: main, the folder chooser, keys typed into the map window.
 * The tile folder holds x -12..8 and y 9..21, each tile one colour; exports land in the working
 * folder, which the build sets to target/.
 */
public class MapViewerTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static File tiles;
	private JFrame frame;

	@BeforeClass
	public static void writeTiles() throws IOException {
		tiles = temp.newFolder("tiles");
		// 21 x values by 13 y values give the 273 tiles the start test expects.
		for (int x = -12; x <= 8; x++) {
			for (int y = 9; y <= 21; y++) {
				writeTile(new File(tiles, "mt_" + x + "_" + y), color(x, y), color(x, y));
			}
		}
	}

	@After
	public void closeWindow() {
		// A disposed frame is no longer showing, so waitForWindow finds the next test's frame and
		// not this one.
		if (frame != null) {
			frame.dispose();
		}
	}

	@Test
	public void startPrintsTheBoundsOfTheChosenFolder() throws Exception {
		String out = captureOut(() -> open(tiles));
		assertTrue(out, out.contains("x Min: -12\nx Max: 8\ny Min: 9\ny Max: 21\n"));
		assertTrue(out, out.contains("Anzahl Tiles: 273"));
	}

	@Test
	public void cancelEndsTheProgram() throws Exception {
		List<Integer> exits = new ArrayList<>();
		// Every permission passes and only exit is intercepted: the status is recorded and the
		// throw stops System.exit, so the uncaught exception ends the main thread and join returns
		// instead of the JVM stopping.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		String out;
		try {
			out = captureOut(() -> { start(null).join(); return null; });
		} finally {
			// Reset in finally so a failing start cannot leave the hook installed for later tests.
			System.setSecurityManager(null);
		}
		assertEquals("No directory selected - exiting", out.trim());
		assertEquals(List.of(0), exits);
	}

	@Test
	public void firstViewShowsTwentyByTwelveTilesOf64Pixels() throws Exception {
		open(tiles);
		// At zoom 4 a 256-pixel tile is drawn 64 pixels wide, so 1280 by 768 holds 20 by 12 tiles;
		// x falls to the right and y downwards, from (8, 20) at the top left to (8-19, 20-11) =
		// (-11, 9) at the bottom right.
		assertEquals("ZoomFactor: 4 X: 8 Y: 20", frame.getTitle());
		BufferedImage shown = shown();
		assertEquals(1280, shown.getWidth());
		assertEquals(768, shown.getHeight());
		assertEquals(color(8, 20), shown.getRGB(32, 32));
		assertEquals(color(7, 19), shown.getRGB(96, 96));
		assertEquals(color(-11, 9), shown.getRGB(1280 - 32, 768 - 32));
	}

	@Test
	public void wasdMoveTheViewOneTile() throws Exception {
		open(tiles);
		// w raises Y, s lowers it, d lowers X and a raises it, matching x falling to the right.
		type('w');
		assertView(8, 21, 4);
		type('s');
		assertView(8, 20, 4);
		type('d');
		assertView(7, 20, 4);
		type('a');
		assertView(8, 20, 4);
	}

	@Test
	public void plusAndMinusZoomBetweenOneAndSixteen() throws Exception {
		open(tiles);
		type('+');
		assertView(8, 20, 2);
		// '+' halves and '-' doubles the zoom within 1 to 16: the second '+' stays at 1, and the
		// fifth '-' stays at 16 after 2, 4, 8, 16.
		type('+', '+');
		assertView(8, 20, 1);
		type('-', '-', '-', '-', '-');
		assertView(8, 20, 16);
	}

	@Test
	public void pExportsTheViewAtFullTileResolution() throws Exception {
		open(tiles);
		// The name carries X, Y and zoom; at full resolution the same 20 by 12 tiles give 5120 by
		// 3072 pixels, and 128 is the centre of a tile.
		BufferedImage png = export('p', "Map_8_20_4.png");
		assertEquals(20 * 256, png.getWidth());
		assertEquals(12 * 256, png.getHeight());
		assertEquals(color(8, 20), png.getRGB(128, 128));
		assertEquals(color(-11, 9), png.getRGB(20 * 256 - 128, 12 * 256 - 128));
	}

	@Test
	public void mExportsEveryTileOfTheSet() throws Exception {
		File small = temp.newFolder("small");
		for (int x = 0; x <= 2; x++) {
			for (int y = 7; y <= 8; y++) {
				// Black bottom rows show that the row stored first ends up at the bottom of each
				// tile.
				writeTile(new File(small, "mt_" + x + "_" + y), color(x, y), 0xff000000);
			}
		}
		open(small);
		BufferedImage png = export('m', "Map_4.png");
		assertEquals(3 * 256, png.getWidth());
		assertEquals(2 * 256, png.getHeight());
		// x 0..2 and y 7..8 give 3 by 2 tiles; the top left is the largest x and y, (2, 8), and
		// the bottom right tile (0, 7) ends in its black row at pixel row 511.
		assertEquals(color(2, 8), png.getRGB(0, 0));
		assertEquals(color(0, 7), png.getRGB(3 * 256 - 1, 2 * 256 - 2));
		assertEquals(0xff000000, png.getRGB(3 * 256 - 1, 2 * 256 - 1));
	}

	@Test
	public void missingTileIsPaintedGreyAfterAMove() {
		MapSpecification spec = new MapSpecification();
		// Built without a window; the expected pixels rely on the default spec putting x 8 in the
		// first column at 64 pixels a tile.
		TileRowGetter trg = new TileRowGetter(new MapTilesInfoLoader().loadMapTilesInfo(tiles.getPath()));
		spec.setY(21);
		BufferedImage img = trg.loadImages(spec);
		spec.setY(22);
		// Y 22 has no tile, so the new top row is grey while y 21 moves down one 64-pixel row.
		img = trg.scrollUp(spec, img);
		assertEquals(0xffeeeeee, img.getRGB(32, 32));
		assertEquals(color(8, 21), img.getRGB(32, 96));
	}

	/**
	 * Packs the low byte of x into red and of y into green, with blue 0x80 and full alpha; e.g.
	 * color(-12, 9) = 0xfff40980, since -12 & 0xff = 0xf4.
	 */
	static int color(int x, int y) {
		return 0xff000000 | (x & 0xff) << 16 | (y & 0xff) << 8 | 0x80;
	}

	/** Writes a tile as the program reads it: gzip, RGBA bytes, the first row stored is the bottom one. */
	public static void writeTile(File file, int argb, int bottomRowArgb) throws IOException {
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			for (int row = 0; row < 256; row++) {
				int c = row == 0 ? bottomRowArgb : argb;
				// Bytes go out as R, G, B, A; the unsigned shift takes alpha from the top byte.
				byte[] pixel = { (byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24) };
				for (int px = 0; px < 256; px++) {
					out.write(pixel);
				}
			}
		}
	}

	/** Starts the program as main does and answers the folder chooser; null cancels it. */
	private static Thread start(File dir) throws Exception {
		// main gets its own thread so this one stays free to find and answer the chooser.
		Thread main = new Thread(() -> MapViewer.main(new String[0]));
		main.start();
		JDialog dialog = (JDialog) waitForWindow(w -> w instanceof JDialog && "Select RW Map directory".equals(((JDialog) w).getTitle()));
		JFileChooser chooser = (JFileChooser) dialog.getContentPane().getComponent(0);
		// The chooser is changed on the event dispatch thread, and invokeAndWait returns only once
		// the answer is given.
		EventQueue.invokeAndWait(() -> {
			if (dir == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(dir);
				chooser.approveSelection();
			}
		});
		return main;
	}

	private JFrame open(File dir) throws Exception {
		start(dir).join();
		frame = (JFrame) waitForWindow(w -> w instanceof JFrame);
		return frame;
	}

	private static Window waitForWindow(Predicate<Window> wanted) throws InterruptedException {
		// Polls every 50 ms for up to 600 rounds, about 30 seconds.
		for (int i = 0; i < 600; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && wanted.test(w)) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such window shown");
	}

	private static String captureOut(Callable<?> run) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so every println reaches the buffer; the original stream comes back in
		// finally even if run throws.
		System.setOut(new PrintStream(out, true));
		try {
			run.call();
		} finally {
			System.setOut(original);
		}
		return out.toString();
	}

	private void type(char... keys) throws Exception {
		for (char key : keys) {
			// Calls the frame's first key listener directly on the event thread, so no focus is
			// needed and each key is handled before the next.
			EventQueue.invokeAndWait(() -> frame.getKeyListeners()[0].keyTyped(
					new KeyEvent(frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key)));
		}
	}

	private BufferedImage shown() {
		return (BufferedImage) ((ImageIcon) ((JLabel) frame.getContentPane().getComponent(0)).getIcon()).getImage();
	}

	private void assertView(int x, int y, int zoom) {
		assertEquals("ZoomFactor: " + zoom + " X: " + x + " Y: " + y, frame.getTitle());
		MapSpecification spec = new MapSpecification();
		spec.setX(x);
		spec.setY(y);
		spec.setZoomFactor(zoom);
		BufferedImage fresh = new TileRowGetter(new MapTilesInfoLoader().loadMapTilesInfo(tiles.getPath())).loadImages(spec);
		BufferedImage shown = shown();
		// Renders the same view afresh from the tile folder and requires all 1280 by 768 pixels to
		// match.
		assertArrayEquals(fresh.getRGB(0, 0, 1280, 768, null, 0, 1280), shown.getRGB(0, 0, 1280, 768, null, 0, 1280));
	}

	/** Types the export key, waits for the progress dialog to close and reads the PNG written. */
	private BufferedImage export(char key, String fileName) throws Exception {
		File png = new File(fileName);
		// Deleting an earlier export keeps a stale file from passing.
		png.delete();
		CountDownLatch closed = new CountDownLatch(1);
		AWTEventListener listener = e -> {
			if (e.getID() == WindowEvent.WINDOW_CLOSED && e.getSource() instanceof SaveProgressDialog) {
				closed.countDown();
			}
		};
		// Registered before the key is typed so a quick close is still counted, and removed in
		// finally.
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
		try {
			type(key);
			assertTrue("the progress dialog closes", closed.await(2, TimeUnit.MINUTES));
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
		return ImageIO.read(png);
	}
}
