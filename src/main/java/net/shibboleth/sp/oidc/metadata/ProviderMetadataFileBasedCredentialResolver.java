/*
 * Serves credentials from a JWK set stored in a file resource. The set is read and parsed once, in
 * the constructor, and every later resolution reuses that parsed copy, so edits to the file after
 * construction are not seen. A null resource, a resource that is not a file, or any read or parse
 * failure makes the constructor throw IllegalArgumentException, so a built instance always holds a
 * parsed set. Initialization only sets a flag. Resolution ignores its criteria and hands the whole
 * set to the base class's population routine.
 */
package net.shibboleth.sp.oidc.metadata;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.security.credential.impl.BasicJOSEObjectCredentialResolver;
import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.component.InitializableComponent;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.resource.Resource;

import org.opensaml.security.credential.Credential;
import org.slf4j.Logger;
import org.springframework.util.StreamUtils;

public class ProviderMetadataFileBasedCredentialResolver extends BasicJOSEObjectCredentialResolver
        implements InitializableComponent {

    @Nonnull private final Logger log = LoggerFactory.getLogger(ProviderMetadataFileBasedCredentialResolver.class);
    
    private boolean isInitialized;
    
    private final @Nonnull Resource jwkSetResource;

    /**
     * Parsed in the constructor and never replaced, so every call to resolveFromSource reads this
     * same set.
     */
    @Nonnull private final JWKSet cachedSet;
    
    public ProviderMetadataFileBasedCredentialResolver(
            @Nonnull @ParameterName(name="jwkSet") final Resource jwkSet) {
        
        jwkSetResource = Constraint.isNotNull(jwkSet, "JWKS can not be null");
        
        if (!jwkSetResource.isFile()){
            throw new IllegalArgumentException("JWKS must be a file");
        }
        
        try (final InputStream inputStream = jwkSet.getInputStream()) {
            final String jwkSetAsString = StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
            this.cachedSet = JWKSet.parse(jwkSetAsString);
            assert this.cachedSet != null;
        } catch (final Exception e){
            throw new IllegalArgumentException("JWKS resource can not be read", e);
        }
    }

    @Override
    public boolean isInitialized() {
        
        return isInitialized;
    }

    @Override
    public void initialize() throws ComponentInitializationException {
        
        // There is no setup to do here, because the constructor has already built all of the
        // state.
        isInitialized = true;
    }


    /**
     * The criteria are not consulted, so any criteria set, including null, yields the full set of
     * credentials.
     */
    @Nonnull protected Iterable<Credential> resolveFromSource(@Nullable final CriteriaSet criteriaSet)
            throws ResolverException {
        
        log.debug("Getting JWKs from cached set in '{}'", this.jwkSetResource.getDescription());

        // An insertion-ordered set keeps credentials in the order the population routine adds
        // them. The capacity of one only sizes the initial table and does not limit the count.
        final LinkedHashSet<Credential> credentials = new LinkedHashSet<>(1);
        populateCredentialsFromKeySet(cachedSet, credentials);
        return credentials;
    }
    
}
