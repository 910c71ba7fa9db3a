/*
 * Looks up message texts by key from a resource bundle that is loaded once.
 */
package com.tf.calc.doc;

import java.util.ResourceBundle;

/**
 * The message texts, read from messages.properties beside this class.
 */
public class Messages {

    /**
     * Loaded when the class first initializes; getString throws MissingResourceException for an
     * absent key.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tf.calc.doc.messages");

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
