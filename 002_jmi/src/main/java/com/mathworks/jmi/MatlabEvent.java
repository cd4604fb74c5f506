package com.mathworks.jmi;

/**
 * An event from MATLAB. Types: 1 quitting, 2 interrupt, 3 a reply with status and result.
 */
public class MatlabEvent {
    private int fType;
    private int fStatus;
    private Object fResult;

    public MatlabEvent(int type) {
        fType = type;
    }

    public MatlabEvent(int type, int status, Object result) {
        fType = type;
        fStatus = status;
        fResult = result;
    }

    public int getEventType() {
        return fType;
    }

    public int getStatus() {
        return fStatus;
    }

    public Object getResult() {
        return fResult;
    }
}
