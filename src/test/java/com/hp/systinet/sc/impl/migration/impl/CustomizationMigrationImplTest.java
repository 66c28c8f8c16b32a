/*
 * Tests CustomizationMigrationImpl, taken from the Spring context, through migrateCustomizationXml
 * and migrate. The string tests feed old-namespace customization XML and check the output for
 * several cases: taxonomy group expansion, removed model names turned into comments or dropped,
 * renamed names rewritten, the webui namespace and component mapping, and a parse failure. The
 * folder tests check that migrate writes only to the output folder. Helpers reparse the output
 * namespace-aware and read back tag texts, first attributes and all comment text.
 */
package com.hp.systinet.sc.impl.migration.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class CustomizationMigrationImplTest {

    /**
     * Opening tag of a customization in the old namespace; each test appends a body and the
     * closing tag.
     */
    private static final String CUST = "<customization xmlns=\"http://soa.systinet.hp.com/2009/02/ui/customization\">";

    /**
     * JUnit makes a new test instance per test by default, so each test gets its own context and
     * bean, and setters called on the bean in one test do not carry into the next.
     */
    private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("migration-context.xml");

    private final CustomizationMigrationImpl migration = context.getBean(CustomizationMigrationImpl.class);

    @TempDir
    Path dir;

    @AfterEach
    void close() {
        // Closed after each test, matching the per-instance context above.
        context.close();
    }

    // taxonomy groups

    @Test
    void taxonomyGroupExpandsIntoItsTModelKeys() throws Exception {
        // Group 2 lists two TModel keys and group 3 one, so the check below also shows that only
        // the referenced group is expanded.
        String groups = "<binary-value><value><groups>"
                + "<value><gid>2</gid><taxonomies><TModelKey>uddi:one</TModelKey></taxonomies><taxonomies><TModelKey>uddi:two</TModelKey></taxonomies></value>"
                + "<value><gid>3</gid><taxonomies><TModelKey>uddi:other</TModelKey></taxonomies></value>"
                + "</groups></value></binary-value>";
        Path file = dir.resolve("configuration-properties.xml");
        // The groups go in base64 as a binary element in a named scope, which load decodes into a
        // BinaryValueHolder under that scope rather than among the unscoped properties.
        Files.writeString(file, "<configuration><binary name=\"platform.ui.preferences.taxonomyGroupsPreferences\" scope=\"default/server$serverPreferences\">"
                + Base64.getEncoder().encodeToString(groups.getBytes("UTF-8")) + "</binary></configuration>");
        FileConfiguration configuration = new FileConfiguration(file.toFile());
        configuration.load(new KeepAll());

        // The uiconfig refers to group 2 only; here the loaded configuration is passed instead of
        // null.
        Document d = migrate("x.uiconfig", CUST + "<uiConfiguration><taxonomyGroup>2</taxonomyGroup></uiConfiguration></customization>", configuration);

        // texts joins with single spaces, so this means exactly two taxonomy elements, in the
        // group's order.
        assertEquals("uddi:one uddi:two", texts(d, "taxonomy"));
        assertEquals("visible", texts(d, "visibility"));
    }

    // model changes

    @Test
    void removedColumnsAreCommentedAndRenamedOnesRewritten() throws Exception {
        // The columns hold a prefixed removed property, a removed relation, a column whose every
        // content is removed, and a renamed property; rowId uses a removed property and facet a
        // renamed relation.
        Document d = migrate("x.webui", CUST + "<table>"
                + "<column><content queryColumn=\"a.criticality\"/></column>"
                + "<column><content queryColumn=\"r_consumerContract\"/></column>"
                + "<column><content queryColumn=\"criticality\"/><content queryColumn=\"r_consumerContract\"/></column>"
                + "<column><content queryColumn=\"documentUrl\"/></column>"
                + "<rowId queryColumn=\"criticality\"/><facet queryColumn=\"r_ownedBy\"/>"
                + "</table></customization>");

        // Only the documentUrl column is left, and rowId goes away with its removed property.
        assertEquals(1, d.getElementsByTagName("column").getLength());
        assertEquals("documentLocation", attribute(d, "content", "queryColumn"));
        assertEquals(0, d.getElementsByTagName("rowId").getLength());
        assertEquals("r_owner", attribute(d, "facet", "queryColumn"));
        // All comment text of the document, concatenated in document order.
        String comments = comments(d);
        assertTrue(comments.contains("property criticality is no longer in the model"), comments);
        assertTrue(comments.contains("relation r_consumerContract is no longer in the model"), comments);
        assertTrue(comments.contains("property documentUrl is renamed to documentLocation"), comments);
    }

    @Test
    void criteriaWithRemovedPropertiesAreCommentedAndRenamedOnesRewritten() throws Exception {
        Document d = migrate("x.webui", CUST + "<filter>"
                + "<criteria><parameter>a.criticality</parameter></criteria>"
                + "<criteria><parameter>r_consumerContract</parameter></criteria>"
                + "<criteria><parameter>criticality</parameter><parameter>r_consumerContract</parameter></criteria>"
                + "<criteria><parameter>a.documentUrl</parameter></criteria>"
                + "</filter></customization>");

        // As with the columns, only the criteria with the renamed property is left, and the a.
        // prefix is kept in the rewrite.
        assertEquals(1, d.getElementsByTagName("criteria").getLength());
        assertEquals("a.documentLocation", texts(d, "parameter"));
        assertTrue(comments(d).contains("property documentUrl is renamed to documentLocation"));
    }

    @Test
    void componentsWithRemovedRelationsAreCommentedAndRenamedOnesRewritten() throws Exception {
        // Two components name a removed relation, with and without a prefix; the other two are
        // renamed, the last differing only in letter case.
        Document d = migrate("x.webui", CUST + "<page>"
                + "<component><parameter name=\"relation\">r_consumerContract</parameter></component>"
                + "<component><parameter name=\"relation\">a.r_consumerContract</parameter></component>"
                + "<component><parameter name=\"relation\">r_ownedBy</parameter></component>"
                + "<component><parameter name=\"relation\">r_ProviderOwner</parameter></component>"
                + "</page></customization>");

        assertEquals(2, d.getElementsByTagName("component").getLength());
        assertEquals("r_owner r_providerOwner", texts(d, "parameter"));
        assertTrue(comments(d).contains("the relation of this component is no longer in the model"));
    }

    @Test
    void queriesHaveRenamedNamesRewrittenAndAWarningForRemovedOnes() throws Exception {
        // In a query only the renamed name is rewritten; the removed one stays in the text and a
        // comment warns about it.
        Document d = migrate("x.webui", CUST + "<query>select documentUrl, criticality from a</query></customization>");

        assertEquals("select documentLocation, criticality from a", texts(d, "query"));
        assertTrue(comments(d).contains("uses criticality, which is no longer in the model"), comments(d));
    }

    @Test
    void withoutCommentsRemovedPartsAreDropped() throws Exception {
        // With comments off, the first column, which holds only removed names, is dropped and no
        // comment node is left at all.
        migration.setAddComments(false);
        Document d = migrate("x.webui", CUST + "<table>"
                + "<column><content queryColumn=\"criticality\"/><content queryColumn=\"r_consumerContract\"/></column>"
                + "<column><content queryColumn=\"name\"/></column>"
                + "</table></customization>");

        assertEquals(1, d.getElementsByTagName("column").getLength());
        assertEquals("", comments(d));
    }

    // webui

    @Test
    void webuiGetsTheElementDefinitionsNamespaceAndMappedComponents() throws Exception {
        // The mapping is set on this test's bean only; the root is expected to move to the
        // element-definitions namespace.
        migration.setComponentMapping(Map.of("oldTable", "newTable"));
        Document d = migrate("x.webui", CUST + "<component name=\"oldTable\"/></customization>");

        assertEquals("http://soa.systinet.hp.com/2009/08/ui/element-definitions", d.getDocumentElement().getNamespaceURI());
        assertEquals("newTable", attribute(d, "component", "name"));
    }

    @Test
    void xmlThatCannotBeTransformedMakesTheCallThrow() {
        // The page element is never closed, so the XML is not well-formed and the call throws
        // SAXException.
        assertThrows(SAXException.class, () -> migration.migrateCustomizationXml("x.webui", CUST + "<page></customization>", null));
    }

    // migrate into another folder

    @Test
    void migrateWritesTheOutputAndLeavesTheInput() throws Exception {
        // Input configuration file under in/configuration; out does not exist yet.
        Path input = Files.createDirectories(dir.resolve("in/configuration")).resolve("configuration-properties.xml");
        Files.writeString(input, "<configuration><property name=\"platform.ui.customization.data.home.webui\"><![CDATA["
                + CUST + "<query>select documentUrl from a</query></customization>]]></property></configuration>");
        // Bytes before the run, compared afterwards to show the input file is unchanged.
        byte[] before = Files.readAllBytes(input);

        migration.migrate(dir.resolve("in").toString(), dir.resolve("out").toString());

        assertArrayEquals(before, Files.readAllBytes(input));
        // The output keeps the input's relative path under out.
        assertTrue(Files.readString(dir.resolve("out/configuration/configuration-properties.xml")).contains("select documentLocation from a"));
    }

    @Test
    void migrateLeavesAConfigurationWithoutCustomizationsAlone() throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("in/configuration")).resolve("configuration-properties.xml"),
                "<configuration><property name=\"other\">x</property></configuration>");

        migration.migrate(dir.resolve("in").toString(), dir.resolve("out").toString());

        // With nothing to migrate, no output folder is created at all.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    /**
     * Tests that need no taxonomy group lookup pass no configuration.
     */
    private Document migrate(String property, String xml) throws Exception {
        return migrate(property, xml, null);
    }

    private Document migrate(String property, String xml, FileConfiguration configuration) throws Exception {
        String migrated = migration.migrateCustomizationXml(property, xml, configuration);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI on the root to return the namespace.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(migrated)));
    }

    /**
     * Joins the texts of all elements with the tag in document order, separated by single spaces;
     * the result is empty when none match.
     */
    private static String texts(Document d, String tag) {
        NodeList nl = d.getElementsByTagName(tag);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nl.getLength(); i++) {
            sb.append(i > 0 ? " " : "").append(nl.item(i).getTextContent());
        }
        return sb.toString();
    }

    private static String attribute(Document d, String tag, String name) {
        // Reads only the first element with the tag.
        return ((Element) d.getElementsByTagName(tag).item(0)).getAttribute(name);
    }

    private static String comments(Node n) {
        // Walks the tree depth first, so comment values come out in document order; a node without
        // comments adds nothing.
        StringBuilder sb = new StringBuilder(n.getNodeType() == Node.COMMENT_NODE ? n.getNodeValue() : "");
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            sb.append(comments(c));
        }
        return sb.toString();
    }

    /**
     * Keeps every value, so load drops no property.
     */
    private static class KeepAll implements PropertyFilter {
        public <T> T process(String propertyName, T propertyValue) {
            return propertyValue;
        }
    }
}
