/* Stand-in for the host framework: the error thrown when a statement cannot be parsed. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when a statement cannot be parsed; the message key is the class name. */
public class ParsingException extends ErrorException
{
    /** Creates the error with the given text. */
    public ParsingException(String message)
    {
        super("ParsingException", message, null);
    }
}
