// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

import java.util.function.Consumer;

/** Builds listeners from functions. */
public final class ActionListenerHelper {

    private ActionListenerHelper() {
    }

    public static <Response> ActionListener<Response> wrap(Consumer<Response> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(Response response) {
                try {
                    onResponse.accept(response);
                } catch (RuntimeException e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
