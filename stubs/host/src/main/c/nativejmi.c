/*
 * Stand-in for the host program's native side of the jmi library (libnativejmi): each native
 * method of NativeMatlab, bean.UDDListener and bean.BeanFinalizeNotifier forwards to the
 * static method of the same name in the host stand-in's Java class standin.Host. A Java
 * exception thrown there stays pending and so passes through to the caller.
 */
#include <jni.h>
#include <stddef.h>

static jclass host;

/* The class is found once and held as a global reference; each method id is kept likewise. */
static jmethodID method(JNIEnv *env, jmethodID *id, const char *name, const char *sig)
{
    if (host == NULL) {
        jclass c = (*env)->FindClass(env, "standin/Host");
        if (c == NULL)
            return NULL;
        host = (jclass)(*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    if (*id == NULL)
        *id = (*env)->GetStaticMethodID(env, host, name, sig);
    return *id;
}

#define CALL(type, name, sig, ...) \
    static jmethodID id; \
    if (method(env, &id, name, sig) == NULL) return 0; \
    return (*env)->CallStatic##type##Method(env, host, id, ##__VA_ARGS__)

#define CALL_VOID(name, sig, ...) \
    static jmethodID id; \
    if (method(env, &id, name, sig) == NULL) return; \
    (*env)->CallStaticVoidMethod(env, host, id, ##__VA_ARGS__)

#define NM(name) JNICALL Java_com_mathworks_jmi_NativeMatlab_##name
#define UL(name) JNICALL Java_com_mathworks_jmi_bean_UDDListener_##name

JNIEXPORT jlong NM(nativeRetrieveMCRID)(JNIEnv *env, jclass c)
{ CALL(Long, "nativeRetrieveMCRID", "()J"); }

JNIEXPORT jobject NM(nativeThreadMessage)(JNIEnv *env, jobject self, jobject message)
{ CALL(Object, "nativeThreadMessage", "(Ljava/lang/Object;)Ljava/lang/Object;", message); }

JNIEXPORT void NM(nativeThreadRequest)(JNIEnv *env, jobject self, jlong mcr, jboolean interactive)
{ CALL_VOID("nativeThreadRequest", "(JZ)V", mcr, interactive); }

JNIEXPORT void NM(nativeMessageReceived)(JNIEnv *env, jobject self, jobject message, jlong mcr)
{ CALL_VOID("nativeMessageReceived", "(Ljava/lang/Object;J)V", message, mcr); }

JNIEXPORT jboolean NM(nativeIsMatlabThread)(JNIEnv *env, jclass c)
{ CALL(Boolean, "nativeIsMatlabThread", "()Z"); }

JNIEXPORT void NM(restoreMatlabWindows)(JNIEnv *env, jclass c)
{ CALL_VOID("restoreMatlabWindows", "()V"); }

JNIEXPORT void NM(disableMatlabWindows)(JNIEnv *env, jclass c)
{ CALL_VOID("disableMatlabWindows", "()V"); }

JNIEXPORT void NM(nativeKillSplashScreen)(JNIEnv *env, jclass c)
{ CALL_VOID("nativeKillSplashScreen", "()V"); }

JNIEXPORT void NM(nativeLabCmdWinSetup)(JNIEnv *env, jclass c, jobject out, jobject err)
{ CALL_VOID("nativeLabCmdWinSetup", "(Ljava/io/Writer;Ljava/io/Writer;)V", out, err); }

JNIEXPORT void NM(nativeLabCmdWinRemove)(JNIEnv *env, jclass c)
{ CALL_VOID("nativeLabCmdWinRemove", "()V"); }

JNIEXPORT jboolean NM(ProcessExposeEvents)(JNIEnv *env, jclass c)
{ CALL(Boolean, "ProcessExposeEvents", "()Z"); }

JNIEXPORT jboolean NM(ProcessPendingEvents)(JNIEnv *env, jclass c)
{ CALL(Boolean, "ProcessPendingEvents", "()Z"); }

JNIEXPORT jboolean NM(MatlabWait)(JNIEnv *env, jclass c)
{ CALL(Boolean, "MatlabWait", "()Z"); }

JNIEXPORT void NM(MatlabNotify)(JNIEnv *env, jclass c)
{ CALL_VOID("MatlabNotify", "()V"); }

JNIEXPORT jboolean NM(useJava)(JNIEnv *env, jclass c, jint level)
{ CALL(Boolean, "useJava", "(I)Z", level); }

JNIEXPORT jboolean NM(wasJavaLevelRequested)(JNIEnv *env, jclass c, jint level)
{ CALL(Boolean, "wasJavaLevelRequested", "(I)Z", level); }

JNIEXPORT jint NM(platformIndex)(JNIEnv *env, jclass c, jlong checksum)
{ CALL(Int, "platformIndex", "(J)I", checksum); }

JNIEXPORT jstring NM(GetMatlabVersion)(JNIEnv *env, jclass c)
{ CALL(Object, "GetMatlabVersion", "()Ljava/lang/String;"); }

JNIEXPORT void NM(postUserEventToMatlab)(JNIEnv *env, jclass c, jint event, jlong index)
{ CALL_VOID("postUserEventToMatlab", "(IJ)V", event, index); }

JNIEXPORT void NM(nativeDisplayAboutBox)(JNIEnv *env, jclass c, jlong mcr)
{ CALL_VOID("nativeDisplayAboutBox", "(J)V", mcr); }

JNIEXPORT void UL(directConstructListener)(JNIEnv *env, jobject self, jobjectArray containers,
                                           jobjectArray sources, jstring event, jboolean autoDestroy)
{
    CALL_VOID("directConstructListener",
              "(Lcom/mathworks/jmi/bean/UDDListener;[Lcom/mathworks/jmi/bean/UDDObject;"
              "[Lcom/mathworks/jmi/bean/UDDObject;Ljava/lang/String;Z)V",
              self, containers, sources, event, autoDestroy);
}

JNIEXPORT void UL(directDisposeListener)(JNIEnv *env, jobject self, jlong listener)
{ CALL_VOID("directDisposeListener", "(Lcom/mathworks/jmi/bean/UDDListener;J)V", self, listener); }

JNIEXPORT void UL(directEnableListener)(JNIEnv *env, jobject self, jlong listener, jboolean enabled)
{
    CALL_VOID("directEnableListener", "(Lcom/mathworks/jmi/bean/UDDListener;JZ)V",
              self, listener, enabled);
}

JNIEXPORT jboolean UL(directIsListenerEnabled)(JNIEnv *env, jobject self, jlong listener)
{ CALL(Boolean, "directIsListenerEnabled", "(Lcom/mathworks/jmi/bean/UDDListener;J)Z", self, listener); }

JNIEXPORT void JNICALL Java_com_mathworks_jmi_bean_BeanFinalizeNotifier_nativeBeanCollected(
    JNIEnv *env, jclass c, jint bean)
{ CALL_VOID("nativeBeanCollected", "(I)V", bean); }
