/*
 * Turns a perception element into plain fields and a map from grid coordinates to cell types. The
 * constructor reads the step, position and id attributes, then walks each child element named cell
 * and classifies the first element inside it, so callers look up a cell with cells.get(pos(x, y)).
 */
package velrenex.agent.framework;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is just a collection for other classes, containing all the information needed by an agent about the present
 * state of the world
 *
 *
 */
public class Perception {
			
		public int posX;
		public int posY;
		public long timestamp;
		public int step;

		public enum CellType {
			AgentAlly, AgentEnemy,
			Obstacle, Cow,
			CorralAlly, CorralEnemy,
			Switch, FenceOpen, FenceClosed,
			Empty, Unknown
		}

		/**
		 * Holds one entry per distinct coordinate; a repeated cell coordinate keeps the type of
		 * the last one parsed.
		 */
		public HashMap<Pair<Integer,Integer>,CellType> cells = null;

		public static Pair<Integer,Integer> pos(int x, int y) {
			return new Pair<Integer,Integer>(x, y);
		}
		/**
		 * Throws NumberFormatException if either string is not a decimal integer.
		 */
		public static Pair<Integer,Integer> pos(String x, String y) {
			return new Pair<Integer,Integer>(Integer.parseInt(x), Integer.parseInt(y));
		}


	/**
	 * This class's constructor converts the received perception into a Perception object
	 * @param el The Element of the perception tree
	 */
	public Perception(Element el) {
		step = Integer.parseInt(el.getAttribute("step"));
		posX = Integer.parseInt(el.getAttribute("posx"));
		posY = Integer.parseInt(el.getAttribute("posy"));
		// The id attribute, not a time attribute, supplies the timestamp.
		timestamp = Long.parseLong(el.getAttribute("id"));

		cells = new HashMap<Pair<Integer,Integer>,CellType>();

		Node childNode = el.getFirstChild();
		while (childNode != null) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equalsIgnoreCase("cell")) {
				Element cellEl = (Element)childNode;
				int cellX = Integer.parseInt(cellEl.getAttribute("x"));
				int cellY = Integer.parseInt(cellEl.getAttribute("y"));

				// Skips non-element children such as whitespace text to reach the first element of
				// the cell.
				Node cellContentNode = cellEl.getFirstChild();
				while (cellContentNode.getNodeType() != Node.ELEMENT_NODE)
					cellContentNode = cellContentNode.getNextSibling();
				Element cellContent = (Element)cellContentNode;

				CellType cellType = CellType.Unknown;

				// The checks are independent ifs on distinct names, so at most one matches, and an
				// unrecognised name leaves Unknown. For example, a cell with x=0 and y=1 holding
				// cow maps pos(0,1) to Cow.
				if (cellContent.getNodeName().equals("agent")) {
					if (cellContent.getAttribute("type").equals("enemy"))
						cellType = CellType.AgentEnemy;
					else
						cellType = CellType.AgentAlly;
				}
				if (cellContent.getNodeName().equals("obstacle"))
					cellType = CellType.Obstacle;
				if (cellContent.getNodeName().equals("cow"))
					cellType = CellType.Cow;
				if (cellContent.getNodeName().equals("corral")) {
					// Any type other than enemy counts as ally.
					if (cellContent.getAttribute("type").equals("enemy"))
						cellType = CellType.CorralEnemy;
					else
						cellType = CellType.CorralAlly;
				}
				if (cellContent.getNodeName().equals("switch"))
					cellType = CellType.Switch;
				if (cellContent.getNodeName().equals("fence")) {
					if (cellContent.getAttribute("open").equals("true"))
						cellType = CellType.FenceOpen;
					else
						cellType = CellType.FenceClosed;
				}
				if (cellContent.getNodeName().equals("empty"))
					cellType = CellType.Empty;
				if (cellContent.getNodeName().equals("unknown"))
					cellType = CellType.Unknown;

				cells.put(pos(cellX, cellY), cellType);
			}
			childNode = childNode.getNextSibling();
		}
	}
    
}
