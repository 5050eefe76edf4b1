/*
 * Parses an XML stream into a DOM Document with namespace awareness turned off.
 */
package com.hh.frame.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML工具
 */
public class XmlUtil {

    public static Document getXMLDocFromStream(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Entity references stay as reference nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(in);
    }
}
