// Stand-in for an outside library type that is not served here.
package org.opensaml.storage;

/** What a {@link StorageService} can do. */
public interface StorageCapabilities {

    /** @return whether records are kept on the server rather than handed to the client */
    boolean isServerSide();
}
