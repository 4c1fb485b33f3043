/*
 * Exposes one permission name as a string constant inside a nested permission class.
 */
package com.soltedex.dvguide;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.soltedex.dvguide.permission.C2D_MESSAGE";
	}
}
