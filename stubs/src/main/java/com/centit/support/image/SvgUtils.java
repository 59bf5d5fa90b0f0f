/*
 * Stand-in for com.centit.support.image.SvgUtils (outside library, not served by any registry):
 * strips scripts from an SVG file with the JDK's XML parser.
 */
package com.centit.support.image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public abstract class SvgUtils {

    /**
     * Removes script elements, on* event attributes and javascript: links, and writes the result
     * to outFile (which may be the input file).
     */
    public static void removeSvgJSAction(String inFile, String outFile) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new File(inFile));
            NodeList all = doc.getElementsByTagName("*");
            List<Element> scripts = new ArrayList<>();
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if ("script".equalsIgnoreCase(element.getLocalName())) {
                    scripts.add(element);
                    continue;
                }
                NamedNodeMap attrs = element.getAttributes();
                for (int j = attrs.getLength() - 1; j >= 0; j--) {
                    Attr attr = (Attr) attrs.item(j);
                    String name = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
                    if (name.toLowerCase().startsWith("on")
                        || attr.getValue().trim().toLowerCase().startsWith("javascript:")) {
                        element.removeAttributeNode(attr);
                    }
                }
            }
            for (Element script : scripts) {
                script.getParentNode().removeChild(script);
            }
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(new File(outFile)));
        } catch (Exception e) {
            throw new IllegalStateException("SVG " + inFile + ": " + e.getMessage(), e);
        }
    }
}
