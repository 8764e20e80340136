/*
 * Defines the package-specific C2D_MESSAGE permission name as a constant.
 */
package com.calvotor.worldchain;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.calvotor.worldchain.permission.C2D_MESSAGE";
	}
}
