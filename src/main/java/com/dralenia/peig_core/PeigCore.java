package com.dralenia.peig_core;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.R2.LocalResponseType;
import com.dralenia.binding.BindingConvertor_ref;
import com.dralenia.common.log.ExceptionListener;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreIOEnv;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreStoreEnv;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.exception.PeigSecondarySecurityException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Sx1Type;
import com.dralenia.iface.Sx2Type;
import com.dralenia.iface.SxwrType;
import com.dralenia.iface.XuwrType;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorUpdate;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the peig message process runner control.
 */
public class PeigCore {

	/**
	 * environments control
	 */
	private PeigCoreEnv coreEnv;
	private PeigCoreStoreEnv store;
	private PeigCoreIOEnv coreIO;
	private PeigCoreMemory memory;

	/**
	 * engine per process
	 */
	private final PeigCoreEngine engine;

	/**
	 * communication sender
	 */
	private PeigSender r5Sender;

	/**
	 * process record id
	 */
	private int index;

	/**
	 * authorization control 
	 */
	private byte[] authId;					// session information
	private byte[] authId2;  				// secondary peig communication session information
	private byte[] authKey;					// key data
	private byte[] secAuthKey;				// secondary peig communication key data
	private PeigInputType inputType;			// type of the input that started the process
	ADUCIDresponse r3Response ;				// actual R3 response 
	private ADUCIDresponse r3ResponseSecBuffer ; // buffer for communication with sec peig

	private byte[] bindingKey;				// binding key
	@Deprecated
	private byte[] tlsBindingCert;			// binding certificate for TLS communication.
	private List<byte[]> tlsBindingCerts;	// binding certificates for TLS communication.
	private byte[] tlsR3BindingCert;		// TLS binding certificate received from the sender.

	private int outVersion;		 		// used protocol version 

	/* 
	 * current message sequence number within the running procedure
	 */
	private int sekvence;	

	/*
	 * Number of security profile management messages within a single procedure.
	 * The limit is 30.
	 */
	private int secProfAttemptCounter;

	/**
	 * AIM URL address
	 */
	private String aimUrl;

	/**
	 * secondary PEIG
	 */
	private int secondaryOutVersion;
	private char[] secondaryPeigReturnName;

	private boolean wasDirectInit;		// indicator that direct init was performed
	private boolean primarySpidIsNeeded;	// indicator to send primary SPID to AIM in SX1  

	// secondary spid list
	private List<char[]> sxSpid;

	// result status code used in PEIG CORE API
	PeigReturnCode returnStatus;   			

	private char[] peigReturnName; 		// return name

	// last updated SPIDs
	private char[] updatedLfSpid = null;
	private char[] updatedLfSync = null;

	// secondary peig communication flag
	private boolean isSecondaryAimCommunication;

	/**
	 * When set, the result opens the home AIM GUI.
	 */
	private boolean enforcedHomeAim;

	/**
	 * GUI control data.
	 */
	private String guiControl;

	private boolean isAotp = false;
	
	// constructor
	public PeigCore( final int index, final PeigCoreEnv coreEnv, final PeigSender r5Sender ) {

		this.sekvence = 0;
		secProfAttemptCounter = 0;

		this.secondaryPeigReturnName = null;
		this.wasDirectInit = false;
		this.primarySpidIsNeeded = false;
		this.sxSpid = new ArrayList<char[]>();

		// returnStatus starts at PEIG_RC_NTD, so getResult yields NOTHING_TO_DO unless aok, ii3 or
		// ri3 sets another status.
		this.returnStatus = PeigReturnCode.PEIG_RC_NTD;

		this.updatedLfSpid = null;
		this.updatedLfSync = null;

		isSecondaryAimCommunication = false;

		/**
		 * TLS binding certificate and chain.
		 */
		tlsBindingCert = null;
		tlsBindingCerts = new ArrayList<byte[]>();
		tlsR3BindingCert = null;

		this.enforcedHomeAim = false;

		/**
		 * AOTP flag.
		 */
		this.isAotp = false;

		this.coreEnv = coreEnv;
		this.store = coreEnv.getStore();
		this.coreIO = coreEnv.getIO();
		this.memory = new PeigCoreMemory( this.store );

		this.engine = new PeigCoreEngine( this, index );

		this.r5Sender = r5Sender;
		this.setInputType( PeigInputType.PEIG_INP_TYPE_UNKNOWN );

		this.index = index;
		this.authKey = null;
		this.authId = null;
		this.authId2 = null;
		this.aimUrl = null;
		this.secAuthKey = null;
	}

	/**
	 * Sends a request to the AIM and returns its response.
	 *
	 * @throws NetworkOperationException when no response is received
	 */
	ADUCIDresponse doRequestAIM(final ADUCIDrequest request) throws NetworkOperationException {
		ADUCIDresponse response = null;
		
		// call callback method
		response = r5Sender.transportXML(request);
		// The certificate is read before the null check, so tlsR3BindingCert is refreshed even
		// when no response arrived.
		setTlsR3BindingCert(r5Sender.getR3Certificate());

		if (response == null) {
			throw new NetworkOperationException();
		} else {
			return response;
		}
	}

	// transport to the given AIM address
	ADUCIDresponse doRequestTheAIM(final ADUCIDrequest request, final String secondUrl)
			throws NetworkOperationException {
		ADUCIDresponse response = null;
		
		// call callback method
		response = r5Sender.transportXML(request, secondUrl);
		// The certificate is taken for secondUrl, so the last exchange decides which AIM
		// certificate is held.
		setTlsR3BindingCert(r5Sender.getR3Certificate(secondUrl));

		if (response == null) {

			throw new NetworkOperationException();

		} else {
			return response;
		}
	}

	//--------------------------------------------------------------------------------
	// PEIG local link
	//--------------------------------------------------------------------------------
	boolean isPEIG2Ready() {
		return this.r5Sender.isPEIG2Ready();
	}

	void doRequestPEIG2Async( final LocalRequestType localRequestType ) {
		this.r5Sender.localTtransportAsync(localRequestType);
	}

	public PeigCoreResult start( final PeigCoreInput input, final PeigInputType inpuType ) {

		final PeigCoreResult peigCoreResult ;

		this.setInputType( inpuType );
		// enforcedDelete is cleared for each new procedure; only an ie1 sets it again.
		this.engine.setEnforcedDelete( false );

		peigCoreResult = start( input );

		return peigCoreResult;
	}

