/*
 * Pins down when AuthenticationRequestStateData.isAuthTimeRequired reports that the authentication
 * time must be checked. Each case uses a Mockito mock of OIDCAuthenticationRequest with its max
 * age and requested claims stubbed. Together the cases cover the truth table: a max age alone, an
 * auth_time ID token claim marked essential alone, both, and neither. A voluntary or absent
 * auth_time claim counts as not required. The last test checks that the from(...) factory records
 * the same decision in the state object it returns.
 */
package net.shibboleth.sp.oidc.profile;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import java.time.Duration;

import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;

import org.testng.annotations.Test;

/**
 * Unit tests for the {@link AuthenticationRequestStateData#isAuthTimeRequired(OIDCAuthenticationRequest)} method
 * or methods delegated to it.
 */
public class AuthenticationRequestStateDataTest {

    /**
     * Both getters return null, the empty-input case: with no max age and no claims request the
     * answer must be false rather than a NullPointerException.
     */
    @Test void testAuthTimeNotRequired_whenNoMaxAgeAndNoClaims() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);

        when(request.getMaxAge()).thenReturn(null);
        when(request.getRequestedClaims()).thenReturn(null);

        assertFalse(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * A claims request is present but its ID token part is an empty ClaimsSetRequest, so there is
     * no auth_time entry to find; the unstubbed getUserInfoClaimsRequest returns null from the
     * mock.
     */
    @Test void testAuthTimeNotRequired_whenIdTokenClaimsWithoutAuthTime() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);
        final OIDCClaimsRequest claims = mock(OIDCClaimsRequest.class);
        final ClaimsSetRequest idTokenClaims = new ClaimsSetRequest();

        when(request.getMaxAge()).thenReturn(null);
        when(request.getRequestedClaims()).thenReturn(claims);
        when(claims.getIDTokenClaimsRequest()).thenReturn(idTokenClaims);

        assertFalse(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * auth_time is requested but marked VOLUNTARY, and that alone must not make it required; real
     * OIDCClaimsRequest and ClaimsSetRequest objects are used here instead of mocks.
     */
    @Test void testAuthTimeNotRequired_whenAuthTimeNotEssential() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);
        final ClaimsSetRequest idTokenClaims = new ClaimsSetRequest();
        final OIDCClaimsRequest claims = new OIDCClaimsRequest()
                .withIDTokenClaimsRequest(
                        idTokenClaims.add(new ClaimsSetRequest.Entry("auth_time")
                                .withClaimRequirement(ClaimRequirement.VOLUNTARY)));

        when(request.getMaxAge()).thenReturn(null);
        when(request.getRequestedClaims()).thenReturn(claims);

        assertFalse(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * Same shape as the voluntary case with only the requirement flipped to ESSENTIAL, isolating
     * that flag as what turns the result true.
     */
    @Test void testAuthTimeRequired_whenAuthTimeEssential() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);

        final ClaimsSetRequest idTokenClaims = new ClaimsSetRequest();
        final OIDCClaimsRequest claims = new OIDCClaimsRequest()
                .withIDTokenClaimsRequest(
                        idTokenClaims.add(new ClaimsSetRequest.Entry("auth_time")
                                .withClaimRequirement(ClaimRequirement.ESSENTIAL)));

        when(request.getMaxAge()).thenReturn(null);
        when(request.getRequestedClaims()).thenReturn(claims);

        assertTrue(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * A 60-second max age with no claims request is enough on its own, so the max age is checked
     * independently of any claims.
     */
    @Test void testAuthTimeRequired_whenMaxAgePresent() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);

        when(request.getMaxAge()).thenReturn(Duration.ofSeconds(60));
        when(request.getRequestedClaims()).thenReturn(null);

        assertTrue(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * A max age still wins over a voluntary auth_time, showing the two conditions combine as an OR
     * rather than the claim having the last word.
     */
    @Test void testAuthTimeRequired_whenMaxAgePresentEvenIfAuthTimeNotEssential() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);
        final ClaimsSetRequest idTokenClaims = new ClaimsSetRequest();
        final OIDCClaimsRequest claims = new OIDCClaimsRequest()
                .withIDTokenClaimsRequest(
                        idTokenClaims.add(new ClaimsSetRequest.Entry("auth_time")
                                .withClaimRequirement(ClaimRequirement.VOLUNTARY)));

        when(request.getMaxAge()).thenReturn(Duration.ofSeconds(60));
        when(request.getRequestedClaims()).thenReturn(claims);

        assertTrue(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * Both conditions true must still give true, so the two checks cannot cancel each other out.
     */
    @Test void testAuthTimeRequired_whenMaxAgeAndAuthTimeEssential() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);
        final ClaimsSetRequest idTokenClaims = new ClaimsSetRequest();
        final OIDCClaimsRequest claims = new OIDCClaimsRequest()
                .withIDTokenClaimsRequest(
                        idTokenClaims.add(new ClaimsSetRequest.Entry("auth_time")
                                .withClaimRequirement(ClaimRequirement.ESSENTIAL)));

        when(request.getMaxAge()).thenReturn(Duration.ofSeconds(60));
        when(request.getRequestedClaims()).thenReturn(claims);

        assertTrue(AuthenticationRequestStateData.isAuthTimeRequired(request));
    }

    /**
     * Only getMaxAge and getClientID are stubbed; from must cope with every other getter returning
     * null, requested claims included, and still record the flag derived from the 60-second max
     * age.
     */
    @Test void testFromCopiesAuthTimeRequiredCorrectly() {
        final OIDCAuthenticationRequest request = mock(OIDCAuthenticationRequest.class);
        when(request.getMaxAge()).thenReturn(Duration.ofSeconds(60));
        when(request.getClientID()).thenReturn(new ClientID("client_id"));

        final AuthenticationRequestStateData state =
                AuthenticationRequestStateData.from(request, "https://op.example.org");

        assertTrue(state.isAuthTimeRequired());
    }
}
