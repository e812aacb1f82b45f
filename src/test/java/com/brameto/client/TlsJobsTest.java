package com.brameto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.dsi.core.impl.DSIConnection;
import com.brameto.dsi.dataengine.interfaces.IResultSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TLS jobs: every channel, cloned ones included, upgraded after the SSL request, with a CA
 * file or a trust store, host name and expiry checks, and servers without TLS. The key material
 * is made at test time with the JDK's keytool: a CA and four server keys that it signed.
 */
public class TlsJobsTest extends ServerJobTestBase
{
    private static Path s_dir;

    /** Runs keytool in the key directory with the common password. */
    private static void keytool(String... args) throws Exception
    {
        // Every keytool call gets the same store password and EC key algorithm ahead of its own
        // arguments, so each store opens with "secret".
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin",
            "keytool").toString(), "-storepass", "secret", "-keyalg", "EC"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output and read fully before waitFor, so a full
        // error pipe cannot stall keytool, and its whole output becomes the assertion message on a
        // nonzero exit code.
        Process process = new ProcessBuilder(command).directory(s_dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    /** Makes name.p12 holding a server key and its certificate chain from the CA. */
    private static void serverKeys(String name, String san, String... validity) throws Exception
    {
        // The key pair starts with a self-signed certificate; the signed chain imported at the end
        // replaces it under the same alias.
        keytool("-genkeypair", "-alias", "server", "-dname", "CN=" + name, "-keystore", name + ".p12");
        keytool("-certreq", "-alias", "server", "-keystore", name + ".p12", "-file", name + ".csr");
        // The CA signs the request with the given subject alternative names; validity holds
        // optional extra keytool arguments, empty for every key except the expired one.
        List<String> sign = new ArrayList<>(List.of("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12",
            "-infile", name + ".csr", "-outfile", name + ".pem", "-ext", "san=" + san));
        sign.addAll(List.of(validity));
        keytool(sign.toArray(new String[0]));
        // The chain file is the server certificate followed by the CA certificate, the order
        // keytool needs to import it as a certificate reply.
        Files.writeString(s_dir.resolve(name + ".chain"),
            Files.readString(s_dir.resolve(name + ".pem")) + Files.readString(s_dir.resolve("ca.pem")));
        keytool("-importcert", "-noprompt", "-alias", "server", "-keystore", name + ".p12", "-file", name + ".chain");
    }

    @BeforeClass
    public static void makeKeys() throws Exception
    {
        s_dir = Files.createTempDirectory("tls");
        // bc:c marks the certificate as a CA so it can sign the server keys; ca.pem feeds
        // SSLCACertFile and trust.jks feeds the trust store settings.
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12");
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-storetype", "JKS",
            "-keystore", "trust.jks");
        serverKeys("good", "ip:127.0.0.1,dns:localhost");
        serverKeys("mismatch", "dns:elsewhere.invalid");
        serverKeys("named", "dns:localhost");
        // A start ten days back with two days of validity gives a certificate that ran out eight
        // days before the test.
        serverKeys("expired", "ip:127.0.0.1,dns:localhost", "-startdate", "-10d", "-validity", "2");
    }

    /** @return the URLServers setting of a new TLS server with the named key store. */
    private String tlsServer(String keys) throws Exception
    {
        return "URLServers=127.0.0.1:" + server("keystore=" + s_dir.resolve(keys + ".p12"), "storepass=secret")
            .getPort();
    }

    private String caFile()
    {
        return "SSLCACertFile=" + s_dir.resolve("ca.pem");
    }

    @Test
    public void readsRowsOverTlsWithACaFileAlsoOnAClonedChannel() throws Exception
    {
        DSIConnection c = connect(tlsServer("good"), "UseSsl=required", caFile());
        // Both result sets stay open and are read in turns, so the second query runs while the
        // first still has thousands of rows to deliver.
        IResultSet first = execute(c, prepare(c, "SELECT X FROM SYSTEM_RANGE(1, 20000)")).getResultSet();
        IResultSet second = execute(c, prepare(c, "SELECT -X FROM SYSTEM_RANGE(1, 20000)")).getResultSet();
        for (long row = 1; row <= 20000; row++)
        {
            assertTrue(first.moveToNextRow() && second.moveToNextRow());
            assertEquals(row, first.getData(0).getObject());
            assertEquals(-row, second.getData(0).getObject());
        }
        assertTrue(m_warnings.isEmpty());
    }

    @Test
    public void trustsTheServerThroughATrustStore() throws Exception
    {
        DSIConnection c = connect(tlsServer("good"), "UseSsl=1", "TrustedStorePath=" + s_dir.resolve("trust.jks"),
            "TrustedStorePassword=secret");
        // A constant select yields one row holding one Long.
        assertEquals(List.of(List.of(7L)), run(c, "SELECT 7"));
    }

    @Test
    public void checksTheHostNameUnlessAMismatchIsAllowed() throws Exception
    {
        String servers = tlsServer("mismatch");
        // Without the allow flag the address fails the certificate's name check, so this connect
        // must throw.
        error(() -> connect(servers, "UseSsl=required", caFile()));
        run(connect(servers, "UseSsl=required", caFile(), "SSLAllowHostMismatch=1"), "SELECT 1");
        run(connect(tlsServer("named").replace("127.0.0.1", "localhost"), "UseSsl=required", caFile()), "SELECT 1");
    }

    @Test
    public void refusesAnExpiredCertificateUnlessAllowed() throws Exception
    {
        String servers = tlsServer("expired");
        error(() -> connect(servers, "UseSsl=required", caFile()));
        run(connect(servers, "UseSsl=required", caFile(), "SSLAllowExpiredCert=1"), "SELECT 1");
    }

    @Test
    public void fallsBackToPlainOnlyWhenTlsIsNotRequired() throws Exception
    {
        // A server started without settings has no key store, so it offers no TLS.
        String servers = "URLServers=127.0.0.1:" + server().getPort();
        assertEquals(List.of(List.of(3L)), run(connect(servers, "UseSsl=enabled", caFile()), "SELECT 3"));
        // enabled tolerates the missing TLS and leaves exactly this one warning, while required
        // rejects the same server.
        assertEquals(List.of("SSL is not available"), m_warnings);
        error(() -> connect(servers, "UseSsl=required", caFile()));
    }
}
