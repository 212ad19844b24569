/*
 * Records changes to tracked EMF objects and reports which were added, deleted or changed. add
 * tracks objects, beginRecording snapshots the tracked set, and endRecording lists tracked objects
 * without a resource as deleted and newly tracked ones as added. It then drops changes made
 * through the touch feature, changes on string-to-string map entries, and single-valued changes
 * whose final value equals the old one. touch pushes a notification through an object without
 * changing a real feature. unsetNonVisitedAnnotations prunes an EClass's annotation trees using
 * the recorded changes. The query methods return empty results when no change description exists,
 * as after reset.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.ChangePackage;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.change.impl.ChangeDescriptionImpl;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.util.EObjectEList;

/**
 * Change recorder for annotation objects. Touch notifications and changes to string-to-string map entries are not
 * kept in the recorded change description.
 */
public class AnnotationChangeRecorder extends ChangeRecorder
{

    /**
     * Compared by identity in shouldIgnoreChangeFor, so only objects whose class is exactly this
     * map-entry class are ignored.
     */
    private static final EClass STRING_TO_STRING_MAP_ENTRY_ECLASS = EcorePackage.eINSTANCE.getEStringToStringMapEntry();

    /**
     * Created on first use by getTouchFeature; it belongs to no package and is matched by identity
     * in isAnnotationTouchFeature.
     */
    private static EAttribute TOUCH_FEATURE;

    /**
     * Source key used to look up the annotation on each model element while pruning.
     */
    private String eAnnotationSource;
    /**
     * Snapshot of the tracked objects taken by beginRecording, extended by setTarget during add.
     * FastCompare compares elements by identity, so contains and removeAll match only the same
     * instances.
     */
    protected List initialTargetObjects = new BasicEList.FastCompare();

    /**
     * Notification whose feature is the shared touch feature, so an object can be sent through the
     * recorder without any real feature being set.
     */
    private static class TouchNotification extends NotificationImpl
    {
        private EObject notifier;

        public TouchNotification(EObject notifier)
        {
            // Uses the SET event type so the notification is handled like a single-valued
            // attribute change.
            super(Notification.SET, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
            this.notifier = notifier;
        }

        public Object getFeature()
        {
            return AnnotationChangeRecorder.getTouchFeature();
        }

        public Object getNotifier()
        {
            return notifier;
        }

        public boolean isTouch()
        {
            return true;
        }
    }

    /**
     * Change description whose objects-to-attach list is a plain non-containment EObjectEList, so
     * adding an orphaned object to it does not change that object's container.
     */
    private static class AnnotationChangeDescriptionImpl extends ChangeDescriptionImpl
    {
        public EList getObjectsToAttach()
        {
            if (objectsToAttach == null)
            {
                objectsToAttach = new EObjectEList(EObject.class, this, ChangePackage.CHANGE_DESCRIPTION__OBJECTS_TO_ATTACH);
            }
            return objectsToAttach;
        }

        /**
         * Returns the stored list through the generated accessor, so it holds exactly what
         * endRecording added.
         */
        public EList getObjectsToDetach()
        {
            return super.getObjectsToDetachGen();
        }
    }

    public AnnotationChangeRecorder(String eAnnotationSource)
    {
        super();
        this.eAnnotationSource = eAnnotationSource;
    }

    /**
     * Does not call super: every call replaces any earlier change description with a new one and
     * resets the snapshot to the current targets. endRecording later compares against this
     * snapshot to find new objects.
     */
    public void beginRecording()
    {
        changeDescription = createChangeDescription();
        // record current set of objects for which we are tracking changes
        initialTargetObjects.clear();
        initialTargetObjects.addAll(targetObjects);
        recording = true;
    }

    /**
     * Sets loadingTargets so setTarget also puts the object into initialTargetObjects. An object
     * added this way during recording therefore counts as initial, not new. The finally block
     * resets the flag even if addAdapter throws.
     */
    public void add(EObject eObject)
    {
        loadingTargets = true;
        try
        {
            addAdapter(eObject);
        }
        finally
        {
            loadingTargets = false;
        }
    }

