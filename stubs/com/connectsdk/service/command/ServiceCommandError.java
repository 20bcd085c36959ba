// Stand-in for Connect SDK's command error: the stand-in device never fails a command.
package com.connectsdk.service.command;

public class ServiceCommandError {
}
