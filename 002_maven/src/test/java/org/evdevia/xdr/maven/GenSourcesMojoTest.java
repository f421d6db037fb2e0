/*
 * Tests the Maven goal that generates sources. Each test builds the mojo and sets its private
 * parameters by reflection, as Maven would from a POM. One test runs it on test.x and checks the
 * generated file and that the output folder joins the project's compile source roots. The other
 * checks that a missing file, a directory in place of a file, and a malformed file each end in
 * `MojoExecutionException`.
 */
package org.evdevia.xdr.maven;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenSourcesMojoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit creates a new test instance per method, so each test starts with an empty project
	 * whose source roots it can inspect.
	 */
	private final MavenProject project = new MavenProject();

	/**
	 * A mojo with its parameters set as Maven sets them from a POM and the defaults.
	 */
	private GenSourcesMojo mojo(File sourceDirectory, String sourceFile, File outputDirectory) throws Exception {
		GenSourcesMojo mojo = new GenSourcesMojo();
		Object[] parameters = { "outputDirectory", outputDirectory, "sourceDirectory", sourceDirectory, "sourceFile",
				sourceFile, "packageName", "org.example.gen", "visitorUsesReflection", true, "useXdrStream", true,
				"enumType", "java.lang.Integer", "additionalImports", " java.util.Map, ,java.io.File", "project", project };
		for (int i = 0; i < parameters.length; i += 2) {
			Field field = GenSourcesMojo.class.getDeclaredField((String) parameters[i]);
			field.setAccessible(true);
			field.set(mojo, parameters[i + 1]);
		}
		return mojo;
	}

	@Test
	public void generateWritesSourcesIntoANewCompileSourceRoot() throws Exception {
		File out = new File(tmp.getRoot(), "generated-sources/xdr");
		mojo(new File("src/test/resources"), "test.x", out).execute();
		assertTrue(project.getCompileSourceRoots().contains(out.getPath()));
		String node = new String(Files.readAllBytes(new File(out, "org/example/gen/node.java").toPath()), "UTF-8");
		// The version in the header comes from the plugin's own identity; the test also requires
		// that it is never the text "null".
		assertTrue(node.contains(" by org.evdevia.xdr:xdr-maven-plugin Version "));
		assertFalse(node.contains("Version null"));
		assertTrue(node.contains("\nimport java.util.Map;\nimport java.io.File;\n\n"));
		// Serializable is not set here, so it comes from the mojo's defaults.
		assertTrue(node.contains("public class node implements XdrStreamCodable, Serializable {"));
		assertTrue(node.contains("public int getI() {"));
	}

	@Test
	public void aMissingOrMalformedFileEndsTheBuild() throws Exception {
		File out = tmp.newFolder("out");
		// `out` is a directory rather than an .x file, so it must fail like a missing file.
		for (String name : new String[] { "missing.x", "out" })
			assertThrows(MojoExecutionException.class, () -> mojo(tmp.getRoot(), name, out).execute());
		Files.write(new File(tmp.getRoot(), "bad.x").toPath(), "struct a { int x; ".getBytes("UTF-8"));
		assertThrows(MojoExecutionException.class, () -> mojo(tmp.getRoot(), "bad.x", out).execute());
		// The source root is registered even though every run in this test failed.
		assertTrue(project.getCompileSourceRoots().contains(out.getPath()));
	}
}
