/*
 * Stand-in for the sign-in server (the AIM) and for the services that use it. It is not the real
 * server: a small HTTPS server on the loopback that does the AIM's side of the messages as the
 * com.dralenia.iface types and PeigCoreAuthMethod4's class comment define them (AP_4_UKP with RSA
 * identity keys and an ECDH session key), computing every key, signature and check from what the
 * app sends with the project's own classes. It sits in the engine's package to reuse the engine's
 * Y builder. README, "Sign-in server", says how to start it.
 *
 *   GET  /service?name=N   a new sign-in at service N: answers the dralenia://callback link to it;
 *                          with &action=delete the service deletes the phone's identity instead (ie1, ie2),
 *                          with &action=change it changes it (ic1 ... ic3: new keys and uid, same profile),
 *                          with &action=reinit it re-creates it over the old one (ri1 ... ri3),
 *                          with &action=rechange it asks for a re-change (rc1), which a phone takes up
 *                          only for an identity whose uid is out of its validity (never here: VI),
 *                          with &action=qr the binding asks the phone to show the link as a QR code for
 *                          another device (DLQ) and holds its wait polls (BKA) until it is stopped,
 *                          with &action=comfort it asks for the comfort factor: one that the phone checks
 *                          itself (a fingerprint, POMP_LF_CATEGORY_INHERENT) counts when it reports OK,
 *                          with &action=replica the phone creates a meeting room by story for a replica,
 *                          with &action=enter it enters one, and the two phones' local link runs through
 *                          the stand-in (localLink),
 *                          with &action=link the phone shows a QR code for its local link to a second
 *                          phone, which scans it and runs its side over sx1 ... sxw (scan)
 *   POST /AIM/services/R3/N  the binding (ADUCIDbinding) and the messages (ADUCIDrequest) of service
 *                          N: a sign-in, or the phone's own check of its personal code (sx1 ... sxw)
 *   GET  /return?authId=&authKey=   the service's return page: says whether the key is the one
 *                          computed for that sign-in and the personal code was confirmed
 *   GET  other pages       the web stand-in's (WebPages): a workspace's catalog and pages; a
 *                          workspace's sign-in also hands the phone its browser-control sets (xu2)
 *
 * Every sign-in is an external object use (xu1) of the PEIG management object that asks for the
 * personal code (POM_VERIFY_LF with POMP_USE_PERSONAL_FACTOR): a phone without an identity of the
 * service answers USP and gets the identity created first (ii1..ii3). The phone sets the code
 * at the first sign-in, and the stand-in keeps the code's reference, the local factor init
 * secret of that session key (PeigCoreMath.doLfInitSecret); at a later sign-in the phone's
 * personal factor vector must equal it. When the phone checks its code on its own (a change of the
 * code), it asks the service's server as a second AIM: sx1 to sx3 log in with the identity, and its
 * sxw carries the code's secondary value (hmacSecondaryKey of the reference, "secondaryLF").
 * Over the same second-AIM login the phone adds a comfort factor (its sx3 asks
 * POM_CREATE_COMFORT_FACTOR_REFERENCE): the stand-in keeps that session's local factor init secret
 * as the comfort factor's reference, and its later sign-ins ask for the comfort factor in place of
 * the personal code, until the phone removes it (POM_REMOVE_COMFORT_FACTOR_REFERENCE).
 */
