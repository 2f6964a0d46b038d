// Stand-in for the app's update server, which can't be had here. On 127.0.0.1 it answers the
// version check with the version it is given, serves the bytes of an APK file and, like a
// session server, sets a session cookie on a request that does not bring its own.
// It reads the request line itself, since the app sends its query without URL encoding.
// Run: java stubs/UpdateServer.java PORT VERSION APK_FILE

package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class UpdateServer implements Runnable {

	public static final String APK_PATH = "/update_TastorApp.apk";

	private final ServerSocket serverSocket;
	private final byte[] apk;
	/** The body of the answer to the version check. */
	public volatile String answer;
	/** The session cookie this server set last, and the Cookie header of the last request. */
	public volatile String session, cookieSeen;

	public UpdateServer(int port, String answer, byte[] apk) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.answer = answer;
		this.apk = apk;
	}

	/** The answer to the version check that names the newest version. */
	public static String versionAnswer(String version) {
		return "{\"status\":\"success\",\"result\":{\"version\":\"" + version + "\"}}";
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), versionAnswer(args[1]), Files.readAllBytes(Paths.get(args[2])));
		System.out.println("Update server stand-in on http://127.0.0.1:" + args[0] + ", version " + args[1]);
		server.run();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				handle(socket);
			} catch (IOException e) {
				// a dropped connection or the closed socket: go on, or leave the loop
			}
		}
	}

	private void handle(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] request = in.readLine().split(" ");
		String target = request[1];
		String cookie = null;
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			if (line.regionMatches(true, 0, "Cookie:", 0, 7)) {
				cookie = line.substring(7).trim();
			}
		}
		cookieSeen = cookie;
		String path = target.split("\\?")[0];
		String query = target.contains("?") ? target.substring(target.indexOf('?')) : "";
		int status = 200;
		byte[] body;
		if (path.equals("/api.do") && query.contains("service=appVersionService") && query.contains("method=getAppVersion")) {
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals(APK_PATH)) {
			body = apk;
		} else {
			status = 404;
			body = new byte[0];
		}
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n";
		if (cookie == null || !cookie.equals(session)) {
			session = "SESSIONID=" + UUID.randomUUID();
			head += "Set-Cookie: " + session + "; Path=/\r\n";
		}
		System.out.println(request[0] + " " + target + " -> " + status);
		OutputStream out = socket.getOutputStream();
		out.write((head + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
