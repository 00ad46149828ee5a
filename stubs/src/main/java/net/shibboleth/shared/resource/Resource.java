// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.resource;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/** A readable resource. */
public interface Resource {

    /** @return whether the resource is a file */
    boolean isFile();

    /**
     * @return a new stream over the content
     * @throws IOException if it cannot be read
     */
    @Nonnull InputStream getInputStream() throws IOException;

    /** @return a description for messages */
    @Nonnull String getDescription();
}
