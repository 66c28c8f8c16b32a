package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.BinaryValueHolder;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Configuration store kept in one XML file (configuration-properties.xml):
 * a {@code configuration} element holding {@code property} elements with a text value and
 * {@code binary} elements with a base64 value, each with a {@code name} and an optional {@code scope}.
 * Properties without a scope are unscoped.
 */
public class FileConfiguration {

    private static final String UNSCOPED = "";

    private static final String BINARY = "binary";

    private final File file;

    private final Map<String, Map<String, Object>> scopes = new LinkedHashMap<String, Map<String, Object>>();

    public FileConfiguration(File file) {
        this.file = file;
    }

    /**
     * Reads the file, passing each value through the filter; values it turns to null are left out.
     */
    public void load(PropertyFilter filter) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                Object value = e.getTextContent();
                if (BINARY.equals(e.getTagName())) {
                    value = new BinaryValueHolder(Base64.getMimeDecoder().decode((String) value));
                }
                value = filter.process(e.getAttribute("name"), value);
                if (value != null) {
                    properties(e.getAttribute("scope")).put(e.getAttribute("name"), value);
                }
            }
        }
    }

    /**
     * @return a new set of the names of the unscoped properties that start with the prefix
     */
    public Set<String> listProperties(String prefix) {
        Set<String> names = new TreeSet<String>();
        for (String name : properties(UNSCOPED).keySet()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names;
    }

    public Object getProperty(String name) {
        return properties(UNSCOPED).get(name);
    }

    public void setProperty(String name, Object value) {
        properties(UNSCOPED).put(name, value);
    }

    public void removeProperty(String name) {
        properties(UNSCOPED).remove(name);
    }

    public void removeProperties(Set<String> names) {
        properties(UNSCOPED).keySet().removeAll(names);
    }

    /**
     * @return the value as stored in the scope of the command
     */
    public Object getUnprocessedProperty(GetCommand command) {
        return properties(command.getScope()).get(command.getPropertyName());
    }

    /**
     * Writes every property that the filter keeps to the file, making its folder when missing.
     */
    public void save(File target, PropertyFilter filter) throws IOException, ParserConfigurationException, TransformerException {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = d.createElement("configuration");
        d.appendChild(root);
        for (Map.Entry<String, Map<String, Object>> scope : scopes.entrySet()) {
            for (Map.Entry<String, Object> property : scope.getValue().entrySet()) {
                Object value = filter.process(property.getKey(), property.getValue());
                if (value == null) {
                    continue;
                }
                boolean binary = value instanceof BinaryValueHolder;
                Element e = d.createElement(binary ? BINARY : "property");
                e.setAttribute("name", property.getKey());
                if (!UNSCOPED.equals(scope.getKey())) {
                    e.setAttribute("scope", scope.getKey());
                }
                e.setTextContent(binary ? Base64.getEncoder().encodeToString(((BinaryValueHolder) value).getBytes()) : value.toString());
                root.appendChild(e);
            }
        }
        target.getAbsoluteFile().getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        try (OutputStream os = new FileOutputStream(target)) {
            transformer.transform(new DOMSource(d), new StreamResult(os));
        }
    }

    private Map<String, Object> properties(String scope) {
        return scopes.computeIfAbsent(scope, s -> new LinkedHashMap<String, Object>());
    }
}
