package com.ibm.zcc.etools.wrd.model.extensions.util;

import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * @see com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage
 */
public class WRDExtensionsAdapterFactory extends AdapterFactoryImpl {
  /**
   * The cached model package.
   */
  protected static WRDExtensionsPackage modelPackage;

  /**
   * Creates an instance of the adapter factory.
   */
  public WRDExtensionsAdapterFactory() {
    super();
    // modelPackage is static, so the first instance sets it and later instances reuse it.
    if (modelPackage == null) {
      modelPackage = WRDExtensionsPackage.eINSTANCE;
    }
  }

  /**
   * Returns whether this factory is applicable for the type of the object.
   * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
   * @return whether this factory is applicable for the type of the object.
   */
  public boolean isFactoryForType(Object object) {
    if (object == modelPackage) {
      return true;
    }
    // Only EObjects whose class belongs to exactly this package match. Other packages and
    // non-EObject values give false.
    if (object instanceof EObject) {
      if (((EObject)object).eClass().getEPackage() == modelPackage) {
        return true;
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * The switch that delegates to the <code>createXXX</code> methods.
   */
  protected WRDExtensionsSwitch modelSwitch = new WRDExtensionsSwitch() {
    public Object caseWsEMFLinker(WsEMFLinker object) {
      return createWsEMFLinkerAdapter();
    }
    // Reached for objects with no specific case above.
    public Object defaultCase(EObject object) {
      return createEObjectAdapter();
    }
  };

  /**
   * Creates an adapter for the <code>target</code>.
   * @param target the object to adapt.
   * @return the adapter for the <code>target</code>.
   */
  public Adapter createAdapter(Notifier target) {
    // The cast assumes every target is an EObject; any other Notifier throws ClassCastException.
    // The switch then picks the create method from the target's class.
    return (Adapter)modelSwitch.doSwitch((EObject)target);
  }

  /**
   * Creates a new adapter for an object of class <code>WsEMFLinker</code>.
   * It returns <code>null</code>.
   * @return the new adapter.
   * @see com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker
   */
  public Adapter createWsEMFLinkerAdapter() {
    // Null means no adapter is made; a subclass can override this to supply one.
    return null;
  }

  /**
   * Creates a new adapter for the default case.
   * This default implementation returns null.
   * @return the new adapter.
   */
  public Adapter createEObjectAdapter() {
    return null;
  }

}
