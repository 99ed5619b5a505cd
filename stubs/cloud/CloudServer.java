/*
 * A STAND-IN for the vendor's cloud and for its Wi-Fi modules - not the real service.
 * It serves, on 127.0.0.1 only, what the app of this project talks to, with all state in memory:
 *  - HTTP on 9998 (the calls of com.example.Study.http.HttpUtl): users, login tokens, the modules
 *    it knows, each user's subscribed modules, module passwords, module relations, messages.
 *    Requests are POST forms, answers JSON {"code":..,"msg":..,...}.
 *  - TCP on 9999, in the frames GlinkTcpService writes and parses: "gicisky" (7 bytes), type
 *    (byte 7), big-endian total length (bytes 8-9), 00 00, body, checksum (low byte of the sum of
 *    the bytes before it; a login's sum also counts eight 0xFF bytes, as the app computes it).
 *    01 login -> 01 with the user name from byte 12 and the heartbeat seconds right after it;
 *    02 heartbeat -> 02; 05 + MAC + payload goes to that module, its answer comes back as
 *    04 + MAC + payload; 06/07 + MAC + state (1 online, 2 offline) to every subscribed user when a
 *    module goes online/offline; 03 + 4-byte message id to a module's owner when another user
 *    subscribes to it (the message is served by /message/info).
 *  - The modules: light frames "aa 01" + three groups (light, 01 set / 02 read, 00 on / 01 off;
 *    a group starting ff is left alone) are answered with the 20-byte state frame
 *    "cc 01 00 01 s0 01 01 s1 02 01 s2 ff ff ff ff ff ff 64 00 dd"; any other payload is echoed.
 *    LAN side: UDP 988 discovery -> "(127.0.0.1)(MAC)" from every configured module; UDP 49999
 *    "SMARTLINK&ssid&pwd" -> each unconfigured module answers "SMARTLINK_OK&MAC" to the sender's
 *    address, port 49998, and then comes online at the cloud.
 *
 * Run: java stubs/cloud/CloudServer.java [-b heartbeatSeconds] [-u MAC]... [-o MAC]... MAC...
 *   MAC     a module that is configured and online
 *   -o MAC  a module that is configured and offline
 *   -u MAC  a module not yet configured (it comes online through Wi-Fi config)
 * Tests compile this file as a test source (package cloud) and use start()/stop() etc. in-process.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 9998;
    public static final int TCP_PORT = 9999;
    public static final int DISCOVERY_PORT = 988;
    public static final int CONFIG_PORT = 49999;
    public static final int CONFIG_ANSWER_PORT = 49998;
    private static final byte[] HEADER = "gicisky".getBytes(StandardCharsets.US_ASCII);

    /** A stand-in Wi-Fi module. Lights: 0 on, 1 off, as the light frames carry them. */
    private static class Module {
        final String mac;
        boolean configured;
        boolean online;
        String password = "888888";
        String ssid;
        final byte[] lights = {1, 1, 1};

        Module(String mac) {
            this.mac = mac;
        }
    }

    private static class Msg {
        String id, owner, title, desc, from, mac, time;
    }

    /** A phone's TCP link; user is set by its login frame. */
    private class Conn {
        final Socket socket;
        final OutputStream out;
        volatile String user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                log("send failed to " + user + ": " + e);
            }
        }
    }

    private final Map<String, String> users = new LinkedHashMap<>();          // name -> password
    private final Map<String, String> tokens = new HashMap<>();               // token -> name
    private final Map<String, Module> modules = new LinkedHashMap<>();        // MAC -> module
    private final Map<String, Set<String>> subscribers = new HashMap<>();     // MAC -> users, owner first
    private final Set<String> relations = new LinkedHashSet<>();              // "MAC>MAC"
    private final Map<String, Msg> messages = new HashMap<>();                // id (8 hex) -> message
    private final List<Conn> conns = new ArrayList<>();
    private int nextMsgId = 1;
    private int heartbeat = 30;

    private HttpServer http;
    private ServerSocket tcp;
    private DatagramSocket discovery, config;

    public CloudServer() {
    }

    public synchronized void setHeartbeat(int seconds) {
        heartbeat = seconds;
    }

    // ------------------------------------------------------------------ in-process API

    /** A module the cloud knows. An unconfigured one stays offline until Wi-Fi config reaches it. */
    public synchronized void addModule(String mac, boolean online, boolean configured) {
        Module m = new Module(mac.toUpperCase());
        m.configured = configured;
        m.online = online && configured;
        modules.put(m.mac, m);
    }

    /** Brings a module online or takes it offline; its subscribers get 06/07. */
    public synchronized void setOnline(String mac, boolean online) {
        Module m = modules.get(mac.toUpperCase());
        if (m == null || m.online == online) {
            return;
        }
        m.online = online;
        log("module " + m.mac + (online ? " online" : " offline"));
        byte[] body = concat(macBytes(m.mac), new byte[]{(byte) (online ? 1 : 2)});
        byte[] frame = frame(online ? 6 : 7, body);
        for (String user : subscribersOf(m.mac)) {
            sendToUser(user, frame);
        }
    }

    public synchronized boolean isOnline(String mac) {
        Module m = modules.get(mac.toUpperCase());
        return m != null && m.online;
    }

    /** The module's three lights, true = on. */
    public synchronized boolean[] getLights(String mac) {
        Module m = modules.get(mac.toUpperCase());
        return new boolean[]{m.lights[0] == 0, m.lights[1] == 0, m.lights[2] == 0};
    }

    /** MACs the user subscribes to, upper case. */
    public synchronized List<String> getSubscriptions(String user) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : subscribers.entrySet()) {
            if (e.getValue().contains(user)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /** True while the user has a logged-in TCP link. */
    public synchronized boolean isLinked(String user) {
        for (Conn c : conns) {
            if (user.equals(c.user)) {
                return true;
            }
        }
        return false;
    }

    /** A registered user, as /user/register makes one. */
    public synchronized void addUser(String user, String password) {
        users.put(user, password);
    }

    /** Subscribes as /device/subscribe does; false for an unknown module. */
    public synchronized boolean subscribe(String user, String mac) {
        Module m = modules.get(mac.toUpperCase());
        if (m == null) {
            return false;
        }
        Set<String> subs = subscribersOf(m.mac);
        if (subs.contains(user)) {
            return true;
        }
        if (!subs.isEmpty()) {
            notifyOwner(subs.iterator().next(), user, m.mac);
        }
        subs.add(user);
        log(user + " subscribes " + m.mac);
        return true;
    }

    public synchronized void start() throws IOException {
        try {
            open();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    private void open() throws IOException {
        InetAddress local = InetAddress.getByName(HOST);
        http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleHttp(ex);
            }
        });
        http.start();

        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(local, TCP_PORT));
        final ServerSocket server = tcp;
        thread("cloud-tcp", new Runnable() {
            public void run() {
                acceptLoop(server);
            }
        });

        config = new DatagramSocket(null);
        config.setReuseAddress(true);
        config.bind(new InetSocketAddress(local, CONFIG_PORT));
        final DatagramSocket configSocket = config;
        thread("cloud-config", new Runnable() {
            public void run() {
                configLoop(configSocket);
            }
        });

        try {
            discovery = new DatagramSocket(null);
            discovery.setReuseAddress(true);
            discovery.bind(new InetSocketAddress(local, DISCOVERY_PORT));
            final DatagramSocket discoverySocket = discovery;
            thread("cloud-discovery", new Runnable() {
                public void run() {
                    discoveryLoop(discoverySocket);
                }
            });
        } catch (IOException e) {
            // Port 988 is privileged: without root there is no discovery, the rest still runs.
            log("UDP " + DISCOVERY_PORT + " not available, no discovery answers: " + e);
            discovery.close();
            discovery = null;
        }
        log("started: HTTP " + HOST + ":" + HTTP_PORT + ", TCP " + TCP_PORT + ", UDP "
                + DISCOVERY_PORT + "/" + CONFIG_PORT + ", modules " + modules.keySet());
    }

    /** Closes every socket, so the ports are free for the next start. */
    public void stop() {
        HttpServer h;
        synchronized (this) {
            h = http;
            http = null;
            closeQuietly(tcp);
            closeQuietly(config);
            closeQuietly(discovery);
            for (Conn c : conns) {
                closeQuietly(c.socket);
            }
            conns.clear();
        }
        if (h != null) {
            h.stop(0);
        }
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-b")) {
                cloud.setHeartbeat(Integer.parseInt(args[++i]));
            } else if (args[i].equals("-u")) {
                cloud.addModule(args[++i], false, false);
            } else if (args[i].equals("-o")) {
                cloud.addModule(args[++i], false, true);
            } else if (args[i].matches("[0-9A-Fa-f]{12}")) {
                cloud.addModule(args[i], true, true);
            } else {
                System.err.println("usage: java stubs/cloud/CloudServer.java [-b heartbeatSeconds] [-u MAC]... [-o MAC]... MAC...");
                System.exit(2);
            }
        }
        cloud.start();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            answer = answer(path, p);
        }
        int status = 200;
        if (answer == null) {
            status = 404;
            answer = json("code", -1, "msg", "no such path");
        }
        log("HTTP " + path + " " + p + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // One request per connection: a kept-alive connection would outlive stop().
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The JSON answer of one call, or null for an unknown path. Called holding the lock. */
    private String answer(String path, Map<String, List<String>> p) {
        String user = tokens.get(param(p, "token"));
        String mac = param(p, "mac").toUpperCase();
        Module m = modules.get(mac);
        switch (path) {
            case "/user/register": {
                String name = param(p, "user");
                if (name.isEmpty()) {
                    return json("code", 0, "msg", "用户名不能为空");
                }
                if (users.containsKey(name)) {
                    return json("code", 0, "msg", "用户已存在");
                }
                users.put(name, param(p, "pwd"));
                return json("code", 1, "msg", "注册成功");
            }
            case "/user/login": {
                String name = param(p, "user");
                if (!users.containsKey(name)) {
                    return json("code", 2, "msg", "用户不存在");
                }
                if (!users.get(name).equals(param(p, "pwd"))) {
                    return json("code", 2, "msg", "密码错误");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, name);
                return json("code", 1, "msg", "登录成功", "token", token);
            }
            case "/device/list": {
                if (user == null) {
                    return json("code", 2, "msg", "未登录");
                }
                List<String> items = new ArrayList<>();
                for (String sub : getSubscriptions(user)) {
                    items.add(json("mac", sub, "status", modules.get(sub).online ? 1 : 2));
                }
                return json("code", 0, "devices", new Raw("[" + String.join(",", items) + "]"));
            }
            case "/device/unbind": {
                if (user == null) {
                    return json("code", 0, "msg", "未登录");
                }
                if (!subscribersOf(mac).remove(user)) {
                    return json("code", 0, "msg", "未订阅该设备");
                }
                log(user + " unbinds " + mac);
                return json("code", 1, "msg", "解除绑定成功");
            }
            case "/device/subscribe": {
                if (user == null) {
                    return json("code", 0, "eType", -1, "msg", "未登录");
                }
                if (!subscribe(user, mac)) {
                    return json("code", 0, "eType", 119, "msg", "设备不存在");
                }
                return json("code", 1, "eType", 0, "msg", "订阅成功");
            }
            case "/device/state": {
                if (user == null) {
                    return json("code", -2, "msg", "未登录");
                }
                List<String> macs = list(p, "mac");
                List<String> pwds = list(p, "pwd");
                List<String> items = new ArrayList<>();
                for (int i = 0; i < macs.size(); i++) {
                    Module d = modules.get(macs.get(i).toUpperCase());
                    int status;
                    if (d == null) {
                        status = 0;
                    } else if (!subscribersOf(d.mac).contains(user)) {
                        status = 4;
                    } else if (i >= pwds.size() || !d.password.equals(pwds.get(i))) {
                        status = 5;
                    } else {
                        status = d.online ? 1 : 2;
                    }
                    items.add(json("mac", macs.get(i), "status", status));
                }
                return json("code", 0, "devices", new Raw("[" + String.join(",", items) + "]"));
            }
            case "/device/password": {
                if (user == null || m == null || !subscribersOf(mac).contains(user)) {
                    return json("code", 0, "msg", "未订阅该设备");
                }
                if (!m.password.equals(param(p, "oldPwd"))) {
                    return json("code", 0, "msg", "原密码错误");
                }
                m.password = param(p, "newPwd");
                return json("code", 1, "msg", "修改成功");
            }
            case "/device/relation": {
                String other = param(p, "relation").toUpperCase();
                if (m == null || !modules.containsKey(other)) {
                    return json("code", 0, "msg", "设备不存在");
                }
                String pair = mac + ">" + other;
                boolean done = "true".equals(param(p, "bind")) ? relations.add(pair) : relations.remove(pair);
                log("relations " + relations);
                return done ? json("code", 1, "msg", "成功") : json("code", 0, "msg", "关联未改变");
            }
            case "/message/info": {
                Msg msg = messages.get(param(p, "msgid").toLowerCase());
                if (user == null || msg == null || !msg.owner.equals(user)) {
                    return json("code", 0, "msg", "消息不存在");
                }
                return json("code", 1,
                        "result", new Raw(json("msgid", msg.id, "title", msg.title, "desc", msg.desc)),
                        "mymsg", new Raw(json("from", msg.from, "mac", msg.mac, "time", msg.time)));
            }
            case "/device/add": {
                if (!mac.matches("[0-9A-F]{12}")) {
                    return json("code", 1, "msg", "MAC无效");
                }
                if (m != null) {
                    return json("code", 2, "msg", "设备已存在");
                }
                addModule(mac, true, true);
                log("module " + mac + " added");
                return json("code", 0, "msg", "添加成功");
            }
            default:
                return null;
        }
    }

    /** Stores a message for the module's owner and tells the owner's links: 03 + message id. */
    private void notifyOwner(String owner, String from, String mac) {
        Msg msg = new Msg();
        msg.id = String.format("%08x", nextMsgId++);
        msg.owner = owner;
        msg.from = from;
        msg.mac = mac;
        msg.title = "设备绑定请求";
        msg.desc = "用户" + from + "订阅了您的设备" + mac;
        msg.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        messages.put(msg.id, msg);
        log("message " + msg.id + " to " + owner + ": " + msg.desc);
        sendToUser(owner, frame(3, hex(msg.id)));
    }

    // ------------------------------------------------------------------ TCP

    private void acceptLoop(ServerSocket server) {
        while (true) {
            final Conn conn;
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                conn = new Conn(s);
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (this) {
                conns.add(conn);
            }
            thread("cloud-conn", new Runnable() {
                public void run() {
                    readLoop(conn);
                }
            });
        }
    }

    private void readLoop(Conn conn) {
        byte[] pending = new byte[0];
        byte[] buf = new byte[1024];
        try {
            InputStream in = conn.socket.getInputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                pending = concat(pending, Arrays.copyOf(buf, n));
                while (true) {
                    // Resynchronise on the header; wait for the length, then for the whole frame.
                    int head = Math.min(pending.length, HEADER.length);
                    if (!Arrays.equals(Arrays.copyOf(pending, head), Arrays.copyOf(HEADER, head))) {
                        pending = Arrays.copyOfRange(pending, 1, pending.length);
                        continue;
                    }
                    if (pending.length < 10) {
                        break;
                    }
                    int length = ((pending[8] & 0xFF) << 8) | (pending[9] & 0xFF);
                    if (length < 13) {
                        pending = Arrays.copyOfRange(pending, 1, pending.length);
                        continue;
                    }
                    if (pending.length < length) {
                        break;
                    }
                    byte[] frame = Arrays.copyOf(pending, length);
                    pending = Arrays.copyOfRange(pending, length, pending.length);
                    handleFrame(conn, frame);
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            synchronized (this) {
                conns.remove(conn);
            }
            closeQuietly(conn.socket);
            log("link of " + conn.user + " closed");
        }
    }

    private void handleFrame(Conn conn, byte[] f) throws IOException {
        int type = f[7];
        // The app's login checksum also counts eight 0xFF bytes that it does not send.
        int sum = type == 1 ? 8 * 0xFF : 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        if ((sum & 0xFF) != (f[f.length - 1] & 0xFF)) {
            log("bad checksum, dropped: " + hexOf(f));
            return;
        }
        switch (type) {
            case 1: { // login: 00 00 01 name
                if (f.length < 15) {
                    return;
                }
                String name = new String(f, 13, f.length - 14, StandardCharsets.ISO_8859_1);
                byte[] reply;
                synchronized (this) {
                    if (!users.containsKey(name)) {
                        log("login of unknown user " + name + ", link closed");
                        conn.socket.close();
                        return;
                    }
                    // Name from byte 12, heartbeat seconds right after it, padded to 28 bytes.
                    byte[] body = concat(name.getBytes(StandardCharsets.ISO_8859_1), new byte[]{(byte) heartbeat});
                    reply = frame(1, Arrays.copyOf(body, Math.max(body.length, 28 - 13)));
                }
                conn.user = name;
                log("TCP login " + name);
                conn.send(reply);
                break;
            }
            case 2: // heartbeat: 00 00 name
                if (conn.user != null) {
                    conn.send(frame(2, Arrays.copyOfRange(f, 12, f.length - 1)));
                }
                break;
            case 5: { // to a module: 00 00 MAC payload
                if (conn.user == null || f.length < 19) {
                    return;
                }
                String mac = hexOf(Arrays.copyOfRange(f, 12, 18)).toUpperCase();
                byte[] payload = Arrays.copyOfRange(f, 18, f.length - 1);
                byte[] reply;
                synchronized (this) {
                    Module m = modules.get(mac);
                    if (m == null || !m.online || !subscribersOf(mac).contains(conn.user)) {
                        log("to " + mac + " from " + conn.user + " not delivered (unknown, offline or not subscribed)");
                        return;
                    }
                    reply = moduleAnswer(m, payload);
                }
                log(mac + " <- " + hexOf(payload) + " -> " + hexOf(reply));
                conn.send(frame(4, concat(macBytes(mac), reply)));
                break;
            }
            default:
                log("frame type " + type + " ignored");
        }
    }

    /** A module's answer to a payload: light frames get the state frame, others are echoed. */
    private static byte[] moduleAnswer(Module m, byte[] p) {
        if (p.length < 11 || (p[0] & 0xFF) != 0xAA || p[1] != 0x01) {
            return p;
        }
        for (int g = 0; g < 3; g++) {
            int light = p[2 + 3 * g] & 0xFF;
            int op = p[3 + 3 * g];
            if (light > 2 || op != 0x01) { // ff (or another light) left alone, 02 only reads
                continue;
            }
            m.lights[light] = (byte) (p[4 + 3 * g] == 0 ? 0 : 1);
        }
        return hex("cc01" + "0001" + hexOf(new byte[]{m.lights[0]}) + "0101" + hexOf(new byte[]{m.lights[1]})
                + "0201" + hexOf(new byte[]{m.lights[2]}) + "ffffffffffff" + "6400" + "dd");
    }

    private void sendToUser(String user, byte[] frame) {
        for (Conn c : conns) {
            if (user.equals(c.user)) {
                c.send(frame);
            }
        }
    }

    /** header, type, total length, 00 00, body, checksum */
    private static byte[] frame(int type, byte[] body) {
        int length = HEADER.length + 1 + 2 + 2 + body.length + 1;
        byte[] f = concat(HEADER, new byte[]{(byte) type, (byte) (length >> 8), (byte) length, 0, 0}, body, new byte[1]);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    // ------------------------------------------------------------------ LAN (UDP)

    private void discoveryLoop(DatagramSocket socket) {
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            List<String> macs = new ArrayList<>();
            try {
                socket.receive(in);
                synchronized (this) {
                    for (Module m : modules.values()) {
                        if (m.configured) {
                            macs.add(m.mac);
                        }
                    }
                }
                for (String mac : macs) {
                    byte[] answer = ("(" + HOST + ")(" + mac + ")").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
                log("discovery from " + in.getSocketAddress() + " answered by " + macs);
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void configLoop(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String[] parts = text.split("&", -1);
                if (parts.length < 3 || !parts[0].equals("SMARTLINK")) {
                    continue;
                }
                List<String> configured = new ArrayList<>();
                synchronized (this) {
                    for (Module m : modules.values()) {
                        if (!m.configured) {
                            m.configured = true;
                            m.ssid = parts[1];
                            configured.add(m.mac);
                        }
                    }
                }
                for (String mac : configured) {
                    log("module " + mac + " configured for Wi-Fi " + parts[1]);
                    byte[] answer = ("SMARTLINK_OK&" + mac).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, in.getAddress(), CONFIG_ANSWER_PORT));
                    setOnline(mac, true);
                }
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private Set<String> subscribersOf(String mac) {
        return subscribers.computeIfAbsent(mac, k -> new LinkedHashSet<>());
    }

    private static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String param(Map<String, List<String>> p, String key) {
        List<String> values = p.get(key);
        return values == null ? "" : values.get(0);
    }

    private static List<String> list(Map<String, List<String>> p, String key) {
        List<String> values = p.get(key);
        return values == null ? new ArrayList<>() : values;
    }

    /** JSON text put into json() as it is. */
    private static class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    /** {"k":v,...} from keys and values (String, Number or Raw). */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote((String) kv[i])).append(':');
            Object v = kv[i + 1];
            sb.append(v instanceof Raw ? ((Raw) v).text : v instanceof Number ? v.toString() : quote(String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] macBytes(String mac) {
        return hex(mac);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    private static void log(String s) {
        System.out.println("[cloud] " + s);
    }
}
