/** Stand-in for the server's io.pelralix.core module. */
module io.pelralix.core {
    requires com.fasterxml.jackson.databind;

    exports io.pelralix.core.common.io.stream;
    exports io.pelralix.core.xcontent;
}