    /**
     * Returns null when recording was never started or has already ended.
     */
    public ChangeDescription endRecording()
    {
        if (recording)
        {
            recording = false;
            // Every tracked EObject that no longer belongs to a resource is reported as deleted.
            List orphanedObjects = changeDescription.getObjectsToAttach();
            for (Iterator iter = targetObjects.iterator(); iter.hasNext();)
            {
                Object target = iter.next();
                if (target instanceof EObject)
                {
                    EObject eObject = (EObject) target;
                    if (eObject.eResource() == null)
                    {
                        orphanedObjects.add(eObject);
                    }
                }
            }
            // Orphans are removed from targetObjects before new objects are computed, so an object
            // both added and orphaned during recording is listed only as deleted, not also as
            // added.
            targetObjects.removeAll(orphanedObjects);
            // Compute the objects that were added during the recording.
            //
            List newObjects = new ArrayList(targetObjects.size());
            newObjects.addAll(targetObjects);
            // Example: initial {A, B}, tracked now {A, B, C}, so newObjects is {C}.
            newObjects.removeAll(initialTargetObjects);
            // Record all of the new objects as objects to detach.
            //
            changeDescription.getObjectsToDetach().addAll(newObjects);
            // Filters each object's feature changes and removes entries left empty, so isChanged
            // is false for objects whose changes were all dropped.
            for (Iterator objectChangeIter = changeDescription.getObjectChanges().iterator(); objectChangeIter.hasNext();)
            {
                Map.Entry mapEntry = (Map.Entry) objectChangeIter.next();
                EObject eObject = (EObject) mapEntry.getKey();
                List changes = (List) mapEntry.getValue();

                for (Iterator featureChangeIter = changes.iterator(); featureChangeIter.hasNext();)
                {
                    if (!filterFinalizeChange((FeatureChange) featureChangeIter.next(), eObject))
                    {
                        featureChangeIter.remove();
                    }
                }

                if (changes.isEmpty())
                {
                    objectChangeIter.remove();
                }
            }

            // Resource changes are finalized without filtering.
            for (Iterator resourceChangeIter = changeDescription.getResourceChanges().iterator(); resourceChangeIter.hasNext();)
            {
                ResourceChange resourceChange = (ResourceChange) resourceChangeIter.next();
                finalizeChange(resourceChange);
            }

            return changeDescription;
        }
        else
        {
            return null;
        }

    }

    /**
     * Returns true to keep the change after finalizing it, false to drop it. Touch-feature changes
     * and changes on map entries are always dropped, and many-valued changes are always kept.
     */
    private boolean filterFinalizeChange(FeatureChange change, EObject eObject)
    {
        EStructuralFeature sf = change.getFeature();
        if (isAnnotationTouchFeature(sf) || shouldIgnoreChangeFor(eObject))
        {
            return false;
        }
        else
        {
            if (sf.isMany())
            {
                super.finalizeChange(change, eObject);
                return true;
            }
            // check if we did not toggle it....
            Object newValue = eObject.eGet(sf);
            Object oldValue = change.getValue();
            // The == test covers the case where both values are null; equals is called only when
            // both are non-null.
            if (oldValue == newValue || (oldValue != null && newValue != null && oldValue.equals(newValue)))
            {
                return false;
            }
            super.finalizeChange(change, eObject);
            return true;
        }
    }

    private boolean shouldIgnoreChangeFor(EObject eObject)
    {
        EClass eClass = eObject.eClass();
        if (eClass == STRING_TO_STRING_MAP_ENTRY_ECLASS)
        {
            return true;
        }
        return false;
    }

    /**
     * "Deleted" means the object is in objects-to-attach, which endRecording fills with orphaned
     * targets.
     */
    public boolean isDeleted(EObject eObject)
    {
        if (eObject == null || changeDescription == null)
            return false;
        return changeDescription.getObjectsToAttach().contains(eObject);
    }

    /**
     * "New" means the object is in objects-to-detach, which endRecording fills with objects
     * tracked after beginRecording.
     */
    public boolean isNew(EObject eObject)
    {
        if (eObject == null || changeDescription == null)
            return false;
        return changeDescription.getObjectsToDetach().contains(eObject);
    }

    public boolean isChanged(EObject eObject)
    {
        if (eObject == null || changeDescription == null)
            return false;
        return changeDescription.getObjectChanges().containsKey(eObject);
    }

    public List getFeatureChanges(EObject eObject)
    {
        if (eObject == null || changeDescription == null)
            return Collections.EMPTY_LIST;
        return super.getFeatureChanges(eObject);
    }

    /**
     * Returns the features of the object's feature changes in the same order.
     * doUnsetNonVisitedAnnotations uses the result to spare changed attributes.
     */
    public List getChangedStructuralFeatures(EObject eObject)
    {
        List featureChanges = getFeatureChanges(eObject);
        if (featureChanges.isEmpty())
            return Collections.EMPTY_LIST;
        List features = new ArrayList(featureChanges.size());
        for (int i = 0; i < featureChanges.size(); i++)
        {
            FeatureChange change = (FeatureChange) featureChanges.get(i);
            features.add(change.getFeature());

        }
        return features;
    }

