package ch.sfu.mapviewer.maptiles;

import ch.sfu.mapviewer.PngSpecification;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Information about the map tiles for a project. This class holds the
 * collection of the map tile files with the corresponding key (position)
 * in the map. Additionally, the size of 256 pixels of the map tiles are
 * defined here as a static constant.
 */
public class MapTilesInfo {
	
	private Map<MapTileKey, String> mapTiles;
	private TileLoader loader;
	private int minX, minY, maxX, maxY;
	private String pathName;
	public static final int TILESIZE = 256;
	
	public MapTilesInfo(String pathName) {
		this.pathName = pathName;
		// Bounds start inverted so the first added tile sets all four; until then min exceeds max.
		this.minX = Integer.MAX_VALUE;
		this.minY = Integer.MAX_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.maxY = Integer.MIN_VALUE;
		this.mapTiles = new HashMap<MapTileKey, String>();
		this.loader = new TileLoader(TILESIZE);
	}

	/**
	 * The image created in the MapViewer can be scaled here. The larger
	 * extent of the map (in tiles) is divided by 80 and the scale factor
	 * is rounded up to a power of 2.
	 * @return Scale factor for the images in the map viewer.
	 */
	public int getScaleFactor() {
		// 100 tiles gives 1.25, log2 about 0.32, ceiling 1, scale 2. Up to 80 tiles the log is
		// not positive and the scale is 1.
		double scalePrecise = Math.max(this.getMaxX()-this.getMinX(),
				this.getMaxY()-this.getMinY()) / 80.0;
		double pow = Math.max(0, Math.log(scalePrecise) / Math.log(2));
		return 1 << (int)Math.ceil(pow);
	}
	
	/**
	 * Adds a map tile of the map (the bigger image is split into several
	 * smaller map tiles). The file name is transformed from the pattern
	 * "mt_0_0" to two numbers.
	 *
	 * @param fileName Name of the map tile file. 
	 */
	public void addMapTile(String fileName) {
		// Expects "prefix_x_y"; missing parts or non-numeric coordinates throw. A repeated
		// position replaces the earlier file name.
		String[] parts = fileName.split("_");
		int xValue = Integer.parseInt(parts[1]);
		int yValue = Integer.parseInt(parts[2]);
		this.setMinX(Math.min(this.getMinX(), xValue));
		this.setMaxX(Math.max(this.getMaxX(), xValue));
		this.setMinY(Math.min(this.getMinY(), yValue));
		this.setMaxY(Math.max(this.getMaxY(), yValue));
		MapTileKey newKey = new MapTileKey(xValue, yValue);
		this.mapTiles.put(newKey, fileName);
	}

	public boolean exists(int x, int y) {
		MapTileKey searchKey = new MapTileKey(x, y);
		return this.exists(searchKey);
	}
	
	public String getMapTileFilename(int x, int y) {
		MapTileKey searchKey = new MapTileKey(x, y);
		// Returns null when no tile was added at this position.
		return this.exists(searchKey) ?
				this.getPathName() + "/" + this.mapTiles.get(searchKey) :
					null;
	}
	
	public int getTileCount() {
		return this.mapTiles.size();
	}

	public int getMinX() {
		return minX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMaxY() {
		return maxY;
	}
	
	private boolean exists(MapTileKey key) {
		return this.mapTiles.containsKey(key);
	}

	private void setMinX(int minX) {
		this.minX = minX;
	}

	private void setMinY(int minY) {
		this.minY = minY;
	}

	private void setMaxX(int maxX) {
		this.maxX = maxX;
	}

	private void setMaxY(int maxY) {
		this.maxY = maxY;
	}

	private String getPathName() {
		return pathName;
	}

	public BufferedImage loadTile(int x, int y) {
		return this.loader.loadTile(this.getMapTileFilename(x, y));
	}

	public PngSpecification getPngSpecification() {
		// PngSpecification takes an exclusive minimum, so the lowest tile row and column stay in.
		return new PngSpecification(this.getMinX() - 1, this.getMaxX(),
				this.getMinY() - 1, this.getMaxY(),
				this.getScaleFactor());
	}
}
