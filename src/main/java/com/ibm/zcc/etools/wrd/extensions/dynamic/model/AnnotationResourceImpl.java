/*
 * XMI resource whose getURIFragment returns the result of IDUtil.getOrAssignID for the object in
 * this resource instead of the inherited fragment computation.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.wst.common.internal.emf.utilities.IDUtil;

public class AnnotationResourceImpl extends XMIResourceImpl
{
    public AnnotationResourceImpl()
    {
        super();
    }

    public AnnotationResourceImpl(URI uri)
    {
        super(uri);
    }

    public String getURIFragment(EObject eObject)
    {
        return IDUtil.getOrAssignID(eObject, this);
    }

}
