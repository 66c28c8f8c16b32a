/*
 * Runs Migrate.run end to end on a temporary image folder and checks the exit code. The first test
 * writes three customization properties into the image's configuration file and lets the run
 * rewrite that file in place. It then reloads the file and checks the renamed and added
 * properties. The second test leaves the file out and expects failure.
 */
package com.hp.systinet.soa.tools.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrateTest {

    /**
     * Customization property names are this prefix plus a view name and a file kind.
     */
    private static final String DATA = "platform.ui.customization.data.";

    @TempDir
    Path image;

    @Test
    void migratesTheCustomizationsOfAnImage() throws Exception {
        Path file = Files.createDirectories(image.resolve("configuration")).resolve("configuration-properties.xml");
        String customization = "<customization xmlns=\"http://soa.systinet.hp.com/2009/02/ui/customization\">";
        Files.writeString(file, "<configuration>"
                + "<property name=\"" + DATA + "analyst.uiconfig\"><![CDATA[" + customization
                + "<uiConfiguration><title>Mine</title></uiConfiguration></customization>]]></property>"
                + "<property name=\"" + DATA + "partner.home.webui\"><![CDATA[" + customization + "<page/></customization>]]></property>"
                + "<property name=\"" + DATA + "shared.webui\"><![CDATA[" + customization + "<page/></customization>]]></property>"
                + "</configuration>");

        assertEquals(0, Migrate.run(new String[] {image.toString()}));

        FileConfiguration saved = new FileConfiguration(file.toFile());
        saved.load(new KeepAll());
        // Reloading with a filter that keeps every value lets getProperty see the unscoped
        // properties as saved.
        String analyst320 = (String) saved.getProperty(DATA + "analyst320.uiconfig");
        assertTrue(analyst320.contains("<title>Mine</title>") && analyst320.contains("<visibility>visible</visibility>"), analyst320);
        assertTrue(((String) saved.getProperty(DATA + "partner320.uiconfig")).contains("<visibility>visible</visibility>"));
        assertTrue(((String) saved.getProperty(DATA + "partner320.home.webui")).contains("<page/>"));
        // partner.home.webui is gone under its old name, while shared.webui, which names no view,
        // keeps its name.
        assertNull(saved.getProperty(DATA + "partner.home.webui"));
        assertTrue(((String) saved.getProperty(DATA + "shared.webui")).contains("<page/>"));
        // Both views also keep a uiconfig under the old name with customizable visibility, though
        // the input had no partner.uiconfig.
        for (String view : new String[] {"analyst", "partner"}) {
            assertTrue(((String) saved.getProperty(DATA + view + ".uiconfig")).contains("<visibility>customizable</visibility>"));
        }
    }

    @Test
    void failsWhenTheImageHasNoConfigurationFile() throws Exception {
        Files.createDirectories(image.resolve("configuration"));
        // The arguments are valid here, so exit code 1 can only come from a migrator reporting
        // failure.
        assertEquals(1, Migrate.run(new String[] {image.toString()}));
    }

    private static class KeepAll implements PropertyFilter {
        public <T> T process(String propertyName, T propertyValue) {
            return propertyValue;
        }
    }
}
