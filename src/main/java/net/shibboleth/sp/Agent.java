package net.shibboleth.sp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;

/**
 * An agent (web-server module) sending requests, with the settings that govern them.
 */
public class Agent {

    /** Agent ID. */
    @Nonnull @NotEmpty private final String id;

    /** Whether POST data may be preserved for this agent. */
    private boolean supportsPostPreservation;

    /** Most characters of POST data preserved; 0 or less for no limit. */
    private long postLimit;

    /** Character encoding of the agent's data. */
    @Nonnull private Charset characterEncoding;

    /**
     * Constructor.
     *
     * @param agentId agent ID
     */
    public Agent(@Nonnull @NotEmpty final String agentId) {
        id = Constraint.isNotNull(StringSupport.trimOrNull(agentId), "Agent ID cannot be null or empty");
        characterEncoding = StandardCharsets.UTF_8;
    }

    /** @return the agent ID */
    @Nonnull @NotEmpty public String getId() {
        return id;
    }

    /** @return whether POST data may be preserved for this agent */
    public boolean isSupportsPostPreservation() {
        return supportsPostPreservation;
    }

    /** @param flag whether POST data may be preserved for this agent */
    public void setSupportsPostPreservation(final boolean flag) {
        supportsPostPreservation = flag;
    }

    /** @return most characters of POST data preserved; 0 or less for no limit */
    public long getPostLimit() {
        return postLimit;
    }

    /** @param limit most characters of POST data preserved; 0 or less for no limit */
    public void setPostLimit(final long limit) {
        postLimit = limit;
    }

    /** @return character encoding of the agent's data */
    @Nonnull public Charset getCharacterEncoding() {
        return characterEncoding;
    }

    /** @param charset character encoding of the agent's data, null for UTF-8 */
    public void setCharacterEncoding(@Nullable final Charset charset) {
        characterEncoding = charset != null ? charset : StandardCharsets.UTF_8;
    }
}
