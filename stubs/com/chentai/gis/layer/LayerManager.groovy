/*
 * Stand-in for the com.chentai tile layer library (not served): the WMTS layers of the service,
 * the tiles of a request and the capabilities document.
 */
package com.chentai.gis.layer

import com.chentai.gis.GeoUtils
import groovy.xml.MarkupBuilder

class LayerManager {
    interface Predicate {
        boolean test(e)
    }

    private static Predicate accessTest, selectTest
    private static final Map<String, Map> layers = new LinkedHashMap<String, Map>()

    /** decides whether the tiles of a layer (a map of name, title, ...) may be read */
    static void setLayerAccessTest(Predicate test) { accessTest = test }

    /** decides whether a layer is listed in the capabilities */
    static void setLayerSelectTest(Predicate test) { selectTest = test }

    static synchronized void addLayer(String name, String title, String abstractText, TileSource source, WmtsTileCapacity capacity) {
        layers[name] = [name: name, title: title, abstract: abstractText, source: source, capacity: capacity]
    }

    static List<Tile> findAllTiles(String layerName, int zoom, int row, int col) {
        def layer = layers[layerName]
        int count = 1 << zoom
        if (!layer || (accessTest && !accessTest.test(layer)) || zoom < 0 || row < 0 || col < 0 || row >= count || col >= count) return []
        [new Tile(layer.source, zoom, row, col, layer.capacity.width, layer.capacity.height)]
    }

    static String getTileCapabilities() {
        def writer = new StringWriter()
        def selected = layers.values().findAll { !selectTest || selectTest.test(it) }
        new MarkupBuilder(writer).Capabilities(xmlns: 'http://www.opengis.net/wmts/1.0', 'xmlns:ows': 'http://www.opengis.net/ows/1.1', version: '1.0.0') {
            Contents {
                selected.each { layer ->
                    Layer {
                        'ows:Title'(layer.title)
                        'ows:Abstract'(layer.abstract)
                        'ows:Identifier'(layer.name)
                        Style(isDefault: 'true') { 'ows:Identifier'('default') }
                        Format('image/png')
                        TileMatrixSetLink { TileMatrixSet('EPSG:900913') }
                    }
                }
                TileMatrixSet {
                    'ows:Identifier'('EPSG:900913')
                    'ows:SupportedCRS'('urn:ogc:def:crs:EPSG::900913')
                    (0..18).each { z ->
                        TileMatrix {
                            'ows:Identifier'("EPSG:900913:${z}")
                            ScaleDenominator(559082264.0287178 / (1 << z))
                            TopLeftCorner("${-GeoUtils.HALF_WORLD} ${GeoUtils.HALF_WORLD}")
                            TileWidth(256)
                            TileHeight(256)
                            MatrixWidth(1 << z)
                            MatrixHeight(1 << z)
                        }
                    }
                }
            }
        }
        writer.toString()
    }
}
