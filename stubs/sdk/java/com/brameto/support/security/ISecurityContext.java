/* Stand-in for the host framework: one token exchange with a server. */
package com.brameto.support.security;

import com.brameto.support.exceptions.ErrorException;

/** One token exchange: the first token, then one update per server token. */
public interface ISecurityContext
{
    /** Asks for delegation of the credentials. */
    void setRequestDelegation(boolean delegate);

    /** Asks the server to prove itself too. */
    void setRequestMutualAuthentication(boolean mutual);

    /** @return the first token to send. */
    byte[] getToken() throws ErrorException;

    /** @return the next token to send, or null when the exchange is done. */
    byte[] updateToken(byte[] serverToken) throws ErrorException;
}
