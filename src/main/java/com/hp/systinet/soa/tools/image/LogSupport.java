package com.hp.systinet.soa.tools.image;

import org.apache.commons.logging.Log;

/**
 * Logging helpers of the image tools.
 */
public class LogSupport {

    /**
     * Logs the failure with its cause.
     */
    public static void error(Log log, Throwable t) {
        log.error(t.toString(), t);
    }
}
