/** Stand-in for the server's io.pelralix.common module. */
module io.pelralix.common {
    exports io.pelralix.common;
    exports io.pelralix.common.collect;
    exports io.pelralix.common.lifecycle;
    exports io.pelralix.common.rest;
    exports io.pelralix.common.unit;
    exports io.pelralix.common.util.io;
}
