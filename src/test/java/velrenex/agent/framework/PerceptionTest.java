/*
 * Builds one perception element by hand, parses it with the JDK DOM parser, and checks the
 * position, step, timestamp and cell map that Perception takes from it, with one cell per content
 * kind.
 */
package velrenex.agent.framework;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import velrenex.agent.framework.Perception.CellType;

/**
 * A perception element parsed into a Perception.
 */
public class PerceptionTest {

	@Test
	public void parsesPositionStepIdAndEveryCellKind() throws Exception {
		// contents and types are parallel arrays: cell i holds contents[i] and must map to
		// types[i]. The edge cases are an agent with no type, a fence with no open attribute, and
		// a tag that is not listed.
		String[] contents = { "<agent type=\"ally\"/>", "<agent/>", "<agent type=\"enemy\"/>", "<obstacle/>", "<cow/>",
				"<corral type=\"ally\"/>", "<corral type=\"enemy\"/>", "<switch/>", "<fence open=\"true\"/>",
				"<fence open=\"false\"/>", "<fence/>", "<empty/>", "<unknown/>", "<tree/>" };
		CellType[] types = { CellType.AgentAlly, CellType.AgentAlly, CellType.AgentEnemy, CellType.Obstacle, CellType.Cow,
				CellType.CorralAlly, CellType.CorralEnemy, CellType.Switch, CellType.FenceOpen,
				CellType.FenceClosed, CellType.FenceClosed, CellType.Empty, CellType.Unknown, CellType.Unknown };
		StringBuilder xml = new StringBuilder("<perception id=\"42\" step=\"3\" posx=\"5\" posy=\"6\" deadline=\"0\">");
		// The spaces around each content put text nodes beside the element, so the parse has to
		// find the element among them. Every cell sits at x = i, y = -1.
		for (int i = 0; i < contents.length; i++)
			xml.append("<cell x=\"" + i + "\" y=\"-1\"> " + contents[i] + "</cell> ");
		xml.append("</perception>");

		Perception perception = new Perception(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());

		assertEquals(5, perception.posX);
		assertEquals(6, perception.posY);
		assertEquals(3, perception.step);
		// The expected timestamp is the id attribute, 42, not the step.
		assertEquals(42, perception.timestamp);
		assertEquals(contents.length, perception.cells.size());
		for (int i = 0; i < contents.length; i++)
			assertEquals(contents[i], types[i], perception.cells.get(Perception.pos(i, -1)));
	}
}
