/*
 * Stand-in for the scireum open XML reader (not served): the callback that XMLReader hands each
 * whole element of a registered name to.
 */
package com.scireum.open.xml

interface NodeHandler {
    void process(StructuredNode node)
}
