// Stand-in for the PortSIP VoIP SDK (com.portsip.PortSipSdk), which no registry serves. Signalling is
// real: plain SIP/2.0 text over UDP, every request sent to the account's server (an outbound proxy), no
// digest auth, a one-line media body instead of SDP, no retransmissions. Media (codecs, video, echo
// cancelling, audio routes, RTP, mixing) belongs to a device: those setters keep their values and return 0.
// Events reach the app through OnSipEventListener, posted to the main looper.
package com.portsip;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class PortSipSdk {
    /** The SIP events the app handles; every call is posted to the main looper. */
    public interface OnSipEventListener {
        void onRegisterResponse(int statusCode, String reason);
        void onOptionsResponse(int statusCode, String message);
        void onIncomingCall(long sessionId, String caller, String callerDisplayName, boolean videoOffered);
        void onCallTrying(long sessionId);
        void onCallRinging(long sessionId);
        void onCallAnswered(long sessionId, boolean video);
        void onCallFailed(long sessionId, int statusCode, String reason);
        void onCallConnected(long sessionId);
        void onCallEnded(long sessionId);
        void onRemoteHold(long sessionId, boolean held);
        void onReferReceived(long sessionId, long referId, String referTo);
        void onReferResponse(long sessionId, int statusCode);
        void onReferNotify(long sessionId, int statusCode);
        void onCallReplaced(long oldSessionId, long newSessionId, String caller);
    }

    private static final int ERR_NOT_INITIALIZED = -60001;
    private static final int ERR_NO_USER = -60003;
    private static final int ERR_USER_EMPTY = -60005;
    private static final int ERR_SERVER_EMPTY = -60022;
    private static final int ERR_NO_SESSION = -60031; // unknown session, or one not in a state for the request
    private static final int ERR_ARGUMENT = -60032;
    private static final int ERR_BIND = -60098;
    private static final int CALLING = 0, RINGING = 1, ANSWERED = 2, TALKING = 3; // session states
    private static final String MEDIA = "application/x-stand-in-media";
    private static final Set<String> COPIED = Set.of("via", "from", "to", "call-id", "cseq");

    private final List<Integer> audioCodecs = new ArrayList<>();
    private final List<Integer> videoCodecs = new ArrayList<>();
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private boolean videoNack;
    private int videoWidth;
    private int videoHeight;
    private int videoBitrate;
    private int videoFrameRate;
    private int videoDeviceId;
    private boolean vad;
    private boolean aec;
    private boolean ans;
    private boolean agc;
    private boolean cng;
    private int keepAliveTime;
    private int sessionTimer;
    private boolean reliableProvisional;
    private int transport; // 0 UDP, 1 TLS: carried, UDP is spoken
    private boolean conference;
    private final Set<Long> conferenceMembers = new HashSet<>();

    private OnSipEventListener listener;
    private Handler mainHandler;
    private DatagramSocket socket;
    private Timer timer;
    private TimerTask refresh;
    private String user, displayName = "", domain;
    private InetSocketAddress server;
    private String regCallId, regTag;
    private int regCseq, regExpires, unregCseq = -1;
    private boolean registered;
    private long nextId = 1;
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Refer> refers = new LinkedHashMap<>();
    private final Set<String> optionCalls = new HashSet<>();
    private final List<Rule> rules = new ArrayList<>();
    private final Map<String, Boolean> seen = new LinkedHashMap<>() { // recent messages, to drop repeats
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 256;
        }
    };

    private record Rule(boolean added, long sessionId, String method, String name, String value) {}

    private record Refer(long sessionId, String referTo) {}

    private static final class Session {
        final long id;
        final String callId;
        final InetSocketAddress proxy;
        String local, remote, target, inviteBranch; // From/To as we send them, request URI in the dialog
        int state, cseq = 1, inviteCseq = 1;
        boolean video, offeredVideo, cancelled, localHold, muted, sendingVideo;
        long notifyTo; // the dialog whose REFER this call carries out
        Msg invite; // an incoming INVITE still to be answered
        InetSocketAddress inviteSource;

        Session(long id, String callId, InetSocketAddress proxy) {
            this.id = id;
            this.callId = callId;
            this.proxy = proxy;
        }
    }

    private static final class Msg {
        final String text, first, body;
        final List<String[]> headers = new ArrayList<>();

        Msg(String text) {
            this.text = text;
            String[] parts = text.split("\r?\n\r?\n", 2);
            String[] lines = parts[0].split("\r?\n");
            first = lines[0].trim();
            body = parts.length > 1 ? parts[1] : "";
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
        }

        String get(String name) {
            for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
            return "";
        }

        boolean isRequest() { return !first.startsWith("SIP/2.0"); }
        String method() { return isRequest() ? word(first, 0) : word(get("CSeq"), 1); }
        int status() { return Integer.parseInt(word(first, 1)); }
        String reason() { String[] w = first.split(" ", 3); return w.length > 2 ? w[2] : ""; }
        int cseq() { return Integer.parseInt(word(get("CSeq"), 0)); }
    }

    public synchronized int clearAudioCodec() { audioCodecs.clear(); return 0; }
    public synchronized int addAudioCodec(int codec) { audioCodecs.add(codec); return 0; }
    public synchronized int clearVideoCodec() { videoCodecs.clear(); return 0; }
    public synchronized int addVideoCodec(int codec) { videoCodecs.add(codec); return 0; }
    /**
     * These three setters are accepted and dropped, since no SDP exists here; the SDK applies such
     * settings to the media it offers.
     */
    public int setVideoCodecParameter(int codec, String parameter) { return 0; }
    public int setAudioCodecPayloadType(int codec, int payloadType) { return 0; }
    public int setVideoCodecPayloadType(int codec, int payloadType) { return 0; }
    public int setVideoNackStatus(boolean enable) { videoNack = enable; return 0; }
    public int setVideoResolution(int width, int height) { videoWidth = width; videoHeight = height; return 0; }
    public int setVideoBitrate(long sessionId, int bitrateKbps) { videoBitrate = bitrateKbps; return 0; }
    public int setVideoFrameRate(long sessionId, int frameRate) { videoFrameRate = frameRate; return 0; }
    public int enableVAD(boolean enable) { vad = enable; return 0; }
    public int enableAEC(boolean enable) { aec = enable; return 0; }
    public int enableANS(boolean enable) { ans = enable; return 0; }
    public int enableAGC(boolean enable) { agc = enable; return 0; }
    public int enableCNG(boolean enable) { cng = enable; return 0; }
    public int setVideoDeviceId(int deviceId) { videoDeviceId = deviceId; return 0; }
    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) { audioDevice = device; return 0; }
    /**
     * Keep-alive, session timer and reliable provisional settings are only stored in this stub, so
     * no keep-alive, Session-Expires header or PRACK is ever sent; the SDK acts on them in its
     * signalling.
     */
    public int setKeepAliveTime(int seconds) { keepAliveTime = seconds; return 0; }
    public int enableSessionTimer(int seconds) { sessionTimer = seconds; return 0; }
    public int disableSessionTimer() { sessionTimer = 0; return 0; }
    public int enableReliableProvisional(boolean enable) { reliableProvisional = enable; return 0; }
    public synchronized int clearAddedSipMessageHeaders() { rules.removeIf(Rule::added); return 0; }
    public synchronized int clearModifiedSipMessageHeaders() { rules.removeIf(r -> !r.added()); return 0; }

    /** Appends "header: value" to the requests of that method ("ALL" = every one); sessionId -1 = all sessions. */
    public synchronized int addSipMessageHeader(long sessionId, String method, int messageType, String header, String value) {
        // messageType is ignored in this stub and the rule reaches requests only, never responses;
        // the SDK uses it to choose requests, responses or both.
        rules.add(new Rule(true, sessionId, method, header, value));
        return 0;
    }

    /** Replaces the value of that header in the requests of that method, adding it where it is absent. */
    public synchronized int modifySipMessageHeader(long sessionId, String method, int messageType, String header, String value) {
        rules.add(new Rule(false, sessionId, method, header, value));
        return 0;
    }

    public synchronized int sendOptions(String to, String body) {
        if (socket == null) return ERR_NOT_INITIALIZED;
        if (user == null) return ERR_NO_USER;
        if (to == null || to.isEmpty()) return ERR_ARGUMENT;
        String callId = callId();
        optionCalls.add(callId);
        String text = body == null ? "" : body;
        sendRequest("OPTIONS", to, 0, branch(), named(aor()) + ";tag=" + tag(), "<" + to + ">", callId, 1,
                text.isEmpty() ? hs() : hs("Content-Type", "text/plain"), text, server);
        return 0;
    }

    public synchronized int removeUser() {
        cancelRefresh();
        registered = false;
        user = null;
        regCallId = null;
        return 0;
    }

    /** REGISTER with that expiry, re-sent every expires/2 seconds while registered. */
    public synchronized int registerServer(int expires, int retryTimes) {
        // retryTimes is ignored in this stub, so a failed REGISTER is not sent again; the SDK
        // retries that many times.
        cancelRefresh();
        regExpires = expires;
        return sendRegister(expires);
    }

    /** REGISTER now; 0 keeps the last expiry. */
    public synchronized int refreshRegistration(int expires) {
        if (expires > 0) regExpires = expires;
        if (regExpires <= 0) return ERR_ARGUMENT;
        cancelRefresh();
        return sendRegister(regExpires);
    }

    public synchronized void setOnSipEventListener(OnSipEventListener listener) { this.listener = listener; }

    public synchronized int initialize(int transport, int localPort) {
        if (socket != null) unInitialize();
        this.transport = transport;
        DatagramSocket sock;
        try {
            sock = new DatagramSocket(localPort);
        } catch (IOException | RuntimeException e) {
            return ERR_BIND;
        }
        socket = sock;
        mainHandler = new Handler(Looper.getMainLooper());
        timer = new Timer("sip-timer", true);
        Thread receiver = new Thread(() -> receive(sock), "sip-receive");
        receiver.setDaemon(true);
        receiver.start();
        return 0;
    }

    public synchronized void unInitialize() {
        if (timer != null) timer.cancel();
        if (socket != null) socket.close();
        timer = null;
        refresh = null;
        socket = null;
        sessions.clear();
        refers.clear();
        optionCalls.clear();
        conferenceMembers.clear();
        removeUser();
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password,
                                    String sipDomain, String sipServer, int sipServerPort) {
        // authName and password are accepted and never used in this stub, so a server that
        // challenges for them cannot be registered with; the SDK answers such challenges with
        // them.
        if (userName == null || userName.isEmpty()) return ERR_USER_EMPTY;
        if (sipServer == null || sipServer.isEmpty()) return ERR_SERVER_EMPTY;
        if (sipServerPort < 0 || sipServerPort > 65535) return ERR_ARGUMENT;
        removeUser();
        user = userName;
        this.displayName = displayName == null ? "" : displayName;
        domain = sipDomain == null || sipDomain.isEmpty() ? sipServer : sipDomain;
        server = new InetSocketAddress(sipServer, sipServerPort);
        return 0;
    }

    /** REGISTER with Expires: 0; its answer raises no event. */
    public synchronized int unRegisterServer() {
        cancelRefresh();
        registered = false;
        int result = sendRegister(0);
        unregCseq = regCseq;
        return result;
    }

    public synchronized long call(String callee, boolean videoCall) { return startCall(callee, videoCall, "", 0); }

    public synchronized int answerCall(long sessionId, boolean videoCall) {
        Session s = sessions.get(sessionId);
        if (s == null || s.state != RINGING) return ERR_NO_SESSION;
        answer(s, videoCall);
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int code) {
        Session s = sessions.get(sessionId);
        if (s == null || s.state != RINGING) return ERR_NO_SESSION;
        if (code < 300 || code > 699) return ERR_ARGUMENT;
        respond(s.invite, s.inviteSource, code, reasonOf(code), tagOf(s.local), hs(), "");
        drop(s);
        return 0;
    }

    public synchronized int hangUp(long sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        end(s);
        return 0;
    }

    public synchronized int hold(long sessionId) { return reInvite(sessionId, true); }
    public synchronized int unHold(long sessionId) { return reInvite(sessionId, false); }

    public synchronized int muteSession(long sessionId, boolean mute) {
        Session s = sessions.get(sessionId);
        if (s != null) s.muted = mute;
        return 0;
    }

    /** Media: whether the session's video is sent. */
    public synchronized int sendVideo(long sessionId, boolean send) {
        Session s = sessions.get(sessionId);
        if (s != null) s.sendingVideo = send;
        return 0;
    }

    /** method 1: SIP INFO; method 0 (RFC2833) travels in RTP, which is media here. code 0-9, 10 '*', 11 '#'. */
    public synchronized int sendDtmf(long sessionId, int method, int code) {
        if (method != 1) return 0;
        if (code < 0 || code > 11) return ERR_ARGUMENT;
        Session s = established(sessionId);
        if (s == null) return ERR_NO_SESSION;
        inDialog(s, "INFO", hs("Content-Type", "application/dtmf-relay"),
                "Signal=" + "0123456789*#".charAt(code) + "\r\nDuration=160\r\n");
        return 0;
    }

    public synchronized int refer(long sessionId, String referTo) {
        Session s = established(sessionId);
        if (s == null || user == null) return ERR_NO_SESSION;
        if (referTo == null || referTo.trim().isEmpty()) return ERR_ARGUMENT;
        sendRefer(s, "<" + toUri(referTo) + ">");
        return 0;
    }

    /** REFER whose Refer-To carries ?Replaces=<the Call-ID of replaceSessionId's dialog>. */
    public synchronized int attendedRefer(long sessionId, long replaceSessionId, String referTo) {
        Session s = established(sessionId), replaced = sessions.get(replaceSessionId);
        if (s == null || replaced == null || user == null) return ERR_NO_SESSION;
        if (referTo == null || referTo.trim().isEmpty()) return ERR_ARGUMENT;
        sendRefer(s, "<" + toUri(referTo) + "?Replaces=" + escape(replaced.callId) + ">");
        return 0;
    }

    /** Calls the Refer-To target and reports that call's progress by NOTIFY in the REFER's dialog. */
    public synchronized long acceptRefer(long referId) {
        Refer r = refers.remove(referId);
        if (r == null) return ERR_NO_SESSION;
        String target = r.referTo(), replaces = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String param : target.substring(q + 1).split("&"))
                if (param.startsWith("Replaces=")) replaces = URLDecoder.decode(param.substring(9), StandardCharsets.UTF_8);
            target = target.substring(0, q);
        }
        Session from = sessions.get(r.sessionId());
        if (from != null) sendNotify(from, "SIP/2.0 100 Trying", "active;expires=60");
        return startCall(target, from != null && from.video, replaces, r.sessionId());
    }

    public synchronized int createAudioConference() { conference = true; return 0; }
    public synchronized int joinToConference(long sessionId) { if (conference) conferenceMembers.add(sessionId); return 0; }
    public synchronized void destroyConference() { conference = false; conferenceMembers.clear(); }

    /** The value of that header in a SIP message text, "" when absent. */
    public String getSipMessageHeaderValue(String sipMessage, String headerName) {
        return sipMessage == null || headerName == null ? "" : new Msg(sipMessage).get(headerName);
    }

    // ---- sending

    private int sendRegister(int expires) {
        if (socket == null) return ERR_NOT_INITIALIZED;
        if (user == null) return ERR_NO_USER;
        if (regCallId == null) {
            regCallId = callId();
            regTag = tag();
        }
        sendRequest("REGISTER", "sip:" + domain, 0, branch(), named(aor()) + ";tag=" + regTag, aor(), regCallId,
                ++regCseq, hs("Expires", String.valueOf(expires)), "", server);
        return 0;
    }

    private long startCall(String callee, boolean videoCall, String replaces, long notifyTo) {
        if (socket == null) return ERR_NOT_INITIALIZED;
        if (user == null) return ERR_NO_USER;
        if (callee == null || callee.trim().isEmpty()) return ERR_ARGUMENT;
        Session s = new Session(nextId++, callId(), server);
        s.target = toUri(callee);
        s.local = named(aor()) + ";tag=" + tag();
        s.remote = "<" + s.target + ">";
        s.video = videoCall && !videoCodecs.isEmpty();
        s.notifyTo = notifyTo;
        s.state = CALLING;
        s.inviteBranch = branch();
        sessions.put(s.id, s);
        List<String[]> extra = hs("Content-Type", MEDIA);
        if (!replaces.isEmpty()) extra.add(h("Replaces", replaces));
        sendRequest("INVITE", s.target, s.id, s.inviteBranch, s.local, s.remote, s.callId, s.inviteCseq, extra,
                media(s.video, "sendrecv"), s.proxy);
        return s.id;
    }

    private void answer(Session s, boolean videoCall) {
        s.video = videoCall && s.offeredVideo && !videoCodecs.isEmpty();
        respond(s.invite, s.inviteSource, 200, "OK", tagOf(s.local),
                hs("Contact", contact(), "Content-Type", MEDIA), media(s.video, "sendrecv"));
        s.state = ANSWERED;
    }

    private int reInvite(long sessionId, boolean hold) {
        Session s = established(sessionId);
        if (s == null) return ERR_NO_SESSION;
        s.localHold = hold;
        s.inviteBranch = inDialog(s, "INVITE", hs("Content-Type", MEDIA), media(s.video, hold ? "sendonly" : "sendrecv"));
        s.inviteCseq = s.cseq;
        return 0;
    }

    /** Ends a session from our side: CANCEL while our INVITE is unanswered, 486 to one we have not answered, else BYE. */
    private void end(Session s) {
        if (s.state == CALLING) {
            if (!s.cancelled) sendRequest("CANCEL", s.target, s.id, s.inviteBranch, s.local, s.remote, s.callId,
                    s.inviteCseq, hs(), "", s.proxy);
            s.cancelled = true; // dropped when the INVITE's final response comes
            return;
        }
        if (s.state == RINGING) respond(s.invite, s.inviteSource, 486, "Busy Here", tagOf(s.local), hs(), "");
        else inDialog(s, "BYE", hs(), "");
        drop(s);
    }

    private void sendRefer(Session s, String referTo) {
        inDialog(s, "REFER", hs("Refer-To", referTo, "Referred-By", aor()), "");
    }

    private void sendNotify(Session s, String sipfrag, String subscriptionState) {
        inDialog(s, "NOTIFY", hs("Event", "refer", "Subscription-State", subscriptionState,
                "Content-Type", "message/sipfrag"), sipfrag + "\r\n");
    }

    /** Sends a request in the session's dialog; returns its branch. */
    private String inDialog(Session s, String method, List<String[]> extra, String body) {
        String branch = branch();
        sendRequest(method, s.target, s.id, branch, s.local, s.remote, s.callId, ++s.cseq, extra, body, s.proxy);
        return branch;
    }

    private void sendRequest(String method, String uri, long sessionId, String branch, String from, String to,
                             String callId, int cseq, List<String[]> extra, String body, InetSocketAddress dest) {
        List<String[]> hs = hs("Via", "SIP/2.0/UDP 127.0.0.1:" + localPort() + ";rport;branch=" + branch,
                "Max-Forwards", "70", "From", from, "To", to, "Call-ID", callId, "CSeq", cseq + " " + method, "Contact", contact());
        hs.addAll(extra);
        for (boolean added : new boolean[] {false, true}) { // the app's headers: modified ones, then added ones
            for (String m : new String[] {"ALL", method}) {
                for (Rule r : rules) {
                    if (r.added() != added || !r.method().equalsIgnoreCase(m)) continue;
                    if (r.sessionId() != -1 && r.sessionId() != sessionId) continue;
                    String[] old = added ? null : hs.stream().filter(x -> x[0].equalsIgnoreCase(r.name())).findFirst().orElse(null);
                    if (old != null) old[1] = r.value();
                    else hs.add(h(r.name(), r.value()));
                }
            }
        }
        send(format(method + " " + uri + " SIP/2.0", hs, body), dest);
    }

    private void respond(Msg req, InetSocketAddress to, int code, String reason, String toTag, List<String[]> extra, String body) {
        List<String[]> hs = new ArrayList<>();
        for (String[] x : req.headers) {
            if (!COPIED.contains(x[0].toLowerCase())) continue;
            boolean tagIt = x[0].equalsIgnoreCase("To") && !toTag.isEmpty() && tagOf(x[1]).isEmpty();
            hs.add(tagIt ? h(x[0], x[1] + ";tag=" + toTag) : x);
        }
        hs.addAll(extra);
        send(format("SIP/2.0 " + code + " " + reason, hs, body), to);
    }

    private void respond(Msg req, InetSocketAddress to, int code, String reason) {
        respond(req, to, code, reason, tag(), hs(), "");
    }

    private void send(String text, InetSocketAddress to) {
        DatagramSocket sock = socket;
        if (sock == null || to == null) return;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            sock.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException | RuntimeException e) {
            // unreachable or unresolved server: the request is lost, as UDP may lose it
        }
    }

    // ---- receiving

    private void receive(DatagramSocket sock) {
        byte[] buf = new byte[65535];
        while (!sock.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (socket != sock) return;
                try {
                    Msg m = new Msg(text);
                    String key = m.first + "|" + m.get("Call-ID") + "|" + m.get("CSeq") + "|" + m.get("Via");
                    if (seen.put(key, Boolean.TRUE) != null) continue; // a repeat
                    if (m.isRequest()) onRequest(m, (InetSocketAddress) packet.getSocketAddress());
                    else onResponse(m);
                } catch (RuntimeException e) {
                    // not a SIP message this stand-in understands: dropped
                }
            }
        }
    }

    private void onResponse(Msg m) {
        String callId = m.get("Call-ID"), method = m.method();
        int code = m.status();
        if (callId.equals(regCallId) && method.equals("REGISTER")) {
            if (code >= 200 && m.cseq() != unregCseq) registerResult(code, m.reason());
            return;
        }
        if (code >= 200 && optionCalls.remove(callId)) {
            String text = m.text;
            post(l -> l.onOptionsResponse(code, text));
            return;
        }
        Session s = byCallId(callId);
        if (s == null) return;
        long id = s.id;
        if (method.equals("INVITE")) inviteResponse(s, m);
        else if (method.equals("REFER") && code >= 200) post(l -> l.onReferResponse(id, code));
    }

    private void registerResult(int code, String reason) {
        cancelRefresh();
        registered = code < 300 && regExpires > 0;
        if (registered && timer != null) {
            refresh = new TimerTask() {
                @Override
                public void run() {
                    synchronized (PortSipSdk.this) {
                        if (registered) sendRegister(regExpires);
                    }
                }
            };
            timer.schedule(refresh, Math.max(1, regExpires / 2) * 1000L);
        }
        post(l -> l.onRegisterResponse(code, reason));
    }

    private void inviteResponse(Session s, Msg m) {
        int code = m.status();
        long id = s.id;
        if (m.cseq() != s.inviteCseq) return;
        if (code < 200) {
            if (s.state != CALLING || s.cancelled) return;
            if (code == 100) post(l -> l.onCallTrying(id));
            else if (code == 180 || code == 183) post(l -> l.onCallRinging(id));
            return;
        }
        boolean ok = code < 300;
        if (ok && s.state == CALLING) {
            s.remote = m.get("To");
            if (!m.get("Contact").isEmpty()) s.target = uriOf(m.get("Contact"));
        }
        sendRequest("ACK", s.target, id, ok ? branch() : s.inviteBranch, s.local, ok ? s.remote : m.get("To"),
                s.callId, s.inviteCseq, hs(), "", s.proxy);
        if (s.state != CALLING) return; // the answer to a re-INVITE
        if (s.cancelled) { // our CANCEL came too late or was obeyed
            s.state = TALKING;
            if (ok) end(s);
            else drop(s);
            return;
        }
        String reason = m.reason();
        Session referrer = sessions.get(s.notifyTo);
        if (referrer != null) sendNotify(referrer, "SIP/2.0 " + code + " " + reason, "terminated;reason=noresource");
        if (ok) {
            s.state = TALKING;
            s.video = !field(m.body, "video").isEmpty();
            boolean video = s.video;
            post(l -> l.onCallAnswered(id, video));
        } else {
            drop(s);
            post(l -> l.onCallFailed(id, code, reason));
        }
    }

    private void onRequest(Msg m, InetSocketAddress src) {
        String method = m.method();
        Session s = byCallId(m.get("Call-ID"));
        if (method.equals("ACK")) {
            if (s != null && s.state == ANSWERED) {
                s.state = TALKING;
                long id = s.id;
                post(l -> l.onCallConnected(id));
            }
            return;
        }
        if (method.equals("INVITE") && s == null) {
            incomingInvite(m, src);
            return;
        }
        if (method.equals("OPTIONS")) {
            respond(m, src, 200, "OK");
            return;
        }
        if (s == null || s.state == CALLING) {
            respond(m, src, 481, "Call/Transaction Does Not Exist");
            return;
        }
        long id = s.id;
        switch (method) {
            case "INVITE":
                if (!tagOf(m.get("To")).isEmpty()) remoteReInvite(s, m, src);
                return;
            case "CANCEL":
                respond(m, src, 200, "OK");
                if (s.state == RINGING) {
                    respond(s.invite, s.inviteSource, 487, "Request Terminated", tagOf(s.local), hs(), "");
                    drop(s);
                    post(l -> l.onCallEnded(id));
                }
                return;
            case "BYE":
                respond(m, src, 200, "OK");
                drop(s);
                post(l -> l.onCallEnded(id));
                return;
            case "REFER": {
                String referTo = uriOf(m.get("Refer-To"));
                if (referTo.isEmpty()) {
                    respond(m, src, 400, "Bad Request");
                    return;
                }
                respond(m, src, 202, "Accepted");
                long referId = nextId++;
                refers.put(referId, new Refer(id, referTo));
                String target = referTo.split("\\?")[0];
                post(l -> l.onReferReceived(id, referId, target));
                return;
            }
            case "NOTIFY":
                respond(m, src, 200, "OK");
                if (m.get("Event").startsWith("refer")) {
                    int code = Integer.parseInt(word(m.body, 1));
                    post(l -> l.onReferNotify(id, code));
                }
                return;
            default: // INFO (DTMF) and anything else in a dialog
                respond(m, src, 200, "OK");
        }
    }

    private void incomingInvite(Msg m, InetSocketAddress src) {
        Session s = new Session(nextId++, m.get("Call-ID"), server != null ? server : src);
        s.remote = m.get("From");
        s.local = m.get("To") + ";tag=" + tag();
        s.target = uriOf(m.get("Contact").isEmpty() ? s.remote : m.get("Contact"));
        s.invite = m;
        s.inviteSource = src;
        s.offeredVideo = !field(m.body, "video").isEmpty();
        s.state = RINGING;
        long id = s.id;
        String caller = uriOf(s.remote), name = displayOf(s.remote), replaces = m.get("Replaces");
        if (!replaces.isEmpty()) { // attended transfer: this call takes the place of one we have
            Session old = byCallId(replaces.split(";")[0].trim());
            if (old == null) {
                respond(m, src, 481, "Call/Transaction Does Not Exist");
                return;
            }
            sessions.put(id, s);
            answer(s, true);
            end(old);
            long oldId = old.id;
            post(l -> l.onCallReplaced(oldId, id, caller));
            return;
        }
        sessions.put(id, s);
        respond(m, src, 100, "Trying", "", hs(), "");
        respond(m, src, 180, "Ringing", tagOf(s.local), hs("Contact", contact()), "");
        boolean video = s.offeredVideo;
        post(l -> l.onIncomingCall(id, caller, name, video));
    }

    private void remoteReInvite(Session s, Msg m, InetSocketAddress src) {
        String mode = field(m.body, "mode");
        boolean held = mode.equals("sendonly") || mode.equals("inactive");
        String ours = mode.equals("sendonly") ? "recvonly" : mode.equals("inactive") ? "inactive"
                : mode.equals("recvonly") || s.localHold ? "sendonly" : "sendrecv";
        respond(m, src, 200, "OK", tagOf(s.local), hs("Contact", contact(), "Content-Type", MEDIA),
                media(s.video, ours));
        long id = s.id;
        post(l -> l.onRemoteHold(id, held));
    }

    // ---- helpers

    private void post(Consumer<OnSipEventListener> event) {
        Handler handler = mainHandler;
        if (handler != null) handler.post(() -> {
            OnSipEventListener l = listener;
            if (l != null) event.accept(l);
        });
    }

    private Session byCallId(String callId) {
        for (Session s : sessions.values()) if (s.callId.equals(callId)) return s;
        return null;
    }

    private Session established(long sessionId) {
        Session s = sessions.get(sessionId);
        return s != null && (s.state == TALKING || s.state == ANSWERED) ? s : null;
    }

    private void drop(Session s) { sessions.remove(s.id); conferenceMembers.remove(s.id); }
    private void cancelRefresh() { if (refresh != null) refresh.cancel(); refresh = null; }
    private int localPort() { return socket == null ? 0 : socket.getLocalPort(); }
    private String aor() { return "<sip:" + user + "@" + domain + ">"; }
    private String named(String uri) { return displayName.isEmpty() ? uri : "\"" + displayName + "\" " + uri; }
    private String contact() { return "<sip:" + (user == null ? "anonymous" : user) + "@127.0.0.1:" + localPort() + ">"; }

    private String toUri(String callee) {
        String c = callee.trim();
        if (c.startsWith("sip:") || c.startsWith("sips:")) return c;
        return c.contains("@") ? "sip:" + c : "sip:" + c + "@" + domain;
    }

    private String media(boolean video, String mode) {
        return "audio=" + join(audioCodecs) + ";video=" + (video ? join(videoCodecs) : "") + ";mode=" + mode;
    }

    private static String join(List<Integer> codecs) {
        return codecs.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String field(String body, String key) {
        for (String part : body.trim().split(";")) if (part.trim().startsWith(key + "=")) return part.trim().substring(key.length() + 1);
        return "";
    }

    private static String[] h(String name, String value) { return new String[] {name, value}; }

    private static List<String[]> hs(String... namesAndValues) {
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) list.add(h(namesAndValues[i], namesAndValues[i + 1]));
        return list;
    }

    private static String format(String first, List<String[]> headers, String body) {
        StringBuilder b = new StringBuilder(first).append("\r\n");
        for (String[] x : headers) b.append(x[0]).append(": ").append(x[1]).append("\r\n");
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
        return b.append(body).toString();
    }

    private static String word(String s, int i) {
        String[] w = s.trim().split("\\s+");
        return i < w.length ? w[i] : "";
    }

    private static String uriOf(String header) {
        int a = header.indexOf('<'), b = header.indexOf('>', a + 1);
        if (a >= 0 && b > a) return header.substring(a + 1, b);
        int semi = header.indexOf(';');
        return (semi >= 0 ? header.substring(0, semi) : header).trim();
    }

    private static String displayOf(String header) {
        int a = header.indexOf('<');
        return a > 0 ? header.substring(0, a).trim().replace("\"", "") : "";
    }

    private static String tagOf(String header) {
        int t = header.indexOf(";tag=");
        return t < 0 ? "" : header.substring(t + 5).split(";")[0].trim();
    }

    private static String reasonOf(int code) {
        switch (code) {
            case 404: return "Not Found";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return "Rejected";
        }
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) >= 0) b.append((char) c);
            else b.append(String.format("%%%02X", c & 0xff));
        }
        return b.toString();
    }

    private static String random() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }

    private static String tag() { return random(); }
    private static String branch() { return "z9hG4bK" + random(); }
    private static String callId() { return random() + random() + "@127.0.0.1"; }
}
