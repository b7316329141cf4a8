/*
 * Stand-in for GeoTools' CRS (not served): decodes an EPSG code through proj4j.
 */
package org.geotools.referencing

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem

class CRS {
    private static final CRSFactory factory = new CRSFactory()

    static CoordinateReferenceSystem decode(String code) {
        factory.createFromName(code)
    }
}
