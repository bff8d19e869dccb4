/*
 * Render modes for the chart. parse maps 1 to TEXTURE and every other integer to SURFACE.
 */
package com.dalvotix.dxcharts;

public enum RenderMode {

    SURFACE, TEXTURE;

    static RenderMode parse(int value) {
        switch (value) {
            case 1:
                return TEXTURE;
            default:
                return SURFACE;
        }
    }
}
