/*
 * Tests DefaultClaimMergingStrategy, which combines UserInfo claims and ID token claims into one
 * ClaimsSet. The fixture JSON is a UserInfo response body, parsed with json-smart in each test
 * that needs it. The ID token claims are built through a JWTClaimsSet and copied into a ClaimsSet.
 * The tests expect that a claim present in both sources takes the ID token value, that a claim in
 * only one source is kept, and that either argument may be null.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSet;

import javax.annotation.Nonnull;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;
import net.shibboleth.shared.annotation.constraint.NotEmpty;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Unit testing tests {@link DefaultClaimMergingStrategy}. */
public class DefaultClaimMergingStrategyTest {
    /**
     * Shares sub "jdoe" with the ID token but has a different given_name, so the tests can see
     * which source wins; middle_name appears only here.
     */
    @Nonnull @NotEmpty
    private final String USERINFO_RESPONSE = "{\n" +
            "  \"sub\": \"jdoe\",\n" +
            "  \"website\": \"https://openid.net/\",\n" +
            "  \"zoneinfo\": \"America/Los_Angeles\",\n" +
            "  \"birthdate\": \"2000-02-03\",\n" +
            "  \"gender\": \"female\",\n" +
            "  \"preferred_username\": \"d.tu\",\n" +
            "  \"given_name\": \"From UserInfo\",\n" +
            "  \"middle_name\": \"From UserInfo\",\n" +
            "  \"locale\": \"en-US\",\n" +
            "  \"updated_at\": 1580000000,\n" +
            "  \"name\": \"Demo T. User\",\n" +
            "  \"family_name\": \"User\"\n" +
            "}";

    @Test
    public void testMerge() throws ParseException {
        JSONParser parser = new JSONParser(JSONParser.MODE_JSON_SIMPLE);
        // Parses in simple mode into a json-smart JSONObject, the type this ClaimsSet constructor
        // takes.
        ClaimsSet userInfo = new ClaimsSet((JSONObject) parser.parse(USERINFO_RESPONSE));

        JWTClaimsSet idToken = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .claim("given_name", "FromIdToken")
                .claim("nickname", "FromIdToken")
                .build();
        // The claims are copied with putAll because the strategy takes a ClaimsSet rather than a
        // JWTClaimsSet.
        ClaimsSet idTokenClaims = new ClaimsSet();
        idTokenClaims.putAll(idToken.getClaims());

        DefaultClaimMergingStrategy strategy = new DefaultClaimMergingStrategy();
        ClaimsSet merged = strategy.apply(userInfo, idTokenClaims);

        // given_name is "From UserInfo" in one source and "FromIdToken" in the other, and the ID
        // token value is expected to win; nickname comes only from the token and middle_name only
        // from UserInfo.
        Assert.assertEquals(merged.getClaim("given_name"), "FromIdToken");
        Assert.assertEquals(merged.getClaim("nickname"), "FromIdToken");
        Assert.assertEquals(merged.getClaim("middle_name"), "From UserInfo");
    }

    @Test
    public void testMergeNullUserInfo() throws ParseException {
        JWTClaimsSet idToken = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .claim("given_name", "FromIdToken")
                .claim("nickname", "FromIdToken")
                .build();
        ClaimsSet idTokenClaims = new ClaimsSet();
        idTokenClaims.putAll(idToken.getClaims());

        DefaultClaimMergingStrategy strategy = new DefaultClaimMergingStrategy();
        // With no UserInfo, the merged result holds only the token claims, so middle_name is
        // absent.
        ClaimsSet merged = strategy.apply(null, idTokenClaims);

        Assert.assertEquals(merged.getClaim("given_name"), "FromIdToken");
        Assert.assertEquals(merged.getClaim("nickname"), "FromIdToken");
        Assert.assertNull(merged.getClaim("middle_name"));
    }

    @Test
    public void testMergeNullIdToken() throws ParseException {
        JSONParser parser = new JSONParser(JSONParser.MODE_JSON_SIMPLE);
        ClaimsSet userInfo = new ClaimsSet((JSONObject) parser.parse(USERINFO_RESPONSE));


        DefaultClaimMergingStrategy strategy = new DefaultClaimMergingStrategy();
        // With no ID token, the UserInfo values come through unchanged, including given_name,
        // which no longer has a competing value.
        ClaimsSet merged = strategy.apply(userInfo, null);

        Assert.assertEquals(merged.getClaim("given_name"), "From UserInfo");
        Assert.assertEquals(merged.getClaim("middle_name"), "From UserInfo");
        Assert.assertNull(merged.getClaim("nickname"));
    }
}
