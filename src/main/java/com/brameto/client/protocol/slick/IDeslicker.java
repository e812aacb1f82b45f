package com.brameto.client.protocol.slick;

import com.brameto.client.protocol.ResizableByteBuffer;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.support.exceptions.ErrorException;

import java.util.List;

/**
 * Reads the rows of slick blocks.
 */
public interface IDeslicker
{
    /** Moves to the next row of the loaded block; false past its last row. */
    boolean move();

    /** Decodes the current row into one DataWrapper per column. */
    void deslickRow(List<DataWrapper> row) throws ErrorException;

    /** @return the zero-based current row, -1 before the first. */
    int getCurrentRow();

    /** @return the number of rows of the loaded block. */
    int getNumRows();

    /** Loads the slick block at the buffer's position. */
    void load(ResizableByteBuffer data) throws ErrorException;

    /** Forgets the loaded rows. */
    void clear();
}
