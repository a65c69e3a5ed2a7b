/*
 * Lets the user pick a map directory, loads its tiles through MapTilesInfoLoader and shows the
 * view described by a MapSpecification in a Swing window. Typed keys change the MapSpecification
 * first and then ask the shared TileRowGetter to redraw or shift the current image. Keys p and m
 * start a PNG export on a SwingWorker, which streams the image one tile strip at a time through
 * PngWriter. The tiles field is shared by the on-screen TileRowGetter and the one the export
 * worker creates.
 */
package ch.sfu.mapviewer;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import ch.sfu.mapviewer.maptiles.MapTilesInfo;
import ch.sfu.mapviewer.maptiles.MapTilesInfoLoader;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * We visualize the map images, allowing for interactive navigation over the map
 * using the ASDW keys or changing the zoom factor ( + -)
 * 
 * 
 *
 */
public class MapViewer {
	private MapTilesInfo tiles;
	private TileRowGetter trg;
	private MapSpecification mapSpec;
	private JLabel label;
	/**
	 * Current view image; the scroll methods change it in place, and a new ImageIcon is set on the
	 * label after each change.
	 */
	private BufferedImage img;
	private JFrame frame;

	public MapViewer() {
		/*
		 * Let the user choose the map directory
		 */
		  final JFileChooser chooser = new JFileChooser();
	        chooser.setCurrentDirectory(new File("."));
	        chooser.setDialogTitle("Select RW Map directory");
	        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        chooser.setAcceptAllFileFilterUsed(false);

	        // Cancelling the chooser exits with status 0 before any tile is loaded.
	        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	            System.out.println("getSelectedFile() : "
	                + chooser.getSelectedFile());
	          } else {
	              System.out.println("No directory selected - exiting");
	              System.exit(0);
	          }
		
