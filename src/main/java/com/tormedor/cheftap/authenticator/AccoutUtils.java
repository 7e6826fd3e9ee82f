/*
 * Declares an empty authenticator-package class with no members.
 */
package com.tormedor.cheftap.authenticator;

public class AccoutUtils
{
}
