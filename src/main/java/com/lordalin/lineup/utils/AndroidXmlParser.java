/*
 * Loads level definitions from bundled XML files, one per `LevelEnum` constant, into `Level`
 * objects. `parseLevels` joins the per-file lists in enum declaration order. `parseLevel` reads
 * each `<level>` element's attributes. Some attributes are required; the optional ones are applied
 * only when present.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.lordalin.lineup.enums.Help;
import com.lordalin.lineup.enums.LevelEnum;
import com.lordalin.lineup.interfaces.IXmlParser;
import com.lordalin.lineup.model.Level;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AndroidXmlParser implements IXmlParser {

	@Override
	public ArrayList<Level> parseLevels() {
		ArrayList<Level> levels = new ArrayList<Level>();
		// A file that fails to load or parse adds fewer or no levels; the other constants are
		// still processed.
		for (LevelEnum levelEnum : LevelEnum.values()) {
			levels.addAll(parseLevel(levelEnum));
		}
		return levels;
	}

	@Override
	public ArrayList<Level> parseLevel(LevelEnum pLevelEnum) {
		ArrayList<Level> levels = new ArrayList<Level>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The file name is the constant's name in lower case, e.g. a constant named X maps to
			// levels/levels_x.xml.
			FileHandle fileHandle = Gdx.files.internal("levels/levels_"+pLevelEnum.toString().toLowerCase()+".xml");
			Document doc = db.parse(fileHandle.read());
			Element root = doc.getDocumentElement();
			// `getElementsByTagName` matches "level" elements at any depth under the root, in
			// document order.
			NodeList lvls = root.getElementsByTagName("level");
			int numLevels = lvls.getLength();
			for (int i=0; i<numLevels; i++) {
				Level level = new Level();
				level.levelEnum = pLevelEnum;
				Node nodeLevel = lvls.item(i);
				// For required attributes, a missing one makes `getNamedItem` return null. That
				// NullPointerException, or a NumberFormatException for non-integer text, goes to
				// the catch below. It ends the whole file, returning only the levels built before
				// it.
				level.number = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("number").getNodeValue());
				level.cols = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("cols").getNodeValue());
				level.rows = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("rows").getNodeValue());
				level.linearPercentage = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("linearPercentage").getNodeValue());
				level.maxBoxesSize = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("maxBoxesSize").getNodeValue());
				level.maxColors = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("maxColors").getNodeValue());
				level.maxSequencesLength = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("maxSequencesLength").getNodeValue());
				// Optional attributes: when absent, the `Level` keeps whatever value it already
				// had.
				Node nodeSegRep = nodeLevel.getAttributes().getNamedItem("sequenceRepeats");
				if (nodeSegRep!=null) {
					// `Boolean.valueOf` yields true only for "true" in any letter case; any other
					// text becomes false.
					level.sequenceRepeats = Boolean.valueOf(nodeSegRep.getNodeValue());
				}
				Node nodeColorRep = nodeLevel.getAttributes().getNamedItem("colorRepetitions");
				if (nodeColorRep!=null) {
					level.colorRepetitions = Integer.valueOf(nodeColorRep.getNodeValue());
				}
				Node nodeHelp = nodeLevel.getAttributes().getNamedItem("help");
				if (nodeHelp!=null) {
					// `Help.valueOf` needs the exact constant name; any other text throws and
					// aborts the file, just like a missing required attribute.
					level.help = Help.valueOf(nodeHelp.getNodeValue());
				}
				Node nodeColorChanges = nodeLevel.getAttributes().getNamedItem("colorChanges");
				if (nodeColorChanges!=null) {
					level.colorChanges = Integer.valueOf(nodeColorChanges.getNodeValue());
				}
				Node nodeWildcard = nodeLevel.getAttributes().getNamedItem("wildcard");
				if (nodeWildcard!=null) {
					level.wildcard = Integer.valueOf(nodeWildcard.getNodeValue());
				}
				Node nodeMaxSequencesLengthVariable = nodeLevel.getAttributes().getNamedItem("maxSequencesLengthVariable");
				if (nodeMaxSequencesLengthVariable!=null) {
					level.maxSequencesLengthVariable = Boolean.valueOf(nodeMaxSequencesLengthVariable.getNodeValue());
				}
				Node sequenceDisappears = nodeLevel.getAttributes().getNamedItem("sequenceDisappears");
				if (sequenceDisappears!=null) {
					level.sequenceDisappears = Boolean.valueOf(sequenceDisappears.getNodeValue());
				}
				// These four attributes are required again and fail the same way when absent.
				level.sequenceTime = Boolean.valueOf(nodeLevel.getAttributes().getNamedItem("sequenceTime").getNodeValue());				
				level.sequenceBends = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("sequenceBends").getNodeValue());	
				level.sequencesObjective = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("sequencesObjective").getNodeValue());				
				level.time = Integer.valueOf(nodeLevel.getAttributes().getNamedItem("time").getNodeValue());				
				levels.add(level);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return levels;
	}
}
