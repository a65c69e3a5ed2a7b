package ch.sfu.mapviewer.maptiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Loads and decompresses a map tile (mt_1_1, etc.) and returns it as
 * a BufferedImage object that can be used in a MapViewer or be drawn
 * using the Graphics of the BufferedImage.
 */
public class TileLoader {

	private int tileSize;

	public TileLoader(int tileSize) {
		this.tileSize = tileSize;
	}

	private int getTileSize() {
		return this.tileSize;
	}

	/**
	 * Loads a map tile (GZip-compressed stream of bytes for the rgba values).
	 * @param fileName File name for the map tile. The file will not be
	 *  checked here, it has to exist.
	 * @return BufferedImage-object of the current map tile.
	 */
	public BufferedImage loadTile(String fileName) {
		BufferedImage image = new BufferedImage(getTileSize(), getTileSize(),
				BufferedImage.TYPE_INT_ARGB);
		byte[] buffer = new byte[1024];
		try (FileInputStream in = new FileInputStream(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPInputStream gzis = new GZIPInputStream(in);

			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = gzis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}

			out.flush();
			out.close();
			gzis.close();

			byte[] data = out.toByteArray();

			// Rows are stored bottom-up, 4 bytes (r, g, b, a) per pixel
			for (int py = 0; py < this.getTileSize(); ++py) {
				for (int px = 0; px < this.getTileSize(); ++px) {
					// Offset is py*1024 + px*4, which assumes 256 pixels per row. For example,
					// px=2 and py=1 gives 1032.
					int index = (py << 10) + (px << 2);
					int r = 0xff & data[index];
					int g = 0xff & data[index+1];
					int b = 0xff & data[index+2];
					int a = 0xff & data[index+3];
					int col = (a << 24) | (r << 16) | (g << 8) | b;
					// Flipping with 255 also assumes a 256-pixel tile.
					image.setRGB(px, 255-py, col);
				}
			}
		} catch (IOException ex) {
			// On an I/O error the image is still returned, left transparent where no pixels were
			// written.
			ex.printStackTrace();
		}
		return image;
	}
}
