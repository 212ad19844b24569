/*
 * Resource factory that creates an AnnotationLinkerResource, which registers loaded linkers as
 * adapters on their domain objects, for each URI.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class AnnotationLinkersResourceFactoryImpl extends XMIResourceFactoryImpl
{
    public Resource createResource(URI uri)
    {
        return new AnnotationLinkerResource(uri);
    }
}
