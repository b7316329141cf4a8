/*
 * Stand-in for the com.chentai tile layer library (not served): one tile of the EPSG:900913 grid,
 * row 0 at the north and column 0 at the west, cached as dir/zoom/row/col.png.
 */
package com.chentai.gis.layer

import com.chentai.gis.GeoUtils
import com.vividsolutions.jts.geom.Envelope
import groovy.util.logging.Log4j

@Log4j
class Tile {
    final TileSource source
    final int zoom, row, col, width, height

    Tile(TileSource source, int zoom, int row, int col, int width, int height) {
        this.source = source
        this.zoom = zoom
        this.row = row
        this.col = col
        this.width = width
        this.height = height
    }

    Envelope getEnvelope() {
        double size = 2 * GeoUtils.HALF_WORLD / (1 << zoom)
        double minX = -GeoUtils.HALF_WORLD + col * size, maxY = GeoUtils.HALF_WORLD - row * size
        new Envelope(minX, minX + size, maxY - size, maxY)
    }

    /** the n x n tiles [row][col] centred on this one, or null where they pass the world's edge */
    List<List<Tile>> getMetaTiles(int n) {
        int first = -n.intdiv(2), count = 1 << zoom
        if (row + first < 0 || col + first < 0 || row + first + n > count || col + first + n > count) return null
        (0..<n).collect { r -> (0..<n).collect { c -> new Tile(source, zoom, row + first + r, col + first + c, width, height) } }
    }

    /** the cached image, built first when it is missing; a failed build leaves it missing */
    File getImageFile() {
        def file = new File(source.dir, "${zoom}/${row}/${col}.png")
        if (!file.exists()) {
            try {
                source.buildTileImage(this, file)
            } catch (Exception e) {
                log.error("Build tile ${zoom}/${row}/${col} error", e)
            }
        }
        file
    }
}
