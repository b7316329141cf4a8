/*
 * Stand-in for GeoTools' JTS helpers (not served): the polygon of an envelope.
 */
package org.geotools.geometry.jts

import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Envelope
import com.vividsolutions.jts.geom.GeometryFactory
import com.vividsolutions.jts.geom.LinearRing
import com.vividsolutions.jts.geom.Polygon

/**
 * Builds a closed five-point rectangular polygon from an envelope's corner coordinates.
 */
class JTS {
    private static final GeometryFactory factory = new GeometryFactory()

    static Polygon toGeometry(Envelope e) {
        def ring = factory.createLinearRing([
            new Coordinate(e.minX, e.minY), new Coordinate(e.maxX, e.minY), new Coordinate(e.maxX, e.maxY),
            new Coordinate(e.minX, e.maxY), new Coordinate(e.minX, e.minY)] as Coordinate[])
        factory.createPolygon(ring, new LinearRing[0])
    }
}
