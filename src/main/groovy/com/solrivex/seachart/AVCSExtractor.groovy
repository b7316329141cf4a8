/*
 * Loads an AVCS catalogue from XML, which may be zipped, and returns a map of ENC units, units of
 * sale and units grouped by type. It caches the map as a Java-serialized .ser file next to the
 * source. extract returns null when the caller's catalogue still matches the file. Otherwise it
 * reuses a matching cache or parses the XML through per-element handlers that fill shared maps.
 * Each coverage polygon is built as WKT, clipped near the poles and reprojected from EPSG:4326 to
 * EPSG:3857. A UnitOfSale can only link ENC units that were parsed before it, because it looks
 * them up by catalogue number.
 */
package com.solrivex.seachart

import com.chentai.gis.GeoUtils
import com.chentai.util.FileUtils
import com.chentai.util.ZipUtils
import com.scireum.open.xml.NodeHandler
import com.scireum.open.xml.StructuredNode
import com.scireum.open.xml.XMLReader
import org.apache.log4j.Logger
import org.apache.log4j.Priority
import org.geotools.referencing.CRS

class AVCSExtractor {

    private final static transient Logger log = Logger.getLogger('com.solrivex.seachart.AVCSExtractor')

    /**
     * avcsfile may be a path string or a File. curavcs is a catalogue map returned by an earlier
     * call, or null.
     */
    public static extract(avcsfile, curavcs) {

        if (avcsfile instanceof CharSequence) {
            avcsfile = new File(avcsfile.toString())
        }

        // Freshness is judged only by modification time and byte length. The cache check below
        // uses the same test.
        if (
            curavcs &&
            (curavcs.fileDateStamp == avcsfile.lastModified()) &&
            (curavcs.fileLength == avcsfile.length())) {

            return null // hasn't changed
        }

        def avcs_catalogue = null

        def serfile = new File(avcsfile.parentFile, FileUtils.renameFileExtName(avcsfile.name, '.ser'))

        // The cache is read only when no current catalogue was passed, so a stale curavcs always
        // forces a full reparse. A cache that fails to deserialize is deleted; one that is out of
        // date is ignored and later overwritten.
        if (!curavcs && serfile.exists()) {
            def is = null
            def ois = null
            try {
                is = new ByteArrayInputStream(FileUtils.readBinaryFile(serfile))
                ois = new ObjectInputStream(is)
                avcs_catalogue = ois.readObject()
            } catch (Exception e) {
                if (log.isEnabledFor(Priority.DEBUG))
                    log.debug("ReadObject error - $e")

                serfile.delete()
            } finally {
                if (is != null) is.close()
                if (ois != null) ois.close()
            }

            if (avcs_catalogue &&
                (avcs_catalogue.fileDateStamp == avcsfile.lastModified()) &&
                (avcs_catalogue.fileLength == avcsfile.length())) {

                return avcs_catalogue
            } else {
                avcs_catalogue = null
            }
        }

        def inputfile = null
        // For a zip, only the first file in the list that unZip fills is parsed.
        if (avcsfile.name.toLowerCase().endsWith('.zip')) {
            def files = []
            ZipUtils.unZip(avcsfile, avcsfile.parentFile, files, null)
            inputfile = files[0]
        } else {
            inputfile = avcsfile
        }

        // builds a WKT (multi)polygon from the Position lists and parses it
        def getgeometry = { List<StructuredNode> polygons ->
            def str = ''
            for (polygon in polygons) {
                // Four or more positions are required, enough for a closed ring. WKT puts
                // longitude first, so latitude 50 and longitude -1 become "-1 50".
                def poslist = polygon.getChildList('Position')
                assert poslist.size() > 3

                def coords = new StringBuilder()
                for (int i = 0; i < poslist.size(); i++) {
                    def pos = poslist[i]
                    def lat = pos.getAttrValue('latitude')
                    def lon = pos.getAttrValue('longitude')
                    coords.append(lon)
                    coords.append(' ')
                    coords.append(lat)
                    coords.append(', ')
                }

                // Drops the trailing ", " left after the last coordinate pair.
                coords.setLength(coords.length() - 2)
                if (str) {
                    str += ', '
                }
                str += """((${coords}))"""
            }

            if (polygons.size() == 1) {
                // One polygon gives "POLYGON ((...))". Several give "MULTIPOLYGON (((...)),
                // ((...)))". Each ring gets its own parentheses, so rings are never treated as
                // holes.
                str = """POLYGON $str"""
            } else {
                str = """MULTIPOLYGON ($str)"""
            }

            GeoUtils.readWkt(str)
        }

        // Web Mercator cannot project the poles. A polygon that crosses latitude ±89.99 is cut to
        // this box, while one lying wholly inside or wholly outside is left as is.
        def webmerc_world = GeoUtils.readWkt('polygon((-180 89.99, 180 89.99, 180 -89.99, -180 -89.99, -180 89.99))')
        def epsg4326 = CRS.decode('EPSG:4326')
        def epsg3857 = CRS.decode('EPSG:3857')
        // clips the unit polygon to the Web Mercator range and reprojects it
        def transformPolygon = { unit ->
            def polygon = unit.polygon
            if(!webmerc_world.contains(polygon) && webmerc_world.intersects(polygon)) {
                if (log.isEnabledFor(Priority.DEBUG))
                    log.debug("AVCS polygon be cut out: chartName=${unit.title}, chartNumber=$unit.id")

                polygon = polygon.intersection(webmerc_world)
            }
            unit.polygon = GeoUtils.transform(polygon, epsg4326, epsg3857)
        }

        def xmlreader = new XMLReader()

        def ENCUnits = [:]
        def unitOfSale = [:]
        def unitsByType = [:]

        // Storing the source timestamp and length in the map lets later calls and the cache check
        // compare them.
        avcs_catalogue = [
            ENCUnits: ENCUnits,
            unitOfSale: unitOfSale,
            unitsByType: unitsByType,
            fileDateStamp: avcsfile.lastModified(),
            fileLength: avcsfile.length()
        ]

        // Usage codes map to type labels. An unlisted code leaves the ENC unit's type null.
        def usage2type = [
            '1':'AVCS Units Overview',
            '2':'AVCS Units General',
            '3':'AVCS Units Coastal',
            '4':'AVCS Units Approach',
            '5':'AVCS Units Harbour',
            '6':'AVCS Units Berthing',
        ]

        xmlreader.addHandler('BaseFileMetadata', new NodeHandler() {
            void process(StructuredNode node) {
                avcs_catalogue.fileMDId = node.getChild('MD_FileIdentifier').nodeText
                avcs_catalogue.fileMDDateStamp = node.getChild('MD_DateStamp').nodeText
            }
        })

        xmlreader.addHandler('ENC', new NodeHandler() {
            void process(StructuredNode node) {
                def meta = node.getChild('Metadata')

                def unit = new AVCSUnit()
                unit.id = meta.getChild('CatalogueNumber').nodeText

                // Any failure after the catalogue number is read is rethrown with that number for
                // context. The unit is stored only when every field and the geometry succeed.
                try {
                    unit.title = meta.getChild('DatasetTitle').nodeText
                    unit.type = usage2type[meta.getChild('Usage').nodeText]
                    unit.scale = Integer.parseInt(meta.getChild('Scale').nodeText)

                    def polygons = meta.getChildList('GeographicLimit/Polygon')
                    assert polygons.size() > 0

                    unit.polygon = getgeometry(polygons)
                    transformPolygon(unit)

                    ENCUnits[unit.id] = unit
                } catch (Exception e) {
                    throw new RuntimeException("Error at ENC CatalogueNumber=$unit.id", e)
                }
            }
        })

        xmlreader.addHandler('UnitOfSale', new NodeHandler() {
            void process(StructuredNode node) {
                def id = node.getChild('CatalogueNumber').nodeText

                // A sale unit with the same catalogue number as an ENC reuses that object. Its
                // type is then overwritten by UnitType, and the assert forbids a second polygon
                // when the ENC already has one.
                def unit = ENCUnits[id]
                if (!unit) {
                    unit = new AVCSUnit()
                    unit.id = id

                    unit.title = node.getChild('Title').nodeText
                }

                unit.type = node.getChild('UnitType').nodeText

                def polygons = node.getChildList('GeographicLimit/Polygon')
                if (polygons) {
                    assert !unit.polygon
                    unit.polygon = getgeometry(polygons)
                    transformPolygon(unit)
                }

                def prices = []
                node.getChildList('Duration')?.each { dur ->
                    def pricenode = dur.getChild('Price')
                    prices << [
                        period: pricenode.getChild('Period/NumberOfMonths').nodeText,
                        currency: pricenode.getChild('Currency').nodeText,
                        RRP: pricenode.getChild('RRP').nodeText
                    ]
                }
                unit.setProperty('prices', prices)

                def subunits = node.getChildList('SubUnit/Unit')

                // A sale unit is indexed under its own type. When it has no polygon of its own, it
                // is also indexed under each linked subunit's type. The Set keeps a unit from
                // being listed twice under one type.
                def types = ([unit.type]) as Set

                subunits.each { sub ->
                    def subid = sub.nodeText
                    // A return inside the closure only skips to the next subunit.
                    if (subid == id) return // skip the unit itself

                    sub = ENCUnits[subid]
                    if (sub) {
                        unit.addSubunit(sub)
                        if (!polygons)
                            types << sub.type
                        return
                    }

                    // Subunits with no parsed ENC are logged and left out.
                    log.warn("Miss subUnit=$subid of catalogueNumber=$unit.id")
                }

                unitOfSale[id] = unit

                // unit type
                types.each { type ->
                    def ubt = unitsByType[type]
                    // The list for each type is created on first use.
                    if (!ubt) {
                        ubt = []
                        unitsByType[type] = ubt
                    }
                    ubt << unit
                }
            }
        })

        // Load it
        log.info 'Loading AVCS ...'
        xmlreader.parse(new FileInputStream(inputfile))

        def fout = null
        def oos = null
        try {
            // The cache is rewritten after every parse. ObjectOutputStream needs every object in
            // the map, including each AVCSUnit and its geometry, to be serializable.
            fout = new FileOutputStream(serfile)
            oos = new ObjectOutputStream(fout)
            oos.writeObject(avcs_catalogue)
        } finally {
            if (oos != null) oos.close()
            if (fout != null) fout.close()
        }

        return avcs_catalogue
    }
}
