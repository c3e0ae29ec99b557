// Stands in for the Div kit's ParsingErrorLogger.
package com.yandex.div.json;

public interface ParsingErrorLogger {
    void logError(Exception e);

    void logTemplateError(Exception e, String cardId);
}
