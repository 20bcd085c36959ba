// Stand-in for Connect SDK's DeviceService: only the type and its PairingType.
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType {
        NONE
    }
}
