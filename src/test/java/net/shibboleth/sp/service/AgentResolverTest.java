/*
 * Checks that an AgentResolver built from Spring XML finds agents by credential ID, and that the
 * resulting agents and applications carry the expected defaults, inherited settings and
 * relying-party overrides. Each test builds a fresh reloadable service through getResolver, which
 * always loads the system agents file before the test's own file, and keeps it in the shared
 * resolver field until tearDown destroys it. resolveAgent borrows the service's component for one
 * lookup. resolveRelyingParty wraps a relying-party ID in a ProfileRequestContext so that an
 * Application can be queried as a resolver. The nested initializer puts sp.properties into the
 * environment before the parent context is refreshed.
 */
package net.shibboleth.sp.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.test.PreferFileSystemContextLoader;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.relyingparty.RelyingPartyConfiguration;
import net.shibboleth.profile.relyingparty.VerifiedProfileCriterion;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.net.IPRange;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.service.ServiceableComponent;
import net.shibboleth.shared.spring.config.IdentifiableBeanPostProcessor;
import net.shibboleth.shared.spring.service.ReloadableSpringService;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.BasicApplication;
import net.shibboleth.sp.agent.resolver.AgentResolver;
import net.shibboleth.sp.criteria.AgentCredentialCriterion;

import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.criterion.ProfileRequestContextCriterion;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mock.env.MockPropertySource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.testng.AbstractTestNGSpringContextTests;
import org.springframework.test.context.web.WebAppConfiguration;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/** Agent resolver tests. */
@ContextConfiguration(locations = {"/net/shibboleth/sp/service/utility.xml"},
            initializers = {AgentResolverTest.TestContextInitializer.class},
            loader = PreferFileSystemContextLoader.class)
@WebAppConfiguration
public class AgentResolverTest extends AbstractTestNGSpringContextTests {

    /** Resolver. */
    private ReloadableSpringService<AgentResolver> resolver;
    
    // Runs after every test method. The null check covers a test that failed before getResolver
    // returned, and nulling the field keeps one test's destroyed service from reaching the next
    // test.
    @AfterMethod public void tearDown() {
        if (resolver != null) {
            resolver.destroy();
            resolver = null;
        }
    }
    
    @Test public void testBasic() throws ComponentInitializationException, ResolverException {
        resolver = getResolver("/net/shibboleth/idp/module/conf/sp/agents.xml");
        
        // A credential ID with no matching agent makes resolveSingle return null rather than
        // throw.
        Assert.assertNull(resolveAgent("localhost"));
        
        final Agent agent = resolveAgent("testsp.example.org");
        assert agent != null;
        validateDefaults(agent, "https://sp.example.org");

        // The expected credentials hold a single entry whose key is null and whose value is the
        // credential string. HashMap accepts the null key, so map equality compares that entry
        // directly.
        Map<String,String> creds = new HashMap<>();
        creds.put(null, "foo");
        
        Assert.assertEquals(agent.getCredentials(), creds);
        Assert.assertEquals(agent.getId(), "testsp.example.org");
    }
    
    @Test public void testLoader() throws ComponentInitializationException, ResolverException {
        resolver = getResolver("/net/shibboleth/idp/module/conf/sp/agents.xml");

        // The lookup key and the agent ID differ here: credential "sa-flatfile" resolves to an
        // agent whose ID is "flatfile.example.org", and the credential value comes back as
        // "sa-flatfile".
        final Agent agent = resolveAgent("sa-flatfile");
        assert agent != null;
        validateDefaults(agent, "https://flatfile.example.org/sp");
        
        Map<String,String> creds = new HashMap<>();
        creds.put(null, "sa-flatfile");
        
        Assert.assertEquals(agent.getCredentials(), creds);
        Assert.assertEquals(agent.getId(), "flatfile.example.org");
    }

