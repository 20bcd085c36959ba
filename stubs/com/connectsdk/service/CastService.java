// Stand-in for Connect SDK's Cast service: only a type to register, no network.
package com.connectsdk.service;

public class CastService extends DeviceService {
}
