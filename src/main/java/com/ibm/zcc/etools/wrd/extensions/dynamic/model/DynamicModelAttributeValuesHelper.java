/*
 * Answers attribute value queries by reading the feature key from the attribute spec and
 * dispatching on the kind of Java element (type, field or method) to a protected hook, both for
 * the list of valid values and for proposal helpers. The two public entry points are final, so
 * subclasses change behavior only through the hooks, each of which returns an empty array by
 * default. Any other element kind gets the empty array directly.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jst.common.internal.annotations.registry.AttributeValueProposalHelper;
import org.eclipse.jst.common.internal.annotations.registry.AttributeValuesHelper;
import org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec;

/**
 * Default implementation of AttributeValuesHelper which dispatches on the
 * kind of java element (type, field or method). All default implementations
 * return EMPTY_VALUES or EMPTY_PROPOSAL_HELPERS; subclasses override the
 * element specific methods to offer values, e.g:
 * 
 * <pre>
 * protected String[] getValidMethodValues(int featureID, TagAttribSpec tas,
 * 		IMethod method) {
 * 	switch (featureID) {
 * 	case MyFeatureID.FEATURE_ID_X:
 * 		return new String[] { MyElementType.ELEMENT_1,
 * 				MyElementType.ELEMENT_2 };
 * 	}
 * 
 * 	return super.getValidMethodValues(featureID, tas, method);
 * }
 * </pre>
 * 
 */
public class DynamicModelAttributeValuesHelper implements AttributeValuesHelper {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jst.common.internal.annotations.registry.AttributeValuesHelper
	 * #
	 * getValidValues(org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec
	 * , org.eclipse.jdt.core.IJavaElement)
	 */
	public final String[] getValidValues(TagAttribSpec tas, IJavaElement javaElement) {
		// The cast requires every spec passed in to be a DynamicModelTagAttribSpec; any other
		// TagAttribSpec throws ClassCastException. The key is the EMF feature ID of the attribute.
		int featureID = ((DynamicModelTagAttribSpec) tas).getFeatureKey();
		switch (javaElement.getElementType()) {
		case IJavaElement.TYPE:
			return getValidTypeValues(featureID, tas, (IType) javaElement);
		case IJavaElement.FIELD:
			return getValidFieldValues(featureID, tas, (IField) javaElement);
		case IJavaElement.METHOD:
			return getValidMethodValues(featureID, tas, (IMethod) javaElement);
		}
		// Elements other than a type, field or method, such as a package declaration, get no
		// values.
		return EMPTY_VALUES;
	}

	protected String[] getValidTypeValues(int featureID, TagAttribSpec tas,
			IType type) {
		return EMPTY_VALUES;
	}

	protected String[] getValidMethodValues(int featureID, TagAttribSpec tas,
			IMethod method) {
		return EMPTY_VALUES;
	}

	protected String[] getValidFieldValues(int featureID, TagAttribSpec tas,
			IField field) {
		return EMPTY_VALUES;
	}

	final public AttributeValueProposalHelper[] getAttributeValueProposalHelpers(
			TagAttribSpec tas, String partialValue, int valueOffset,
			IJavaElement javaElement) {
		// Same cast and dispatch as getValidValues; the partial value and offset are forwarded to
		// the chosen hook unchanged.
		int featureID = ((DynamicModelTagAttribSpec) tas).getFeatureKey();
		switch (javaElement.getElementType()) {
		case IJavaElement.TYPE:
			// The overload is picked by the cast type, so each case reaches the hook for that
			// element kind.
			return getAttributeValueProposalHelpers(featureID, tas,
					(IType) javaElement, partialValue, valueOffset);
		case IJavaElement.FIELD:
			return getAttributeValueProposalHelpers(featureID, tas,
					(IField) javaElement, partialValue, valueOffset);
		case IJavaElement.METHOD:
			return getAttributeValueProposalHelpers(featureID, tas,
					(IMethod) javaElement, partialValue, valueOffset);
		}
		return EMPTY_PROPOSAL_HELPERS;
	}

	protected AttributeValueProposalHelper[] getAttributeValueProposalHelpers(
			int featureID, TagAttribSpec tas, IType type, String partialValue,
			int valueOffset) {
		return EMPTY_PROPOSAL_HELPERS;
	}

	protected AttributeValueProposalHelper[] getAttributeValueProposalHelpers(
			int featureID, TagAttribSpec tas, IMethod method,
			String partialValue, int valueOffset) {
		return EMPTY_PROPOSAL_HELPERS;
	}

	protected AttributeValueProposalHelper[] getAttributeValueProposalHelpers(
			int featureID, TagAttribSpec tas, IField field,
			String partialValue, int valueOffset) {
		return EMPTY_PROPOSAL_HELPERS;
	}
}
