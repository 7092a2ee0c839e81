/*
 * Builds a tree of named elements. Each element has a parent link, a lazily created child list and
 * a list of named string attributes. It also expands placeholder expressions in text through the
 * shared controller. addChild and insertChildBefore set the parent link that nextSibling and
 * previousSibling depend on, and findById searches the tree depth first. resolveText expands
 * index(...) markers first, then {$...}, count(...) and sub-string(...) expressions, sending names
 * to the controller or its system-variable resolver and XPath forms to queryNodes. queryNodes
 * picks a document buffer and hands it to XPathEvaluator. dispose tears the subtree down
 * recursively and must be the last call.
 */
package unnamed;

import java.util.Vector;

public class BaseElem extends Task {

	/**
	 * Looked up with findByName; dispose sets it to null, so attribute accessors must not be used
	 * after dispose.
	 */
	protected TaskList m_attributes;

	public BaseElem parent;
	public ContentController context;
	/**
	 * Created only by addChild, so null means no child was ever added; hasChildren treats null and
	 * empty alike.
	 */
	public TaskList children;

	public BaseElem(ContentController c, String nodeName) {
		context = c;
		m_attributes = new TaskList();
		name = nodeName;
	}

	/**
	 * Disposes each child depth first before clearing the list, then releases attributes and drops
	 * the controller and parent links.
	 */
	public void dispose() {
		if (children != null) {
			int count = children.size();
			for (int i = 0; i < count; i++) {
				((BaseElem) children.getElementAt(i)).dispose();
			}
			children.removeAllElements();
			children = null;
		}
		if (m_attributes != null) {
			m_attributes.disposeAll();
			m_attributes = null;
		}

		context = null;
		parent = null;

		name = null;
	}

	/**
	 * The parent link is set before appending because nextSibling and previousSibling read it.
	 */
	public void addChild(BaseElem elem) {
		if (children == null) {
			children = new TaskList();
		}
		elem.parent = this;
		children.moveToEnd(elem);
	}

	public final void insertChildBefore(BaseElem child, BaseElem sibling) {
		// With no child list yet or no sibling given, the child is appended through addChild,
		// which also creates the list.
		if (children == null || sibling == null) {
			addChild(child);
			return;
		}

		child.parent = this;

		int index;
		// A sibling that is not in this list also sends the child to the end.
		if ((index = children.indexOf(sibling)) == -1) {
			children.moveToEnd(child);
		} else {
			children.insertElementAt(child, index);
		}
	}

	public void setAttribute(String name, String value) {
		ValueElement attr;
		// The entry found by name is reused, so setting the same name again overwrites its value
		// instead of adding a second entry.
		if ((attr = (ValueElement) m_attributes.findByName(name)) == null) {
			attr = new ValueElement(name);
			m_attributes.putElement(attr);
		}
		attr.value = value;
	}

	public final String getAttribute(String key) {
		Task attr;
		if ((attr = m_attributes.findByName(key)) != null) {
			return attr.getValue();
		}
		// A missing attribute reads as the empty string, the same as an attribute set to "".
		return "";
	}

	public final int getIntAttribute(String key) {
		ValueElement attr;
		if ((attr = (ValueElement) m_attributes.findByName(key)) != null) {
			return attr.getInt();
		}
		// -1 marks a missing attribute.
		return -1;
	}

	/**
	 * Parses the value as hexadecimal; for example "FF8000" gives 16744448. It returns -1 when the
	 * attribute is absent or does not parse.
	 */
	public final int getHexAttribute(String key) {
		ValueElement elem = (ValueElement) m_attributes.findByName(key);
		int color = -1;
		if (elem != null) {
			try {
				// Longer values go through long because eight digits such as "80FF8000" exceed the
				// int range; the mask then yields 0xFF8000.
				if (elem.value.length() > 6) {
					// keep only the low 24 bits
					color = ((int) (Long.parseLong(elem.value, 16) & ((1l << 24) - 1)));
				} else {
					color = Integer.parseInt(elem.value, 16);
				}
			} catch (Exception e) {
				e.printStackTrace();
				color = -1;
			}
		}
		return color;
	}

