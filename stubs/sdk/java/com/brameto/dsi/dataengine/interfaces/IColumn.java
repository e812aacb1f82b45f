/* Stand-in for the host framework: a result column. */
package com.brameto.dsi.dataengine.interfaces;

import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.support.exceptions.ErrorException;

/** A column of a result set. */
public interface IColumn
{
    /** @return the column name. */
    String getName();

    /** @return the column type. */
    TypeMetadata getTypeMetadata() throws ErrorException;
}
