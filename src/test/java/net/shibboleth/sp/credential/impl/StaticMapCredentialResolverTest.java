/*
 * Checks which credentials a Spring-configured StaticMapCredentialResolver returns for different
 * combinations of agent, application, relying-party and profile-context criteria. Each test builds
 * a CriteriaSet and copies the resolver's iterable into a list through the resolve helper. It then
 * compares that list, in order, with MockCredential instances matched by ID. The expected lists
 * encode the ordering. Entries for a matched agent and relying party come first, then agent-wide
 * entries, then the Any_Any and alwaysTrue catch-alls.
 */
package net.shibboleth.sp.credential.impl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.context.navigate.WebflowRequestContextProfileRequestContextLookup;
import net.shibboleth.idp.profile.testing.RequestContextBuilder;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.sp.criteria.AgentIDCriterion;
import net.shibboleth.sp.criteria.ApplicationIDCriterion;

import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.criterion.ProfileRequestContextCriterion;
import org.opensaml.security.credential.Credential;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.testng.AbstractTestNGSpringContextTests;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The XML file defines the StaticMapCredentialResolver bean that Spring injects into the resolver
 * field.
 */
@ContextConfiguration(locations={"/net/shibboleth/sp/credential/impl/staticmapresolver.xml"})
@Configuration
public class StaticMapCredentialResolverTest extends AbstractTestNGSpringContextTests {
    
    @Autowired @Nonnull private StaticMapCredentialResolver resolver;

    private ProfileRequestContext prc;
    
    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        // A fresh ProfileRequestContext is built before every test from a Webflow request context.
        // Only the PRC-criterion test passes it to the resolver.
        prc = new WebflowRequestContextProfileRequestContextLookup().apply(new RequestContextBuilder().buildRequestContext());
    }


    @Test
    public void testPredicates_NoCriteria() throws ResolverException {
        // Null criteria go straight to the resolver. The expected result is only the two catch-all
        // entries, with no "nonNull" entry.
        List<Credential> creds = resolve(null);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }

    @Test
    public void testPredicates_PRCCriterion() throws ResolverException {
        // The only difference from the no-criteria case is this criterion. The expectation adds
        // "nonNull" after the catch-alls.
        List<Credential> creds = resolve(new CriteriaSet(
                new ProfileRequestContextCriterion(prc)));
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue"),
                new MockCredential("nonNull")));
    }
    
    @Test
    public void testAgent_NoRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        // An agent with no matching rules is expected to yield exactly the same list as passing no
        // criteria.
        criteria.add(new AgentIDCriterion("frobnitz"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }

    @Test
    public void testAgent_WithRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        // Agent "foo" is expected to add Foo_Any, placed ahead of the catch-all entries.
        criteria.add(new AgentIDCriterion("foo"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Foo_Any"),
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }

    @Test
    public void testAgentApplication_NoRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        criteria.add(new AgentIDCriterion("frobnitz"));
        criteria.add(new ApplicationIDCriterion("frobnitz"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }

    @Test
    public void testAgentApplication_WithRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        criteria.add(new AgentIDCriterion("foo"));
        // Adding application "zorkmid" is expected to leave the result identical to agent "foo"
        // alone.
        criteria.add(new ApplicationIDCriterion("zorkmid"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Foo_Any"),
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }
    
    @Test
    public void testAgentApplicationRP_NoRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        criteria.add(new AgentIDCriterion("frobnitz"));
        criteria.add(new ApplicationIDCriterion("frobnitz"));
        criteria.add(new EntityIdCriterion("frobnitz"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }
    
    @Test
    public void testAgentApplicationRP_WithRules() throws ResolverException {
        CriteriaSet criteria = new CriteriaSet();
        criteria.add(new AgentIDCriterion("foo"));
        criteria.add(new ApplicationIDCriterion("zorkmid"));
        // With relying party "zork1" as well, the expected list grows to seven entries.
        // Agent-and-party entries come first, then Foo_Any, then the Any_ party entries, then the
        // catch-alls.
        criteria.add(new EntityIdCriterion("zork1"));
        
        List<Credential> creds = resolve(criteria);
        Assert.assertEquals(creds, CollectionSupport.listOf(
                new MockCredential("Foo_Zork1"),
                new MockCredential("Foo_Zork2"),
                new MockCredential("Foo_Any"),
                new MockCredential("Any_Zork1"),
                new MockCredential("Any_Zork2"),
                new MockCredential("Any_Any"),
                new MockCredential("alwaysTrue")));
    }
    
    // The resolver returns an Iterable. Copying it into an ArrayList lets assertEquals compare
    // element by element, in order, using MockCredential.equals.
    @Nonnull private List<Credential> resolve(@Nullable final CriteriaSet criteria) throws ResolverException {
        ArrayList<Credential> holder = new ArrayList<>();
        resolver.resolve(criteria).forEach(holder::add);
        return holder;
    }
}
