/* Stand-in for the host framework: creates ErrorExceptions whose texts come from a properties
   bundle, parameters filled in with MessageFormat. */
package com.brameto.support.exceptions;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Creates errors from message keys; the text of a key comes from a resource bundle. */
public class ExceptionBuilder
{
    private final ResourceBundle m_bundle;

    /** Loads the properties bundle with the given base name. */
    public ExceptionBuilder(String bundleBaseName)
    {
        m_bundle = ResourceBundle.getBundle(bundleBaseName);
    }

    /** Creates the error of a key without parameters. */
    public ErrorException createGeneralException(String key)
    {
        return create(key, "HY000", null);
    }

    /** Creates the error of a key with one parameter ({0}). */
    public ErrorException createGeneralException(String key, String param)
    {
        return create(key, "HY000", null, param);
    }

    /** Creates the error of a key with parameters {0}, {1}, ... */
    public ErrorException createGeneralException(String key, String[] params)
    {
        return create(key, "HY000", null, params);
    }

    /** Creates the error of a key caused by another error, whose message is {0}. */
    public ErrorException createGeneralException(String key, Throwable cause)
    {
        return create(key, "HY000", cause, messageOf(cause));
    }

    /** Creates the error of a key with {0} = param and {1} = the message of the cause. */
    public ErrorException createGeneralException(String key, String param, Throwable cause)
    {
        return create(key, "HY000", cause, param, messageOf(cause));
    }

    /** Creates the error of a key of the given kind (FEATURE_NOT_IMPLEMENTED: SQLSTATE "HYC00"). */
    public ErrorException createGeneralException(String key, ExceptionType type)
    {
        return create(key, ExceptionType.FEATURE_NOT_IMPLEMENTED == type ? "HYC00" : "HY000", null);
    }

    private ErrorException create(String key, String sqlState, Throwable cause, String... params)
    {
        String text;
        if (m_bundle.containsKey(key))
        {
            text = MessageFormat.format(m_bundle.getString(key), (Object[]) params);
        }
        else
        {
            text = 0 == params.length ? key : key + ": " + String.join(", ", params);
        }
        return new ErrorException(key, sqlState, 0, text, cause);
    }

    private static String messageOf(Throwable cause)
    {
        return null == cause.getMessage() ? cause.toString() : cause.getMessage();
    }
}
