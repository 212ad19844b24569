/*
 * Stand-in for the tag registry of WTP's annotation registry, which is served nowhere: every
 * registered TagSpec.
 */
package org.eclipse.jst.common.internal.annotations.registry;

import java.util.ArrayList;
import java.util.List;

public class AnnotationTagRegistry {

	private static final List allTagSpecs = new ArrayList();

	public static List getAllTagSpecs() {
		return allTagSpecs;
	}
}
