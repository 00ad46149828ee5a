/*
 * Checks that X509CredentialStorageServiceResolver loads PEM key and certificate pairs from a
 * read-only filesystem storage service. Each test creates a temporary directory and writes
 * self-signed pairs into paths laid out to match a Velocity context template. It then initializes
 * the storage and passes it to the resolver before initializing the resolver. Resolved credentials
 * are checked for a matching key pair and the expected subject alternative names. Missing paths
 * are expected to resolve to null, and one test shows that cached entries outlive deleted files
 * until they expire. tearDown removes the whole directory tree after each test.
 */
package net.shibboleth.sp.credential.impl;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.security.impl.SelfSignedCertificateGenerator;
import net.shibboleth.shared.testing.VelocityEngine;
import net.shibboleth.sp.criteria.AgentIDCriterion;
import net.shibboleth.sp.criteria.ApplicationIDCriterion;
import net.shibboleth.sp.storage.impl.FilesystemStorageService;

import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.criteria.UsageCriterion;
import org.opensaml.security.crypto.KeySupport;
import org.opensaml.security.x509.X509Credential;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class X509CredentialStorageServiceResolverTest {

    private Path testRoot;

    @BeforeMethod public void setUp() throws IOException {
        // Each test method gets its own empty temporary directory as the storage base.
        testRoot = Files.createTempDirectory("test-x509-resolver");
    }

    private void tearDownWorker() throws IOException {
        if (testRoot != null) {
            // Files are deleted as they are visited, and each directory only after its contents,
            // so every directory is already empty when it is deleted.
            Files.walkFileTree(testRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                    if (e == null) {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                    // directory iteration failed
                    throw e;
                }
            });
            // Cleared only after a successful walk, so a later call does nothing. After a failed
            // walk the path is kept for the retry.
            testRoot = null;
        }
    }

    @AfterMethod public void tearDown() throws IOException, InterruptedException {
        try {
            tearDownWorker();
        } catch (DirectoryNotEmptyException ex) {
            // On DirectoryNotEmptyException the cleanup waits 10 ms and tries once more. A second
            // failure propagates out of tearDown.
            Thread.sleep(10);
            tearDownWorker();
        }
    }

    @Test public void testStorageByAgent() throws Exception {
        // Directories follow the "agents/$agentID" context template set below, one per agent ID.
        Files.createDirectories(Path.of(testRoot.toString(), "agents", "localhost"));
        Files.createDirectories(Path.of(testRoot.toString(), "agents", "sp.example.org"));
        // The localhost pair is named sp-signing, with no URI name. The sp.example.org pair is
        // named sp-encryption and also carries the entity ID as a URI name. The lookups below
        // expect the resolver's default file names to choose between them by usage.
        generateKeyPair(Path.of(testRoot.toString(), "agents", "localhost", "sp-signing.key"),
                Path.of(testRoot.toString(), "agents", "localhost", "sp-signing.crt"),
                "localhost", null);
        generateKeyPair(Path.of(testRoot.toString(), "agents", "sp.example.org", "sp-encryption.key"),
                Path.of(testRoot.toString(), "agents", "sp.example.org", "sp-encryption.crt"),
                "sp.example.org", "https://sp.example.org/sp");
        
        final FilesystemStorageService storage = new FilesystemStorageService();
        storage.setId("test");
        // The resolver only needs to read, so the storage service is read-only.
        storage.setReadOnly(true);
        storage.setStorageBase(testRoot.toString());
        storage.initialize();
        
        final X509CredentialStorageServiceResolver resolver = new X509CredentialStorageServiceResolver();
        resolver.setId("test");
        resolver.setStorageService(storage);
        resolver.setVelocityEngine(VelocityEngine.newVelocityEngine());
        // $agentID is filled from the AgentIDCriterion. For example, "localhost" renders
        // "agents/localhost".
        resolver.setContextTemplate("agents/$agentID");
        resolver.initialize();
        
        var credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "default", "https://idp.example.org/idp", UsageType.SIGNING));
        assert credential != null;
        var key = credential.getPrivateKey();
        assert key != null;
        var cert = credential.getEntityCertificate();
        assert cert != null;
        Assert.assertTrue(KeySupport.matchKeyPair(cert.getPublicKey(), key));
        // Each subject alternative name is a [type, value] list, where type 2 is dNSName and type
        // 6 is uniformResourceIdentifier in X.509. The localhost certificate carries only its DNS
        // name.
        Assert.assertEquals(cert.getSubjectAlternativeNames(), CollectionSupport.singletonList(CollectionSupport.listOf(2, "localhost")));
        Assert.assertNull(credential.getCRLs());

        credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "sp.example.org", "default", "https://idp.example.org/idp", UsageType.ENCRYPTION));
        assert credential != null;
        key = credential.getPrivateKey();
        assert key != null;
        cert = credential.getEntityCertificate();
        assert cert != null;
        Assert.assertTrue(KeySupport.matchKeyPair(cert.getPublicKey(), key));
        // Order-insensitive, because this certificate has both a DNS name and a URI name.
        Assert.assertEqualsNoOrder(
                cert.getSubjectAlternativeNames(),
                CollectionSupport.listOf(
                        CollectionSupport.listOf(2, "sp.example.org"),
                        CollectionSupport.listOf(6, "https://sp.example.org/sp")
                )
        );
        Assert.assertNull(credential.getCRLs());
        
        // No "agents/missing-agent" directory exists, so the resolver is expected to return null
        // rather than throw.
        credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "missing-agent", "default", "https://idp.example.org/idp", UsageType.ENCRYPTION));
        Assert.assertNull(credential);
    }

    @Test public void testOneKeypairByRelyingParty() throws Exception {
        Files.createDirectories(Path.of(testRoot.toString(), "idps", "b845cdeb7baf4e8432d725d4c4f6fb5e90b0eda2"));
        generateKeyPair(Path.of(testRoot.toString(), "idps", "b845cdeb7baf4e8432d725d4c4f6fb5e90b0eda2", "sp.key"),
                Path.of(testRoot.toString(), "idps", "b845cdeb7baf4e8432d725d4c4f6fb5e90b0eda2", "sp.crt"),
                "localhost", null);
        
        final FilesystemStorageService storage = new FilesystemStorageService();
        storage.setId("test");
        storage.setReadOnly(true);
        storage.setStorageBase(testRoot.toString());
        storage.initialize();
        
        final X509CredentialStorageServiceResolver resolver = new X509CredentialStorageServiceResolver();
        resolver.setId("test");
        resolver.setStorageService(storage);
        resolver.setVelocityEngine(VelocityEngine.newVelocityEngine());
        resolver.setContextTemplate("idps/$transformedRelyingPartyID");
        // Fixed key and certificate file names replace the default per-usage names used in the
        // agent test.
        resolver.setPrivateKeyTemplate("sp.key");
        resolver.setCertificateTemplate("sp.crt");
        resolver.initialize();
        
        var credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "default", "https://idp.example.org/idp", UsageType.SIGNING));
        assert credential != null;
        var key = credential.getPrivateKey();
        assert key != null;
        var cert = credential.getEntityCertificate();
        assert cert != null;
        Assert.assertTrue(KeySupport.matchKeyPair(cert.getPublicKey(), key));
        Assert.assertEquals(cert.getSubjectAlternativeNames(), CollectionSupport.singletonList(CollectionSupport.listOf(2, "localhost")));
        Assert.assertNull(credential.getCRLs());

        // A different relying party renders a different directory name, which does not exist here,
        // so the result is expected to be null.
        credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "default", "https://idp.example.org/idp2", UsageType.ENCRYPTION));
        Assert.assertNull(credential);
    }

    @Test public void testCaching() throws Exception {
        // The extra level matches "agents/$agentID/$applicationID", so application "override" maps
        // to agents/localhost/override.
        Files.createDirectories(Path.of(testRoot.toString(), "agents", "localhost", "override"));
        
        final Path keyFile = Path.of(testRoot.toString(), "agents", "localhost", "override", "sp-signing.key");
        final Path certFile = Path.of(testRoot.toString(), "agents", "localhost", "override", "sp-signing.crt");
        generateKeyPair(keyFile, certFile, "localhost", null);
        
        final FilesystemStorageService storage = new FilesystemStorageService();
        storage.setId("test");
        storage.setReadOnly(true);
        storage.setStorageBase(testRoot.toString());
        storage.initialize();
        
        final X509CredentialStorageServiceResolver resolver = new X509CredentialStorageServiceResolver();
        resolver.setId("test");
        resolver.setStorageService(storage);
        resolver.setVelocityEngine(VelocityEngine.newVelocityEngine());
        resolver.setContextTemplate("agents/$agentID/$applicationID");
        resolver.setCacheEnabled(true);
        // Cached entries expire 10 seconds after their last access.
        resolver.setExpireAfterAccess(Duration.ofSeconds(10));
        resolver.initialize();
        
        var credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "override", "https://idp.example.org/idp", UsageType.SIGNING));
        assert credential != null;
        var key = credential.getPrivateKey();
        assert key != null;
        var cert = credential.getEntityCertificate();
        assert cert != null;
        Assert.assertTrue(KeySupport.matchKeyPair(cert.getPublicKey(), key));
        Assert.assertEquals(cert.getSubjectAlternativeNames(), CollectionSupport.singletonList(CollectionSupport.listOf(2, "localhost")));

        // The files are removed after the first lookup. The second lookup still returns a
        // credential, which shows it is served from the cache and not from storage.
        Files.delete(keyFile);
        Files.delete(certFile);
        
        credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "override", "https://idp.example.org/idp", UsageType.SIGNING));
        Assert.assertNotNull(credential);

        // Sleeping 15 seconds is longer than the 10-second access expiry, so the next lookup
        // misses the cache and reads storage, where the files are gone. This makes the test take
        // at least 15 seconds.
        Thread.sleep(15000);
        
        credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "override", "https://idp.example.org/idp", UsageType.SIGNING));
        Assert.assertNull(credential);

    }
    
    /**
     * Writes a 2048-bit private key and a self-signed certificate with the host name as a DNS
     * name. It adds the entity ID as a URI name only when one is given.
     */
    private void generateKeyPair(@Nonnull Path key, @Nonnull Path cert, @Nonnull String hostname, @Nullable String entityID) throws Exception {
        final SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();
        generator.setKeySize(2048);
        generator.setHostName(hostname);
        if (entityID != null) {
            generator.setURISubjectAltNames(CollectionSupport.singletonList(entityID));
        }        
        generator.setPrivateKeyFile(key.toFile());
        generator.setCertificateFile(cert.toFile());
        generator.generate();
    }
    
    /**
     * Only non-null arguments become criteria, so callers can leave out any dimension.
     */
    @Nonnull private CriteriaSet buildCriteriaSet(@Nullable final String agentID, @Nullable final String applicationID,
            @Nullable final String entityID, @Nullable final UsageType usage) {
        final CriteriaSet criteria = new CriteriaSet();
        if (agentID != null) {
            criteria.add(new AgentIDCriterion(agentID));
        }
        if (applicationID != null) {
            criteria.add(new ApplicationIDCriterion(applicationID));
        }
        if (entityID != null) {
            criteria.add(new EntityIdCriterion(entityID));
        }
        if (usage != null) {
            criteria.add(new UsageCriterion(usage));
        }
        return criteria;
    }

}
