/*
 * Holds the fields of a binding message and converts them to and from the SOAP object model of
 * com.dralenia.net.soap. serialize builds a whole SOAPMessage whose body carries one child element
 * per non-null field, while deserialize reads those fields back from a single SOAPElement, so the
 * two methods work on different levels of the tree. Nested values (module info, public keys, the
 * empty wait and echo markers, the error) are handled by their own types' serialize(name) and
 * deserialize(element) pairs. Fields are plain mutable state with no validation, and any of them
 * may stay null, which simply leaves its element out.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPBody;
import com.dralenia.net.soap.SOAPElement;
import com.dralenia.net.soap.SOAPEnvelope;
import com.dralenia.net.soap.SOAPHeader;
import com.dralenia.net.soap.SOAPMessage;
import com.dralenia.net.soap.SOAPMessageHeader;

import java.util.ArrayList;
import java.util.List;

public class ADUCIDbinding {
	protected String version;
	protected byte[] bindingId;
	protected List<ModuleInfoType> moduleInfo;
	protected String peigInputType;
	protected PubKeyType ppPublicKey;
	protected PubKeyType dhpuk1;
	protected byte[] sz;
	protected EmptyType wait;
	protected EmptyType echo;
	protected ErrorEnvType errorMessage;
	
	public ADUCIDbinding(){
		super();
	}
	
	/** Version */ 
	public String getVersion() {
		return version;
	}
	
	/** Version */ 
	public void setVersion(String value) {
		version = value;
	}
	
	/** bindingId */ 
	public byte[] getBindingId() {
		return bindingId;
	}
	
	/** bindingId */ 
	public void setBindingId(byte[] value) {
		bindingId = value;
	}
	
	/** moduleInfo */ 
	public List<ModuleInfoType> getModuleInfo() {
		// The list is created on first access, so this never returns null. There is no setter, so
		// callers add entries through the returned list itself, and serialize then writes what
		// they added.
		if (moduleInfo == null) {
			moduleInfo = new ArrayList<ModuleInfoType>();
		}
		return this.moduleInfo;
	} 
	/** peigInputType */ 
	public String getPeigInputType() {
		return peigInputType;
	}
	
	/** peigInputType */ 
	public void setPeigInputType(String value) {
		peigInputType = value;
	}
	
	/** ppPublicKey */ 
	public PubKeyType getPpPublicKey() {
		return ppPublicKey;
	}
	
	/** ppPublicKey */ 
	public void setPpPublicKey(PubKeyType value) {
		ppPublicKey = value;
	}
	
	/** dhpuk1 */ 
	public PubKeyType getDhpuk1() {
		return dhpuk1;
	}
	
	/** dhpuk1 */ 
	public void setDhpuk1(PubKeyType value) {
		dhpuk1 = value;
	}
	
	/** sZ */ 
	public byte[] getSZ() {
		return sz;
	}
	
	/** sZ */ 
	public void setSZ(byte[] value) {
		sz = value;
	}
	
	/** wait */ 
	public EmptyType getWait() {
		return wait;
	}
	
	/** wait */ 
	public void setWait(EmptyType value) {
		wait = value;
	}
	
	/** echo */ 
	public EmptyType getEcho() {
		return echo;
	}
	
	/** echo */ 
	public void setEcho(EmptyType value) {
		echo = value;
	}
	
	/** errorMessage */ 
	public ErrorEnvType getErrorMessage() {
		return errorMessage;
	}
	
	/** errorMessage */ 
	public void setErrorMessage(ErrorEnvType value) {
		errorMessage = value;
	}
	
	/**
	 * Fields are written in a fixed order, version first and errorMessage last, and each null
	 * field is skipped. With every field null, the result is an ADUCIDbinding body with no
	 * children.
	 */
	public SOAPMessage serialize() {
		SOAPMessage rm = new SOAPMessage();
		
		SOAPMessageHeader messageHeader = new SOAPMessageHeader();
		rm.setSmHeader(messageHeader);
		messageHeader.setContentType("application/soap+xml; charset=UTF-8");
		
		SOAPEnvelope env = new SOAPEnvelope();
		rm.setsEnvelope(env);

		// The envelope always gets a SOAPHeader, even though nothing is ever added to it here.
		SOAPHeader header = new SOAPHeader();
		env.setsHeader(header);

		SOAPBody body = new SOAPBody("ADUCIDbinding");
		env.setsBody(body);
		
		
		if (version != null){
			body.addChild(new SOAPElement("version", version));
		}

		if (bindingId != null){
			body.addChild(new SOAPElement("bindingId", bindingId));
		}

		if (moduleInfo != null){
			// Each list entry becomes its own repeated moduleInfo element, and null entries are
			// skipped. An empty list, such as one created only by calling getModuleInfo, writes
			// nothing.
			for (int i=0; i<moduleInfo.size(); i++) {
				if (moduleInfo.get(i) != null){
					body.addChild(moduleInfo.get(i).serialize("moduleInfo"));
				}
			}
		}

		if (peigInputType != null){
			body.addChild(new SOAPElement("peigInputType", peigInputType));
		}

		if (ppPublicKey != null){
			body.addChild(ppPublicKey.serialize("ppPublicKey"));
		}

		if (dhpuk1 != null){
			body.addChild(dhpuk1.serialize("dhpuk1"));
		}

		if (sz != null){
			// The tag is spelled sZ with a capital Z while the field is sz; deserialize looks up
			// the same spelling, so both sides must change together.
			body.addChild(new SOAPElement("sZ", sz));
		}

		if (wait != null){
			body.addChild(wait.serialize("wait"));
		}

		if (echo != null){
			body.addChild(echo.serialize("echo"));
		}

		if (errorMessage != null){
			body.addChild(errorMessage.serialize("errorMessage"));
		}

		return rm;
	}

	/**
	 * A null or empty element returns at once and leaves every field as it was.
	 */
	public void deserialize (SOAPElement env) {
		if(env == null) {
			return ;
		}
		
		if(env.isEmpty()) {
			return ;
		}
		

		// Each field is overwritten only when its tag is found, so a field whose tag is absent
		// keeps whatever value it held before the call.
		if (env.getElementTextValue("version") != null) {
			version = env.getElementTextValue("version");
		}

		if (env.getElementByteArrayValue("bindingId") != null) {
			bindingId = env.getElementByteArrayValue("bindingId");
		}

		// When the lookup returns a list, the old moduleInfo list is replaced rather than appended
		// to. Each element is decoded into a fresh ModuleInfoType, in the order the lookup returns
		// them.
		if (env.getAllElementsByTagName("moduleInfo") != null) {
			moduleInfo = new ArrayList<ModuleInfoType>();
			List<SOAPElement> eles = env.getAllElementsByTagName("moduleInfo");
			SOAPElement ele;
			for (int i=0; i<eles.size(); i++) {
				ele = eles.get(i);
				ModuleInfoType value = new ModuleInfoType();
				value.deserialize(ele);
				moduleInfo.add(value);
			}
		}

		if (env.getElementTextValue("peigInputType") != null) {
			peigInputType = env.getElementTextValue("peigInputType");
		}

		if (env.getElementByTagName("ppPublicKey") != null) {
			ppPublicKey = new PubKeyType();
			ppPublicKey.deserialize(env.getElementByTagName("ppPublicKey"));
		}

		if (env.getElementByTagName("dhpuk1") != null) {
			dhpuk1 = new PubKeyType();
			dhpuk1.deserialize(env.getElementByTagName("dhpuk1"));
		}

		if (env.getElementByteArrayValue("sZ") != null) {
			sz = env.getElementByteArrayValue("sZ");
		}

		if (env.getElementByTagName("wait") != null) {
			wait = new EmptyType();
			wait.deserialize(env.getElementByTagName("wait"));
		}

		if (env.getElementByTagName("echo") != null) {
			echo = new EmptyType();
			echo.deserialize(env.getElementByTagName("echo"));
		}

		if (env.getElementByTagName("errorMessage") != null) {
			errorMessage = new ErrorEnvType();
			errorMessage.deserialize(env.getElementByTagName("errorMessage"));
		}

	}
	

}
