/* Stand-in for the host framework: a plain sign-in service without a KDC. The client token is
   "REQ <principal>" (+ " DELEGATE"); with mutual authentication the server must answer
   "ACK <principal>". */
package com.brameto.support.security;

import com.brameto.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Plain token credentials: names the principal, and checks the server's acknowledgement. */
public class TokenCredentials implements ICredentials
{
    /** @return a context for the principal; an empty principal is an error. */
    @Override
    public ISecurityContext getSecurityContext(String principal) throws ErrorException
    {
        if (null == principal || principal.isEmpty())
        {
            throw new ErrorException("INVALID_PRINCIPAL", "No service principal given.", null);
        }
        return new TokenContext(principal);
    }

    private static final class TokenContext implements ISecurityContext
    {
        private final String m_principal;
        private boolean m_delegate;
        private boolean m_mutual;

        TokenContext(String principal)
        {
            m_principal = principal;
        }

        @Override
        public void setRequestDelegation(boolean delegate)
        {
            m_delegate = delegate;
        }

        @Override
        public void setRequestMutualAuthentication(boolean mutual)
        {
            m_mutual = mutual;
        }

        @Override
        public byte[] getToken()
        {
            return ("REQ " + m_principal + (m_delegate ? " DELEGATE" : "")).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public byte[] updateToken(byte[] serverToken) throws ErrorException
        {
            if (m_mutual && !Arrays.equals(serverToken, ("ACK " + m_principal).getBytes(StandardCharsets.UTF_8)))
            {
                throw new ErrorException("AUTHENTICATION_FAILED",
                    "The server did not acknowledge principal " + m_principal + ".", null);
            }
            return null;
        }
    }
}
