// Stand-in for Connect SDK's command error: the stand-in device fails only a connect while it is
// not reachable.
package com.connectsdk.service.command;

public class ServiceCommandError {
}
