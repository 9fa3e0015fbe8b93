/*
 * Declares one conversion hook for each value passed on the PEIG Proxy and R3 communication
 * layers. BindingConvertor_ref forwards each of its static calls to the implementation stored in
 * its instance field, so an implementation must supply every method here.
 */
package com.dralenia.binding;

import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.PubKeyType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.io.IOException;

public interface BindingConvertor_interface {
    // Communication layer PEIG Proxy part.

    public byte[] doPpEnX(byte[] input) throws IOException;
    
    /**
     * doPpEnX and this method are the only members that declare IOException, and
     * BindingConvertor_ref's forwarders pass it on to their callers.
     */
    public byte[] doPpSignedItem(byte[] input) throws IOException;
    
    public PeigReturnCode doPpStatusSP(String input);
    
    public char[] doPpUrl(String input);
    
    public String doPpVersion(String input);
    
    // Communication layer R3 part.

    public byte[] doR3AuthId(byte[] input);
    
    public String doR3BindingIntefaceVersion(int input);
    
    public ADUCIDrequest doR3ErrorMessage(PeigReturnCode input);
    
    /**
     * BindingCoreIOEnv uses this method, through BindingConvertor_ref, to produce both the
     * technology name and the module name of its ModuleInfoType.
     */
    public String doR3Name(String input);
    
    public String doR3PeigInputType(PeigInputType input);
    
    public PubKeyType doR3PubKey(byte[] input);
    
    /**
     * Receives the string value of the current PPStatus when BindingCoreIOEnv builds its module
     * info.
     */
    public String doR3Status(String input);
    
    public String doR3Version(String input);

}
