/* Stand-in for the host framework: the error thrown when a value does not have the expected type. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when a value does not have the expected type; the message key is the class name. */
public class IncorrectTypeException extends ErrorException
{
    /** Creates the error with the given text. */
    public IncorrectTypeException(String message)
    {
        super("IncorrectTypeException", message, null);
    }
}
