/*
 * Deserializes streams whose class descriptors carry other names, so their LineInfo and PathPoint
 * data is read into the current CanvasStorage classes.
 */
package com.taldaro.viewer.pen;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassAliasObjectInputStream extends ObjectInputStream {
	/**
	 * Maps a stored class name to a local class. The map is unmodifiable, so entries change only
	 * by editing buildClassAliases.
	 */
	public static Map<String, Class> classAliases = buildClassAliases();
	
	public ClassAliasObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
	
	public static Map<String, Class> buildClassAliases() {
		Map<String, Class> m = new HashMap<String, Class>();
		m.put("com.taldaro.viewer.e.g", CanvasStorage.LineInfo.class);
		m.put("com.taldaro.viewer.e.h", CanvasStorage.PathPoint.class);
        m.put("com.taldaro.viewer.pen.f", CanvasStorage.LineInfo.class);
        m.put("com.taldaro.viewer.pen.g", CanvasStorage.PathPoint.class);
		m.put("com.taldaro.viewer.pen.FingerPaintView$LineInfo", CanvasStorage.LineInfo.class);
		m.put("com.taldaro.viewer.pen.FingerPaintView$PathPoint", CanvasStorage.PathPoint.class);
		return Collections.unmodifiableMap(m);
	}
	
	/**
	 * Swaps an aliased descriptor for the local class's own descriptor, so the field layout and
	 * serialVersionUID come from the current class. Names not in the map pass through unchanged.
	 */
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
		
		if( classAliases != null && classAliases.containsKey( resultClassDescriptor.getName() ) ) {
			resultClassDescriptor = ObjectStreamClass.lookup(classAliases.get(resultClassDescriptor.getName()));
		}
		
		return resultClassDescriptor;
	}
}
