/* Stand-in for the host framework: the error thrown when a property key is not known. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when a property key is not known; the message key is the class name. */
public class BadPropertyKeyException extends ErrorException
{
    /** Creates the error with the given text. */
    public BadPropertyKeyException(String message)
    {
        super("BadPropertyKeyException", message, null);
    }
}
