// Stand-in for the host program's class com.mathworks.services.message.MWHandler:
// receives the reply to an MWMessage.
package com.mathworks.services.message;

public abstract class MWHandler {
    public void messageReceived(MWMessage message) {
    }
}
