package com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.NodeFinder;

/**
 * Maps a Java model member to the declaration that declares it in an AST of the same source.
 */
public class JavaElementMapper {

    /**
     * @return the node of the given declaration class around the member's name, or null
     */
    public static ASTNode perform(IMember member, Class declarationClass, ASTNode astRoot)
            throws JavaModelException {
        ISourceRange nameRange = member.getNameRange();
        if (nameRange == null || nameRange.getOffset() < 0)
            return null;
        ASTNode node = NodeFinder.perform(astRoot, nameRange.getOffset(), nameRange.getLength());
        while (node != null && !declarationClass.isInstance(node))
            node = node.getParent();
        return node;
    }
}
