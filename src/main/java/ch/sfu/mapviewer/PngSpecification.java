/*
 * Holds a rectangle of tile indices together with a scale factor that describes a PNG export. The
 * setters are private, so the values are fixed once the object is built. Counts are max minus min,
 * so the min edge is exclusive. For example, minX -12 and maxX 8 give 20 columns, x 8 down to -11.
 */
package ch.sfu.mapviewer;

public class PngSpecification {
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int scaleFactor;

    public PngSpecification(int minX, int maxX, int minY, int maxY, int scaleFactor) {

        setMinX(minX);
        setMaxX(maxX);
        setMinY(minY);
        setMaxY(maxY);
        setScaleFactor(scaleFactor);

    }

    public int getMinX() {
        return minX;
    }

    private void setMinX(int minX) {
        this.minX = minX;
    }

    public int getMaxX() {
        return maxX;
    }

    private void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    public int getMinY() {
        return minY;
    }

    private void setMinY(int minY) {
        this.minY = minY;
    }

    public int getMaxY() {
        return maxY;
    }

    private void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    private void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
    
	public int getTilesY() {
		return getMaxY() - getMinY(); 
	}
	
	public int getTilesX() {
		return getMaxX() - getMinX(); 
	}
}
