package com.dralenia.binding;

import com.dralenia.iface.ModuleInfoType;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.peig_core.enums.PPStatus;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.util.HashMap;
import java.util.Map;

/**
 * BindingCore Action Handler.
 * Interface for communication in in PEIG Proxy Communication layer.
 *
 */

public abstract class BindingCoreIOEnv {

	/** Current PEIG Proxy status. */
	protected PPStatus statusCode;
	
	/** Collection of informations about the modules.*/
	protected final Map<String, ModuleInfoType> modules;
	
	/**
	 * Constructor.
	 *
	 */
	public BindingCoreIOEnv() {
		// A new environment starts as PP_STATUS_ACTIVE. getPeigProxyModuleInfo reports this status
		// until setPeigProxyStatus changes it.
		statusCode = PPStatus.PP_STATUS_ACTIVE;
		// The map is final and never replaced after construction. Only its entries can change.
		modules = new HashMap<String, ModuleInfoType>();
	}

	/**
	 * Creates and returns informations about PEIG Proxy.
	 * @return Informations about PEIG Proxy.
	 */
	public ModuleInfoType getPeigProxyModuleInfo() {
		// Builds a new object on every call. Each field passes through BindingConvertor_ref, so
		// its instance must be set before this is called.
		ModuleInfoType mi = new ModuleInfoType();
		mi.setTechnologyName(BindingConvertor_ref.doR3Name("DRALENIA"));
		mi.setModuleName(BindingConvertor_ref.doR3Name(BindingCore.MODULE_PP2));
		// Technology name, module name PP2 and version "V2.5" are fixed here. Only the status
		// varies between calls.
		mi.setModuleVersion(BindingConvertor_ref.doR3Version("V2.5"));
		mi.setModuleStatus(BindingConvertor_ref
				.doR3Status(statusCode.getValue()));
		return mi;
	}

	/**
	 * Sets the status of PEIG Proxy.
	 * @param statusCode The status of PEIG Proxy.
	 */
	public void setPeigProxyStatus(PPStatus statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * PEIG Proxy action handler interface - apply PEIG result
	 *
	 * @param result
	 *            PEIG result to apply
	 * @param inputType
	 *            PEIG input type of the finished request
	 */
	public abstract void doApplyResult(PeigCoreResult result,
			PeigInputType inputType);

	/**
	 * Clear QR code from local display
	 */
	public abstract void doClearLocalQrDisplay();

	/**
	 * Display a message
	 *
	 * @param eCode
	 *            return code of the message
	 */
	public abstract void doDisplayMessage(PeigReturnCode eCode);

	/**
	 * Start PEIG Local operation
	 *
	 * @param input
	 *            PEIG input
	 * @param inputType
	 *            PEIG input type
	 * @return result of PEIG local operation
	 */
	public abstract PeigCoreResult doRequestLocalPeig(PeigCoreInput input,
			PeigInputType inputType);

	/**
	 * Start local PEIG to display local QR and generate result
	 *
	 * @param pii
	 *            input params
	 * @param requestId
	 *            Peig request Id
	 * @param inputType
	 *            PEIG input type
	 */
	public abstract void doRequestLocalQrDisplay(PeigCoreInput pii,
			byte[] requestId, PeigInputType inputType);

	/**
	 * Get User's Browser Peig module informations
	 * @return userBrowserPeigModuleInfo
	 */
	public abstract ModuleInfoType getPeigModuleInfo();
}
