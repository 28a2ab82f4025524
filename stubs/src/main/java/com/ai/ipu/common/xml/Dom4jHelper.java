package com.ai.ipu.common.xml;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the outside framework's XML reader, handing on to dom4j. An element E becomes a map
 * that holds E's child elements, each turned the same way, as a list under E's name, and E's
 * attributes as a map under E's name + "_attr".
 */
public class Dom4jHelper {
    private final Element root;

    public Dom4jHelper(InputStream in) throws Exception {
        if (in == null) {
            throw new FileNotFoundException("no XML stream");
        }
        root = new SAXReader().read(in).getRootElement();
    }

    public Map<String, Object> getAll() {
        return toMap(root);
    }

    private static Map<String, Object> toMap(Element element) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toMap(child));
        }
        Map<String, String> attributes = new HashMap<>();
        for (Attribute attribute : element.attributes()) {
            attributes.put(attribute.getName(), attribute.getValue());
        }
        Map<String, Object> map = new HashMap<>();
        map.put(element.getName(), children);
        map.put(element.getName() + "_attr", attributes);
        return map;
    }
}