	private PeigCoreResult start( final PeigCoreInput inp ) {

		ADUCIDrequest r3Request = new ADUCIDrequest();
		PeigCoreResult result;
		// sequence number of the first message of a procedure
		int stateStart = 1;

		/////////////////////////////////////////////////////////
		// GUI objects initialization
		this.guiControl = inp.getGuiControl();
		coreIO.startDisplayActivity( guiControl );
		////////////////////////////////////////////////////////// 

		// main chain
		try {

			if( !PeigCoreMath.isR2InterfaceVersionValid(inp) ){
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ") ;
			}

			// local server request
			if( inp.getLocalIndex() != null ) {
				// Local requests are answered by PeigCoreLocalServer without any AIM exchange and
				// without setting this instance's authId.
				return new PeigCoreLocalServer( index ).procesLocalRequest(inp, coreEnv, r5Sender); 
			}

			// One PeigCore runs one procedure. A second start on the same instance finds authId
			// already set and throws, and the catch below turns that into an error result.
			if( getAuthId() != null ) {// authId must not be set yet

				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");

			} else {

				// INIT processing variables from input data.
				setAuthId( inp.getAuthId() );
				aimUrl = inp.getAimUrl();
				setBindingKey( inp.getBindingKey() );
				setTlsBindingCert( inp.getTlsBindingCert() );
				setTlsBindingCerts( inp.getTlsBindingCerts() );

				// initial request
				r3Request.setVersion( PeigCoreR5Convertor_ref.doR5R3IntefaceVersion() );
				if( getAuthId() != null ) {
					r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
				}

				r3Response = doRequestAIM(
						r3Request);

				if( r3Response.getErrorMessage() != null) {
					PeigReturnCode internalStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

					if( r3Response.getErrorMessage().getStatusAim() != null) {
						internalStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response.getErrorMessage().getStatusAim());
					}

					// AIM waits for the TLS binding key - polling continues
					if ( internalStatus == PeigReturnCode.AIM_RC_WAIT_FOR_BINDING_KEY_TLS ) {

						/*********************************/
						/* start AIM polling loop */
						boolean isResponseR3 = false;

						// The poll has no attempt limit. It repeats every 100 ms until the AIM
						// answers with any status other than AIM_RC_WAIT_FOR_BINDING_KEY_TLS,
						// including a response without an error message. A network failure leaves
						// the loop through NetworkOperationException.
						do { // wait 100 ms

							PeigCoreMath.getWaitDelay( 100 /*ms*/ );

							////////////////////////////////////////////////////////////
							// AIM communication

							r3Response = doRequestAIM( r3Request );

							PeigReturnCode loopInternalStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

							if( r3Response.getErrorMessage() != null ) {

								if( r3Response.getErrorMessage().getStatusAim() != null ) {
									loopInternalStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response.getErrorMessage().getStatusAim());
								}
							}


							// polling result analysis and loop operation.
							if ( loopInternalStatus != PeigReturnCode.AIM_RC_WAIT_FOR_BINDING_KEY_TLS ) {
								isResponseR3 = true;
							}

						} while ( !isResponseR3 );
					}
				}


				setOutVersion( getCompatibleVersion( PeigCoreR5Convertor_ref.doPeigVersion(r3Response.getVersion()) ) );

				// version dependent behavior - platform specific input types are mapped to the general ones
				if (getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) {
					switch(this.inputType) {

					case PEIG_INP_TYPE_ANDROID_URI_SCHEMA:
						this.inputType = PeigInputType.PEIG_INP_TYPE_URI_SCHEMA;
						break;

					case PEIG_INP_TYPE_IOS_URI_SCHEMA:
						this.inputType = PeigInputType.PEIG_INP_TYPE_URI_SCHEMA;
						break;

					case PEIG_INP_TYPE_ANDROID_QR_CODE:
						this.inputType = PeigInputType.PEIG_INP_TYPE_QR_CODE;
						break;

					case PEIG_INP_TYPE_IOS_QR_CODE:
						this.inputType = PeigInputType.PEIG_INP_TYPE_QR_CODE;
						break;

					default:
						// nothing to do
						break;
					}
				}

				// internal browser input is not supported up to version 9
				if ( getOutVersion() <= PeigCoreConstants.DRALENIA_VERSION_R4_3 && (this.inputType == PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER)) {

					// PEIG engine status
					engine.setStatusPeig( PeigReturnCode.PEIG_RC_USF );

					// internally set signals for GUI control
					engine.setFinalGuiSignals( PeigReturnCode.PEIG_RC_USF );
					// PEIG core result
					result = new PeigCoreResult();
					result.setAuthId( inp.getAuthId() );
					result.setAuthKey( null );

					// nothing to do
					result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

					return result;
				}

				//////////////////////////////////////////////////////////////////////
				// DECISION TOWARDS NEXT PROCESSING
				//////////////////////////////////////////////////////////////////////

				// authId is taken from the AIM response when not given
				if( getAuthId() == null ) {
					if( r3Response.getAuthId() != null ) {

						setAuthId( PeigCoreR5Convertor_ref.doPeigAuthid(r3Response.getAuthId()) );

					} else {				

						throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
					}
				}

				// REGISTER loop
				if (r3Response.getIi1() != null) {

					// AIM message ii1 is received
					sekvence = stateStart;

					return init( r3Response, true, true );

				} else if (r3Response.getRi1() != null) {			

					// AIM message ri1 is received
					sekvence = stateStart;

					return reinit( r3Response );				

				}			

				// UPDATE loop

				else if (r3Response.getIu1() != null) {			

					// AIM message iu1 is received
					sekvence = stateStart;

					return open( r3Response );		

				}			

				else if (r3Response.getIc1() != null) {			

					// AIM message ic1 is received
					sekvence = stateStart;

					return change( r3Response );
				}			

				else if (r3Response.getRc1() != null) {		

					// AIM message rc1 is received
					sekvence = stateStart;

					return rechange( r3Response );		

				}		

				else if (r3Response.getIe1() != null) {			

					// AIM message ie1 is received
					sekvence = stateStart;

					// When ie1 is the first message, the deletion is marked as enforced before
					// delete() starts.
					engine.setEnforcedDelete( true );

					return delete( r3Response, null );		

				}			

				else if (r3Response.getXu1() != null) {			

					sekvence = stateStart;

					// External object use
					return exuse( r3Response );		

				}			

				// error message from AIM
				else if (r3Response.getErrorMessage() != null) {
					if( engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK  ) {
						engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR ); 
					}

					// internally set signals for GUI control
					engine.setFinalGuiSignals( PeigReturnCode.PEIG_RC_ERR );
					// PEIG core result
					result = new PeigCoreResult();
					result.setAuthId( inp.getAuthId() );
					result.setAuthKey( null );

					// nothing to do
					result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

					return result;
				}

