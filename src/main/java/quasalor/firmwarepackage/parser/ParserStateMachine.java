/*
 * Routes SAX element events to StateHandler objects, one per section. Elements met in the PACKAGE
 * state pick the section by their upper-cased name, with unknown names mapped to NODE. stateDepth
 * tracks nesting inside that section so that its closing tag returns control to PACKAGE. Character
 * data and the other SAX events are ignored, so handlers see only element names and attributes.
 */
package quasalor.firmwarepackage.parser;

import java.util.HashMap;

import quasalor.firmwarepackage.parser.state.State;
import quasalor.firmwarepackage.parser.state.StateHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ParserStateMachine implements ContentHandler
{
	private State state;
	/**
	 * Starts at -1 before any element; the element that picks a section sits at depth 0.
	 */
	private int stateDepth;
	private Locator locator;
	private HashMap<State,StateHandler> handlers;
	
	public ParserStateMachine()
	{
		state = State.PACKAGE;
		stateDepth = -1;
		handlers = new HashMap<>();
	}
		
	public void setHandler(State state, StateHandler handler)
	{
		handlers.put(state, handler);
	}
	
	private State onStartTransit(String nodeName, Attributes atts)
	{
		stateDepth++;
		// Nested elements stay in the current section; only in PACKAGE is a new section chosen,
		// and both the root element and a section element restart the depth at 0.
		if(!State.PACKAGE.equals(state))
			return state;
		
		stateDepth = 0;
		
		switch(nodeName)
		{
		case "PACKAGE2":
			return State.PACKAGE;
		case "PACKAGE":
			return State.PACKAGE;
		case "GENERAL":
			return State.GENERAL;
		case "DEVICE":
			return State.DEVICE;
		case "FILES":
			return State.FILES;
		case "TEMPLATES":
			return State.TEMPLATES;
		default:
			return State.NODE;
		}
	}
	
	private State onEndTransit(String nodeName)
	{
		// For <PACKAGE><FILES><FILE/></FILES></PACKAGE>, FILES starts at depth 0, FILE raises it
		// to 1 and back to 0, and closing FILES takes it to -1, which returns to PACKAGE.
		if(--stateDepth < 0)
			return State.PACKAGE;
		return state;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		try
		{
			String nodeName = qName.toUpperCase();
			// Read before the transition; when the section changes it is replaced by the new
			// section's handler, which gets stateEntered before nodeStart. A state without a
			// handler skips the element.
			StateHandler handler = handlers.get(state);
			State st = onStartTransit(nodeName, atts);
			if(!state.equals(st))
			{
				state = st;
				handler = handlers.get(state);
				if(handler != null)
					handler.stateEntered(nodeName,state);
			}
			if(handler != null)
			{
				handler.nodeStart(nodeName, atts);
			}
		}
		catch (ParserException e)
		{
			// Only ParserException gets the current line number; other SAX exceptions pass through
			// unchanged.
			if(locator != null)
			{
				e.setLineNumber(locator.getLineNumber());
			}
			throw e;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			String nodeName = qName.toUpperCase();
			StateHandler handler = handlers.get(state);
			State st = onEndTransit(nodeName);
			if(handler != null)
			{
				// The section's closing element still goes to the handler of the section it
				// closes, and stateExited follows it.
				handler.nodeEnd(nodeName);
			}
			if(!state.equals(st))
			{
				state = st;
				if(handler != null)
					handler.stateExited();
			}
		}
		catch (ParserException e)
		{
			if(locator != null)
			{
				e.setLineNumber(locator.getLineNumber());
			}
			throw e;
		}
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}
	
	@Override
	public void startDocument() throws SAXException { }

	@Override
	public void endDocument() throws SAXException { }

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException { }

	@Override
	public void endPrefixMapping(String prefix) throws SAXException { }

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException { }

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }

	@Override
	public void processingInstruction(String target, String data) throws SAXException { }

	@Override
	public void skippedEntity(String name) throws SAXException { }
}
