package ch.sfu.mapviewer;

/**
 * The map specification, giving information about the scale of the map 
 * and the x,y coordinates of the tile the map starts from. 
 * 
 *
 */
public class MapSpecification {
	private int x, y;
	private int zoomFactor;
	private int tilesX, tilesY;
	private int scaleFactor;
	
	private static final int TILES_X = 5;
	private static final int TILES_Y = 3;
	public static final int TILE_SIZE = 256;
	private static final int INITIAL_ZOOM = 4;
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 16;

	public MapSpecification() {
		reset();
		setTilesX(TILES_X);
		setTilesY(TILES_Y);
	}
	
	public void reset() {
		setX(8);
		setY(20);
		setZoomFactor(INITIAL_ZOOM);
		
		setScaleFactor(1);
	}

	
	public void setZoomFactor(int zoomFactor) {
		this.zoomFactor = zoomFactor;
	}
	
	
	/**
	 * The highest tile index of the map on the x axis.
	 * 
	 * @return
	 */
	public int getX() {
		return x;
	}
	
	/**
	 * The highest tile index of the map on the y axis.
	 * @return
	 */
	public int getY() {
		return y;
	}
	
	/**
	 * The factor by which we have to divide the original map by to get the current
	 * zoom factor.
	 *  
	 * @return
	 */
	public int getZoomFactor() {
		return zoomFactor;
	}
	
	/**
	 * How many tiles we map on the x axis at the current zoom factor.
	 * @return
	 */
	public int getTilesX() {
		// Tile count grows with zoom. Example: 5 base tiles at zoom 4 give 20 tiles across.
		return getZoomFactor() * tilesX;
	}
	
	
	/**
	 * How many tiles we map on the y axis at the current zoom factor.
	 * @return
	 */
	public int getTilesY() {
		return getZoomFactor() * tilesY;
	}
	
	/**
	 * The tile size after scaling ( divide by zoom factor )
	 * 
	 * @return
	 */
	public int getScaledTileSize() {
		// Exact only while the zoom factor divides 256. Zoom stays a power of two from 1 to 16, so
		// zoom 16 gives 16 px.
		return TILE_SIZE / getZoomFactor();
	}
	
	
	/**
	 * The width of the map in pixels. 
	 * @return
	 */
	public int getMapWidth() {
		// Shifting by 8 multiplies by TILE_SIZE (256). The width is independent of zoom: 20 tiles
		// of 64 px and 5 tiles of 256 px both give 1280.
		return tilesX << 8;
	}
	
	
	
	/**
	 * The height of the map in pixels.
	 * @return
	 */
	public int getMapHeight() {
		return tilesY << 8;
	}


	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	
	public String getTitle() {
		return "ZoomFactor: " + getZoomFactor() + " X: " + getX() + " Y: " + getY();
	}

	public void setTilesX(int tilesX) {
		this.tilesX = tilesX;
	}

	public void setTilesY(int tilesY) {
		this.tilesY = tilesY;
	}
	
	public int getAbsTilesY() {
		return tilesY;
	}

	
	public int getScaleFactor() {
		return scaleFactor; 
	}

	public void setScaleFactor(int scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	
	public int getMinX() {
		// Exclusive lower bound. The lowest tile drawn is getMinX() + 1.
		return getX() - getTilesX();
	}
	
	public int getMinY() {
		return getY() - getTilesY();
	}

	public PngSpecification getPngSpecification() {
		// Scale 1 exports the current view at full tile resolution whatever the zoom. Example:
		// zoom 4 gives 20x12 tiles, which is 5120x3072 px.
		return new PngSpecification(getMinX(), getX(), getMinY(), getY(), 1);
	}
}
