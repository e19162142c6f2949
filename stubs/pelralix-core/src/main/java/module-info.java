/** Stand-in for the server's io.pelralix.core module. */
module io.pelralix.core {
    exports io.pelralix.core.common.io.stream;
}
