/* Stand-in for the host framework: receives the warnings the data store posts. */
package com.brameto.support;

/** Receives warnings. */
public interface IWarningListener
{
    /** Takes one warning. */
    void postWarning(Warning w);
}
