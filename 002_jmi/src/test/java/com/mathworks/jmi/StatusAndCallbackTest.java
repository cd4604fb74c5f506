package com.mathworks.jmi;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StatusAndCallbackTest {

    // J5: the fields of a 32-bit status word; the top bit and bit 23 belong to no field.
    @Test
    public void decodesStatusWord() {
        int status = 0x95820101;
        assertEquals(Matlab.HG_FIGURE_CREATED | Matlab.HG_CALLBACK_RUNNING, Matlab.getHGStatus(status));
        assertEquals(16, Matlab.getProfilerStatus(status));
        assertEquals(Matlab.RUNTIME_ERROR, Matlab.getExecutionStatus(status));
        assertEquals(Matlab.DEBUG_PROMPT, Matlab.getInputRequester(status));
        assertEquals(Matlab.INCOMPLETE_CODE_BLOCK, Matlab.getCodeBlockStatus(status));
        assertEquals(Matlab.NO_PROMPT, Matlab.getInputRequester(0x0000FF00));
    }

    // J8: every listener gets the data, last added first (the order of EventListenerList);
    // a removed one gets nothing.
    @Test
    public void postsToDelayedListenersInOrder() {
        final List<String> got = new ArrayList<String>();
        Callback callback = new Callback();
        Callback.DelayedListener first = new Callback.DelayedListener() {
            public void delayed(Object data) { got.add("first:" + data); }
        };
        callback.addDelayedListener(first);
        callback.addDelayedListener(new Callback.DelayedListener() {
            public void delayed(Object data) { got.add("second:" + data); }
        });
        callback.postCallback("a");
        callback.removeDelayedListener(first);
        callback.postCallback();
        assertEquals(Arrays.asList("second:a", "first:a", "second:null"), got);
        assertEquals(1, callback.getListenerCount());
    }
}
