package velrenex.agent.framework;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents an Agent connected to the simulation server. It logs in, and then hands every message
 * of the server to the methods below until the server says bye.
 *
 * Every message, either way, is one XML document followed by a 0 byte.
 *
 *
 */
public abstract class AbstractAgent implements Runnable {

	protected String username;
	protected String password;

	/**
	 * The step of the current action request, read by the message threads as well.
	 */
	private volatile int simStep;

	/**
	 * The class constructor.
	 * @param username The username to identify the agent and connect to the server
	 * @param password The password needed to log-in
	 */
	public AbstractAgent(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Called when the server has accepted the login. */
	public abstract void processLogIn();

	/** Called when a simulation starts, with the server's simulation element. */
	public abstract void processSimulationStart(Element simulationStartElement, long servertime);

	/** Called when a simulation ends, with the server's sim-result element. */
	public abstract void processSimulationEnd(Element simulationEndElement, long servertime);

	/**
	 * Called for every action request: the agent sets the "type" of the decision element, which is sent back.
	 */
	public abstract void processRequestAction(Element perceptElement, Element decisionRequestElement, long servertime, long deadline);

	/**
	 * Returns the step of the current action request.
	 */
	public int getSimStep() {
		return simStep;
	}

	/**
	 * Connects to the server, logs in and plays until the server says bye or refuses the login.
	 * @param host The server's host
	 * @param port The server's port
	 */
	public void run(String host, int port) {
		try (Socket socket = new Socket(host, port)) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			Element authentication = newMessage("auth-request", "authentication");
			authentication.setAttribute("username", username);
			authentication.setAttribute("password", password);
			send(out, authentication);

			Element message;
			while ((message = receive(in)) != null) {
				String type = message.getAttribute("type");
				Element content = firstElement(message);
				long servertime = Long.parseLong(message.getAttribute("timestamp"));
				if (type.equals("auth-response")) {
					if (!content.getAttribute("result").equals("ok")) {
						System.out.println("The login of "+username+" was refused");
						return;
					}
					processLogIn();
				} else if (type.equals("sim-start")) {
					processSimulationStart(content, servertime);
				} else if (type.equals("request-action")) {
					simStep = Integer.parseInt(content.getAttribute("step"));
					Element action = newMessage("action", "action");
					action.setAttribute("id", content.getAttribute("id"));
					processRequestAction(content, action, servertime, Long.parseLong(content.getAttribute("deadline")));
					send(out, action);
				} else if (type.equals("sim-end")) {
					processSimulationEnd(content, servertime);
				} else if (type.equals("bye")) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Builds a message of the given type and returns its new child element. */
	private static Element newMessage(String type, String childName) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element message = document.createElement("message");
		message.setAttribute("type", type);
		document.appendChild(message);
		return (Element) message.appendChild(document.createElement(childName));
	}

	/** Sends the document of the element, followed by a 0 byte. */
	private static void send(OutputStream out, Element element) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element.getOwnerDocument()), new StreamResult(buffer));
		buffer.write(0);
		out.write(buffer.toByteArray());
		out.flush();
	}

	/** Reads the next message up to its 0 byte; null once the server has closed the connection. */
	private static Element receive(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) > 0)
			buffer.write(b);
		if (b < 0)
			return null;
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(buffer.toByteArray())).getDocumentElement();
	}

	private static Element firstElement(Element parent) {
		Node child = parent.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
			child = child.getNextSibling();
		return (Element) child;
	}
}
