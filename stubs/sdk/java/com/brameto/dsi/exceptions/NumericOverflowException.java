/* Stand-in for the host framework: the error thrown when a number does not fit the target type. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when a number does not fit the target type; the message key is the class name. */
public class NumericOverflowException extends ErrorException
{
    /** Creates the error with the given text. */
    public NumericOverflowException(String message)
    {
        super("NumericOverflowException", message, null);
    }
}
