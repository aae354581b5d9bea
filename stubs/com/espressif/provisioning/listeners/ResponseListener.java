// Stand-in for the ESP provisioning library's listener for a custom endpoint's reply.
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