package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreR5ConvertorCN1;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.env.PeigSystemIO;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.AokType;
import com.dralenia.iface.AuthenticationVectorType;
import com.dralenia.iface.ErrorMessageType;
import com.dralenia.iface.ExtObjectType;
import com.dralenia.iface.Ii1Type;
import com.dralenia.iface.Ii2Type;
import com.dralenia.iface.Ii3Type;
import com.dralenia.iface.Xu1Type;
import com.dralenia.iface.Xu2Type;
import com.dralenia.iface.XuwType;
import com.dralenia.iface.XuwrType;
import com.dralenia.iface.MgmtPeigType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.net.soap.SOAPElement;
import com.dralenia.net.soap.SOAPEnvelope;
import com.dralenia.net.soap.SOAPUtils;
import com.dralenia.net.soap.XMLParser;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.encoding.URLEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AimServer {

    static final String R3 = "/AIM/services/R3";

    /**
     * The interface version that the stand-in speaks (1.9, which the built-in browser's sign-ins
     * need): the identity flows, with the id of the replica factor's reference that 1.9 adds to ii3.
     */
    static final int VERSION = PeigCoreConstants.DRALENIA_VERSION_R5_0;

    /** The id of the personal code reference that the services keep. */
    static final int CODE_REFERENCE_ID = 1;

    /** The id of a comfort factor's reference. */
    static final int COMFORT_REFERENCE_ID = 2;

    /** A service and the identities that were created at it, by uid. */
    static final class Service {
        final String name;
        KeyPair keys;
        final Map<String, Identity> identities = new HashMap<>();
        /** What the phone's own checks found (checker: result), as it reported them in its last sign-in. */
        final Map<String, String> checks = new java.util.TreeMap<>();
        /** The key that the phones sign a meeting room's story with (POMP_SYNC_MRS_KEY). */
        final byte[] storyKey = PeigCryptoServices.generateRandom(32);
        /** The open meeting rooms, by id: the sign-in of the phone that created each. */
        final Map<String, Flow> rooms = new HashMap<>();

        Service(String name) throws Exception {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(2048);
            this.name = name;
            this.keys = rsa.generateKeyPair();
        }
    }

    static final class Identity {
        byte[] uid;
        byte[] uipk;
        PeigCoreSecurityProfile profile;
        /** The reference of the personal code, once the phone has set it. */
        byte[] code;
        /** The reference of a comfort factor that the phone has added (POM_CREATE_COMFORT_FACTOR_REFERENCE), or null. */
        byte[] comfort;
        /** The name that the phone gives itself (mgmtPeig), when it has one. */
        String peigName;
        /** A workspace's member whom its proofing page has approved. */
        boolean approved;
    }

    /** One sign-in, from its link to its return page. */
    static final class Flow {
        Service service;
        String step = "";
        byte[] bindingX;
        boolean bindingStopped;
        PeigCoreSecurityProfile profile;
        Identity identity;
        byte[] uidSp;
        byte[] rs2;
        byte[] dhpuk1;
        byte[] uipk;
        byte[] sY;
        byte[] key;
        String inputType;
        byte[] authKey;
        boolean codeConfirmed;
        /** What the service asks for instead of a sign-in ("delete", "change", "rechange", "qr"), or "comfort", or null. */
        String action;
        /** The other phone in this sign-in's meeting room, once a second phone has entered it. */
        Flow partner;
        /** The picture that both phones of a meeting room show, for the user to compare (POMP_R_CONFIRMATION_ICON). */
        byte[] icon;
        /** The entering (or scanning) phone's value K of the story or of the QR code's secret (POMP_PSP_VALUE_K). */
        byte[] valueK;
        /** The value PK that the creating phone of a QR local link shows that it knows (POMP_PSP_VALUE_PK). */
        byte[] valuePK;
        /** The scanning phone's sxw with its replica factors, which the server acknowledges at its next poll. */
        ExtObjectType factors;
        /**
         * What the entering (or scanning) phone says of its PEIG secret, for the creating one, and the
         * PEIG secret that the creating phone sends, for a scanning one: name, value, secondary value.
         */
        List<byte[][]> secret;
        /** The creating phone's answer to the replica (COR or NAU), for the entering one; and whether it was passed on. */
        String primaryStatus;
        boolean told;
        /** The new identity key that a change has signed with. */
        byte[] newUipk;
        Boolean accepted;
    }

    private final HttpsServer server;
    private final String address;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Flow> flows = new HashMap<>();
    private final Map<String, Flow> bindings = new HashMap<>();
    private final WebPages pages = new WebPages(this);

    /** Starts the server on 127.0.0.1 at port (0: a free one) with the key in keyStore (JKS). */
    public AimServer(int port, String keyStore, String password) throws Exception {
        PeigCoreSystemIO.setInstance(new PeigSystemIO());
        if (PeigCoreR5Convertor_ref.instance == null) {
            PeigCoreR5Convertor_ref.instance = new PeigCoreR5ConvertorCN1();
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        // a held binding wait must not hold up the other requests
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "aim");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        address = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) {
        String answer;
        int code = 200;
        String type = "text/plain; charset=utf-8";
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = query(uri.getRawQuery());
            if (uri.getPath().startsWith(R3 + "/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = r3(body, uri.getPath().substring(R3.length() + 1));
                type = "application/soap+xml; charset=utf-8";
            } else if (uri.getPath().equals("/service") && query.get("name") != null) {
                answer = link(query.get("name"), query.get("action"));
            } else if (uri.getPath().equals("/return")) {
                answer = returnPage(query.get("authId"), query.get("authKey"));
                type = "text/html; charset=utf-8";
            } else if ((answer = pages.answer(uri.getPath(), query)) != null) {
                type = pages.type(uri.getPath());
            } else {
                code = 404;
                answer = "not found";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A new sign-in at the service: the link that the service's page shows. */
    synchronized String link(String name, String action) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            service = new Service(name);
            services.put(name, service);
        }
        Flow flow = new Flow();
        flow.service = service;
        flow.action = action;
        String authId = Base64.encode(PeigCryptoServices.generateRandom(16));
        String bindingId = Base64.encode(PeigCryptoServices.generateRandom(16));
        flows.put(authId, flow);
        bindings.put(bindingId, flow);
        return "dralenia://callback?authId=" + URLEncoder.encode(authId) + "&bindingId=" + URLEncoder.encode(bindingId)
                + "&r3Url=" + URLEncoder.encode(address + R3 + "/" + name);
    }

    /** The service's return page: accepts the key only when it is the one of this sign-in. */
    synchronized String returnPage(String authId, String authKey) throws Exception {
        Flow flow = authId == null ? null : flows.get(authId);
        boolean keyMatches = flow != null && flow.authKey != null && authKey != null
                && MessageDigest.isEqual(flow.authKey, Base64.decode(authKey));
        boolean accepted = keyMatches && flow.codeConfirmed;
        if (flow != null) {
            flow.accepted = accepted;
        }
        return "<html><body><p id=\"result\">" + (accepted ? "accepted: signed in at " + flow.service.name
                + (flow.identity.peigName == null ? "" : " from " + flow.identity.peigName)
                : keyMatches ? "refused: the personal code was not confirmed"
                : "refused: the key does not match this sign-in") + "</p></body></html>";
    }

    /** What the return page said for the sign-in of authId: null before it was opened. */
    public synchronized Boolean accepted(String authId) {
        Flow flow = flows.get(authId);
        return flow == null ? null : flow.accepted;
    }

    /**
     * Gives the service a new identity key without telling the phones (as a server that lost its key
     * does): its next messages no longer verify with the key that the phones keep.
     */
    public synchronized void renewKey(String name) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        services.get(name).keys = rsa.generateKeyPair();
    }

    /** The last step of the flow of authId (what the server printed for it), or null. */
    public synchronized String step(String authId) {
        Flow flow = flows.get(authId);
        return flow == null ? null : flow.step;
    }

    /** Approves each identity that the service keeps (a workspace's proofing); answers their number. */
    synchronized int approve(String name) {
        Service service = services.get(name);
        if (service == null) {
            return 0;
        }
        for (Identity identity : service.identities.values()) {
            identity.approved = true;
        }
        return service.identities.size();
    }

    /** The names of the PEIGs that hold an identity of the service ("unnamed" for one without a name). */
    synchronized List<String> peigs(String name) {
        List<String> peigs = new ArrayList<>();
        Service service = services.get(name);
        for (Identity identity : service == null ? new ArrayList<Identity>() : service.identities.values()) {
            peigs.add(identity.peigName == null ? "unnamed" : identity.peigName);
        }
        return peigs;
    }

    /** What the phone's own checks found (checker: result) as it reported them in its last sign-in at the service. */
    public synchronized Map<String, String> checks(String name) {
        return new java.util.TreeMap<>(services.get(name).checks);
    }

    /** The number of identities that the service keeps. */
    public synchronized int identities(String name) {
        Service service = services.get(name);
        return service == null ? 0 : service.identities.size();
    }

    // ------------------------------------------------------------------
    // SOAP
    // ------------------------------------------------------------------

    private String r3(String body, String service) throws Exception {
        SOAPElement message = new SOAPElement(new XMLParser().parse(new StringReader(body)));
        SOAPElement answer;
        if (body.contains("ADUCIDbinding")) {
            ADUCIDbinding request = new ADUCIDbinding();
            request.deserialize(message);
            answer = binding(request).serialize("ADUCIDbindingResponse");
        } else {
            ADUCIDrequest request = new ADUCIDrequest();
            request.deserialize(message);
            answer = request(request, service).serialize("ADUCIDresponse");
        }
        SOAPEnvelope envelope = new SOAPEnvelope();
        SOAPElement soapBody = new SOAPElement("soapenv:Body");
        soapBody.addChild(answer);
        envelope.setsBody(soapBody);
        return SOAPUtils.elementToString(envelope.getSOAPEnvelopeElement());
    }

    /**
     * The binding: the proxy's first request gets SLP (the PEIG on this phone goes on), or DLQ
     * for a QR code, with X encrypted to the proxy's key, signed as PeigProxyBindingControl checks
     * it; its wait polls get BKA, signed with X; its stop requests get NAP.
     */
    private synchronized ADUCIDbindingResponse binding(ADUCIDbinding request) throws Exception {
        ADUCIDbindingResponse response = new ADUCIDbindingResponse();
        response.setVersion(request.getVersion() != null ? request.getVersion()
                : PeigCoreConstants.PEIG_BINDING_VERSION[PeigCoreConstants.PEIG_CURRENT_VERSION]);
        Flow flow = request.getBindingId() == null ? null : bindings.get(Base64.encode(request.getBindingId()));
        if (request.getWait() != null && flow != null && flow.bindingX != null) {
            // the phone shows the QR code: held until another device uses it (none here) or the
            // binding is stopped, then answered signed with X
            long end = System.currentTimeMillis() + 10000;
            while (!flow.bindingStopped && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            PeigReturnCode status = flow.bindingStopped ? PeigReturnCode.PEIG_RC_NAP : PeigReturnCode.AIM_RC_BKA;
            PeigCoreUkpY y = new PeigCoreUkpY();
            y.updateStatus(status, "UTF-8");
            response.setStatusSp(status.getValue());
            if (flow.bindingStopped) {
                // nothing more for the phone to do
                y.updateStatus(PeigReturnCode.PEIG_RC_NTD, "UTF-8");
                response.setReturnStatus(PeigReturnCode.PEIG_RC_NTD.getValue());
            }
            response.setSY(PeigCryptoServices.doUkpSessionSignature(y.getY(), flow.bindingX, "HmacSHA256", "UTF-8"));
            flow.step = flow.bindingStopped ? "binding stopped" : "binding wait";
            print(flow);
            return response;
        }
        if (request.getPpPublicKey() == null && flow != null) {
            flow.bindingStopped = true;
            notifyAll();
        }
        if (request.getPpPublicKey() == null || flow == null) {
            response.setStatusSp(flow == null ? PeigReturnCode.PEIG_RC_ERR.getValue() : PeigReturnCode.PEIG_RC_NAP.getValue());
            return response;
        }
        flow.bindingX = PeigCryptoServices.generateRandom(32);
        byte[] eX = PeigCryptoServices.doAsymetricMessageEncrypt(flow.bindingX, request.getPpPublicKey().getKeyValue(),
                "RSA", "RSA/ECB/PKCS1PADDING");
        // SLP: the PEIG on this phone goes on; DLQ: it shows the link for another device
        PeigReturnCode status = "qr".equals(flow.action) ? PeigReturnCode.AIM_RC_DLQ : PeigReturnCode.AIM_RC_SLP;
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update("BIND", "UTF-8");
        y.updateStatus(status, "UTF-8");
        y.update(request.getBindingId());
        y.update(eX);
        flow.step = "binding " + status.getValue();
        print(flow);
        response.setStatusSp(status.getValue());
        response.setEX(eX);
        response.setSY(PeigCryptoServices.doUkpSessionSignature(y.getY(), flow.bindingX, "HmacSHA256", "UTF-8"));
        return response;
    }

    private ADUCIDresponse request(ADUCIDrequest request, String service) throws Exception {
        Flow flow = request.getAuthId() == null ? null : flows.get(Base64.encode(request.getAuthId()));
        if (request.getSx1() != null && services.containsKey(service)) {
            // the phone starts a check with this service's server on its own: a new flow
            flow = new Flow();
            flow.service = services.get(service);
            request.setAuthId(PeigCryptoServices.generateRandom(16));
            flows.put(Base64.encode(request.getAuthId()), flow);
        }
        ADUCIDresponse response = answer(request, flow);
        if (flow != null) {
            print(flow);
        }
        return response;
    }

    /** Prints the step that the flow has come to, as the server's output shows each. */
    private static void print(Flow flow) {
        System.out.println("aim: " + flow.service.name + ": " + flow.step);
    }

    private ADUCIDresponse answer(ADUCIDrequest request, Flow flow) throws Exception {
        ADUCIDresponse response = new ADUCIDresponse();
        response.setVersion(PeigCoreConstants.PEIG_R3_VERSION[VERSION]);
        response.setAuthId(request.getAuthId());
        if (flow == null || request.getErrorMessage() != null) {
            if (flow != null) {
                flow.step = "error";
            }
            return error(response, PeigReturnCode.PEIG_RC_NTD);
        }
        String status = null;
        if (request.getIi1R() != null) {
            status = request.getIi1R().getStatusPeig();
        } else if (request.getIi2R() != null) {
            status = request.getIi2R().getStatusPeig();
        } else if (request.getIi3R() != null) {
            status = request.getIi3R().getStatusPeig();
        } else if (request.getXu1R() != null) {
            status = request.getXu1R().getStatusPeig();
        } else if (request.getXu2R() != null) {
            status = request.getXu2R().getStatusPeig();
        } else if (request.getXuw() != null) {
            status = request.getXuw().getStatusPeig();
        } else if (request.getSx2() != null) {
            status = request.getSx2().getStatusPeig();
        } else if (request.getSx3() != null) {
            status = request.getSx3().getStatusPeig();
        } else if (request.getSxw() != null) {
            status = request.getSxw().getStatusPeig();
        } else if (request.getIe1R() != null) {
            status = request.getIe1R().getStatusPeig();
        } else if (request.getIc1R() != null) {
            status = request.getIc1R().getStatusPeig();
        } else if (request.getRc1R() != null) {
            status = request.getRc1R().getStatusPeig();
        } else if (request.getIc2R() != null) {
            status = request.getIc2R().getStatusPeig();
        } else if (request.getIc3R() != null) {
            status = request.getIc3R().getStatusPeig();
        } else if (request.getIe2R() != null) {
            status = request.getIe2R().getStatusPeig();
        } else if (request.getRi1R() != null) {
            status = request.getRi1R().getStatusPeig();
        } else if (request.getRi2R() != null) {
            status = request.getRi2R().getStatusPeig();
        }
        PeigReturnCode peig = status == null ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.create(status);
        if (request.getXu1R() != null && peig == PeigReturnCode.PEIG_RC_USP) {
            // the phone holds no identity of this service: create one
            return ii1(flow, response);
        }
        // the local link of a meeting room goes on through each phone's status
        if (peig != PeigReturnCode.PEIG_RC_OK && (request.getXuw() == null && request.getSxw() == null || flow.partner == null)) {
            flow.step = "refused " + status;
            return error(response, PeigReturnCode.PEIG_RC_NTD);
        }
        if (request.getIi1R() != null) {
            return ii2(flow, request, response, "II");
        } else if (request.getIi2R() != null) {
            return ii3(flow, request, response, "II");
        } else if (request.getRi1R() != null) {
            return ri2(flow, request, response);
        } else if (request.getRi2R() != null) {
            return ri3(flow, request, response);
        } else if (request.getIi3R() != null) {
            PeigCoreUkpY z = z(flow, "II3R", null, request.getIi3R().getExtObject(), request.getIi3R().getAuthenticationVector());
            finish(flow, z);
            if (!PeigCoreMath.doSessionUkpVerify(z.getY(), request.getIi3R().getSZ(), flow.key, flow.profile)) {
                flow.step = "refused ii3r";
                return error(response, PeigReturnCode.PEIG_RC_ERR);
            }
            AokType aok = new AokType();
            aok.setReturnStatus(PeigReturnCode.PEIG_CC_OPEN_URL.getValue());
            response.setAok(aok);
            return response;
        } else if (request.getXu1R() != null) {
            return xu2(flow, request, response);
        } else if (request.getXu2R() != null) {
            return aok(flow, request, response);
        } else if (request.getXuw() != null) {
            return xuwr(flow, request, response);
        } else if (request.getIe1R() != null) {
            return ie2(flow, request, response);
        } else if (request.getIc1R() != null) {
            return ic2(flow, request, response);
        } else if (request.getIc2R() != null) {
            return ic3(flow, request, response);
        } else if (request.getIc3R() != null) {
            return changed(flow, request, response);
        } else if (request.getIe2R() != null) {
            return deleted(flow, request, response);
        } else if (request.getSx1() != null) {
            com.dralenia.iface.Sx1RType sx1r = new com.dralenia.iface.Sx1RType();
            sx1r.setSpId(flow.service.name);
            response.setSx1R(sx1r);
            flow.step = "sx1r";
            return response;
        } else if (request.getSx2() != null) {
            return sx2r(flow, request, response);
        } else if (request.getSx3() != null) {
            return sx3r(flow, request, response);
        } else if (request.getSxw() != null) {
            return sxwr(flow, request, response);
        }
        if ("reinit".equals(flow.action)) {
            return ri1(flow, response);
        }
        if ("rechange".equals(flow.action)) {
            com.dralenia.iface.Rc1Type rc1 = new com.dralenia.iface.Rc1Type();
            rc1.setSParn(securityParameters(profile()));
            rc1.setSpId(flow.service.name);
            response.setRc1(rc1);
            flow.step = "rc1";
            return response;
        }
        if ("change".equals(flow.action)) {
            com.dralenia.iface.Ic1Type ic1 = new com.dralenia.iface.Ic1Type();
            ic1.setSParn(securityParameters(profile()));
            ic1.setSpId(flow.service.name);
            response.setIc1(ic1);
            flow.step = "ic1";
            return response;
        }
        if ("delete".equals(flow.action)) {
            com.dralenia.iface.Ie1Type ie1 = new com.dralenia.iface.Ie1Type();
            ie1.setSpId(flow.service.name);
            response.setIe1(ie1);
            flow.step = "ie1";
            return response;
        }
        // the PEIG's first request: the personal code of the identity that the service keeps
        Xu1Type xu1 = new Xu1Type();
        xu1.setSpId(flow.service.name);
        xu1.setExMethod(("replica".equals(flow.action) ? PeigObjectMethod.POM_CREATE_MEETING_ROOM_BY_STORY
                : "enter".equals(flow.action) ? PeigObjectMethod.POM_ENTER_MEETING_ROOM_BY_STORY
                : "link".equals(flow.action) ? PeigObjectMethod.POM_PEIG_LOCAL_LINK
                : PeigObjectMethod.POM_VERIFY_LF).getValue());
        response.setXu1(xu1);
        flow.step = "xu1";
        return response;
    }

    private static ADUCIDresponse error(ADUCIDresponse response, PeigReturnCode status) {
        ErrorMessageType error = new ErrorMessageType();
        error.setStatusAim(status.getValue());
        response.setErrorMessage(error);
        return response;
    }

    /** The profile that the service asks for: AP_4 with RSA identity keys and an ECDH session key. */
    static PeigCoreSecurityProfile profile() {
        PeigCoreSecurityProfile p = new PeigCoreSecurityProfile();
        p.setMethodIndex(APTypeName.AP_4_UKP);
        p.setVerificationMethod(APTypeName.AP_4_UKP);
        p.setIdentificatorLength(16);
        p.setValidityTime(Long.MAX_VALUE);
        p.setOrangeTime(Long.MAX_VALUE);
        p.setValidityCount(Integer.MAX_VALUE);
        p.setOrangeCount(Integer.MAX_VALUE);
        p.setHashAlgorithm("SHA-256");
        p.setAsymetricKeyAlgorithm("RSA");
        p.setAsymetricKeySize(2048);
        p.setSignatureAlgorithm("SHA256withRSA");
        p.setCipherTransformation("RSA/ECB/PKCS1Padding");
        p.setRandomStringLength(16);
        p.setAuthKeyLength(16);
        p.setInitKeyAgreementAlgorithmName("ECDH/TlsPremasterSecret");
        p.setSessionCipherTransformationName("AES/CBC/PKCS5Padding");
        p.setHmacAlgorithmName("HmacSHA256");
        p.setSymetricKeyLength(128);
        p.setSignatureCodingName("UTF-8");
        p.setECGenParameterSpec("secp256r1");
        return p;
    }

    private ADUCIDresponse ii1(Flow flow, ADUCIDresponse response) throws Exception {
        flow.profile = profile();
        flow.uidSp = PeigCryptoServices.generateRandom(flow.profile.getIdentificatorLength() / 2);
        Ii1Type ii1 = new Ii1Type();
        ii1.setSPar(securityParameters(flow.profile));
        if (WebPages.WORKSPACES.containsKey(flow.service.name)) {
            // a workspace is its members' home server: their devices and backup pages (MYPEIG, BACKUP)
            ii1.getSPar().setHomeAimMode(com.dralenia.peig_core.enums.HomeAimMode.HOME_AIM_MODE_PASSIVE.getValue());
            ii1.getSPar().setHomeAimSpId(flow.service.name);
            ii1.getSPar().setHomeAimR3Uri(address + R3 + "/" + flow.service.name);
            ii1.getSPar().setHomeAimUserGuiUri(address + "/" + flow.service.name + "/mypeig");
        }
        ii1.setSpId(flow.service.name);
        ii1.setUidSp(flow.uidSp);
        ii1.setSppuk(key(flow.service.keys.getPublic().getEncoded()));
        ii1.setDisplayNameSp(flow.service.name);
        response.setIi1(ii1);
        flow.step = "ii1";
        return response;
    }

    /** The security parameters of profile, with no home server (1.9): the services are equal. */
    private static com.dralenia.iface.SecurityParametersType securityParameters(PeigCoreSecurityProfile profile) throws Exception {
        com.dralenia.iface.SecurityParametersType sPar = PeigCoreR5Convertor_ref.doR5SecurityParam(profile, VERSION);
        sPar.setHomeAimMode(com.dralenia.peig_core.enums.HomeAimMode.HOME_AIM_MODE_NONE.getValue());
        return sPar;
    }

    /** The PEIG's final profile: the lengths it chose, the rest as asked. */
    private static void agreed(Flow flow, com.dralenia.iface.SecurityParametersType sPar) throws Exception {
        if (sPar != null) {
            PeigCoreSecurityProfile agreed = PeigCoreR5Convertor_ref.doPeigSecurityProfile(sPar, VERSION);
            flow.profile.setAsymetricKeySize(agreed.getAsymetricKeySize());
            flow.profile.setRandomStringLength(agreed.getRandomStringLength());
            flow.profile.setSymetricKeyLength(agreed.getSymetricKeyLength());
            flow.profile.setAuthKeyLength(agreed.getAuthKeyLength());
        }
    }

    /** ii2 answers ii1r: the session key agreed with dhpuk1, Y (tag "II2", or "RI2" for a re-creation) signed with the service's key. */
    private ADUCIDresponse ii2(Flow flow, ADUCIDrequest request, ADUCIDresponse response, String tag) throws Exception {
        agreed(flow, request.getIi1R().getSPar());
        flow.rs2 = request.getIi1R().getRs2();
        flow.dhpuk1 = keyValue(request.getIi1R().getDhpuk1());
        flow.uipk = keyValue(request.getIi1R().getUipk());
        byte[] dhpuk2 = agree(flow);
        Ii2Type ii2 = new Ii2Type();
        ii2.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        ii2.setSpId(flow.service.name);
        ii2.setDhpuk2(key(dhpuk2));
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update(tag + "2", coding(flow));
        y.update(ii2.getStatusSp(), coding(flow));
        y.update(ii2.getSpId(), coding(flow));
        y.update(dhpuk2);
        y.update(flow.rs2);
        y.update(flow.dhpuk1);
        y.update(flow.uipk);
        flow.sY = sign(flow, y.getY());
        ii2.setSY(flow.sY);
        response.setIi2(ii2);
        flow.step = "ii2";
        return response;
    }

    /** ii3 answers ii2r once its identity signature verifies: the new identity is kept. */
    private ADUCIDresponse ii3(Flow flow, ADUCIDrequest request, ADUCIDresponse response, String tag) throws Exception {
        com.dralenia.iface.Ii2RType ii2r = request.getIi2R();
        flow.inputType = ii2r.getPeigInputType();
        PeigCoreUkpY z = z(flow, tag + "2R", ii2r.getMgmtPeig(), ii2r.getExtObject(), ii2r.getAuthenticationVector());
        z.update(ii2r.getUid());
        z.update(ii2r.getUidPeig());
        z.update(keyValue(ii2r.getUipk()));
        finish(flow, z);
        if (!verify(flow.profile, keyValue(ii2r.getUipk()), z.getY(), ii2r.getSZ())) {
            flow.step = "refused ii2r";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        Identity identity = new Identity();
        identity.uid = ii2r.getUid();
        identity.uipk = keyValue(ii2r.getUipk());
        identity.profile = flow.profile;
        identity.peigName = peigName(flow, ii2r.getMgmtPeig(), null);
        checks(flow, ii2r.getExtObject());
        flow.service.identities.put(Base64.encode(identity.uid), identity);
        flow.identity = identity;
        flow.authKey = PeigCoreMath.doUkpAuthKey(flow.key, flow.profile);

        Ii3Type ii3 = new Ii3Type();
        ii3.setReturnStatus(PeigReturnCode.PEIG_CC_OPEN_URL.getValue());
        ii3.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        ii3.setSpId(flow.service.name);
        ii3.setPeigReturnName(address + "/return");
        // the id of the replica factor's reference that the phone makes for this service (1.9)
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, EOPTypeName.EOP_TYPE_0_PEIG_MGMT.getValue(), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_RF_INIT_REFERENCE_ID, String.valueOf(CODE_REFERENCE_ID), null));
        if (WebPages.WORKSPACES.containsKey(flow.service.name)) {
            // a workspace's identity keeps the browser variables of its services (PeigCoreExObject3)
            String type = EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL.getValue();
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, SECOND, type, null));
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_ACTION, SECOND, PeigObjectMethod.POM_INIT.getValue(), null));
            params.add(parameter(flow, PeigObjectParameter.PO_PROF_NAME_ALGORITHM, SECOND, "AES/CBC/PKCS5Padding", null));
            params.add(parameter(flow, PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE, SECOND, "256", null));
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM, SECOND, "HmacSHA256", null));
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING, SECOND, "UTF-8", null));
        }
        ii3.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update("II3", coding(flow));
        y.update(ii3.getReturnStatus(), coding(flow));
        y.update(ii3.getStatusSp(), coding(flow));
        y.update(ii3.getSpId(), coding(flow));
        y.update(params);
        y.update(ii3.getPeigReturnName(), coding(flow));
        ii3.setSY(PeigCoreMath.doSessionUkpSign(y.getY(), flow.key, flow.profile));
        response.setIi3(ii3);
        flow.step = "ii3";
        return response;
    }

    /**
     * The service re-creates the phone's identity over the one that it keeps (ri1 ... ri3): the
     * messages of a new identity's creation (ii1 ... ii3, tag "RI"), after which the new identity
     * replaces the old one (ri1r's oldUid); the phone sets its personal code at the next sign-in.
     */
    private ADUCIDresponse ri1(Flow flow, ADUCIDresponse response) throws Exception {
        Ii1Type ii1 = ii1(flow, new ADUCIDresponse()).getIi1();
        com.dralenia.iface.Ri1Type ri1 = new com.dralenia.iface.Ri1Type();
        ri1.setSPar(ii1.getSPar());
        ri1.setSpId(ii1.getSpId());
        ri1.setUidSp(ii1.getUidSp());
        ri1.setSppuk(ii1.getSppuk());
        ri1.setDisplayNameSp(ii1.getDisplayNameSp());
        response.setRi1(ri1);
        flow.step = "ri1";
        return response;
    }

    private ADUCIDresponse ri2(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ri1RType ri1r = request.getRi1R();
        flow.identity = ri1r.getOldUid() == null ? null : flow.service.identities.get(Base64.encode(ri1r.getOldUid()));
        com.dralenia.iface.Ii1RType ii1r = new com.dralenia.iface.Ii1RType();
        ii1r.setSPar(ri1r.getSPar());
        ii1r.setRs2(ri1r.getRs2());
        ii1r.setDhpuk1(ri1r.getDhpuk1());
        ii1r.setUipk(ri1r.getUipk());
        ADUCIDrequest ii = new ADUCIDrequest();
        ii.setIi1R(ii1r);
        Ii2Type ii2 = ii2(flow, ii, new ADUCIDresponse(), "RI").getIi2();
        com.dralenia.iface.Ri2Type ri2 = new com.dralenia.iface.Ri2Type();
        ri2.setStatusSp(ii2.getStatusSp());
        ri2.setSpId(ii2.getSpId());
        ri2.setDhpuk2(ii2.getDhpuk2());
        ri2.setSY(ii2.getSY());
        response.setRi2(ri2);
        flow.step = "ri2";
        return response;
    }

    private ADUCIDresponse ri3(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ri2RType ri2r = request.getRi2R();
        Identity old = flow.identity;
        com.dralenia.iface.Ii2RType ii2r = new com.dralenia.iface.Ii2RType();
        ii2r.setStatusPeig(ri2r.getStatusPeig());
        // ri2r carries only the phone's half of the new uid; the service's half is its own uidSp
        ii2r.setUid(PeigCoreMath.getFullUid(ri2r.getUidPeig(), flow.uidSp, flow.profile));
        ii2r.setUidPeig(ri2r.getUidPeig());
        ii2r.setUipk(ri2r.getUipk());
        ii2r.setMgmtPeig(ri2r.getMgmtPeig());
        ii2r.setPeigInputType(ri2r.getPeigInputType());
        ii2r.setExtObject(ri2r.getExtObject());
        ii2r.getAuthenticationVector().addAll(ri2r.getAuthenticationVector());
        ii2r.setSZ(ri2r.getSZ());
        ADUCIDrequest ii = new ADUCIDrequest();
        ii.setIi2R(ii2r);
        ADUCIDresponse created = ii3(flow, ii, new ADUCIDresponse(), "RI");
        if (created.getIi3() == null) {
            flow.step = "refused ri2r";
            return created;
        }
        if (old != null) {
            flow.service.identities.remove(Base64.encode(old.uid));
        }
        Ii3Type ii3 = created.getIi3();
        com.dralenia.iface.Ri3Type ri3 = new com.dralenia.iface.Ri3Type();
        ri3.setReturnStatus(ii3.getReturnStatus());
        ri3.setStatusSp(ii3.getStatusSp());
        ri3.setSpId(ii3.getSpId());
        ri3.setExtObject(ii3.getExtObject());
        ri3.setSY(ii3.getSY());
        ri3.setPeigReturnName(ii3.getPeigReturnName());
        response.setRi3(ri3);
        flow.step = old != null ? "identity re-created" : "identity created";
        return response;
    }

    /**
     * xu2 answers xu1r for an identity that the service keeps: the session key agreed with dhpuk1
     * and the request for the personal code, in the management object's encrypted parameters.
     */
    private ADUCIDresponse xu2(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Xu1RType xu1r = request.getXu1R();
        byte[] dhpuk2 = session(flow, xu1r.getUid(), xu1r.getRs2(), xu1r.getDhpuk1());
        if (dhpuk2 == null) {
            // an identity that this service does not know: create a new one
            return ii1(flow, response);
        }
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, EOPTypeName.EOP_TYPE_0_PEIG_MGMT.getValue(), null));
        // a comfort factor that the phone has added stands in for the personal code, and the service
        // may ask for one anyway (action=comfort)
        boolean comfort = flow.identity.comfort != null || "comfort".equals(flow.action);
        if ("replica".equals(flow.action) || "enter".equals(flow.action)) {
            story(flow, params);
        } else if ("link".equals(flow.action)) {
            link(flow, params);
            params.add(parameter(flow, PeigObjectParameter.PO_PROF_LOCAL_KEY_SIZE, "32", null));
            params.add(parameter(flow, PeigObjectParameter.POMP_PRIMARY_REPLICA, null, null));
        } else {
            params.add(parameter(flow, comfort ? PeigObjectParameter.POMP_USE_COMFORT_FACTOR : PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, null, null));
        }
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_WAITING_MESSAGE, WaitMessage.WAIT_MESSAGE_XW.getValue(), null));
        // the service's reference of the personal code: the one that the phone keeps is used
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID,
                AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR.getValue(), String.valueOf(CODE_REFERENCE_ID)));
        if (comfort) {
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID,
                    AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR.getValue(), String.valueOf(COMFORT_REFERENCE_ID)));
        }
        browserControl(flow, params);
        Xu2Type xu2 = new Xu2Type();
        xu2.setSpId(flow.service.name);
        xu2.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        xu2.setDhpuk2(key(dhpuk2));
        flow.sY = sign(flow, secondY(flow, "XU2", params, dhpuk2).getY());
        xu2.setSY(flow.sY);
        response.setXu2(xu2);
        flow.step = "xu2";
        return response;
    }

    /** The pictures of the story keyboard, and how the phones tell a meeting room by its story. */
    static final int STORY_COLUMNS = 3, STORY_ROWS = 4, STORY_LENGTH = 4;

    /** The story keyboard's picture i (a PNG): a square of its own colour. */
    public static byte[] picture(int i) throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = picture.getGraphics();
        graphics.setColor(java.awt.Color.getHSBColor(i / (float) (STORY_COLUMNS * STORY_ROWS), 0.8f, 0.9f));
        graphics.fillRect(0, 0, 48, 48);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        return png.toByteArray();
    }

    /**
     * A meeting room by story (action=replica creates one, action=enter enters one): the keyboard's
     * pictures, the story's length and the key that the phones sign the story with, from which
     * each phone computes the room's id (PeigCoreMath.getMeetingRoomId).
     */
    private void story(Flow flow, List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_WAITING_DELAY, "1500", null));
        for (int i = 0; i < STORY_COLUMNS * STORY_ROWS; i++) {
            params.add(sealed(flow, PeigObjectParameter.PO_PAR_STORY_KEY.getValue().getBytes(coding(flow)),
                    String.valueOf(i).getBytes(coding(flow)), picture(i)));
        }
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_STORY_KEYBOARD_SIZE_X, String.valueOf(STORY_ROWS), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_STORY_KEYBOARD_SIZE_Y, String.valueOf(STORY_COLUMNS), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_STORY_KEYBOARD_HMAC, flow.profile.getHmacAlgorithmName(), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME, coding(flow), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_HASH_ALGORITHM, "SHA-256", null));
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_MRS_LENGTH, String.valueOf(STORY_LENGTH), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_MRS_KEY, flow.service.storyKey));
    }

    /**
     * A local link by QR code: the algorithms with which both phones compute the room's id
     * (PeigCoreMath.getMeetingRoomId) and the values K and PK from the code's secret, and their poll delay.
     */
    private static void link(Flow flow, List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_WAITING_DELAY, "1500", null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_HASH_ALGORITHM, "SHA-256", null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_NAME_ALGORITHM, flow.profile.getHmacAlgorithmName(), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME, coding(flow), null));
    }

    /**
     * A workspace's sign-in also hands the phone the workspace's browser-control sets (its second
     * record, PeigCoreExObject3): each set's value, id, address and service, with the set's index as
     * secondary value.
     */
    private void browserControl(Flow flow, List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        List<String[]> sets = pages.browserControl(flow.service.name, flow.identity.approved);
        if (sets.isEmpty()) {
            return;
        }
        synchronization(flow, params, SECOND, PeigObjectMethod.POM_SYNCHRONIZE_BROWSER_CONTROL);
        for (int i = 0; i < sets.size(); i++) {
            String index = String.valueOf(i);
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_BROWSER_CONTROL, SECOND, sets.get(i)[1], index));
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_BROWSER_CONTROL_ID, SECOND, sets.get(i)[0], index));
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_BROWSER_CONTROL_URL, SECOND, sets.get(i)[2], index));
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_BROWSER_CONTROL_SPID, SECOND, flow.service.name, index));
        }
    }

    /**
     * Once the phone has taken them (aok), the workspace's member gets each service's login, kept in
     * the identity's browser variables (named as the service), one record each.
     */
    private List<PeigCoreExObjectEncryptedMethodParameter> logins(Flow flow) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        int records = 0;
        for (String[] set : pages.browserControl(flow.service.name, flow.identity.approved)) {
            String login = pages.login(set[0], flow.identity.uid);
            if (login == null) {
                continue;
            }
            // the first record's parameters have no suffix
            String record = records == 0 ? "" : "@@@" + records;
            records++;
            synchronization(flow, params, record, PeigObjectMethod.POM_WRITE_BROWSER_VARIABLES);
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_NAME, record, set[0], flow.service.name));
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_BROWSER_VARIABLE_CLEAR_VALUE, record, login, null));
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_BROWSER_USER_VERIFICATION, record,
                    com.dralenia.peig_core.enums.BrowserVariableVerificationLevel.NO_AIM_PROTECTION.getValue(), null));
        }
        return params;
    }

    /**
     * Opens a record (suffix names it) that synchronises the browser-control object by method: its
     * type, the method, and the event's id and time.
     */
    private static void synchronization(Flow flow, List<PeigCoreExObjectEncryptedMethodParameter> params, String suffix,
            PeigObjectMethod method) throws Exception {
        String type = EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL.getValue();
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, suffix, type, null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_SYNC_OBJECT_TYPE, suffix, type, null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_ACTION, suffix, method.getValue(), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_EVENT_ID, suffix, PeigCryptoServices.generateUUID(), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_AIM_TIME_STAMP, suffix, String.valueOf(System.currentTimeMillis()), null));
    }

    /** The suffix of the parameters of an ext object's second record. */
    private static final String SECOND = "@@@1";

    /** aok answers xu2r once its identity signature verifies. */
    private ADUCIDresponse aok(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Xu2RType xu2r = request.getXu2R();
        flow.inputType = xu2r.getPeigInputType();
        PeigCoreUkpY z = z(flow, "XU2R", xu2r.getMgmtPeig(), xu2r.getExtObject(), xu2r.getAuthenticationVector());
        z.update(xu2r.getUid());
        finish(flow, z);
        if (flow.identity == null || !verify(flow.profile, flow.identity.uipk, z.getY(), xu2r.getSZ())) {
            flow.step = "refused xu2r";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        flow.identity.peigName = peigName(flow, xu2r.getMgmtPeig(), flow.identity.peigName);
        checks(flow, xu2r.getExtObject());
        flow.authKey = PeigCoreMath.doUkpAuthKey(flow.key, flow.profile);
        AokType aok = new AokType();
        aok.setReturnStatus(PeigReturnCode.PEIG_CC_OPEN_URL.getValue());
        aok.setPeigReturnName(address + "/return");
        String room = status(flow, xu2r.getExtObject(), PeigObjectParameter.POMP_MEETING_ROOM_ID);
        List<PeigCoreExObjectEncryptedMethodParameter> params = room != null ? meetingRoom(flow, room, xu2r.getExtObject()) : logins(flow);
        if (room != null) {
            // a meeting room is no sign-in at the service: the phone stays in its own screens
            aok.setReturnStatus(PeigReturnCode.PEIG_CC_CALL_PEIG_GUI.getValue());
        }
        if (!params.isEmpty()) {
            aok.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        }
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update("AOK", coding(flow));
        y.update(aok.getReturnStatus(), coding(flow));
        y.update(params);
        y.update(aok.getPeigReturnName(), coding(flow));
        aok.setSY(PeigCoreMath.doSessionUkpSign(y.getY(), flow.key, flow.profile));
        response.setAok(aok);
        flow.step = room == null ? "aok" : flow.step;
        return response;
    }

    /**
     * The meeting room whose id the phone computed from its story: a phone that creates one
     * (action=replica) opens it; a phone that enters one finds it open, or is told that no room
     * has that id (AIM_RC_UMR).
     */
    private List<PeigCoreExObjectEncryptedMethodParameter> meetingRoom(Flow flow, String room, ExtObjectType extObject) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        flow.valueK = value(flow, extObject, PeigObjectParameter.POMP_PSP_VALUE_K, false);
        if ("replica".equals(flow.action) || "link".equals(flow.action)) {
            flow.service.rooms.put(room, flow);
            flow.step = "meeting room created";
        } else if (flow.service.rooms.get(room) == null) {
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_UMR.getValue(), null));
            flow.step = "unknown meeting room";
        } else {
            // the room closes: the two phones are linked through the server from here on
            Flow primary = flow.service.rooms.remove(room);
            primary.partner = flow;
            flow.partner = primary;
            flow.icon = primary.icon = picture((int) (Math.random() * STORY_COLUMNS * STORY_ROWS));
            params.add(parameter(flow, PeigObjectParameter.POMP_SECONDARY_REPLICA, null, null));
            params.add(parameter(flow, PeigObjectParameter.POMP_R_CONFIRMATION_ICON, flow.icon));
            flow.step = "meeting room entered";
        }
        return params;
    }

    /**
     * The local link of two phones in a meeting room (PeigCoreExObject0LocalLink), at each of their
     * wait polls (xuw): the server passes on what one phone's engine has for the other's. The
     * entering phone's PEIG secret (or that it has none) goes to the creating one, after the
     * creating phone has checked, with the entering phone's value K, that both know the same story
     * (POMP_R_STATUS OK with its AUTH_VECTOR_ITEM_LOCAL_LINK_K) and the server that the creating one
     * does too (POMP_PSP_VALUE_PK). The creating phone's user confirms the replica with the
     * personal code, which the server checks; the creating phone's answer goes to the entering one
     * (POMP_R_SECONDARY_STATUS), and each phone's replica factors are acknowledged
     * (POM_SYNCHRONIZE_RF_ACK). Neither phone keeps a home server here (POMP_SYNC_NO_HOME_AIM_REPLICA).
     * The creating phone of a QR local link goes the same way, with the scanning phone (scan) as the
     * entering one; the PEIG secret that it sends when it confirms goes to the scanning phone.
     */
    private void localLink(Flow flow, XuwType xuw, List<PeigCoreExObjectEncryptedMethodParameter> params,
            List<PeigCoreAuthVector> vectors) throws Exception {
        String status = status(flow, xuw.getExtObject(), PeigObjectParameter.POMP_R_STATUS);
        if ("enter".equals(flow.action)) {
            if (flow.secret == null) {
                flow.secret = opened(flow, xuw.getExtObject(), PeigObjectParameter.PO_PAR_PEIG_NO_SECRET,
                        PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY, PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID,
                        PeigObjectParameter.POMP_PEIG_VERSION);
                notifyAll();
            }
            if (flow.primaryStatus != null && !flow.told) {
                flow.told = true;
                params.add(parameter(flow, PeigObjectParameter.POMP_R_SECONDARY_STATUS, flow.primaryStatus, null));
                flow.step = "NAU".equals(flow.primaryStatus) ? "replica refused" : "replica confirmed";
            } else if (flow.told && "COR".equals(status) && !rfSpids(flow, xuw.getExtObject()).isEmpty()) {
                rfAck(flow, xuw.getExtObject(), params);
            } else if (flow.told) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_SECONDARY_STATUS, PeigReturnCode.PEIG_RC_WFC.getValue(), null));
                params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_NO_HOME_AIM_REPLICA, null, null));
                flow.step = "replica made";
            }
            return;
        }
        if (flow.partner == null || flow.partner.secret == null) {
            flow.step = "meeting room waits";
        } else if (flow.step.startsWith("meeting room")) {
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK.getValue(), null));
            PeigCoreAuthVector k = new PeigCoreAuthVector();
            k.setType(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K);
            k.setAuthValue(PeigCoreMath.concatOf(flow.partner.valueK, flow.identity.uipk, flow.service.keys.getPublic().getEncoded()));
            vectors.add(k);
            flow.step = "story compared";
        } else if (flow.step.equals("story compared")) {
            byte[] pk = value(flow, xuw.getExtObject(), PeigObjectParameter.POMP_PSP_VALUE_PK, false);
            if (pk == null || !MessageDigest.isEqual(PeigCoreMath.getValueK(pk, "SHA-256"), flow.partner.valueK)) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ICF.getValue(), null));
                flow.partner.primaryStatus = PeigReturnCode.PEIG_RC_NAU.getValue();
                flow.step = "story refused";
                return;
            }
            flow.valuePK = pk;
            notifyAll();
            params.add(parameter(flow, PeigObjectParameter.POMP_PRIMARY_REPLICA, null, null));
            params.add(parameter(flow, PeigObjectParameter.POMP_R_CONFIRMATION_ICON, flow.icon));
            for (byte[][] item : flow.partner.secret) {
                params.add(sealed(flow, item[0], item[1], item[2]));
            }
            flow.step = "replica asked";
        } else if ("DLV".equals(status)) {
            replicaCode(flow, xuw.getAuthenticationVector(), params);
        } else if ("NAU".equals(status) || "BLR".equals(status)) {
            flow.partner.primaryStatus = PeigReturnCode.PEIG_RC_NAU.getValue();
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU.getValue(), null));
            flow.step = "replica refused";
        } else if ("COR".equals(status) || "AU".equals(status)) {
            flow.partner.primaryStatus = PeigReturnCode.PEIG_RC_COR.getValue();
            // the PEIG secret that the phone sends its replica, if it sends it
            flow.secret = opened(flow, xuw.getExtObject(), PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY,
                    PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID);
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR.getValue(), null));
            rfAck(flow, xuw.getExtObject(), params);
            flow.step = "replica confirmed";
        } else if ("OK".equals(status) && flow.step.equals("replica confirmed")) {
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_NO_HOME_AIM_REPLICA, null, null));
            flow.step = "replica made";
        }
    }

    /**
     * The user confirms the replica with the phone's personal code, which the server checks: the
     * phone's personal factor vector (one of items) must equal the code's reference.
     */
    private static void replicaCode(Flow flow, List<AuthenticationVectorType> items,
            List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        PeigCoreAuthVector entered = factor(items, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
        boolean confirmed = entered != null && flow.identity.code != null && MessageDigest.isEqual(flow.identity.code, entered.getAuthValue());
        params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DLV.getValue(), null));
        params.add(parameter(flow, PeigObjectParameter.PO_PROF_LF_STATUS,
                (confirmed ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.PEIG_RC_KO).getValue(), null));
        flow.step = confirmed ? "personal code confirmed" : "personal code refused";
    }

    /**
     * Acknowledges the replica factors that the phone sends (POM_SYNCHRONIZE_REPLICA_RF: one record
     * per service), and passes on that the other phone has sent its own.
     */
    private void rfAck(Flow flow, ExtObjectType extObject, List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        String type = EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO.getValue();
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, "@@@1", type, null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_ACTION, "@@@1", PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK.getValue(), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_USE_REPLICA_FACTOR, "@@@1", null, null));
        for (String spid : rfSpids(flow, extObject)) {
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_SPID, "@@@1", spid, null));
        }
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, "@@@2", type, null));
        params.add(parameter(flow, PeigObjectParameter.PO_PAR_ACTION, "@@@2", PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF.getValue(), null));
        params.add(parameter(flow, PeigObjectParameter.POMP_USE_REPLICA_FACTOR, "@@@2", null, null));
        if ("enter".equals(flow.action) || "scan".equals(flow.action)) {
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_NO_HOME_AIM_REPLICA, null, null));
        }
    }

    /** The services of the replica factors that the phone sends (POMP_SYNC_LF_SPID of its POM_SYNCHRONIZE_REPLICA_RF records). */
    private static List<String> rfSpids(Flow flow, ExtObjectType extObject) throws Exception {
        List<String> spids = new ArrayList<>();
        for (PeigCoreExObjectEncryptedMethodParameter parameter : named(flow, extObject, PeigObjectParameter.POMP_SYNC_LF_SPID)) {
            String spid = new String(open(flow, parameter.getParameterValue()), coding(flow));
            if (!spids.contains(spid)) {
                spids.add(spid);
            }
        }
        return spids;
    }

    /** The phone's parameters called one of names, opened: name, value and secondary value (null when absent). */
    private static List<byte[][]> opened(Flow flow, ExtObjectType extObject, PeigObjectParameter... names) throws Exception {
        List<byte[][]> opened = new ArrayList<>();
        for (PeigObjectParameter name : names) {
            for (PeigCoreExObjectEncryptedMethodParameter parameter : named(flow, extObject, name)) {
                opened.add(new byte[][] {name.getValue().getBytes(coding(flow)),
                        parameter.getParameterValue() == null ? null : open(flow, parameter.getParameterValue()),
                        parameter.getParameterSecondaryValue() == null ? null : open(flow, parameter.getParameterSecondaryValue())});
            }
        }
        return opened;
    }

    /**
     * xuwr answers the phone's xuw after the personal code: a new code's reference is kept; an
     * entered code (or the comfort factor asked in its place) is confirmed when the phone's personal
     * (comfort) factor vector equals its reference.
     */
    private ADUCIDresponse xuwr(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        XuwType xuw = request.getXuw();
        PeigCoreUkpY z = z(flow, "XUW", null, xuw.getExtObject(), xuw.getAuthenticationVector());
        finish(flow, z);
        if (flow.identity == null || !PeigCoreMath.doSessionUkpVerify(z.getY(), xuw.getSZ(), flow.key, flow.profile)) {
            flow.step = "refused xuw";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        if (flow.partner != null || flow.step.startsWith("meeting room")) {
            List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
            List<PeigCoreAuthVector> vectors = new ArrayList<>();
            localLink(flow, xuw, params, vectors);
            XuwrType xuwr = new XuwrType();
            xuwr.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
            if (!params.isEmpty()) {
                xuwr.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
            }
            for (PeigCoreAuthVector vector : vectors) {
                xuwr.getAuthenticationVector().add(PeigCoreR5Convertor_ref.doR5AuthVectorItem(vector, VERSION));
            }
            xuwr.setSY(sessionSign(flow, "XUWR", xuwr.getStatusSp(), params, vectors));
            response.setXuwr(xuwr);
            return response;
        }
        byte[] reference = PeigCoreMath.doLfInitSecret(flow.key, "HmacSHA256", "UTF-8", 256);
        PeigCoreAuthVector vector = factor(xuw.getAuthenticationVector(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR);
        byte[] entered = vector == null ? null : vector.getAuthValue();
        AuthVectorType factor = vector == null ? null : vector.getType();
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        if (entered != null) {
            byte[] kept = factor == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR ? flow.identity.comfort : flow.identity.code;
            flow.codeConfirmed = kept != null && MessageDigest.isEqual(kept, entered);
            params.add(parameter(flow, PeigObjectParameter.PO_PROF_LF_STATUS, (flow.codeConfirmed
                    ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.PEIG_RC_KO).getValue(), factor.getValue()));
        } else if ("comfort".equals(flow.action) && !named(flow, xuw.getExtObject(), PeigObjectParameter.POMP_LF_CATEGORY_INHERENT).isEmpty()) {
            // a biometric comfort factor is checked on the phone, which reports only its result
            factor = AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR;
            flow.codeConfirmed = PeigReturnCode.PEIG_RC_OK.getValue().equals(status(flow, xuw.getExtObject(), PeigObjectParameter.PO_PROF_LF_STATUS));
        } else if (flow.identity.code == null && PeigReturnCode.PEIG_RC_OK.getValue().equals(
                status(flow, xuw.getExtObject(), PeigObjectParameter.PO_PROF_LF_STATUS))) {
            // the phone set its personal code in this session
            flow.identity.code = reference;
            flow.codeConfirmed = true;
        }
        XuwrType xuwr = new XuwrType();
        xuwr.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        if (!params.isEmpty()) {
            xuwr.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        }
        xuwr.setSY(sessionSign(flow, "XUWR", xuwr.getStatusSp(), params));
        response.setXuwr(xuwr);
        String what = factor == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR ? "comfort factor" : "personal code";
        flow.step = what + (flow.codeConfirmed ? " confirmed" : " refused");
        return response;
    }

    /** ic2 answers ic1r for an identity that the service keeps: the service's key and half stay. */
    private ADUCIDresponse ic2(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ic1RType ic1r = request.getIc1R();
        byte[] dhpuk2 = session(flow, ic1r.getUid(), ic1r.getRs2(), ic1r.getDhpuk1());
        if (dhpuk2 == null) {
            flow.step = "refused ic1r";
            return error(response, PeigReturnCode.PEIG_RC_USP);
        }
        // the new identity's profile: the one asked for, with the lengths that the phone chose
        flow.profile = profile();
        agreed(flow, ic1r.getSParn());
        flow.inputType = ic1r.getPeigInputType();
        com.dralenia.iface.Ic2Type ic2 = new com.dralenia.iface.Ic2Type();
        ic2.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        ic2.setSpId(flow.service.name);
        ic2.setDhpuk2(key(dhpuk2));
        flow.sY = sign(flow, secondY(flow, "IC2", null, dhpuk2).getY());
        ic2.setSY(flow.sY);
        response.setIc2(ic2);
        flow.step = "ic2";
        return response;
    }

    /** ic3 answers ic2r once it is signed with the current and with the new identity key. */
    private ADUCIDresponse ic3(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ic2RType ic2r = request.getIc2R();
        PeigCoreUkpY z = z(flow, "IC2R", null, ic2r.getExtObject(), ic2r.getAuthenticationVector());
        z.update(ic2r.getUid());
        z.update(ic2r.getUidPeign());
        z.update(keyValue(ic2r.getUipkn()));
        finish(flow, z);
        if (flow.identity == null || !verify(flow.profile, flow.identity.uipk, z.getY(), ic2r.getSZ())
                || !verify(flow.profile, keyValue(ic2r.getUipkn()), z.getY(), ic2r.getNewSZ())) {
            flow.step = "refused ic2r";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        flow.newUipk = keyValue(ic2r.getUipkn());
        com.dralenia.iface.Ic3Type ic3 = new com.dralenia.iface.Ic3Type();
        ic3.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        ic3.setSpId(flow.service.name);
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update("IC3", coding(flow));
        y.update(ic3.getStatusSp(), coding(flow));
        y.update(ic3.getSpId(), coding(flow));
        ic3.setSY(PeigCoreMath.doSessionUkpSign(y.getY(), flow.key, flow.profile));
        response.setIc3(ic3);
        flow.step = "ic3";
        return response;
    }

    /** The changed identity replaces the old one once ic3r's session signature verifies. */
    private ADUCIDresponse changed(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ic3RType ic3r = request.getIc3R();
        PeigCoreUkpY z = z(flow, "IC3R", ic3r.getMgmtPeig(), ic3r.getExtObject(), ic3r.getAuthenticationVector());
        z.update(ic3r.getUid());
        finish(flow, z);
        if (flow.newUipk == null || !PeigCoreMath.doSessionUkpVerify(z.getY(), ic3r.getSZ(), flow.key, flow.profile)) {
            flow.step = "refused ic3r";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        Identity identity = new Identity();
        identity.uid = ic3r.getUid();
        identity.uipk = flow.newUipk;
        identity.profile = flow.profile;
        identity.code = flow.identity.code;
        identity.peigName = peigName(flow, ic3r.getMgmtPeig(), flow.identity.peigName);
        flow.service.identities.remove(Base64.encode(flow.identity.uid));
        flow.service.identities.put(Base64.encode(identity.uid), identity);
        flow.step = "identity changed";
        return response;
    }

    /** ie2 answers ie1r for an identity that the service keeps, signed as xu2 is. */
    private ADUCIDresponse ie2(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ie1RType ie1r = request.getIe1R();
        byte[] dhpuk2 = session(flow, ie1r.getUid(), ie1r.getRs2(), ie1r.getDhpuk1());
        if (dhpuk2 == null) {
            flow.step = "refused ie1r";
            return error(response, PeigReturnCode.PEIG_RC_USP);
        }
        com.dralenia.iface.Ie2Type ie2 = new com.dralenia.iface.Ie2Type();
        ie2.setSpId(flow.service.name);
        ie2.setDhpuk2(key(dhpuk2));
        flow.sY = sign(flow, secondY(flow, "IE2", null, dhpuk2).getY());
        ie2.setSY(flow.sY);
        response.setIe2(ie2);
        flow.step = "ie2";
        return response;
    }

    /** The identity is deleted once ie2r's identity signature verifies; nothing follows. */
    private ADUCIDresponse deleted(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Ie2RType ie2r = request.getIe2R();
        flow.inputType = ie2r.getPeigInputType();
        PeigCoreUkpY z = z(flow, "IE2R", ie2r.getMgmtPeig(), null, ie2r.getAuthenticationVector());
        z.update(ie2r.getUid());
        finish(flow, z);
        if (flow.identity == null || !verify(flow.profile, flow.identity.uipk, z.getY(), ie2r.getSZ())) {
            flow.step = "refused ie2r";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        flow.service.identities.remove(Base64.encode(flow.identity.uid));
        flow.step = "identity deleted";
        return response;
    }

    /** sx2r answers sx2 as xu2 answers xu1r, with the service's status signed too. */
    private ADUCIDresponse sx2r(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Sx2Type sx2 = request.getSx2();
        byte[] dhpuk2 = session(flow, sx2.getUid(), sx2.getRs2(), sx2.getDhpuk1());
        if (dhpuk2 == null) {
            flow.step = "refused sx2";
            return error(response, PeigReturnCode.PEIG_RC_USP);
        }
        com.dralenia.iface.Sx2RType sx2r = new com.dralenia.iface.Sx2RType();
        sx2r.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        sx2r.setSpId(flow.service.name);
        sx2r.setDhpuk2(key(dhpuk2));
        PeigCoreUkpY y = secondY(flow, "SX2", null, dhpuk2);
        y.update(sx2r.getStatusSp(), coding(flow));
        flow.sY = sign(flow, y.getY());
        sx2r.setSY(flow.sY);
        response.setSx2R(sx2r);
        flow.step = "sx2r";
        return response;
    }

    /** sx3r answers sx3 once its identity signature verifies. */
    private ADUCIDresponse sx3r(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.Sx3Type sx3 = request.getSx3();
        PeigCoreUkpY z = z(flow, "SX3", null, sx3.getExtObject(), sx3.getAuthenticationVector());
        z.update(sx3.getUid());
        finish(flow, z);
        if (flow.identity == null || !verify(flow.profile, flow.identity.uipk, z.getY(), sx3.getSZ())) {
            flow.step = "refused sx3";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        flow.step = "sx3r";
        if (PeigObjectMethod.POM_SYNCHRONIZE_MY_REVOCATION.getValue().equals(
                status(flow, sx3.getExtObject(), PeigObjectParameter.PO_PAR_ACTION))) {
            // the phone has revoked its identities (its personal code was recovered)
            flow.service.identities.remove(Base64.encode(flow.identity.uid));
            flow.step = "identity revoked";
        }
        List<PeigCoreExObjectEncryptedMethodParameter> params = comfortFactor(flow, sx3.getExtObject());
        if (PeigObjectMethod.POM_PEIG_LOCAL_LINK.getValue().equals(status(flow, sx3.getExtObject(), PeigObjectParameter.PO_PAR_ACTION))) {
            // the phone has scanned another phone's QR code for a local link
            flow.action = "scan";
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, EOPTypeName.EOP_TYPE_0_PEIG_MGMT.getValue(), null));
            link(flow, params);
        }
        com.dralenia.iface.Sx3RType sx3r = new com.dralenia.iface.Sx3RType();
        sx3r.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        if (!params.isEmpty()) {
            sx3r.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        }
        sx3r.setSY(sessionSign(flow, "SX3R", sx3r.getStatusSp(), params));
        response.setSx3R(sx3r);
        return response;
    }

    /**
     * The phone adds a comfort factor (POM_CREATE_COMFORT_FACTOR_REFERENCE): the service keeps the
     * local factor init secret of this session key as its reference and hands the phone the
     * reference's id; POM_REMOVE_COMFORT_FACTOR_REFERENCE drops it. Other actions get no parameters.
     */
    private static List<PeigCoreExObjectEncryptedMethodParameter> comfortFactor(Flow flow, ExtObjectType extObject) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        String action = status(flow, extObject, PeigObjectParameter.PO_PAR_ACTION);
        if (PeigObjectMethod.POM_CREATE_COMFORT_FACTOR_REFERENCE.getValue().equals(action)) {
            flow.identity.comfort = PeigCoreMath.doLfInitSecret(flow.key, "HmacSHA256", "UTF-8", 256);
            params.add(parameter(flow, PeigObjectParameter.PO_PAR_OBJECT_TYPE, EOPTypeName.EOP_TYPE_0_PEIG_MGMT.getValue(), null));
            params.add(parameter(flow, PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID,
                    AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR.getValue(), String.valueOf(COMFORT_REFERENCE_ID)));
            flow.step = "comfort factor added";
        } else if (PeigObjectMethod.POM_REMOVE_COMFORT_FACTOR_REFERENCE.getValue().equals(action)) {
            flow.identity.comfort = null;
            flow.step = "comfort factor removed";
        }
        return params;
    }

    /**
     * sxwr answers sxw: a check of the personal code or the comfort factor (POMP_VERIFY_LF_AUTH_VECTOR_ITEM
     * names the item) gets POMP_R_STATUS OK when its secondary value is the one of the reference that
     * the service keeps of that factor.
     */
    private ADUCIDresponse sxwr(Flow flow, ADUCIDrequest request, ADUCIDresponse response) throws Exception {
        com.dralenia.iface.SxwType sxw = request.getSxw();
        PeigCoreUkpY z = z(flow, "SXW", null, sxw.getExtObject(), sxw.getAuthenticationVector());
        finish(flow, z);
        if (flow.identity == null || !PeigCoreMath.doSessionUkpVerify(z.getY(), sxw.getSZ(), flow.key, flow.profile)) {
            flow.step = "refused sxw";
            return error(response, PeigReturnCode.PEIG_RC_ERR);
        }
        List<PeigCoreExObjectEncryptedMethodParameter> params = new ArrayList<>();
        List<PeigCoreAuthVector> vectors = new ArrayList<>();
        byte[] entered = value(flow, sxw.getExtObject(), PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM, true);
        if ("scan".equals(flow.action)) {
            scan(flow, sxw, params, vectors);
        } else if (entered != null) {
            boolean comfort = status(flow, sxw.getExtObject(), PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM)
                    .startsWith(AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR.getValue());
            byte[] kept = comfort ? flow.identity.comfort : flow.identity.code;
            boolean confirmed = kept != null && MessageDigest.isEqual(entered, PeigCryptoServices.hmacSecondaryKey(
                    kept, "secondaryLF", flow.profile.getHmacAlgorithmName(), coding(flow)));
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS,
                    (confirmed ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.PEIG_RC_KO).getValue(), null));
            flow.step = (comfort ? "comfort factor" : "personal code") + (confirmed ? " confirmed" : " refused");
        } else {
            flow.step = "sxwr";
        }
        com.dralenia.iface.SxwrType sxwr = new com.dralenia.iface.SxwrType();
        sxwr.setStatusSp(PeigReturnCode.PEIG_RC_OK.getValue());
        if (!params.isEmpty()) {
            sxwr.setExtObject(PeigCoreR5Convertor_ref.doR5EncryptedAction(params, VERSION));
        }
        for (PeigCoreAuthVector vector : vectors) {
            sxwr.getAuthenticationVector().add(PeigCoreR5Convertor_ref.doR5AuthVectorItem(vector, VERSION));
        }
        sxwr.setSY(sessionSign(flow, "SXWR", sxwr.getStatusSp(), params, vectors));
        response.setSxwr(sxwr);
        return response;
    }

    /**
     * The scanning phone's side of a QR local link, at each of its wait polls (sxw). Its first poll
     * names the room by the id that it computed from the code's secret; the creating phone's room
     * is found (else AIM_RC_UMR), and the server answers once the creating phone has shown the PK of
     * that secret (AUTH_VECTOR_ITEM_LOCAL_LINK_PK: PK, the phone's key, the service's key), with the
     * confirmation picture and POMP_SECONDARY_REPLICA. The phone then polls (AIM_RC_MRC) until the
     * creating phone's user has confirmed the replica: it gets that phone's PEIG secret and then
     * AIM_RC_MRR (or NAU when the replica was refused), confirms the replica itself and sends its
     * replica factors, which the server acknowledges.
     */
    private void scan(Flow flow, com.dralenia.iface.SxwType sxw, List<PeigCoreExObjectEncryptedMethodParameter> params,
            List<PeigCoreAuthVector> vectors) throws Exception {
        ExtObjectType extObject = sxw.getExtObject();
        String status = status(flow, extObject, PeigObjectParameter.POMP_R_STATUS);
        String room = status(flow, extObject, PeigObjectParameter.POMP_MEETING_ROOM_ID);
        if (room != null) {
            Flow primary = flow.service.rooms.get(room);
            if (primary == null || !"link".equals(primary.action)) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_UMR.getValue(), null));
                flow.step = "unknown meeting room";
                return;
            }
            flow.service.rooms.remove(room);
            primary.partner = flow;
            flow.partner = primary;
            flow.icon = primary.icon = picture((int) (Math.random() * STORY_COLUMNS * STORY_ROWS));
            flow.valueK = value(flow, extObject, PeigObjectParameter.POMP_PSP_VALUE_K, false);
            // what the creating phone is told of this phone's PEIG secret: that it has none, if so
            flow.secret = new ArrayList<>();
            if (!named(flow, extObject, PeigObjectParameter.POMP_SYNC_NO_REPLICA).isEmpty()) {
                flow.secret.add(new byte[][] {PeigObjectParameter.PO_PAR_PEIG_NO_SECRET.getValue().getBytes(coding(flow)), null, null});
            }
            notifyAll();
            for (int i = 0; i < 60 && primary.valuePK == null; i++) {
                wait(1000);
            }
            if (primary.valuePK == null) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ERR.getValue(), null));
                flow.step = "link refused";
                return;
            }
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK.getValue(), null));
            params.add(parameter(flow, PeigObjectParameter.POMP_SECONDARY_REPLICA, null, null));
            params.add(parameter(flow, PeigObjectParameter.POMP_R_CONFIRMATION_ICON, flow.icon));
            PeigCoreAuthVector pk = new PeigCoreAuthVector();
            pk.setType(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK);
            pk.setAuthValue(PeigCoreMath.concatOf(primary.valuePK, flow.identity.uipk, flow.service.keys.getPublic().getEncoded()));
            vectors.add(pk);
            flow.step = "link opened";
        } else if ("MRC".equals(status)) {
            if ("NAU".equals(flow.primaryStatus)) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU.getValue(), null));
                flow.step = "replica refused";
            } else if (flow.partner.secret == null) {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK.getValue(), null));
                flow.step = "link waits";
            } else if (!flow.told) {
                flow.told = true;
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK.getValue(), null));
                for (byte[][] item : flow.partner.secret) {
                    params.add(sealed(flow, item[0], item[1], item[2]));
                }
                flow.step = "secret passed";
            } else {
                params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR.getValue(), null));
                params.add(parameter(flow, PeigObjectParameter.POMP_R_CONFIRMATION_ICON, flow.icon));
                flow.step = "replica asked";
            }
        } else if ("DLV".equals(status)) {
            replicaCode(flow, sxw.getAuthenticationVector(), params);
        } else if ("COR".equals(status) || "AU".equals(status) || "RLI".equals(status)) {
            // the phone has confirmed the replica (RLI: with the personal code that it holds) and sends its replica factors
            flow.factors = extObject;
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK.getValue(), null));
            flow.step = "replica confirmed";
        } else if ("WFC".equals(status) && flow.factors != null) {
            params.add(parameter(flow, PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR.getValue(), null));
            rfAck(flow, flow.factors, params);
            flow.factors = null;
        } else if ("OK".equals(status) && flow.step.equals("replica confirmed")) {
            flow.step = "replica made";
        } else {
            flow.step = "sxw " + status;
        }
    }

    /** The last of the phone's authentication vectors (items) that is of one of these types, or null. */
    private static PeigCoreAuthVector factor(List<AuthenticationVectorType> items, AuthVectorType... types) throws Exception {
        PeigCoreAuthVector factor = null;
        for (AuthenticationVectorType item : items) {
            PeigCoreAuthVector vector = PeigCoreR5Convertor_ref.doPeigAuthVectorItem(item, VERSION);
            if (vector != null && java.util.Arrays.asList(types).contains(vector.getType())) {
                factor = vector;
            }
        }
        return factor;
    }

    /** The session HMAC of a later server message: tag, status, parameters. */
    private static byte[] sessionSign(Flow flow, String tag, String status,
            List<PeigCoreExObjectEncryptedMethodParameter> params) throws Exception {
        return sessionSign(flow, tag, status, params, null);
    }

    /** The same, for a message that also carries authentication vectors, which Y ends with. */
    private static byte[] sessionSign(Flow flow, String tag, String status,
            List<PeigCoreExObjectEncryptedMethodParameter> params, List<PeigCoreAuthVector> vectors) throws Exception {
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update(tag, coding(flow));
        y.update(status, coding(flow));
        if (params != null && !params.isEmpty()) {
            y.update(params);
        }
        y.update(vectors, flow.profile);
        return PeigCoreMath.doSessionUkpSign(y.getY(), flow.key, flow.profile);
    }

    // ------------------------------------------------------------------
    // encrypted parameters of ext objects (PeigCoreAuthMethod4: nonce || C || T)
    // ------------------------------------------------------------------

    private static PeigCoreExObjectEncryptedMethodParameter parameter(Flow flow, PeigObjectParameter name,
            String value, String secondary) throws Exception {
        return parameter(flow, name, "", value, secondary);
    }

    /** A parameter of the record that suffix names (none: the first). */
    private static PeigCoreExObjectEncryptedMethodParameter parameter(Flow flow, PeigObjectParameter name,
            String suffix, String value, String secondary) throws Exception {
        return sealed(flow, (name.getValue() + suffix).getBytes(coding(flow)), value == null ? null : value.getBytes(coding(flow)),
                secondary == null ? null : secondary.getBytes(coding(flow)));
    }

    /** A parameter of the first record whose value is bytes (a picture, a key). */
    private static PeigCoreExObjectEncryptedMethodParameter parameter(Flow flow, PeigObjectParameter name, byte[] value) throws Exception {
        return sealed(flow, name.getValue().getBytes(coding(flow)), value, null);
    }

    /** A parameter with this name, value and secondary value (each null when absent), sealed for the flow's session. */
    private static PeigCoreExObjectEncryptedMethodParameter sealed(Flow flow, byte[] name, byte[] value, byte[] secondary) throws Exception {
        PeigCoreExObjectEncryptedMethodParameter parameter = new PeigCoreExObjectEncryptedMethodParameter();
        parameter.setParameterName(seal(flow, name));
        if (value != null) {
            parameter.setParameterValue(seal(flow, value));
        }
        if (secondary != null) {
            parameter.setParameterSecondaryValue(seal(flow, secondary));
        }
        return parameter;
    }

    /** The value of the phone's first parameter called name, or null. */
    private static String status(Flow flow, ExtObjectType extObject, PeigObjectParameter name) throws Exception {
        byte[] value = value(flow, extObject, name, false);
        return value == null ? null : new String(value, coding(flow));
    }

    /** The PEIG's name that mgmtPeig carries (encrypted like a parameter), else known. */
    private static String peigName(Flow flow, MgmtPeigType mgmt, String known) throws Exception {
        return mgmt == null || mgmt.getPeigName() == null ? known : new String(open(flow, mgmt.getPeigName()), coding(flow));
    }

    /** Keeps the phone's local check results in extObject (the checker, with the result as secondary value). */
    private static void checks(Flow flow, ExtObjectType extObject) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> results = named(flow, extObject, PeigObjectParameter.PO_PAR_LOCAL_CHECK_RESULT);
        for (PeigCoreExObjectEncryptedMethodParameter parameter : results) {
            flow.service.checks.put(new String(open(flow, parameter.getParameterValue()), coding(flow)),
                    new String(open(flow, parameter.getParameterSecondaryValue()), coding(flow)));
        }
        if (!results.isEmpty()) {
            System.out.println("aim: " + flow.service.name + ": checks " + flow.service.checks);
        }
    }

    /** The (secondary) value of the phone's first parameter called name that has one, opened; or null. */
    private static byte[] value(Flow flow, ExtObjectType extObject, PeigObjectParameter name, boolean secondary) throws Exception {
        for (PeigCoreExObjectEncryptedMethodParameter parameter : named(flow, extObject, name)) {
            byte[] value = secondary ? parameter.getParameterSecondaryValue() : parameter.getParameterValue();
            if (value != null) {
                return open(flow, value);
            }
        }
        return null;
    }

    /** The phone's parameters called name in extObject, of each record, in their order. */
    private static List<PeigCoreExObjectEncryptedMethodParameter> named(Flow flow, ExtObjectType extObject,
            PeigObjectParameter name) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> named = new ArrayList<>();
        if (extObject == null) {
            return named;
        }
        for (PeigCoreExObjectEncryptedMethodParameter parameter : PeigCoreR5Convertor_ref.doPeigEncryptedAction(extObject, VERSION)) {
            if (new String(open(flow, parameter.getParameterName()), coding(flow)).split("@@@")[0].equals(name.getValue())) {
                named.add(parameter);
            }
        }
        return named;
    }

    private static byte[] seal(Flow flow, byte[] message) throws Exception {
        PeigCoreSecurityProfile p = flow.profile;
        byte[] nonce = PeigCryptoServices.generateRandom(16);
        byte[] c = PeigCryptoServices.doLocalEncrypt(message, flow.key, p.getHmacAlgorithmName(),
                p.getSessionCipherTransformationName(), p.getSymetricKeyLength(), coding(flow), nonce);
        byte[] nc = com.dralenia.tools.Arrays.concatenateByteArrays(nonce, c);
        return com.dralenia.tools.Arrays.concatenateByteArrays(nc,
                PeigCryptoServices.doUkpSessionSignature(nc, flow.key, p.getHmacAlgorithmName(), coding(flow)));
    }

    private static byte[] open(Flow flow, byte[] message) throws Exception {
        PeigCoreSecurityProfile p = flow.profile;
        int tag = PeigCryptoServices.doUkpSessionSignature(new byte[0], flow.key, p.getHmacAlgorithmName(), coding(flow)).length;
        byte[] nc = java.util.Arrays.copyOfRange(message, 0, message.length - tag);
        if (!MessageDigest.isEqual(java.util.Arrays.copyOfRange(message, message.length - tag, message.length),
                PeigCryptoServices.doUkpSessionSignature(nc, flow.key, p.getHmacAlgorithmName(), coding(flow)))) {
            throw new SecurityException("parameter signature");
        }
        return PeigCryptoServices.doLocalDecrypt(java.util.Arrays.copyOfRange(nc, 16, nc.length), flow.key,
                p.getHmacAlgorithmName(), p.getSessionCipherTransformationName(), p.getSymetricKeyLength(),
                coding(flow), java.util.Arrays.copyOfRange(nc, 0, 16));
    }

    // ------------------------------------------------------------------
    // keys, signatures, Z
    // ------------------------------------------------------------------

    /**
     * Starts the session of a server's second message (xu2, ic2, ie2, sx2r) with the identity of
     * uid: its profile, rs2, dhpuk1 and the agreed key; gives dhpuk2, or null when the service keeps
     * no such identity.
     */
    private static byte[] session(Flow flow, byte[] uid, byte[] rs2, PubKeyType dhpuk1) throws Exception {
        Identity identity = uid == null ? null : flow.service.identities.get(Base64.encode(uid));
        if (identity == null) {
            return null;
        }
        flow.identity = identity;
        flow.profile = identity.profile;
        flow.rs2 = rs2;
        flow.dhpuk1 = keyValue(dhpuk1);
        return agree(flow);
    }

    /** Y of a server's second message: tag, spId, parameters, dhpuk2, uid, rs2, dhpuk1. */
    private static PeigCoreUkpY secondY(Flow flow, String tag, List<PeigCoreExObjectEncryptedMethodParameter> params,
            byte[] dhpuk2) throws Exception {
        PeigCoreUkpY y = new PeigCoreUkpY();
        y.update(tag, coding(flow));
        y.update(flow.service.name, coding(flow));
        if (params != null) {
            y.update(params);
        }
        y.update(dhpuk2);
        y.update(flow.identity.uid);
        y.update(flow.rs2);
        y.update(flow.dhpuk1);
        return y;
    }

    /** The server's half of the key agreement with dhpuk1: sets the session key, gives dhpuk2. */
    private static byte[] agree(Flow flow) throws Exception {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec(flow.profile.getECGenParameterSpec()));
        KeyPair pair = ec.generateKeyPair();
        PublicKey peig = java.security.KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(flow.dhpuk1));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(peig, true);
        String secret = flow.profile.getInitKeyAgreementAlgorithmName();
        flow.key = agreement.generateSecret(secret.substring(secret.indexOf('/') + 1)).getEncoded();
        return pair.getPublic().getEncoded();
    }

    private byte[] sign(Flow flow, byte[] y) throws Exception {
        Signature signature = Signature.getInstance(flow.profile.getSignatureAlgorithm());
        signature.initSign(flow.service.keys.getPrivate());
        signature.update(y);
        return signature.sign();
    }

    private static boolean verify(PeigCoreSecurityProfile profile, byte[] publicKey, byte[] z, byte[] sZ) {
        try {
            Signature signature = Signature.getInstance(profile.getSignatureAlgorithm());
            signature.initVerify(PeigCryptoServices.decodePubKey(publicKey, profile.getAsymetricKeyAlgorithm()));
            signature.update(z);
            return sZ != null && signature.verify(sZ);
        } catch (Exception e) {
            return false;
        }
    }

    /** Z of a PEIG reply up to its own identifiers: tag, input type, mgmtPeig, extObject, vectors. */
    private static PeigCoreUkpY z(Flow flow, String tag, MgmtPeigType mgmt, ExtObjectType extObject,
            List<AuthenticationVectorType> vectors) throws Exception {
        int version = VERSION;
        PeigCoreUkpY z = new PeigCoreUkpY();
        z.update(tag, coding(flow));
        if (flow.inputType != null) {
            z.update(flow.inputType, coding(flow));
        }
        if (mgmt != null) {
            PeigCoreEncryptedPeigManagementRecord record = new PeigCoreEncryptedPeigManagementRecord();
            record.setPeigName(mgmt.getPeigName());
            record.setPeigType(mgmt.getPeigType());
            record.setPeigColor(mgmt.getPeigColor());
            z.update(record);
        }
        if (extObject != null) {
            z.update(PeigCoreR5Convertor_ref.doPeigEncryptedAction(extObject, version));
        }
        if (vectors != null && !vectors.isEmpty()) {
            List<PeigCoreAuthVector> list = new java.util.ArrayList<>();
            for (AuthenticationVectorType item : vectors) {
                PeigCoreAuthVector v = PeigCoreR5Convertor_ref.doPeigAuthVectorItem(item, version);
                if (v != null) {
                    list.add(v);
                }
            }
            z.update(list, flow.profile);
        }
        return z;
    }

    private static void finish(Flow flow, PeigCoreUkpY z) throws Exception {
        z.update(flow.rs2);
        z.update(flow.sY);
    }

    private static String coding(Flow flow) {
        String coding = flow.profile.getSignatureCodingName();
        return coding == null || coding.isEmpty() ? PeigCoreConstants.PEIG_IMPLICIT_CODING : coding;
    }

    private static PubKeyType key(byte[] value) {
        PubKeyType key = new PubKeyType();
        key.setKeyValue(value);
        return key;
    }

    private static byte[] keyValue(PubKeyType key) {
        return key == null ? null : key.getKeyValue();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /**
     * Runs the server until a key is pressed or aim.minutes (default 30) have passed. Settings:
     * aim.port (default 8443), aim.keystore and aim.password (the key store that the build
     * makes in target/aim).
     */
    public static void main(String[] args) throws Exception {
        AimServer aim = new AimServer(Integer.getInteger("aim.port", 8443),
                System.getProperty("aim.keystore", "target/aim/aim.jks"), System.getProperty("aim.password", "changeit"));
        System.out.println("aim: listening at " + aim.getAddress() + " (a service's sign-in link: " + aim.getAddress()
                + "/service?name=shop); press Enter to stop");
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Integer.getInteger("aim.minutes", 30));
        while (System.currentTimeMillis() < end && !(System.in.available() > 0)) {
            Thread.sleep(200);
        }
        aim.stop();
        System.out.println("aim: stopped");
    }
}
