/*
 * Creates WsEMFLinker objects for the extensions package and finds or makes the linker attached to
 * a model object. init prefers the factory registered under the package namespace URI.
 * getOrCreateRightLinker relies on the linker being an adapter of its right domain.
 */
package com.ibm.zcc.etools.wrd.model.extensions.impl;

import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsFactory;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class WRDExtensionsFactoryImpl extends EFactoryImpl implements WRDExtensionsFactory {
  /**
   * Creates the default factory implementation.
   */
  public static WRDExtensionsFactory init() {
    // If the registry lookup throws, for instance on a failed cast, the exception is logged and a
    // new factory is returned.
    try {
      WRDExtensionsFactory theWRDExtensionsFactory = (WRDExtensionsFactory)EPackage.Registry.INSTANCE.getEFactory(WRDExtensionsPackage.eNS_URI);
      if (theWRDExtensionsFactory != null) {
        return theWRDExtensionsFactory;
      }
    }
    catch (Exception exception) {
      EcorePlugin.INSTANCE.log(exception);
    }
    return new WRDExtensionsFactoryImpl();
  }

  public EObject create(EClass eClass) {
    // WS_EMF_LINKER (0) is the only classifier; any other ID throws with the class name.
    switch (eClass.getClassifierID()) {
      case WRDExtensionsPackage.WS_EMF_LINKER: return createWsEMFLinker();
      default:
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public WsEMFLinker createWsEMFLinker() {
    WsEMFLinkerImpl wsEMFLinker = new WsEMFLinkerImpl();
    return wsEMFLinker;
  }

  public WsEMFLinker getOrCreateRightLinker(EObject modelObject, String key) {
    // getExistingAdapter returns the first adapter of modelObject whose isAdapterForType(key) is
    // true, which for a linker means its key equals the given key.
    WsEMFLinker linker = (WsEMFLinker)EcoreUtil.getExistingAdapter(modelObject, key);
    if (linker == null) {
      linker = createWsEMFLinker();
      linker.setKey(key);
      // setRightDomain adds the new linker to modelObject's adapters, so the next call with the
      // same object and key returns it instead of making another.
      linker.setRightDomain(modelObject);
    }
    return linker;
  }

  public WRDExtensionsPackage getWRDExtensionsPackage() {
    return (WRDExtensionsPackage)getEPackage();
  }

}
