package com.zentaro.wechat.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads elements of the XML messages that WeChat pushes.
 */
public class XMLParse {

    /**
     * The ComponentVerifyTicket of a decrypted verify-ticket message, or null when it has none.
     */
    public static String extractTicket(String xml) throws AesException {
        return extract(xml, "ComponentVerifyTicket");
    }

    /**
     * The text of the first element named tagName under the root, or null when there is none.
     */
    static String extract(String xml, String tagName) throws AesException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList nodes = root.getElementsByTagName(tagName);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (Exception e) {
            throw new AesException(AesException.PARSE_XML_ERROR, "Parse xml failed: " + e.getMessage());
        }
    }
}
