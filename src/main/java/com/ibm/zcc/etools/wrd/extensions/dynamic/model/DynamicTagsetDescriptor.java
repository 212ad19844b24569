package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.jst.common.internal.annotations.registry.TagsetDescriptor;

/**
 * A tagset descriptor for dynamic tag sets, named after the namespace prefix
 * of the registered package.
 */
public class DynamicTagsetDescriptor extends TagsetDescriptor {

	
	/**
	 * Dynamic module tag set options used for registration processing. 
	 */
	protected DynamicModelTagSetRegistrationOptions options;
	
	public DynamicTagsetDescriptor( DynamicModelTagSetRegistrationOptions options ) {
		this.options = options;
		// This runs inside the constructor, so an override sees subclass fields not yet set.
		// options must hold a non-null EPackage.
		initialize();
	}
		
	/**
	 * Name and display name are both the namespace prefix. The parent may be null.
	 */
	protected void initialize() {
		EPackage ePackage = options.getEPackage();
		this.name = ePackage.getNsPrefix();
		this.displayName = this.name;
		this.parentTagset = options.getParentTagSet();
	}	

}
