// Stand-in for the Epson ePOS2 SDK class com.epson.epsonio.usb.RingBuffer (the ePOS2 SDK is not served by
// any registry), as StreamReadThread uses it: a thread-safe ring buffer of bytes. enqueue takes all of the
// bytes or throws IllegalArgumentException when they do not fit; dequeue returns how many bytes it copied.
package com.epson.epsonio.usb;

public class RingBuffer {
    private final byte[] data;
    private int head; // next byte to read
    private int size; // bytes held

    public RingBuffer(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        data = new byte[capacity];
    }

    public synchronized void enqueue(byte[] src, int offset, int length) {
        if (src == null || offset < 0 || length < 0 || offset + length > src.length) throw new IllegalArgumentException();
        if (length > data.length - size) throw new IllegalArgumentException("buffer full");
        int tail = (head + size) % data.length;
        int first = Math.min(length, data.length - tail);
        System.arraycopy(src, offset, data, tail, first);
        System.arraycopy(src, offset + first, data, 0, length - first);
        size += length;
    }

    public synchronized int dequeue(byte[] dst, int offset, int length) {
        if (dst == null || offset < 0 || length < 0 || offset + length > dst.length) throw new IllegalArgumentException();
        int n = Math.min(length, size);
        int first = Math.min(n, data.length - head);
        System.arraycopy(data, head, dst, offset, first);
        System.arraycopy(data, 0, dst, offset + first, n - first);
        head = (head + n) % data.length;
        size -= n;
        return n;
    }
}
