package com.yandex.div.data;

import com.yandex.div.json.ParsingErrorLogger;

/**
 * Plain errors are passed on with the stored environment; template errors take the interface's default
 * way, on to logError.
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
    public void logTemplateError(Exception e, String templateId) {
        ParsingErrorLogger.super.logTemplateError(e, templateId);
    }
}
