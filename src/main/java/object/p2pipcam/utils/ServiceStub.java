package object.p2pipcam.utils;

import fenzhi.nativecaller.NativeCaller;

/**
 * A screen's link to the device commands. BridgeService hands every device reply to each
 * registered stub through setRecievedMessage; sendMessage sends a JSON command to a device.
 */
public abstract class ServiceStub {

    public abstract void onMessageRecieve(String did, int msgId, String json);

    public void setRecievedMessage(String did, int cmd, String data) {
        onMessageRecieve(did, cmd, data);
    }

    public void sendMessage(String did, int cmd, String json) {
        NativeCaller.IPCNetSendJsonCmd(did, cmd, json);
    }
}
