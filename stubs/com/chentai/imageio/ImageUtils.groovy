/*
 * Stand-in for the com.chentai image helpers (not served).
 */
package com.chentai.imageio

import javax.imageio.ImageIO

class ImageUtils {
    /** cuts the image, less margin pixels at each edge, into width x height PNG files [row][col] */
    static List<List<File>> splitTiles(File file, int margin, int width, int height) {
        def image = ImageIO.read(file)
        int rows = (image.height - 2 * margin).intdiv(height), cols = (image.width - 2 * margin).intdiv(width)
        (0..<rows).collect { r ->
            (0..<cols).collect { c ->
                def tile = File.createTempFile('tile_', '.png')
                ImageIO.write(image.getSubimage(margin + c * width, margin + r * height, width, height), 'png', tile)
                tile
            }
        }
    }
}
