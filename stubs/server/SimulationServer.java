/*
 * Stand-in for the simulation server, a game's server that is not rebuilt here: it speaks the
 * protocol of shared/design.md on port 12300, builds the perceptions from a text map and applies
 * the moves. See README.md.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Runs one simulation: java -cp target/classes server.SimulationServer MAP STEPS NAME:PASSWORD...
 *
 *
 */
public class SimulationServer {

	private static final int PORT = 12300;
	private static final long DEADLINE_MILLIS = 4000;

	/** The map by rows; the start cells of the agents are empty. */
	private static char[][] grid;
	private static int[] agentX, agentY;

	public static void main(String[] args) throws Exception {
		List<String> rows = Files.readAllLines(Path.of(args[0]));
		int steps = Integer.parseInt(args[1]);
		int count = args.length - 2;
		String[] names = new String[count], passwords = new String[count];
		for (int i = 0; i < count; i++) {
			String[] account = args[i + 2].split(":", 2);
			names[i] = account[0];
			passwords[i] = account[1];
		}
		grid = new char[rows.size()][];
		agentX = new int[count];
		agentY = new int[count];
		for (int y = 0; y < grid.length; y++) {
			grid[y] = rows.get(y).toCharArray();
			for (int x = 0; x < grid[y].length; x++)
				if (grid[y][x] >= '1' && grid[y][x] <= '9') {
					if (grid[y][x] - '1' < count) {
						agentX[grid[y][x] - '1'] = x;
						agentY[grid[y][x] - '1'] = y;
					}
					grid[y][x] = '.';
				}
		}

		Socket[] sockets = new Socket[count];
		InputStream[] inputs = new InputStream[count];
		try (ServerSocket server = new ServerSocket(PORT)) {
			while (Arrays.asList(sockets).contains(null)) {
				Socket socket = server.accept();
				InputStream in = new BufferedInputStream(socket.getInputStream());
				Element authentication = read(in);
				int i = Arrays.asList(names).indexOf(authentication.getAttribute("username"));
				boolean ok = i >= 0 && passwords[i].equals(authentication.getAttribute("password"));
				send(socket, "auth-response", "<authentication result=\"" + (ok ? "ok" : "fail") + "\"/>");
				if (!ok) {
					socket.close();
					continue;
				}
				sockets[i] = socket;
				inputs[i] = in;
			}
		}

		int width = Arrays.stream(grid).mapToInt(row -> row.length).max().orElse(0);
		for (Socket socket : sockets)
			send(socket, "sim-start", "<simulation id=\"0\" steps=\"" + steps + "\" gsizex=\"" + width + "\" gsizey=\"" + grid.length + "\"/>");
		long id = 0;
		for (int step = 0; step < steps; step++) {
			long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
			long firstId = id + 1;
			for (int i = 0; i < count; i++)
				send(sockets[i], "request-action", "<perception id=\"" + (++id) + "\" step=\"" + step + "\" posx=\"" + agentX[i]
						+ "\" posy=\"" + agentY[i] + "\" deadline=\"" + deadline + "\">" + cells(agentX[i], agentY[i]) + "</perception>");
			for (int i = 0; i < count; i++) {
				String action = action(sockets[i], inputs[i], firstId + i, deadline);
				int x = agentX[i] + (action.equals("right") ? 1 : action.equals("left") ? -1 : 0);
				int y = agentY[i] + (action.equals("down") ? 1 : action.equals("up") ? -1 : 0);
				if (".oxsF".indexOf(cell(x, y)) >= 0 && agentAt(x, y) < 0) {
					agentX[i] = x;
					agentY[i] = y;
				}
				System.out.println(names[i] + " step " + step + ": " + action + " -> (" + agentX[i] + "," + agentY[i] + ")");
			}
		}
		for (Socket socket : sockets) {
			send(socket, "sim-end", "<sim-result steps=\"" + steps + "\"/>");
			send(socket, "bye", "");
			socket.close();
		}
	}

	/** The 3 by 3 cells around the position, as cell elements. */
	private static String cells(int posX, int posY) {
		StringBuilder cells = new StringBuilder();
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++) {
				String content = agentAt(posX + dx, posY + dy) >= 0 ? "<agent type=\"ally\"/>" : switch (cell(posX + dx, posY + dy)) {
					case '.' -> "<empty/>";
					case '#' -> "<obstacle/>";
					case 'c' -> "<cow/>";
					case 'o' -> "<corral type=\"ally\"/>";
					case 'x' -> "<corral type=\"enemy\"/>";
					case 's' -> "<switch/>";
					case 'f' -> "<fence open=\"false\"/>";
					case 'F' -> "<fence open=\"true\"/>";
					case 'e' -> "<agent type=\"enemy\"/>";
					default -> "<unknown/>";
				};
				cells.append("<cell x=\"" + dx + "\" y=\"" + dy + "\">" + content + "</cell>");
			}
		return cells.toString();
	}

	/** The map's character at the position, a space outside the map. */
	private static char cell(int x, int y) {
		return y >= 0 && y < grid.length && x >= 0 && x < grid[y].length ? grid[y][x] : ' ';
	}

	/** The index of the agent at the position, or -1. */
	private static int agentAt(int x, int y) {
		for (int i = 0; i < agentX.length; i++)
			if (agentX[i] == x && agentY[i] == y)
				return i;
		return -1;
	}

	/** Waits until the deadline for the action with the id, and returns its type, or "none". */
	private static String action(Socket socket, InputStream in, long id, long deadline) {
		try {
			for (long left; (left = deadline - System.currentTimeMillis()) > 0;) {
				socket.setSoTimeout((int) left);
				Element action = read(in);
				if (action.getAttribute("id").equals(String.valueOf(id)))
					return action.getAttribute("type");
			}
		} catch (Exception e) {
			// a late action, or a closed connection, is not applied
		}
		return "none";
	}

	private static void send(Socket socket, String type, String content) throws IOException {
		String message = "<message timestamp=\"" + System.currentTimeMillis() + "\" type=\"" + type + "\">" + content + "</message>\0";
		socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads the next message up to its 0 byte, and returns its first element. */
	private static Element read(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) > 0;)
			buffer.write(b);
		Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(buffer.toByteArray())).getDocumentElement();
		return (Element) message.getElementsByTagName("*").item(0);
	}
}
