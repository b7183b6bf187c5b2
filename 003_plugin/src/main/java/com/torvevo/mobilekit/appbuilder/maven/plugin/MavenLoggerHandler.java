package com.torvevo.mobilekit.appbuilder.maven.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.maven.plugin.logging.Log;

/**
 * Passes java.util.logging records to the Maven log at the matching level: SEVERE as error,
 * WARNING as warn, INFO as info and everything finer as debug.
 */
public class MavenLoggerHandler extends Handler
{
	private final Log log;
	
	public MavenLoggerHandler(final Log log)
	{
		this.log = log;
		setFormatter(new SimpleFormatter());
	}
	
	@Override
	public void publish(final LogRecord logRecord)
	{
		// a thrown exception follows the message as its stack trace
		StringWriter message = new StringWriter();
		message.append(getFormatter().formatMessage(logRecord));
		if(logRecord.getThrown() != null)
		{
			message.append(System.lineSeparator());
			logRecord.getThrown().printStackTrace(new PrintWriter(message));
		}
		int level = logRecord.getLevel().intValue();
		if(level >= Level.SEVERE.intValue())
		{
			this.log.error(message.toString());
		}
		else if(level >= Level.WARNING.intValue())
		{
			this.log.warn(message.toString());
		}
		else if(level >= Level.INFO.intValue())
		{
			this.log.info(message.toString());
		}
		else
		{
			this.log.debug(message.toString());
		}
	}
	
	@Override
	public void flush()
	{
	}
	
	@Override
	public void close()
	{
	}
}
