/* Stand-in for the host framework: the codes of warnings. */
package com.brameto.support;

/** Warning codes. */
public enum WarningCode
{
    GENERAL_WARNING
}
