package org.valletia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
*** XML document tools
**/

public class XMLTools
{

    // ------------------------------------------------------------------------

    /**
    *** Parses the XML file, returns null (logged) if it cannot be read or parsed
    **/
    public static Document getDocument(File xmlFile)
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile);
        } catch (Throwable th) { // ParserConfigurationException, SAXException, IOException
            Print.logError("Unable to parse XML file: " + xmlFile + " [" + th + "]");
            return null;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the attribute value, or 'dft' if absent
    *** @param ignoreCase  True to match the attribute name ignoring case
    **/
    public static String getAttribute(Element elem, String name, String dft, boolean ignoreCase)
    {
        if ((elem == null) || (name == null)) {
            return dft;
        } else
        if (ignoreCase) {
            for (int i = 0; i < elem.getAttributes().getLength(); i++) {
                Node attr = elem.getAttributes().item(i);
                if (attr.getNodeName().equalsIgnoreCase(name)) { return attr.getNodeValue(); }
            }
            return dft;
        }
        return elem.hasAttribute(name)? elem.getAttribute(name) : dft;
    }

    /**
    *** Returns the attribute value as a boolean, or 'dft' if absent or not a boolean
    **/
    public static boolean getAttributeBoolean(Element elem, String name, boolean dft, boolean ignoreCase)
    {
        return StringTools.parseBoolean(XMLTools.getAttribute(elem, name, null, ignoreCase), dft);
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the direct child elements with the given tag name (ignoring case)
    **/
    public static NodeList getChildElements(Element elem, String tag)
    {
        final List<Node> list = new ArrayList<Node>();
        NodeList children = (elem != null)? elem.getChildNodes() : null;
        for (int i = 0; (children != null) && (i < children.getLength()); i++) {
            Node n = children.item(i);
            if ((n instanceof Element) && n.getNodeName().equalsIgnoreCase(tag)) { list.add(n); }
        }
        return new NodeList() {
            public Node item(int ndx) { return ((ndx >= 0) && (ndx < list.size()))? list.get(ndx) : null; }
            public int getLength()    { return list.size(); }
        };
    }

    /**
    *** Returns the text (and CDATA) content of the element, its lines joined with 'lineSep'.
    *** With 'trimText' each line is trimmed and blank leading/trailing lines are dropped.
    **/
    public static String getNodeText(Element elem, String lineSep, boolean trimText)
    {
        StringBuffer text = new StringBuffer();
        NodeList children = (elem != null)? elem.getChildNodes() : null;
        for (int i = 0; (children != null) && (i < children.getLength()); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        String lines[] = text.toString().replace("\r", "").split("\n", -1);
        int s = 0, e = lines.length;
        if (trimText) {
            for (int i = 0; i < lines.length; i++) { lines[i] = lines[i].trim(); }
            while ((s < e) && lines[s].equals(""))   { s++; }
            while ((e > s) && lines[e-1].equals("")) { e--; }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = s; i < e; i++) {
            if (i > s) { sb.append(lineSep); }
            sb.append(lines[i]);
        }
        return sb.toString();
    }

}
