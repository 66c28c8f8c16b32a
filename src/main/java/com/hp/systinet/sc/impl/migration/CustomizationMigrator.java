/*
 * Plugs customization XML migration into the image migration framework under the "configuration"
 * image directory. It accepts no command-line options, needs no setup in init, and passes the
 * given directory to the injected migration implementation.
 */
package com.hp.systinet.sc.impl.migration;

import com.hp.systinet.sc.impl.migration.impl.CustomizationMigrationImpl;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.soa.tools.image.migration.Migrator;
import com.hp.systinet.soa.tools.image.migration.MigratorAbstract;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Migrate customization XML files.
 */
@Migrator.ImageDirectory("configuration")
public class CustomizationMigrator extends MigratorAbstract {
    private static Log log = LogFactory.getLog(CustomizationMigrator.class);

    @Autowired
    private CustomizationMigrationImpl customizationMigration;

    public List<Option> getRecognizedOptions() {
        return Collections.EMPTY_LIST;
    }

    public void init(Migrate.Options opts) {
    }

    public boolean migrate(File imageRootDir) {
        try {
            // Input and output are the same path, so the migrated output goes back where it was
            // read from.
            customizationMigration.migrate(imageRootDir.getPath(), imageRootDir.getPath());
            return true;
        } catch (Exception ex) {
            LogSupport.error(log, ex);
            return false;
        }
    }
}
