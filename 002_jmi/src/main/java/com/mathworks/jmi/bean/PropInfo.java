package com.mathworks.jmi.bean;

import java.beans.PropertyDescriptor;

/**
 * A bean property as handed to the host: its descriptor and the host-side descriptor beside it.
 */
public class PropInfo {
    public final PropertyDescriptor   descriptor;
    public final HGpropertyDescriptor hgDescriptor;

    public PropInfo(PropertyDescriptor descriptor, HGpropertyDescriptor hgDescriptor) {
	this.descriptor   = descriptor;
	this.hgDescriptor = hgDescriptor;
    }
}
