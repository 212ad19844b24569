/*
 * Links a list of objects to one right-domain object and attaches itself as an adapter to each of
 * them. isAdapterForType matches only its key, so EcoreUtil.getExistingAdapter(object, key) finds
 * it from any linked object. The left-domain list attaches and detaches it on add and remove, and
 * setRightDomain moves it from the old target to the new one. getRightDomain resolves a proxy
 * lazily; while the proxy stays unresolved inside an AnnotationLinkerResource, it asks that
 * resource, at most once, to process the linker later.
 */
package com.ibm.zcc.etools.wrd.model.extensions.impl;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationLinkerResource;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>Ws EMF Linker</b></em>'.
 * The linker adapts each object of its domains, so that EcoreUtil.getExistingAdapter(object, key)
 * finds it from either side.
 */
public class WsEMFLinkerImpl extends EObjectImpl implements WsEMFLinker {
  /**
   * The cached value of the '{@link #getLeftDomain() <em>Left Domain</em>}' reference list.
   */
  protected EList leftDomain = null;

  /**
   * The cached value of the '{@link #getRightDomain() <em>Right Domain</em>}' reference.
   */
  protected EObject rightDomain = null;

  /**
   * The cached value of the '{@link #getKey() <em>Key</em>}' attribute.
   */
  protected String key = null;

  /**
   * Set once the linker resource was asked to process this linker when its right domain loads.
   */
  private boolean processingRequired = false;

  /**
   * Instances come from the factory's createWsEMFLinker.
   */
  protected WsEMFLinkerImpl() {
    super();
  }

  protected EClass eStaticClass() {
    return WRDExtensionsPackage.eINSTANCE.getWsEMFLinker();
  }

  public EList getLeftDomain() {
    if (leftDomain == null) {
      // The list resolves proxies on access and reports changes under the left-domain feature ID.
      leftDomain = new EObjectResolvingEList(EObject.class, this, WRDExtensionsPackage.WS_EMF_LINKER__LEFT_DOMAIN) {
        // Runs after every insertion, including addAll from eSet.
        protected void didAdd(int index, Object newObject) {
          adapt((EObject)newObject);
        }
        // Detaches the linker so the removed object no longer finds it by key.
        protected void didRemove(int index, Object oldObject) {
          ((EObject)oldObject).eAdapters().remove(WsEMFLinkerImpl.this);
        }
      };
    }
    return leftDomain;
  }

  /**
   * Resolves the right domain; while it stays a proxy, the linker resource processes this linker
   * once the target resource is loaded.
   */
  public EObject getRightDomain() {
    if (rightDomain != null && rightDomain.eIsProxy()) {
      EObject oldRightDomain = rightDomain;
      rightDomain = eResolveProxy((InternalEObject)rightDomain);
      // The proxy resolved to a loaded object, so listeners get a RESOLVE notification.
      if (rightDomain != oldRightDomain) {
        if (eNotificationRequired())
          eNotify(new ENotificationImpl(this, Notification.RESOLVE, WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN, oldRightDomain, rightDomain));
      }
      else if (!processingRequired && eResource() instanceof AnnotationLinkerResource) {
        // Reached when resolution returned the same proxy because its target is not loaded yet;
        // the flag keeps the request to the resource to one per linker.
        processingRequired = true;
        ((AnnotationLinkerResource)eResource()).requiresProcessing(this, ((InternalEObject)rightDomain).eProxyURI());
      }
    }
    return rightDomain;
  }

  /**
   * Returns the stored value, even a proxy, without trying to resolve it; eGet uses it when
   * resolve is false.
   */
  public EObject basicGetRightDomain() {
    return rightDomain;
  }

  public void setRightDomain(EObject newRightDomain) {
    EObject oldRightDomain = rightDomain;
    // The old target is detached only if it differs, so setting the same object again keeps it
    // attached.
    if (oldRightDomain != null && oldRightDomain != newRightDomain)
      oldRightDomain.eAdapters().remove(this);
    rightDomain = newRightDomain;
    // adapt skips objects that already hold the linker, so no duplicate adapter entries appear.
    if (newRightDomain != null)
      adapt(newRightDomain);
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN, oldRightDomain, rightDomain));
  }

  public String getKey() {
    return key;
  }

  public void setKey(String newKey) {
    String oldKey = key;
    key = newKey;
    if (eNotificationRequired())
      eNotify(new ENotificationImpl(this, Notification.SET, WRDExtensionsPackage.WS_EMF_LINKER__KEY, oldKey, key));
  }

  /**
   * Prevents a second entry when the same object is linked twice, e.g. on both sides.
   */
  private void adapt(EObject eObject) {
    if (!eObject.eAdapters().contains(this))
      eObject.eAdapters().add(this);
  }

  /**
   * Changes of the adapted objects are ignored.
   */
  public void notifyChanged(Notification notification) {
    // the linker only needs to be found through its key
  }

  /**
   * Always the right domain, however many left-domain objects also hold the linker.
   */
  public Notifier getTarget() {
    return rightDomain;
  }

  /**
   * EMF calls this whenever the linker joins an eAdapters list; ignoring it keeps getTarget fixed
   * on the right domain.
   */
  public void setTarget(Notifier newTarget) {
    // one linker adapts several objects
  }

  /**
   * With key "K", getExistingAdapter(object, "K") matches and any other type does not; a null key
   * matches nothing.
   */
  public boolean isAdapterForType(Object type) {
    return key != null && key.equals(type);
  }

  public Object eGet(int featureID, boolean resolve, boolean coreType) {
    switch (featureID) {
      case WRDExtensionsPackage.WS_EMF_LINKER__LEFT_DOMAIN:
        return getLeftDomain();
      case WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN:
        // The resolve flag chooses between resolving the proxy and returning the raw stored value.
        if (resolve) return getRightDomain();
        return basicGetRightDomain();
      case WRDExtensionsPackage.WS_EMF_LINKER__KEY:
        return getKey();
    }
    return super.eGet(featureID, resolve, coreType);
  }

  public void eSet(int featureID, Object newValue) {
    switch (featureID) {
      case WRDExtensionsPackage.WS_EMF_LINKER__LEFT_DOMAIN:
        // Clearing first detaches every old element, then each new one is attached by didAdd.
        getLeftDomain().clear();
        getLeftDomain().addAll((Collection)newValue);
        return;
      case WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN:
        setRightDomain((EObject)newValue);
        return;
      case WRDExtensionsPackage.WS_EMF_LINKER__KEY:
        setKey((String)newValue);
        return;
    }
    super.eSet(featureID, newValue);
  }

  public void eUnset(int featureID) {
    switch (featureID) {
      case WRDExtensionsPackage.WS_EMF_LINKER__LEFT_DOMAIN:
        getLeftDomain().clear();
        return;
      case WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN:
        // Setting null detaches the linker from the former right domain.
        setRightDomain((EObject)null);
        return;
      case WRDExtensionsPackage.WS_EMF_LINKER__KEY:
        setKey(null);
        return;
    }
    super.eUnset(featureID);
  }

  public boolean eIsSet(int featureID) {
    switch (featureID) {
      case WRDExtensionsPackage.WS_EMF_LINKER__LEFT_DOMAIN:
        // An empty or never-created list counts as unset.
        return leftDomain != null && !leftDomain.isEmpty();
      case WRDExtensionsPackage.WS_EMF_LINKER__RIGHT_DOMAIN:
        return rightDomain != null;
      case WRDExtensionsPackage.WS_EMF_LINKER__KEY:
        return key != null;
    }
    return super.eIsSet(featureID);
  }

}
