/*
 * Parses a comma-separated description into five integers. Each of the first four fields is a
 * plain integer or an expression resolved through the actor root, and may be scaled from the
 * origin coordinate space to the screen; the fifth field is a plain integer. An optional ",aap"
 * suffix holds a bit mask that picks which of the first four fields are scaled; it defaults to all
 * four. When an origin Bounds is given, its first two values are added as an offset.
 */
package unnamed;

/**
 * Five integer values parsed from a comma separated string, the first four optionally
 * scaled to the screen size.
 */
public final class Bounds {

	/**
	 * Only markDirty sets this, and no shown code clears it.
	 */
	private boolean dirty = false;
	
	/**
	 * Has five entries when parsed from text, keeps the source length in copies, and is null after
	 * releaseValues.
	 */
	private int[] values;
	
	/**
	 * Used by copy to wrap an array that is already filled.
	 */
	private Bounds(int[] values) {
		this.values = values;
	}
	
	public Bounds(ContentController context, String data, Bounds origin) {
		// bit flags after ",aap" select which of the first four values are scaled
		int hint = 0xf;
		// For example, "...,aap5" gives 5, which sets bits 1 and 4, so only the first and third
		// values (the widths) are scaled.
		int index = data.indexOf(",aap");
        if(index != -1){
        	hint = Integer.parseInt(data.substring(index + ",aap".length()));
        }
        
        values = new int[5];
        
        // Each of the first four fields must be followed by a comma; otherwise the index is -1 and
        // substring throws.
        index = data.indexOf(',');
        values[0] = parseValue(context, data.substring(0, index));
                
        // Example: value 100, screenWidth 240, originX 176 gives (48000 + 176) / 352 = 136, which
        // is 136.36 rounded.
        if((hint & 1) != 0) {
        	// scale with rounding to the closest value
        	values[0] = (values[0] * context.screenWidth * 2 + context.originX) / (2 * context.originX);
        }
        
        int start = index + 1;
        index = data.indexOf(',', start);
        values[1] = parseValue(context, data.substring(start, index));
        
        if((hint & 2) != 0) {
        	values[1] = (values[1] * context.screenHeight * 2 + context.originY) / (2 * context.originY);
        }
        
        start = index + 1;
        index = data.indexOf(',', start);
        values[2] = parseValue(context, data.substring(start, index));

        if((hint & 4) != 0) {
        	values[2] = (values[2] * context.screenWidth * 2 + context.originX) / (2 * context.originX);
        }
        
        start = index + 1;
        index = data.indexOf(',', start);
        values[3] = parseValue(context, data.substring(start, index));

        if((hint & 8) != 0) {
        	values[3] = (values[3]  * context.screenHeight * 2 + context.originY) / (2 * context.originY);
        }
        
        start = index + 1;
        index = data.indexOf(',', start);
        // The fifth field may end the text or be followed by more fields, such as the ",aap"
        // suffix.
        if(index == -1) {
        	values[4] = Integer.parseInt(data.substring(start)); 
        } else {
            values[4] = Integer.parseInt(data.substring(start, index));
        }
        
        // The offset is added after scaling, so the origin's values are not rescaled.
        if(origin != null) {
	        int[] layout = origin.values;
	        
	        values[0] += layout[0];
	        values[1] += layout[1];
        }
	}
	
	/**
	 * Returns the internal array, so changes made by the caller change this Bounds.
	 */
	public final int[] getValues() {
		return this.values;
	}
	
	public final void markDirty(boolean autofill) {
		dirty = true;
	}
	
	public final boolean isDirty() {
		return dirty;
	}    


	protected final void releaseValues() {
		values = null;
	}
	
	/**
	 * Parses a number, or resolves variables and evaluates the expression otherwise.
	 *
	 * @param context content controller
	 * @param value text to parse
	 * @return int value
	 */
	private static int parseValue(ContentController context, String value) {
        // Stays 0 when the text is not an integer and there is no actor root.
        int result = 0;
        try {
        	result = Integer.parseInt(value);
        } catch(Exception ex) {
        	BaseElem resolver = context.getActorRoot();
        	if(resolver != null) {
            	// Variables are substituted first, then the text is evaluated as a Formula and
            	// truncated to int.
            	String parsedValue = resolver.resolveVariables(value, null);
            	Formula formula = new Formula(parsedValue, false);
            	result = (int) formula.getValue();
        	}
        }
        return result;
	}

	protected final Bounds copy() {
		// Duplicates the array so the copy is independent; the new instance starts not dirty.
		int[] values = new int[this.values.length];
		for(int i=0;i<values.length;i++) {
			values[i] = this.values[i];
		}
		return new Bounds(values);
	}
}
