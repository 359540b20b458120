// Stand-in for the discovery side of the desktop media server that the app looks for on the LAN,
// which can't be had here. It answers each KINO_DISCOVER datagram on UDP port 41234, at the address
// of the kino.discovery.address setting (default 127.0.0.1), to its sender, with one JSON reply per
// server named on the command line as NAME=PORT. Run: java stubs/DiscoveryServer.java "Den=8096"
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class DiscoveryServer {
    public static void main(String[] args) throws Exception {
        String address = System.getProperty("kino.discovery.address", "127.0.0.1");
        try (DatagramSocket socket = new DatagramSocket(41234, InetAddress.getByName(address))) {
            System.out.println("Answering KINO_DISCOVER on " + address + ":41234");
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                String message = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (!message.equals("KINO_DISCOVER")) continue;
                for (String server : args) {
                    int split = server.lastIndexOf('=');
                    String json = "{\"app\":\"kino\",\"name\":\"" + server.substring(0, split).replace("\"", "\\\"")
                        + "\",\"port\":" + Integer.parseInt(server.substring(split + 1)) + "}";
                    byte[] reply = json.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            }
        }
    }
}
