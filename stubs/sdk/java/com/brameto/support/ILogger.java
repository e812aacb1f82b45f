/* Stand-in for the host framework: the logger interface that the data store writes to. */
package com.brameto.support;

import com.brameto.support.exceptions.ErrorException;

import java.util.Locale;

/** A log that takes lines of four levels, each naming package, class and method. */
public interface ILogger
{
    /** Logs an error text. */
    void logError(String pkg, String cls, String method, String msg);

    /** Logs an error. */
    void logError(String pkg, String cls, String method, ErrorException e);

    /** Logs a warning. */
    void logWarning(String pkg, String cls, String method, String msg);

    /** Logs information. */
    void logInfo(String pkg, String cls, String method, String msg);

    /** Logs a trace line. */
    void logTrace(String pkg, String cls, String method, String msg);

    /** Sets the locale the log formats with. */
    void setLocale(Locale locale);
}
