/*
 * Resource factory that creates an AnnotationResourceImpl for every URI it is given, so those
 * resources use IDUtil-based fragments.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class AnnotationResourceFactory extends ResourceFactoryImpl
{
    public Resource createResource(URI uri)
    {
        return new AnnotationResourceImpl(uri);
    }
}
