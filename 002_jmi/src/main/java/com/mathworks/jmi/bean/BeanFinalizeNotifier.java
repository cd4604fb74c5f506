package com.mathworks.jmi.bean;

/**
 * The value MatlabBeanInterface keeps beside each bean in its weak table. Once the bean is
 * collected the entry goes, and finalizing this notifier tells the host the bean index is free.
 */
class BeanFinalizeNotifier {
    private int fIndex;

    BeanFinalizeNotifier(int beanIndex) {
	fIndex = beanIndex;
    }

    public int getIndex() {
	return fIndex;
    }

    private static native void nativeBeanCollected(int beanIndex);

    protected void finalize() {
	nativeBeanCollected(fIndex);
    }
}
