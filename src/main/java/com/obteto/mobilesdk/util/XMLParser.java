package com.obteto.mobilesdk.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * DOM helpers for the VMAP and VAST parsers. Parsing is namespace-aware, so local names drop
 * prefixes such as "vmap:".
 */
public class XMLParser {

    /**
     * @return the document element of xml, or null when it can't be parsed
     */
    public static Element getDomElement(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespaces on, getLocalName is set on parsed elements, so names lose their
            // prefix.
            factory.setNamespaceAware(true);
            // Any failure, a null xml among them, is logged and gives null.
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            Log.e("XMLParser could not parse the document", e);
            return null;
        }
    }

    /**
     * @return the element children of element, each as a VVNode
     */
    public static List<VVNode> getChildNodes(Element element) {
        List<VVNode> nodes = new ArrayList<VVNode>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only element children are kept. Text, comments and processing instructions are
            // skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                nodes.add(asVVNode((Element) child));
            }
        }
        return nodes;
    }

    /**
     * @return the trimmed text of element, CDATA included; the literal "" when there is none
     */
    public static String getValue(Element element) {
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct text and CDATA children are joined. The text of nested elements is not
            // included.
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        String value = text.toString().trim();
        return value.length() == 0 ? "" : value;
    }

    /**
     * @return the element's name without its namespace prefix
     */
    public static String localName(Element element) {
        String name = element.getLocalName();
        // The node name is the fallback for elements made without namespace support, where
        // getLocalName is null.
        return name != null ? name : element.getNodeName();
    }

    private static VVNode asVVNode(final Element element) {
        // A dynamic proxy adds getValue to the element and passes every other call to it, equals,
        // hashCode and toString included.
        return (VVNode) Proxy.newProxyInstance(VVNode.class.getClassLoader(), new Class<?>[] { VVNode.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getValue") && method.getParameterTypes().length == 0) {
                            return getValue(element);
                        }
                        try {
                            return method.invoke(element, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapped so callers see the element's own exception, such as a
                            // DOMException, rather than InvocationTargetException.
                            throw e.getCause();
                        }
                    }
                });
    }
}
