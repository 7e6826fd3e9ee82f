/*
 * Numbers each bubble edit mode from 0 to 4; every value is distinct.
 */
package com.tormedor.cheftap.constants;

public class BubbleEditModes
{
    public final static int RAW = 0;
    public final static int DELETE = 1;
    public final static int ADD = 2;
    public final static int CATEGORIZE = 3;
    public final static int SPLIT = 4;
}
