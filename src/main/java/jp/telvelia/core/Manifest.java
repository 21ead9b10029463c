/*
 * Exposes the C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package jp.telvelia.core;

/**
 * Export Manifest as Class
 */
public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.cyvenor.analytics.unity.permission.C2D_MESSAGE";
	}
}
