/*
 * Lets a caller of the Wi-Fi setting dialog learn whether to try the connection again or give up.
 */
package com.tormedor.cheftap.comms;

public interface NetworkManagerCallback {
    void retryConnection();


    void cancel();
}
