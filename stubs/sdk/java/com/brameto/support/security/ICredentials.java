/* Stand-in for the host framework: the sign-in service that hands out security contexts. */
package com.brameto.support.security;

import com.brameto.support.exceptions.ErrorException;

/** Hands out a security context for a service principal. */
public interface ICredentials
{
    /** @return a new context that signs in to the given service principal. */
    ISecurityContext getSecurityContext(String principal) throws ErrorException;
}