    /**
     * Returns a Map view of the change description's object changes, keyed by changed object.
     */
    public Map getAllChanges()
    {
        if (changeDescription == null)
            return Collections.EMPTY_MAP;
        return changeDescription.getObjectChanges().map();
    }

    public List getDeletedObjects()
    {
        if (changeDescription == null)
            return Collections.EMPTY_LIST;
        return changeDescription.getObjectsToAttach();
    }

    public List getAddedObjects()
    {
        if (changeDescription == null)
            return Collections.EMPTY_LIST;
        return changeDescription.getObjectsToDetach();
    }

    /**
     * Prunes the class's structural features, then its operations, then the annotation on the
     * class itself.
     */
    void unsetNonVisitedAnnotations(EClass javaClass)
    {
        if (javaClass == null)
            return;
        unsetNonVisitedAnnotations(javaClass.getEStructuralFeatures());
        unsetNonVisitedAnnotations(javaClass.getEOperations());
        unsetNonVisitedTagClassAnnotations(javaClass);
    }

    /**
     * Any feature or operation whose annotation list is empty after pruning is removed from the
     * class's list through the iterator.
     */
    private void unsetNonVisitedAnnotations(List modelElements)
    {
        if (modelElements.isEmpty())
            return;
        for (Iterator it = modelElements.iterator(); it.hasNext();)
        {
            EModelElement element = (EModelElement) it.next();
            unsetNonVisitedTagClassAnnotations(element);
            if (element.getEAnnotations().isEmpty())
            {
                it.remove();
            }
        }
    }

    /**
     * Each content of the annotation with this recorder's source is a tag object, one per tag set.
     * The annotation is tracked first, so what is pruned under it is recorded, and it is removed
     * once none of those objects has contained children.
     */
    private void unsetNonVisitedTagClassAnnotations(EModelElement modelElement)
    {
        EAnnotation eAnnotation = modelElement.getEAnnotation(eAnnotationSource);
        if (eAnnotation != null)
        {
            // The annotation is tracked before anything under it is pruned.
            add(eAnnotation);
            List contents = eAnnotation.getContents();
            // An annotation with no contents is left in place; the removal below only applies when
            // tag objects exist.
            if (contents.isEmpty())
                return;
            boolean empty = true;
            for (Iterator it = contents.iterator(); it.hasNext();)
            {
                EObject annotationTagObject = (EObject) it.next();
                unsetNonVisitedAnnotations(annotationTagObject);
                // Stays true only if every tag object has no contents after its own pruning.
                // Example: two tag objects where one still has a child keep the annotation.
                empty = empty && annotationTagObject.eContents().isEmpty();
            }
            if (empty)
            {
                // remove it
                modelElement.getEAnnotations().remove(eAnnotation);
            }
        }
    }

    private void unsetNonVisitedAnnotations(EObject eObject)
    {
        // Objects added or dropped during recording are left untouched: they are neither unset nor
        // walked.
        if (isNewOrDeletedDuringRecording(eObject))
            return;
        // Attributes are unset only on objects with recorded changes. Unchanged objects are still
        // walked through their references.
        if (isChanged(eObject))
        {
            doUnsetNonVisitedAnnotations(eObject);
        }
        unsetNonVisitedReferenceAnnotations(eObject);
    }

    /**
     * Need to ensure that all new or deleted objects during recording are not touched.
     */
    private boolean isNewOrDeletedDuringRecording(EObject eObject)
    {
        // True for an object tracked now but not at the start, or tracked at the start but no
        // longer. Example: an object whose recorder adapter was removed during recording falls in
        // the second case.
        return targetObjects.contains(eObject) && !initialTargetObjects.contains(eObject) ||
        // objects that were tracked initially but are no longer tracked
        initialTargetObjects.contains(eObject) && !targetObjects.contains(eObject);
    }

