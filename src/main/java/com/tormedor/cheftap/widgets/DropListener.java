/*
 * A single callback that receives a drop's source and target locations.
 */
package com.tormedor.cheftap.widgets;

public interface DropListener {
    public void onDrop( int[] sourceLocation, int[] targetLocation );
}
