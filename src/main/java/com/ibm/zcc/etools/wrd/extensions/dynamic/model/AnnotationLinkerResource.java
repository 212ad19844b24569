package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;
import com.ibm.zcc.etools.wrd.model.extensions.impl.WsEMFLinkerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Also adapts other resources, so linkers that could not be resolved are retried when those
 * resources load.
 */
public class AnnotationLinkerResource extends XMIResourceImpl implements Adapter
{
    // This is keyed by the uri of the resource URI of resource to process
    // The value is a collection of linkers needed resolution
    private Map requiresProcessing = new HashMap();

    public AnnotationLinkerResource()
    {
        super();
    }

    public AnnotationLinkerResource(URI uri)
    {
        super(uri);
    }

    public void doLoad(InputStream inputStream, Map options) throws IOException
    {
        super.doLoad(inputStream, options);
        // Linkers are resolved right after load. Every root object must be a WsEMFLinker, or the
        // cast fails.
        processLinkers();
    }

    private void processLinkers()
    {
        if (getContents().isEmpty())
            return;
        Iterator iter = getContents().iterator();
        while (iter.hasNext())
        {
            // A linker that fails here is removed from contents, unless it waits for the resource of
            // its right domain to load; it stays so that it still resolves and is saved again.
            WsEMFLinker linker = (WsEMFLinker) iter.next();
            // if we could not resolve the left domain or right domain, don't actually register it.
            if (!processLinker(linker) && !isPending(linker))
                iter.remove();
        }
    }

    private boolean isPending(WsEMFLinker linker)
    {
        for (Iterator linkers = requiresProcessing.values().iterator(); linkers.hasNext();)
        {
            for (Iterator refs = ((Collection) linkers.next()).iterator(); refs.hasNext();)
            {
                if (((WeakReference) refs.next()).get() == linker)
                    return true;
            }
        }
        return false;
    }

    /**
     * Processes the left and right domain. Registers an adapter with the models
     * 
     * @return a boolean. true if we could resolve right and left domain, false otherwise
     */
    private boolean processLinker(WsEMFLinker linker)
    {
        boolean result = processRightDomain(linker);
        // Short-circuits. The left domain is processed only when the right domain resolved.
        result = result && processLeftDomain(linker);
        // A linker that is not registered does not stay attached to its right domain.
        if (!result && linker.getRightDomain() != null)
            linker.getRightDomain().eAdapters().remove(linker);
        return result;
    }

    /**
     * Adds the linker as an adapter to the right domain
     * 
     * @return true if right domain was actually processed, false otherwise
     */
    private boolean processRightDomain(WsEMFLinker linker)
    {

        EObject eObject = linker.getRightDomain();
        // A proxy counts as unresolved.
        if (eObject != null && !eObject.eIsProxy())
        {
            if (!eObject.eAdapters().contains(linker))
                eObject.eAdapters().add(linker);
            return true;
        }
        return false;
    }

    /**
     * Adds the linker as an adapter to the left domain; unresolved left domain elements are removed
     * 
     * @param linker
     * @return true if any left domain elements remain after processing, false otherwise (also when there were no
     *         left domain elements)
     */
    private boolean processLeftDomain(WsEMFLinker linker)
    {
        // Removing unresolved entries changes the linker's own left domain list.
        Collection leftDomain = linker.getLeftDomain();
        if (!leftDomain.isEmpty())
        {
            for (Iterator iter = leftDomain.iterator(); iter.hasNext();)
            {
                EObject eObject = (EObject) iter.next();
                if (eObject != null && !eObject.eIsProxy())
                {
                    if (!eObject.eAdapters().contains(linker))
                        eObject.eAdapters().add(linker);
                }
                else
                {
                    iter.remove();
                }

            }
        }
        return !leftDomain.isEmpty();
    }

    /**
     * Adds us as an adapter to notify when a resource we care about is loaded because we needed to process WsEMFLinker
     * but could not process entirely.
     * 
     * @param linker
     * @param uri
     *            the uri to the resource
     */
    public void requiresProcessing(WsEMFLinkerImpl linker, URI uri)
    {
        // Clears every pending entry, not just this one.
        if (getResourceSet() == null)
        {
            // we are not in a resource set any longer, don't process this linker
            requiresProcessing.clear();
            return;
        }
        // Keyed without the fragment: "a.xmi#//x" is stored under "a.xmi".
        URI resourceURI = uri.trimFragment();
        Collection linkers = (Collection) requiresProcessing.get(resourceURI);
        if (linkers == null)
        {
            linkers = new ArrayList();
            requiresProcessing.put(resourceURI, linkers);
            // we know not of this resource, make sure we register an adapter with it.
            Resource res = getResourceSet().getResource(resourceURI, false);
            if (res != null)
            {
                res.eAdapters().add(this);
            }
        }
        // Weak references keep a pending entry from holding the linker alive.
        linkers.add(new WeakReference(linker));
    }

    /**
     * We use notifyChanged in order to be notified when a resource we are interested in is loaded
     * 
     * @param msg
     */
    public void notifyChanged(Notification msg)
    {
        // check to see if this a resource we care about (i.e. meaning there was a linker which could not be
        // resolved)
        if (msg.getEventType() == Notification.SET && msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED)
        {
            // Reacts only when a resource becomes loaded, not when it unloads.
            if (msg.getNewBooleanValue() == true)
            {
                Resource resource = (Resource) msg.getNotifier();
                processLinkers(resource);
            }

        }
    }

    /**
     * Process the recorded linkers that required processing of the resource that is now loaded
     * 
     * @param resource
     *            the resource that is now loaded and for which we care about
     */
    private void processLinkers(Resource resource)
    {
        // Lookup uses the resource URI, which must equal the trimmed URI stored in
        // requiresProcessing.
        Collection linkers = (Collection) requiresProcessing.get(resource.getURI());
        if (linkers == null || linkers.isEmpty())
            return;

        for (Iterator iter = linkers.iterator(); iter.hasNext();)
        {
            WeakReference ref = (WeakReference) iter.next();
            WsEMFLinker linker = (WsEMFLinker) ref.get();
            // Cleared references are skipped but stay in the collection.
            if (linker == null)
            {
                continue; // not referenced anymore
            }
            boolean processed = processLinker(linker);
            // Linkers that still fail stay pending for a later load.
            if (processed)
                iter.remove();
        }
    }

    public Notifier getTarget()
    {
        // One instance adapts many resources, so no single target is kept.
        return null;
    }

    public void setTarget(Notifier newTarget)
    {
        // lets not do this
    }

    public boolean isAdapterForType(Object type)
    {
        // Adapter lookup by the AnnotationResourceImpl class finds this adapter.
        if (type == AnnotationResourceImpl.class)
            return true;
        return false;
    }

    protected void doUnload()
    {
        // Pending entries are dropped, and the resources they wait for are no longer adapted.
        for (Iterator iter = requiresProcessing.keySet().iterator(); getResourceSet() != null && iter.hasNext();)
        {
            Resource res = getResourceSet().getResource((URI) iter.next(), false);
            if (res != null)
                res.eAdapters().remove(this);
        }
        requiresProcessing.clear();
        super.doUnload();
    }

}
