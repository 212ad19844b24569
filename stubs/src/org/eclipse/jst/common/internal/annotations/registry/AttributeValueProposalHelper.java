/*
 * Stand-in for AttributeValueProposalHelper of WTP's annotation registry, which is served nowhere:
 * a value proposed for a tag attribute.
 */
package org.eclipse.jst.common.internal.annotations.registry;

public class AttributeValueProposalHelper {
}
