/*
 * Checks that X509KeyStoreStorageServiceResolver reads a password-protected keystore file from
 * filesystem storage and selects an entry by alias. The test writes a self-signed key and
 * certificate into a single keystore file under a temporary directory. It exposes that directory
 * through a read-only storage service and configures the resolver with a fixed context, an alias
 * template and the keystore password. It then expects a credential whose private key matches the
 * certificate. Setup and teardown create and delete the temporary directory around each test, in
 * the same way as the PEM resolver test.
 */
package net.shibboleth.sp.credential.impl;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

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

public class X509KeyStoreStorageServiceResolverTest {


    private Path testRoot;

    @BeforeMethod public void setUp() throws IOException {
        // Each test method gets its own empty temporary directory as the storage base.
        testRoot = Files.createTempDirectory("test-pkcs12-resolver");
    }

    private void tearDownWorker() throws IOException {
        if (testRoot != null) {
            // Deletes files on visit and directories after their contents. A directory iteration
            // error is rethrown.
            Files.walkFileTree(testRoot, new SimpleFileVisitor<>() {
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
            testRoot = null;
        }
    }

    @AfterMethod public void tearDown() throws IOException, InterruptedException {
        try {
            tearDownWorker();
        } catch (DirectoryNotEmptyException ex) {
            // Waits 10 ms and retries once if a directory is still not empty. A second failure
            // propagates.
            Thread.sleep(10);
            tearDownWorker();
        }
    }

    @Test public void testOneEntry() throws Exception {
        Files.createDirectories(Path.of(testRoot.toString(), "agents"));
        // A single keystore file at agents/sp-keystore.p12, protected with "changeit". The
        // resolver is given the same password below, so it can open the file.
        generateKeyPair(Path.of(testRoot.toString(), "agents", "sp-keystore.p12"),
                "changeit", "localhost", null);
        
        final FilesystemStorageService storage = new FilesystemStorageService();
        storage.setId("test");
        storage.setReadOnly(true);
        // The only storage setting that differs from the PEM-file resolver test.
        storage.setEncodeData(true);
        storage.setStorageBase(testRoot.toString());
        storage.initialize();

        final X509KeyStoreStorageServiceResolver resolver = new X509KeyStoreStorageServiceResolver();
        resolver.setId("test");
        resolver.setStorageService(storage);
        resolver.setVelocityEngine(VelocityEngine.newVelocityEngine());
        // The context has no variables, so every agent shares this one store. The entry is chosen
        // by alias instead, where "${agentID}" renders "localhost" for the lookup below, and the
        // test expects an entry under that alias.
        resolver.setContextTemplate("agents");
        resolver.setAliasTemplate("${agentID}");
        resolver.setPassword("changeit");
        resolver.initialize();

        var credential = (X509Credential) resolver.resolveSingle(buildCriteriaSet(
                "localhost", "default", "https://idp.example.org/idp", UsageType.SIGNING));
        assert credential != null;
        var key = credential.getPrivateKey();
        assert key != null;
        var cert = credential.getEntityCertificate();
        assert cert != null;
        Assert.assertTrue(KeySupport.matchKeyPair(cert.getPublicKey(), key));
        // Only the DNS name is expected, because no entity ID was passed to the generator.
        Assert.assertEquals(cert.getSubjectAlternativeNames(), CollectionSupport.singletonList(CollectionSupport.listOf(2, "localhost")));
    }

    /**
     * Writes the key and certificate into one keystore file protected by the given password,
     * rather than into separate PEM files.
     */
    private void generateKeyPair(@Nonnull Path keystore, @Nonnull String password, @Nonnull String hostname,
            @Nullable String entityID) throws Exception {
        final SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();
        generator.setKeySize(2048);
        generator.setHostName(hostname);
        if (entityID != null) {
            generator.setURISubjectAltNames(CollectionSupport.singletonList(entityID));
        }
        
        generator.setKeystoreFile(keystore.toFile());
        generator.setKeystorePassword(password);
        generator.generate();
    }
    
    /**
     * Only non-null arguments become criteria.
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
