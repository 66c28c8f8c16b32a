package com.hp.systinet.sc.impl.migration;

import com.hp.systinet.configuration.file.FileConfiguration;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

/**
 * Common interface for tools that perform a customization configuration migration.
 */
public interface CustomizationMigration {

    /**
     * Perform a customization configuration migration.
     *
     * @param inputPath directory or file where input customization configuration resides
     * @param outputPath directory for the output customization configuration
     * @throws TransformerException  error during the transformation
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws XPathExpressionException
     * @throws XmlException
     */
    void migrate(String inputPath, String outputPath) throws TransformerException, IOException, ParserConfigurationException, SAXException, XPathExpressionException, XmlException;

	String migrateCustomizationXml(String custProp, String custXml, FileConfiguration fileConfiguration) throws ParserConfigurationException, SAXException, IOException, TransformerException, TransformerConfigurationException, TransformerFactoryConfigurationError;
}
