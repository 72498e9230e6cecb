package org.objectweb.jasmine.jade.util;

/**
 * Checked exception raised by the jade utilities
 */
public class JadeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message can be given, so no cause is attached.
     */
    public JadeException(String message) {
        super(message);
    }

}