	/**
	 * Empty here; resolveIndex calls it on the node it reads an index from, passing the owner, and
	 * subclasses may override it.
	 */
	public void addDependent(Object dataObj) {
	}

	public boolean isSelectable() {
		return false;
	}

	/**
	 * Needs a parent. It finds this element in the parent's children and returns the next entry,
	 * or null when this is the last.
	 */
	public final Task nextSibling() {
		TaskList list = parent.children;
		int index = list.indexOf(this);
		if (index < ((list.size() - 1))) {
			return list.getElementAt(index + 1);
		}
		return null;
	}

	/**
	 * Returns null when this is the first child.
	 */
	public final Task previousSibling() {
		TaskList list = parent.children;
		int index = list.indexOf(this);
		if ((index - 1) >= 0) {
			return list.getElementAt(index - 1);
		}
		return null;
	}

	/**
	 * The element itself is checked before its children, and the first match in child order wins;
	 * a blank or all-space id returns null at once.
	 */
	public final BaseElem findById(String id) {
		BaseElem element;
		if (id.trim().equals("")) {
			return null;
		}
		if (id.equals(getAttribute("ID"))) {
			return this;
		}
		if (hasChildren()) {
			int count = children.size();
			for (int i = 0; i < count; i++) {
				if ((element = ((BaseElem) children.getElementAt(i))
						.findById(id)) != null) {
					return element;
				}
			}
		}
		return null;
	}

