// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.index.codec;

import io.pelralix.core.settings.Setting;

/** A codec that accepts some index settings. */
public interface CodecSettings {

    boolean supports(Setting<?> setting);
}
