/*
 * Copies every argument and then every value of a NumericSeriesData into two caller-supplied byte
 * buffers as native-order doubles. Both passes reuse one Java array of at most 8192 doubles,
 * filling it chunk by chunk and bulk-writing each chunk through a double view of the target
 * buffer.
 */
package com.dalvotix.dxcharts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

class FastXYNumericData
{
    private static final int SIZE_OF_DOUBLE = 8;
    private static final int PAGE_SIZE = 4096;
    private static final int MAX_BUFFER_SIZE = 2 * PAGE_SIZE;

    private NumericSeriesData _data;

    public FastXYNumericData(NumericSeriesData data){
        _data = data;
    }
    public void load(ByteBuffer argsBuffer, ByteBuffer valsBuffer, int count){
        argsBuffer.order(ByteOrder.nativeOrder());
        valsBuffer.order(ByteOrder.nativeOrder());

        // The array is count long for small counts and capped at 8192; e.g. count 20000 gives a
        // size of 8192 and chunks of 8192, 8192 and 3616.
        int buffSize = getBufferSize(count);
        double[] buffer = new double[buffSize];

        // walk through arguments
        DoubleBuffer argsDBuffer = argsBuffer.asDoubleBuffer();
        for(int left = count, pos = 0; left > 0; ){
            int argsSize = Math.min(buffSize, left);

            // copy args to direct buffer
            for(int i=0; i<argsSize; i++){
                buffer[i] = _data.getArgument(pos + i);
            }

            // Each put advances the view's position, so chunks land back to back; a buffer with
            // room for fewer than count doubles makes put throw BufferOverflowException.
            argsDBuffer.put(buffer, 0, argsSize);

            pos += argsSize;
            left -= argsSize;
        }

        // walk through values
        DoubleBuffer valsDBuffer = valsBuffer.asDoubleBuffer();
        for(int left = count, pos = 0; left > 0; ){
            int valsSize = Math.min(buffSize, left);

            // copy vals to direct buffer
            for(int i=0; i<valsSize; i++){
                buffer[i] = _data.getValue(pos + i);
            }

            valsDBuffer.put(buffer, 0, valsSize);

            pos += valsSize;
            left -= valsSize;
        }
    }
    private static int getBufferSize(int count) {
        if(count < MAX_BUFFER_SIZE){
            return count;
        }
        return MAX_BUFFER_SIZE;
    }
}