				// unexpected AIM message
				else {

					throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");

				}

			}

		} // MAIN catch for PEIG Core chain

		catch ( final Throwable ex ) {

			// error logging
			ExceptionListener.catchProcessException( ex );

			boolean logException;

			// ExceptionListener has already logged the exception once above. logException controls
			// only the second logging call, which is skipped for the two cryptographic error
			// messages.
			if( ex instanceof PeigSecondarySecurityException ) {

				logException = !"CRYPTO_ERR".equals( ex.getMessage() );

				if( "PEIG Core - cryptographic error ".equals( ex.getMessage() )  ) {
					logException = false;
				}

				// secondary PEIG processing : re-throw exception here
				if( "PEIG Core - secondary communication error ".equals( ex.getMessage() )  ) {
					throw new UnsupportedOperationException( "PEIG Core - secondary communication error ");
				}

			} else { // other exception types

				// network error
				if( ex instanceof NetworkOperationException ) {

					// secondaryAimCommunication rethrows network errors with this message, so it
					// marks a failure towards the secondary AIM.
					if( "PEIG Core - secondary communication error ".equals( ex.getMessage() )  ) {
						engine.setStatusPeig( PeigReturnCode.PEIG_RC_SCE );

						return errend( r3Response );
					} 

					// Other network errors end without sending the error message to the AIM,
					// because the connection has already failed. The GUI sees only PEIG_RC_NTE.
					coreIO.displayEmergencyWarning( PeigCoreMessageCode.NETWORK_ERROR );

					// for GUI control only network error is set
					this.engine.setFinalGuiSignals( PeigReturnCode.PEIG_RC_NTE );

					result = new PeigCoreResult();
					result.setAuthId( inp.getAuthId() );
					result.setAuthKey( null );

					result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

					return result;

				}

				logException = true;
			}

			// waiting to make random delays
			PeigCoreMath.getRandomDelay( 1 );

			// error logging
			if( logException == true ) {
				ExceptionListener.catchProcessException( ex );
			}

			// send error message to AIM
			ADUCIDrequest errorm = PeigCoreR5Convertor_ref.doErrorMessage( PeigReturnCode.PEIG_RC_ERR );

			// The error request carries authId only when one was already set. A failure before the
			// first AIM response sends it without one.
			if( getAuthId() != null ) { 
				errorm.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			try {
				doRequestAIM(errorm);
			} catch (NetworkOperationException m) {
				// the error message is sent on a best effort basis
			}

			// A status already set by the failing step is kept; only PEIG_RC_OK is turned into
			// PEIG_RC_ERR.
			if( engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK  ) {
				engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR ); 
			}

			engine.setFinalGuiSignals( engine.getStatusPeig() );

			result = new PeigCoreResult();
			result.setAuthId( inp.getAuthId() );
			result.setAuthKey( null );

			result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

			// errend builds the final result from the last AIM response held in the r3Response
			// field.
			if( r3Response == null ) {
				return result;
			}

			return errend( r3Response );
		}

	}

	/**
	 * INIT loop (ii1, ii2)
	 */
	private PeigCoreResult init( final ADUCIDresponse inp, final boolean isDirectInit, final boolean myHomeAim ) throws Exception {

		PeigCoreResult result;
		ADUCIDrequest r3Request ;

		ADUCIDresponse r3Response = inp;

		// do .. while up - to 30 messages
		do {
			r3Request = engine.ii1( r3Response, isDirectInit, myHomeAim );
			
			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM Communication
			r3Response = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response.getErrorMessage() != null) {
				return end( r3Response );
			}

			// secProfAttemptCounter is set to 0 only in the constructor. Init, reinit, change,
			// rechange and the automatic variants therefore share one budget of 30 messages per
			// PeigCore. The 31st message throws, and start() turns that into an error result.
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		} while( r3Response.getIi1() != null );

		// From version 6, the AIM may answer the ii1 exchange with ie1, which turns the procedure
		// into an enforced deletion.
		if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0  ) {

			if( r3Response.getIe1() != null) {

				// Message IE1 is received
				sekvence = 1;

				engine.setEnforcedDelete( true );

				return delete( r3Response, null );

			}
		}

		// Anything other than ii2 after the ii1 loop ends the procedure as an error.
		if( r3Response.getIi2() != null) {

			// Message II2 is received
			sekvence = 2;

			r3Request = engine.ii2( r3Response, true );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM Communication
			result = end( doRequestAIM( r3Request ) );				

			return result;
		}

		else { 

			// process was not performed properly here.
			return errend( r3Response );	

		}
	}

	/**
	 * REINIT loop (ri1, ri2)
	 */
	private PeigCoreResult reinit( final ADUCIDresponse inp ) throws Exception {

		// temporal result
		PeigCoreResult result;

		ADUCIDresponse r3Response = inp;
		ADUCIDrequest r3Request;

		// do .. while up - to 30 messages
		do {
			r3Request = engine.ri1( r3Response );
			
			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM Communication 
			r3Response = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response.getErrorMessage() != null ) {
				return end( r3Response );
			} 
			
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}	
		} while( r3Response.getRi1() != null );

		if( r3Response.getRi2() == null ) {
			return errend( r3Response );
		}

		// Message RI2 is received
		sekvence = 2;

		r3Request = engine.ri2( r3Response );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM Communication
		result = end( doRequestAIM( r3Request ) );					
		return result;

	}

	/**
	 * OPEN loop (iu1, iu2)
	 */
	private PeigCoreResult open( final ADUCIDresponse r3Response ) throws Exception {

		PeigCoreResult result;

		ADUCIDrequest r3Request = engine.iu1( r3Response );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM Communication
		ADUCIDresponse r3Response1 = doRequestAIM( r3Request );	

		// end if - received status from AIM
		if( r3Response1.getErrorMessage() != null ) {
			return end( r3Response1 );
		} 

		// input for next stage 
		if( r3Response1.getIi1() != null) {

			// Message Ii1 is received
			sekvence = 1;

			engine.resetAsked();

			return init( r3Response1, true, false );

		} else if( r3Response1.getIc1() != null) {

			// Message Ic1 is received
			sekvence = 1;

			engine.resetAsked();

			return change( r3Response1 );

		} else if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0  ) {

			if( r3Response1.getIe1() != null) {

				// Message IE1 is received
				sekvence = 1;

				engine.setEnforcedDelete( true );

				return delete( r3Response1, null );

			}

			// Message xu1 is received 
			if( r3Response1.getXu1() != null) {

				sekvence = 1;

				return exuse( r3Response1 ); 

			}

		} 


		if( r3Response1.getIu2() != null) {

			// Message Iu2 is received
			sekvence = 2;

			r3Request = engine.iu2( r3Response1 );

			if( getAuthId() != null) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM Communication
			ADUCIDresponse r3Response2 = doRequestAIM( r3Request );

			// From version 10, the AIM may follow iu2 with a fresh ii1. Init then runs without
			// direct init and without the home AIM flag.
			if( (engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) && (r3Response2.getIi1() != null) ) {

				// Message Ii1 is received
				sekvence = 1;

				return init( r3Response2, false, false ); 

			}

			result = end( r3Response2 );				

			return result;
		}

		else { 

			// process was not performed upto the end properly here.

			return errend( r3Response1 );

		}

	}

	/**
	 * CHANGE loop (ic1, ic2, ic3)
	 */
	private PeigCoreResult change( final ADUCIDresponse inp ) throws Exception {

		PeigCoreResult result;

		ADUCIDresponse r3Response1 = inp;
		ADUCIDrequest r3Request;

		// do .. while up - to 30 messages
		do {
			r3Request = engine.ic1( r3Response1 );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) ); 
			}

			r3Response1 = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {
				return end( r3Response1 );
			} 

			if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0  ) {

				if( r3Response1.getIe1() != null) {

					// Message IE1 is received
					sekvence = 1;

					engine.setEnforcedDelete( true );

					return delete( r3Response1, null );

				}
				else if( r3Response1.getIi1() != null) {

					// Message Ii1 is received
					sekvence = 1;

					engine.resetAsked();

					return init( r3Response1, true, false );

				}

			}
			
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		} while( r3Response1.getIc2() == null && r3Response1.getIc3() == null );

		if( r3Response1.getIc2() == null) {

			return errend( r3Response1 );
		} 

		// Message Ic2 is received
		sekvence = 2;
		r3Request = engine.ic2( r3Response1 );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM communication	
		ADUCIDresponse r3Response2 = doRequestAIM( r3Request );

		// end if - received status from AIM
		if( r3Response2.getErrorMessage() != null ) {
			return end( r3Response2 );
		} 

		if( r3Response2.getIc3() == null) {

			return errend( r3Response2 );
		} 

		else if( ( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0 ) && ( r3Response2.getIi1() != null ) ) {

			// Message Ii1 is received
			sekvence = 1;

			return init( r3Response2, false, false );

		} else {

			// Message Ic3 is received
			sekvence = 3;
			r3Request = engine.ic3( r3Response2 );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			result = end( doRequestAIM( r3Request ) );

			return result;

		}


	}

	/**
	 * RECHANGE loop (rc1, ic2, ic3)
	 */
	private PeigCoreResult rechange( final ADUCIDresponse inp ) throws Exception {

		PeigCoreResult result;

		ADUCIDrequest r3Request;
		ADUCIDresponse r3Response1 = inp;

		// do .. while up - to 30 messages
		do {
			r3Request = engine.rc1( r3Response1 );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response1 = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {
				return end( r3Response1 );
			} 

			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		} while( r3Response1.getIc2() == null && r3Response1.getIe1() == null ); // end do.. while
		
		if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0  ) {		
			if( r3Response1.getIe1() != null) {			

				// Message IE1 is received
				sekvence = 1;			

				engine.setEnforcedDelete( true );			

				return delete( r3Response1, null );			

			}		
		}
		
		// ic2 received
		if( r3Response1.getIc2() == null) {
			return errend( r3Response1 );
		}
		
		// Message "ic2" is received
		sekvence = 2;

		r3Request = engine.ic2( r3Response1 );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM communication
		ADUCIDresponse r3Response2 = doRequestAIM( r3Request );

		// end if - received status from AIM
		if( r3Response2.getErrorMessage() != null ) {
			return end( r3Response2 );
		} 

		if( r3Response2.getIc3() == null) {

			return errend( r3Response2 );
		} 

		// Message "ic3" is received
		sekvence = 3;
		r3Request = engine.ic3( r3Response2 );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM communication
		result = end( doRequestAIM( r3Request ) );

		return result;

	}

	/**
	 * Identity deletion (ie1, ie2); a non null secondAim sends the messages to that AIM.
	 */
	private PeigCoreResult delete( final ADUCIDresponse anyR3message, final String secondAim)
			throws Exception {

		ADUCIDresponse r3Response;
		ADUCIDrequest r3Request;
		PeigCoreResult end;

		r3Request = engine.ie1( anyR3message );
		if( getAuthId() != null) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// secondAim selects the transport for both ie1 and ie2; null means the primary AIM.
		if( secondAim == null ) {
			r3Response = doRequestAIM( r3Request );
		} else { // secondary AIM

			r3Response = doRequestTheAIM( r3Request, secondAim );

		}

		// end if - received status from AIM
		if( r3Response.getErrorMessage() != null ) {
			return end( r3Response );
		} 

		if( r3Response.getIe2() == null ) {

			return errend( r3Response );

		}

		else {

			sekvence = 2; 

			r3Request = engine.ie2( r3Response );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			if( secondAim == null ) {	 		
				r3Response = doRequestAIM( r3Request );

			} else { // secondary AIM

				r3Response = doRequestTheAIM( r3Request, secondAim );

			}

			// follow-up procedure only for version >= 6 and the primary AIM
			if( ( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 ) && ( secondAim == null ) ) {

				if( r3Response.getIi1() != null ) {

					sekvence = 1;
					end = init( r3Response, true, true );
				}

				else if( r3Response.getIu1() != null ) {

					sekvence = 1;
					end = open( r3Response );
				}

				else if( r3Response.getIc1() != null ) {

					sekvence = 1;
					end = change( r3Response );

				} else if( r3Response.getRc1() != null ) {

					sekvence = 1;
					end = rechange( r3Response );

				} else if( r3Response.getXu1() != null ) {
					sekvence = 1;		
					end = exuse( r3Response );
				}

				else {

					engine.setEnforcedDelete( true );
					end = end( r3Response );
				}

			}

			// default value
			else {

				engine.setEnforcedDelete( true );
				end = end( r3Response );
			}		

			return end;
		}


	}

	/**
	 * External object use (xu1, xu2); may run direct init, automatic change or rechange first.
	 */
	private PeigCoreResult exuse( final ADUCIDresponse anyR3message ) throws Exception {

		ADUCIDrequest r3Request ;
		ADUCIDresponse r3Response;
		PeigCoreResult result;

		// Tells xu2 whether the last change still applies. It is cleared once a change or rechange
		// has been followed by a repeated xu1.
		boolean isChange = true;

		r3Request = engine.xu1( anyR3message );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM communication
		r3Response = doRequestAIM( r3Request );

		// received response is not processed
		if( r3Response.getErrorMessage() != null) {
			return errend( r3Response );
		}

		if( ( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 ) && ( r3Response.getIe1() != null ) ) {

			sekvence = 1;

			// ie1 is received
			engine.setEnforcedDelete( true );

			return delete( r3Response, null );
		} 

		// Message "ii1" is received - direct init first
		if( r3Response.getIi1() != null) {

			ADUCIDresponse iiResponse = xDirectInit( r3Response, false, null, true, true );

			if( iiResponse.getErrorMessage() != null) {

				return errend( iiResponse );
			}

			result = new PeigCoreResult();

			// With enforcedHomeAim set, the procedure stops after direct init and the result opens
			// the home AIM GUI; xu1 is not repeated.
			if( enforcedHomeAim == true ) {

				return getResult( false );
			}   

			// Each repeat of xu1 starts from a cleared authentication vector.
			engine.cleanInputAuthVector(); // clean actual authentication vector

			// again CALL XU1
			r3Request = engine.xu1( anyR3message );

			if( getAuthId() != null ) { 
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}
		} 

		// received IC1 => automatic changing
		if( r3Response.getIc1() != null) {

			// Message "ic1" is received
			sekvence = 1;

			r3Response = xAutomaticChange( r3Response );

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}

			// repeat XU1 after the change
			if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 ) {

				engine.cleanInputAuthVector(); // clean actual authentication vector

				r3Request = engine.xu1( anyR3message ); //call XU1 again

				if( getAuthId() != null ) {
					r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
				}

				// AIM communication
				r3Response = doRequestAIM( r3Request );

				isChange = false;

			}

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}
		}

		if( ( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 ) && ( r3Response.getRc1() != null ) ) {

			// Message "rc1" is received
			sekvence = 1;

			// call of rechange with its sub FSM performing
			ADUCIDresponse rcResponse = xAutomaticRechange( r3Response );

			// received response is not processed
			if( rcResponse.getErrorMessage() != null) {
				return errend( rcResponse );
			}

			engine.cleanInputAuthVector(); // clean actual authentication vector

			r3Request = engine.xu1( anyR3message ); // call XU1 again		

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}

			isChange = false; // disable last change 
		}

		if( r3Response.getXu2() == null ) {

			return errend( r3Response );
		}

		sekvence = 2;
		r3Request = engine.xu2( r3Response, isChange );

		if( getAuthId() != null ) {
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
		}

		// AIM communication
		r3Response = doRequestAIM( r3Request );

		// received response is not processed
		if( r3Response.getErrorMessage() != null) {
			return errend( r3Response );
		}

		// From version 10, the AIM may ask for a direct init after xu2; xu1 and xu2 are then run
		// once more.
		if( ( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0 ) && ( r3Response.getIi1() != null ) ) {

			sekvence = 1;

			// primary processor direct init
			ADUCIDresponse iiResponse = xDirectInit( r3Response, false, null, false, true );

			if( iiResponse.getErrorMessage() != null) {

				return errend( iiResponse );
			}

			result = new PeigCoreResult();

			if( enforcedHomeAim == true ) {
				return getResult( false );
			}

			engine.cleanInputAuthVector(); // clean actual authentication vector

			r3Request = engine.xu1( anyR3message );  // call XU1 again

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}

			if( r3Response.getXu2() == null ) {
				return errend( r3Response );
			}

			sekvence = 2;
			r3Request = engine.xu2( r3Response, isChange );

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			// received response is not processed
			if( r3Response.getErrorMessage() != null) {
				return errend( r3Response );
			}
		}

		// end Peig Core final part
		result = new PeigCoreResult();

		if( getAuthId() != null ) {
			result.setAuthId( getAuthId() );
		}

		if( r3Response.getAok() != null ) {
			engine.aok( r3Response );

			returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response.getAok().getReturnStatus());
		}

		// no waiting control
		if( getEngine().getWaitingControl() == null ) {

			result = getResult( false );

		} else { // waiting Control != null

			// display - only at the beginning of waiting method
			if ( getEngine().getWaitingControl().isDisplayRequest() ) {

				switch( engine.getoType() ) {

				case EOP_TYPE_0_PEIG_MGMT : // peig management

					engine.getExtObject0().getLocalLink().displayMeetingRoomUserMessage( engine );

					break;

				default:					
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}

			}

			if( getEngine().getWaitingControl().isWaitingRequest() ) {

				// activation of GUI context
				coreIO.startDisplayActivity( guiControl );

				// PEIG user message displaying 
				coreIO.displayUidWait();

				// replica confirmation for versions below 5
				if( ( engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R3_1 )
						&& ( getEngine().getWaitingControl().getPersonalObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT )
						&& ( getEngine().getWaitingControl().getPersonalObjectMethod() == PeigObjectMethod.POM_CONFIRM_REPLICA ) ) {

					getIO().confirmReplica( PeigCoreMessageCode.START_SECONDARY_PEIG, null, index, null );
				}

				// The first xuw call gets the SY value from aok through this xuwr.
				XuwrType xuwr = new XuwrType();
				if( r3Response.getAok() != null ) {
					xuwr.setSY( r3Response.getAok().getSY() );
				}

				r3Response.setXuwr( xuwr );

				// waiting control loop - repeats the waiting service call
				while( getEngine().getWaitingControl().isWaitingRequest() ) {

					switch( getEngine().getWaitingControl().getCommand() ) {

					case WAIT_MESSAGE_XW:		

						r3Request = engine.xuw( r3Response );

						// waiting delay
						if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1 ) {

							if( engine.getWaitingControl().getDelay() > 0 ) {
								PeigCoreMath.getWaitDelay( engine.getWaitingControl().getDelay() );
							}	
						} else {

							// delay in seconds for versions below 7
							if( engine.getWaitingControl().getDelay() > 0 ) {
								PeigCoreMath.getWaitDelay( engine.getWaitingControl().getDelay() * 1000 ); // ms
							}

						}

						// AIM communication		
						r3Response = doRequestAIM( r3Request );

						// end if - received status from AIM
						if( r3Response.getErrorMessage() != null ) {

							getEngine().getWaitingControl().setWaitingRequest( false );

							return errend( r3Response );
						} 

						if( r3Response.getXuwr() != null ) {

							r3Request = engine.xuwr( r3Response );
						}

						break;

					default:
						throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
					}

					// The loop repeats only when the switch leaves r3Request null. Any request
					// that was built is sent once, and that ends the waiting.
					if( r3Request != null ) {

						// send message to AIM and leave the loop
						doRequestAIM( r3Request );
						break;
					}	
				}

			}

			// replicaEnd runs whenever a waiting control exists, even when no waiting request was
			// made.
			engine.getExtObject0().getLocalLink().replicaEnd( engine.getActIdRecord().getSpid() , engine );

			result = getResult( false );

		}

		return result;

	}

	/**
	 * The automatic direct INIT of service in processing of external object USE<br>
	 * or of the secondary PEIG (isSecondary).
	 */
	private ADUCIDresponse xDirectInit( final ADUCIDresponse anyR3message, final boolean isSecondary, 
			final String aimUrl, final boolean isInOtPmode, final boolean myHomeAim ) throws Exception {

		ADUCIDresponse r3Response = anyR3message;
		ADUCIDrequest r3Request;

		// INIT
		sekvence = 1;

		// resetAsked runs only on the primary side.
		if(isSecondary == false ) {
			engine.resetAsked();
		}

		// version before the call
		int PRE = this.outVersion;

		if( isSecondary == true ) {
			this.outVersion = this.secondaryOutVersion;
		}

		do {

			r3Request = engine.ii1( r3Response, isInOtPmode, false );

			if( isSecondary == true ) {

				if( getAuthId() != null ) {
					r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
				}

				// AIM communication
				r3Response = doRequestTheAIM( r3Request, aimUrl );

			} else { // primary aim communication

				if( getAuthId() != null ) {
					r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
				}

				// AIM communication
				r3Response = doRequestAIM( r3Request );

			}

			// end if - received status from AIM
			if( r3Response.getErrorMessage() != null ) {

				this.outVersion = PRE;

				return r3Response;

			} 
			
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		} while( r3Response.getIi1() != null ); // end do.. while
		
		if( r3Response.getIi2() == null ) {
			return r3Response;
		}

		sekvence = 2;

		r3Request = engine.ii2( r3Response, myHomeAim );

		if( isSecondary == true ) {

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
			}

			// AIM communication
			r3Response = doRequestTheAIM( r3Request, aimUrl );

		} else { // primary aim communication

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

		}

		// end if - received status from AIM
		if( r3Response.getErrorMessage() != null ) {
			return r3Response;
		} 

		if( r3Response.getIi3() != null ) {

			r3Request = engine.ii3( r3Response, myHomeAim );

			// A null ii3 request ends the init with the status carried by ii3. wasDirectInit is
			// still set, so a later errend can delete the new record.
			if( r3Request == null ){

				returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response.getIi3().getReturnStatus());

				wasDirectInit = true;

				this.outVersion = PRE;

				return r3Response;	
			}

			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			r3Response.getAok();

		}

		// wasDirectInit lets errend delete the record created here if the procedure later fails.
		wasDirectInit = true;

		this.outVersion = PRE;

		// returned r3Response just for external error processing
		return r3Response;

	}

	/**
	 * Automatic change of identity in processing of external object (ic1, ic2, ic3).
	 */
	private ADUCIDresponse xAutomaticChange( final ADUCIDresponse anyR3message ) throws Exception {

		ADUCIDresponse r3Response = anyR3message;
		ADUCIDrequest r3Request;

		// do .. while up - to 30 messages
		do {

			r3Request = engine.ic1( r3Response );
			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );	

			// end if - received status from AIM
			if( r3Response.getErrorMessage() != null ) {
				return r3Response;
			} 
			
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		} while( r3Response.getIc2() == null && r3Response.getIc3() == null ); // end do..while
		
		// An ic3 without a preceding ic2 is returned unprocessed; the caller reports the error.
		if( r3Response.getIc2() == null) {
			return r3Response;
		} else {
			// Message "ic2" is received
			sekvence = 2;

			r3Request = engine.ic2( r3Response );
			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			ADUCIDresponse r3Response1 = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {

				return r3Response1;

			} else {

				if( r3Response1.getIc3() == null) {

					return r3Response1;

				}
				else { // Message "ic3" is received

					sekvence = 3;

					r3Request = engine.ic3( r3Response1 );
					if( getAuthId() != null ) {
						r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
					}

					// AIM communication
					r3Response = doRequestAIM( r3Request );
				}
			}				

		}

		return r3Response;
	}

	/**
	 * The automatic RECHANGE of identity in processing of external object USE (rc1, ic2, ic3).
	 */
	private ADUCIDresponse xAutomaticRechange( final ADUCIDresponse anyR3message ) throws Exception {

		ADUCIDresponse r3Response = anyR3message;
		ADUCIDrequest r3Request;

		// do .. while up - to 30 messages
		do {

			r3Request = engine.rc1( r3Response );
			if( getAuthId() != null ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			r3Response = doRequestAIM( r3Request );

			// end if - received status from AIM 
			if( r3Response.getErrorMessage() != null ) {
				return r3Response;
			} 
			
			secProfAttemptCounter++;

			// security - max from here
			if( secProfAttemptCounter > PeigCoreConstants.MAX_SEC_PROF_ATTEMPT_COUNT ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}

		} while( r3Response.getIc2() == null ); // end do.. while

		if( r3Response.getIc2() != null) {

			sekvence = 2;

			r3Request = engine.ic2( r3Response );
			if( getAuthId() != null  ) {
				r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			// AIM communication
			ADUCIDresponse r3Response1 = doRequestAIM( r3Request );

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {
				return r3Response1;
			} else {

				if( r3Response1.getIc3() == null) {
					// error is indicated in next phase.
					return r3Response1;
				}
				else {  // Message "ic3" is received

					sekvence = 3;

					r3Request = engine.ic3( r3Response1 );
					if( getAuthId() != null ) {
						r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
					}

					// AIM communication
					r3Response = doRequestAIM( r3Request );
				}
			}				

		}

		return r3Response;
	}

	/**
	 * Secondary AIM communication - messages Sx1, Sx2, Sx3.
	 */
	private PeigReturnCode secondaryExuse( String secondAim, int mode, boolean newSpid, boolean myHomeAim ) throws Exception{

		ADUCIDrequest r3Request = new ADUCIDrequest();

		// input data init
		this.aimUrl = secondAim;

		Sx1Type spid = new Sx1Type();

		// primary SPID is added when needed
		if( primarySpidIsNeeded == true ) {

			spid.setSpId( PeigCoreR5Convertor_ref.doR5SpId(engine.getActIdRecord().getSpid()) );

		}

		r3Request.setSx1( spid );

		r3Request.setVersion( PeigCoreR5Convertor_ref.doR5R3IntefaceVersion() );

		// AIM communication
		ADUCIDresponse r3Response = doRequestTheAIM( r3Request, secondAim );

		// output interface version of the secondary AIM
		setSecondaryOutVersion( getCompatibleVersion( PeigCoreR5Convertor_ref.doPeigVersion(r3Response.getVersion()) ) );

		// An aok in reply to Sx1 is treated as a failure; only Sx1R lets the exchange continue.
		if( r3Response.getAok() != null ) {

			engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );

			return PeigReturnCode.PEIG_RC_ERR;
		}

		if( r3Response.getErrorMessage() != null ) {

			engine.setStatusPeig( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response.getErrorMessage().getStatusAim()) );

			return PeigReturnCode.PEIG_RC_ERR;
		}

		if( r3Response.getSx1R() == null ) {

			engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );

			return PeigReturnCode.PEIG_RC_ERR;
		}

		sekvence = 2;

		// authId2
		setAuthId2( PeigCoreR5Convertor_ref.doPeigAuthid(r3Response.getAuthId()) );

		r3Request = engine.sx1r(r3Response);

		if( getAuthId2() != null ) {  
			r3Request.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
		}

		// AIM communication
		ADUCIDresponse r3Response1 = doRequestTheAIM( r3Request, secondAim );

		if( r3Response1.getErrorMessage() != null ) {

			// PEIG_RC_NAP from the AIM is not copied into the engine status. The engine keeps its
			// earlier status while the call still reports PEIG_RC_ERR.
			if( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response1.getErrorMessage().getStatusAim()) != PeigReturnCode.PEIG_RC_NAP  ) {

				engine.setStatusPeig( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response1.getErrorMessage().getStatusAim()) );
			}

			return PeigReturnCode.PEIG_RC_ERR;
		}

		if( ( engine.getPeigCore().getSecondaryOutVersion() >= 6 ) && ( r3Response1.getIe1() != null ) ) {

			sekvence = 1;

			// From here on, this PeigCore acts with the secondary authId and version. This method
			// does not restore the primary values.
			authId = authId2; // secondary authId
			this.outVersion = this.secondaryOutVersion;

			// backup of output actions - deletion clears them
			List<PeigCoreActionRecord> secActions = new ArrayList<PeigCoreActionRecord>();

			if( !engine.getAllActionOutputRecords().isEmpty() )  {

				for( PeigCoreActionRecord ar : engine.getAllActionOutputRecords() ) {

					secActions.add( ar );
				}
			}

			// ie2
			engine.setEnforcedDelete( true );
			delete( r3Response1, secondAim ); 

			engine.setEnforcedDelete( false );

			// Only modes 1 and 2 may continue after the deletion, and they get the saved action
			// records back.
			if( ( ( mode == 1 ) || ( mode == 2 ) ) ) {

				if( !secActions.isEmpty() )  {

					for( PeigCoreActionRecord sp : secActions ) {
						engine.addActionOutputRecord( sp );
					}
				}

			}
			else {
				engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );
				return PeigReturnCode.PEIG_RC_USP;
			}

			// send message SX2
			engine.setStatusPeig( PeigReturnCode.PEIG_RC_USSP );

			ADUCIDrequest r3Request2 = new ADUCIDrequest();
			Sx2Type sx2Req2 = new Sx2Type();
			sx2Req2.setStatusPeig( PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()) );
			r3Request2.setSx2( sx2Req2);

			if( getAuthId2() != null ) { 
				r3Request2.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
			}

			// AIM communication
			r3Response1 = doRequestTheAIM( r3Request2, secondAim );	

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {

				engine.setStatusPeig( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response1.getErrorMessage().getStatusAim()) );

				return PeigReturnCode.PEIG_RC_ERR;
			} 

			else if( r3Response1.getIi1() == null ) {

				engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );
				return PeigReturnCode.PEIG_RC_USP;

			}
		}

		// secondary peig INIT processor
		if( r3Response1.getIi1() != null ) {

			// Modes other than 1 and 2, such as the 0 used by doUpdateLocalFactor, cannot create a
			// new secondary record and end with PEIG_RC_USP.
			if( ( mode != 1 ) && ( mode != 2 ) ) {

				engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );
				return PeigReturnCode.PEIG_RC_USP;
			}

			authId = authId2; // secondary authId
			this.outVersion = this.secondaryOutVersion;

			// Mode 2 marks the engine as asked before the direct init, so xDirectInit skips
			// resetAsked.
			if( mode == 2 ) {

				engine.setAsked();
			}

			if( xDirectInit( r3Response1, true, secondAim, false, myHomeAim ).getErrorMessage() != null ) {

				return PeigReturnCode.PEIG_RC_ERR;
			}

			// repeat the answer to the Sx1R message
			ADUCIDrequest r3Request2 = engine.sx1r(r3Response);
			if( getAuthId2() != null ) {
				r3Request2.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
			}

			// AIM communication
			r3Response1 = doRequestTheAIM( r3Request2, secondAim );	

			// end if - received status from AIM
			if( r3Response1.getErrorMessage() != null ) {

				if( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response1.getErrorMessage().getStatusAim()) != PeigReturnCode.PEIG_RC_NAP  ) {

					engine.setStatusPeig( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response1.getErrorMessage().getStatusAim()) );
				}

				return PeigReturnCode.PEIG_RC_ERR;
			} 

		} else if( mode == 2 ) {

			engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );

			return PeigReturnCode.PEIG_RC_NTD;
		}

		if( r3Response1.getSx2R() == null ) {

			engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );

			return PeigReturnCode.PEIG_RC_ERR;
		}

		sekvence = 3;

		// send message SX3
		ADUCIDrequest r3Request3 = engine.sx2r(r3Response1, newSpid);

		if( getAuthId2() != null ) {
			r3Request3.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId2()) );
		}

		// local factor update for the secondary record
		final int findIndex = PeigCoreMath.findExtObject( null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, engine.getActSecIdRecord() );

		final PeigLocalFactorUpdate internalLfUpdate = engine.getLocalFactorMain().getUpdate();
		final PeigCoreIdRecord actSecIdRecord = engine.getActSecIdRecord();

		// The local factor of the secondary record is updated before SX3 is sent. It is therefore
		// already changed even if the AIM then rejects SX3.
		internalLfUpdate.updateLf( actSecIdRecord, engine, engine.getActSecIdRecord().getExtObjectRecord( findIndex ),
				engine.getAllActionInputRecords(), null ); 

		// doUpdateLocalFactor compares the replica SPID against this value and skips a replica
		// already updated here.
		setUpdatedLfSpid( engine.getActSecIdRecord().getSpid() );

		// AIM communication
		ADUCIDresponse r3Response2 = doRequestTheAIM( r3Request3, secondAim );	

		if( r3Response2.getErrorMessage() != null ) {

			engine.setStatusPeig( PeigCoreR5Convertor_ref.doPeigStatusSP(r3Response2.getErrorMessage().getStatusAim()) );

			return PeigReturnCode.PEIG_RC_ERR;
		}

		if( ( engine.getPeigCore().getSecondaryOutVersion() >= 6 ) && ( r3Response2.getIe1() != null ) ) {

			sekvence = 1;

			setAuthId( getAuthId2() );
			setOutVersion( engine.getPeigCore().getSecondaryOutVersion() );

			delete( r3Response2, secondAim );

			return PeigReturnCode.PEIG_RC_OK;
		}

		if( r3Response2.getSx3R() == null ) {
			engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );

			return PeigReturnCode.PEIG_RC_ERR;				
		}

		// SX3R
		engine.sx3r( r3Response2 );

		// buffer for the secondary waiting service call
		r3ResponseSecBuffer = new ADUCIDresponse();
		// This buffer seeds secondaryAimWaitServiceCall with the SY value from Sx3R. Each later
		// wait call replaces it with the latest Sxwr response.
		SxwrType sxwr = new SxwrType();
		sxwr.setSY( r3Response2.getSx3R().getSY() );
		r3ResponseSecBuffer.setSxwr( sxwr);

		return PeigReturnCode.PEIG_RC_OK;

	}

	// secondary AIM communication
	public PeigReturnCode secondaryAimCommunication( final PeigCoreEngine primaryEngine, final String secondAim, final char[] secondSpid,  
			final List<PeigCoreActionRecord> actions, final int mode, final boolean newSpid, final boolean congnitive, 
			final boolean myHomeAim ) throws NetworkOperationException {

		// Indication of secondary Peig process
		getEngine().setAsked();

		// true <=> the secondary SPID was not used yet
		boolean parseNewSpidFlag = true;

		isSecondaryAimCommunication = true;

		if( primaryEngine != null ) {

			// The SPID counts as new unless it equals the primary local factor SPID or is already
			// listed in sxSpid. It is added to the list only after this check, so the first call
			// for a SPID still sees it as new.
			parseNewSpidFlag = !( Arrays.areEqual(primaryEngine.getSpidLf(), secondSpid ) );

			// secondary SPID already used
			if( !primaryEngine.getSxSpid().isEmpty() ) {
				for( char[] p : primaryEngine.getSxSpid() ){
					if( Arrays.areEqual( p, secondSpid) ) {
						parseNewSpidFlag = false;
					}
				}
			}

		}

		if( primaryEngine == null ) {

			if( !this.getSxSpid().isEmpty() ) {
				for( char[] p : this.getSxSpid() ){
					if( Arrays.areEqual( p, secondSpid) ) {
						parseNewSpidFlag = false;
					}
				}
			}

		}

		// clean actual parameters
		getEngine().cleanActionParameters();

		if( actions != null ) {

			for( PeigCoreActionRecord ar : actions ) {

				getEngine().addActionOutputRecord( ar.duplicate() );
			}
		}

		if( primaryEngine != null ) {

			PeigCoreActionRecord ar = primaryEngine.getLocalFactorMain().getLfConfirmation();

			if( ar != null ) {

				getEngine().addActionOutputRecord( ar );
			}

		}

		getEngine().setPeigCommunication( congnitive );		

		try {

			if( primaryEngine != null ) {

				primaryEngine.addSxSpid( secondSpid );

			} else {

				this.addSxSpid( secondSpid );
			}

			// secondaryPeig call  	   		  
			secondaryExuse( secondAim, mode, parseNewSpidFlag, myHomeAim );

			if( getEngine().getStatusPeig() != PeigReturnCode.PEIG_RC_OK ) {

				if( getEngine().getStatusPeig() ==  PeigReturnCode.AIM_RC_UU ) {

					isSecondaryAimCommunication = false;

					return getEngine().getStatusPeig();
				}
				isSecondaryAimCommunication = false;

				return PeigReturnCode.PEIG_RC_ERR;
			}

			isSecondaryAimCommunication = false;
			return PeigReturnCode.PEIG_RC_OK;	

		} 

		catch( NetworkOperationException ne ) { 

			// The fixed message lets start() and doUpdateLocalFactor recognise a failure of the
			// secondary AIM rather than the primary one.
			throw new NetworkOperationException( "PEIG Core - secondary communication error " );

		} catch( Exception e ) {

			ExceptionListener.catchProcessException( e );
			throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
		}	

	}

	// secondary AIM waiting service call
	public void secondaryAimWaitServiceCall( String secAimUrl ) throws Exception {

		// This call is valid only after secondaryExuse has reached SX3, which sets sekvence to 3.
		// Each successful wait call then raises sekvence by one.
		if( sekvence < 3 ) {

			throw new UnsupportedOperationException( "PEIG Core - secondary communication error ");
		} 

		// prepare for communication to AIM
		ADUCIDrequest r3Request = engine.sxw( r3ResponseSecBuffer );

		// AIM communication
		ADUCIDresponse r3Response = doRequestTheAIM( r3Request, secAimUrl );

		// An AIM error message and a missing Sxwr both throw, but only a missing Sxwr uses the
		// secondary communication error message.
		if( r3Response.getSxwr() == null ) {

			if( r3Response.getErrorMessage() != null ) {

				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			} else {
				throw new UnsupportedOperationException( "PEIG Core - secondary communication error ");
			}

		}

		// secondary sequence increment
		sekvence++;

		engine.sxwr(r3Response);

		// update r3ResponseSecBuffer
		r3ResponseSecBuffer = r3Response;

	}

	// waiting service call that must end with an error message
	public void waitingError( ADUCIDresponse inp ) throws Exception {

		ADUCIDrequest r3Request = engine.xuw( inp );

		// AIM communication
		ADUCIDresponse r3Response = engine.getPeigCore().doRequestAIM( r3Request );

		// The AIM is expected to close the wait with an error message; any other answer throws.
		if( r3Response.getErrorMessage() == null ) {

			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");

		} 

	}

	// return result collection method
	PeigCoreResult end( ADUCIDresponse inp ) throws Exception {

		if( ( inp.getErrorMessage() != null ) ) {

			return errend( inp );    		
		}

		if( inp.getAok() != null ) {

			engine.aok( inp );

			returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getAok().getReturnStatus());
		}

		// A null ii3 request means the procedure ends with the status ii3 carries. Otherwise the
		// reply is sent, and a final aok or error message is expected.
		if( inp.getIi3() != null ) {

			final ADUCIDrequest r3Req = engine.ii3( inp , true);

			if( r3Req == null ) {

				returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getIi3().getReturnStatus());

				return getResult( false );
			}

			if( getAuthId() != null ) {
				r3Req.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			inp = doRequestAIM( r3Req );

			if( inp.getAok() != null ) {

				returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getAok().getReturnStatus());

				return getResult( false );
			}

			if( inp.getErrorMessage() != null ) {

				return errend( inp );    		
			}

		}

		// The ri3 step follows the same rule as ii3: a null request ends with the status ri3
		// carries.
		if( inp.getRi3() != null ) {

			final ADUCIDrequest r3Req = engine.ri3(inp);

			if( r3Req == null ) {

				returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getRi3().getReturnStatus());

				return getResult( false );   			
			}

			if( getAuthId() != null) {
				r3Req.setAuthId( PeigCoreR5Convertor_ref.doR5Authid(getAuthId()) );
			}

			final ADUCIDresponse r3Resp = doRequestAIM( r3Req );   		

			if( r3Resp.getAok() != null ) {

				returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(r3Resp.getAok().getReturnStatus());

				return getResult( false );   			
			}

			if( r3Resp.getErrorMessage() != null ) {

				return errend( r3Resp );    		
			}

		}

		// A response with neither ii3 nor ri3 ends with the status set by aok, or with the earlier
		// returnStatus when aok is absent.
		return getResult( false );
	}

	// error result collection method
	private PeigCoreResult errend( ADUCIDresponse inp ) {

		PeigCoreResult result = new PeigCoreResult();
		result.setAuthKey( null );

		if( getAuthId() != null  ) {
			result.setAuthId( getAuthId() );
		}

		result.setPeigFinalAction( PeigFinalActionType.ERROR_PROCESSOR_CONTROL );

		if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_USP) {

			coreIO.showDisplay( engine.getSpid(), guiControl, engine.getIndex() );
			coreIO.displayEmergencyWarning( PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER );
		}

		///////////////////////////////////////////////////////////////////
		// error resolution and status definition
		PeigReturnCode sp = PeigReturnCode.PEIG_RC_UNKNOWN;		

		// When there is no AIM error message, the PEIG reports PEIG_RC_ERR to the AIM itself. The
		// AIM's answer then replaces inp for the status handling below.
		if( inp.getErrorMessage() != null ) {

			if( inp.getErrorMessage().getStatusAim() != null ) {
				sp = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getErrorMessage().getStatusAim());
			}

		}
		else if( getAuthId() != null ) {

			// send error message to AIM
			ADUCIDrequest errRequest = PeigCoreR5Convertor_ref.doErrorMessage( PeigReturnCode.PEIG_RC_ERR );
			errRequest.setAuthId( BindingConvertor_ref.doR3AuthId( this.getAuthId() ) );

			// delay
			PeigCoreMath.getRandomDelay( 1 );

			try {
				inp = this.doRequestAIM( errRequest );
			} catch ( NetworkOperationException ne ) { 
				// the error message is sent on a best effort basis
			}

		}   

		//PEIG engine status
		if( engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK  ) {  

			// The specific AIM and PEIG codes are kept only when no failure status was set before;
			// any other code becomes PEIG_RC_ERR.
			switch( sp ) {				

			case AIM_RC_PTO:	
			case AIM_RC_LI:	
			case AIM_RC_DMR :	
			case AIM_RC_UMR : 	
			case AIM_RC_CMR : 
			case AIM_RC_MET:
			case AIM_RC_MCT:
			case AIM_RC_MAD:
			case AIM_RC_PCD:
			case PEIG_RC_DR:
			case PEIG_RC_URM:
			case PEIG_RC_UTR:
			case PEIG_RC_GRR:
			case PEIG_RC_DGR:
			case PEIG_RC_DI:
			case AIM_RC_UU:
			case PEIG_RC_RHE:
				engine.setStatusPeig( sp );
				break;

			default:
				engine.setStatusPeig( PeigReturnCode.PEIG_RC_ERR );
				break;

			}
		}

		// direct init failed - the new record is deleted
		if( wasDirectInit == true && ( sp != PeigReturnCode.PEIG_RC_SCE ) ) {
			try {
				if( engine.localFactorMain.getControl().isReplicaFactor(engine.getActIdRecord() ) == false ) { 

					getIO().deleteDisplaySP( engine.getActIdRecord().getSpid(), index);

					engine.getActIdRecord().deleteIdRecord(engine.localFactorMain);
				}

			} catch (Exception e ) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}
		}

		// From version 7, the return status is taken from the error message that inp carries.
		if( engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1 && inp.getErrorMessage() != null ) {

			returnStatus = PeigCoreR5Convertor_ref.doPeigStatusSP(inp.getErrorMessage().getReturnStatus());

			if( inp.getErrorMessage().getPeigReturnName() != null ) {
				setPeigReturnName( PeigCoreR5Convertor_ref.doPeigReturnName( inp.getErrorMessage().getPeigReturnName() ) );
			}

			try {
				// getResult(true) skips the final local factor update. If it throws, the
				// ERROR_PROCESSOR_CONTROL result is kept.
				result = getResult(true);
			} catch ( Exception e ) {
				// the error result prepared above is returned
			}

			return result;
		}

		// Below version 7, or without an error message, the result stays ERROR_PROCESSOR_CONTROL
		// and only the GUI signals are set.
		engine.setFinalGuiSignals( engine.getStatusPeig() );

		return result;
	}

	PeigCoreResult getResult( boolean error ) throws Exception {

		PeigCoreResult result = new PeigCoreResult();

		if( error == false ) {
			// The final local factor update runs only for a successful end.
			getEngine().getLocalFactorMain().finalLfUpdate( engine.getActIdRecord() );
		}

		if(  getAuthId() != null ) {

			result.setAuthId( getAuthId() );

		}

		// depending on END status value
		switch( returnStatus ) {

		// close PEIG
		case PEIG_CC_CLOSE_PEIG: 

			if( peigReturnName != null )	{
				result.setPeigReturnName( new String( peigReturnName ) );
			}

			result.setPeigFinalAction( PeigFinalActionType.CLOSE_PEIG );

			break;

		case PEIG_CC_SEND_VIA_CMD :

		case PEIG_CC_OPEN_URL:

		case PEIG_CC_BACK_TO_CALLER:

			if( peigReturnName != null )	{
				result.setPeigReturnName( new String( peigReturnName ) );
			}

			// authKey is exposed only for the URL, caller, PEIG GUI, internal browser and
			// compatibility actions. CLOSE_PEIG, BACK_TO_READER and NOTHING_TO_DO never carry it.
			result.setAuthKey( authKey );

			if( returnStatus == PeigReturnCode.PEIG_CC_SEND_VIA_CMD ) {
				result.setPeigFinalAction( PeigFinalActionType.SEND_URL_CMD );
			} else if( returnStatus == PeigReturnCode.PEIG_CC_OPEN_URL ) {
				result.setPeigFinalAction( PeigFinalActionType.OPEN_URL );
			} else {
				result.setPeigFinalAction( PeigFinalActionType.BACK_TO_CALLER );
			}
			break;

		case PEIG_CC_BACK_TO_QR:

			// back to scanner
			result.setPeigFinalAction( PeigFinalActionType.BACK_TO_READER );
			break;

		case PEIG_RC_NTD:

			result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );
			break;

		case PEIG_CC_CALL_PEIG_GUI:

			result.setAuthKey( authKey );
			result.setPeigFinalAction( PeigFinalActionType.USE_PEIG_GUI );
			break;		

		case PEIG_CC_OPEN_INTERNAL_BROWSER:

			if( peigReturnName != null )	{

				result.setPeigReturnName( new String( peigReturnName ) );
			}

			result.setAuthKey( authKey );

			result.setPeigFinalAction( PeigFinalActionType.OPEN_INTERNAL_BROWSER );
			break;	

		case PEIG_CC_OPEN_INTERNAL_SECURED_BROWSER:

			if( peigReturnName != null )	{

				result.setPeigReturnName( new String( peigReturnName ) );
			}

			result.setAuthKey( authKey );

			result.setPeigFinalAction( PeigFinalActionType.OPEN_SECURED_INTERNAL_BROWSER );
			break;		

		default :

			// From version 6, every return status must map to one of the actions above. Older
			// versions fall back to VERSION_3_1_COMPATIBILITY.
			if( getOutVersion() >=PeigCoreConstants.DRALENIA_VERSION_R4_0) {
				throw new UnsupportedOperationException( "PEIG Core - unsupported feature ");
			}

			if( peigReturnName != null )	{

				result.setPeigReturnName( new String( peigReturnName ) );
			}

			result.setAuthKey( authKey );
			result.setPeigFinalAction( PeigFinalActionType.VERSION_3_1_COMPATIBILITY );

		}

		/////////////////////////////////////////////////
		// GUI control required
		if( returnStatus != PeigReturnCode.PEIG_RC_NTD ) {
			// PEIG_RC_NTD leaves the GUI signals as they are.
			engine.setFinalGuiSignals( engine.getStatusPeig() );
		}

		// enforced home AIM
		if( enforcedHomeAim == true ) {

			// enforcedHomeAim overrides whichever final action was chosen above with the home AIM
			// GUI URL.
			result.setPeigReturnName( this.engine.localFactorMain.getMyHomeAimGuiUrl() );

			result.setPeigFinalAction( PeigFinalActionType.OPEN_INTERNAL_BROWSER ); 

			getIO().enforceHomeAim( engine.getSpid(), engine.localFactorMain.getMyHomeAimGuiUrl(), index );

		}

		return result;

	}

	// local server start
	public LocalResponseType localStart( LocalRequestType request ) {

		setInputType( PeigInputType.PEIG_INP_TYPE_LOCAL );

		if( request.getLocalIndex() != null ) {

			// Only the PEIG management local link index is handled, and the method always returns
			// null.
			if( ( new String( request.getLocalIndex() ) ).compareTo( "DRALENIA###PEIG-MGMT/localLink" ) == 0 ) {

				try {

					engine.getExtObject0().getLocalLink().secondaryLocalLinkUsb(request, index, this.coreEnv, this.r5Sender);

				} catch (Exception e) {

					PeigCoreMath.getRandomDelay( 1);
					// error logging
					ExceptionListener.catchProcessException( e );

					engine.setFinalGuiSignals( PeigReturnCode.PEIG_RC_ERR );
				}

			}

		}

		return null;
	}

	/**
	 * off line start - offline credential presentation
	 */
	public PeigCoreResult offLineStart( final PeigCoreInput inp, final PeigInputType inputType ) {

		this.setInputType( inputType );

		PeigCoreResult result = new PeigCoreResult();
		result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

		try {

			// The offline presentation never talks to the AIM; the record is found by the input
			// URL alone.
			final PeigCoreIdRecord rec = getMemory().findRecordByUrl( inp.getAimUrl(), index );

			// URL test
			if( rec == null ) {

				engine.setStatusPeig( PeigReturnCode.PEIG_RC_USP );

				coreIO.showDisplay( engine.getSpid(), guiControl, engine.getIndex() );

				coreIO.displayEmergencyWarning( PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER );

				return result;
			}

			PeigCoreOffLineLoginData off = engine.getExtObject0().offLineLoginGuiOutput( rec, engine, inp );

			if( off != null ) {
				getIO().displayOffLineAuthData( off );
			}

			return result;

		} catch ( final Throwable ex ) {

			// error logging
			ExceptionListener.catchProcessException( ex );

			return result;
		}

	}

	/**
	 * legacy OTP start - local login message is displayed after the procedure
	 */
	public PeigCoreResult legacyOtpStart( PeigCoreInput inp ) {

		PeigCoreResult result = new PeigCoreResult();
		result.setPeigFinalAction( PeigFinalActionType.NOTHING_TO_DO );

		try {

			setInputType( PeigInputType.PEIG_INP_TYPE_PEIG_GUI );

			// Clearing authId makes start take it from the first AIM response.
			inp.setAuthId( (byte[]) null );

			result = start( inp );

			PeigCoreOffLineLoginData data = engine.getExtObject0().legacyOtpLoginGuiOutput( engine.getActIdRecord(), engine, result );

			if( data != null ) {
				getIO().displayLocalLoginMessage( data.getUserName(), data.getPassword() );
			}

			return result;

		} catch ( final Throwable ex ) {

			ExceptionListener.catchProcessException( ex );

			return result;
		}
	}

	// local factor update on replica AIMs
	public void doUpdateLocalFactor( PeigCoreIdRecord primaryAct ) throws Exception {

		if(engine.getLocalFactorMain().getReplicaAimSpid() == null ) {
			return;
		} 

		// PeigCore for the secondary AIM calls
		final PeigCore pecSec = new PeigCore( index, coreEnv, getR5Sender() );

		// replica spid list
		List<char[]> rpli = engine.getLocalFactorMain().getUtils().getReplicaUpdateSpList( engine );
		
		final char[] replica = engine.getLocalFactorMain().getReplicaAimSpid() ;

		// only the replica AIM is to be updated
		if( ( rpli.size() == 1 ) && Arrays.areEqual( replica, rpli.get(0) )  ) { 

			if( updatedLfSpid != null ) {

				if( Arrays.areEqual( updatedLfSpid,replica) ) {
					return;
				} 

			} 
			if( updatedLfSync != null ) {

				if( Arrays.areEqual( updatedLfSync, replica) ) {
					return;
				} 

			} 

			if( engine.getSecondaryPeigCore() != null ) {
				if( engine.getSecondaryPeigCore().getUpdatedLfSync() != null ) {
					if( Arrays.areEqual( engine.getSecondaryPeigCore().getUpdatedLfSync(), replica) ) {
						return;
					} 
				}
			} 

			if( Arrays.areEqual( replica, primaryAct.getSpid()) ) {
				return;
			} 

			if( engine.getLocalFactorMain().isPfMultiuse() ) {
				return;
			}

		}

		for( final char[] spid : rpli ) {

			String secondAim = getMemory().findRecord( spid, index ).getAimUrl();

			try {

				// sxSpid is synchronised between the two engines before and after each call.
				engine.updateSxSpid( pecSec.getEngine() );

				// Mode 0 cannot create a new secondary record, so only existing replicas are
				// updated.
				pecSec.secondaryAimCommunication( engine, secondAim, spid, null, 0, true, false, false );

				pecSec.setUpdatedLfSpid( spid );

				this.updatedLfSync = Arrays.clone( spid );

				pecSec.getEngine().updateSxSpid( engine );

				pecSec.getEngine().getExtObject0().doRedundantHomeAimRefresh( primaryAct.getSpid(), pecSec );

			} catch( Exception e ) {

				// secondary communication errors are skipped
				if( !"PEIG Core - secondary communication error ".equals( e.getMessage() ) ) {
					throw e;
				}
			}

		}

	}
	
	// setAuthKey
	void setAuthKey( final byte[] key ) {

		authKey = Arrays.clone( key );
	}

	void setSecAuthKey( byte[] key ) {

		secAuthKey = Arrays.clone( key );
	}

	byte[] getSecAuthKey() {

		return secAuthKey;
	}

	// setOutVersion
	public void setOutVersion( final int outVersion ) {
		this.outVersion = outVersion;
	}

	// OutVersion
	public int getOutVersion() {
		return outVersion;
	}	

	// setSecondaryOutVersion
	public void setSecondaryOutVersion( final int outVersion ) {
		this.secondaryOutVersion = outVersion;
	}

	public int getSecondaryOutVersion() {
		return secondaryOutVersion;
	}

	// calculating of compatible version from actual received response version string
	static int getCompatibleVersion( final String responseVersion ) {

		// Maps the AIM version string to its index in PEIG_R3_VERSION, checking indexes 1 to 12. A
		// null string gives 0, meaning not compatible. A string matching entry 5 stops the loop
		// with i at 6 and returns 5. A string matching no entry runs i up to 13 and yields
		// PEIG_CURRENT_VERSION instead of 0, so an unrecognised string is treated as the current
		// version. The table must hold at least 13 entries.
		int result = 0; // not compatible

		if( responseVersion == null ) {
			return 0;
		}

		int i = 1; // begin from index 1
		do {

			if( PeigCoreConstants.PEIG_R3_VERSION[i].equalsIgnoreCase( responseVersion ) ) {

				result = i;
			}

			i++;

		} while( ( result == 0 ) && ( i < PeigCoreConstants.PEIG_VERSION_LIST_LENGTH ) );

		if( i >= PeigCoreConstants.PEIG_VERSION_LIST_LENGTH ) {

			result = PeigCoreConstants.PEIG_CURRENT_VERSION;
		}

		return result;
	}

	// authId
	private void setAuthId( final byte[] authId ) {
		this.authId = Arrays.clone( authId );
	}
	byte[] getAuthId() {
		return authId;
	}

	private void setAuthId2( final byte[] authId ) {
		this.authId2 = Arrays.clone( authId );
	}
	byte[] getAuthId2() {
		return authId2;
	}

	// peigReturnName
	void setPeigReturnName( final char[] peigReturnName ) {
		this.peigReturnName = Arrays.clone( peigReturnName );
	}
	char[] getPeigReturnName() {
		return peigReturnName;
	}

	char[] getSecondaryPeigReturnName() {
		return secondaryPeigReturnName;
	}
	void setSecondaryPeigReturnName( final char[] peigReturnName ) {
		this.secondaryPeigReturnName = Arrays.clone( peigReturnName );
	}

	public String getAimUrl() {
		return aimUrl;
	}

	// inputType
	private void setInputType( PeigInputType inputType ) {
		this.inputType = inputType;
	}
	PeigInputType getInputType() {
		return inputType;
	}

	// bindingKey
	private void setBindingKey( byte[] bindingKey ) {
		this.bindingKey = Arrays.clone( bindingKey );
	}
	byte[] getBindingKey() {
		return bindingKey;
	}

	// process index number
	public int getIndex() {
		return index;
	}

	public PeigCoreEngine getEngine() {
		return engine;
	}

	public PeigCoreMemory getMemory() {
		return memory;
	}

	public PeigCoreStoreEnv getStore() {
		return store;
	}

	public PeigCoreIOEnv getIO() {
		return coreIO;
	}

	public PeigCoreEnv getPeigCoreEnv() {
		return coreEnv;
	}

	public PeigSender getR5Sender() {
		return r5Sender;
	}

	///////////////////////////////////////////////////////////////////
	// wasDirectInit
	public boolean wasDirectInit() {
		return this.wasDirectInit;
	}

	// set of secondary identities
	private List<char[]> getSxSpid() {

		return sxSpid;
	}

	public void addSxSpid( final char[] spid )  {

		sxSpid.add( spid );
	}

	public PeigReturnCode processException( Exception e ) {

		ExceptionListener.catchProcessException( e );

		// waiting to make random delays
		PeigCoreMath.getRandomDelay( 1 );

		// Always reports PEIG_RC_KO after logging and a random delay.
		return PeigReturnCode.PEIG_RC_KO;

	}

	private char[] revokeOrigineAim;

	char[] getRevokeOrigineAim() {
		return revokeOrigineAim;
	}

	void setRevokeOrigineAim( char[] revokeOrigineAim ) {
		// The array is stored as given, without Arrays.clone.
		this.revokeOrigineAim = revokeOrigineAim;
	}

	// updated LF spid
	public void setUpdatedLfSpid( char[] spid )  {

		updatedLfSpid = Arrays.clone( spid );
	}

	char[] getUpdatedLfSync() {

		return updatedLfSync;
	}

	boolean isSecondaryAimCommunication() {

		return this.isSecondaryAimCommunication;
	}

	/**
	 * @return the tlsBindingCert
	 */
	@Deprecated
	byte[] getTlsBindingCert() {
		return tlsBindingCert;
	}

	/**
	 * @param tlsBindingCert the tlsBindingCert to set
	 */
	@Deprecated
	private void setTlsBindingCert(final byte[] tlsBindingCert) {
		this.tlsBindingCert = Arrays.clone(tlsBindingCert);
	}

	/**
	 * @return the tlsBindingCerts
	 */
	List<byte[]> getTlsBindingCerts() {
		return tlsBindingCerts;
	}

	/**
	 * @param tlsBindingCerts the tlsBindingCerts to set
	 */
	private void setTlsBindingCerts(final List<byte[]> tlsBindingCerts) {
		// Unlike the array setters, this one stores the given list without calling Arrays.clone.
		this.tlsBindingCerts = tlsBindingCerts;
	}

	/**
	 * @return the tlsR3BindingCert
	 */
	byte[] getTlsR3BindingCert() {
		return tlsR3BindingCert;
	}

	/**
	 * @param tlsR3BindingCert the tlsR3BindingCert to set
	 */
	private void setTlsR3BindingCert(final byte[] tlsR3BindingCert) {
		this.tlsR3BindingCert = Arrays.clone(tlsR3BindingCert);
	}

	/**
	 * @param flag enforced home AIM flag
	 */
	public void setEnforcedHomeAim( final boolean flag ) {

		this.enforcedHomeAim = flag;

	}

	/**
	 * @return the guiControl
	 */
	String getGuiControl() {
		return guiControl;
	}

	public boolean isAotp() {
		return this.isAotp;
	}

	/**
	 * Set AOTP flag.
	 * @param isAotp AOTP usage settings.
	 */
	public void setAotp(boolean isAotp) {
		this.isAotp = isAotp;
	}
	

}
