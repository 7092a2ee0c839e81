/*
 * A script variable of text, list or number type whose value attribute is changed by operations
 * and, when marked persistent, survives restarts through a record store. A shared static table
 * maps variable IDs to stored strings. The table is loaded from records of the form key::=value
 * when the class initialises, read and filled by setAttribute, getPersistentValue and dispose, and
 * written back in full by saveAll. After each change the variable notifies its registered
 * Refreshable dependents and repaints the controller's canvas. dataChanged lets the variable act
 * as a dependent itself by recomputing its initial value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PersistentVariable extends ExpressionElement implements Refreshable {
	/* Operations accepted by applyOperation */	
	public static final int VAR_ADD = 0;
	public static final int VAR_SUB = 1;
	public static final int VAR_DELLAST = 2;

	public static final int VAR_SET = 12;
	
	public static final int VAR_INC = 11;
	public static final int VAR_DEC = 10;
		public static final int VAR_TYPE_TEXT = 0;
		public static final int VAR_TYPE_NUMBER = 1;
		public static final int VAR_TYPE_LIST = 2;

	private Vector dependents = new Vector(2);
	private boolean persistent = false;
	
	private final static String VAR_PERIST_RECORD_SEPARATOR = "::=";
	private final static String VAR_PERIST_RS_NAME = "Persistent_vars_rs_name";
	
	/**
	 * Null until loaded or first accessed. If the store is missing, the loader leaves it null and
	 * the accessors create it lazily.
	 */
	private static Hashtable persistentValues;

	static {
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			// Opened without creating, so when no store exists this throws, the trace is printed
			// and the table stays null.
			rs = RecordStore.openRecordStore(VAR_PERIST_RS_NAME, false);
			re = rs.enumerateRecords(null,null,false);
			persistentValues = new Hashtable(rs.getNumRecords());
			re.numRecords();
			while (re.hasNextElement()) {
				String pair = new String(re.nextRecord());
				int p;
				// Records without the separator are skipped. The split is at the first separator,
				// so a value may itself contain ::=; for example, a::=b::=c gives key a and value
				// b::=c.
				if ((p = pair.indexOf(VAR_PERIST_RECORD_SEPARATOR)) == -1) continue;
				String key = pair.substring(0,p);
				String value = pair.substring(p + (VAR_PERIST_RECORD_SEPARATOR.length()));
				persistentValues.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (re != null) re.destroy();
			if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) {}
		}
	}

	protected final static void saveAll() {
		if (persistentValues == null) return; //Return immediately if never accessed
		RecordStore rs = null;
		try {
			try {
				// The old store is dropped so the rewrite holds exactly the current table, with no
				// stale or duplicate records; a missing store is ignored.
				RecordStore.deleteRecordStore(VAR_PERIST_RS_NAME);
			} catch (RecordStoreException re) {}
			rs = RecordStore.openRecordStore(VAR_PERIST_RS_NAME, true);
			for (Enumeration e = persistentValues.keys(); e.hasMoreElements() ; ) {
				String key = (String) e.nextElement();
				String value = (String) persistentValues.get(key);
				if (value == null) continue;
				String pair = key + VAR_PERIST_RECORD_SEPARATOR + value;
				byte[] data = pair.getBytes();
				rs.addRecord(data,0,data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(rs != null) try { rs.closeRecordStore(); } catch (Exception e) {}
		}
	}

	public static final String getPersistentValue(String varID) {
		if (persistentValues == null) {
			persistentValues = new Hashtable();
		}
		String value = (String)persistentValues.get(varID);
		//If nothing is stored for the persistent variable, retrieve
		// system-defined default values.
		if (value == null) {
			// Only this ID has a default: a random identifier generated once and cached in the
			// table, so saveAll persists it and later calls return the same value.
			if (varID.equals("SysAppIdOnDevice")) {
				Random random = new Random();
				random.setSeed(System.currentTimeMillis());
				value = 
					"J2ME/CLDC-" +
					random.nextInt()+"-"+
					random.nextInt()+"-"+
					random.nextInt();
				persistentValues.put(varID, value);
			}
		}
		return value;
	}

	protected PersistentVariable(ContentController context) {
		super(context,"Var");
	}

	public final void refresh() {
		// Nothing to do
	}
	/**
	 * Duplicates are ignored, so each change refreshes a dependent at most once.
	 */
	public final void addDependent(Object dependent) {
		if (!dependents.contains(dependent)) {
			dependents.addElement(dependent);
		}
	}
	
	public final void applyOperation(int operation, final String _parameter, int mode) {
		int type = getIntAttribute("type");
		String currentValue = getAttribute("value");
		if (type == VAR_TYPE_TEXT || type == VAR_TYPE_LIST) {
			String parameter = resolveText(_parameter,null,null);
			switch (operation) {
			case VAR_ADD:
				setAttribute("value", currentValue + parameter);
				break;
			case VAR_SUB:
				setAttribute("value", parameter);
				break;
			// Removes one trailing character, so abc becomes ab; an empty value is left as is.
			case VAR_DELLAST:
				int length = currentValue.length();
				if (length>0) setAttribute("value", currentValue.substring(0, length-1));
				break;
			}
		} else
		if (type == VAR_TYPE_NUMBER) {
			if (mode != 0) { //mode == 0 means: straight setVar, write argument directly
				String text = resolveText(_parameter,null,null);
				//Resolve references inside the expression
				String resolvedExpression = resolveIndex(resolveVariables(text,null),null);
				// Braces become parentheses before evaluation, so {2+3}*4 becomes (2+3)*4.
				String parameter = resolvedExpression.replace('{','(').replace('}',')');
				int prevValue;
				// A non-numeric current value counts as 0.
				try {
					prevValue = Integer.parseInt(currentValue);
				} catch (NumberFormatException e) {
					prevValue = 0;
				}
				long expressionResult;
				// A failed evaluation yields 0, so VAR_SET then stores 0 and VAR_INC leaves the
				// value unchanged.
				try {
					expressionResult = new Formula(parameter,false).getValue();
				} catch (Exception e) {
					e.printStackTrace();
					expressionResult = 0;
				}
				// With a value of 5 and a result of 3, VAR_INC stores 8, VAR_DEC stores 2, and
				// VAR_SUB or VAR_SET stores 3. Other operations change nothing, but dependents are
				// still notified.
				switch (operation) {
				case VAR_INC:
					setAttribute("value", String.valueOf(prevValue + expressionResult));
					break;
				case VAR_DEC:
					setAttribute("value", String.valueOf(prevValue - expressionResult));
						break;
				case VAR_SUB:
				case VAR_SET:
					setAttribute("value", String.valueOf(expressionResult));
						break;
				}
			} else {
				setAttribute("value", _parameter);
			}
		}
		notifyDependents();
	}

	/**
	 * Runs when an attribute is set, and only the persistent attribute matters. A value already
	 * stored for this ID overrides the current one; otherwise the current value is recorded under
	 * the ID.
	 */
	protected final void setAttribute(String name) {
		if (name.equals("persistent")) {
			String id = getAttribute("ID");
			persistent = true;
			if (persistentValues == null) {
				persistentValues = new Hashtable();
			}
			String previousValue;
			if ((previousValue = (String)persistentValues.get(id)) == null) {
				persistentValues.put(id, getAttribute("value"));
			} else {
				setAttribute("value", previousValue);
			}
		}
	}

	private void notifyDependents() {
		// Walks backwards so that removing an element does not shift entries still to be visited.
		// A dependent is dropped when dataChanged returns false or raises NullPointerException;
		// other exceptions keep it.
		for (int i=dependents.size()-1; i>=0; i--) {
			try {
				if (!((Refreshable)dependents.elementAt(i)).dataChanged()) {
					dependents.removeElementAt(i);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				dependents.removeElementAt(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		context.canvas.repaint();
	}

	/* Methods of ExpressionElement */
	public final void dispose() {
		// Without a parent, disposal returns early and nothing is written back.
		if (parent == null) {
			return;
		}
		// Only updates the in-memory table; the record store changes when saveAll runs.
		if (persistent) {
			String id = getAttribute("ID");
			String value = getAttribute("value");
			persistentValues.put(id, value);
		}
		super.dispose();
	}

	protected final void evaluateInitValue() {
		String initValue = getAttribute("initValue");
		int type = getIntAttribute("type");			
		if (type == VAR_TYPE_TEXT || type == VAR_TYPE_LIST) {
			initValue = resolveText(initValue, this, null);			
		} else
		if (type == VAR_TYPE_NUMBER) {
			String rawResult = resolveVariables(
				resolveText(
					initValue, 
					this,
					null
				),
				this
			);
			//Resolve references inside the expression
			initValue = resolveIndex(rawResult,null);
			// If evaluation fails, the resolved but unevaluated text becomes the value.
			try {
				initValue = String.valueOf(new Formula(initValue,false).getValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setAttribute("value", initValue);
	}

	public final boolean dataChanged() {
		//Re-evaluate the initial value and notify the dependents
		evaluateInitValue();
		notifyDependents();
		// Returning true keeps this variable in a notifying variable's dependents list.
		return true;
	}

}
