/** Stand-in for the server's io.pelralix.common module. */
module io.pelralix.common {
}
