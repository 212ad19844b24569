/*
 * Builds the workspace state the tests need: a fresh Java project with source folder src and
 * package p, Java files written into src/p, builds run by the project's annotations controller,
 * and the registry's annotation model for a project. tagSet builds a dynamic Ecore package shaped
 * like a tag set. Tag classes hold XML attributes, and the scope classes EClassTags,
 * EOperationTags and EAttributeTags have containment references that name the tags allowed in each
 * scope. The package is put in the global package registry under "urn:tags:" plus the prefix, so
 * reusing a prefix replaces the earlier package.
 */
package com.ibm.zcc.etools.wrd.extensions.tests;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsControllerManager;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;

/** Java projects, files, builds and a tag set, as a plug-in built on the framework has them. */
final class Fixtures {

	private Fixtures() {
	}

	static IProject javaProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project of the same name is deleted with its contents first, so a test
		// starts from an empty project even when the workspace is left over from an earlier run.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature is added before the classpath is set. The raw classpath holds only src,
		// has no library entries, and uses bin as the output folder.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		// Package p is created up front because write always targets src/p; other folders are
		// reached with a name that starts with "../".
		src.getFolder("p").create(true, true, null);
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) },
				project.getFullPath().append("bin"), null);
		return project;
	}

	/** Writes src/p/&lt;name&gt;.java of the project, creating or replacing it. */
	static IFile write(IProject project, String name, String contents) throws Exception {
		IFile file = project.getFile("src/p/" + name + ".java");
		// The contents are encoded as UTF-8, which read decodes back.
		InputStream in = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		// Replacing uses setContents with force on and no local history; a new file is created
		// with force on.
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	static String read(IFile file) throws Exception {
		try (InputStream in = file.getContents(true)) {
			// The whole file is read and decoded as UTF-8, matching how write encodes.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Has the project's annotations controller process the files. */
	static void build(IProject project, IResource... files) throws Exception {
		// The files go straight to the controller's process call, and tests read markers and the
		// model right after it returns.
		AnnotationsControllerManager.INSTANCE.getAnnotationsController(project).process(files);
	}

	static XMLResource model(IProject project) throws Exception {
		// The cast lets tests look model objects up by ID with getEObject and read IDs with getID.
		return (XMLResource) DynamicModelAnnotationTagHandlerRegistry.INSTANCE.getAnnotationState(project);
	}

	/**
	 * A tag set named prefix: type tags "bean" (name, cached, size, kind) and "ref" (many; name,
	 * target), method tag "method" (name, transaction), field tag "field" (column).
	 */
	static EPackage tagSet(String prefix) {
		// By default the tags are element features, so they are stored as XML elements inside the
		// scope classes.
		return tagSet(prefix, ExtendedMetaData.ELEMENT_FEATURE);
	}

	/** The tag set, with its tags of the given ExtendedMetaData feature kind. */
	static EPackage tagSet(String prefix, int tagKind) {
		EcorePackage e = EcorePackage.eINSTANCE;
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(prefix);
		p.setNsPrefix(prefix);
		p.setNsURI("urn:tags:" + prefix);
		EEnum kind = EcoreFactory.eINSTANCE.createEEnum();
		kind.setName("Kind");
		for (String literalName : new String[] { "local", "remote" }) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(literalName);
			// Literal values follow the order of addition: local is 0 and remote is 1.
			literal.setValue(kind.getELiterals().size());
			kind.getELiterals().add(literal);
		}
		p.getEClassifiers().add(kind);
		EClass bean = tagClass(p, "BeanTag", "name", e.getEString(), "cached", e.getEBoolean(), "size", e.getEInt(), "kind", kind);
		EClass ref = tagClass(p, "RefTag", "name", e.getEString(), "target", e.getEString());
		EClass method = tagClass(p, "MethodTag", "name", e.getEString(), "transaction", e.getEString());
		EClass field = tagClass(p, "FieldTag", "column", e.getEString());
		// The triples are ("bean", BeanTag, 1) and ("ref", RefTag, -1); the bound -1 makes ref
		// many-valued, while bean, method and field stay single-valued.
		scopeClass(p, tagKind, "EClassTags", "bean", bean, 1, "ref", ref, -1);
		scopeClass(p, tagKind, "EOperationTags", "method", method, 1);
		scopeClass(p, tagKind, "EAttributeTags", "field", field, 1);
		EPackage.Registry.INSTANCE.put(p.getNsURI(), p);
		return p;
	}

	private static EClass tagClass(EPackage p, String name, Object... attributes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		// The array alternates name and type, so the loop steps by two; an odd-length array would
		// run past its end.
		for (int i = 0; i < attributes.length; i += 2) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName((String) attributes[i]);
			attribute.setEType((EClassifier) attributes[i + 1]);
			// Tag attributes are always attribute features, whatever feature kind the scope
			// classes use for their tags.
			add(eClass, attribute, ExtendedMetaData.ATTRIBUTE_FEATURE);
		}
		p.getEClassifiers().add(eClass);
		return eClass;
	}

	/** A scope class whose tags are given as triples of name, tag class and upper bound. */
	private static void scopeClass(EPackage p, int tagKind, String name, Object... tags) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		for (int i = 0; i < tags.length; i += 3) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			reference.setName((String) tags[i]);
			reference.setEType((EClass) tags[i + 1]);
			// The bound must be passed as a boxed Integer among the varargs, or the cast fails.
			reference.setUpperBound((Integer) tags[i + 2]);
			reference.setContainment(true);
			add(eClass, reference, tagKind);
		}
		p.getEClassifiers().add(eClass);
	}

	private static void add(EClass eClass, EStructuralFeature feature, int kind) {
		eClass.getEStructuralFeatures().add(feature);
		// The ExtendedMetaData name is set to the feature's own name, so the XML names equal the
		// Ecore names.
		ExtendedMetaData.INSTANCE.setName(feature, feature.getName());
		ExtendedMetaData.INSTANCE.setFeatureKind(feature, kind);
	}
}
