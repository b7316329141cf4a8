/*
 * Stand-in for the com.chentai tile layer library (not served): the folder that caches a layer's
 * tile images and the builder of a missing one.
 */
package com.chentai.gis.layer

abstract class TileSource {
    final File dir

    TileSource(File dir) {
        this.dir = dir
    }

    abstract void buildTileImage(Tile tile, File target)
}
