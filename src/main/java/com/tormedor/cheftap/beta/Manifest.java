/*
 * Holds the app's custom permission name as a compile-time constant.
 */
package com.tormedor.cheftap.beta;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE    = "com.tormedor.cheftap.beta.permission.C2D_MESSAGE";
	}
}
