/*
 * Static facade that lets any code call the conversion hooks without holding a reference. Every
 * do* method forwards its argument to the BindingConvertor_interface stored in the public instance
 * field and returns that object's result. The field starts as null and is set only by direct
 * assignment, so it must be assigned before the first forwarded call, or that call throws
 * NullPointerException.
 */
package com.dralenia.binding;

import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.PubKeyType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.io.IOException;

public abstract class BindingConvertor_ref {

    // Common part.

    public static BindingConvertor_interface instance = null;
    
    /**
     * Being private, and with the class abstract, this constructor keeps the class a purely static
     * holder with no instances.
     */
    private BindingConvertor_ref() {
    }

    /**
     * Returns whatever was last assigned to instance, which is null until some code sets it.
     */
    public static BindingConvertor_interface getInstance() {
        return instance;
    }

    // Communication layer R3 part.
    
    public static byte[] doR3AuthId(byte[] input) {
        // Each forwarder below adds no logic of its own: it passes the argument reference to the
        // installed implementation and returns its result as is.
        return instance.doR3AuthId(input);
    }
    
    public static String doR3BindingIntefaceVersion(int input) {
        return instance.doR3BindingIntefaceVersion(input);
    }
    
    public static ADUCIDrequest doR3ErrorMessage(PeigReturnCode input) {
        return instance.doR3ErrorMessage(input);
    }
    
    public static String doR3Name(String input) {
        return instance.doR3Name(input);
    }

    public static String doR3PeigInputType(PeigInputType input) {
        return instance.doR3PeigInputType(input);
    }

    public static PubKeyType doR3PubKey(byte[] input) {
        return instance.doR3PubKey(input);
    }
    
    public static String doR3Status(String input) {
        return instance.doR3Status(input);
    }
    
    public static String doR3Version(String input) {
        return instance.doR3Version(input);
    }
    
    // Communication layer PEIG Proxy part.
    
    public static byte[] doPpEnX(byte[] input) throws IOException {
        // An IOException thrown by the implementation is not caught here and reaches the caller
        // unchanged.
        return instance.doPpEnX(input);
    }
    
    public static byte[] doPpSignedItem(byte[] input) throws IOException {
        return instance.doPpSignedItem(input);
    }
    
    public static PeigReturnCode doPpStatusSP(String input) {
        return instance.doPpStatusSP(input);
    }
    
    public static char[] doPpUrl(String input) {
        return instance.doPpUrl(input);
    }
    
    public static String doPpVersion(String input) {
        return instance.doPpVersion(input);
    }
    
}
