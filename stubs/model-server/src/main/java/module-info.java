/** A loopback replacement for the cloud model services. */
module io.pelralix.modelserver {
    requires jdk.httpserver;
    requires com.fasterxml.jackson.databind;

    exports io.pelralix.modelserver;
}
