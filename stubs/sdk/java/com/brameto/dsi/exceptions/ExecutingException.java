/* Stand-in for the host framework: the error thrown when executing a statement failed. */
package com.brameto.dsi.exceptions;

import com.brameto.support.exceptions.ErrorException;

/** Thrown when executing a statement failed; the message key is the class name. */
public class ExecutingException extends ErrorException
{
    /** Creates the error with the given text. */
    public ExecutingException(String message)
    {
        super("ExecutingException", message, null);
    }
}
