// Stand-in for the server's type of the same name; the server is not part of this build.
package org.opensearch.rest;

/** Dispatches REST requests to handlers; passed to plug-ins, not called. */
public class RestController {
}
