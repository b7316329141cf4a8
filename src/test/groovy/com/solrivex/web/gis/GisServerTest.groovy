/*
 * Starts one GisServer for the whole class, on a port Jetty picks, over a temporary copy of
 * sample/map, and queries its /wmts and /wfs servlets over HTTP. The copy lets tests change the
 * tile cache, the world source and the AVCS catalogue without touching the sample. Refusals are
 * expected as JSON with RC 1.
 */
package com.solrivex.web.gis

import groovy.json.JsonSlurper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class GisServerTest {
    static File mapDir
    static GisServer gis
    static String base

    @BeforeClass
    static void start() {
        mapDir = File.createTempDir()
        new File('sample/map').eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def to = new File(mapDir, f.path - 'sample/map')
            to.parentFile.mkdirs()
            to.bytes = f.bytes
        }
        gis = new GisServer(mapDir, 0)
        // Port 0 lets Jetty choose a free port; the port actually bound is read from the first
        // connector.
        base = "http://localhost:${gis.server.connectors[0].localPort}"
    }

    @AfterClass
    static void stop() {
        gis.server.stop()
        mapDir.deleteDir()
    }

    static get(String path) {
        new JsonSlurper().parseText(new URL(base + path).text)
    }

    static ids(answer) {
        answer.ctx.charts*.id.sort()
    }

    @Test
    void capabilitiesAndTiles() {
        assert new URL("$base/wmts?Request=GetCapabilities").text.contains('EPSG:900913:3')
        def none = new File(mapDir, 'data/tiles/none.png').bytes
        // The unknown layer 'other' is expected to return the bytes of the none.png placeholder
        // rather than an error.
        assert new URL("$base/wmts?Request=GetTile&layer=other&TileMatrix=EPSG:900913:3&TileRow=3&TileCol=6").bytes == none
        assert get('/wmts?Request=Nope').RC == 1
    }

    @Test
    void tileCacheEmptiedWhenMapSourceChanges() {
        // Zoom 3, row 3, column 6 is cached as data/tiles/3/3/6.png. Three arbitrary bytes there
        // show that a cached file is served as is.
        def tile = new File(mapDir, 'data/tiles/3/3/6.png')
        tile.parentFile.mkdirs()
        tile.bytes = [1, 2, 3] as byte[]
        def gmap = "$base/wmts?Request=GetTile&layer=gmap&TileMatrix=EPSG:900913:3&TileRow=3&TileCol=6"
        assert new URL(gmap).bytes == tile.bytes
        // Running init again with unchanged sources keeps the cache. Appending to worldogr.sqlite
        // changes the source, so init is expected to delete the zoom folder, after which the same
        // request returns none.png.
        new GisProcessor().init(mapDir)
        assert tile.exists()
        new File(mapDir, 'data/world/worldogr.sqlite') << 'x'
        new GisProcessor().init(mapDir)
        assert !new File(mapDir, 'data/tiles/3').exists()
        assert new URL(gmap).bytes == new File(mapDir, 'data/tiles/none.png').bytes
    }

    @Test
    void changedCatalogueIsLoadedAgain() {
        def xml = new File(mapDir, 'data/seachart/avcs_catalogue.xml')
        // The changed date stamp must reach the running server without a restart; the loop polls
        // every half second for up to 25 seconds because the reload is not immediate.
        xml.write(xml.getText('UTF-8').replace('2026-12-01', '2026-12-24'), 'UTF-8')
        def box = '/wfs?Request=GetFeature&bbox=12650000,2500000,12750000,2600000&typeNames=Units&subTypeNames=Harbour'
        def deadline = System.currentTimeMillis() + 25000
        while (get(box).ctx.meta.MD_DateStamp != '2026-12-24' && System.currentTimeMillis() < deadline) sleep(500)
        assert get(box).ctx.meta.MD_DateStamp == '2026-12-24'
    }

    @Test
    void featuresInBoxAndRefusal() {
        assert get('/wfs?Request=getTypeNames').ctx[0].name == 'AVCS'
        def a = get('/wfs?Request=GetFeature&bbox=12650000,2500000,12750000,2600000&typeNames=Units&subTypeNames=Harbour')
        assert ids(a) == ['AVCS_CN500003', 'AVCS_PAYSF-HK']
        assert a.ctx.meta.MD_FileId == 'AVCS-SAMPLE-0001'
        // A bbox of three numbers is refused with RC 1.
        assert get('/wfs?Request=GetFeature&bbox=1,2,3').RC == 1
    }

    @Test
    void routeAndFind() {
        def r = get('/wfs?Request=routeCoverage&ll=1&routepath=' + URLEncoder.encode('LINESTRING(114.0 22.2, 114.2 22.3)', 'UTF-8'))
        // The route is expected to cross the coverage of PAYSF-SCS but not that of GB200001.
        assert r.ctx.AVCS.charts*.id.contains('AVCS_PAYSF-SCS')
        assert !r.ctx.AVCS.charts*.id.contains('AVCS_GB200001')
        // The lower-case fragment 'gb2' is expected to find GB200001 alone.
        assert ids(get('/wfs?Request=find&cond=' + URLEncoder.encode('{"chartNumber":"gb2"}', 'UTF-8'))) == ['AVCS_GB200001']
        // An empty condition {} is answered with a prompt text in ctx instead of a chart list.
        assert get('/wfs?Request=find&cond=%7B%7D').ctx == '请输入查找条件'
        // Called directly, findChartsByRoute is expected to leave geometry_wkt empty on every
        // chart.
        assert gis.processor.findChartsByRoute([[114.0, 22.2], [114.2, 22.3]]).charts.every { !it.geometry_wkt }
    }
}
