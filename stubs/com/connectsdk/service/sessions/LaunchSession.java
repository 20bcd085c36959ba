// Stand-in for Connect SDK's LaunchSession: the handle of a media launch on a device.
package com.connectsdk.service.sessions;

public class LaunchSession {
}
