package ch.sfu.mapviewer.maptiles;

import java.io.File;

/**
 * This class reads the original map tile files and creates the
 * MapTilesInfo object.
 */
public class MapTilesInfoLoader {
	public MapTilesInfo loadMapTilesInfo(String pathName) {
		MapTilesInfo mapTiles = new MapTilesInfo(pathName);
		File dir = new File(pathName);
		File[] files = dir.listFiles();
		// A missing or unreadable folder gives an empty tile set, as an empty folder does.
		if (files == null) {
			return mapTiles;
		}
		for (File file : files) {
			// Only names starting with "mt_" are read as tiles; other files are skipped.
			if (file.getName().startsWith("mt_")) {
				mapTiles.addMapTile(file.getName());
			}
		}
		return mapTiles;
	}
}
