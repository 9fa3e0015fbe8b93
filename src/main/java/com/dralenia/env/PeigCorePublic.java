/*
 * Wraps PeigCore operations so that the guarded ones run one at a time across all PeigCorePublic
 * instances. The guard is a static flag protected by a static monitor, so the core work itself
 * runs outside any Java lock. Each public method builds a fresh PeigCore from the stored index,
 * the environment and the caller's sender. Most local-factor operations then look up the
 * local-factor slot with findLFUser and wrap it in a PeigLocalFactorMain. Guarded methods call
 * waitForUnlock, then lockAuth, run the core call and call unlockAuth. Others, such as localStart,
 * isLfAvaible, isEmpty, isBrowserVariable and getHomeAimGuiUrl, never touch the flag.
 */
package com.dralenia.env;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.R2.LocalResponseType;
import com.dralenia.common.log.Log;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreBrowserVariable;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;

import java.util.List;

/**
 * Class responsible for create Thread safe indirection to primary methods of PeigCore
 *
 */
public final class PeigCorePublic {

	/**
	 * Identifies the PEIG slot; it is passed to every PeigCore built here and used as the user key
	 * for findLFUser and for the memory emptiness check.
	 */
	private int index = 0;
	/**
	 * Environment handed to each PeigCore and PeigLocalFactorMain constructed by this class.
	 */
	private PeigCoreEnv coreEnv = null;
	/**
	 * Monitor guarding both lockAuth and lockerParent; it is held only while the flag is read or
	 * flipped, never during core work, so a long operation does not block other threads on the
	 * monitor itself.
	 */
	private static final Object lockerLocker=new Object();
	/**
	 * Static, so one flag is shared by every instance; true from a successful lockAuth until the
	 * next unlockAuth.
	 */
	private static boolean lockAuth = false;
	/**
	 * Label of the current holder, made of the instance's string form plus an operation name; it
	 * is only read by the waiting log and is cleared on unlock.
	 */
	private static Object lockerParent;

	public PeigCorePublic(int index, PeigCoreEnv coreEnv) {
		super();
		this.index = index;
		this.coreEnv = coreEnv;
	}

	/**
	 * Clears the flag and the holder label under the monitor without checking who set them, so it
	 * must only be called by the thread that took the flag with lockAuth.
	 */
	public static void unlockAuth() {
		synchronized (lockerLocker) {
			lockAuth = false;
			lockerParent=null;
		}

	}

	/**
	 * Checks and sets the flag in one step under lockerLocker, waiting while another holder has it.
	 * Callers call unlockAuth after their core work.
	 */
	public static void lockAuth(Object parent) {
		// The loop is needed because another thread can claim the flag between waitForUnlock
		// seeing it clear and this thread re-entering the monitor; the claim only counts when
		// checked and set inside the synchronized block.
		while (true) {
			synchronized (lockerLocker) {
				if (!lockAuth) {
					lockAuth = true;
					lockerParent=parent;
					return;
				}
			}
			// Waits outside the monitor so the current holder can still enter it in unlockAuth.
			waitForUnlock(parent);
		}
	}

	public static boolean isAuthLocked() {
		synchronized (lockerLocker) {
			return lockAuth;
		}
	}
	
