/*
 * Logback filter that, once started, denies events whose level is not in the kept-level list from
 * Logging and passes the rest as neutral.
 */
package com.norrora.commons.log.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.norrora.commons.log.Logging;

import java.util.List;

public class OutFilterStd extends AbstractMatcherFilter {

	@Override
	public FilterReply decide(Object event) {
		Logging.init();

		if (!isStarted()) {
			return FilterReply.NEUTRAL;
		}
		List<Level> eventsToKeep = Logging.getEventsToKeep();
		final LoggingEvent loggingEvent = (LoggingEvent) event;
		// ERROR ranks above WARN, so this reduces to a level below WARN: such events carrying a
		// throwable stay neutral whatever the kept list says.
		if (loggingEvent.getThrowableProxy() != null && !loggingEvent.getLevel().isGreaterOrEqual(Level.ERROR) &&
				!loggingEvent.getLevel().isGreaterOrEqual(Level.WARN)
				)
		{
			return FilterReply.NEUTRAL;
		}

		if (eventsToKeep.contains(loggingEvent.getLevel())) {

			return FilterReply.NEUTRAL;
		} else {
			return FilterReply.DENY;
		}
	}
}
