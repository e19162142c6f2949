/** Stand-in for the server's io.pelralix.common module. */
module io.pelralix.common {
    exports io.pelralix.common.lifecycle;
    exports io.pelralix.common.rest;
}
