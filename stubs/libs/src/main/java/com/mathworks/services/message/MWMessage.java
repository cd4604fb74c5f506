// Stand-in for the host program's class com.mathworks.services.message.MWMessage:
// a typed message carrying named values, and the handler that gets the reply.
package com.mathworks.services.message;

import java.util.HashMap;
import java.util.Map;

public class MWMessage {
    private final int fType;
    private final Map<String, Object> fData = new HashMap<>();
    private MWHandler fHandler;

    public MWMessage(int type) {
        fType = type;
    }

    public int getType() {
        return fType;
    }

    public synchronized void addInteger(String name, int value) {
        fData.put(name, value);
    }

    public synchronized void addData(String name, Object value) {
        fData.put(name, value);
    }

    public synchronized Object findData(String name) {
        return fData.get(name);
    }

    public synchronized void setHandler(MWHandler handler) {
        fHandler = handler;
    }

    public synchronized MWHandler getHandler() {
        return fHandler;
    }
}