    @Test public void testInheritance() throws ComponentInitializationException, ResolverException {
        resolver = getResolver("/net/shibboleth/idp/module/conf/sp/agents-inheritance.xml");
        
        final Agent agent = resolveAgent("inherit.example.org");
        assert agent != null;

        Map<String,String> creds = new HashMap<>();
        creds.put(null, "foo");
        
        Assert.assertEquals(agent.getCredentials(), creds);
        Assert.assertEquals(agent.getId(), "inherit.example.org");
        // The five applications are exactly the ones fetched below: default, override1, override2,
        // override-inherit-issuer and override-null-authority.
        Assert.assertEquals(agent.getApplications().size(), 5);
        
        // The configured /16 range replaces the two loopback ranges that validateDefaults expects
        // when nothing is set.
        Assert.assertEquals(agent.getAllowedAddressRanges(), 
                CollectionSupport.singletonList(IPRange.parseCIDRBlock("192.168.0.0/16")));
        
        Application app = agent.getApplication("default");
        assert app != null;
        
        Assert.assertEquals(app.getApplicationId(), "default");
        Assert.assertEquals(app.getAuthenticatingAuthority(null), "https://example.org/idp");
        Assert.assertEquals(app.getSessionInitiators(null), CollectionSupport.singletonList("SAML"));
        Assert.assertEquals(app.getTokenConsumers(null), CollectionSupport.singletonList("SAML"));
        
        // The issuer and profile checks run only when the application is a BasicApplication; other
        // implementations skip them without failing.
        if (app instanceof BasicApplication basic) {
            Assert.assertEquals(basic.getIssuer(null), "https://example.org/sp");
            Assert.assertTrue(basic.getProfileConfigurations(null).isEmpty());
        }
        
        // assertSame shows that a relying party with no specific entry resolves to the application
        // object itself, so the application serves as its own default RelyingPartyConfiguration.
        RelyingPartyConfiguration rpc = resolveRelyingParty(app, "https://idp.example.org");
        Assert.assertSame(app, rpc);
        
        // The "/override" relying party resolves to a separate configuration whose issuer,
        // override3, differs from the application's own issuer.
        rpc = resolveRelyingParty(app, "https://idp.example.org/override");
        assert rpc != null;
        Assert.assertNotSame(app, rpc);
        Assert.assertEquals(rpc.getIssuer(null), "https://example.org/override3");
        
        app = agent.getApplication("override1");
        assert app != null;

        // override1 sets its own issuer but takes its authority, session initiators and token
        // consumers from the default application.
        Assert.assertEquals(app.getId(), "override1");
        Assert.assertEquals(app.getApplicationId(), "override1");
        Assert.assertEquals(app.getAuthenticatingAuthority(null), "https://example.org/idp");
        Assert.assertEquals(app.getSessionInitiators(null), CollectionSupport.singletonList("SAML"));
        Assert.assertEquals(app.getTokenConsumers(null), CollectionSupport.singletonList("SAML"));
        
        if (app instanceof BasicApplication basic) {
            Assert.assertEquals(basic.getIssuer(null), "https://example.org/override1");
            Assert.assertTrue(basic.getProfileConfigurations(null).isEmpty());
        }
        
        rpc = resolveRelyingParty(app, "https://idp.example.org");
        Assert.assertSame(app, rpc);
        
        // override1 also keeps the default application's "/override" relying-party entry, so the
        // same override3 issuer comes back.
        rpc = resolveRelyingParty(app, "https://idp.example.org/override");
        assert rpc != null;
        Assert.assertNotSame(app, rpc);
        Assert.assertEquals(rpc.getIssuer(null), "https://example.org/override3");
        
        // No inheritance.
        app = agent.getApplication("override2");
        assert app != null;

        Assert.assertEquals(app.getId(), "override2");
        Assert.assertEquals(app.getApplicationId(), "override2");
        // With no parent, these fields fall back to the same null and empty values that
        // validateDefaults expects.
        Assert.assertNull(app.getAuthenticatingAuthority(null));
        Assert.assertTrue(app.getSessionInitiators(null).isEmpty());
        Assert.assertTrue(app.getTokenConsumers(null).isEmpty());
        
        if (app instanceof BasicApplication basic) {
            Assert.assertEquals(basic.getIssuer(null), "https://example.org/override2");
            Assert.assertTrue(basic.getProfileConfigurations(null).isEmpty());
        }
        
        app = agent.getApplication("override-inherit-issuer");
        assert app != null;

        Assert.assertEquals(app.getId(), "override-inherit-issuer");
        Assert.assertEquals(app.getApplicationId(), "override-inherit-issuer");
        
        rpc = resolveRelyingParty(app, "https://idp.example.org");
        assert rpc != null;

        Assert.assertSame(app, rpc);
        Assert.assertEquals(rpc.getIssuer(null), "https://example.org/sp");
        
        app = agent.getApplication("override-null-authority");
        assert app != null;

        Assert.assertEquals(app.getId(), "override-null-authority");
        Assert.assertEquals(app.getApplicationId(), "override-null-authority");
        // The authority is explicitly null here even though the parent sets one, while the
        // "/override" relying-party entry below is still inherited.
        Assert.assertNull(app.getAuthenticatingAuthority(null));
        
        rpc = resolveRelyingParty(app, "https://idp.example.org");
        Assert.assertSame(app, rpc);
        
        rpc = resolveRelyingParty(app, "https://idp.example.org/override");
        assert rpc != null;
        Assert.assertNotSame(app, rpc);
        Assert.assertEquals(rpc.getIssuer(null), "https://example.org/override3");
    }
    
