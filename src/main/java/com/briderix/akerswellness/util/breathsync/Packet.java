/*
 * Plain data holder for one sensor reading: three colour channel values, a counter, firmware
 * version numbers and two status flags.
 */
package com.briderix.akerswellness.util.breathsync;

public class Packet {
     public int red;
     public int green;
     public int blue;
     public int counter;
     public int firmwareMajor;
     public int firmwareMinor;
     public boolean hardwareFailure;
     public boolean lowBattery;
}
