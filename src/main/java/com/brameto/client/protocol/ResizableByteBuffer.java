package com.brameto.client.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A little-endian heap byte buffer that grows on put, with the primitive put/get pairs of the
 * wire format. Getters on a short buffer throw BufferUnderflowException.
 */
public class ResizableByteBuffer
{
    private static final int DEFAULT_CAPACITY = 256;

    private ByteBuffer m_buffer;

    /**
     * Creates an empty buffer of the default capacity.
     */
    public ResizableByteBuffer()
    {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates an empty buffer of the given capacity.
     */
    public ResizableByteBuffer(int initialCapacity)
    {
        this(ByteBuffer.allocate(initialCapacity));
    }

    /**
     * Wraps the given heap buffer itself (no copy) and sets its byte order to little-endian.
     */
    public ResizableByteBuffer(ByteBuffer wrapped)
    {
        m_buffer = wrapped.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @return the current backing buffer; it changes when the buffer grows.
     */
    public ByteBuffer getBuffer()
    {
        return m_buffer;
    }

    /**
     * Flips the buffer from writing to reading.
     */
    public void flip()
    {
        m_buffer.flip();
    }

    /**
     * Clears the buffer for writing.
     */
    public void clear()
    {
        m_buffer.clear();
    }

    /**
     * @return whether bytes remain between position and limit.
     */
    public boolean hasRemaining()
    {
        return m_buffer.hasRemaining();
    }

    /**
     * @return the number of bytes between position and limit.
     */
    public int remaining()
    {
        return m_buffer.remaining();
    }

    /**
     * @return the limit.
     */
    public int limit()
    {
        return m_buffer.limit();
    }

    /**
     * @return the position.
     */
    public int position()
    {
        return m_buffer.position();
    }

    /**
     * Sets the position.
     */
    public void position(int position)
    {
        m_buffer.position(position);
    }

    /**
     * Ensures room for the given number of bytes after the position, keeping the content.
     */
    public void allow(int bytes)
    {
        if (m_buffer.remaining() < bytes)
        {
            int capacity = Math.max(m_buffer.capacity() * 2, m_buffer.position() + bytes);
            ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
            grown.put(m_buffer.duplicate().clear()).position(m_buffer.position());
            m_buffer = grown;
        }
    }

    /**
     * Puts the bytes as they are.
     */
    public ResizableByteBuffer put(byte[] bytes)
    {
        allow(bytes.length);
        m_buffer.put(bytes);
        return this;
    }

    /**
     * Puts an unsigned byte.
     */
    public ResizableByteBuffer putUInt8(short value)
    {
        return putSInt8((byte) value);
    }

    /**
     * @return the next unsigned byte.
     */
    public short getUInt8()
    {
        return (short) (m_buffer.get() & 0xFF);
    }

    /**
     * Puts a signed byte.
     */
    public ResizableByteBuffer putSInt8(byte value)
    {
        allow(1);
        m_buffer.put(value);
        return this;
    }

    /**
     * Puts a signed 16-bit value.
     */
    public ResizableByteBuffer putSInt16(short value)
    {
        allow(2);
        m_buffer.putShort(value);
        return this;
    }

    /**
     * @return the next signed 16-bit value.
     */
    public short getSInt16()
    {
        return m_buffer.getShort();
    }

    /**
     * Puts an unsigned 32-bit value (the low 32 bits of the argument).
     */
    public ResizableByteBuffer putUInt32(long value)
    {
        return putSInt32((int) value);
    }

    /**
     * @return the next unsigned 32-bit value.
     */
    public long getUInt32()
    {
        return m_buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Puts a signed 32-bit value.
     */
    public ResizableByteBuffer putSInt32(int value)
    {
        allow(4);
        m_buffer.putInt(value);
        return this;
    }

    /**
     * @return the next signed 32-bit value.
     */
    public int getSInt32()
    {
        return m_buffer.getInt();
    }

    /**
     * Puts a signed 64-bit value.
     */
    public ResizableByteBuffer putSInt64(long value)
    {
        allow(8);
        m_buffer.putLong(value);
        return this;
    }

    /**
     * @return the next signed 64-bit value.
     */
    public long getSInt64()
    {
        return m_buffer.getLong();
    }

    /**
     * Puts an unsigned 32-bit value (the low 32 bits of the argument) in 7-bit groups, low group
     * first, the high bit of a byte set when more follow.
     */
    public ResizableByteBuffer putVarUInt32(long value)
    {
        long rest = value & 0xFFFFFFFFL;
        while (rest >= 0x80)
        {
            putSInt8((byte) (rest | 0x80));
            rest >>>= 7;
        }
        return putSInt8((byte) rest);
    }

    /**
     * @return the next VarUInt32 (at most five bytes are read).
     */
    public long getVarUInt32()
    {
        long value = 0;
        for (int shift = 0; shift < 35; shift += 7)
        {
            byte b = m_buffer.get();
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0)
            {
                break;
            }
        }
        return value & 0xFFFFFFFFL;
    }

    /**
     * Puts a VarUInt32 length and the bytes.
     */
    public ResizableByteBuffer putBytes(byte[] bytes)
    {
        return putVarUInt32(bytes.length).put(bytes);
    }

    /**
     * @return the next VarUInt32-length-prefixed bytes.
     */
    public byte[] getBytes()
    {
        long length = getVarUInt32();
        if (length > m_buffer.remaining())
        {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[(int) length];
        m_buffer.get(bytes);
        return bytes;
    }

    /**
     * Puts a string as VarUInt32 byte length and UTF-8 bytes.
     */
    public ResizableByteBuffer putString(String value)
    {
        return putBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the next VarUInt32-length-prefixed UTF-8 string.
     */
    public String getString()
    {
        return new String(getBytes(), StandardCharsets.UTF_8);
    }
}
