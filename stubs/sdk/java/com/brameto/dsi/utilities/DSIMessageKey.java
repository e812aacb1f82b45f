/* Stand-in for the host framework: keys of the framework's own message texts (DSIMessages). */
package com.brameto.dsi.utilities;

/** Message keys of the framework bundle com.brameto.dsi.DSIMessages. */
public enum DSIMessageKey
{
    INVALID_PROPKEY,
    INVALID_PROPMAP,
    NOT_IMPLEMENTED
}
