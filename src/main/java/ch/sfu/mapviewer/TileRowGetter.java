/*
 * Builds TYPE_INT_ARGB images from the tiles supplied by MapTilesInfo. Tile indices decrease to
 * the right and downward from the spec's X and Y. loadImages draws the whole view at the zoom
 * factor. The scroll and move methods shift the existing pixels in place by one scaled tile and
 * fill only the uncovered row or column through loadTileIntoImage. getTilesRowImage builds a
 * single strip for PNG export. All pixel copies go directly through the int arrays behind the
 * images.
 */
package ch.sfu.mapviewer;

import ch.sfu.mapviewer.maptiles.MapTilesInfo;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class TileRowGetter {
    private MapTilesInfo tileInfo;

	public TileRowGetter(MapTilesInfo tileInfo) {
		this.tileInfo = tileInfo;

	}
	
	/**
	 * Return BufferedImage containing a given y value
	 * @param y
	 * @param maxX	
	 * @param minX
	 * @param scaleFactor
	 * @return
	 */
	public BufferedImage getTilesRowImage(int y, int maxX, int minX, int scaleFactor) {
		// Covers the columns from maxX down to minX + 1, so minX itself is excluded; scaleFactor
		// should divide TILE_SIZE so that the width matches the exporter's column count.
		int tilesX = maxX - minX;
		int targetTileSize = MapSpecification.TILE_SIZE / scaleFactor;
		int widthInPixels = tilesX * targetTileSize;
		BufferedImage bi = new BufferedImage(widthInPixels, targetTileSize, BufferedImage.TYPE_INT_ARGB);
		int bi_XIndex = 0;
		
		for (int indexX = 0; indexX < tilesX; indexX++) { 
			BufferedImage tile = null; 

			if (tileInfo.exists(maxX - indexX, y)) { 
				tile = tileInfo.loadTile(maxX - indexX, y);
				BufferedImage result = new BufferedImage(targetTileSize, targetTileSize, BufferedImage.TYPE_INT_ARGB);
				AffineTransform at = new AffineTransform();
				at.scale(1/(double)scaleFactor, 1/(double)scaleFactor);
				AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
				scaleOp.filter(tile, result);
			    copySrcIntoDstAt(result, bi, bi_XIndex, 0);
			}
			else {
				// A missing tile is filled with the fixed default color instead of being left at
				// zero.
				for (int iy = 0; iy < targetTileSize; iy++) { 
					for (int x = bi_XIndex; x < bi_XIndex + targetTileSize; x++) { 
						bi.setRGB( x,  iy, 0xffeeeeee);
					}
				}
			}
		     bi_XIndex = bi_XIndex + targetTileSize;
		}
		
		return bi; 
	}
	
	/**
	 * Load the map tiles of a map with given specification
	 * 
	 * @param spec
	 * @return
	 */
	public BufferedImage loadImages(MapSpecification spec) {
		// The image size depends only on the base tile counts, so it is the same at every zoom;
		// for example, at zoom 4 there are 20 columns of 64 pixels, which is 1280 = 5 << 8.
		// Missing tiles are not drawn and keep the zero pixels of the new image.
		BufferedImage result = new BufferedImage(spec.getMapWidth(), spec.getMapHeight(), BufferedImage.TYPE_INT_ARGB); 
		BufferedImage tile = null;
		
		for ( int indexY = 0; indexY < spec.getTilesY(); indexY++) { 
			int tileStartY = indexY * spec.getScaledTileSize();
			for ( int indexX = 0; indexX < spec.getTilesX(); indexX++) {
				if ( tileInfo.exists( spec.getX() - indexX, spec.getY() - indexY)) {
					tile = loadScaledTile(spec, spec.getX() - indexX, spec.getY() - indexY);
				    int tileStartX = indexX * spec.getScaledTileSize(); 

			        copySrcIntoDstAt(tile, result, tileStartX, tileStartY);
				}
			 }
		 }
		 return result;
	}
    /**
     * Copies complete src-Image into dst-Image at x-,y-pos
     * @param src
     * @param dst
     * @param dx x-pos in destination image
     * @param dy y-pos in destination image
     */
    private void copySrcIntoDstAt(BufferedImage src, BufferedImage dst, int dx, int dy){
        // Both images must be backed by DataBufferInt. There is no clipping, so the caller must
        // place src completely inside dst, or a row runs on into the next one.
        int[] src_rgb = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
        int[] dest_rgb = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
 
        int w = src.getWidth();
        int h = src.getHeight();
        // Moves the destination offset down by one full dst row each time, because the two images
        // have different widths.
        int dstOffs = dx + (dy * dst.getWidth());
        int srcOffs = 0;
        for (int y=0; y < h; y++){
            System.arraycopy( src_rgb, srcOffs, dest_rgb, dstOffs, w );
            dstOffs += dst.getWidth();
            srcOffs += w;
        }
    }

	/**
	 * Load an individual tile, scaled to the zoom factor specified in the mapSpec
	 * 
	 * @param spec
	 * @param x
	 * @param y
	 * @return
	 */
	private BufferedImage loadScaledTile(MapSpecification spec, int x, int y) {
		BufferedImage image = tileInfo.loadTile(x, y);
		BufferedImage result = new BufferedImage(spec.getScaledTileSize(), spec.getScaledTileSize(), BufferedImage.TYPE_INT_ARGB);
		AffineTransform at = new AffineTransform();
		// Scales by 1 / zoom into a target of TILE_SIZE / zoom pixels, for example 256 to 64 at
		// zoom 4, using bilinear filtering.
		at.scale(1/(double)spec.getZoomFactor(), 1/(double)spec.getZoomFactor());
		AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
		scaleOp.filter(image, result);
		return result;
	}

	public BufferedImage scrollUp(MapSpecification spec, BufferedImage img) { 
		// copy the image - a tile height downwards
		int destPos = spec.getScaledTileSize() * spec.getMapWidth();
		// The source and target are the same array; System.arraycopy copies overlapping ranges as
		// if through a temporary copy, so the rows move down intact. At zoom 4 the offset is 64 *
		// 1280 ints.
		System.arraycopy( ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
				          0,
				          ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
				          destPos, 
				          ( spec.getMapHeight() - spec.getScaledTileSize()) * spec.getMapWidth() );
		
		// construct a row of tiles at the top of the image
		for ( int indexX = 0; indexX < spec.getTilesX(); indexX++) {
			loadTileIntoImage(spec, spec.getX() - indexX, spec.getY(), img, indexX * spec.getScaledTileSize(), 0);
		}
		return img;
	}
	
	public BufferedImage scrollDown(MapSpecification spec, BufferedImage img) { 
		// copy the image - a tile height upwards
		int srcPos = spec.getScaledTileSize() * spec.getMapWidth();
		System.arraycopy( ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
				          srcPos,
				         ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
				          0,
				          (spec.getMapHeight() - spec.getScaledTileSize()) * spec.getMapWidth() );
		
		// construct a row of tiles at the bottom of the image
		for ( int indexX = 0; indexX < spec.getTilesX(); indexX++) {
			// The new bottom row is Y - tilesY + 1; for example, Y 19 with 12 rows gives row 8.
			loadTileIntoImage(spec, spec.getX() - indexX, spec.getY() - spec.getTilesY() + 1, img, 
					indexX * spec.getScaledTileSize(), (spec.getTilesY() - 1) * spec.getScaledTileSize());
		}
		return img;
	}
	
	public BufferedImage moveLeft(MapSpecification spec, BufferedImage img) { 
		// shift image right
		int lengthToCopy = spec.getMapWidth() - spec.getScaledTileSize();
		for ( int y = 0; y < spec.getMapHeight(); y++) { 
			int startX = y * spec.getMapWidth(); 
			// Each pixel row is shifted right by one scaled tile within itself, so the rightmost
			// tile column is dropped.
			System.arraycopy( ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
					          startX,
					          ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
					          y * spec.getMapWidth() + spec.getScaledTileSize(), 
					          lengthToCopy ); 
		}
		
		// construct column at left
		for ( int indexY = 0; indexY < spec.getTilesY(); indexY++) {
			loadTileIntoImage(spec, spec.getX(), spec.getY() - indexY, img, 0, indexY * spec.getScaledTileSize());
		}
		return img;
	}
	
	public BufferedImage moveRight(MapSpecification spec, BufferedImage img) { 
		// shift image left 
		int lengthToCopy = spec.getMapWidth() - spec.getScaledTileSize();
		for ( int y = 0; y < spec.getMapHeight(); y++) { 
			int startX = y * spec.getMapWidth() + spec.getScaledTileSize();
			System.arraycopy( ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
					                  startX,
					                  ( (DataBufferInt) img.getRaster().getDataBuffer()).getData(), 
					                  y * spec.getMapWidth(), 
					                  lengthToCopy ); 
		}
		
		// construct column at right
		for ( int indexY = 0; indexY < spec.getTilesY(); indexY++) {
			// The rightmost column shows tile X - tilesX + 1, which matches the column order used
			// by loadImages.
			loadTileIntoImage(spec, spec.getX() - spec.getTilesX() + 1, spec.getY() - indexY, img, 
					(spec.getTilesX() - 1 )* spec.getScaledTileSize(), indexY * spec.getScaledTileSize());
		}

		return img;
	}

	private void loadTileIntoImage(MapSpecification spec, int tileX, int tileY, BufferedImage img, int destStartX, int destStartY) {
		// Unlike loadImages, this fills the area of a missing tile with the default color, so the
		// pixels shifted out of that area do not remain on screen.
		if ( tileInfo.exists(tileX, tileY)) { 
			BufferedImage tile = loadScaledTile(spec, tileX, tileY);

	        copySrcIntoDstAt(tile, img, destStartX, destStartY);
		}
		else { 
			for ( int y = destStartY; y < destStartY + spec.getScaledTileSize(); y++) { 
				for ( int x = destStartX; x < destStartX + spec.getScaledTileSize(); x++) { 
					img.setRGB(x, y, 0xffeeeeee);   // create default color
				}
			}
		}
	}
}
