/*
 * Checks tile decoding, folder scanning and the export scale factor in isolation, building tiles
 * with MapViewerTest.writeTile in a per-test temporary folder.
 */
package ch.sfu.mapviewer.maptiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.sfu.mapviewer.MapViewerTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapTilesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void tilesAreDecodedBottomUpInRgbaOrder() throws IOException {
		File file = temp.newFile("mt_0_0");
		MapViewerTest.writeTile(file, 0x44112233, 0x88556677);
		BufferedImage tile = new TileLoader(256).loadTile(file.getPath());
		// The bottom row was stored first, so it comes back at row 255; alpha survives as the top
		// byte.
		assertEquals(0x44112233, tile.getRGB(0, 0));
		assertEquals(0x88556677, tile.getRGB(0, 255));
	}

	@Test
	public void onlyMtFilesAreReadAsTiles() throws IOException {
		// An empty file still counts as a tile, while notes.txt is not counted.
		temp.newFile("mt_3_5");
		temp.newFile("notes.txt");
		MapTilesInfo info = new MapTilesInfoLoader().loadMapTilesInfo(temp.getRoot().getPath());
		assertEquals(1, info.getTileCount());
		assertTrue(info.exists(3, 5));
		assertEquals(temp.getRoot().getPath() + "/mt_3_5", info.getMapTileFilename(3, 5));
	}

	@Test
	public void scaleFactorKeepsTheExportAboutEightyTilesAcross() {
		// Tiles lie at y 0 and y extent: extent 79 keeps factor 1, 81 gives 2 and 161 gives 4.
		assertEquals(1, scaleFactorForExtent(79));
		assertEquals(2, scaleFactorForExtent(81));
		assertEquals(4, scaleFactorForExtent(161));
	}

	private static int scaleFactorForExtent(int extent) {
		MapTilesInfo info = new MapTilesInfo("tiles");
		info.addMapTile("mt_0_0");
		info.addMapTile("mt_0_" + extent);
		return info.getScaleFactor();
	}
}
