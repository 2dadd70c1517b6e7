/*
 * Holds int identifiers for XML resources as static fields; the private constructor prevents any
 * instance.
 */
package com.callevex.ai.puzzle;

public final class R$xml {
    public static int backup_rules = 2132082688;
    public static int data_extraction_rules = 2132082690;
    public static int filepaths = 2132082691;
    public static int network_security_config = 2132082695;

    private R$xml() {
    }
}
