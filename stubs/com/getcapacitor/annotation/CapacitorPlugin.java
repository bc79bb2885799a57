// Stands in for Capacitor's annotation: the name the web layer calls the plug-in by.
package com.getcapacitor.annotation;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
	String name();
}
