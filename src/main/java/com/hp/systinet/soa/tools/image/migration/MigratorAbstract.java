package com.hp.systinet.soa.tools.image.migration;

/**
 * Base of the migrators.
 */
public abstract class MigratorAbstract implements Migrator {
}
