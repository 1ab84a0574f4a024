/*
 * Stand-in for the network data acquisition device (a cDAQ chassis holding one analog input
 * module), which can't be had here. It is not the device's firmware: it speaks only what the app
 * sends and reads, the HTTP paths in ApplicationConfig and the JSON keys in JSONSerialization, and
 * announces itself over mDNS as the device does.
 *
 *   GET  /daqwebapi/1.0/system                  the system configuration
 *   POST /daqwebapi/1.0/system                  a multipart task (configuration, volatileFwFile,
 *                                               moduleFwFile); answers the applied configuration
 *   GET  /daqwebapi/1.0/system/tasks/NAME/data  big-endian floats, one per channel per frame
 *
 * Run: NetworkDeviceStandIn [port (80)] [module product type, or "none" for an empty chassis]
 */
package device;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDeviceStandIn {

    public static final String SERVICE_TYPE = "_ni._tcp.local.";
    public static final String CHASSIS_TYPE = "NI cDAQ-9191";
    public static final String MODULE_TYPE = "NI 9215";
    static final String CONFIGURATION_PATH = "/daqwebapi/1.0/system";
    static final String CHASSIS = "cDAQ1";
    static final String MODULE = "cDAQ1Mod1";
    // What the module can do: four channels, up to 100 kS/s per channel, at least two samples.
    static final int MODULE_CHANNELS = 4;
    static final double MAX_RATE = 100000;
    static final double MIN_RATE = 1;
    static final int MIN_SAMPLES = 2;

    private final String mModuleType;
    private ServerSocket mServer;
    private Thread mAcceptor;
    private JmDNS mJmDNS;
    private volatile JSONArray mTasks = null;

    /** moduleType null: a chassis with no module in it. */
    public NetworkDeviceStandIn(String moduleType) {
        mModuleType = moduleType;
    }

    /** Listens on port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = new ServerSocket();
        // A device started again takes its port back at once.
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        mAcceptor = new Thread(new Runnable() {
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket socket = mServer.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        mAcceptor.setDaemon(true);
        mAcceptor.start();
        return mServer.getLocalPort();
    }

    /** Announces the device over mDNS on loopback, under the host name localhost. */
    public void announce() throws IOException {
        mJmDNS = JmDNS.create(InetAddress.getByName("127.0.0.1"), "localhost");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("ProdName", CHASSIS_TYPE);
        mJmDNS.registerService(ServiceInfo.create(SERVICE_TYPE, "cDAQ-9191-" + mServer.getLocalPort(),
                mServer.getLocalPort(), 0, 0, properties));
    }

    public void stop() throws IOException, InterruptedException {
        if (mJmDNS != null) {
            mJmDNS.close();
        }
        mServer.close();
        // The port is free once the blocked accept has returned.
        mAcceptor.join();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String method = requestLine[0];
            String path = requestLine[1];
            if (method.equals("GET") && path.equals(CONFIGURATION_PATH)) {
                respond(out, 200, "application/json", configuration().toString());
            } else if (method.equals("POST") && path.equals(CONFIGURATION_PATH)) {
                int length = Integer.parseInt(headers.get("content-length"));
                byte[] body = readFully(in, length);
                try {
                    respond(out, 200, "application/json", apply(headers.get("content-type"), body).toString());
                } catch (JSONException | IllegalArgumentException e) {
                    respond(out, 400, "text/plain", "Rejected configuration: " + e.getMessage());
                }
            } else if (method.equals("GET") && path.startsWith(CONFIGURATION_PATH + "/tasks/") && path.endsWith("/data")) {
                String name = path.substring((CONFIGURATION_PATH + "/tasks/").length(), path.length() - "/data".length());
                JSONObject task = task(name);
                if (task == null) {
                    respond(out, 404, "text/plain", "No task " + name);
                } else {
                    stream(out, task);
                }
            } else {
                respond(out, 404, "text/plain", "Not found");
            }
        } catch (IOException | JSONException e) {
            // The client went away.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The system as the device reports it: the chassis, its module and any posted task. */
    JSONObject configuration() throws JSONException {
        JSONArray moduleNames = new JSONArray();
        JSONObject chassis = new JSONObject();
        chassis.put("ProductType", CHASSIS_TYPE);
        chassis.put("Chassis.ModuleDevNames", moduleNames);
        JSONArray devNames = new JSONArray();
        devNames.put(new JSONObject().put(CHASSIS, chassis));
        if (mModuleType != null) {
            moduleNames.put(MODULE);
            devNames.put(new JSONObject().put(MODULE, new JSONObject().put("ProductType", mModuleType)));
        }
        JSONObject system = new JSONObject();
        system.put("DevNames", devNames);
        system.put("WebService", new JSONObject().put("Port", mServer.getLocalPort()));
        system.put("Tasks", mTasks == null ? new JSONArray() : mTasks);
        return new JSONObject().put("System", system);
    }

    /**
     * Takes the tasks from the multipart body's configuration part, checks their channels against
     * the module, coerces their timing to what the module supports and keeps them.
     */
    JSONObject apply(String contentType, byte[] body) throws JSONException {
        Map<String, byte[]> parts = parts(contentType, body);
        for (String part : new String[]{"configuration", "volatileFwFile", "moduleFwFile"}) {
            if (!parts.containsKey(part)) {
                throw new IllegalArgumentException("missing part " + part);
            }
        }
        if (mModuleType == null) {
            throw new IllegalArgumentException("the chassis has no module");
        }
        JSONObject posted = new JSONObject(new String(parts.get("configuration"), StandardCharsets.UTF_8));
        JSONArray tasks = posted.getJSONObject("System").getJSONArray("Tasks");
        for (int t = 0; t < tasks.length(); t++) {
            JSONObject tasksItem = tasks.getJSONObject(t);
            JSONObject task = tasksItem.getJSONObject(tasksItem.keys().next());
            JSONArray channels = task.getJSONArray("Channels");
            if (channels.length() == 0) {
                throw new IllegalArgumentException("a task needs a channel");
            }
            for (int c = 0; c < channels.length(); c++) {
                JSONObject item = channels.getJSONObject(c);
                String physical = item.getJSONObject(item.keys().next()).getString("PhysicalChanName");
                int channel = physical.startsWith(MODULE + "/ai") ? Integer.parseInt(physical.substring(MODULE.length() + 3)) : -1;
                if (channel < 0 || channel >= MODULE_CHANNELS) {
                    throw new IllegalArgumentException("no channel " + physical);
                }
            }
            JSONObject timing = task.getJSONObject("Timing");
            double rate = Math.max(MIN_RATE, Math.min(MAX_RATE, timing.getDouble("SampClk.Rate")));
            timing.put("SampClk.Rate", rate);
            timing.put("SampQuant.SampPerChan", Math.max(MIN_SAMPLES, timing.getInt("SampQuant.SampPerChan")));
            task.put("State", "Verified");
        }
        mTasks = tasks;
        return configuration();
    }

    private JSONObject task(String name) throws JSONException {
        JSONArray tasks = mTasks;
        for (int t = 0; tasks != null && t < tasks.length(); t++) {
            if (tasks.getJSONObject(t).has(name)) {
                return tasks.getJSONObject(t).getJSONObject(name);
            }
        }
        return null;
    }

    /**
     * Frames of one float per channel, in the task's order, paced at the task's rate: channel k is
     * a sine of (k + 1) Hz and 2(k + 1) V. A finite task ends after its samples; a continuous one
     * runs until the client closes the connection.
     */
    private void stream(OutputStream out, JSONObject task) throws IOException, JSONException {
        JSONObject timing = task.getJSONObject("Timing");
        double rate = timing.getDouble("SampClk.Rate");
        boolean finite = !"Continuous Samples".equals(timing.getString("SampQuant.SampMode"));
        long samples = timing.getLong("SampQuant.SampPerChan");
        int channels = task.getJSONArray("Channels").length();

        out.write(("HTTP/1.1 200 OK\r\nContent-type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        DataOutputStream data = new DataOutputStream(out);
        long start = System.nanoTime();
        long sent = 0;
        while (!finite || sent < samples) {
            long due = (long) ((System.nanoTime() - start) / 1e9 * rate) + 1;
            if (finite) {
                due = Math.min(due, samples);
            }
            for (; sent < due; sent++) {
                double time = sent / rate;
                for (int k = 0; k < channels; k++) {
                    data.writeFloat((float) (2 * (k + 1) * Math.sin(2 * Math.PI * (k + 1) * time)));
                }
            }
            data.flush();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            throw new IllegalArgumentException("not a multipart body");
        }
        String boundary = "--" + contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 keeps every byte as one char, so the parts come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String partName = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(split + 4, part.length() - 2);
            parts.put(partName, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void respond(OutputStream out, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String module = args.length > 1 ? (args[1].equals("none") ? null : args[1]) : MODULE_TYPE;
        NetworkDeviceStandIn device = new NetworkDeviceStandIn(module);
        port = device.start(port);
        device.announce();
        System.out.println("Device stand-in on localhost:" + port + " (" + CHASSIS_TYPE + ", module "
                + (module == null ? "none" : module) + "), announced as " + SERVICE_TYPE);
        Thread.currentThread().join();
    }
}
