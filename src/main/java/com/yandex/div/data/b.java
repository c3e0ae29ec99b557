package com.yandex.div.data;

import com.yandex.div.json.ParsingErrorLogger;

import logging.TemplateErrorReporter;

/**
 * Plain errors are passed on with the stored environment; template errors with this logger and the
 * card id.
 */
public final class b implements ParsingErrorLogger {

    public final ErrorsCollectorEnvironment a;

    public b(ErrorsCollectorEnvironment environment) {
        this.a = environment;
    }

    @Override
    public final void logError(Exception e) {
        ErrorsCollectorEnvironment.a(a, e);
    }

    @Override
    public void logTemplateError(Exception e, String cardId) {
        TemplateErrorReporter.logTemplateError(this, e, cardId);
    }
}
