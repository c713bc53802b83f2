package com.elbelio.smi.cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per trace record: time, level, thread, source method and the message with its
 * parameters filled in, followed by the stack trace of an attached throwable.
 */
public class HitachiTraceFormatter extends Formatter
{
	private static final String NL = System.lineSeparator();

	@Override
	public String format(LogRecord record)
	{
		StringBuilder sb = new StringBuilder(160);
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		sb.append(" [").append(Thread.currentThread().getName()).append("] ");
		if (null != record.getSourceClassName())
		{
			sb.append(record.getSourceClassName()).append('.').append(record.getSourceMethodName()).append(": ");
		}
		sb.append(formatMessage(record)).append(NL);
		if (null != record.getThrown())
		{
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw))
			{
				record.getThrown().printStackTrace(pw);
			}
			sb.append(sw);
		}
		return sb.toString();
	}
}
