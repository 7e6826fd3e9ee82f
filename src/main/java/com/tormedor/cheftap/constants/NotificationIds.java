/*
 * Fixed, distinct ids 0 to 5; on Android, posting a notification with an id already showing
 * replaces it.
 */
package com.tormedor.cheftap.constants;

public class NotificationIds
{
    public final static int NEW_RECIPE = 0;
    public static final int IMPORT_PROGRESS = 1;
    public static final int MESSAGE = 2;
    public static final int BETA_INVITE = 3;
    public static final int NETWORK_ERROR_IMPORT = 4;
    public static final int NETWORK_ERROR_SYNC = 5;
}
