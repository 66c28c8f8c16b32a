/*
 * Migrates stored UI customization properties from a server image's configuration file into an
 * exported copy, rewriting each customization XML document on the way. The Spring container calls
 * afterPropertiesSet, which fills two lookup tables (names to remove and old-to-new names to
 * replace) from a bundled model-changes resource and compiles a generic XSLT; every later call
 * depends on these tables, that transformer and the injected mappings. migrate loads the
 * properties, supplies bundled defaults for old views that had no stored uiconfig, renames keys of
 * the configured views and passes each XML through migrateCustomizationXml. That method runs the
 * XSLT, comments out or rewrites DOM elements that refer to removed or replaced names, adjusts
 * visibility and taxonomy data, and returns text with namespace and component-name substitutions.
 * Property filters then drop the discarded keys when the file is saved.
 */
package com.hp.systinet.sc.impl.migration.impl;

import com.hp.systinet.configuration.BinaryValueHolder;
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.migration.model.xmlbeans.ModelChangesDocumentBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.sc.impl.migration.CustomizationMigration;
import com.hp.systinet.sc.impl.migration.CustomizationMigrationL10n;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.filters.StringInputStream;
import org.apache.xmlbeans.XmlException;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomizationMigrationImpl implements CustomizationMigration, InitializingBean {

    /**
     * Namespace of customization documents; new visibility and taxonomy elements are created in
     * it, and in ".webui" results it is textually swapped for WEBUI_XMLNS.
     */
    private static final String CUST_XMLNS = "http://soa.systinet.hp.com/2009/02/ui/customization";

    private static final String WEBUI_XMLNS = "http://soa.systinet.hp.com/2009/08/ui/element-definitions";

    /**
     * Prefix of customization data keys; keys are built as prefix + view + suffix, e.g.
     * "platform.ui.customization.data.analyst.uiconfig".
     */
    private static final String PROP_PREFIX = "platform.ui.customization.data.";

    /**
     * A view is treated as in use when any key is listed under PROP_PREFIX + view; its uiconfig is
     * then migrated and finally overwritten with the bundled default for that view.
     */
    private static final String[] OLD_VIEWS = {"analyst", "partner"};
    
    private static Log log = LogFactory.getLog(CustomizationMigrationImpl.class);

    /**
     * Value renames applied as the last step of migrateCustomizationXml; it is iterated directly,
     * so it must be injected before that method runs.
     */
    private Map<String,String> componentMapping;

    /**
     * Keys dropped twice: removed from the loaded configuration and filtered out again by
     * PropertyRemoveFilter on save.
     */
    private Set<String> propertiesToRemove;

    /**
     * When false, transformToComment only detaches nodes marked for removal and inserts no
     * explanatory comments.
     */
    private boolean addComments = true;

    /**
     * The constant name is part of the localization keys, e.g. "remove.PROPERTY" or
     * "replace.RELATION".
     */
    private static enum PROPERTY_TYPE {
        PROPERTY, RELATION
    }

    /**
     * View names whose keys migrateKey renames by appending "320" to the view segment.
     */
    private Set<String> views;

    /**
     * Removed model name to its kind; filled only from top-level model-change entries.
     */
    private Map<String, PROPERTY_TYPE> toRemove;

    /**
     * Obsolete model name to its successor name and kind; the first registration of a name wins.
     */
    private Map<String, Pair<String,PROPERTY_TYPE>> toReplace;

    /**
     * Compiled once in afterPropertiesSet and reused by every migrateCustomizationXml call.
     */
    private Transformer trans;

    /**
     * Must complete before migrate or migrateCustomizationXml, because both read toRemove,
     * toReplace and trans created here.
     */
    public void afterPropertiesSet() throws Exception {
        toRemove = new HashMap<String, PROPERTY_TYPE>();
        toReplace = new HashMap<String, Pair<String,PROPERTY_TYPE>>();
        InputStream is = ClassLoader
                .getSystemResourceAsStream("com/hp/systinet/soa/platform/migration/modelChanges.xml");
        ModelChangesDocumentBean.ModelChanges modelChanges = ModelChangesDocumentBean.Factory.parse(is)
                .getModelChanges();
        is.close();
        // Top-level entries are processed first with remove=true; artifact entries pass false, so
        // inside an artifact only obsoletedBy counts and a removed flag is ignored. Because
        // already-known names are skipped, a top-level decision is never overridden by an artifact
        // entry.
        processRelations(modelChanges.getRelationshipArray(), true);
        processProperties(modelChanges.getPropertyArray(), true);
        for (TArtifactActionBean artifact : modelChanges.getArtifactArray()) {
            processRelations(artifact.getRelationshipArray(), false);
            processProperties(artifact.getPropertyArray(), false);
        }
        // Put after all processing, so this rename replaces any entry the resource made for the
        // same name.
        toReplace.put("r_ProviderOwner", new Pair<String, PROPERTY_TYPE>("r_providerOwner", PROPERTY_TYPE.RELATION));

        TransformerFactory factory = TransformerFactory.newInstance();
        // The stylesheet comes from this class's loader, unlike the model changes above, which use
        // the system class loader.
        InputStreamReader isr = new InputStreamReader(CustomizationMigrationImpl.class.getClassLoader().getResourceAsStream("transformation/generictransformation.xsl"), "UTF-8");
        trans = factory.newTransformer(new StreamSource(isr));
        // The reader can be closed here because newTransformer has already read the stylesheet
        // into the compiled transformer.
        isr.close();
    }

    /**
     * For each property definition not yet in either map: with a removed marker and remove=true it
     * goes to toRemove; otherwise, with obsoletedBy it maps to the successor's sdmName. If both
     * markers are present and remove is true, removal wins; with remove false the successor is
     * used.
     */
    private void processProperties(TPropertyDefinitionActionBean[] properties, boolean remove) {
        for (TPropertyDefinitionActionBean property : properties) {
            String sdmName = property.getSdmName();
            if (!toRemove.containsKey(sdmName) && !toReplace.containsKey(sdmName)) {
                if (property.getRemoved() != null && remove) {
                    toRemove.put(sdmName, PROPERTY_TYPE.PROPERTY);
                } else if (property.getObsoletedBy() != null) {
                    toReplace.put(sdmName, new Pair<String, PROPERTY_TYPE>(property.getObsoletedBy().getSdmName(), PROPERTY_TYPE.PROPERTY));
                }
            }
        }
    }

    /**
     * Same selection as processProperties, applied to relationships and recorded with kind
     * RELATION.
     */
    private void processRelations(TRelationshipActionBean[] relations, boolean remove) {
        for (TRelationshipActionBean relation : relations) {
            String sdmName = relation.getSdmName();
            if (!toRemove.containsKey(sdmName) && !toReplace.containsKey(sdmName)) {
                if (relation.getRemoved() != null && remove) {
                    toRemove.put(sdmName, PROPERTY_TYPE.RELATION);
                } else if (relation.getObsoletedBy() != null) {
                    toReplace.put(sdmName, new Pair<String, PROPERTY_TYPE>(relation.getObsoletedBy().getSdmName(), PROPERTY_TYPE.RELATION));
                }
            }
        }
    }


    public void migrate(String image, String exportDirectory) throws TransformerException, IOException, ParserConfigurationException, SAXException, XmlException {

        // Reads from the image and later saves to exportDirectory at the same relative path.
        FileConfiguration fileConfiguration = new FileConfiguration(new File(image+"/configuration/configuration-properties.xml"));

        // The identity filter keeps every value as loaded.
        fileConfiguration.load(VoidPropertyFilter.instance);
        Set<String> custProps = fileConfiguration.listProperties("platform.ui.customization");
        Set<String> localPropsToRemove = new HashSet<String>();
        // With no customization keys nothing is written, so no file is created under
        // exportDirectory.
        if (custProps.isEmpty()) {
            return;
        }

        // old uiconfigs - in the case they were not modified
        Collection<String> oldViews = new ArrayList<String>();
        for(String view : OLD_VIEWS) {
            // check old views for - platform.ui.customization.data.X.uiconfig
            Set<String> viewCust = fileConfiguration.listProperties(PROP_PREFIX+view);
            if (!viewCust.isEmpty()) { // old view was used
                oldViews.add(view);
            }
        }

        //which unmodified configs can be added to configuration
        Map<String,String> additionalProperties = new HashMap<String,String>();
        for(String view : oldViews) {
            String uiconfig = (String) fileConfiguration.getProperty(PROP_PREFIX+view+".uiconfig");
            // No stored uiconfig means the shipped one was never changed; the bundled "<view>320"
            // copy stands in for it and its key joins custProps so the loop below migrates it like
            // a stored one.
            if (uiconfig == null) {
                //prop not there, was not modified, imported unmodified view
                InputStream is = CustomizationMigrationImpl.class.getClassLoader().getResourceAsStream("customization/store/data/"+view+"320/uiconfig.xml");
                additionalProperties.put(PROP_PREFIX+view+".uiconfig", isToStr(is));
                custProps.add(PROP_PREFIX+view+".uiconfig");
            }
        }

        // For example, with views {"analyst"}, "platform.ui.customization.data.analyst.uiconfig"
        // becomes "platform.ui.customization.data.analyst320.uiconfig" and holds the migrated XML.
        for(String custProp : custProps) {
            String newKey = migrateKey(custProp);
            String custXml = additionalProperties.get(custProp); //added old unmodified
            if (custXml == null) { //exists in config.
                custXml = (String) fileConfiguration.getProperty(custProp);
            }
            String transformedXml = migrateCustomizationXml(custProp, custXml, fileConfiguration);
            // A renamed key is also recorded locally so the save filter drops the old key even if
            // removeProperty left a trace of it.
            if (!newKey.equals(custProp)) {
                fileConfiguration.removeProperty(custProp);
                localPropsToRemove.add(custProp);
            }
            fileConfiguration.setProperty(newKey, transformedXml);
        }

        // Each used old view gets the current bundled uiconfig under its original key, marked
        // "customizable".
        for (String view : oldViews) {
            InputStream is = CustomizationMigrationImpl.class.getClassLoader().getResourceAsStream("customization/store/data/"+view+"/uiconfig.xml");
            Document d = xmlToDocument(isToStr(is));
            appendVisibility("customizable", d);
            String uiconfKey = PROP_PREFIX+view+".uiconfig";
            fileConfiguration.setProperty(uiconfKey,
                    xmlToString(d)
            );
            // The key was just set again, so it must leave the local removal set or the save
            // filter would drop the new value.
            localPropsToRemove.remove(uiconfKey);
        }

        removeProperties(fileConfiguration);

        // Save order matters: the shared removals are applied first, then the filter drops both
        // the shared and the per-run keys from the written file.
        fileConfiguration.save(new File(exportDirectory+"/configuration/configuration-properties.xml"), new PropertyRemoveFilter(localPropsToRemove));
    }

    /**
     * Migrates customization xml and returns the new string
     *
     * @param custProp - property name used for log prints
     * @param custXml - customization xml
     * @param fileConfiguration - optional parameter, required only for webui uiconfigs
     * @return the migrated customization xml
     */
    public String migrateCustomizationXml(String custProp, String custXml, FileConfiguration fileConfiguration) throws ParserConfigurationException, SAXException, IOException, TransformerException, TransformerConfigurationException, TransformerFactoryConfigurationError {
        // The group id is read from the original XML, before the stylesheet runs; -1 means no
        // taxonomy group.
        int gid = -1; // for webui migration
        if (custProp.endsWith(".uiconfig")) {
            gid = getGid(custXml);
        }
        // Sized to the input, since the transformed XML is expected to be of similar length.
        StringWriter sw = new StringWriter(custXml.length());
        try {
            // On a transform error the original XML is written to the buffer instead, so the DOM
            // steps below still run on the untransformed text.
            trans.transform(new StreamSource(new StringInputStream(custXml, "UTF-8")), new StreamResult(sw));
        } catch (TransformerException e) {
            log.error("Unable to transform customization XML "+custProp+"("+e.getLocalizedMessage()+")");
            sw.write(custXml);
        }

        String transformedXml = sw.toString();

        Document d = xmlToDocument(transformedXml);

        // Taxonomy elements are added only when a group id was found and a configuration was
        // passed; a null configuration skips this step.
        if (gid > -1 && fileConfiguration != null) {
           addTaxonomyGroup(getTModelKeys(fileConfiguration, gid), d);
        }

        applyModelChanges(d, custProp);

        if (custProp.endsWith(".uiconfig")) { // add visibility
            appendVisibility("visible", d);
        }

        transformedXml = xmlToString(d);

        // Plain text substitution over the serialized document, so every occurrence of the
        // customization namespace becomes the web UI namespace.
        if (custProp.endsWith(".webui")) {
            // replace default xmlns 
            transformedXml = transformedXml.replaceAll(CUST_XMLNS, WEBUI_XMLNS);
        }

        // UI components mapping
        for(Map.Entry<String, String> mapping : componentMapping.entrySet()) {
            // Only values wrapped in double quotes are matched, e.g. an attribute value equal to a
            // key; keys are used as regular expressions.
            transformedXml = transformedXml.replaceAll("\""+mapping.getKey()+"\"", "\""+mapping.getValue()+"\"");
        }

        return transformedXml;
    }

    /**
     * Overwrites the text of the first visibility element, or appends a new one as the last child
     * of the first uiConfiguration element.
     */
    private void appendVisibility(String visibility, Document d) {
        NodeList nl = d.getElementsByTagName("visibility");
        if (nl.getLength() > 0) {
            nl.item(0).getFirstChild().setNodeValue(visibility);
        } else {
            // append new visibility to file
            Element v = d.createElementNS(CUST_XMLNS, "visibility");
            Node n = d.createTextNode(visibility);
            v.appendChild(n);
            d.getElementsByTagName("uiConfiguration").item(0).appendChild(v);
        }
    }

    /**
     * Runs the queryColumn passes first, then criteria, relation parameters and query text. A node
     * already detached by an earlier pass makes transformToComment do nothing. For "content" a
     * removal climbs to a rowPreview or column ancestor; rowId and facet pass no parent names, so
     * the element itself is commented out.
     */
    private void applyModelChanges(Document d, String custId) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        NodeList nl = d.getElementsByTagName("content");
        processQueryColumn(d, nl, new String[]{"rowPreview","column"});
        nl = d.getElementsByTagName("rowId");
        processQueryColumn(d, nl, new String[]{});
        nl = d.getElementsByTagName("facet");
        processQueryColumn(d, nl, new String[]{});
        nl = d.getElementsByTagName("criteria");
        processCriteria(d, nl);
        nl = d.getElementsByTagName("parameter");
        processParameterRelation(d, nl, custId);
        nl = d.getElementsByTagName("query");
        processDqlQueries(d, nl, custId);
    }

    /**
     * Handles only parameters whose name attribute is "relation". A removed relation comments out
     * the whole enclosing component; a replaced one gets a comment before it and the first match
     * in its text is rewritten, e.g. "x.r_ProviderOwner" becomes "x.r_providerOwner".
     */
    private void processParameterRelation(Document d, NodeList nl, String custId) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        nl = copyOf(nl);
        for(int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.hasAttributes() && n.getAttributes().getNamedItem("name") != null && n.getAttributes().getNamedItem("name").getNodeValue().equals("relation")) {
                String relation = cropToProperty(n.getFirstChild().getNodeValue());
                if (toRemove.containsKey(relation)) {
                    transformToComment(new CustomizationMigrationL10n("remove.PARAMETER").getString(), findParent("component", n), d, true);
                    // filter should be already removed no need for modification.
                } else if (toReplace.containsKey(relation)) {
                    transformToComment(new CustomizationMigrationL10n("replace.PARAMETER").getString(), n, d, false);
                    n.getFirstChild().setNodeValue(n.getFirstChild().getNodeValue().replaceFirst(relation, toReplace.get(relation).getFirst()));
                }
            }
        }
    }

    /**
     * No copy of the list is needed here: only comment nodes are inserted, and a tag-name list
     * contains elements only.
     */
    private void processDqlQueries(Document d, NodeList nl, String custId) {
        for(int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // warning comment for queries using removed relation
            // log message for all queries using removed relation
            String query = n.getFirstChild().getNodeValue();
            for(Map.Entry<String,Pair<String, PROPERTY_TYPE>> replace : toReplace.entrySet()) {
                // Word boundaries restrict the rename to whole names: "r_ProviderOwner" is
                // rewritten, but "r_ProviderOwnerX" is not.
                query = query.replaceAll("\\b" + replace.getKey() + "\\b", replace.getValue().getFirst());
            }
            // Removed names are only reported, by a comment placed before the query and a log
            // warning; the query text itself is left using them. The check is a plain substring
            // match.
            for(String remove : toRemove.keySet()) {
                if (query.contains(remove)) { // not customization xml -> remove won't work :(
                    // warning comment
                    String warning = new CustomizationMigrationL10n("dqlWarn").arg(query).arg(custId).arg(remove).getString();
                    Node c = d.createComment(warning);
                    n.getParentNode().insertBefore(c, n);
                    log.warn(warning);
                }
            }
            n.getFirstChild().setNodeValue(query);
        }
    }

    /**
     * Each criteria element is judged by the text of every parameter descendant. A removed name
     * comments out the whole criteria; a replaced one inserts a comment before it and rewrites
     * that parameter's text. After a removal, later parameters find the criteria detached and
     * transformToComment returns early.
     */
    private void processCriteria(Document d, NodeList nl) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        nl = copyOf(nl);
        for(int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element e = (Element) n;
                NodeList pnl = e.getElementsByTagName("parameter");
                for (int j = 0; j < pnl.getLength(); j++) {
                    Node par = pnl.item(j);
                    String property = cropToProperty(par.getFirstChild().getNodeValue());

                    if (toRemove.containsKey(property)) {
                        //transform to comment n
                        transformToComment(new CustomizationMigrationL10n("remove."+toRemove.get(property)).arg(property).getString(), n, d, true);
                    } else if (toReplace.containsKey(property)) {
                        //add comment before n
                        transformToComment(new CustomizationMigrationL10n("replace."+toReplace.get(property).getSecond()).arg(property).arg(toReplace.get(property).getFirst()).getString(), n, d, false);
                        par.getFirstChild().setNodeValue(par.getFirstChild().getNodeValue().replaceAll(property, toReplace.get(property).getFirst()));
                    }
                }
            }
        }
    }

    /**
     * Reads each node's queryColumn attribute and crops it to the bare name. A removed name
     * comments out the first matching ancestor in parents, or the node itself. A replaced name
     * sets the whole attribute to the successor, so "a.oldName.kind" becomes just "newName".
     */
    private void processQueryColumn(Document d, NodeList nl, String[] parents) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        nl = copyOf(nl);
        for(int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NamedNodeMap attribs = n.getAttributes();
            if (attribs != null && attribs.getNamedItem("queryColumn") != null) {
                String qCVal = attribs.getNamedItem("queryColumn").getNodeValue();
                qCVal = cropToProperty(qCVal);
                if (toRemove.containsKey(qCVal)) {
                    Node parent = findFirstParent(n, parents);
                    transformToComment(new CustomizationMigrationL10n("remove."+toRemove.get(qCVal)).arg(qCVal).getString(), parent, d, true);
                } else if (toReplace.containsKey(qCVal)) {
                    transformToComment(new CustomizationMigrationL10n("replace."+toReplace.get(qCVal).getSecond()).arg(qCVal).arg(toReplace.get(qCVal).getFirst()).getString(), n, d, false);
                    attribs.getNamedItem("queryColumn").setNodeValue(toReplace.get(qCVal).getFirst());
                }
            }
        }
    }

    /** A copy of a live node list, which does not shrink when its nodes are replaced. */
    private NodeList copyOf(NodeList nl) {
        final List<Node> nodes = new ArrayList<Node>();
        for(int i = 0; i < nl.getLength(); i++) {
            nodes.add(nl.item(i));
        }
        return new NodeList() {
            public Node item(int index) {
                return nodes.get(index);
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }

    /**
     * Names are tried in array order and the first one with any matching ancestor wins, not the
     * nearest ancestor. Falls back to n itself, so the caller always gets a node.
     */
    private Node findFirstParent(Node n, String[] parents) {
        Node parent = null;
        for(int j=0; j< parents.length; j++) {
            parent = findParent(parents[j], n);
            if (parent != null) {
                break;
            }
        }
        if (parent == null) {
            parent = n;
        }
        return parent;
    }

    /**
     * Keeps the segment between the first and last dot: "a.b.c" gives "b", "a.b.c.d" gives "b.c",
     * "a.b" gives "b" and "b" stays "b".
     */
    private String cropToProperty(String qCVal) {
        if (qCVal.indexOf(".") > -1) {
            if (qCVal.indexOf(".") != qCVal.lastIndexOf(".")) { // expanded queryColumn.kind => crop the kind;
                qCVal = qCVal.substring(qCVal.indexOf(".")+1, qCVal.lastIndexOf("."));
            } else {
                qCVal = qCVal.substring(qCVal.indexOf(".")+1);
            } // else queryColumn.sdm_name (crop first part) - rewrite it
        }
        return qCVal;
    }

    /**
     * Walks up to the nearest ancestor whose node name equals parentName; returns null once the
     * document root is passed without a match.
     */
    private Node findParent(String parentName, Node n) {
        Node parent = n.getParentNode();
        while (parent != null) {
            if (parentName.equals(parent.getNodeName())) {
                return parent;
            }
            parent = parent.getParentNode();
        }
        return parent;
    }

    /**
     * The comment holds the message, a newline and the serialized node, wrapped in literal CDATA
     * markers as plain comment text. With removeOriginal the node is swapped for the comment;
     * otherwise the comment is inserted before the node, which stays.
     */
    private void transformToComment(String comment, Node n, Document d, boolean removeOriginal) throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        if (n.getParentNode() == null) { // already detached by an earlier step
            return;
        }
        if (!addComments) {
            if (removeOriginal) {
                n.getParentNode().removeChild(n);
            }
            return;
        }
        Node c = d.createComment("<![CDATA["+comment+"\n"+ xmlToString(n)+"\n\n]]>");
        if (removeOriginal) {
            n.getParentNode().replaceChild(c, n);
        } else {
            n.getParentNode().insertBefore(c, n);
        }
    }

    /**
     * Shares the same injected set that PropertyRemoveFilter checks when migrate saves.
     */
    private void removeProperties(FileConfiguration fileConfiguration) {
        fileConfiguration.removeProperties(propertiesToRemove);
    }

    /**
     * Appends one taxonomy element per key, in the order given, to the first uiConfiguration
     * element.
     */
    private void addTaxonomyGroup(Collection<String> tModelKeys, Document d) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        Node uiConfiguration = d.getElementsByTagName("uiConfiguration").item(0);
        for(String tModelKey : tModelKeys) {
            Element e = d.createElementNS(CUST_XMLNS, "taxonomy");
            Node n = d.createTextNode(tModelKey);
            e.appendChild(n);
            uiConfiguration.appendChild(e);
        }
    }

    private Document xmlToDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        InputSource is = new InputSource(new StringReader(xml));
        return isToDocument(is);
    }

    /**
     * Namespace awareness lets namespaced DOM lookups and the elements created with CUST_XMLNS
     * match the parsed content.
     */
    private Document isToDocument(InputSource is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // no external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        return builder.parse(is);
    }

    /**
     * Uses a fresh identity transformer, not trans, so serializing a document or a single node
     * never reapplies the migration stylesheet.
     */
    private String xmlToString(Node d) throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        Source source = new DOMSource(d);
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult(stringWriter);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.transform(source, result);
        return stringWriter.getBuffer().toString();
    }

    /**
     * Returns -1 when no taxonomyGroup element exists at that path; otherwise its text is parsed
     * as an int, and non-numeric text throws NumberFormatException.
     */
    private int getGid(String uiconfig) throws ParserConfigurationException, SAXException, IOException, TransformerException {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // no external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document d = builder.parse(new InputSource(new StringReader(uiconfig)));
      Node taxonomyGroup = XPathAPI.selectSingleNode(d, "/customization/uiConfiguration/taxonomyGroup");
      if (taxonomyGroup == null) return -1;
      return Integer.parseInt(taxonomyGroup.getFirstChild().getNodeValue());
    }
    
    /**
     * Reads the raw binary value of the taxonomy group preferences in the server preferences scope
     * and parses its bytes as XML. It then selects the taxonomies of the group whose gid child
     * equals gid, e.g. gid='3' for 3, and collects each TModelKey text. If no group matches, the
     * list is empty.
     */
    private Collection<String> getTModelKeys(FileConfiguration fileConfiguration, int gid) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        BinaryValueHolder taxGroups = (BinaryValueHolder) fileConfiguration.getUnprocessedProperty(new GetCommand(ConfigurationScopeFactory.instance().getCurrentDomainUserScope("server$serverPreferences"), "platform.ui.preferences.taxonomyGroupsPreferences"));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document d = builder.parse(new InputSource(new ByteArrayInputStream(taxGroups.getBytes())));

        NodeList taxonomies = XPathAPI.selectNodeList(d, "/binary-value/value/groups/value[gid='"+gid+"']/taxonomies");
        Collection<String> tModelKeys = new ArrayList<String>();
        for(int i = 0; i < taxonomies.getLength(); i++) {
            Node tModelKey = XPathAPI.selectSingleNode(taxonomies.item(i),"TModelKey");
            tModelKeys.add(tModelKey.getFirstChild().getNodeValue());
        }
        return tModelKeys;
    }

    /**
     * The first view in set iteration order whose prefix matches wins; the test is a plain text
     * prefix, and only the first occurrence is rewritten.
     */
    private String migrateKey(String key) {
        for(String view : views) {
            if (key.startsWith(PROP_PREFIX+view)) {
                return key.replaceFirst(PROP_PREFIX+view, PROP_PREFIX+view+"320");
            }
        }
        return key;
    }

    /**
     * Each line is re-terminated with "\n", so line endings become LF and the result always ends
     * with a newline when there is any input. The stream is closed even if reading fails.
     */
    private String isToStr(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }
        return sb.toString();
    }

    /**
     * Injected value renames used by migrateCustomizationXml.
     */
    public void setComponentMapping(Map<String, String> componentMapping) {
        this.componentMapping = componentMapping;
    }

    /**
     * Identity filter passed to load so that no property is altered or skipped.
     */
    private static class VoidPropertyFilter implements PropertyFilter {
        private static VoidPropertyFilter instance = new VoidPropertyFilter();

        public <T> T process(String propertyName, T propertyValue) {
            return propertyValue;
        }
    }

    /**
     * Non-static, because it also reads the outer propertiesToRemove set.
     */
    private class PropertyRemoveFilter implements PropertyFilter {
        private Collection<String> localPropertiesToRemove;

        public PropertyRemoveFilter(Collection<String> localPropertiesToRemove) {
            this.localPropertiesToRemove = localPropertiesToRemove;
        }

        /**
         * Returns null for a key in either the injected set or the per-run set from migrate, and
         * the value unchanged otherwise.
         */
        public <T> T process(String propertyName, T propertyValue) {
            if (CustomizationMigrationImpl.this.propertiesToRemove.contains(propertyName) || localPropertiesToRemove.contains(propertyName)) {
                return null;
            }
            return propertyValue;
        }
    }

    /**
     * Keys removed in removeProperties and filtered again on save.
     */
    public void setPropertiesToRemove(Set<String> propertiesToRemove) {
        this.propertiesToRemove = propertiesToRemove;
    }

    /**
     * Switches the explanatory comments produced by transformToComment on or off.
     */
    public void setAddComments(boolean addComments) {
        this.addComments = addComments;
    }

    /**
     * View names whose keys migrateKey renames; they must be set before migrate runs.
     */
    public void setViews(Set<String> views) {
        this.views = views;

    }
}
