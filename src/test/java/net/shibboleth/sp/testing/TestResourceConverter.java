package net.shibboleth.sp.testing;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import net.shibboleth.shared.resource.Resource;

/** Adapts a Spring resource to the resource type the components read. */
public final class TestResourceConverter {

    /** Constructor. */
    private TestResourceConverter() {
    }

    /**
     * @param resource Spring resource
     * @return the adapted resource
     */
    @Nonnull public static Resource of(@Nonnull final org.springframework.core.io.Resource resource) {
        return new Resource() {
            public boolean isFile() {
                return resource.isFile();
            }

            public InputStream getInputStream() throws IOException {
                return resource.getInputStream();
            }

            public String getDescription() {
                return resource.getDescription();
            }
        };
    }
}
