// Stands in for Capacitor's annotation on the methods that the web layer calls.
package com.getcapacitor;

/**
 * Not kept at run time, unlike Capacitor's.
 */
public @interface PluginMethod {
}
