package com.brameto.client.protocol.slick.column;

import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.exceptions.IncorrectTypeException;

import java.math.BigInteger;

/**
 * One slick column held in memory: filled with put* and written with compress, or read with
 * decompress and walked row by row with move and the getters. A getter or put that does not fit
 * the container's kind throws IncorrectTypeException.
 */
public interface IColumnContainer
{
    /** Moves to the next row; false past the last row. */
    boolean move();

    /** Whether the current row is NULL. */
    boolean isNull();

    /** Reads the column of numberOfRows rows at the buffer's position and moves past it. */
    void decompress(ResizableByteBuffer buf, int numberOfRows);

    /** Writes the rows put so far at the buffer's position, moves past them and empties the container. */
    void compress(ResizableByteBuffer buf);

    /** Appends a NULL row. */
    void putNull();

    /** Appends an integer or boolean (0 / 1) row; unsigned values as their bit pattern. */
    void putLong(long value) throws IncorrectTypeException;

    /** Appends a double row. */
    void putDouble(double value) throws IncorrectTypeException;

    /** Appends a float row. */
    void putFloat(float value) throws IncorrectTypeException;

    /** Appends a character row. */
    void putString(String value) throws IncorrectTypeException;

    /** Appends a binary row. */
    void putBinary(byte[] value) throws IncorrectTypeException;

    /** @return the current row as a boolean. */
    boolean getBoolean() throws IncorrectTypeException;

    /** @return the current row as a double. */
    double getDouble() throws IncorrectTypeException;

    /** @return the current row as a float. */
    float getFloat() throws IncorrectTypeException;

    /** @return the current row as a signed 8-bit value. */
    byte getSInt8() throws IncorrectTypeException;

    /** @return the current row as an unsigned 8-bit value. */
    short getUInt8() throws IncorrectTypeException;

    /** @return the current row as a signed 16-bit value. */
    short getSInt16() throws IncorrectTypeException;

    /** @return the current row as an unsigned 16-bit value. */
    int getUInt16() throws IncorrectTypeException;

    /** @return the current row as a signed 32-bit value. */
    int getSInt32() throws IncorrectTypeException;

    /** @return the current row as an unsigned 32-bit value. */
    long getUInt32() throws IncorrectTypeException;

    /** @return the current row as a signed 64-bit value. */
    long getSInt64() throws IncorrectTypeException;

    /** @return the current row as an unsigned 64-bit value. */
    BigInteger getUInt64() throws IncorrectTypeException;

    /** @return the current row's bytes. */
    byte[] getBinary() throws IncorrectTypeException;

    /** @return the current row as text. */
    String getString() throws IncorrectTypeException;
}
