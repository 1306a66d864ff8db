/*
 * Forwards logback events to the connected service on a background thread. append queues every
 * event except those from the logger named wire. The thread that start launches takes queued
 * events one at a time and finds the first configured logger-name prefix that matches. An event is
 * sent only if its level reaches that rule's level, so events matching no rule are dropped.
 * Sending also needs WorldManager to report the service connected.
 */
package com.selmero.client.net;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.selmero.client.logic.WorldManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

public class NetAppender extends AppenderBase<ILoggingEvent> {

    public static NetAppender INST;
    BlockingQueue<ILoggingEvent> eventQueue = new LinkedBlockingQueue<>();

    List<Pair<String, Level>> levels = new ArrayList<>();

    public NetAppender() {
        INST = this;
    }

    /**
     * Pairs loggers and levels by index, so levels must have at least as many entries as loggers;
     * logback's Level.toLevel maps an unrecognised name to DEBUG.
     */
    public void setLevels(List<String> loggers, List<String> levels) {
        this.levels = new ArrayList<>();
        for (int i = 0; i < loggers.size(); i++) this.levels.add(Pair.of(loggers.get(i), Level.toLevel(levels.get(i))));
    }

    @Override
    public void start() {
        new Thread(this::processEventLoop, "NetLogAppenderThread").start();
        super.start();
    }

    private void processEventLoop() {
        while (true) {
            try {
                ILoggingEvent event = eventQueue.take();
                // The first prefix match in list order decides. With rules com.selmero at WARN
                // then com at DEBUG, an INFO event from com.selmero.ui matches the first rule and
                // is not sent, and the break keeps it from reaching the second.
                for (Pair<String, Level> level : levels) {
                    if (event.getLoggerName().startsWith(level.getKey())) {
                        if (event.getLevel().isGreaterOrEqual(level.getValue())) {
                            sendLog(event);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ThrowableProxyConverter throwableProxyConverter = new ThrowableProxyConverter() {{
        start();
    }};

    private void sendLog(ILoggingEvent event) {
        if (WorldManager.getInstance().isServiceConnected()) {

            // The converter returns an empty string when the event has no throwable, so the
            // newline is added only when a stack trace follows.
            String s = throwableProxyConverter.convert(event);
            String msg = event.getFormattedMessage() + (s.isEmpty() ? "" : "\n") + s;
            WorldManager.getInstance().getServiceIfc().clientLog(event.getLevel().toString(), event.getLoggerName(), msg);
        }
    }

    @Override
    public void append(ILoggingEvent e) {
        if ("wire".equals(e.getLoggerName())) {
            return;
        }
        eventQueue.add(e);
    }

}
