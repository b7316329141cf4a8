/*
 * Stand-in for the scireum open XML reader (not served): one parsed element with its attributes,
 * text and child elements, looked up by local name paths such as 'GeographicLimit/Polygon'.
 */
package com.scireum.open.xml

class StructuredNode {
    final String name
    final Map<String, String> attributes
    final List<StructuredNode> children = []
    final StringBuilder text = new StringBuilder()

    StructuredNode(String name, Map<String, String> attributes) {
        this.name = name
        this.attributes = attributes
    }

    /** the first element at path, or null */
    StructuredNode getChild(String path) {
        def list = getChildList(path)
        list ? list[0] : null
    }

    /** every element at path, in document order */
    List<StructuredNode> getChildList(String path) {
        List<StructuredNode> nodes = [this]
        for (part in path.split('/')) {
            nodes = nodes.collectMany { node -> node.children.findAll { it.name == part } }
        }
        nodes
    }

    String getNodeText() { text.toString().trim() }

    String getAttrValue(String attr) { attributes[attr] }
}
