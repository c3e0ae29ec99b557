// Stands in for the Div kit's ErrorsCollectorEnvironment: keeps the errors handed to it.
package com.yandex.div.data;

import java.util.ArrayList;
import java.util.List;

public class ErrorsCollectorEnvironment {
    public final List<Exception> errors = new ArrayList<>();

    public static void a(ErrorsCollectorEnvironment environment, Exception e) {
        environment.errors.add(e);
    }
}
