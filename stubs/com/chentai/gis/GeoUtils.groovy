/*
 * Stand-in for the com.chentai GIS helpers (not served): WKT reading, reprojection through proj4j
 * and the world copies of EPSG:900913 (Web Mercator) metres.
 */
package com.chentai.gis

import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.CoordinateFilter
import com.vividsolutions.jts.geom.Envelope
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.util.AffineTransformation
import com.vividsolutions.jts.io.WKTReader
import org.geotools.referencing.CRS
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

class GeoUtils {
    /** half the width of the world in EPSG:900913 metres */
    static final double HALF_WORLD = 20037508.342789244

    private static final CoordinateTransformFactory transforms = new CoordinateTransformFactory()
    private static final CoordinateTransform llTo900913 = transforms.createTransform(CRS.decode('EPSG:4326'), CRS.decode('EPSG:3857'))
    private static final CoordinateTransform from900913toLL = transforms.createTransform(CRS.decode('EPSG:3857'), CRS.decode('EPSG:4326'))

    static Geometry readWkt(String wkt) {
        new WKTReader().read(wkt)
    }

    /** a reprojected copy of geometry */
    static Geometry transform(Geometry geometry, CoordinateReferenceSystem fromCrs, CoordinateReferenceSystem toCrs) {
        project((Geometry) geometry.clone(), transforms.createTransform(fromCrs, toCrs))
    }

    /** reprojects geometry in place from degrees to EPSG:900913 metres */
    static Geometry transformLLto900913(Geometry geometry) {
        project(geometry, llTo900913)
    }

    static Envelope transform900913toLL(Envelope envelope) {
        def min = from900913toLL.transform(new ProjCoordinate(envelope.minX, envelope.minY), new ProjCoordinate())
        def max = from900913toLL.transform(new ProjCoordinate(envelope.maxX, envelope.maxY), new ProjCoordinate())
        new Envelope(min.x, max.x, min.y, max.y)
    }

    /** envelope clamped to the world */
    static Envelope nowrap900913(Envelope envelope) {
        def clamp = { double v -> Math.max(-HALF_WORLD, Math.min(HALF_WORLD, v)) }
        new Envelope(clamp(envelope.minX), clamp(envelope.maxX), clamp(envelope.minY), clamp(envelope.maxY))
    }

    /** the world copies (0 is the world itself, -1 the one to its west) that geometry touches */
    static List<Integer> wrap900913(Geometry geometry) {
        def envelope = geometry.envelopeInternal
        def copy = { double x -> (int) Math.floor((x + HALF_WORLD) / (2 * HALF_WORLD)) }
        (copy(envelope.minX)..copy(envelope.maxX)).toList()
    }

    /** a copy of geometry moved east by w world widths */
    static Geometry translationWrap900913(Geometry geometry, int w) {
        AffineTransformation.translationInstance(w * 2 * HALF_WORLD, 0).transform(geometry)
    }

    private static Geometry project(Geometry geometry, CoordinateTransform transform) {
        def src = new ProjCoordinate(), dst = new ProjCoordinate()
        geometry.apply({ Coordinate c ->
            src.x = c.x; src.y = c.y
            transform.transform(src, dst)
            c.x = dst.x; c.y = dst.y
        } as CoordinateFilter)
        geometry.geometryChanged()
        geometry
    }
}
