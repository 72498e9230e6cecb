package org.objectweb.jasmine.jade.util;

import java.io.File;

/**
 * File helpers used by the legacy wrappers
 */
public class FileCmd {

    /**
     * @param filename path of the file that must be there
     * @throws JadeException when the file does not exist
     */
    public static void assertFileExists(String filename) throws JadeException {
        // exists() is true for directories as well; only presence is checked.
        if (!new File(filename).exists()) {
            throw new JadeException(new StringBuffer().append("File not found : ").append(filename).toString());
        }
    }

}
