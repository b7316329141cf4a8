/*
 * Stand-in for the scireum open XML reader (not served): streams a document with the JDK's StAX
 * parser and hands each whole element of a registered name to its handler, in document order.
 */
package com.scireum.open.xml

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

class XMLReader {
    private final Map<String, NodeHandler> handlers = [:]

    void addHandler(String elementName, NodeHandler handler) {
        handlers[elementName] = handler
    }

    void parse(InputStream input) {
        def reader = XMLInputFactory.newInstance().createXMLStreamReader(input)
        List<StructuredNode> open = []
        try {
            while (reader.hasNext()) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (open || handlers.containsKey(reader.localName)) {
                            def attrs = [:]
                            for (int i = 0; i < reader.attributeCount; i++) {
                                attrs[reader.getAttributeLocalName(i)] = reader.getAttributeValue(i)
                            }
                            def node = new StructuredNode(reader.localName, attrs)
                            if (open) open[-1].children << node
                            open << node
                        }
                        break
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        if (open) open[-1].text.append(reader.text)
                        break
                    case XMLStreamConstants.END_ELEMENT:
                        if (open) {
                            def node = open.removeLast()
                            if (!open) handlers[node.name].process(node)
                        }
                        break
                }
            }
        } finally {
            reader.close()
        }
    }
}
