/* Stand-in for the host framework: the kinds of error an ExceptionBuilder can create. */
package com.brameto.support.exceptions;

/** The kind of a general error; FEATURE_NOT_IMPLEMENTED gives SQLSTATE "HYC00". */
public enum ExceptionType
{
    DEFAULT,
    FEATURE_NOT_IMPLEMENTED
}
