package com.mathworks.jmi.bean;

/**
 * The opcodes and access flags ListenerClassServer writes into generated adapter classes.
 */
public interface ClassFileConstants {
    int iconst_0      = 3;
    int bipush        = 16;
    int iload         = 21;
    int iload_3       = 29;
    int aload_0       = 42;
    int aload_1       = 43;
    int aload_2       = 44;
    int return_       = 177;
    int invokespecial = 183;

    int ACC_PUBLIC    = 1;
}
