// Stand-in for Connect SDK's Cast discovery provider: only a type to register, no network.
package com.connectsdk.discovery.provider;

public class CastDiscoveryProvider {
}
