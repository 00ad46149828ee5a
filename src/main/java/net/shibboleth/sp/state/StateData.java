package net.shibboleth.sp.state;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import net.shibboleth.shared.annotation.constraint.Live;
import net.shibboleth.shared.annotation.constraint.NotLive;
import net.shibboleth.shared.annotation.constraint.Unmodifiable;
import net.shibboleth.shared.primitive.StringSupport;

/**
 * Container object for state data to preserve across an AuthnRequest and response.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@NotThreadSafe
public class StateData {

    /** Address of client. */
    @Nullable private String clientAddress;

    /** IdP that generated the response. */
    @Nullable private String issuer;

    /** Vouching authenticating authorities. */
    @Nullable private String authenticatingAuthority;
    
    /** Passivity request flag. */
    @Nullable private Boolean passive;

    /** Request timestamp. */
    @Nullable private Instant requestTime;
    
    /** Set of ACRs/ACCPs. */
    @Nonnull @Unmodifiable @NotLive private List<String> acrs;

    /** Post-authentication destination URL. */
    @Nullable private String responseLocation;
    
    /** Resource/entity ID parameter. */
    @Nullable private String resource;
    
    /** Constructor. */
    public StateData() {
        // The list starts empty rather than null, so getAcrs never returns null. With NON_EMPTY
        // inclusion, an empty list is left out of the JSON.
        acrs = new ArrayList<>();
    }

    /**
     * Get the client IP address that originated the authentication request, if available.
     * 
     * @return the client IP address that originated the authentication request, if available
     */
    @JsonProperty("address")
    @Nullable public String getClientAddress() {
        return clientAddress;
    }

    /**
     * Set the client IP address that originated the authentication request.
     * 
     * @param address the client IP address that originated the authentication request
     * 
     * @return this object
     */
    @Nonnull public StateData setClientAddress(@Nullable final String address) {
        clientAddress = address;
        return this;
    }

    /**
     * Get the entityID of the IdP to handle the authentication request, if not default.
     * 
     * @return the entityID of the IdP to handle the authentication request
     */
    @JsonProperty("issuer")
    @Nullable public String getIssuer() {
        return issuer;
    }

    /**
     * Sets the entityID of the IdP to handle the authentication request.
     * 
     * @param id entity ID of IdP
     * 
     * @return this object
     */
    @Nonnull public StateData setIssuer(@Nullable final String id) {
        issuer = id;
        return this;
    }
    
    /**
     * Gets the (optional) query parameter provided to indicate the vouching authority.
     * 
     * @return the entityID of the (first) authenticating authority
     */
    @JsonProperty("authority")
    @Nullable public String getAuthenticationAuthority() {
        return authenticatingAuthority;
    }
    
    /**
     * Sets the (optional) value of a query parameter provided to indicate the vouching authority.
     * 
     * @param authority entityID of authenticating authority
     * 
     * @return this object
     */
    @Nonnull public StateData setAuthenticationAuthority(@Nullable final String authority) {
        authenticatingAuthority = authority;
        return this;
    }

    /**
     * Gets an explicit flag to assign to passive authentication request.
     * 
     * @return passive flag
     */
    @JsonProperty("passive")
    @Nullable public Boolean getPassive() {
        return passive;
    }

    /**
     * Sets an explicit flag to assign to if passive authentication request. 
     * 
     * @param flag passive flag
     * 
     * @return this object
     */
    @Nonnull public StateData setPassive(@Nullable final Boolean flag) {
        passive = flag;
        return this;
    }
    
    /**
     * Get the request timestamp recorded when the state was started.
     * 
     * @return the request timestamp recorded when the state was started
     */
    @JsonProperty("req_time")
    @Nullable public Instant getRequestTime() {
        return requestTime;
    }

    /**
     * Set the request timestamp recorded when state data was generated for the request.
     * 
     * @param time request time
     * 
     * @return this object
     */
    @Nonnull public StateData setRequestTime(@Nullable final Instant time) {
        requestTime = time;
        return this;
    }
    
    /**
     * Get the set of authentication context classes and/or identifiers needed to perform
     * authentication of the request.
     * 
     * @return the authentication context classes and/or identifiers needed
     */
    @JsonProperty("acrs")
    @Nonnull @Live public List<String> getAcrs() {
        // This returns the stored list itself, so changes made by callers change this object.
        return acrs;
    }
    
    /**
     * Set the ACRs/ACCPs associated with the request.
     * 
     * @param refs ACRs/ACCPs
     * 
     * @return this object
     */
    @Nonnull public StateData setAcrs(@Nullable final List<String> refs) {
        if (refs != null) {
            // The entries are normalized and copied into a new list, so later changes to refs do
            // not affect this object.
            acrs = new ArrayList<>(StringSupport.normalizeStringCollection(refs));
        } else {
            acrs = new ArrayList<>();
        }
        return this;
    }

    /**
     * Gets the (optional) location to respond to after normalizing the response at this endpoint.
     * 
     * @return the location to respond to after normalizing the response at this endpoint
     */
    @JsonProperty("resp_loc")
    @Nullable public String getResponseLocation() {
        return responseLocation;
    }

    /**
     * Sets the (optional) location to respond to after normalizing at this endpoint.
     * 
     * @param loc response location
     * 
     * @return this object
     */
    public StateData setResponseLocation(@Nullable final String loc) {
        responseLocation = loc;
        return this;
    }
    
    /**
     * Gets the (optional) resource parameter.
     * 
     * @return the resource parameter
     */
    @JsonProperty("resource")
    @Nullable public String getResource() {
        return resource;
    }

    /**
     * Sets the (optional) resource parameter.
     * 
     * @param loc resource parameter
     * 
     * @return this object
     */
    public StateData setResource(@Nullable final String loc) {
        resource = loc;
        return this;
    }

    /**
     * Gets the (optional) resource parameter as raw bytes.
     * 
     * @return the resource parameter
     */
    @JsonIgnore
    @Nullable public byte[] getRawResource() {
        if (resource != null) {
            // This reverses encode, turning %XX escapes back into the original bytes.
            return decode(resource);
        }
        return null;
    }

    /**
     * Sets the (optional) resource parameter from raw bytes.
     * 
     * @param loc resource parameter
     * 
     * @return this object
     */
    public StateData setRawResource(@Nullable final byte[] loc) {
        if (loc != null) {
            resource = encode(loc);
        } else {
            resource = null;
        }
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hashed fields are a subset of those compared in equals, so equal objects still hash
        // equally even though passive and clientAddress are left out.
        return Objects.hash(acrs, authenticatingAuthority, issuer, requestTime, resource, responseLocation);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        
        final StateData other = (StateData) obj;
        return Objects.equals(acrs, other.acrs)
                && Objects.equals(authenticatingAuthority, other.authenticatingAuthority)
                && Objects.equals(passive, other.passive)
                && Objects.equals(issuer, other.issuer)
                && Objects.equals(requestTime, other.requestTime)
                && Objects.equals(resource, other.resource)
                && Objects.equals(responseLocation, other.responseLocation)
                && Objects.equals(clientAddress, other.clientAddress);
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientAddress", clientAddress)
                .add("issuer", issuer)
                .add("authenticatingAuthority", authenticatingAuthority)
                .add("passive", passive)
                .add("requestTime", requestTime)
                .add("acrs", acrs)
                .add("reponseLocation", responseLocation)
                .add("resource", resource)
                .toString();
    }
    
    /**
     * Mask a value to show only its last two characters, used for token logging.
     * 
     * @param value string to mask
     * 
     * @return the masked string value, or null if no value was input
     */
    protected static String mask(final String value) {
        if (value == null) {
            return null;
        } else if (value.length() <= 4) {
            return "****";
        } else {
            return "****" + value.substring(value.length() - 2);
        }
    }
    
    /**
     * Escape a byte array for over the wire transmission.
     *
     * @param bytes byte array to escape
     * @return  escaped representation
     */
    @Nonnull protected static String encode(@Nonnull final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            final int i = Byte.toUnsignedInt(b);
            // '+' is escaped because URL decoding would turn it into a space.
            if (i >= 0x28 && i <= 0x7A && i != 0x2B) {
                // Only bytes from '(' to 'z', other than '+', are copied as-is. '%' lies below
                // this range, so a literal '%' is always escaped and decoding stays unambiguous.
                sb.append((char) b);
            } else {
                sb.append('%');
                // The high nibble is written first, then the low one. For example, byte 0xFF
                // becomes "%FF" and byte 0x20 becomes "%20".
                sb.append((char) hexchar(i >>> 4));
                sb.append((char) hexchar(i & 0xF));
            }
        }
        return sb.toString();
    }
    
    /**
     * Unescape a byte array previously encoded via URL escaping.
     *
     * @param s input to unescape
     * @return  unescaped bytes
     */
    @Nonnull protected static byte[] decode(@Nonnull final String s) {
        // ISO-8859-1 maps each byte value 0 to 255 to exactly one character and back, so decoding
        // returns the original bytes. An unescaped '+' would decode as a space, which is why
        // encode escapes it.
        return URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
    }
    
    /**
     * Encode a nibble as an uppercase hex digit character.
     *
     * @param b value to encode
     * @return  encoded character
     */
    private static int hexchar(final int b) {
        // The input is expected to be 0 to 15. Values up to 9 map to '0' through '9', and 10 to 15
        // map to 'A' through 'F', so 11 becomes 'B'.
        return b <= 9 ? 0x30 + b : 0x41 + (b - 10); 
    }

}
