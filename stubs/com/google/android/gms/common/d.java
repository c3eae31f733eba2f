/*
 * Stand-in for Google Play services' "not available" exception, under the shrunk name an
 * obfuscated app build gives it; no registry serves it.
 */
package com.google.android.gms.common;

public class d extends Exception {
}