		// The empty-string concatenation turns the selected File into its path string.
		tiles = new MapTilesInfoLoader().loadMapTilesInfo("" + chooser.getSelectedFile());
		mapSpec = new MapSpecification();
		label = new JLabel();
		trg = new TileRowGetter(tiles);
	}

	public static void main(String[] args) {
		new MapViewer().showMap();
	}

	private void showMap() {
		System.out.println("x Min: " + tiles.getMinX());
		System.out.println("x Max: " + tiles.getMaxX());
		System.out.println("y Min: " + tiles.getMinY());
		System.out.println("y Max: " + tiles.getMaxY());
		System.out.println("Delta x: " + (tiles.getMaxX() - tiles.getMinX()));
		System.out.println("Delta y: " + (tiles.getMaxY() - tiles.getMinY()));
		System.out.println("Anzahl Tiles: " + tiles.getTileCount());
		img = trg.loadImages(mapSpec);
		frame = new JFrame();
		frame.getContentPane().setLayout(new FlowLayout());
		label.setIcon(new ImageIcon(img));
		frame.getContentPane().add(label);
		adjustTitle();
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped gets characters rather than key codes, so '+' matches however it was
				// typed, while the letter keys match only in lower case.
				if (e.getKeyChar() == '-') {
					zoomOut();
				}

				if (e.getKeyChar() == '+') {
					zoomIn();
				}
				
				if (e.getKeyChar() == 'w') {
					moveUp();
				}
				
				if (e.getKeyChar() == 's') {
					moveDown();
				}
				
				if (e.getKeyChar() == 'd') {
					moveRight();
				}
				
				if ( e.getKeyChar() == 'a') { 
					moveLeft(); 
				}
				
				// 'p' exports the current view rectangle at scale 1 and names the file after X, Y
				// and zoom; 'm' exports the range returned by tiles.getPngSpecification and names
				// the file after the zoom only.
				if ( e.getKeyChar() == 'p') { 
					PngSpecification pngSpec = mapSpec.getPngSpecification();
					createScaledImage("Map_" + mapSpec.getX() + "_" + mapSpec.getY() + "_" + mapSpec.getZoomFactor() + ".png", pngSpec);
				}
				
				if ( e.getKeyChar() == 'm') { 
					PngSpecification pngSpec = tiles.getPngSpecification();
					createScaledImage("Map_" + mapSpec.getZoomFactor() + ".png", pngSpec);
				}
				
				// The title is refreshed after every typed key, including keys that change
				// nothing.
				adjustTitle();
			}

			@Override
			public void keyReleased(KeyEvent e) {}

			@Override
			public void keyPressed(KeyEvent e) {}
		});
	}

	/**
	 * Halves the zoom factor, for example 4 to 2 to 1, so the view covers fewer, larger tiles; the
	 * whole view is reloaded because every tile's size and position changes, while the image size
	 * stays the same.
	 */
	protected void zoomIn() {
		if (mapSpec.getZoomFactor() > MapSpecification.MIN_ZOOM) {
			mapSpec.setZoomFactor(mapSpec.getZoomFactor() >> 1);
			refreshImg();
		}
	}

	protected void zoomOut() {
		if ( mapSpec.getZoomFactor() < MapSpecification.MAX_ZOOM) { 
			mapSpec.setZoomFactor(mapSpec.getZoomFactor() << 1);
			refreshImg();
		}
	}
	
	/**
	 * Y is the tile row drawn at the top, so increasing it and then calling scrollUp adds row Y
	 * above the shifted image.
	 */
	protected void moveUp() { 
		mapSpec.setY(mapSpec.getY() + 1);
		img = trg.scrollUp(mapSpec, img);
		label.setIcon(new ImageIcon(img));
	}
	
	protected void moveDown() { 
		mapSpec.setY(mapSpec.getY() - 1);
         img = trg.scrollDown(mapSpec, img);
		label.setIcon(new ImageIcon(img));
	}
	
	/**
	 * X is the tile column drawn at the left, and tile x decreases towards the right, so moving
	 * left increases X.
	 */
	protected void moveLeft() { 
		mapSpec.setX(mapSpec.getX() + 1);
		img = trg.moveLeft(mapSpec, img);
		label.setIcon(new ImageIcon(img));
	}
	
	protected void moveRight() { 
		mapSpec.setX(mapSpec.getX() - 1);
		img = trg.moveRight(mapSpec, img);
		label.setIcon(new ImageIcon(img));
	}

	protected void adjustTitle() {
		frame.setTitle(mapSpec.getTitle());
		}
	
	protected void refreshImg() {
		img = trg.loadImages(mapSpec);
		label.setIcon(new ImageIcon(img));
	}
	
	protected void createScaledImage(final String fileName, final PngSpecification pngSpec) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			    // Crude effort to set system look and feel
			    try {
			        // A failure to set the look and feel is ignored, and the default look is kept.
			        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			    } catch (Exception ignored) {
			    }
			    final SwingWorker<Object, Integer> worker = new SwingWorker<Object, Integer>() {
	            @Override
	            protected Object doInBackground() throws Exception {
	                ImageInfo imi = createImageInfo(pngSpec); // imageinfo based on pngSpecification
	                TileRowGetter trg = new TileRowGetter(tiles);
	                PngWriter png = null;
	                try {
	                    png = new PngWriter(new FileOutputStream(fileName), imi);
	                    ImageLineInt iline = new ImageLineInt(imi);
	                    int indexY = 0; 
	                    // Rows go from maxY down to minY, and minY itself is excluded, which gives
	                    // exactly getTilesY strips from top to bottom.
	                    for (int y = pngSpec.getMaxY(); y > pngSpec.getMinY(); y--) {
	                    	indexY++;
	                        BufferedImage tileLine = trg.getTilesRowImage(y, pngSpec.getMaxX(),
	                        												pngSpec.getMinX(),
	                        												pngSpec.getScaleFactor());
	                        // getTilesRowImage creates TYPE_INT_ARGB images, so the cast to
	                        // DataBufferInt holds and each int is one pixel.
	                        int[] dataBuffer = ((DataBufferInt) tileLine.getRaster().getDataBuffer()).getData();
	                        // Each strip is TILE_SIZE / scaleFactor pixels high; because the strip
	                        // is imi.cols pixels wide, pixel row tileY starts at tileY * imi.cols.
	                        for (int tileY = 0; tileY < MapSpecification.TILE_SIZE / pngSpec.getScaleFactor(); tileY++) {
	                            int startPos = tileY * imi.cols;
	                            ImageLineHelper.setPixelsRGBA8(iline, Arrays.copyOfRange(dataBuffer, startPos, startPos + imi.cols));
	                            png.writeRow(iline);
	                        }
	                        // Progress counts finished strips; for example, 3 of 12 strips gives
	                        // 100 * 3 / 12 = 25.
	                        setProgress((100 * indexY)  / pngSpec.getTilesY());
	                    }
	                    png.end();
	                } finally {
	                    // A failed export still closes the file; the dialog reports the error.
	                    if (png != null) {
	                        png.close();
	                    }
	                }
	                return null;
	            }
	        };

			        SaveProgressDialog dialog = new SaveProgressDialog(null, worker, fileName, pngSpec.getTilesY());
			        dialog.setLocationRelativeTo(null);
			        dialog.setVisible(true);
			}
		});
}
	
	
    /**
     * Works out the PNG size from the tile rectangle; for example, 20 by 12 tiles at scale 1 gives
     * 5120 by 3072 pixels.
     */
    private ImageInfo createImageInfo(PngSpecification spec) {
        int tileWidth = spec.getTilesX();
        int tileHeigth = spec.getTilesY();
        int pixelWidth = (tileWidth * MapSpecification.TILE_SIZE) / spec.getScaleFactor();
        int pixelHeight = (tileHeigth * MapSpecification.TILE_SIZE) / spec.getScaleFactor();
        return new ImageInfo(pixelWidth, pixelHeight, 8, true);    // 8 bits per channel, alpha = true
    }
	
}