	/**
	 * Polls isAuthLocked every 100 ms until the flag is clear. The parent argument is not used:
	 * the log shows the current holder's label instead. On an interrupt it sleeps another 100 ms,
	 * and if interrupted again it sets the thread's interrupt status again before polling
	 * continues.
	 */
	public static void waitForUnlock(Object parent) {
		while (isAuthLocked()) {
			try {
				Thread.sleep(100);
				Log.d("PeigCorePublic thread waiting for previous run " + Thread.currentThread().getName()+"@"+lockerParent);
			} catch (InterruptedException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
	}

	public static void waitForUnlock() {
		waitForUnlock("");
	}

	/**
	 * Implement PeigCore.start
	 *
	 */
	public PeigCoreResult start(PeigSender sender, PeigCoreInput data, PeigInputType inputType) {
		Log.d("PeigCorePublic.start");
		
		// The core is built before the wait, so construction happens outside the guarded region.
		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		
		// With two threads calling start, the second polls here until the first reaches
		// unlockAuth; lockAuth then performs the actual claim, retrying if a third thread got
		// there first.
		waitForUnlock(this+"#start");
		lockAuth(this+"#start");
		
		PeigCoreResult coreResult;
		try {
			coreResult = core.start(data, inputType);
		} finally {
			// The finally block releases the flag even when core.start throws, and the exception
			// still reaches the caller.
			unlockAuth();
		}

		return coreResult;
	}

	/**
	 * Implement PeigCore.offLineStart
	 *
	 */
	public PeigCoreResult offLineStart(PeigSender sender, PeigCoreInput data, PeigInputType inputType) {
		
		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		
		waitForUnlock(this+"#offLineStart");
		lockAuth(this+"#offLineStart");
		
		PeigCoreResult coreResult;
		try {
			coreResult = core.offLineStart(data, inputType);
		} finally {
			unlockAuth();
		}
		
		return coreResult;
	}

	/**
	 * Implement PeigCore.legacyOtpStart
	 *
	 */
	public PeigCoreResult legacyOtpStart(PeigSender sender, PeigCoreInput iparam) {
		
		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		
		waitForUnlock(this+"#legacyOtpStart");
		lockAuth(this+"#legacyOtpStart");
				
		PeigCoreResult coreResult;
		try {
			coreResult = core.legacyOtpStart(iparam);
		} finally {
			unlockAuth();
		}
		
		return coreResult;
	}

	/**
	 * Implement PeigCore.localStart
	 *
	 */
	public LocalResponseType localStart(PeigSender sender, LocalRequestType request) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		// Runs without taking the flag.
		return core.localStart(request);
	}

	public PeigReturnCode changePersonalFactor(PeigSender sender) {
		Log.d("PeigCorePublic.changePersonalFactor");
		
		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		PeigReturnCode retVal = null;
		
		waitForUnlock(this+"changePersonalFactor");
		lockAuth(this+"#changePersonalFactor");

		// The slot lookup and the PeigLocalFactorMain construction happen after the flag is taken
		// but before the try.
		int lf_index = core.getMemory().findLFUser(index);

		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {

			retVal = lf.getControl().changePersonalFactor();

		} catch (Exception e) {
			// processException turns the caught exception into a return code.
			retVal = core.processException(e);
			// Only this exact message text, trailing space included, overrides that code with
			// PEIG_RC_SCE; any other message keeps processException's result.
			if ((e.getMessage() != null) && e.getMessage().equals("PEIG Core - secondary communication error ")) {
				retVal = PeigReturnCode.PEIG_RC_SCE;
			}
		}

		// Reached after both a normal return and a caught Exception.
		unlockAuth();
		
		return retVal;
	}

	public PeigReturnCode recoverPersonalFactor(PeigSender sender) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		PeigReturnCode retVal = null;
		
		waitForUnlock(this+"recoverPersonalFactor");		
		lockAuth(this+"recoverPersonalFactor");
		
		int lf_index = core.getMemory().findLFUser(index);

		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {
			
			retVal = lf.getControl().recoverPersonalFactor();
			
		} catch (Exception e) {
			retVal = core.processException(e);
		}
		
		unlockAuth();
		
		return retVal;
	}

	public PeigReturnCode removeTheAim(String spId, PeigSender sender) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		PeigReturnCode retVal = null;
		
		waitForUnlock(this+"#removeTheAim");
		lockAuth(this+"#removeTheAim");
		
		int lf_index = core.getMemory().findLFUser(index);

		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {
			
			// spId is converted to a char array inside the try, so a null spId raises
			// NullPointerException here and is converted by processException.
			retVal = lf.removeTheAim(spId.toCharArray());
			
		} catch (Exception e) {
			retVal = core.processException(e);
		}
		
		unlockAuth();
		
