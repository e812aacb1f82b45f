/*
 * Starts test servers that either require Kerberos under a given service principal or have it off,
 * and connects with UseIntegratedSecurity set to required, set to 1, or left out. A successful
 * connect shows that the driver reached the server's principal; failures are checked by message
 * key, and m_warnings collects the keys of warnings from connects that proceed without integrated
 * security.
 */
package com.brameto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameto.client.exceptions.SCMessageKey;

import java.util.List;

import org.junit.Test;

/**
 * The integrated security jobs: the token exchange before log-in with guessed or given service
 * principal names, and the client's and the server's requirements.
 */
public class KerberosJobsTest extends ServerJobTestBase
{
    /**
     * Makes integrated security mandatory for the client, so a mismatch must fail the connect.
     */
    private static final String REQUIRED = "UseIntegratedSecurity=required";

    @Test
    public void triesTheGuessedNamesUntilTheServerAcceptsOne() throws Exception
    {
        int port = freePort();
        server("port=" + port, "users=alice:secret", "kerberos=required", "principal=svc/127.0.0.1:" + port + "/sales");
        assertEquals(List.of(List.of(1L)), run(connect("URLServers=127.0.0.1:" + port, REQUIRED, "ServiceClass=svc",
            "ServiceName=sales"), "SELECT 1"));
    }

    @Test
    public void usesAGivenNameOnlyWhenTheServerServesIt() throws Exception
    {
        String servers = "URLServers=127.0.0.1:" + server("kerberos=required", "principal=db/host").getPort();
        connect(servers, REQUIRED, "ServicePrincipalName=db/host");
        assertEquals(SCMessageKey.FAILED_IS_AUTH.name(),
            error(() -> connect(servers, REQUIRED, "ServicePrincipalName=db/other")).getMessageKey());
    }

    @Test
    public void matchesTheClientAndServerRequirements() throws Exception
    {
        String required = "URLServers=127.0.0.1:" + server("kerberos=required", "principal=db/host").getPort();
        String disabled = "URLServers=127.0.0.1:" + server().getPort();
        // A server that requires Kerberos refuses a client that has not turned it on.
        assertEquals(SCMessageKey.KERBEROS_NOT_ENABLED.name(), error(() -> connect(required)).getMessageKey());
        assertEquals(SCMessageKey.KERBEROS_NOT_SUPPORTED.name(),
            error(() -> connect(disabled, REQUIRED, "ServicePrincipalName=db/host")).getMessageKey());
        // A client without the setting connects to a server without Kerberos and receives no
        // warning.
        connect(disabled);
        assertTrue(m_warnings.isEmpty());
        // With 1 instead of required, the same mismatch lets the connect succeed and adds a single
        // KERBEROS_NOT_SUPPORTED warning.
        connect(disabled, "UseIntegratedSecurity=1", "ServicePrincipalName=db/host");
        assertEquals(List.of(SCMessageKey.KERBEROS_NOT_SUPPORTED.name()), m_warnings);
    }
}
