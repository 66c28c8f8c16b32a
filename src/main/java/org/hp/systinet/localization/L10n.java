package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized message: a key of a resource bundle and the arguments of its text.
 */
public abstract class L10n implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final List<Object> args = new ArrayList<Object>();

    protected L10n(String key) {
        this.key = key;
    }

    protected L10n(String key, Object[] args) {
        this(key);
        this.args.addAll(Arrays.asList(args));
    }

    /**
     * Adds the next argument.
     */
    public L10n arg(Object arg) {
        args.add(arg);
        return this;
    }

    /**
     * @return the bundle text of the key for the default locale, formatted with the arguments
     */
    public String getString() {
        return MessageFormat.format(getBundle(Locale.getDefault()).getString(key), args.toArray());
    }

    protected abstract ResourceBundle getBundle(Locale locale) throws MissingResourceException;
}
