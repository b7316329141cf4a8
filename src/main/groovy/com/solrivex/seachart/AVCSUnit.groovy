/*
 * One AVCS chart: an ENC unit or a unit of sale (a folio or a unit), with its coverage polygon in
 * EPSG:3857 metres and the units it links. Properties that the class does not declare, such as
 * prices, are kept in the properties map.
 */
package com.solrivex.seachart

import com.vividsolutions.jts.geom.Geometry

class AVCSUnit implements Serializable {
    String id
    String title
    String type
    Integer scale
    Geometry polygon
    List<AVCSUnit> subunits = []
    Map properties = [:]

    void addSubunit(AVCSUnit unit) {
        subunits << unit
    }

    String getPolygonWkt() {
        polygon?.toText()
    }

    def propertyMissing(String name, value) {
        properties[name] = value
    }

    def propertyMissing(String name) {
        properties[name]
    }
}
