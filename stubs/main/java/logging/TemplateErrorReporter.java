// Stands in for the Div kit's template error reporting: passes the error, with its card id, to logError.
package logging;

import com.yandex.div.json.ParsingErrorLogger;

public final class TemplateErrorReporter {
    private TemplateErrorReporter() {
    }

    public static void logTemplateError(ParsingErrorLogger logger, Exception e, String cardId) {
        logger.logError(new Exception("Template error in card " + cardId, e));
    }
}
