package com.hp.systinet.soa.tools.image.migration;

import com.hp.systinet.soa.tools.image.Migrate;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.apache.commons.cli.Option;

/**
 * Migrates one part of an image.
 */
public interface Migrator {

    /**
     * The image sub-folder that the migrator migrates.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface ImageDirectory {
        String value();
    }

    /**
     * @return the command line options that the migrator takes
     */
    List<Option> getRecognizedOptions();

    void init(Migrate.Options opts);

    /**
     * @return true when the migration succeeded
     */
    boolean migrate(File imageRootDir);
}
