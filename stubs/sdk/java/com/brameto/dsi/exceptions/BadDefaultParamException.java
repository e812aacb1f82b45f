/* Stand-in for the host framework: the error thrown when a parameter value or default cannot be used. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when a parameter value or default cannot be used; the message key is the class name. */
public class BadDefaultParamException extends ErrorException
{
    /** Creates the error with the given text. */
    public BadDefaultParamException(String message)
    {
        super("BadDefaultParamException", message, null);
    }
}
