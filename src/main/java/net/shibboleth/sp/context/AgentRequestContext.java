package net.shibboleth.sp.context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequest;
import net.shibboleth.sp.messaging.RemotedHttpServletResponse;

import org.opensaml.messaging.context.BaseContext;

/**
 * Context for one request from an agent: the agent, the application, the input and output data,
 * and the HTTP request and response the agent remoted, which are built over that data.
 */
public class AgentRequestContext extends BaseContext {

    /** Agent sending the request. */
    @Nullable private Agent agent;

    /** Application the request is for. */
    @Nullable private Application application;

    /** Input data. */
    @Nullable private DDF input;

    /** Output data. */
    @Nonnull private DDF output;

    /** Remoted request over the input. */
    @Nullable private RemotedHttpServletRequest request;

    /** Remoted response over the output. */
    @Nonnull private RemotedHttpServletResponse response;

    /** Constructor. */
    public AgentRequestContext() {
        setOutput(new DDF(null).structure());
    }

    /** @return the agent */
    @Nullable public Agent getAgent() {
        return agent;
    }

    /** @param a the agent */
    public void setAgent(@Nullable final Agent a) {
        agent = a;
    }

    /** @return the application */
    @Nullable public Application getApplication() {
        return application;
    }

    /** @param app the application */
    public void setApplication(@Nullable final Application app) {
        application = app;
    }

    /** @return the input data, held by reference */
    @Nullable public DDF getInput() {
        return input;
    }

    /**
     * Set the input data, and the remoted request over it.
     *
     * @param in the input data
     */
    public void setInput(@Nullable final DDF in) {
        input = in;
        request = in != null ? new RemotedHttpServletRequest(in) : null;
    }

    /** @return the output data, held by reference */
    @Nonnull public DDF getOutput() {
        return output;
    }

    /**
     * Set the output data, and the remoted response over it.
     *
     * @param out the output data
     */
    public void setOutput(@Nonnull final DDF out) {
        output = out;
        response = new RemotedHttpServletResponse(out);
    }

    /** @return the remoted request, or null without input */
    @Nullable public RemotedHttpServletRequest getRemotedHttpServletRequest() {
        return request;
    }

    /** @return the remoted response */
    @Nonnull public RemotedHttpServletResponse getRemotedHttpServletResponse() {
        return response;
    }
}