    /**
     * Walks every reference of the object. Referenced objects with no recorded changes are
     * pre-deleted and detached, and changed ones are pruned recursively.
     */
    private void unsetNonVisitedReferenceAnnotations(EObject eObject)
    {

        List references = eObject.eClass().getEAllReferences();
        for (int i = 0; i < references.size(); i++)
        {
            EReference ref = (EReference) references.get(i);
            if (ref.isMany())
            {
                // Removing through the iterator edits the reference's live list, so unvisited
                // entries are dropped from the model.
                List list = (List) eObject.eGet(ref);
                if (!list.isEmpty())
                {
                    for (Iterator it = list.iterator(); it.hasNext();)
                    {
                        EObject refObj = (EObject) it.next();
                        if (!isChanged(refObj))
                        {
                            AnnotationUtil.INSTANCE.simplePreDelete(refObj);
                            it.remove();

                        }
                        else
                        {
                            unsetNonVisitedAnnotations(refObj);
                        }
                    }
                }
            }
            else
            {
                EObject refObj = (EObject) eObject.eGet(ref);
                // Skips only this reference; the remaining references of this object are still
                // visited.
                if (isNewOrDeletedDuringRecording(refObj))
                    continue;
                if (isChanged(refObj))
                {
                    unsetNonVisitedAnnotations(refObj);
                }
                else
                {
                    AnnotationUtil.INSTANCE.simplePreDelete(refObj);
                    // Clears the single-valued reference after its target has been pre-deleted.
                    eObject.eUnset(ref);
                }
            }
        }
    }

    /**
     * Unsets every attribute, inherited ones included, that has no recorded change. Example: with
     * attributes name and value where only value changed, name is unset and value is kept.
     */
    private void doUnsetNonVisitedAnnotations(EObject eObject)
    {
        EClass metaClass = eObject.eClass();
        List attributes = metaClass.getEAllAttributes();
        List changedFeatures = getChangedStructuralFeatures(eObject);
        if (!attributes.isEmpty())
        {
            for (Iterator it = attributes.iterator(); it.hasNext();)
            {
                EAttribute att = (EAttribute) it.next();
                if (changedFeatures.contains(att))
                    continue;
                eObject.eUnset(att);
            }
        }
    }

    /**
     * Passes to super only when a feature is present; otherwise the notification records nothing.
     */
    protected void handleFeature(EStructuralFeature feature, EReference containment, Notification notification, EObject eObject)
    {
        if (feature != null)
            super.handleFeature(feature, containment, notification, eObject);
        // else we have a touch notification not associated with a feature
    }

    public void notifyChanged(Notification notification)
    {
        int eventType = notification.getEventType();
        // When this recorder is removed as an adapter, the object is only dropped from
        // targetObjects. It then counts as deleted during recording, and endRecording will not
        // list it as new.
        if (eventType == Notification.REMOVING_ADAPTER && notification.getOldValue() == this)
        {
            targetObjects.remove(notification.getNotifier());
        }
        else
        {
            super.notifyChanged(notification);
        }
    }

    /**
     * Clears only the change description; the recording flag and both target lists are unchanged,
     * and the query methods return empty results until the next beginRecording.
     */
    public void reset()
    {
        changeDescription = null;
    }

    public boolean hasAnyChanges()
    {
        if (changeDescription == null)
            return false;
        // Checks attached, detached and changed objects only; resource changes are not considered.
        return !(changeDescription.getObjectsToAttach().isEmpty() && changeDescription.getObjectsToDetach().isEmpty() && changeDescription.getObjectChanges().isEmpty());
    }

    /**
     * Marks the EObject as touched by sending it a notification for the touch feature.
     * 
     * @param eObject
     */
    public void touch(EObject eObject)
    {
        // The notification reaches every adapter on the object, including this recorder when it is
        // tracking the object.
        eObject.eNotify(new TouchNotification(eObject));
    }

    /**
     * Created lazily and held statically, so all recorders share one touch feature instance.
     */
    static EStructuralFeature getTouchFeature()
    {
        if (TOUCH_FEATURE == null)
        {
            TOUCH_FEATURE = EcoreFactory.eINSTANCE.createEAttribute();
            TOUCH_FEATURE.setName("Annotation_touch_feature"); //$NON-NLS-1$
            TOUCH_FEATURE.setEType(EcorePackage.eINSTANCE.getEString());
        }
        return TOUCH_FEATURE;
    }

    public static boolean isAnnotationTouchFeature(EStructuralFeature feature)
    {
        if (TOUCH_FEATURE == feature)
        {
            return true;
        }
        return false;
    }

    /**
     * Called by beginRecording, so every recording uses the attach and detach list handling
     * defined above.
     */
    protected ChangeDescription createChangeDescription()
    {
        return new AnnotationChangeDescriptionImpl();
    }

    /**
     * Ensure that we track the initial target objects
     */
    public void setTarget(Notifier target)
    {
        // Records the target as initial only while add is running; targets attached otherwise,
        // such as through containment during recording, count as new.
        super.setTarget(target);
        if (loadingTargets)
            initialTargetObjects.add(target);
    }
}