	public final boolean hasChildren() {
		if (children != null && children.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each expansion rebuilds the whole string and the search restarts from its beginning, so a
	 * replacement that itself holds a marker is expanded on a later pass. For example, "a{$x}b"
	 * with x resolving to "1" becomes "a1b".
	 */
	public final String resolveText(String string, Refreshable owner,
			MarkupBuffer bufferControl) {
		// index(...) markers are expanded first so their results can feed the later expressions.
		if (string.indexOf("index(") != (-1)) {
			string = resolveIndex(string, owner);
		}
		if (string.indexOf("{$") != (-1) || string.indexOf("count(") != (-1)
				|| string.indexOf("sub-string(") != (-1)) {
			int start = (-1);
			int countStart = (-1);
			int subStringStart = (-1);
			int end = (-1);
			// step is the length of the marker being expanded: it starts at 2 for "{$" and is set
			// to 6 for "count(" or 11 for "sub-string("; later branches test it to tell the forms
			// apart.
			int step = 2;
			String value = "";
			StringBuffer buffer = new StringBuffer();
			// Because of short-circuiting, count( is searched only when no "{$" remains, and
			// sub-string( only when neither remains.
			while (((start = string.indexOf("{$")) != (-1))
					|| ((countStart = string.indexOf("count(")) != (-1))
					|| ((subStringStart = string.indexOf("sub-string(")) != (-1))) {
				if (start != (-1)) {
					end = string.indexOf("}", start + 2);
				} else {
					if (countStart != (-1)) {
						step = "count(".length();
						start = countStart;
					} else {
						start = subStringStart;
						step = "sub-string(".length();
					}
					// Scans from the opening parenthesis and tracks nesting depth, so in
					// "count(a(b))" the end is the last ')'. An unbalanced expression leaves end
					// at -1.
					int index = start + step - 1;
					int depth = 1;

					// find the matching closing parenthesis
					while (index + 1 < string.length() && depth > 0) {
						index++;
						if (string.charAt(index) == '(') {
							depth++;
						} else if (string.charAt(index) == ')') {
							depth--;
						}
					}
					end = depth == 0 ? index : -1;
				}
				if (end == -1) {
					break; // no closing brace or parenthesis: what is left stays as written
				}
				if (start != -1 && end != -1) {
					// value is the text between the marker and its closing brace or parenthesis.
					value = string.substring(start + step, end);
					int startString = -1;
					int endString = -1;
					// sub-string(from,to,text): the text is resolved recursively, to is clamped to
					// its length and from to at most to. For example, 1,3,abcd gives "bc" and
					// 2,9,abc gives "c"; malformed numbers give an empty result.
					if (step == "sub-string(".length()) {
						try {
							int firstComma = value.indexOf(',');
							startString = Integer.parseInt(value
									.substring(0, firstComma));
							int secondComma = value.indexOf(',', firstComma + 1);
							endString = Integer.parseInt(value.substring(firstComma + 1,
									secondComma));
							value = value.substring(secondComma + 1);
							value = resolveText(value, owner,
									bufferControl);
							if (endString > value.length()) {
								endString = value.length();
							}
							startString = Math.min(startString, endString);
						} catch (Exception ex) {
							ex.printStackTrace();
							startString = endString = 0;
						}
					}
					String replacement = "";
					if (step == "sub-string(".length()) {
						replacement = value.substring(startString, endString);
					} else if (SysVariableResolver.isSystemVariable(value)) {
						replacement = context.getSysVariableResolver().resolve(value, owner);
					} else if (!value.startsWith("XPath:") && step != 6) {
						replacement = context.getValue(value, owner);
					} else {
						if (step != 6) {
							value = value.substring("XPath:".length());
						}
						Vector valueNodes;
						valueNodes = queryNodes(value, owner, bufferControl);
						if (valueNodes != null && valueNodes.size() > 0) {
							// count( yields the number of matched nodes, or "0" when there are
							// none; other forms take the first node's text and stay "" when
							// nothing matches.
							if (step == 6) {
								replacement = String.valueOf(valueNodes.size());
							} else if (valueNodes.elementAt(0) instanceof MarkupBuffer) {
								replacement = ((MarkupBuffer) valueNodes
										.elementAt(0)).joinText();
							} else {
								replacement = (String) valueNodes.elementAt(0);
							}
							valueNodes.removeAllElements();
						} else if (step == 6) {
							replacement = "0";
						}
					}
					if (string.startsWith("http://")
							|| string.startsWith("https://")) {
						replacement = urlEncode(replacement);
					}
					// Replaces the marker and everything up to its closing character with the
					// replacement, then the loop searches the new string again.
					buffer.append(string.substring(0, start)).append(replacement);
					if (end + 1 < string.length()) {
						buffer.append(string.substring(end + 1));
					}
					string = buffer.toString();
					buffer.delete(0, buffer.length());
				}
			}
		}
		return string;
	}

	/**
	 * Keeps ASCII letters and digits and writes any other char as %xx for each of its UTF-8 bytes,
	 * in lowercase hex: a space becomes %20 and é becomes %c3%a9.
	 */
	private static String urlEncode(String aString) {
		char strchar;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < aString.length(); i++) {
			strchar = aString.charAt(i);
			if (!(strchar >= '0' && strchar <= '9' || strchar >= 'A'
					&& strchar <= 'Z' || strchar >= 'a' && strchar <= 'z')) {
				byte[] bytes;
				try {
					bytes = aString.substring(i, i + 1).getBytes("UTF-8");
				} catch (java.io.UnsupportedEncodingException e) {
					// The fallback keeps only the char's low byte.
					bytes = new byte[] { (byte) strchar };
				}
				// two hex digits for each UTF-8 byte
				for (int j = 0; j < bytes.length; j++) {
					// OR-ing 0x100 forces three hex digits so substring(1) keeps a leading zero:
					// 0x0A gives "10a", then "0a".
					buffer.append("%").append(
							Integer.toHexString((bytes[j] & 0xFF) | 0x100).substring(1));
				}
				continue;
			}
			buffer.append(strchar);
		}

		return buffer.toString();
	}

	/**
	 * Picks the buffer to query. A "document(name)" prefix selects that entry in the controller's
	 * documents, otherwise the default document is used, and a non-null buffer argument overrides
	 * both. Variables and index() markers in the path are resolved before evaluation. Any
	 * exception on the way, or no buffer, gives null.
	 */
	public final Vector queryNodes(String aXPath, Refreshable owner,
			MarkupBuffer buffer) {
		int index = -1;
		String xPath = "";
		XmlDataSource docs = null;
		MarkupBuffer nodeBuffer = null;
		try {
			if (aXPath.startsWith("document(")) {
				// The first ')' ends the name, so "document(menu)/a" gives name "menu" and path
				// "/a".
				if ((index = aXPath.indexOf(")")) != (-1)) {
					String docName = aXPath.substring("document(".length(), index);
					xPath = aXPath.substring(index + 1);
					// A document source is loaded only when no buffer was passed in.
					if (buffer == null && context.documents.get(docName) != null) {
						docs = (XmlDataSource) context.documents.get(docName);
						nodeBuffer = docs.loadDocument(owner);
					}
				}
			} else {
				xPath = aXPath;
				if (buffer == null && context.documents.size() > 0) {
					if (context.defaultDocument != null) {
						docs = context.defaultDocument;
						nodeBuffer = docs.loadDocument(owner);
					}
				}
			}
			xPath = this.resolveVariables(xPath, owner);
			xPath = resolveIndex(xPath, owner);
			if (buffer != null) {
				nodeBuffer = buffer;
			}
		} catch (Exception e) {
			nodeBuffer = null;
		}

		// Only a loaded document source registers the owner as a dependent; a passed-in buffer
		// registers nothing.
		if (nodeBuffer != null) {
			if (docs != null) {
				docs.addDependent(owner);
			}
			return XPathEvaluator.getInstance().evaluate(nodeBuffer, xPath);
		}
		return null;
	}

	/**
	 * Replaces each index(name) with the "index" attribute of the element that dynamicMenus maps
	 * the name to, after resolving $ variables in the name. For example, "item[index(m)]" where
	 * that element's index is "2" gives "item[2]". An unknown name becomes "" and is reported on
	 * standard output.
	 */
	protected final String resolveIndex(String toResolve, Refreshable resolveOwner) {
		StringBuffer resolveIndiceBuff = new StringBuffer("");
		String var = null;
		int start, index;

		while (((start = toResolve.indexOf("index(")) != -1)
				&& ((index = toResolve.indexOf(")", start + "index(".length())) != -1)) {
			if (start + 1 < toResolve.length()) {
				var = toResolve.substring(start + "index(".length(), index);
				var = resolveVariables(var, resolveOwner);
				String indice = "";
				BaseElem resourceNode = null;
				if (context.dynamicMenus != null) {
					resourceNode = (BaseElem) context.dynamicMenus.get(var);
				}
				if (resourceNode != null) {
					indice = resourceNode.getAttribute("index");
					if (resolveOwner != null) {
						resourceNode.addDependent(resolveOwner);
					}
				} else {
					System.out.println(" ******* BaseElem.resoluteXIndex ATTENTION var name = "
									+ var + " not exsite");
				}

				resolveIndiceBuff.append(toResolve.substring(0, start)).append(indice);
				if (index < toResolve.length()) {
					toResolve = toResolve.substring(index + 1);
				} else {
					toResolve = "";
				}
			} else {
				break;
			}
		}
		resolveIndiceBuff.append(toResolve);
		toResolve = resolveIndiceBuff.toString();
		return toResolve;
	}

	/**
	 * Replaces each $name with a system variable or controller value; the name runs up to the next
	 * findTokenEnd delimiter. For example, "a/$x+1" with x = "5" gives "a/5+1". A lone trailing
	 * "$" stops the loop and is kept as written, and replaced text is never scanned again.
	 */
	public final String resolveVariables(String aVariables, Refreshable owner) {
		StringBuffer strBuffer = new StringBuffer("");
		String varName = null;
		int index, start;
		while ((start = aVariables.indexOf("$")) != -1) {
			if (start + 1 < aVariables.length()) {
				index = findTokenEnd(aVariables, start + 1);
				varName = aVariables.substring(start + 1, index);

				if (SysVariableResolver.isSystemVariable(varName)) {
					varName = context.getSysVariableResolver().resolve(varName, owner);
				} else {
					varName = context.getValue(varName, owner);
				}
				strBuffer.append(aVariables.substring(0, start)).append(varName);
				if (index < aVariables.length()) {
					aVariables = aVariables.substring(index);
				} else {
					aVariables = "";
				}
			} else {
				break;
			}
		}
		strBuffer.append(aVariables);
		varName = strBuffer.toString();
		return varName;
	}

	// returns the position of the first delimiter at or after index
	private static final int findTokenEnd(String str, int index) {
		// Returns str.length() when no delimiter follows, so in "$abc" scanning from 1 gives 4.
		int end = index;
		while (end < str.length()
				&& "+-*/)([]=! ><'{}".indexOf(str.charAt(end)) == -1) {
			end++;
		}
		return end;
	}
}
