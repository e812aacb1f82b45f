/* Stand-in for the host framework: a file log, written only when the setting LogPath names a
   directory; trace lines only when LogLevel is TRACE. */
package com.brameto.dsi.core.impl;

import com.brameto.support.ILogger;
import com.brameto.support.SettingReader;
import com.brameto.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Locale;

/** Appends log lines (time, level, pkg.cls.method, message) to a file in the LogPath directory. */
public class DSILogger implements ILogger
{
    private final Path m_file;
    private final boolean m_trace;
    private Locale m_locale = Locale.getDefault();

    /** Logs to the file of that name in the LogPath directory; without one, logs nothing. */
    public DSILogger(String fileName)
    {
        String dir = SettingReader.readSetting("LogPath");
        m_file = null != dir && Files.isDirectory(Paths.get(dir)) ? Paths.get(dir, fileName) : null;
        m_trace = "TRACE".equalsIgnoreCase(SettingReader.readSetting("LogLevel"));
    }

    @Override
    public void logError(String pkg, String cls, String method, String msg)
    {
        write("ERROR", pkg, cls, method, msg);
    }

    @Override
    public void logError(String pkg, String cls, String method, ErrorException e)
    {
        write("ERROR", pkg, cls, method, "[" + e.getSqlState() + "] " + e.getMessage());
    }

    @Override
    public void logWarning(String pkg, String cls, String method, String msg)
    {
        write("WARNING", pkg, cls, method, msg);
    }

    @Override
    public void logInfo(String pkg, String cls, String method, String msg)
    {
        write("INFO", pkg, cls, method, msg);
    }

    @Override
    public void logTrace(String pkg, String cls, String method, String msg)
    {
        if (m_trace)
        {
            write("TRACE", pkg, cls, method, msg);
        }
    }

    @Override
    public synchronized void setLocale(Locale locale)
    {
        m_locale = locale;
    }

    private synchronized void write(String level, String pkg, String cls, String method, String msg)
    {
        if (null == m_file)
        {
            return;
        }
        String line = String.format(m_locale, "%1$tF %1$tT.%1$tL %2$s %3$s.%4$s.%5$s: %6$s%n",
            new Date(), level, pkg, cls, method, msg);
        try
        {
            Files.write(m_file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            System.err.print(line);
        }
    }
}
