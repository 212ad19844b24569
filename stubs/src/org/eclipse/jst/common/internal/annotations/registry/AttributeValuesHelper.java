/*
 * Stand-in for AttributeValuesHelper of WTP's annotation registry, which is served nowhere: what
 * an editor asks for the valid values and proposals of a tag attribute.
 */
package org.eclipse.jst.common.internal.annotations.registry;

import org.eclipse.jdt.core.IJavaElement;

public interface AttributeValuesHelper {

	String[] EMPTY_VALUES = new String[0];

	AttributeValueProposalHelper[] EMPTY_PROPOSAL_HELPERS = new AttributeValueProposalHelper[0];

	String[] getValidValues(TagAttribSpec tas, IJavaElement javaElement);

	AttributeValueProposalHelper[] getAttributeValueProposalHelpers(TagAttribSpec tas, String partialValue,
			int valueOffset, IJavaElement javaElement);
}
