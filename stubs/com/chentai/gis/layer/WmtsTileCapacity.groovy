/*
 * Stand-in for the com.chentai tile layer library (not served): the pixel size of a layer's tiles.
 */
package com.chentai.gis.layer

class WmtsTileCapacity {
    final int width, height

    WmtsTileCapacity(int width, int height) {
        this.width = width
        this.height = height
    }
}
