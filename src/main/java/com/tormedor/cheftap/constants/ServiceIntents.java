/*
 * Action strings for import commands, each prefixed with the app's package; SVC_CANCEL and
 * SVC_CANCEL_IMPORT are two distinct values.
 */
package com.tormedor.cheftap.constants;

public class ServiceIntents
{
    public final static String SVC_IMPORT = "com.tormedor.cheftap.startImport";
    public final static String SVC_CANCEL = "com.tormedor.cheftap.cancelImporter";
    public final static String SVC_CANCEL_IMPORT = "com.tormedor.cheftap.cancelImport";
    public final static String SVC_IS_IMPORTING = "com.tormedor.cheftap.isImporting";
}
