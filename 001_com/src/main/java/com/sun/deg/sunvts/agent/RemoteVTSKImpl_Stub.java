/*
 * Client-side proxy for RemoteVTSK. Each method passes its arguments through the RemoteRef given
 * at construction and casts the returned object. It names the target by a Method looked up once
 * when the class loads, plus a fixed long that identifies that method to the server. If RemoteVTSK
 * lacks any of the three methods, loading the class fails with NoSuchMethodError.
 */
package com.sun.deg.sunvts.agent;

import com.sun.deg.sunvts.msagent.RemoteVTSK;

import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.security.cert.Certificate;

public final class RemoteVTSKImpl_Stub
    extends RemoteStub
    implements RemoteVTSK
{

    public RemoteVTSKImpl_Stub(RemoteRef ref) {
	super(ref);
    }

    public String executeVTSKCommand(String encodedCommand) throws Exception {
	Object result =
	    ref.invoke(this, $method_executeVTSKCommand_0, new Object[] {encodedCommand}, 7413425348955939561L);
	return ((String) result);
    }

    public Certificate getCertificate() throws Exception {
	Object result =
	    ref.invoke(this, $method_getCertificate_1, null, -3704731176655012055L);
	return ((Certificate) result);
    }

    /**
     * This method declares only RemoteException. Other checked exceptions from invoke are wrapped
     * in UnexpectedException, while runtime and remote exceptions pass through unchanged.
     */
    public boolean userAuthenticationEnabled() throws java.rmi.RemoteException {
	try {
	    Object result =
		ref.invoke(this, $method_userAuthenticationEnabled_2, null, 9167822666664733229L);
	    // The remote boolean arrives boxed as a Boolean.
	    return ((Boolean) result).booleanValue();
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method $method_executeVTSKCommand_0;
    private static java.lang.reflect.Method $method_getCertificate_1;
    private static java.lang.reflect.Method $method_userAuthenticationEnabled_2;
    
    static {
	try {
	    $method_executeVTSKCommand_0 = RemoteVTSK.class.getMethod("executeVTSKCommand", new java.lang.Class[] {java.lang.String.class});
	    $method_getCertificate_1 = RemoteVTSK.class.getMethod("getCertificate", new java.lang.Class[] {});
	    $method_userAuthenticationEnabled_2 = RemoteVTSK.class.getMethod("userAuthenticationEnabled", new java.lang.Class[] {});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
						  "stub class initialization failed");
	}
    }
}
