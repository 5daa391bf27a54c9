/*
 * Typesafe enumeration of audio output routes that mirrors native integer values, from -1 for
 * Unknown to 6 for HDMI. Each constant pairs a display name with its native number; swigValue
 * gives the number and swigToEnum maps a number back to its constant.
 */
package com.lanrodex.sdk.jni;

public final class VxaRenderRoute {
  public final static VxaRenderRoute Unknown = new VxaRenderRoute("Unknown", -1);
  public final static VxaRenderRoute Speakerphone = new VxaRenderRoute("Speakerphone", 0);
  public final static VxaRenderRoute BluetoothSCO = new VxaRenderRoute("BluetoothSCO", 1);
  public final static VxaRenderRoute BluetoothA2DP = new VxaRenderRoute("BluetoothA2DP", 2);
  public final static VxaRenderRoute Wired = new VxaRenderRoute("Wired", 3);
  public final static VxaRenderRoute Earpiece = new VxaRenderRoute("Earpiece", 4);
  public final static VxaRenderRoute USB = new VxaRenderRoute("USB", 5);
  public final static VxaRenderRoute HDMI = new VxaRenderRoute("HDMI", 6);

  public final int swigValue() {
    return swigValue;
  }

  @Override
  public String toString() {
    return swigName;
  }

  public static VxaRenderRoute swigToEnum(int swigValue) {
    // The fast path indexes the array by value, but Unknown at index 0 puts every value one below
    // its index, so lookups fall through to the scan: swigToEnum(3) finds BluetoothA2DP (2) at
    // index 3, rejects it, and returns Wired from index 4.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    // Any value outside -1..6 throws here instead of returning Unknown.
    throw new IllegalArgumentException("No enum " + VxaRenderRoute.class + " with value " + swigValue);
  }

  private VxaRenderRoute(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private VxaRenderRoute(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private VxaRenderRoute(String swigName, VxaRenderRoute swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  /**
   * The array order sets the order in which swigToEnum scans the constants.
   */
  private static VxaRenderRoute[] swigValues = { Unknown, Speakerphone, BluetoothSCO, BluetoothA2DP, Wired, Earpiece, USB, HDMI };
  private static int swigNext = 0;
}
