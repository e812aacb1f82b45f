/* Stand-in for the host framework: log helpers that name the calling method from the stack. */
package com.brameto.support;

import com.brameto.support.exceptions.ErrorException;

import java.util.Arrays;

/** Log helpers that find the calling class and method themselves. */
public final class LogUtilities
{
    /** Logs a trace line naming the calling method and its arguments. */
    public static void logFunctionEntrance(ILogger logger, Object... args)
    {
        if (null != logger)
        {
            String[] at = caller();
            logger.logTrace(at[0], at[1], at[2], "Entering with " + Arrays.toString(args));
        }
    }

    /** Logs an error for the calling method. */
    public static void logError(ErrorException e, ILogger logger)
    {
        if (null != logger)
        {
            String[] at = caller();
            logger.logError(at[0], at[1], at[2], e);
        }
    }

    /** Logs an error text for the calling method. */
    public static void logError(String msg, ILogger logger)
    {
        if (null != logger)
        {
            String[] at = caller();
            logger.logError(at[0], at[1], at[2], msg);
        }
    }

    /** @return package, class and method of the first frame outside this class. */
    private static String[] caller()
    {
        StackWalker.StackFrame f = StackWalker.getInstance().walk(s -> s
            .filter(x -> !x.getClassName().equals(LogUtilities.class.getName())).findFirst().get());
        String name = f.getClassName();
        int dot = name.lastIndexOf('.');
        return new String[] { name.substring(0, Math.max(dot, 0)), name.substring(dot + 1), f.getMethodName() };
    }
}
