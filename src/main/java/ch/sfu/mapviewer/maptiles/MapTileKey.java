package ch.sfu.mapviewer.maptiles;

/**
 * The position (x, y) of a map tile, used as the key of the map tile
 * collection in MapTilesInfo.
 */
public class MapTileKey {
	private final int x, y;

	public MapTileKey(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MapTileKey)) {
			return false;
		}
		MapTileKey other = (MapTileKey) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