		return retVal;
	}

	public boolean isLfAvaible(PeigSender sender) {
		boolean retVal = false;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		// Queries availability without taking the flag.
		retVal = lf.getControl().isAvailablePersonalFactor();

		return retVal;
	}

	public boolean isCfAvaible(PeigSender sender) {
		boolean retVal = false;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		retVal = lf.getControl().isAvailableComfortFactor();

		return retVal;
	}

	public PeigReturnCode addComfortFactor(PeigSender sender) {
		PeigReturnCode retVal = null;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		
		waitForUnlock(this+"addComfortFactor");		
		lockAuth(this+"#addComfortFactor");
		
		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {

			retVal = lf.getControl().addComfortFactor(core);

		} catch (Exception e) {
			retVal = core.processException(e);
		}
		
		unlockAuth();
		
		return retVal;
	}

	public PeigReturnCode removeComfortFactor(PeigSender sender) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		PeigReturnCode retVal = null;
		
		waitForUnlock(this+"#removeComfortFactor");		
		lockAuth(this+"#removeComfortFactor");
		
		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {

			retVal = lf.getControl().removeComfortFactor(core);

		} catch (Exception e) {
			retVal = core.processException(e);
		}
		
		unlockAuth();
		
		return retVal;
	}

	public boolean allowAddComfortFactor(PeigSender sender) {
		boolean retVal = false;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		retVal = lf.getControl().allowAddComfortFactor();

		return retVal;
	}

	public boolean isMyHomeAim(char[] spId, PeigSender sender) {
		boolean retVal = false;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		int lf_index = core.getMemory().findLFUser(index);
		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		retVal = lf.isMyHomeAim(spId);
		
		return retVal;
	}

	public PeigReturnCode recoveryPeig(PeigSender sender) {
		PeigReturnCode retVal = null;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		waitForUnlock(this+"#recoveryPeig");		
		lockAuth(this+"#recoveryPeig");
		
		int lf_index = core.getMemory().findLFUser(index);

		PeigLocalFactorMain lf = new PeigLocalFactorMain(core, lf_index, index, coreEnv);

		try {
			
			// Makes the same control call as recoverPersonalFactor, so the two methods return the
			// same kind of result.
			retVal = lf.getControl().recoverPersonalFactor();
			
		} catch (Exception e) {
			retVal = core.processException(e);
		}
		
		unlockAuth();

		return retVal;
	}

	public boolean isEmpty(PeigSender sender) {
		// The initial true is always replaced by the memory lookup below.
		boolean isEmpty = true;

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		isEmpty = core.getMemory().isEmpty(this.index);

		return isEmpty;
	}

	public List<PeigCoreBrowserVariable> readBrowserVariables(PeigSender sender,char[] nick,List<String> indexLabels) {
		Log.d("PeigCorePublic", ".readBrowserVariables");

		PeigCore core = new PeigCore(this.index, coreEnv, sender);
		List<PeigCoreBrowserVariable> rv = null;

		waitForUnlock(this+"#readBrowserVariables");
		lockAuth(this+"#readBrowserVariables");

		try {
			rv = core.getEngine().getExtObject3().readBrowserVariables(core.getEngine(), nick, indexLabels);
		} catch (Exception e) {
			// On any exception the stack trace is printed and the caller receives null.
			e.printStackTrace();
			rv = null;
		}
		unlockAuth();
		
		Log.d("PeigCorePublic", ".readBrowserVariables finish");
		return rv;
	}

	public boolean isBrowserVariable(PeigSender sender,char[] spId, String label) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		return core.getEngine().getExtObject3().isBrowserVariable(core.getEngine(), spId, label);
	}

	public PeigReturnCode writeBrowserVariableValue(PeigSender sender,List<PeigCoreBrowserVariable> variables) {

		// This default is replaced by the engine's result, or by PEIG_RC_KO if the call throws.
		PeigReturnCode retVal = PeigReturnCode.PEIG_RC_UNKNOWN;
		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		waitForUnlock(this+"#writeBrowserVariableValue");
		lockAuth(this+"#writeBrowserVariableValue");
		try {

			retVal = core.getEngine().getExtObject3().writeBrowserVariableValue(core.getEngine(), variables);

		} catch (Exception e) {

			retVal = PeigReturnCode.PEIG_RC_KO;
		}

		unlockAuth();

		return retVal;
	}

	public String getHomeAimGuiUrl(PeigSender sender) {

		PeigCore core = new PeigCore(this.index, coreEnv, sender);

		// Reads the URL from a freshly built core without taking the flag.
		return core.getEngine().getHomeAimGuiUrl();
	}

}
