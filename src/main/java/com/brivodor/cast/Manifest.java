/*
 * Holds a permission name string inside a nested permission class.
 */
package com.brivodor.cast;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
	}
}
