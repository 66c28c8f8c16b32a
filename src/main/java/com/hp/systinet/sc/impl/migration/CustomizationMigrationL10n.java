/*
 * Supplies localized customization-migration messages by overriding bundle lookup so that messages
 * load from a resource bundle in this class's own package.
 */
package com.hp.systinet.sc.impl.migration;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

/**
 * L10N class for customization migration.
 */
public class CustomizationMigrationL10n extends L10n
{
    private static final long serialVersionUID = -8037355746778383520L;

    /**
     * The base name is the package name plus ".messages", so the properties files must sit in this
     * package.
     */
    final private static String bundle = CustomizationMigrationL10n.class.getPackage().getName() + ".messages";

    public CustomizationMigrationL10n(String key)
    {
        super(key);
    }

    public CustomizationMigrationL10n(String key,Object location)
    {
        // Wraps the single location value in a one-element argument array.
        super(key,new Object[] {location});
    }

    protected ResourceBundle getBundle(Locale locale) throws MissingResourceException {
		return ResourceBundle.getBundle(bundle, locale);
	}

}
