/*
 * Wraps a native sound-stretch object held as a pointer handle, forwards file processing to
 * wrapperJNI, and frees native memory on delete or finalization when it owns it.
 */
package org.norletra.jni;

public class SoundStretch {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  /**
   * With cMemoryOwn false, delete only clears the pointer and never frees the native object.
   */
  public SoundStretch(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(SoundStretch obj) {
    // A null wrapper yields 0, so native calls receive a null handle.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  // Frees the native object only when this wrapper owns it, then clears the pointer.
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wrapperJNI.delete_SoundStretch(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public SoundStretch() {
    // Creates a new native object that this wrapper owns.
    this(wrapperJNI.new_SoundStretch(), true);
  }

  public void process(String inFilename, String outFilename, float tempoDelta, float pitchDelta, float rateDelta) {
    // Uses the current pointer, which is 0 after delete.
    wrapperJNI.SoundStretch_process(swigCPtr, this, inFilename, outFilename, tempoDelta, pitchDelta, rateDelta);
  }

}
