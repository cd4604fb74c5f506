package com.mathworks.jmi;

import com.mathworks.util.Log;

import java.util.Hashtable;

/*
 * Factory for MatlabMCR objects, one per MCR id.
 */
public class MatlabMCRFactory {
    // keyed by MCR id
    private static Hashtable mcrs = new Hashtable(11);
    
       public static synchronized MatlabMCR getForCurrentMCR() {  
        // warn when asked off the MATLAB thread in runtime variant 3
       MatlabMCR m = null;
       // Off the MATLAB thread the instance is still returned. A warning is logged only in runtime
       // variant 3.
       if (!NativeMatlab.nativeIsMatlabThread()) {
           if (Matlab.getRuntimeVariant() == Matlab.STANDALONE) {
               Log.logException(new Exception("Warning: getting a MatlabMCR when not on MATLAB thread."));
           }
       }

       Long id = new Long( NativeMatlab.nativeRetrieveMCRID() );

        try {
            m = (MatlabMCR)mcrs.get(id);
        }
        catch (NullPointerException e) {
            Log.logException(e);
        }
    
        // An instance is created on first request per id and cached in the table from then on.
        // The method is synchronized, so two threads asking for one id get the same instance.
        if (m == null) {
            m = new MatlabMCR();
            mcrs.put(id, m);
        }
        return m;
    }
}