    // try-with-resources closes the borrowed ServiceableComponent as soon as resolveSingle
    // returns. The Agent itself is returned and used after the component is closed.
    @Nullable private Agent resolveAgent(@Nonnull final String credentialId) throws ResolverException {
        try (final ServiceableComponent<AgentResolver> component = resolver.getServiceableComponent()) {
            return component.getComponent().resolveSingle(
                    new CriteriaSet(new AgentCredentialCriterion(credentialId)));
        }
    }
    
    // Builds a fresh ProfileRequestContext for each call and records the relying-party ID in its
    // RelyingPartyContext. The application then resolves a single RelyingPartyConfiguration from a
    // criteria set that combines that context with a VerifiedProfileCriterion set to true.
    @Nullable private RelyingPartyConfiguration resolveRelyingParty(@Nonnull final Application app,
            @Nonnull final String relyingPartyId) throws ResolverException {
        final ProfileRequestContext prc = new ProfileRequestContext();
        prc.ensureSubcontext(RelyingPartyContext.class).setRelyingPartyId(relyingPartyId);

        final CriteriaSet criteria = new CriteriaSet();
        criteria.add(new VerifiedProfileCriterion(true));
        criteria.add(new ProfileRequestContextCriterion(prc));

        return app.resolveSingle(criteria);
    }
    
    private void validateDefaults(@Nonnull final Agent agent, @Nonnull final String issuer)
            throws ResolverException {
        Assert.assertEquals(agent.getApplications().size(), 1);
        
        Assert.assertEquals(agent.getAllowedAddressRanges(), 
                CollectionSupport.setOf(
                        IPRange.parseCIDRBlock("127.0.0.1/32"), IPRange.parseCIDRBlock("::1/128")));
        
        Application app = agent.getApplication("default");
        assert app != null;
        
        Assert.assertEquals(app.getApplicationId(), "default");
        Assert.assertNull(app.getAuthenticatingAuthority(null));
        Assert.assertTrue(app.getSessionInitiators(null).isEmpty());
        Assert.assertTrue(app.getTokenConsumers(null).isEmpty());
        
        if (app instanceof BasicApplication basic) {
            Assert.assertEquals(basic.getIssuer(null), issuer);
            Assert.assertTrue(basic.getProfileConfigurations(null).isEmpty());
        }
        
        final RelyingPartyConfiguration rpc = resolveRelyingParty(app, "https://idp.example.org");
        Assert.assertSame(app, rpc);
    }
    
    @Nonnull private ReloadableSpringService<AgentResolver> getResolver(
            @Nonnull final String ... resources) throws ComponentInitializationException {
        
        // The capacity is one short because the system file is added as well; ArrayList grows as
        // needed. The system definitions are always first, followed by the caller's resources in
        // the given order.
        final ArrayList<Resource> springs = new ArrayList<>(resources.length);
        springs.add(new ClassPathResource("/net/shibboleth/sp/conf/agents-system.xml"));
        for (final String s : resources) {
            assert s != null;
            springs.add(new ClassPathResource(s));
        }
        
        // The test's applicationContext is the parent, so beans in the service files can use
        // utility.xml and the properties installed by TestContextInitializer. Fail-fast makes a
        // broken configuration surface as an exception from initialize.
        final ReloadableSpringService<AgentResolver> service = new ReloadableSpringService<>(AgentResolver.class);
        service.setId("test");
        service.setParentContext(applicationContext);
        service.setFailFast(true);
        service.setServiceConfigurations(springs);
        // IdentifiableBeanPostProcessor is applied to the service's beans as they are created.
        service.setBeanPostProcessors(CollectionSupport.singletonList(new IdentifiableBeanPostProcessor()));
        service.initialize();
        
        return service;
    }
    
    // Highest precedence makes this initializer run before any other initializer on the same
    // context.
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public static class TestContextInitializer
            implements ApplicationContextInitializer<ConfigurableApplicationContext> {

        @Override
        public void initialize(@Nonnull ConfigurableApplicationContext applicationContext) {
            final ClassPathResource resource = new ClassPathResource("/net/shibboleth/idp/module/conf/sp/sp.properties");
            final Properties props = new Properties();
            // The shipped sp.properties are loaded first, and then two values are forced. Setting
            // idp.home to a classpath location resolves module paths from the test classpath.
            try (final InputStream in = resource.getInputStream()) {
                props.load(in);
                props.setProperty("sp.stateToken.sealed", "false");
                props.setProperty("idp.home", "classpath:/net/shibboleth/idp/module");
            } catch (final IOException e) {
                // An unreadable properties file fails the run here instead of continuing with
                // empty or partial properties.
                Assert.fail(e.getMessage());
            }
            final MockPropertySource mock = new MockPropertySource(props);
            // addFirst gives these properties precedence over every other property source in the
            // environment, so the two forced values win over any other definition of the same
            // keys.
            applicationContext.getEnvironment().getPropertySources().addFirst(mock);
        }
    }
}
