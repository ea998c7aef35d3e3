/** Stand-in for the video engine's resolution type (the engine can't be had here). */
package com.ss.ttvideoengine;

public class Resolution {
    public static final Resolution SuperHigh = new Resolution();
}
