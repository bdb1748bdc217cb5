/*
 * Holds one public, mutable vendor name, initially "GOOGLE".
 */
package app.util;

public abstract class Vendor {

    public static String vendor = "GOOGLE";
}
